/*
 * Screen that plays one episode's audio and shows its transcript one segment at a time, with
 * downloading, PDF flashcards, tooltip languages and font sizing. onCreate looks up the episode by
 * the "number" extra and registers media buttons. updateInterface then loads the episode data and
 * calls showText, which rebuilds the text views and hands the episode to the shared EpisodePlayer.
 * The player calls back through playerReady and sectionEnded. The savedState and firstOpen flags
 * decide whether a showText call reloads the player or only syncs the play/pause buttons. saveInfo
 * writes the position and segment index back into episode.info on pause and on each play, pause or
 * segment change.
 */
package com.ralvalor.newsinslow.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.ralvalor.newsinslow.AdvEpisode;
import com.ralvalor.newsinslow.Episode;
import com.ralvalor.newsinslow.EpisodePlayer;
import com.ralvalor.newsinslow.Episodes;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.RemoteControlReceiver;
import com.ralvalor.newsinslow.RemoteInterface;
import com.ralvalor.newsinslow.application.Languages;
import com.ralvalor.newsinslow.application.NisActivity;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.cm.CmButton;
import com.ralvalor.newsinslow.cm.open.OpenDialog;
import com.ralvalor.newsinslow.cm.open.OpenDialogEmbed;
import com.ralvalor.newsinslow.cm.perform.DialogClassic;
import com.ralvalor.newsinslow.cm.perform.TooltipTextView;
import com.ralvalor.newsinslow.common.ScrollableView;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallback;
import com.ralvalor.newsinslow.tasks.Task;

import java.io.File;
import java.lang.reflect.Field;

public class EpisodeActivity extends NisActivity implements SeekBar.OnSeekBarChangeListener, RemoteInterface {

    /**
     * Log tag; nothing in the code shown here reads it.
     */
    private static final String TAG = "EpisodeActivity";

    /**
     * Reads the episode collection held by the application. The broadcast action and the episode
     * lookup both go through it.
     */
    Episodes getEpisodes() {
        return application.episodes;
    }

