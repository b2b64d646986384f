/*
 * Looks up the dialog's six views in the inflated layout, stores them in the fragment's fields,
 * and wires skip to onClose and save to onSave through debouncing click listeners. unbind nulls
 * those fields and removes both listeners. It can run only once, since a second call finds target
 * cleared and throws IllegalStateException.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.common.ProgressButton;

public class FragmentRateDialog_ViewBinding<T extends FragmentRateDialog> implements Unbinder {
  /**
   * Non-null from construction until unbind, and also serves as the check that bindings are still
   * live.
   */
  protected T target;

  /**
   * The skip button, kept so unbind can remove its listener.
   */
  private View view2131296531;

  /**
   * The save button, kept for the same reason.
   */
  private View view2131296496;

  @UiThread
  public FragmentRateDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, naming the field, if the view is missing or has the wrong type.
    target.rating = Utils.findRequiredViewAsType(source, R.id.rating, "field 'rating'", RatingBar.class);
    target.tempBlock = Utils.findRequiredViewAsType(source, R.id.temp_block_spinner, "field 'tempBlock'", Spinner.class);
    target.comment = Utils.findRequiredViewAsType(source, R.id.comment, "field 'comment'", EditText.class);
    view = Utils.findRequiredView(source, R.id.skip, "field 'buttonSkip' and method 'onClose'");
    target.buttonSkip = Utils.castView(view, R.id.skip, "field 'buttonSkip'", ProgressButton.class);
    view2131296531 = view;
    // A debouncing listener, so rapid repeat taps are dropped rather than each calling onClose.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.save, "field 'buttonSave' and method 'onSave'");
    target.buttonSave = Utils.castView(view, R.id.save, "field 'buttonSave'", ProgressButton.class);
    view2131296496 = view;
    // Same debouncing for save, so one tap does not start two rating requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSave();
      }
    });
    target.tempBlockContainer = Utils.findRequiredViewAsType(source, R.id.temp_block, "field 'tempBlockContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.rating = null;
    target.tempBlock = null;
    target.comment = null;
    target.buttonSkip = null;
    target.buttonSave = null;
    target.tempBlockContainer = null;

    // The listeners are removed so the released views no longer call back into the fragment.
    view2131296531.setOnClickListener(null);
    view2131296531 = null;
    view2131296496.setOnClickListener(null);
    view2131296496 = null;

    this.target = null;
  }
}
