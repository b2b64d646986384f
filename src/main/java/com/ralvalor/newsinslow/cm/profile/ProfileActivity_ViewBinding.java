/*
 * Connects the save view of ProfileActivity to its onSave method through a click listener that
 * ignores rapid repeat taps, and removes that listener in unbind.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class ProfileActivity_ViewBinding<T extends ProfileActivity> implements Unbinder {
  protected T target;

  private View saveView;

  @UiThread
  public ProfileActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the source has no save view; the text names the bound method
    // for that error.
    view = Utils.findRequiredView(source, R.id.save, "method 'onSave'");
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSave();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // unbind works once, because target is cleared at its end and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");


    saveView.setOnClickListener(null);
    saveView = null;

    this.target = null;
  }
}
