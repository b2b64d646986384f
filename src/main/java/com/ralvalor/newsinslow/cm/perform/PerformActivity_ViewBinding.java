/*
 * Binds a PerformActivity's views to its fields and wires four of them to click handlers, then
 * undoes it all in unbind. The constructor looks up each view by resource id in the given source
 * view, and the butterknife Utils helpers fail if a view is missing or has the wrong type. Views
 * that get a click handler are also kept in private fields so unbind can detach their listeners.
 * unbind can run only once per binding; a second call throws.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class PerformActivity_ViewBinding<T extends PerformActivity> implements Unbinder {
  /**
   * Null once unbind has run, which is how a repeated unbind is detected.
   */
  protected T target;

  /**
   * Kept for the open button so unbind can clear its click listener.
   */
  private View view2131296450;

  private View view2131296325;

  private View view2131296324;

  private View view2131296377;

  @UiThread
  public PerformActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.networkWarning = Utils.findRequiredViewAsType(source, R.id.networkWarning, "field 'networkWarning'", TextView.class);
    target.connectionStatus = Utils.findRequiredViewAsType(source, R.id.connection_status, "field 'connectionStatus'", TextView.class);
    target.live = Utils.findRequiredViewAsType(source, R.id.live, "field 'live'", TextView.class);
    target.episodeTitle = Utils.findRequiredViewAsType(source, R.id.episodeName, "field 'episodeTitle'", TextView.class);
    // Looked up once as a plain View and then cast, so the same instance both fills the field and
    // takes the listener.
    view = Utils.findRequiredView(source, R.id.open, "field 'buttonOpen' and method 'onOpen'");
    target.buttonOpen = Utils.castView(view, R.id.open, "field 'buttonOpen'", ImageView.class);
    view2131296450 = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap calls
    // onOpen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpen();
      }
    });
    target.timeout = Utils.findRequiredViewAsType(source, R.id.timeout, "field 'timeout'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'fabCancel' and method 'onCancel'");
    target.fabCancel = Utils.castView(view, R.id.btn_cancel, "field 'fabCancel'", Button.class);
    view2131296325 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_block, "field 'fabBlock' and method 'onBlock'");
    target.fabBlock = Utils.castView(view, R.id.btn_block, "field 'fabBlock'", Button.class);
    view2131296324 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBlock();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_mic, "field 'fabMic' and method 'onMic'");
    target.fabMic = Utils.castView(view, R.id.fab_mic, "field 'fabMic'", FloatingActionButton.class);
    view2131296377 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMic();
      }
    });
    // fabConf is bound for field access only and gets no click handler here.
    target.fabConf = Utils.findRequiredViewAsType(source, R.id.fab_conf, "field 'fabConf'", FloatingActionButton.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    target.p2pMessage = Utils.findRequiredViewAsType(source, R.id.p2p, "field 'p2pMessage'", LinearLayout.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The first unbind nulls target, so any later call fails here rather than clearing views
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.networkWarning = null;
    target.connectionStatus = null;
    target.live = null;
    target.episodeTitle = null;
    target.buttonOpen = null;
    target.timeout = null;
    target.fabCancel = null;
    target.fabBlock = null;
    target.fabMic = null;
    target.fabConf = null;
    target.container = null;
    target.p2pMessage = null;
    target.progress = null;

    // Removing the listeners drops the anonymous classes, which hold the final target parameter
    // and would otherwise keep the activity reachable from its views.
    view2131296450.setOnClickListener(null);
    view2131296450 = null;
    view2131296325.setOnClickListener(null);
    view2131296325 = null;
    view2131296324.setOnClickListener(null);
    view2131296324 = null;
    view2131296377.setOnClickListener(null);
    view2131296377 = null;

    this.target = null;
  }
}
