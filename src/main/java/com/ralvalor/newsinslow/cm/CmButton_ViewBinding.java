/*
 * Binds CmButton's status text and fab from its inflated layout and routes clicks on either of
 * them to the button's onClick. Each view is found once, cast to its field's type, kept in a
 * private field and given a debouncing click listener; unbind reverses all of this and can run
 * only once.
 */
package com.ralvalor.newsinslow.cm;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class CmButton_ViewBinding<T extends CmButton> implements Unbinder {
  protected T target;

  private View view2131296338;

  private View view2131296339;

  @UiThread
  public CmButton_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is missing and castView then checks the class, so a single
    // lookup serves both the field and the click listener.
    view = Utils.findRequiredView(source, R.id.cm_status, "field 'status' and method 'onClick'");
    target.status = Utils.castView(view, R.id.cm_status, "field 'status'", TextView.class);
    view2131296339 = view;
    // The debouncing listener filters out rapid repeated clicks before doClick forwards to target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cm_circle, "field 'fab' and method 'onClick'");
    target.fab = Utils.castView(view, R.id.cm_circle, "field 'fab'", FloatingActionButton.class);
    view2131296338 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.status = null;
    target.fab = null;

    // Listeners are removed from the kept views so that they no longer reach target after
    // unbinding.
    view2131296338.setOnClickListener(null);
    view2131296338 = null;
    view2131296339.setOnClickListener(null);
    view2131296339 = null;

    // Clearing target makes a second unbind throw at the check above.
    this.target = null;
  }
}
