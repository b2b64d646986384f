package com.ralvalor.newsinslow.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ralvalor.newsinslow.Episodes;
import com.ralvalor.newsinslow.R;

/**
 * The advanced episode screen: EpisodeActivity over the advanced episodes. The story shows in
 * advancedStory, the transcript as one text and the player skips the jingles (isAdvanced), and
 * access follows the advanced subscription. The demo switches back to the intermediate screen.
 */
public class AdvEpisodeActivity extends EpisodeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EpisodeActivity shows the switch only for the demo and labels it for the advanced
        // screen; here it leads back.
        btnSwitch.setText(R.string.switch_to_intermediate);
    }

    @Override
    Episodes getEpisodes() {
        return application.advEpisodes;
    }

    @Override
    boolean isAdvanced() {
        return true;
    }

    @Override
    Intent getOtherIntent() {
        return new Intent(AdvEpisodeActivity.this, EpisodeActivity.class);
    }

    @Override
    boolean hasAccess() {
        return application.user.isAdvanced();
    }
}
