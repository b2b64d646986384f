/*
 * A process-wide singleton that plays one transcript segment as a chain of MediaPlayers. The chain
 * combines jingles bundled in the assets with the segment audio, which comes from the local cache
 * or the web. setEpisode builds the songs array according to the segment type. Once the segment's
 * player has prepared, ready() totals the durations and notifies the EpisodeActivity delegate. A
 * shared completion listener moves index through songs and calls sectionEnded after the last one.
 * currentDuration, besides reporting the position, cuts playback past 30 seconds for users without
 * access, and breakSong then blocks play, pause and seek until stop clears it.
 */
package com.ralvalor.newsinslow;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralvalor.newsinslow.activities.EpisodeActivity;
import com.ralvalor.newsinslow.application.User;

public class EpisodePlayer {
    private static final String TAG = "EpisodePlayer";
    /**
     * Created on the first getInstance call. Only that first context is used to load the assets.
     */
    private static EpisodePlayer instance;
    /**
     * These constants index the breaks array.
     */
    private static final int INTRO_BREAK = 0;
    private static final int NEWS_BREAK = 1;
    private static final int GRAMMAR_BREAK = 2;
    private static final int EXPRESSIONS_BREAK = 3;
    private static final int END_OF_FREE = 4;
    private Episode episode;
    public boolean playing = false;
    private EpisodeActivity delegate;
    /**
     * Holds the current chain in play order. Break entries are shared with breaks, and at most one
     * entry is a player owned by the episode.
     */
    private MediaPlayer[] songs;
    private MediaPlayer[] breaks;
    /**
     * Milliseconds across the whole chain, summed in ready().
     */
    public long totalDuration = 0;
    /**
     * Points to the newest segment player. It is the only player in the chain that setEpisode
     * releases.
     */
    private MediaPlayer main;
    /**
     * Position in songs of the player currently in use.
     */
    private int index = 0;
    private boolean advanced = false;
    /**
     * False from setEpisode until the segment has prepared. currentDuration returns 0 during that
     * time.
     */
    private boolean amReady = true;

    public static EpisodePlayer getInstance(Context context) {
        if (instance == null)
            instance = new EpisodePlayer(context);
        return instance;
    }

    private EpisodePlayer(Context context) {
        initialiseBreaks(context);
    }

    private boolean userIntermediate = false;
    private boolean userAdvanced = false;

    /**
     * Only the two level flags are kept. currentDuration reads them for the free limit.
     */
    public void setUser(User user) {
        userIntermediate = user.isIntermediate();
        userAdvanced = user.isAdvanced();
    }

    /**
     * If opening any asset throws, the remaining breaks are not loaded, and the error is logged.
     */
    private void initialiseBreaks(Context context) {
        breaks = new MediaPlayer[5];

        try {
            initialiseBreak(INTRO_BREAK, context.getAssets().openFd("INTRO.mp3"));
            initialiseBreak(NEWS_BREAK, context.getAssets().openFd("BREAK.mp3"));
            initialiseBreak(GRAMMAR_BREAK, context.getAssets().openFd("GRAMMAR.mp3"));
            initialiseBreak(EXPRESSIONS_BREAK, context.getAssets().openFd("EXPRESSIONS.mp3"));
            initialiseBreak(END_OF_FREE, context.getAssets().openFd("END.mp3"));
        } catch (Exception e) {
            Log.e(TAG, "Can't init breaks", e);
        }
    }

