/*
 * Connects CmOfferActivity's annotated fields to views in the given source view, and its five
 * buttons to their click handlers; unbind() undoes all of it. The constructor looks up each
 * required view and casts it to the field's type. For each clickable view it also stores the view
 * in a private field and sets a DebouncingOnClickListener that calls the matching handler on
 * target. unbind() nulls every field, removes those listeners through the stored views, and clears
 * target.
 */
package com.ralvalor.newsinslow.cm;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class CmOfferActivity_ViewBinding<T extends CmOfferActivity> implements Unbinder {
  /**
   * Set to null by unbind(); the null check there makes a second unbind throw.
   */
  protected T target;

  /**
   * These five fields keep the clickable views so unbind() can remove their listeners after the
   * target's own fields have been nulled.
   */
  private View view2131296585;

  private View view2131296543;

  private View view2131296477;

  private View view2131296263;

  private View view2131296327;

  @UiThread
  public CmOfferActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Fails with an exception naming the described field if the view is missing or has the wrong
    // type.
    target.networkWarning = Utils.findRequiredViewAsType(source, R.id.networkWarning, "field 'networkWarning'", TextView.class);
    target.timeout = Utils.findRequiredViewAsType(source, R.id.timeout, "field 'timeout'", TextView.class);
    target.heading = Utils.findRequiredViewAsType(source, R.id.hello_offer_heading, "field 'heading'", TextView.class);
    target.headingEpisode = Utils.findRequiredViewAsType(source, R.id.hello_offer_heading_episode, "field 'headingEpisode'", TextView.class);
    // One local variable is reused for each view that is both a field and a click target.
    View view;
    // This view is fetched once, cast for the field, stored for unbind(), and given its listener.
    view = Utils.findRequiredView(source, R.id.view, "field 'view' and method 'onView'");
    target.view = Utils.castView(view, R.id.view, "field 'view'", ImageView.class);
    view2131296585 = view;
    // The debouncing listener drops rapid repeat clicks before calling the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onView();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'onCancelOffer'");
    target.cancel = Utils.castView(view, R.id.cancel, "field 'cancel'", FloatingActionButton.class);
    view2131296327 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelOffer();
      }
    });
    // The start button calls onAcceptOffer, which starts a handshake for users who are not the
    // owner.
    view = Utils.findRequiredView(source, R.id.start, "field 'start' and method 'onAcceptOffer'");
    target.start = Utils.castView(view, R.id.start, "field 'start'", FloatingActionButton.class);
    view2131296543 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcceptOffer();
      }
    });
    view = Utils.findRequiredView(source, R.id.reject, "field 'reject' and method 'onReject'");
    target.reject = Utils.castView(view, R.id.reject, "field 'reject'", FloatingActionButton.class);
    view2131296477 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReject();
      }
    });
    view = Utils.findRequiredView(source, R.id.accept, "field 'accept' and method 'onAcceptHandshake'");
    target.accept = Utils.castView(view, R.id.accept, "field 'accept'", FloatingActionButton.class);
    view2131296263 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcceptHandshake();
      }
    });
    // The remaining views only display data, so they get no listener.
    target.rolePlayLayout = Utils.findRequiredViewAsType(source, R.id.role_play_info, "field 'rolePlayLayout'", LinearLayout.class);
    target.userInfo = Utils.findRequiredViewAsType(source, R.id.userInfo, "field 'userInfo'", LinearLayout.class);
    target.languageRating = Utils.findRequiredViewAsType(source, R.id.language_rating, "field 'languageRating'", LinearLayout.class);
    target.rateMyLang = Utils.findRequiredViewAsType(source, R.id.rate_my_lang, "field 'rateMyLang'", TextView.class);
    target.readScore = Utils.findRequiredViewAsType(source, R.id.readScore, "field 'readScore'", RatingBar.class);
    target.listenScore = Utils.findRequiredViewAsType(source, R.id.listenScore, "field 'listenScore'", RatingBar.class);
    target.speakScore = Utils.findRequiredViewAsType(source, R.id.speakScore, "field 'speakScore'", RatingBar.class);
    target.nativeLanguage = Utils.findRequiredViewAsType(source, R.id.native_language, "field 'nativeLanguage'", TextView.class);
    target.conversationHistory = Utils.findRequiredViewAsType(source, R.id.conversation_history, "field 'conversationHistory'", TextView.class);
    target.role = Utils.findRequiredViewAsType(source, R.id.role, "field 'role'", TextView.class);
    target.partnerRole = Utils.findRequiredViewAsType(source, R.id.partnerRole, "field 'partnerRole'", TextView.class);
    target.partnerWouldBe = Utils.findRequiredViewAsType(source, R.id.partner_would_be, "field 'partnerWouldBe'", TextView.class);
    target.roleAvatar = Utils.findRequiredViewAsType(source, R.id.roleAvatar, "field 'roleAvatar'", ImageView.class);
    target.partnerRoleAvatar = Utils.findRequiredViewAsType(source, R.id.partnerRoleAvatar, "field 'partnerRoleAvatar'", ImageView.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, since target is cleared at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.networkWarning = null;
    target.timeout = null;
    target.heading = null;
    target.headingEpisode = null;
    target.view = null;
    target.cancel = null;
    target.start = null;
    target.reject = null;
    target.accept = null;
    target.rolePlayLayout = null;
    target.userInfo = null;
    target.languageRating = null;
    target.rateMyLang = null;
    target.readScore = null;
    target.listenScore = null;
    target.speakScore = null;
    target.nativeLanguage = null;
    target.conversationHistory = null;
    target.role = null;
    target.partnerRole = null;
    target.partnerWouldBe = null;
    target.roleAvatar = null;
    target.partnerRoleAvatar = null;
    target.username = null;

    // Listeners are removed through the stored views because the target's fields are already null
    // at this point.
    view2131296585.setOnClickListener(null);
    view2131296585 = null;
    view2131296327.setOnClickListener(null);
    view2131296327 = null;
    view2131296543.setOnClickListener(null);
    view2131296543 = null;
    view2131296477.setOnClickListener(null);
    view2131296477 = null;
    view2131296263.setOnClickListener(null);
    view2131296263 = null;

    this.target = null;
  }
}
