/*
 * Saves HistoryActivity's more flag and conversations list into a Bundle under the keys "more" and
 * "conversations", and reads them back on restore.
 */
package com.ralvalor.newsinslow.cm.history;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class HistoryActivity$$Icepick<T extends HistoryActivity>
        extends Injector.Object<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
    private static final Injector.Helper H = new Injector.Helper(
            "com.ralvalor.newsinslow.cm.history.HistoryActivity$$Icepick.", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // With no saved state the fields keep their initial values.
        if (state == null) {
            return;
        }

        target.more = H.getBoolean(state, "more");
        // The value comes back as the ArrayList that was stored as a Serializable.
        target.conversations = (java.util.ArrayList<com.ralvalor.newsinslow.cm.history.Conversation>) H
                .getSerializable(state, "conversations");
        super.restore(target, state);
    }


    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putBoolean(state, "more", target.more);
        H.putSerializable(state, "conversations", target.conversations);
    }
}
