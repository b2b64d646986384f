/*
 * Binds the settings screen's four checkboxes and its text-size field from a view hierarchy onto
 * the target activity's fields, and clears them again on unbind. The constructor does all lookups
 * at once, and unbind nulls the same five fields before dropping the target.
 */
package com.ralvalor.newsinslow.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class SettingsActivity_ViewBinding<T extends SettingsActivity> implements Unbinder {
  protected T target;

  @UiThread
  public SettingsActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source or the view is not of the given class,
    // and the quoted field name appears in that error.
    target.settingNotification = Utils.findRequiredViewAsType(source, R.id.settingsNotification, "field 'settingNotification'", CheckBox.class);
    target.settingExternal = Utils.findRequiredViewAsType(source, R.id.settingsExternal, "field 'settingExternal'", CheckBox.class);
    target.settingRemovable = Utils.findRequiredViewAsType(source, R.id.settingsRemovable, "field 'settingRemovable'", CheckBox.class);
    target.settingCm = Utils.findRequiredViewAsType(source, R.id.settingsCm, "field 'settingCm'", CheckBox.class);
    target.textSize = Utils.findRequiredViewAsType(source, R.id.text_size, "field 'textSize'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds the target already null and throws, so each binding can be cleared
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.settingNotification = null;
    target.settingExternal = null;
    target.settingRemovable = null;
    target.settingCm = null;
    target.textSize = null;

    this.target = null;
  }
}
