/*
 * Keeps a HandshakeDialog's offerId across recreation by writing it into the state Bundle on save
 * and reading it back on restore. The Bundle key is built from this class's name.
 */
package com.ralvalor.newsinslow.cm;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class HandshakeDialog$$Icepick<T extends HandshakeDialog> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.ralvalor.newsinslow.cm.HandshakeDialog$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved state, nothing is restored and offerId keeps whatever value it already holds.
    if (state == null) {
      return;
    }
    target.offerId = H.getString(state, "offerId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    // A null offerId is stored as null and comes back as null.
    H.putString(state, "offerId", target.offerId);
  }
}
