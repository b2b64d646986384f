/*
 * Saves and restores CmActivity's two @State booleans, ftOpened and initSwitch, in a Bundle
 * through an Icepick helper built with this class's name as its key prefix. restore does nothing
 * on a null bundle and sets the fields before calling the superclass, while save lets the
 * superclass write first.
 */
package com.ralvalor.newsinslow.cm;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CmActivity$$Icepick<T extends CmActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.ralvalor.newsinslow.cm.CmActivity$$Icepick." , BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.ftOpened = H.getBoolean(state, "ftOpened");
    target.initSwitch = H.getBoolean(state, "initSwitch");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "ftOpened", target.ftOpened);
    H.putBoolean(state, "initSwitch", target.initSwitch);
  }

}
