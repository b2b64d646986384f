/*
 * Connects an OfferAdapter.ViewHolder to the views of one inflated row. ButterKnife.bind, called
 * from the holder's constructor, builds this class. Its constructor looks up each required view by
 * id, casts it into the matching holder field and wires the two click handlers. unbind reverses
 * that work by nulling every field and detaching both listeners, and it may run only once per
 * instance.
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

public class OfferAdapter$ViewHolder_ViewBinding<T extends OfferAdapter.ViewHolder> implements Unbinder {
  /**
   * Holder being filled. unbind sets it to null, which is how a second unbind call is detected.
   */
  protected T target;

  /**
   * Keeps the view that received the onView listener so unbind can detach it.
   */
  private View view2131296585;

  /**
   * Keeps the view that received the onAcceptOffer listener so unbind can detach it.
   */
  private View view2131296543;

  @UiThread
  public OfferAdapter$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from the row or the view has another type;
    // the quoted text names the field in that error.
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
    target.heading = Utils.findRequiredViewAsType(source, R.id.hello_offer_heading, "field 'heading'", TextView.class);
    target.headingEpisode = Utils.findRequiredViewAsType(source, R.id.hello_offer_heading_episode, "field 'headingEpisode'", TextView.class);
    // The view is fetched untyped first because it is needed both as the cast field and as the
    // click target.
    view = Utils.findRequiredView(source, R.id.view, "field 'view' and method 'onView'");
    target.view = Utils.castView(view, R.id.view, "field 'view'", ImageView.class);
    view2131296585 = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has handled the
    // current one, so a rapid double tap calls onView once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onView();
      }
    });
    target.languageRating = Utils.findRequiredViewAsType(source, R.id.language_rating, "field 'languageRating'", LinearLayout.class);
    target.rateMyLang = Utils.findRequiredViewAsType(source, R.id.rate_my_lang, "field 'rateMyLang'", TextView.class);
    target.readScore = Utils.findRequiredViewAsType(source, R.id.readScore, "field 'readScore'", RatingBar.class);
    target.listenScore = Utils.findRequiredViewAsType(source, R.id.listenScore, "field 'listenScore'", RatingBar.class);
    target.speakScore = Utils.findRequiredViewAsType(source, R.id.speakScore, "field 'speakScore'", RatingBar.class);
    target.nativeLanguage = Utils.findRequiredViewAsType(source, R.id.native_language, "field 'nativeLanguage'", TextView.class);
    target.conversationHistory = Utils.findRequiredViewAsType(source, R.id.conversation_history, "field 'conversationHistory'", TextView.class);
    target.role = Utils.findRequiredViewAsType(source, R.id.role, "field 'role'", TextView.class);
    target.partnerRole = Utils.findRequiredViewAsType(source, R.id.partnerRole, "field 'partnerRole'", TextView.class);
    target.roleAvatar = Utils.findRequiredViewAsType(source, R.id.roleAvatar, "field 'roleAvatar'", ImageView.class);
    target.partnerRoleAvatar = Utils.findRequiredViewAsType(source, R.id.partnerRoleAvatar, "field 'partnerRoleAvatar'", ImageView.class);
    // Same pattern as for the image above, here for the start button, which calls onAcceptOffer.
    view = Utils.findRequiredView(source, R.id.start, "field 'start' and method 'onAcceptOffer'");
    target.start = Utils.castView(view, R.id.start, "field 'start'", FloatingActionButton.class);
    view2131296543 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcceptOffer();
      }
    });
    target.roleRow = Utils.findRequiredViewAsType(source, R.id.role_play_1, "field 'roleRow'", LinearLayout.class);
    target.partnerRoleRow = Utils.findRequiredViewAsType(source, R.id.role_play_2, "field 'partnerRoleRow'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against unbinding twice, since the holder reference is cleared at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.username = null;
    target.heading = null;
    target.headingEpisode = null;
    target.view = null;
    target.languageRating = null;
    target.rateMyLang = null;
    target.readScore = null;
    target.listenScore = null;
    target.speakScore = null;
    target.nativeLanguage = null;
    target.conversationHistory = null;
    target.role = null;
    target.partnerRole = null;
    target.roleAvatar = null;
    target.partnerRoleAvatar = null;
    target.start = null;
    target.roleRow = null;
    target.partnerRoleRow = null;

    // Removing the listeners stops the views from referencing the holder through the anonymous
    // listener classes.
    view2131296585.setOnClickListener(null);
    view2131296585 = null;
    view2131296543.setOnClickListener(null);
    view2131296543 = null;

    this.target = null;
  }
}
