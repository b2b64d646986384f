/*
 * Fills a HistoryAdapter row holder with the rating, date, time and comment views found in the
 * row's view, and clears them again on unbind.
 */
package com.ralvalor.newsinslow.cm.history;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class HistoryAdapter$ViewHolder_ViewBinding<T extends HistoryAdapter.ViewHolder> implements Unbinder {
    protected T target;

    @UiThread
    public HistoryAdapter$ViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup fails with an exception if the row layout lacks the id or the view is not a
        // TextView.
        target.rating = Utils.findRequiredViewAsType(source, R.id.rating_image, "field 'rating'", TextView.class);
        target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
        target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
        target.comment = Utils.findRequiredViewAsType(source, R.id.comment, "field 'comment'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Unbinding twice throws, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.rating = null;
        target.date = null;
        target.time = null;
        target.comment = null;

        this.target = null;
    }
}
