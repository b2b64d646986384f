package com.ralvalor.newsinslow.cm.profile;

import com.ralvalor.newsinslow.common.JsonAttribute;

import org.parceler.Parcel;

@SuppressWarnings({"CanBeFinal", "unused"})
@Parcel
public class Profile implements Cloneable {
    private final static String TAG = "com.ralvalor.newsinslow.cm.profile.Profile";
    @JsonAttribute
    public boolean nativeSpeaker;
    @JsonAttribute
    public String nativeLanguage;
    @JsonAttribute
    public Integer listeningScore = null;
    @JsonAttribute
    public Integer readingScore = null;
    @JsonAttribute
    public Integer speakingScore = null;
    public Profile() {

    }

    Profile cloneProfile() {
        try {
            // Profile implements Cloneable, so the catch branch is not reached.
            return (Profile) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    // Drops the scores for native speakers, and drops any score equal to 0, by setting it to null.
    // A score that is already null stays null.
    void normalise() {
        if (nativeSpeaker || listeningScore == null || listeningScore == 0)
            listeningScore = null;
        if (nativeSpeaker || readingScore == null || readingScore == 0)
            readingScore = null;
        if (nativeSpeaker || speakingScore == null || speakingScore == 0)
            speakingScore = null;
    }

}
