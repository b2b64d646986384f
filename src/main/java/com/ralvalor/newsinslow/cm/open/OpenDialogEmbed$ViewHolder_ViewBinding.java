/*
 * Wires an OpenDialogEmbed ViewHolder to its inflated layout. Each required view is looked up,
 * cast to its field type and stored on the holder, and clickable ones get a debouncing listener
 * that forwards to the holder's handlers. The clicked views are kept in private fields so unbind
 * can detach their listeners and clear every reference.
 */
package com.ralvalor.newsinslow.cm.open;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class OpenDialogEmbed$ViewHolder_ViewBinding<T extends OpenDialogEmbed.ViewHolder> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove the listener from this same view.
   */
  private View role1ClickView;

  private View role2ClickView;

  private View host1ClickView;

  private View host2ClickView;

  private View conversationView;

  @UiThread
  public OpenDialogEmbed$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the quoted description when an id is absent, so the layout must
    // hold the role, host, container, body and conversation views.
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
    // The host label is clickable too and routes to onRole1, the same handler as the role_1 image,
    // so tapping either picks the first role.
    view = Utils.findRequiredView(source, R.id.host_1, "field 'nameHost1' and method 'onRole1'");
    target.nameHost1 = Utils.castView(view, R.id.host_1, "field 'nameHost1'", TextView.class);
    host1ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRole1();
      }
    });
    view = Utils.findRequiredView(source, R.id.host_2, "field 'nameHost2' and method 'onRole2'");
    target.nameHost2 = Utils.castView(view, R.id.host_2, "field 'nameHost2'", TextView.class);
    host2ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRole2();
      }
    });
    // These three are bound as fields only; with no listener they need no click-view field.
    target.containerRp = Utils.findRequiredViewAsType(source, R.id.role_play_container, "field 'containerRp'", LinearLayout.class);
    target.bodyRp = Utils.findRequiredViewAsType(source, R.id.role_play_offer_body, "field 'bodyRp'", TextView.class);
    target.bodyCv = Utils.findRequiredViewAsType(source, R.id.conversation_offer_body, "field 'bodyCv'", TextView.class);
    // Bound only for its click; the holder has no field for it.
    view = Utils.findRequiredView(source, R.id.conversation, "method 'onConversation'");
    conversationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConversation();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageRole1 = null;
    target.imageRole2 = null;
    target.nameHost1 = null;
    target.nameHost2 = null;
    target.containerRp = null;
    target.bodyRp = null;
    target.bodyCv = null;

    // Removing the listeners stops the views from calling into the holder after unbinding.
    role1ClickView.setOnClickListener(null);
    role1ClickView = null;
    role2ClickView.setOnClickListener(null);
    role2ClickView = null;
    host1ClickView.setOnClickListener(null);
    host1ClickView = null;
    host2ClickView.setOnClickListener(null);
    host2ClickView = null;
    conversationView.setOnClickListener(null);
    conversationView = null;

    this.target = null;
  }
}
