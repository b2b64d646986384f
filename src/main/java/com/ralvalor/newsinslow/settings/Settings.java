/*
 * Reads every setting from the private "settings" preferences when constructed, with these
 * defaults: notification and cm on, external and removable off, text size 1 and no tooltip
 * language. Callers change the public fields directly and then call save, which writes all six
 * back in one edit.
 */
package com.ralvalor.newsinslow.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvalor.newsinslow.application.NisApplication;

/**
 * User settings kept in SharedPreferences. textSize is a scale applied to the episode and
 * script texts (1 is the layout size).
 */
public class Settings {
    //Shared Preferences Keys
    private static final String SHARED_PREF = "settings";
    /**
     * These strings are the stored keys; renaming one loses the saved value.
     */
    private static final String PREF_NOTIFICATION = "notification";
    private static final String PREF_EXTERNAL = "external";
    private static final String PREF_REMOVABLE = "removable";
    private static final String PREF_CM = "cm";
    private static final String PREF_TEXT_SIZE = "textSize";
    private static final String PREF_TOOLTIP_LANGUAGE = "tooltipLanguage";

    public boolean notification;
    public boolean external;
    public boolean removable;
    public boolean cm;
    public float textSize;
    public String tooltipLanguage;

    public Settings(NisApplication application) {
        SharedPreferences sp = application.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        notification = sp.getBoolean(PREF_NOTIFICATION, true);
        external = sp.getBoolean(PREF_EXTERNAL, false);
        removable = sp.getBoolean(PREF_REMOVABLE, false);
        cm = sp.getBoolean(PREF_CM, true);
        textSize = sp.getFloat(PREF_TEXT_SIZE, 1f);
        tooltipLanguage = sp.getString(PREF_TOOLTIP_LANGUAGE, null);
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_NOTIFICATION, notification);
        editor.putBoolean(PREF_EXTERNAL, external);
        editor.putBoolean(PREF_REMOVABLE, removable);
        editor.putBoolean(PREF_CM, cm);
        editor.putFloat(PREF_TEXT_SIZE, textSize);
        // A null language removes the key, so the next load falls back to the null default.
        editor.putString(PREF_TOOLTIP_LANGUAGE, tooltipLanguage);
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        editor.apply();
    }
}
