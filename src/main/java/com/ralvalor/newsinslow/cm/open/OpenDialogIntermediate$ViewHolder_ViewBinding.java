/*
 * Connects an OpenDialogIntermediate ViewHolder to the inflated dialog layout. The conversation
 * image and both role images are stored on the holder and forward clicks to its handlers through
 * debouncing listeners, while both host labels are bound as plain text fields. unbind reverses
 * this by clearing the holder's fields and detaching each listener.
 */
package com.ralvalor.newsinslow.cm.open;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class OpenDialogIntermediate$ViewHolder_ViewBinding<T extends OpenDialogIntermediate.ViewHolder> implements Unbinder {
  protected T target;

  private View conversationView;

  /**
   * Kept so unbind can detach the listener from this exact view.
   */
  private View role1ClickView;

  private View role2ClickView;

  @UiThread
  public OpenDialogIntermediate$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The conversation view is both the image field and the click target, so a tap starts the
    // general conversation offer.
    view = Utils.findRequiredView(source, R.id.conversation, "field 'imageConversation' and method 'onConversation'");
    target.imageConversation = Utils.castView(view, R.id.conversation, "field 'imageConversation'", ImageView.class);
    conversationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConversation();
      }
    });
    view = Utils.findRequiredView(source, R.id.role_1, "field 'imageRole1' and method 'onRole1'");
    target.imageRole1 = Utils.castView(view, R.id.role_1, "field 'imageRole1'", ImageView.class);
    role1ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRole1();
      }
    });
    view = Utils.findRequiredView(source, R.id.role_2, "field 'imageRole2' and method 'onRole2'");
    target.imageRole2 = Utils.castView(view, R.id.role_2, "field 'imageRole2'", ImageView.class);
    role2ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRole2();
      }
    });
    // Unlike the embedded panel, host labels here get no click listener; only the images choose a
    // role.
    target.nameHost1 = Utils.findRequiredViewAsType(source, R.id.host_1, "field 'nameHost1'", TextView.class);
    target.nameHost2 = Utils.findRequiredViewAsType(source, R.id.host_2, "field 'nameHost2'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Throws on a second call, since the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageConversation = null;
    target.imageRole1 = null;
    target.imageRole2 = null;
    target.nameHost1 = null;
    target.nameHost2 = null;

    conversationView.setOnClickListener(null);
    conversationView = null;
    role1ClickView.setOnClickListener(null);
    role1ClickView = null;
    role2ClickView.setOnClickListener(null);
    role2ClickView = null;

    this.target = null;
  }
}