    /**
     * Each break is prepared once and reused by every episode. Returning true from onError marks
     * the error as handled, so MediaPlayer does not call the completion listener for it.
     */
    private void initialiseBreak(int num, AssetFileDescriptor descriptor) {
        breaks[num] = new MediaPlayer();
        breaks[num].setOnCompletionListener(songEnded);
        breaks[num].setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });
        try {
            breaks[num].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // setDataSource leaves closing the descriptor to the caller, which may close it once
            // the call returns.
            descriptor.close();
            breaks[num].prepareAsync();
        } catch (Exception e) {
        }
    }

    private void initialiseSong(final int num, Episode.EpisodeJson.Segment segment) {
        String path = filePath(segment);

        // main is updated here so the prepared callback can tell whether its player is still
        // current.
        songs[num] = main = new MediaPlayer();
        songs[num].setOnCompletionListener(songEnded);
        songs[num].setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });
        songs[num].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A player from an earlier setEpisode that finishes preparing after a newer one is
                // ignored.
                if (main != mp) {
                    Log.d(TAG, "Old audio prepared, skipping " + System.identityHashCode(mp));
                    return;
                }
                ready();
            }
        });
        try {
            songs[num].setDataSource(path);
            songs[num].prepareAsync();
        } catch (Exception e) {
        }
    }

    /**
     * Resets all state, then picks the segment at episode.info.transcript. In advanced mode the
     * chain is that segment alone. Otherwise jingles are added by type: intro becomes [INTRO,
     * segment, NEWS]; grammar and expressions each get their own jingle first; latinoam becomes
     * [segment, NEWS]. Any other type becomes [segment], or [segment, NEWS] unless the next
     * segment is grammar. An index out of range leaves songs null.
     */
    public void setEpisode(Episode episode, boolean advanced) {
        amReady = false;

        // stop(true) skips songs and only rewinds the playing breaks. Only main is then released,
        // because the breaks are reused.
        stop(true);
        if (main != null) {
            main.release();
            main = null;
        }
        songs = null;

        index = 0;
        playing = false;
        totalDuration = 0;
        breakSong = false;
        this.advanced = advanced;

        this.episode = episode;
        Episode.EpisodeJson json = episode.loadData();
        // With no data, songs stays null, so play, pause and seek do nothing.
        if (json == null) return;

        if (advanced) {
            if (!(episode.info.transcript < json.getSegments().size())) return;

            Episode.EpisodeJson.Segment segment = json.getSegments().get(episode.info.transcript);
            songs = new MediaPlayer[1];
            initialiseSong(0, segment);
        } else {
            if (!(episode.info.transcript < json.getSegments().size())) return;

            Episode.EpisodeJson.Segment segment = json.getSegments().get(episode.info.transcript);
            String type = segment.getSegment();
            if (type.equals("intro")) {
                songs = new MediaPlayer[3];
                songs[0] = breaks[INTRO_BREAK];
                songs[2] = breaks[NEWS_BREAK];
                initialiseSong(1, segment);
            } else if (type.equals("grammar")) {
                songs = new MediaPlayer[2];
                songs[0] = breaks[GRAMMAR_BREAK];
                initialiseSong(1, segment);
            } else if (type.equals("expressions")) {
                songs = new MediaPlayer[2];
                songs[0] = breaks[EXPRESSIONS_BREAK];
                initialiseSong(1, segment);
            } else if (type.equals("latinoam")) {
                songs = new MediaPlayer[2];
                songs[1] = breaks[NEWS_BREAK];
                initialiseSong(0, segment);
            } else {
                // For example, segments news then grammar with transcript 0 give [segment] alone,
                // because the grammar chain opens with its own jingle.
                if (json.getSegments().size() > episode.info.transcript + 1 && json.getSegments().get(episode.info.transcript + 1).getSegment().equals("grammar")) {
                    songs = new MediaPlayer[1];
                    initialiseSong(0, segment);
                } else {
                    songs = new MediaPlayer[2];
                    songs[1] = breaks[NEWS_BREAK];
                    initialiseSong(0, segment);
                }
            }
        }
    }

    /**
     * Runs once the segment has prepared. It sums every player in the chain, including the breaks
     * prepared at construction, and rewinds each one. The delegate is told 750 ms later on the
     * main thread and is checked again, because it may have been cleared in the meantime.
     */
    private void ready() {
        for (MediaPlayer song : songs) {
            totalDuration += song.getDuration();
            song.seekTo(0);
        }
        amReady = true;
        if (delegate != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.playerReady();
                    }
                }
            }, 750);
        }
    }

    public void setDelegate(EpisodeActivity act) {
        delegate = act;
    }

    public EpisodeActivity getDelegate() {
        return delegate;
    }

    /**
     * In break mode the END clip has just finished, or there is no chain, so the listener rewinds
     * the clip, shows a toast and ends the section. Otherwise it moves to the next player, so
     * [INTRO, segment, NEWS] goes from index 0 to 1 to 2, then calls sectionEnded.
     */
    private final MediaPlayer.OnCompletionListener songEnded = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (breakSong || songs == null) {
                breaks[END_OF_FREE].seekTo(0);
                if (breaks[END_OF_FREE].isPlaying()) {
                    breaks[END_OF_FREE].pause();
                }
                if (delegate != null) {
                    Toast.makeText(delegate.getApplicationContext(), "End of Free content", Toast.LENGTH_LONG).show();
                    delegate.sectionEnded();
                }
                return;
            }

            if (songs[index].isPlaying())
                songs[index].pause();

            if (index < songs.length - 1) {
                index++;
                songs[index].seekTo(0);
                songs[index].start();
            } else if (delegate != null) {
                delegate.sectionEnded();
            }
        }
    };

    /**
     * Resumes only the player at index. Ignored while the free-limit clip is playing.
     */
    public void play() {
        if (breakSong) return;
        playing = true;
        if (songs != null)
            songs[index].start();
    }

    /**
     * Pauses every player in the chain, not only the one at index.
     */
    public void pause() {
        if (breakSong) return;
        playing = false;
        if (songs != null) {
            for (MediaPlayer song : songs) {
                if (song.isPlaying())
                    song.pause();
            }
        }
    }

    private String filePath(Episode.EpisodeJson.Segment seg) {
        // The local file is used only when cached and not expired. Otherwise the segment streams
        // from webMp3.
        boolean localCache = episode.isCached() && !episode.info.expired;
        if (localCache)
            return Uri.fromFile(episode.localMp3(seg.getSegment())).toString();
        else
            return episode.webMp3(seg.getSegment());
    }

    /**
     * True from the free-limit cut until stop is called.
     */
    private boolean breakSong = false;

    /**
     * The position is the sum of the earlier players' durations plus the current player's
     * position. For durations [5000, 60000] at index 1 and position 26000, the result is 31000.
     */
    public long currentDuration() {
        long currentDuration = 0;

        if (!amReady) {
            return 0;
        }

        if (songs != null) {
            for (int i = 0; i < index; i++) {
                currentDuration += songs[i].getDuration();
            }

            if (!amReady) {
                return 0;
            }

            currentDuration += songs[index].getCurrentPosition();

            // In advanced mode, access needs the advanced level or transcript 0. Otherwise it
            // needs the intermediate level or transcript 0 or 1.
            boolean allowed = false;
            if (advanced) {
                allowed = userAdvanced || episode.info.transcript == 0;
            } else {
                allowed = userIntermediate || episode.info.transcript <= 1;
            }

            boolean localCache = episode.isCached() && !episode.info.expired;
            // The 30000 ms limit counts the whole chain, intro jingle included. Crossing it while
            // playing starts the END clip, pauses the segment and sets breakSong.
            if (playing && !breakSong && !localCache && !allowed && currentDuration > 30000) {
                breakSong = true;

                breaks[END_OF_FREE].seekTo(0);
                breaks[END_OF_FREE].start();

                if (songs[index].isPlaying())
                    songs[index].pause();
            }
        }

        return currentDuration;
    }

    /**
     * Walks the cumulative durations to find the first player whose end lies past progress,
     * switches to it if needed, then seeks within it. For durations [5000, 60000] and progress
     * 12000, the first player ends at 5000, so the second is chosen and seeks to 7000. A progress
     * at or beyond the total does nothing.
     */
    public void seek(int progress) {
        if (breakSong)
            return;

        if (songs != null) {
            int time = 0;

            for (int num = 0; num < songs.length; num++) {
                if (time + songs[num].getDuration() > progress) {
                    if (index != num) {
                        if (songs[index].isPlaying()) {
                            songs[index].pause();
                        }
                        index = num;
                        songs[index].start();
                    }
                    songs[index].seekTo(progress - time);
                    break;
                }

                time += songs[num].getDuration();
            }
        }
    }

    /**
     * Rewinds and pauses the playing chain players and breaks, and leaves the chain intact for
     * another play.
     */
    public void stop() {
        stop(false);
    }

    /**
     * When kill is true the songs are skipped, because setEpisode is about to discard them. Only
     * players that are playing get rewound. Clearing breakSong and playing ends any free-limit
     * cut.
     */
    private void stop(boolean kill) {
        if (songs != null && !kill) {
            for (MediaPlayer song : songs) {
                if (song.isPlaying()) {
                    song.seekTo(0);
                    song.pause();
                }
            }
        }

        if (breaks != null) {
            for (MediaPlayer song : breaks) {
                if (song.isPlaying()) {
                    song.seekTo(0);
                    song.pause();
                }
            }
        }

        breakSong = false;
        playing = false;
    }
}
