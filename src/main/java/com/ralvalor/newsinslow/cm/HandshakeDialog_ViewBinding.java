/*
 * Binds HandshakeDialog's timeout text and cancel button from the inflated layout and routes
 * cancel clicks to cancelHandshake; unbind clears them again.
 */
package com.ralvalor.newsinslow.cm;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.common.ProgressButton;

public class HandshakeDialog_ViewBinding<T extends HandshakeDialog> implements Unbinder {
  protected T target;

  private View cancelView;

  @UiThread public HandshakeDialog_ViewBinding(final T target, View source) {
    this.target = target;

    // Throws when the layout has no cancel view, naming the field and method that need it.
    View view = Utils.findRequiredView(source, R.id.cancel, "field 'btnCancel' and method " +
      "'cancelHandshake'");
    target.btnCancel = Utils.castView(view, R.id.cancel, "field 'btnCancel'", ProgressButton
      .class);
    cancelView = view;
    // The debouncing listener ignores rapid repeat taps, so one tap sends at most one cancel
    // request.
    cancelView.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.cancelHandshake();
      }
    });
    target.timeout = Utils.findRequiredViewAsType(source, R.id.timeout, "field 'timeout'",
      TextView.class);
  }

  @CallSuper
  @Override public void unbind() {
    T target = this.target;
    // Unbinding twice throws, because the first call clears target.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    target.btnCancel = null;
    target.timeout = null;

    // Removing the listener stops the view from holding a reference to the dialog.
    cancelView.setOnClickListener(null);
    cancelView = null;

    this.target = null;
  }
}
