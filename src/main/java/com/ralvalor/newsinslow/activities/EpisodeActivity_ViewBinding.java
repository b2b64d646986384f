/*
 * Looks up each view of EpisodeActivity's layout in source, stores it on the target and wires
 * three debounced clicks to the target's handlers, and unbind undoes all of it. The constructor
 * runs on the UI thread after the layout is inflated. unbind may run only once, since it nulls
 * target and a second call throws. The three view fields exist only so unbind can detach the
 * listeners.
 */
package com.ralvalor.newsinslow.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.cm.CmButton;
import com.ralvalor.newsinslow.cm.perform.TooltipTextView;
import com.ralvalor.newsinslow.common.ScrollableView;

/**
 * Binds EpisodeActivity's view fields and its three click handlers (studio button, font size
 * down and up). Every view is required, so a missing id fails here and names the field or method.
 */
public class EpisodeActivity_ViewBinding<T extends EpisodeActivity> implements Unbinder {
  /**
   * Null after unbind, which is how a cleared binding is recognised.
   */
  protected T target;

  /**
   * The btnCm view, held so unbind can remove its listener.
   */
  private View view2131558613;

  private View view2131558614;

  private View view2131558615;

  @UiThread
  public EpisodeActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused for each clicked view, and each one is copied to its own field before the next
    // lookup.
    View view;
    target.advancedStory = Utils.findRequiredViewAsType(source, R.id.advanced_story, "field 'advancedStory'", TooltipTextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TooltipTextView.class);
    target.cmButton = Utils.findRequiredViewAsType(source, R.id.cm_button, "field 'cmButton'", CmButton.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollable_view, "field 'scrollView'", ScrollableView.class);
    target.tlWrap = Utils.findRequiredViewAsType(source, R.id.tooltip_language_wrapper, "field 'tlWrap'", LinearLayout.class);
    target.tlSpinner = Utils.findRequiredViewAsType(source, R.id.tooltip_language, "field 'tlSpinner'", Spinner.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    // Looked up untyped first because the same view also gets a listener, and the message names
    // both the field and the handler.
    view = Utils.findRequiredView(source, R.id.btnCm, "field 'btnCm' and method 'cmClicked'");
    target.btnCm = Utils.castView(view, R.id.btnCm, "field 'btnCm'", ImageView.class);
    view2131558613 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cmClicked();
      }
    });
    // The font buttons have no field; only their clicks are bound.
    view = Utils.findRequiredView(source, R.id.font_decrease, "method 'onFontDecrease'");
    view2131558614 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFontDecrease();
      }
    });
    view = Utils.findRequiredView(source, R.id.font_increase, "method 'onFontIncrease'");
    view2131558615 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFontIncrease();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails here rather than reaching the null fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.advancedStory = null;
    target.title = null;
    target.cmButton = null;
    target.scrollView = null;
    target.tlWrap = null;
    target.tlSpinner = null;
    target.container = null;
    target.btnCm = null;

    // The listeners capture target, so removing them stops the views from keeping the activity
    // reachable.
    view2131558613.setOnClickListener(null);
    view2131558613 = null;
    view2131558614.setOnClickListener(null);
    view2131558614 = null;
    view2131558615.setOnClickListener(null);
    view2131558615 = null;

    // Marks the binding as spent for the check above.
    this.target = null;
  }
}
