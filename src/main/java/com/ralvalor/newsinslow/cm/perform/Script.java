/*
 * Holds a script's story, transcript, title and advanced flag, and carries it between components
 * through Parceler. cutoff decides whether a user may see the script in full for a given spot, and
 * trims the text in place as it decides.
 */
package com.ralvalor.newsinslow.cm.perform;

import com.ralvalor.newsinslow.application.User;
import com.ralvalor.newsinslow.common.JsonAttribute;
import com.ralvalor.newsinslow.common.ParcelBundler;

import org.parceler.Parcel;

@Parcel
class Script {
  private static final String CUTOFF = "NO-SUBSCRIPTION CUTOFF";
  /**
   * (?s) lets the dot match newlines, so everything from the marker to the end of the text is
   * removed.
   */
  private static final String REGEX = "(?s)" + CUTOFF + ".+$";

  @JsonAttribute boolean advanced;
  @JsonAttribute String story;
  @JsonAttribute String title;
  @JsonAttribute String transcript;

  /**
   * Changes story and transcript, so a second call finds no marker left and may return a different
   * result.
   */
  boolean cutoff(User user, String spot) {
    boolean grammar = spot.equals("grammar") || spot.equals("expressions");
    boolean news0 = spot.equals("news-0");
    boolean cutoff = (!user.isAdvanced() && advanced) || (!user.isIntermediate() && !advanced);

    if (user.isIntermediate() && !user.hasLevel("ge") && !advanced && grammar) {
      cutoff = true;
    }

    if (user.hasLevel("advanced+") && grammar) {
      cutoff = false;
    }

    if (cutoff) {
      if (transcript != null) {
        // With a transcript present, cutoff stays true only if the marker is found. When a story
        // is also present, the marker must appear in both texts for the result to stay true.
        cutoff = transcript.contains(CUTOFF);
        transcript = transcript.replaceAll(REGEX, "");
      }
      if (story != null) {
        cutoff = cutoff && story.contains(CUTOFF);
        story = story.replaceAll(REGEX, "");
      }
    }
    // Whoever reads on past the marker does not see its line.
    if (transcript != null) transcript = transcript.replace(CUTOFF + "\n", "");
    if (story != null) story = story.replace(CUTOFF + "\n", "");

    // Without a marker trim, a user below the script's level loses all text and true is returned.
    // This does not apply on news-0, or to advanced+ users on grammar or expressions.
    if (!cutoff && ((!user.isAdvanced() && advanced) || (!advanced && !user.hasLevel("main"))) && !news0) {
      if (!user.hasLevel("advanced+") || !grammar) {
        story = "";
        transcript = "";

        return true;
      }
    }

    return cutoff;
  }

  static class Bundler extends ParcelBundler<Script> {}
}
