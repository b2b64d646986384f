/*
 * Binds FragmentBlockDialog's comment box, spinner and two progress buttons by view id, and wires
 * the block button to block() and the cancel button to close(). The button views are kept so that
 * unbind can remove their click listeners as well as clearing the fragment's fields.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.common.ProgressButton;

public class FragmentBlockDialog_ViewBinding<T extends FragmentBlockDialog> implements Unbinder {
  protected T target;

  /**
   * Kept only so that unbind can detach this view's listener.
   */
  private View blockClickView;

  private View cancelClickView;

  @UiThread
  public FragmentBlockDialog_ViewBinding(final T target, View source) {
    this.target = target;

    target.report = Utils.findRequiredViewAsType(source, R.id.comment, "field 'report'", EditText.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.what_wend_wrong_spinner, "field 'spinner'", Spinner.class);
    View view;
    // One lookup serves both the buttonBlock field and the click handler. The description string
    // appears only in the error raised when the view is missing.
    view = Utils.findRequiredView(source, R.id.block, "field 'buttonBlock' and method 'block'");
    target.buttonBlock = Utils.castView(view, R.id.block, "field 'buttonBlock'", ProgressButton.class);
    blockClickView = view;
    // The debouncing listener forwards a click to block() and drops clicks that come too close
    // together.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.block();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "field 'buttonCancel' and method 'close'");
    target.buttonCancel = Utils.castView(view, R.id.cancel, "field 'buttonCancel'", ProgressButton.class);
    cancelClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.close();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Unbinding a second time fails here, because target was set to null the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.report = null;
    target.spinner = null;
    target.buttonBlock = null;
    target.buttonCancel = null;

    // Removing the listeners stops a later click from calling block() or close() on the unbound
    // fragment.
    blockClickView.setOnClickListener(null);
    blockClickView = null;
    cancelClickView.setOnClickListener(null);
    cancelClickView = null;

    this.target = null;
  }
}
