/*
 * Saves and restores FragmentBlockDialog's offerId and partner in a Bundle under those key names,
 * using string bundling.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FragmentBlockDialog$$Icepick<T extends com.ralvalor.newsinslow.cm.perform.FragmentBlockDialog> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.ralvalor.newsinslow.cm.perform.FragmentBlockDialog$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved state, the fields keep their current values, and the superclass restore does
    // not run either.
    if (state == null) {
      return;
    }
    target.offerId = H.getString(state, "offerId");
    target.partner = H.getString(state, "partner");
    // The subclass fields are restored first and then the superclass chain. Saving runs in the
    // opposite order.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "offerId", target.offerId);
    H.putString(state, "partner", target.partner);
  }
}
