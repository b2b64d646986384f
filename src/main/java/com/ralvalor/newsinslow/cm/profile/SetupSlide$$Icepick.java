/*
 * Writes the four saved fields of a SetupSlide into a Bundle and reads them back, under keys built
 * by H from its prefix.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SetupSlide$$Icepick<T extends SetupSlide> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.ralvalor.newsinslow.cm.profile.SetupSlide$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null state leaves the fields at their defaults; color then stays -1, and a random colour
    // is chosen.
    if (state == null) {
      return;
    }
    // Reads the fields back under the same keys that save writes them with.
    target.layoutResId = H.getInt(state, "layoutResId");
    target.color = H.getInt(state, "color");
    target.index = H.getInt(state, "index");
    target.loaded = H.getBoolean(state, "loaded");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "layoutResId", target.layoutResId);
    H.putInt(state, "color", target.color);
    H.putInt(state, "index", target.index);
    H.putBoolean(state, "loaded", target.loaded);
  }
}
