package com.ralvalor.newsinslow;

import com.ralvalor.newsinslow.application.NisApplication;

/**
 * The advanced episode list. It has its own list url, list cache file and events, and builds
 * AdvEpisode items.
 */
public class AdvEpisodes extends Episodes {

    public AdvEpisodes(NisApplication application) {
        super(application);
    }

    @Override
    public String getEpisodeEventUpdate() {
        return "adv-episode-update-event";
    }

    @Override
    public String getEventUpdate() {
        return "adv-episodes-update-event";
    }

    @Override
    String getListUrl() {
        return "adv/list";
    }

    /**
     * Called from the Episodes constructor, so it returns a constant.
     */
    @Override
    String getPrefix() {
        return "_adv";
    }

    @Override
    Episode newEpisode(int id, String date) {
        return new AdvEpisode(this, id, date);
    }
}
