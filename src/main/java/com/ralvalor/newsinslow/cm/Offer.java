/*
 * Models a conversation offer read from server JSON: owner, participants, dialog, state and timing
 * values, parcelable through Parceler and its Bundler. update merges a newer copy of the same
 * offer without losing values the newer copy lacks. Ownership checks compare names to the Cm
 * username ignoring case, and the role, partner and profile helpers all choose a side depending on
 * whether the user owns the offer. hasAccess maps the user's levels and the Cm version to 0 or a
 * string resource explaining which level is missing.
 */
package com.ralvalor.newsinslow.cm;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.User;
import com.ralvalor.newsinslow.cm.profile.Profile;
import com.ralvalor.newsinslow.common.JsonAttribute;
import com.ralvalor.newsinslow.common.ParcelBundler;

import java.util.Arrays;

import org.parceler.Parcel;

@Parcel
public class Offer {
  @JsonAttribute public String user;
  @JsonAttribute public String id;
  @JsonAttribute public Dialog dialog;
  @JsonAttribute String[] participants;

  @JsonAttribute public String state;
  @JsonAttribute public String source;

  // The offer can have missing info
  @JsonAttribute public transient Profile profile;
  @JsonAttribute transient Profile participantProfile;
  @JsonAttribute transient int conversations;
  @JsonAttribute transient long handshakeStart;
  @JsonAttribute public transient long performingTimeout;
  @JsonAttribute transient long offerTimeout;

  @JsonAttribute transient boolean thisDevice = false;

  /**
   * Carries only the offer id and its source.
   */
  public static class JsonOfferIdSource {
    @JsonAttribute String offer;
    @JsonAttribute String source;

    public JsonOfferIdSource(Offer offer) {
      this.offer = offer.id;
      this.source = offer.source;
    }
  }

  public static class Bundler extends ParcelBundler<Offer> {
  }

  /**
   * State and participants are always taken from the newer copy; numbers replace old values only
   * when positive and objects only when non-null. So a newer copy with handshakeStart 0 keeps the
   * old start time.
   */
  public void update(Offer newOffer) {
    if (!state.equals(newOffer.state)) state  = newOffer.state;
    if (!Arrays.equals(participants, newOffer.participants)) participants  = newOffer.participants;

    if (newOffer.conversations > 0) conversations = newOffer.conversations;
    if (newOffer.handshakeStart > 0) handshakeStart = newOffer.handshakeStart;
    if (newOffer.offerTimeout > 0) offerTimeout = newOffer.offerTimeout;
    if (newOffer.performingTimeout > 0) performingTimeout = newOffer.performingTimeout;

    if (newOffer.dialog != null) dialog = newOffer.dialog;
    if (newOffer.profile != null) profile = newOffer.profile;
    if (newOffer.participantProfile != null) participantProfile = newOffer.participantProfile;
  }

  /**
   * For example, with username "Ana" and participants ["ana"], passing true returns true, while
   * passing false checks only the owner field.
   */
  public boolean isMine(Cm cm, boolean allowParticipant) {
    String username = cm.getUsername().toLowerCase();
    if (allowParticipant) {
      for (String participant : participants) {
        if (participant.toLowerCase().equals(username)) return true;
      }
    }
    return user.toLowerCase().equals(username);
  }

  public String getMyRole(Cm cm) {
    return isMine(cm, false)? dialog.role : dialog.partnerRole;
  }

  public String getPartner(Cm cm) {
    if (isMine(cm, false)) {
      // The owner's partner is the first participant, or null while nobody has joined.
      return participants.length > 0 ? participants[0] : null;
    }
    return user;
  }

  public boolean isConversation() {
    return dialog.role.equals("1");
  }

  /**
   * Returns 0 when the user may take the offer, otherwise the id of the message to show.
   */
  public int hasAccess(Cm cm, User user) {
    String section = dialog.section;
    boolean privGrammar = section.equals("grammar") || section.equals("expressions");

    int messageId = 0;
    // For example, an Intermediate user without "main" but with "audio" gets level_low for an
    // ordinary section; a user with "main" gets 0.
    if (cm.version == Cm.Version.Intermediate) {
      if (!user.hasLevel("main")) {
        if (user.hasLevel("audio")) {
          messageId = R.string.level_low;
        } else {
          // Messages depends on "advanced"
          if (!privGrammar && user.hasLevel("advanced+")) {
            messageId = R.string.level_low_advanced_plus;
          } else if (user.hasLevel("advanced")) {
            messageId = R.string.level_low_advanced;
          } else {
            messageId = R.string.level_low;
          }
        }
      }

      // Grammar and expressions need "silver"
      if (!privGrammar || user.hasLevel("silver")) {
        // Grammar or expressions with "silver" always return 0, whatever messageId holds.
        return privGrammar ? 0 : messageId;
      } else if (!user.hasLevel("main")) {
        return messageId;
      }
    } else {
      // For example, a user who is not advanced but has "audio" gets level_low_intermediate;
      // grammar without "advanced+" falls through to level_low_ge.
      if (!user.isAdvanced()) {
        messageId = user.hasLevel("audio")? R.string.level_low_intermediate : R.string.level_low;
      }

      // Grammar and expressions need "advanced+"
      if (!privGrammar || user.hasLevel("advanced+")) {
        return privGrammar ? 0 : messageId;
      }
    }

    return R.string.level_low_ge;
  }

  boolean isPerforming() {
    return state.equals("performing");
  }

  boolean isHandshake() {
    // Any offer with a participant that is not yet performing counts as a handshake.
    return participants.length > 0 && !isPerforming();
  }

  boolean iAmParticipant(Cm cm) {
    // True only for a joined participant who is not also the owner.
    return isMine(cm, true) && !isMine(cm, false);
  }

  String getPartnerRole(Cm cm) {
    return isMine(cm, false) ? dialog.partnerRole : dialog.role;
  }

  Profile getPartnerProfile(Cm cm) {
    // The owner gets the participant's profile, or null while nobody has joined; a participant
    // gets the owner's profile.
    return isMine(cm, false) ? participants.length > 0 ? participantProfile : null : profile;
  }

  boolean isRolePlay() {
    return !isConversation();
  }

  boolean isAvailable() {
    return state.equals("available");
  }
}
