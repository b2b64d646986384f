/*
 * Builds one episode row: the title, a UTC date, a progress bar and stop button while caching, a
 * download button or cached marker, and an unread background. The ArrayAdapter's backing array is
 * sized to episodes.count() but holds only nulls. Rows are looked up by position in Episodes, so
 * the array supplies nothing but the item count. Each row view is tagged with its Episode, and
 * that Episode keeps the row's ProgressBar. When a recycled view is reused, the previous episode's
 * reference is cleared first. Mode and the access flag then hide the download or cached controls.
 */
package com.ralvalor.newsinslow;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.common.Utilities;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter for the episode list view.
 */
class EpisodeListAdapter extends ArrayAdapter<Boolean> {

    private final Context context;
    private final Episodes episodes;
    private final NisApplication application;
    /**
     * When false, the download button is always hidden.
     */
    private final boolean access;

    EpisodeListAdapter(Context context, Episodes episodes, boolean access) {
        // The count is fixed here. Episodes added later appear only through a new adapter.
        super(context, R.layout.episode_list_row, new Boolean[episodes.count()]);
        this.access = access;
        this.context = context;
        this.episodes = episodes;
        // The cast requires the application context to be a NisApplication.
        this.application = ((NisApplication)context.getApplicationContext());
    }

    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.episode_list_row, parent, false);
        }

        SimpleDateFormat dateFormat;
        // The pattern gives an unpadded day, the full English month name and the year. UTC keeps
        // the printed day from shifting with the device time zone.
        dateFormat = new SimpleDateFormat("d MMMM y", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        final Episode episode = episodes.getEpisodeByPos(position);

        // Clean out previous values.
        final Episode prev = (Episode) convertView.getTag();
        // A recycled view may still belong to another episode. Detaching it stops that episode's
        // progress updates from landing on this row, which now shows a different episode.
        if (prev != null) {
            // Clear the old reference so there isn't an update while using it.
            prev.setProgress(null);
        }
        convertView.setTag(episode);

        // Setup the content
        TextView titleText = convertView.findViewById(R.id.titleText);
        titleText.setText(Utilities.fromHtml("Episode <b>#" + episode.number + "</b>"));

        TextView dateText = convertView.findViewById(R.id.episodeDate);
        dateText.setText(dateFormat.format(episode.date));

        // Setup the progress bar
        ProgressBar p = convertView.findViewById(R.id.episodeProgress);
        // Stretches the bar to five times its normal height.
        p.setScaleY(5);
        episode.setProgress(p);

        ImageButton stop = convertView.findViewById(R.id.rowStopBtn);
        stop.setFocusable(false);
        // While caching, the bar shows currentProgress and the stop button is visible. Otherwise
        // both are hidden.
        if (episode.caching) {
            p.setVisibility(View.VISIBLE);
            p.setProgress(episode.currentProgress);
            stop.setVisibility(View.VISIBLE);
        } else {
            p.setVisibility(View.GONE);
            stop.setVisibility(View.GONE);
        }

        final ImageButton download = convertView.findViewById(R.id.rowDownloadBtn);
        download.setFocusable(false);

        // The marker is display-only: disabled and not focusable. Below, one of three states
        // applies. Cached shows the marker, caching shows neither control, and otherwise the
        // download button shows only when a network is available.
        final ImageButton cached = convertView.findViewById(R.id.audioCached);
        cached.setEnabled(false);
        cached.setFocusable(false);

        // Deal with the cache button.
        if (episode.isCached()) {
            download.setVisibility(View.GONE);
            cached.setVisibility(View.VISIBLE);
            if (episode.info != null) {
                // An expired cache is drawn at 40% opacity.
                cached.setAlpha(episode.info.expired ? .4f : 1f);
            }
        } else if (episode.caching) {
            download.setVisibility(View.GONE);
            cached.setVisibility(View.GONE);
        } else {
            if (Utilities.hasNetwork(context)) {
                download.setVisibility(View.VISIBLE);
            } else {
                download.setVisibility(View.GONE);
            }
            cached.setVisibility(View.GONE);
        }

        // If this episode is unread, mark with a light yellow background.
        if (episode.unread) {
            // 0xffffffcc is opaque ARGB light yellow. The else branch resets recycled rows to
            // white.
            convertView.setBackgroundColor(0xffffffcc);
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }

        // Runs after the cache states, so these modes hide the download button whatever the
        // episode's state.
        if (application.getMode() == NisApplication.Mode.Trial || application.getMode() == NisApplication.Mode.Offline || !access) {
            // Trial, offline and users without access shouldn't see the download button.
            download.setVisibility(View.GONE);
        }

        if (application.getMode() == NisApplication.Mode.Trial) {
            // Trial users shouldn't see the cached marker either.
            cached.setVisibility(View.GONE);
        }

        // Setup events
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listeners capture this bind's episode. A recycled view gets new listeners on
                // every getView, so a tap acts on the episode currently shown.
                episode.stopCache();
            }
        });

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                episode.cache(getContext());
            }
        });

        return convertView;
    }
}
