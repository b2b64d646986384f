/*
 * Saves a CmOfferActivity's waitHandAccept flag into a state Bundle and reads it back on restore.
 * Both go through the helper H, whose keys carry this class's name as a prefix.
 */
package com.ralvalor.newsinslow.cm;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CmOfferActivity$$Icepick<T extends CmOfferActivity> extends Injector.Object<T> {
  /**
   * Empty, because a boolean needs no custom Bundler.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.ralvalor.newsinslow.cm.CmOfferActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle leaves the flag, and anything the superclass would restore, as it is.
    if (state == null) {
      return;
    }
    target.waitHandAccept = H.getBoolean(state, "waitHandAccept");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    // The superclass writes its state first and this flag goes after it.
    H.putBoolean(state, "waitHandAccept", target.waitHandAccept);
  }
}
