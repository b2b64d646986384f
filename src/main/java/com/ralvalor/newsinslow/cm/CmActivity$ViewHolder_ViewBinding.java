/*
 * Binds the views of the active-offer card held by a CmActivity.ViewHolder. The constructor looks
 * up each required view in the source layout, casts it and stores it on the target. It also wires
 * the image, cancel button and performing label to the holder's onView, onCancelOffer and
 * onPerform through debouncing click listeners. unbind undoes this by nulling the target's fields
 * and removing those listeners, and it can succeed only once per binding.
 */
package com.ralvalor.newsinslow.cm;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class CmActivity$ViewHolder_ViewBinding<T extends CmActivity.ViewHolder> implements Unbinder {
  protected T target;

  /**
   * These three fields keep the clickable views so unbind can detach their listeners after the
   * target's own fields have been nulled.
   */
  private View viewImage;

  private View viewCancel;

  private View viewPerforming;

  @UiThread
  public CmActivity$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.heading = Utils.findRequiredViewAsType(source, R.id.hello_offer_heading, "field 'heading'", TextView.class);
    target.headingEpisode = Utils.findRequiredViewAsType(source, R.id.hello_offer_heading_episode, "field 'headingEpisode'", TextView.class);
    // findRequiredView throws if the id is absent from the layout, and the description string
    // names the field and the method in that error.
    view = Utils.findRequiredView(source, R.id.view, "field 'view' and method 'onView'");
    target.view = Utils.castView(view, R.id.view, "field 'view'", ImageView.class);
    viewImage = view;
    // The debouncing listener drops a tap that arrives before the previous one has been handled,
    // so quick double taps reach onView once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onView();
      }
    });
    target.role = Utils.findRequiredViewAsType(source, R.id.role, "field 'role'", TextView.class);
    target.roleAvatar = Utils.findRequiredViewAsType(source, R.id.roleAvatar, "field 'roleAvatar'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'onCancelOffer'");
    target.cancel = Utils.castView(view, R.id.cancel, "field 'cancel'", FloatingActionButton.class);
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelOffer();
      }
    });
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
    view = Utils.findRequiredView(source, R.id.performing, "field 'performing' and method 'onPerform'");
    target.performing = Utils.castView(view, R.id.performing, "field 'performing'", TextView.class);
    viewPerforming = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPerform();
      }
    });
    target.roleRow = Utils.findRequiredViewAsType(source, R.id.role_play_1, "field 'roleRow'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target already null and throws, so each binding must be unbound at most
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.heading = null;
    target.headingEpisode = null;
    target.view = null;
    target.role = null;
    target.roleAvatar = null;
    target.cancel = null;
    target.status = null;
    target.performing = null;
    target.roleRow = null;

    // The listeners are cleared through the saved references, because the target's fields were
    // nulled just above.
    viewImage.setOnClickListener(null);
    viewImage = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
    viewPerforming.setOnClickListener(null);
    viewPerforming = null;

    this.target = null;
  }
}
