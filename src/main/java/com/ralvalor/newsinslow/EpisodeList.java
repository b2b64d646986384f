/*
 * Shows the episode list in a fragment. onCreateView takes the application's Episodes, and
 * onViewCreated builds a ListView backed by EpisodeListAdapter. Tapping a row opens
 * EpisodeActivity with that episode's number as an extra. While the fragment is resumed, a local
 * broadcast receiver listens for two Episodes events: a list update rebuilds the adapter without
 * requesting another update, and a per-episode update only redraws the rows on the main thread.
 * onResume also starts the cm for getVersion() when settings enable it and the mode is Normal.
 */
package com.ralvalor.newsinslow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvalor.newsinslow.activities.EpisodeActivity;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.application.NisFragment;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.common.Utilities;

public class EpisodeList extends NisFragment {

    private ListView listView = null;
    private Episodes episodes;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched only once per fragment instance, so recreating the view keeps the same Episodes
        // object.
        if (episodes == null) {
            episodes = getEpisodes();
        }
        return inflater.inflate(R.layout.fragment_episode_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        buildList(true);
    }

    Episodes getEpisodes() {
        return getApplication().episodes;
    }

    /**
     * A list-wide update needs a new adapter, because the adapter's item count is fixed at
     * construction to episodes.count(). A single-episode change only needs the visible rows
     * redrawn.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            if (action.equals(episodes.getEventUpdate())) {
                rebuildList();
            } else if (action.equals(episodes.getEpisodeEventUpdate())) {
                // Before onViewCreated has run there is no list to redraw.
                if (listView != null) {
                    refreshList();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so a paused list gets no broadcasts; the
        // rows are redrawn here instead for whatever changed meanwhile.
        refreshList();
        // Holds the same two actions that onReceive compares against, so any other local broadcast
        // is never delivered here.
        IntentFilter filter = new IntentFilter();
        filter.addAction(episodes.getEpisodeEventUpdate());
        filter.addAction(episodes.getEventUpdate());
        // Register the receiver
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver, filter);

        // Start the cm for this version when enabled and in normal mode.
        NisApplication application = getApplication();
        boolean normal = application.getMode() == NisApplication.Mode.Normal;
        // Skipped when the application's cmVersion already equals this list's version, or when the
        // cm setting is off, or when the mode is not Normal.
        if (application.settings.cm && application.cmVersion != getVersion() && normal) {
            application.startCm(getVersion());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver);
    }

    /**
     * Together with hasAccess, this ties the list to the intermediate level.
     */
    Cm.Version getVersion() {
        return Cm.Version.Intermediate;
    }

    boolean hasAccess() {
        return getApplication().user.isIntermediate();
    }

    /**
     * The update argument is true only on the first build from onViewCreated. Even then,
     * episodes.update() runs only with a network connection and outside Offline mode. A fresh
     * adapter is created on every call, so a rebuild picks up a changed episode count. The method
     * returns early while there is no view.
     */
    private void buildList(boolean update) {
        View v = getView();
        if (v == null) return;

        listView = v.findViewById(R.id.episodeListView);
        if (update && Utilities.hasNetwork(getActivity()) && getApplication().getMode() != NisApplication.Mode.Offline) {
            episodes.update();
        }
        EpisodeListAdapter adapter = new EpisodeListAdapter(getActivity(), episodes, hasAccess());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // bring up the episode view when the list is clicked.
                Intent intent = getEpisodeIntent();
                // If an EpisodeActivity is already in the task, the activities above it are
                // cleared and that activity receives the intent, instead of a new one being
                // stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // getEpisodeByPos gives the same position-to-episode mapping that the adapter uses
                // to draw the row.
                intent.putExtra("number", episodes.getEpisodeByPos(position).number);

                // Change the background of the item here so its clear to the user which one was clicked.
                view.setBackgroundColor(Color.WHITE);
                startActivity(intent);
            }
        });
    }

    Intent getEpisodeIntent() {
        return new Intent(getActivity(), EpisodeActivity.class);
    }

    /**
     * Passes false, so handling an update event never starts another episodes.update() call.
     */
    public void rebuildList() {
        if (listView != null) {
            buildList(false);
        }
    }

    public void refreshList() {
        // Posting to the main looper lets this method be called from any thread, while the view
        // work still runs on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    EpisodeListAdapter adapter = (EpisodeListAdapter) listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Forces every visible row to rebind through getView, even when the item count
                    // has not changed.
                    listView.invalidateViews();
                }
            }
        });
    }
}
