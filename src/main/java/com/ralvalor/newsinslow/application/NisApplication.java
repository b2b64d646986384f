/*
 * Builds the app-wide components when the process starts and manages the lifetime of the
 * background CmService that hosts the cm session. onCreate creates constants, settings and user
 * first, because the later steps read them. It then creates episodes, the notification channel and
 * a main-thread handler. startCm and stopCm post their work to the main looper, and stopCmSync
 * clears cm and cmVersion there. Cm compares application.cm with itself, so a cleared Cm ignores
 * its own late callbacks. stopCmTimed starts a delayed two-stage shutdown that keeps polling while
 * an offer is active, and cancelCmStopping removes both pending stages.
 */
package com.ralvalor.newsinslow.application;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;

import com.ralvalor.newsinslow.AdvEpisodes;
import com.ralvalor.newsinslow.Episodes;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.cm.CmService;
import com.ralvalor.newsinslow.settings.Settings;

public class NisApplication extends Application {
    public static final String CHANNEL_ID="notification_channel";
    public enum Mode {Normal, Trial, Offline, Demo}

    private static final String TAG="com.ralvalor.newsinslow.application.NisApplication";
    /**
     * Defaults to Normal; Cm.requestToken sends the stored username and password only in this
     * mode.
     */
    private Mode mode=Mode.Normal;

    //Application components
    public User user;
    public Settings settings;
    public Episodes episodes;
    public AdvEpisodes advEpisodes;
    public DynConstants constants;
    public Cm cm=null;
    /**
     * Version the service was started for, or null when none was started or it was stopped;
     * stopCmSync tests this rather than cm.
     */
    public Cm.Version cmVersion=null;

    @Override
    public void onCreate() {
        super.onCreate();

        constants=new DynConstants(this);
        settings=new Settings(this);
        user=new User(this);

        // For the nse programme the four extra languages are put into the map before the saved
        // tooltip language is reapplied, so they are present when it is set.
        if(constants.PROGRAMME.equals("nse")) {
            Languages.languages.put("Arabic", "ar");
            Languages.languages.put("Mandarin", "zh");
            Languages.languages.put("Spanish", "es");
            Languages.languages.put("Russian", "ru");

            //Update languages
            if(settings.tooltipLanguage!=null)
                Languages.setLanguage(settings.tooltipLanguage);
        }

        episodes=new Episodes(this);
        // advEpisodes stays null unless ADVANCED is set, so any use of it must check for null.
        if(constants.ADVANCED)
            advEpisodes=new AdvEpisodes(this);

        // Allow for API>=24 to open a file from a URI
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        //Create notification channel
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) createChannel();

        //Prepare the handler
        handler=new Handler(Looper.getMainLooper());
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode=mode;
    }

    public void startCm(Cm.Version version){
        startCm(version,false);
    }

    public void startCm(final Cm.Version version, final boolean force){
        if(!constants.CM) return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Restarts only when forced or when the version differs, so a repeated call with
                // the running version does nothing. cmVersion is set before the service starts
                // because Cm's constructor copies it.
                if(force||cmVersion!=version){
                    stopCmSync();
                    cmVersion=version;
                    Intent intent=new Intent(NisApplication.this, CmService.class);
                    startService(intent);
                }
            }
        });
    }

    public void stopCm(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                stopCmSync();
            }
        });
    }

    public void stopCmTimed(){
        //Run this method in the main thread
        if(!constants.CM || cm ==null) return;
        // This is a two-stage delay: after 500 ms cmStartTimed schedules cmTimed a further 60 s
        // later, so the first check runs about 60.5 s after this call.
        handler.postDelayed(cmStartTimed,500);
    }

    /**
     * Removes both stages, so a pending shutdown is dropped whether it is still in the 500 ms wait
     * or the 60 s wait.
     */
    public void cancelCmStopping(){
        //Run this method in the main thread
        handler.removeCallbacks(cmStartTimed);
        handler.removeCallbacks(cmTimed);
    }

    /**
     * Does nothing when cmVersion is null, so a second call stops nothing.
     */
    private void stopCmSync(){
        //Run this method in the main thread
        if(cmVersion!=null) {
            cm = null;
            cmVersion = null;
            stopService(new Intent(this, CmService.class));
        }
    }

    /**
     * Last stage of the timed stop. It stops the service when no offer is active and otherwise
     * re-arms stopCmTimed, so the check repeats about every 60.5 s while an offer stays active.
     */
    private final Runnable cmTimed=new Runnable() {
        @Override
        public void run() {
            if(cm==null) return;
            if(cm.getActiveOffer()==null)
                stopCmSync();
            else
                stopCmTimed();
        }
    };

    private final Runnable cmStartTimed=new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(cmTimed,60*1000);
        }
    };
    /**
     * Assigned at the end of onCreate; stopCmTimed and cancelCmStopping need it to be set.
     */
    private Handler handler;

    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel(){
        //Create the channel
        NotificationManager manager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance, no sound, no badge and public lock-screen visibility keep notifications
        // on this channel quiet.
        NotificationChannel channel=new NotificationChannel(CHANNEL_ID,"Notifications", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("All notifications");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }
}
