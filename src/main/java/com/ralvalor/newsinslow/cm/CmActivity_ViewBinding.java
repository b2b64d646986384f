/*
 * Binds the views of a CmActivity's layout into the activity's fields and clears them again. The
 * constructor looks up each of nine views by id within source, checks its type and stores it in
 * the matching field of target. unbind sets those fields back to null and drops target, so it must
 * follow construction and can succeed only once.
 */
package com.ralvalor.newsinslow.cm;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class CmActivity_ViewBinding<T extends CmActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CmActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if source has no view with this id or the view is of another
    // class; the quoted text names the field in that error message.
    target.networkWarning = Utils.findRequiredViewAsType(source, R.id.networkWarning, "field 'networkWarning'", TextView.class);
    target.activeOffer = Utils.findRequiredViewAsType(source, R.id.active_offer, "field 'activeOffer'", LinearLayout.class);
    target.scheduleStatus = Utils.findRequiredViewAsType(source, R.id.schedule_status, "field 'scheduleStatus'", TextView.class);
    target.scheduleDate = Utils.findRequiredViewAsType(source, R.id.schedule_date, "field 'scheduleDate'", TextView.class);
    target.scheduleTime = Utils.findRequiredViewAsType(source, R.id.schedule_time, "field 'scheduleTime'", TextView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.cmListView, "field 'list'", ListView.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'swipeLayout'", SwipeRefreshLayout.class);
    target.scheduleLayout = Utils.findRequiredViewAsType(source, R.id.schedule, "field 'scheduleLayout'", LinearLayout.class);
    target.noOffers = Utils.findRequiredViewAsType(source, R.id.no_offers, "field 'noOffers'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call fails here, because the first call cleared target at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.networkWarning = null;
    target.activeOffer = null;
    target.scheduleStatus = null;
    target.scheduleDate = null;
    target.scheduleTime = null;
    target.list = null;
    target.swipeLayout = null;
    target.scheduleLayout = null;
    target.noOffers = null;

    // Dropping the reference last is what makes a repeated unbind hit the check above instead of
    // nulling fields again.
    this.target = null;
  }
}
