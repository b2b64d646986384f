/*
 * Binds a SetupSlideDob's date picker to the view with id date when constructed; unbind clears
 * that field and the target.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.DatePicker;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class SetupSlideDob_ViewBinding<T extends SetupSlideDob> implements Unbinder {
  protected T target;

  @UiThread
  public SetupSlideDob_ViewBinding(T target, View source) {
    this.target = target;

    target.datePicker = Utils.findRequiredViewAsType(source, R.id.date, "field 'datePicker'", DatePicker.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.datePicker = null;

    this.target = null;
  }
}
