package com.ralvalor.newsinslow.cm;

import android.net.Uri;

import java.util.HashMap;

/**
 * Image URLs for the studio's avatars, on the studio host of the current version (Cm.getUrl):
 * "avatar/role/<role>.png" for a role-play character, "avatar/small/<name>.png" for the small
 * picture next to a transcript line and "avatar/conversation.png" for a conversation. Names are
 * URL-encoded. The URLs are kept per name, since rows ask for them again on every refresh.
 */
public class Avatar {
    private final Cm cm;
    private final HashMap<String, String> roleUrls = new HashMap<>();
    private final HashMap<String, String> smallUrls = new HashMap<>();

    Avatar(Cm cm) {
        this.cm = cm;
    }

    void destroy() {
        roleUrls.clear();
        smallUrls.clear();
    }

    /**
     * The picture of a role-play character.
     */
    public String getUrl(String role) {
        return lookup(roleUrls, "avatar/role/", role);
    }

    /**
     * The picture for a conversation, which has no characters.
     */
    public String getUrl() {
        return cm.getUrl("avatar/conversation.png");
    }

    /**
     * The small picture of a speaker in a transcript, including the "YOU" and "Partner" names.
     */
    public String getSmallUrl(String name) {
        return lookup(smallUrls, "avatar/small/", name);
    }

    private String lookup(HashMap<String, String> urls, String folder, String name) {
        String key = name == null ? "" : name;
        String url = urls.get(key);
        if (url == null) {
            url = cm.getUrl(folder + Uri.encode(key) + ".png");
            urls.put(key, url);
        }
        return url;
    }
}
