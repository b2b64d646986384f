package com.ralvalor.newsinslow.settings;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.BindView;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisActivity;

/**
 * Shows the settings and saves them when the screen is left. Turning the studio off stops it;
 * turning it on lets the episode list start it when it resumes.
 */
public class SettingsActivity extends NisActivity {

    @BindView(R.id.settingsNotification) CheckBox settingNotification;
    @BindView(R.id.settingsExternal) CheckBox settingExternal;
    @BindView(R.id.settingsRemovable) CheckBox settingRemovable;
    @BindView(R.id.settingsCm) CheckBox settingCm;
    @BindView(R.id.text_size) EditText textSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialise(R.layout.activity_settings, true);

        // A recreated screen keeps the edited values, which the views restore themselves.
        if (savedInstanceState == null) {
            Settings settings = application.settings;
            settingNotification.setChecked(settings.notification);
            settingExternal.setChecked(settings.external);
            settingRemovable.setChecked(settings.removable);
            settingCm.setChecked(settings.cm);
            textSize.setText(String.valueOf(settings.textSize));
        }
    }

    @Override
    protected void onPause() {
        save();
        super.onPause();
    }

    private void save() {
        Settings settings = application.settings;
        boolean stopCm = settings.cm && !settingCm.isChecked();

        settings.notification = settingNotification.isChecked();
        settings.external = settingExternal.isChecked();
        settings.removable = settingRemovable.isChecked();
        settings.cm = settingCm.isChecked();
        // Text that is not a number keeps the old size.
        try {
            settings.textSize = Float.parseFloat(textSize.getText().toString().trim());
        } catch (NumberFormatException ignored) {
        }
        settings.save(this);

        if (stopCm) {
            application.stopCm();
        }
    }
}
