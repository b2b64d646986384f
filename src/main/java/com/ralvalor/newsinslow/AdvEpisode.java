package com.ralvalor.newsinslow;

import android.content.Intent;

import com.ralvalor.newsinslow.activities.AdvEpisodeActivity;
import com.ralvalor.newsinslow.application.User;

/**
 * An advanced episode. Its info, data and media files carry the "adv_" prefix, it is fetched from
 * the advanced episode url, and its cache expiry follows the advanced subscription.
 */
public class AdvEpisode extends Episode {

    public AdvEpisode(Episodes episodes, int number, String date) {
        super(episodes, number, date);
    }

    @Override
    String getCachePath() {
        return "_adv_info-" + number + ".v2.ser";
    }

    @Override
    String getPrefix() {
        return "adv_";
    }

    @Override
    String getUpdateUrl() {
        return "adv/episode";
    }

    @Override
    Intent getEpisodeActivity() {
        return new Intent(application, AdvEpisodeActivity.class);
    }

    @Override
    boolean hasCacheExpired() {
        return hasCacheExpired(User.ADVANCED);
    }

    @Override
    public boolean cacheWillExpire() {
        return cacheWillExpire(User.ADVANCED);
    }

    @Override
    boolean withinSubscription() {
        return withinSubscription(User.ADVANCED);
    }
}
