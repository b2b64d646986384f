/*
 * Carries a SetupActivity's list of agreement types through a state Bundle. save stores the whole
 * list under one key, and restore casts it back to a list of AgreementType. The key prefix is this
 * class's name.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SetupActivity$$Icepick<T extends SetupActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.ralvalor.newsinslow.cm.profile.SetupActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle returns early, so agreements keeps its current value.
    if (state == null) {
      return;
    }
    // The list and its enum values are Serializable, so the list is stored as one value.
    target.agreements = (java.util.ArrayList<com.ralvalor.newsinslow.cm.profile.AgreementType>) H.getSerializable(state, "agreements");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    // Whatever list object the activity holds goes into the Bundle as a single Serializable value.
    H.putSerializable(state, "agreements", target.agreements);
  }
}
