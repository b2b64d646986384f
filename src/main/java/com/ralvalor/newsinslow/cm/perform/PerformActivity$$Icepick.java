/*
 * Saves and restores a PerformActivity's state-annotated fields to and from a Bundle through one
 * shared Icepick helper. Offer and Script are written by the bundlers registered in the static
 * map. The booleans are stored as plain Bundle entries, and the DisplayDialog enum is stored as a
 * Serializable.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.os.Bundle;

import com.ralvalor.newsinslow.cm.Offer;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PerformActivity$$Icepick<T extends PerformActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.ralvalor.newsinslow.cm.perform.PerformActivity$$Icepick.", BUNDLERS);
  static {
    // The keys registered here must match the keys that getWithBundler and putWithBundler use
    // below; a key with no bundler cannot be saved or restored.
    BUNDLERS.put("offer", new Offer.Bundler());
    BUNDLERS.put("script", new Script.Bundler());
  }
  /**
   * A null Bundle means there is nothing to restore, so every field keeps its initial value from
   * PerformActivity. Otherwise each field is read back, and then the superclass injector receives
   * the same Bundle.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.offer = H.getWithBundler(state, "offer");
    target.script = H.getWithBundler(state, "script");
    target.destroyed = H.getBoolean(state, "destroyed");
    target.displayDialog = (com.ralvalor.newsinslow.cm.perform.PerformActivity.DisplayDialog) H.getSerializable(state, "displayDialog");
    target.disconnected = H.getBoolean(state, "disconnected");
    target.loading = H.getBoolean(state, "loading");
    target.scriptLoadFailed = H.getBoolean(state, "scriptLoadFailed");
    target.channelLoadFailed = H.getBoolean(state, "channelLoadFailed");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Superclass state is written first. Each field is then stored under the same key that restore
    // reads, so renaming a key in only one of the two methods would lose that field on recreation.
    super.save(target, state);
    H.putWithBundler(state, "offer", target.offer);
    H.putWithBundler(state, "script", target.script);
    H.putBoolean(state, "destroyed", target.destroyed);
    H.putSerializable(state, "displayDialog", target.displayDialog);
    H.putBoolean(state, "disconnected", target.disconnected);
    H.putBoolean(state, "loading", target.loading);
    H.putBoolean(state, "scriptLoadFailed", target.scriptLoadFailed);
    H.putBoolean(state, "channelLoadFailed", target.channelLoadFailed);
  }
}
