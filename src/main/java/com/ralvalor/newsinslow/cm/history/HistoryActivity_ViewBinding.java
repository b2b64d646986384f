/*
 * Looks up the list and the more button in source and stores them in the target activity. Clicks
 * on the button go to onMore through a debouncing listener, and unbind reverses all of it.
 */
package com.ralvalor.newsinslow.cm.history;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.common.ProgressButton;

public class HistoryActivity_ViewBinding<T extends HistoryActivity> implements Unbinder {
    protected T target;

    private View view2131296435;

    @UiThread
    public HistoryActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.list = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'list'", ListView.class);
        view = Utils.findRequiredView(source, R.id.more, "field 'button' and method 'onMore'");
        target.button = Utils.castView(view, R.id.more, "field 'button'", ProgressButton.class);
        // Kept so unbind can remove the click listener from the same view.
        view2131296435 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMore();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws, since target was set to null by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Clearing the fields drops the activity's references to the views.
        target.list = null;
        target.button = null;

        view2131296435.setOnClickListener(null);
        view2131296435 = null;

        this.target = null;
    }
}
