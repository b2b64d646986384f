package com.ralvalor.newsinslow.cm.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisActivity;
import com.ralvalor.newsinslow.cm.Cm;

/**
 * The studio's opening hours as ScheduleBuilder lays them out, rebuilt whenever the schedule is
 * refreshed while the screen is in front.
 */
public class ScheduleActivity extends NisActivity {
    private LinearLayout table = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doNotStopCm = true;
        if (application.cm == null) {
            finish();
            return;
        }
        initialise(R.layout.activity_schedule, true);
        table = (LinearLayout) findViewById(R.id.schedule_table);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (table == null) {
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(Schedule.EVENT_UPDATE));
        // Catches up with refreshes that came while the screen was not in front.
        build();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (table != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    /**
     * Keeps the last table when the schedule has no session (not loaded, or the studio stopped).
     */
    private void build() {
        Cm cm = application.cm;
        if (cm == null || cm.getSchedule() == null) {
            return;
        }
        table.removeAllViews();
        new ScheduleBuilder(this).buildTable(table);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            build();
        }
    };
}
