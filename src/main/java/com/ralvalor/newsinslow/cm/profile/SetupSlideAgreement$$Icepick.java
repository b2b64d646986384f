/*
 * Saves and restores a SetupSlideAgreement's agreementOrdinal as an int, and defers to the
 * SetupSlide injector for the rest. Its own helper H uses this class's name as the key prefix, so
 * its keys are kept apart from those of its parent.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends the SetupSlide injector, so super also copies the fields SetupSlide declares.
 */
public class SetupSlideAgreement$$Icepick<T extends SetupSlideAgreement> extends SetupSlide$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.ralvalor.newsinslow.cm.profile.SetupSlideAgreement$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle skips the whole chain, including the parent's fields.
    if (state == null) {
      return;
    }
    // Reads this class's own field first and then hands over to the parent restore.
    target.agreementOrdinal = H.getInt(state, "agreementOrdinal");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "agreementOrdinal", target.agreementOrdinal);
  }
}