    /**
     * Saves position and segment before the screen leaves the foreground, then stops
     * episode-update broadcasts until onResume registers the receiver again.
     */
    @Override
    protected void onPause() {
        saveInfo();
        cmButton.onPause();
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cmButton.onResume();
        // Listens only for the collection's episode-update action; the receiver further filters by
        // episode number.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getEpisodes().getEpisodeEventUpdate());
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver, filter);
        //noinspection ConstantConditions
        boolean original = savedState;
        // Setting savedState to true makes showText take the branch that only syncs the play/pause
        // buttons, so resuming does not hand the episode to the player again. Passing false keeps
        // the scroll position. showText clears the flag itself, and the original value is put back
        // afterwards.
        savedState = true;
        showText(false);
        savedState = original;
    }

    /**
     * Static, so the AudioManager and receiver component are shared by every instance of this
     * screen and its subclasses.
     */
    private static AudioManager am;
    private static ComponentName rec;
    /**
     * Key returned by Task.add for the seek bar refresh runnable; 0 means no refresh is
     * registered. updateProgressBar uses it as its guard.
     */
    private int updateTimeTaskKey = 0;
    /**
     * Shared player obtained in initialiseMembers; this screen sets itself as its delegate.
     */
    private EpisodePlayer player;



    /**
     * True when playback should resume once the player reports ready. It is set by play, next and
     * previous, and cleared by pause.
     */
    private boolean continuePlay = false;
    /**
     * Segment name from the "section" extra. The first showText with data jumps to it and then
     * clears it, so it applies once.
     */
    private String navigateToSection = null;

    /**
     * Index into data.getSegments(). showText resets it to 0 when it is out of range.
     */
    private int currentTranscript;
    private Episode episode;

    @BindView(R.id.advanced_story) TooltipTextView advancedStory;
    @BindView(R.id.title) TooltipTextView title;
    @BindView(R.id.cm_button) CmButton cmButton;
    TextView btnSwitch;
    ImageButton btnPdf;
    private ImageButton btnPlay, btnDownload, btnNextTranscript, btnPrevTranscript, btnPause, btnRewindLeft, btnRewindRight;
    @BindView(R.id.scrollable_view) ScrollableView scrollView;
    @BindView(R.id.tooltip_language_wrapper) LinearLayout tlWrap;
    @BindView(R.id.tooltip_language) Spinner tlSpinner;
    @BindView(R.id.container) LinearLayout container;
    @BindView(R.id.btnCm) ImageView btnCm;

    /**
     * Parsed episode content loaded by initText; it stays null until a load succeeds, and the text
     * methods return early while it is null.
     */
    private Episode.EpisodeJson data = null;
    private SeekBar seekBar;

    /**
     * True means the next showText only mirrors player.playing on the buttons. The true branch of
     * showText resets it to false.
     */
    private boolean savedState = false;
    /**
     * True only for a fresh start (no saved state). playerReady then seeks to the stored time once
     * and clears it.
     */
    private boolean firstOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the episode layout. The bound views and the application field are used right
        // after this, so it must stay first.
        initialise(R.layout.activity_episode, true);


        // Clears the OpenDialog guard each time this screen is created.
        OpenDialog.resetGuard();
        navigateToSection = getIntent().getStringExtra("section");



        // The component name and AudioManager are static and shared; each instance registers the
        // media button receiver again, since an earlier instance's onDestroy unregistered it.
        if (rec == null) {
            rec = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        }
        if (am == null) {
            am = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        if (am != null) {
            am.registerMediaButtonEventReceiver(rec);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        // Media button events reach this activity through this static field until its onDestroy
        // clears it, unless a newer screen has taken it over already.
        RemoteControlReceiver.remoteInterface = this;

        // On recreation savedState is true, so the first showText keeps the running player.
        // firstOpen is true only for a fresh start, so the stored position is restored just once.
        continuePlay = false;
        savedState = savedInstanceState != null;
        firstOpen = savedInstanceState == null;

        // These buttons are looked up by id, not bound like the annotated fields; setCallbacks and
        // updateInterface need them filled first.
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnDownload = (ImageButton) findViewById(R.id.btnDownload);
        btnPdf = (ImageButton) findViewById(R.id.btnPdf);
        btnPause = (ImageButton) findViewById(R.id.btnPause);
        btnRewindLeft = (ImageButton) findViewById(R.id.rewindLeft);
        btnRewindRight = (ImageButton) findViewById(R.id.rewindRight);
        btnNextTranscript = (ImageButton) findViewById(R.id.next_transcript);
        btnPrevTranscript = (ImageButton) findViewById(R.id.prev_transcript);
        btnSwitch = (TextView) findViewById(R.id.btnSwitch);

        // In Offline mode the loading label gets the unavailable text instead, since showText
        // skips setEpisode for an episode with no current local copy.
        if (application.getMode() == NisApplication.Mode.Offline) {
            ((TextView) findViewById(R.id.playerLoading)).setText(R.string.episode_na_offline);
        }

        TextView titleText = (TextView) findViewById(R.id.titleText);

        Intent intent = getIntent();
        // A missing "number" extra gives 0, which is then looked up like any other number.
        final int number = intent.getIntExtra("number", 0);

        episode = getEpisodes().getEpisodeByNum(number);
        // Opening the episode marks it as read.
        episode.unread = false;

        Utilities.highlightBottom(findViewById(R.id.playerGroup));
        String text = getString(R.string.demo_episode);
        // Number 9999 keeps the demo_episode title; every other number is formatted into the
        // big-title string.
        if (number != 9999) {
            text = String.format(getString(R.string.episode_big_title_text), number);
        }
        titleText.setText(text);

        // Starts from the segment stored in episode.info. A saved instance state overrides it and
        // shows the player controls at once.
        currentTranscript = episode.info.transcript;
        if (savedInstanceState != null) {
            currentTranscript = savedInstanceState.getInt("transcript");
            showPlayer(true);
        } else {
            showPlayer(false);
        }

        // Starts the seek bar refresh and loads and shows the text. It runs before the seek bar is
        // configured below, and the refresh task reads seekBar when it fires.
        updateInterface();


        seekBar = (SeekBar) findViewById(R.id.progressBar);
        seekBar.setProgress(0);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);

        // Wires all player and navigation buttons; afListener and the views above must already
        // exist.
        setCallbacks();

        // Asks the episode to refresh only when a network is present; the outcome is expected back
        // through the episode-update broadcast.
        if (Utilities.hasNetwork(this)) {
            episode.update();
        }


        // The switch button appears only when the ADVANCED constant is set and the episode number
        // is 9999. It reopens the same number in the activity from getOtherIntent and finishes
        // this one.
        if (application.constants.ADVANCED && episode.number == 9999) {
            btnSwitch.setVisibility(View.VISIBLE);
            btnSwitch.setText(R.string.switch_to_advanced);
            btnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = getOtherIntent();
                    intent.putExtra("number", 9999);
                    startActivity(intent);
                    finish();
                }
            });
        }
        // At most one notice is shown. An expired cache is reported in every mode except Trial.
        // The will-expire warning appears only in Normal mode, when the cache has not expired yet.
        // Both pass 14 as the format argument of their body string.
        if (episode.info.expired && application.getMode() != NisApplication.Mode.Trial) {
            new BottomDialog.Builder(this)
                    .setTitle(R.string.cache_expired_head)
                    .setContent(getString(R.string.cache_expired_body, 14))
                    .show();
        } else if (episode.cacheWillExpire() && application.getMode() == NisApplication.Mode.Normal) {
            new BottomDialog.Builder(this)
                    .setTitle(R.string.cache_will_expire_head)
                    .setContent(getString(R.string.cache_will_expire_body, 14))
                    .show();
        }

        // The tooltip language row appears only when languages are available. Both the spinner and
        // the PDF button depend on it.
        if (Languages.hasLanguages()) {
            tlWrap.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Languages.getLanguageNames());
            tlSpinner.setAdapter(adapter);
            tlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Selecting a name stores its code in the settings, saves them, makes it the
                    // active language and redraws the segment scrolled to the top.
                    String langName = (String) tlSpinner.getSelectedItem();
                    String code = Languages.getLanguageCode(langName);
                    application.settings.tooltipLanguage = code;
                    application.settings.save(EpisodeActivity.this);
                    Languages.setLanguage(code);
                    showText();
                    // With a network in Normal mode, the choice is also sent to the server's
                    // "language" endpoint with the user's credentials. The callback ignores the
                    // response.
                    if (Utilities.hasNetwork(EpisodeActivity.this) && application.getMode() == NisApplication.Mode.Normal) {
                        HttpTaskDesc httpTaskDesc = new HttpTaskDesc(application.constants.getApp("language"));
                        httpTaskDesc.addParameter("username", application.user.getUsername());
                        httpTaskDesc.addParameter("password", application.user.getPassword());
                        // A null code, when no language maps to the name, is sent as the text
                        // "null".
                        httpTaskDesc.addParameter("language", code == null ? "null" : code);
                        Server.addTask(httpTaskDesc, new ServerCallback() {
                            @Override
                            public void set(String response) { }
                            @Override
                            public void run() { }
                        });
                    }
                    // The PDF button shows for any position except 0.
                    btnPdf.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            });
            // Preselects the stored language. The PDF button is visible only when a language is
            // set.
            if (Languages.getLanguage() != null) {
                tlSpinner.setSelection(Languages.getPosition());
                btnPdf.setVisibility(View.VISIBLE);
            } else {
                btnPdf.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hooks with package access: this class uses the basic episode view, opens AdvEpisodeActivity
     * for the switch button, and grants access at intermediate level.
     */
    @SuppressWarnings("SameReturnValue")
    boolean isAdvanced() { return false; }

    Intent getOtherIntent() {
        return new Intent(EpisodeActivity.this, AdvEpisodeActivity.class);
    }

    boolean hasAccess() { return application.user.isIntermediate(); }

    /**
     * Swaps the loading label with the player controls and segment arrows. INVISIBLE keeps their
     * layout space, so the layout does not shift when the player becomes ready.
     */
    private void showPlayer(boolean playerReady) {
        if (playerReady) {
            findViewById(R.id.playerControls).setVisibility(View.VISIBLE);
            findViewById(R.id.playerLoading).setVisibility(View.INVISIBLE);
            findViewById(R.id.next_transcript).setVisibility(View.VISIBLE);
            findViewById(R.id.prev_transcript).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.playerControls).setVisibility(View.INVISIBLE);
            findViewById(R.id.playerLoading).setVisibility(View.VISIBLE);
            findViewById(R.id.next_transcript).setVisibility(View.INVISIBLE);
            findViewById(R.id.prev_transcript).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Releases shared state only if this instance still owns it. That way a newer screen's media
     * button registration and player delegate survive this one being destroyed.
     */
    @Override
    protected void onDestroy() {
        if (RemoteControlReceiver.remoteInterface == this) {
            RemoteControlReceiver.remoteInterface = null;
            am.unregisterMediaButtonEventReceiver(rec);
        }
        if (player.getDelegate() == this) {
            player.setDelegate(null);
        }

        // Stops the seek bar refresh so the runnable no longer touches this screen's views.
        Task.remove(updateTimeTaskKey);
        updateTimeTaskKey = 0;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the segment after recreation.
        outState.putInt("transcript", currentTranscript);
    }

    private void setCallbacks() {
        btnRewindLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps back 5 seconds, clamped at 0: at 3200 ms the target is -1800, which
                // becomes 0.
                int value = (int) player.currentDuration() - 5000;
                if (value < 0) {
                    value = 0;
                }
                player.seek(value);
            }
        });

        btnRewindRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps ahead 5 seconds, clamped to the track length.
                int value = (int) player.currentDuration() + 5000;
                if (value > player.totalDuration) {
                    value = (int) player.totalDuration;
                }
                player.seek(value);
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same afListener instance must be passed to abandonAudioFocus in the pause
                // handler.
                int result = am.requestAudioFocus(
                        afListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN
                );
                // A failed focus request only shows a toast; playback still starts.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    Toast.makeText(EpisodeActivity.this, "Cannot gain audio focus", Toast.LENGTH_SHORT).show();
                }
                // Marks that play should continue after a reload, swaps the button to pause and
                // stores the position.
                continuePlay = true;
                player.play();
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
                saveInfo();
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives up focus, stops resuming on reload and stores the position.
                am.abandonAudioFocus(afListener);
                continuePlay = false;
                player.pause();
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
                saveInfo();
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only starts a cache when none is running and the local copy is missing or
                // expired, and only with a network; each other case explains itself with a toast.
                if (episode.caching) {
                    Toast.makeText(EpisodeActivity.this, "The Episode is already caching", Toast.LENGTH_SHORT).show();
                } else if (!episode.isCached() || episode.info.expired) {
                    if (Utilities.hasNetwork(EpisodeActivity.this)) {
                        episode.cache(EpisodeActivity.this);
                    } else {
                        Toast.makeText(EpisodeActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(EpisodeActivity.this, "The Episode is already up to date", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PDF order: no flashcard shows coming soon. A current local copy opens locally.
                // Without login outside Demo mode it asks for a subscription. With a network
                // outside Offline mode it opens the web PDF through an online document viewer.
                // Otherwise it reports being offline.
                if (data == null || !data.flashcard) {
                    Toast.makeText(EpisodeActivity.this, "The flashcard is coming soon!", Toast.LENGTH_LONG).show();
                } else {
                    if (episode.isCached() && !episode.info.expired) {
                        openPdf();
                    } else if (!(application.user.isLoggedIn() || application.getMode() == NisApplication.Mode.Demo)) {
                        Toast.makeText(EpisodeActivity.this, "This premium content requires subscription", Toast.LENGTH_LONG).show();
                    } else if (Utilities.hasNetwork(EpisodeActivity.this) && application.getMode() != NisApplication.Mode.Offline) {
                        // The viewer receives episode.webPdf() appended as its url parameter.
                        Uri viewerUri = Uri.parse("https://docs.google.com/gview?embedded=true&url=" + episode.webPdf());
                        Intent intent = new Intent(Intent.ACTION_VIEW, viewerUri);
                        startActivity(intent);
                    } else {
                        Toast.makeText(EpisodeActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Moves one segment forward and keeps playing after the reload. The index is not bounded
        // here: showText resets an out-of-range index to 0, so stepping past the last segment
        // wraps to the first.
        btnNextTranscript.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continuePlay = true;
                currentTranscript += 1;
                showText();
                saveInfo();
            }
        });

        btnPrevTranscript.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the first segment this does nothing, so the index never goes below 0 from
                // here.
                if (currentTranscript == 0) {
                    return;
                }
                continuePlay = true;
                currentTranscript -= 1;
                showText();
                saveInfo();
            }
        });
    }

    /**
     * Focus changes are received and ignored. The object exists so the request and the abandon
     * calls share one listener.
     */
    private AudioManager.OnAudioFocusChangeListener afListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                }
            };


    /**
     * Persists the current playback position in milliseconds and the segment index through
     * episode.saveInfo.
     */
    private void saveInfo() {
        Episode.Info info = episode.info;
        info.time = (int) player.currentDuration();
        info.transcript = currentTranscript;
        episode.saveInfo();
    }

    /**
     * Builds the dialog for this screen's mode and episode. A non-null check() result is a message
     * shown as a toast; otherwise the dialog opens only if checkSchedule allows it.
     */
    @OnClick(R.id.btnCm)
    @SuppressWarnings("unused")
    void cmClicked() {
        OpenDialog openDialog = OpenDialog.create(isAdvanced(), episode);
        openDialog.setActivity(this);
        String check = openDialog.check();
        if (check != null) {
            Toast.makeText(this, check, Toast.LENGTH_SHORT).show();
        } else if (openDialog.checkSchedule()) {
            openDialog.open();
        }
    }

    /**
     * Same gating as cmClicked, but the dialog is given an offer and its details instead of
     * opening plainly.
     */
    public void createOffer(final String offer, final String details) {
        OpenDialog openDialog = OpenDialog.create(isAdvanced(), episode);
        openDialog.setActivity(this);
        String check = openDialog.check();
        if (check != null) {
            Toast.makeText(this, check, Toast.LENGTH_SHORT).show();
        } else if (openDialog.checkSchedule()) {
            openDialog.createOffer(offer, details);
        }

    }

    /**
     * Called once the player has loaded the episode. The first time after a fresh start it seeks
     * to the saved time and stays paused. Play resumes only when continuePlay is set, and the
     * buttons reflect playing or pending play.
     */
    public void playerReady() {
        showPlayer(true);
        if (firstOpen) {
            firstOpen  = false;
            player.seek(episode.info.time);
            player.pause();
        }
        if (player.playing || continuePlay) {
            if (continuePlay) {
                player.play();
            }
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.GONE);
        }
    }

    /**
     * Gets the shared player and sets this screen as its delegate; onDestroy clears the delegate
     * only if it still points here.
     */
    @Override
    protected void initialiseMembers() {
        super.initialiseMembers();
        player = EpisodePlayer.getInstance(this);
        player.setDelegate(this);
    }

    /**
     * Opens the cached PDF in an external viewer by file URI with read permission granted. When no
     * app handles PDFs, the exception becomes a toast.
     */
    void openPdf() {
        try {
            File file = episode.localPdf();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(EpisodeActivity.this, "No App to open PDF with", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from onCreate and on each matching episode broadcast. It makes sure the seek bar
     * refresh is registered, reloads the episode data and redraws the segment, then sets the
     * download and PDF icons for the cache state.
     */
    public void updateInterface() {
        updateProgressBar();
        initText();

        // Set on every update. Without a current local copy, the download button is hidden
        // outside Normal mode or without access. A current copy leaves it visible but disabled,
        // with the other icon.
        if (!episode.isCached() || episode.info.expired) {
            if (application.getMode() != NisApplication.Mode.Normal || !hasAccess()) {
                btnDownload.setVisibility(View.INVISIBLE);
            }
            btnDownload.setImageResource(R.drawable.btn_audio);
            btnDownload.setEnabled(true);
            btnPdf.setImageResource(R.drawable.btn_pdf);
        } else {
            btnDownload.setImageResource(R.drawable.audio_h);
            btnDownload.setEnabled(false);
        }
    }

    /**
     * Handles delete-cache, logout (which also stops the CM feature and goes to login), FAQ, and
     * the CM item. If the CM setting is off, that item turns it on, saves and restarts the episode
     * list; otherwise it acts as a click on the CM button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete_cache) {
            episode.removeCache();
        } else if (id == R.id.itemLogout) {
                application.user.logout();
                application.stopCm();
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
                finish();
        } else if (id == R.id.itemFaq) {
            Intent faqIntent = new Intent(this, FaqActivity.class);
            startActivity(faqIntent);
        } else if (id == R.id.itemCm) {
            if (!application.settings.cm) {
                application.settings.cm = true;
                application.settings.save(this);
                Intent episodeListIntent = new Intent(this, EpisodeListActivity.class);
                finish();
                startActivity(episodeListIntent);
            } else {
                cmButton.onClick();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Removes the refresh while the thumb is dragged, so the periodic update does not pull it
     * back.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Task.remove(updateTimeTaskKey);
        updateTimeTaskKey = 0;
    }

    /**
     * Seeks to the chosen point and then registers a new refresh, since the key was reset to 0.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Task.remove(updateTimeTaskKey);
        updateTimeTaskKey = 0;

        int totalDuration = (int) player.totalDuration;
        int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);
        player.seek(currentPosition);

        updateProgressBar();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

    }

    /**
     * Periodic refresh that moves the seek bar to the playback percentage.
     */
    private final Runnable updateTimeTask = new Runnable() {
        public void run() {
            long totalDuration = player.totalDuration;
            long currentDuration = player.currentDuration();

            int progress = getProgressPercentage(currentDuration, totalDuration);
            seekBar.setProgress(progress);
        }
    };

    /**
     * Menu items are addressed by position in R.menu.episode, so reordering that resource changes
     * which item each line affects. Item 3 reads Login outside Normal mode; item 1 hides without a
     * local copy; item 2 hides unless CM is enabled and the mode is Normal.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String userItem = "Logout";
        NisApplication.Mode appMode = application.getMode();
        if (appMode != NisApplication.Mode.Normal) {
            userItem = "Login";
        }
        menu.getItem(3).setTitle(userItem);
        if (!episode.isCached()) {
            menu.getItem(1).setVisible(false);
        }
        if (!application.constants.CM || application.getMode() != NisApplication.Mode.Normal) {
            menu.getItem(2).setVisible(false);
        }
        return true;
    }

    /**
     * Besides inflating, this clears the private ViewConfiguration field that reports a hardware
     * menu key. The framework then treats the device as having none and shows the overflow button
     * in the action bar. Any failure of the reflection is ignored.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.episode, menu);

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // presumably, not relevant
        }
        return true;
    }

    @OnClick(R.id.font_decrease)
    void onFontDecrease(){
        changeFontSize(false);
    }

    @OnClick(R.id.font_increase)
    void onFontIncrease(){
        changeFontSize(true);
    }

    /**
     * Scales the stored size by 10% either way, within 0.5 to 5, truncated to two decimals. For
     * example, 1.0 up gives 1.1, and 0.52 down gives 0.468, which is raised to 0.5.
     */
    private void changeFontSize(boolean increase) {
        float value = application.settings.textSize;
        value = Math.max(0.5f, value + (0.1f * value * (increase ? 1 : -1)));
        value = Math.min(value, 5f);
        value = (float) Math.floor(value * 100) / 100;
        application.settings.textSize = value;
        application.settings.save(this);
        // Redraws on a later main-thread message with the savedState trick. The player is not
        // reset, the scroll position is kept, and showText applies the new size.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean original = savedState;
                savedState = true;
                showText(false);

                savedState = original;
            }
        });
    }

    /**
     * Update timer on seekbar
     */
    private void updateProgressBar() {
        // Registers at most one refresh task at a time: a nonzero key means one is already
        // scheduled.
        if (updateTimeTaskKey == 0) {
            updateTimeTaskKey = Task.add(updateTimeTask, 100, -1, true);
        }
    }

    /**
     * Function to get Progress percentage
     */
    private int getProgressPercentage(long currentDuration, long totalDuration) {
        // Works in whole seconds. For 92000 ms of 185400 ms it gives 92 / 185 * 100 = 49.7,
        // returned as 49.
        Double percentage;

        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = ((double) currentSeconds / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     * returns current duration in milliseconds
     */
    private int progressToTimer(int progress, int totalDuration) {
        // Inverse of getProgressPercentage at seconds precision. Progress 50 of 185400 ms gives
        // 185 s, then 92.5 truncated to 92, returned as 92000 ms.
        int currentDuration;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Registered only between onResume and onPause. Only updates for this episode's number refresh
     * the screen, and a "re-cache" extra first asks the user to download the episode again.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(getEpisodes().getEpisodeEventUpdate())) {
                int num = intent.getIntExtra("num", 0);
                if (episode != null && num == episode.number) {
                    if (intent.hasExtra("re-cache")) {
                        showReCacheDialogue();
                    }
                    updateInterface();
                }
            }
        }
    };

    /**
     * Offers to start caching this episode again now; the negative button only closes the dialog.
     */
    public void showReCacheDialogue() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String message = "The episode is not up to date. Please re-cache as soon as possible!";

        builder.setMessage(message)
                .setPositiveButton("Re-cache Now!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        episode.cache(EpisodeActivity.this);
                    }
                })
                .setNegativeButton("I'll do that later", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * RemoteInterface methods used by media buttons. Each forwards to the matching button's click,
     * so focus handling, saving and button state run as for a tap.
     */
    @Override
    public boolean isPlaying() {
        return player.playing;
    }

    @Override
    public void play() {
        btnPlay.performClick();
    }

    @Override
    public void pause() {
        btnPause.performClick();
    }

    @Override
    public void next() {
        btnNextTranscript.performClick();
    }

    @Override
    public void prev() {
        btnPrevTranscript.performClick();
    }

    /**
     * Moves to the next segment when one exists, staying on the last otherwise. It redraws
     * scrolled to the top but does not call saveInfo.
     */
    public void sectionEnded() {
        if (data == null || data.getSegments() == null) {
            return;
        }
        if (currentTranscript < data.getSegments().size() - 1) {
            currentTranscript += 1;
            showText();
        }
    }

    /**
     * Reloads the episode content; with no data the current views are left unchanged.
     */
    private void initText() {
        data = episode.loadData();
        if (data != null) {
            showText();
        }
    }

    private void showText() {
        showText(true);
    }

    /**
     * Rebuilds the whole segment view from data and currentTranscript. toTop scrolls to the
     * beginning afterwards.
     */
    private void showText(boolean toTop) {
        if (data == null) return;

        // An invalid index, including one stepped past the end, falls back to the first segment.
        if (currentTranscript < 0 || currentTranscript >= data.getSegments().size()) {
             currentTranscript = 0;
        }

        // Looks for the first segment whose name equals the requested section and jumps there if
        // one is found. The request is cleared either way.
        if (navigateToSection != null) {
            int navigateIndex = -1;
            for (int i = 0; i < data.getSegments().size(); i += 1) {
                String section = data.getSegments().get(i).getSegment();
                if (section.equals(navigateToSection)) {
                    navigateIndex = i;
                    break;
                }
            }
            if (navigateIndex >= 0 && navigateIndex < data.getSegments().size()) {
                currentTranscript = navigateIndex;
            }
            navigateToSection = null;
        }

        // Keeps the stored index in step even when the change did not go through saveInfo.
        episode.info.transcript = currentTranscript;

        // The CM button appears only with the CM constant, an episode number other than 9999, a
        // named segment, Normal mode and the CM setting on. It is also hidden when segment 0 is
        // named "intro".
        btnCm.setVisibility(View.GONE);


        if (application.constants.CM && episode.number != 9999 && data.getSegments().get(currentTranscript).getSegment().length() > 0
                && application.getMode() == NisApplication.Mode.Normal && application.settings.cm) {
            if (currentTranscript != 0 || !data.getSegments().get(currentTranscript).getSegment().equals("intro")) {
                btnCm.setVisibility(View.VISIBLE);
            }
        }

        // The saved-state path only mirrors the player on the buttons. The other path hides the
        // controls and hands the episode to the player, which later calls playerReady. In Offline
        // mode, an episode without a current local copy is not handed over and stays loading.
        if (savedState) {
            savedState = false;
            btnPlay.setVisibility(player.playing ? View.GONE : View.VISIBLE);
            btnPause.setVisibility(player.playing ? View.VISIBLE : View.GONE);
        } else {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.GONE);
            showPlayer(false);
            if (!episode.isCached() || episode.info.expired) {
                if (application.getMode() != NisApplication.Mode.Offline) {
                    player.setEpisode(episode, isAdvanced());
                }
            } else {
                player.setEpisode(episode, isAdvanced());
            }
        }

        // The arrow images are assigned only when a neighbouring segment exists on that side.
        if (data.getSegments().size() > 1) {
            if (currentTranscript != 0) {
                btnPrevTranscript.setImageResource(R.drawable.btn_prev_transcript);
            }
            if (currentTranscript != data.getSegments().size() - 1) {
                btnNextTranscript.setImageResource(R.drawable.btn_next_transcript);
            }
        }

        Episode.EpisodeJson.Segment segment = data.getSegments().get(currentTranscript);

        // Views are rebuilt in a fixed order: free-trial banner, story, transcript, end-of-free
        // notice, CM embed.
        container.removeAllViews();

        // With CM enabled, a segment marked ft gets a bordered note with the ft icon. The note is
        // added only if the icon drawable loads.
        if (application.constants.CM) {
            if (segment.ft) {
                int padding = Utilities.dp2px(this, 6f);
                TextView v = new TextView(this);
                v.setText(R.string.ft_episode_desc);
                v.setBackgroundResource(R.drawable.black_border_grey_bg);
                v.setTextColor(Color.BLACK);
                v.setPadding(padding, padding, padding, padding);
                Drawable icon = ContextCompat.getDrawable(this, R.drawable.ft);
                if (icon != null) {
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    v.setCompoundDrawables(icon, null, null, null);
                    v.setCompoundDrawablePadding(Utilities.dp2px(this, 10f));
                    v.setGravity(Gravity.CENTER_VERTICAL);
                    v = (TextView)addMargins(v);
                    container.addView(v);
                }
            }
        }

        // The advanced view puts the story in the fixed advancedStory view; the basic view adds a
        // selectable story view further down. The title view is shared by both.
        if (isAdvanced() && segment.story != null) {
            advancedStory.setVisibility(View.VISIBLE);
            advancedStory.setTooltipText(segment.story);
        } else {
            advancedStory.setVisibility(View.GONE);
        }

        if (segment.title != null) {
            title.setVisibility(View.VISIBLE);
            title.setTooltipText(segment.title);
        } else {
            title.setVisibility(View.GONE);
        }

        if (!isAdvanced() && segment.story != null) {
            TooltipTextView sv = new TooltipTextView(this);
            sv.setTextIsSelectable(true);
            // setRevealOnFocusHint exists from API 26 on; with false, focusing the selectable text
            // does not scroll to reveal it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sv.setRevealOnFocusHint(false);
            }
            sv.setTooltipText(segment.story);
            sv = (TooltipTextView)addMargins(sv);
            container.addView(sv);
        }

        // Basic episodes render the transcript as a DialogClassic view, and AdvEpisode instances
        // as plain selectable tooltip text.
        if (segment.transcript != null) {
            if (!(episode instanceof AdvEpisode)) {
                DialogClassic cl = new DialogClassic(this);
                cl.setTranscript(segment.transcript);
                container.addView(cl);
            } else {
                TooltipTextView sv = new TooltipTextView(this);
                sv.setTextIsSelectable(true);
                sv.setTooltipText(segment.transcript);
                sv = (TooltipTextView)addMargins(sv);
                container.addView(sv);
            }
        }

        // A cutoff segment ends with the end-of-free notice. In the basic view, users with the
        // "audio" level also get the upgrade text.
        if (segment.cutoff) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView tv = new TextView(this);
            tv.setText(R.string.end_of_free);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(0xFFC3272F);
            tv.setLayoutParams(layoutParams);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv = (TextView)addMargins(tv);
            container.addView(tv);
            if (!isAdvanced() && application.user.hasLevel("audio")) {
                tv = new TextView(this);
                tv.setText(R.string.upgrade_text);
                tv = (TextView)addMargins(tv);
                container.addView(tv);
            }
        }

        // The CM embed needs the CM constant and setting, a transcript, a segment not named
        // "intro", and Normal mode. The transcript is passed only in the basic view, and the view
        // is added only if the embed is valid and creates one.
        if (application.constants.CM && application.settings.cm && segment.transcript != null && !segment.getSegment().equals("intro")) {

            if (application.getMode() == NisApplication.Mode.Normal) {
                OpenDialogEmbed embed = new OpenDialogEmbed();
                if (!isAdvanced()) {
                    embed.setTranscript(segment.transcript);
                }
                if (embed.valid()) {
                    View embedView = embed.create(this);
                    if (embedView != null) {
                        container.addView(embedView);
                    }
                }
            }
        }

        final float textSize = application.settings.textSize;

        // Applies the stored text size to the resizeable group after the rebuild, so the newly
        // added views pick it up too.
        final ViewGroup resizeable = (ViewGroup) findViewById(R.id.resizeable_text);
        Utilities.resizeText(resizeable, textSize);

        if (toTop) {
            scrollView.fullScroll(View.FOCUS_UP);
        }

    }

    /**
     * Gives a view full width, wrapped height and 4 dp of margin above and below, replacing any
     * layout params it had.
     */
    private View addMargins(View v) {
        LinearLayout.LayoutParams  layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int topMargin = Utilities.dp2px(this, 4f);
        layoutParams.setMargins(0, topMargin, 0, topMargin);
        v.setLayoutParams(layoutParams);
        return v;
    }

}
