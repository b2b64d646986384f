package com.ralvalor.newsinslow.application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tooltip languages: names mapped to two-letter codes, in the order they were added. The current
 * language is a code, or null for the course language. Lists of names start with the course
 * language, so a position is 0 for none and 1 + the code's index otherwise.
 */
public class Languages {
    private static final String DEFAULT_NAME = "English";
    static final LinkedHashMap<String, String> languages = new LinkedHashMap<>();
    private static String language = null;

    /**
     * Takes a code or a name; anything else, or null, selects no language.
     */
    public static void setLanguage(String value) {
        if (value != null && languages.containsKey(value)) {
            value = languages.get(value);
        }
        language = languages.containsValue(value) ? value : null;
    }

    public static String getLanguage() {
        return language;
    }

    public static boolean hasLanguages() {
        return !languages.isEmpty();
    }

    public static ArrayList<String> getCodes() {
        return new ArrayList<>(languages.values());
    }

    public static ArrayList<String> getLanguageNames() {
        ArrayList<String> names = new ArrayList<>();
        names.add(DEFAULT_NAME);
        names.addAll(languages.keySet());
        return names;
    }

    /**
     * Null for the course language entry.
     */
    public static String getLanguageCode(String name) {
        return languages.get(name);
    }

    public static int getPosition() {
        if (language == null) return 0;
        int position = 1;
        for (Map.Entry<String, String> entry : languages.entrySet()) {
            if (entry.getValue().equals(language)) return position;
            position++;
        }
        return 0;
    }
}
