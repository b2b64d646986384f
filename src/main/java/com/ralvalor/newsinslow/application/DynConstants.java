/*
 * Gathers the build's switches and server addresses. The switches are fixed fields, and the
 * addresses are read from resources once, when NisApplication constructs this object. The get
 * helpers build request URLs by appending a section folder and a path to SERVER, e.g.
 * getAdvServer("list") yields SERVER + "adv/list".
 */
package com.ralvalor.newsinslow.application;

import android.content.res.Resources;

import com.ralvalor.newsinslow.BuildConfig;
import com.ralvalor.newsinslow.R;

/**
 * Addresses and switches of this build. The addresses come from res/values/config.xml.
 */
public class DynConstants {
    public final String PROGRAMME = BuildConfig.FLAVOR;
    public final String LANGUAGE = "English";
    public final boolean CM = true;
    public final boolean ADVANCED = true;

    public final String SERVER;
    public final String AUDIO;
    public final String FACEBOOK;
    public final String EMAIL;

    public final String PUSHER_HOST;
    public final int PUSHER_PORT;
    public final boolean PUSHER_TLS;

    DynConstants(NisApplication application) {
        Resources resources = application.getResources();
        SERVER = resources.getString(R.string.server_url);
        // Folders are appended directly, so server_url has to end with a slash.
        AUDIO = SERVER + "audio/";
        FACEBOOK = resources.getString(R.string.facebook_url);
        EMAIL = resources.getString(R.string.contact_email);
        PUSHER_HOST = resources.getString(R.string.pusher_host);
        // A missing resource makes construction throw Resources.NotFoundException.
        PUSHER_PORT = resources.getInteger(R.integer.pusher_port);
        PUSHER_TLS = resources.getBoolean(R.bool.pusher_tls);
    }

    public String getApp(String path) {
        return SERVER + "app/" + path;
    }

    public String getCm(String path) {
        return SERVER + "cm/" + path;
    }

    public String getIntServer(String path) {
        return SERVER + "int/" + path;
    }

    public String getAdvServer(String path) {
        return SERVER + "adv/" + path;
    }
}
