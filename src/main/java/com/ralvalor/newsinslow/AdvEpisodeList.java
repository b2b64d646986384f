package com.ralvalor.newsinslow;

import android.content.Intent;

import com.ralvalor.newsinslow.activities.AdvEpisodeActivity;
import com.ralvalor.newsinslow.cm.Cm;

/**
 * The advanced episode list: EpisodeList with the advanced episodes, studio version, access level
 * and episode screen.
 */
public class AdvEpisodeList extends EpisodeList {

    @Override
    Episodes getEpisodes() {
        return getApplication().advEpisodes;
    }

    @Override
    Cm.Version getVersion() {
        return Cm.Version.Advanced;
    }

    @Override
    boolean hasAccess() {
        return getApplication().user.isAdvanced();
    }

    @Override
    Intent getEpisodeIntent() {
        return new Intent(getActivity(), AdvEpisodeActivity.class);
    }
}
