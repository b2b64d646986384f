/*
 * Builds the schedule screen in code. It adds a title, then, for each month the Schedule kept, a
 * heading and a table with one row per session showing weekday, start and end in local time, and
 * finally a fixed announcement. Each view comes from a small factory method that sets its text
 * size, gravity and margins, and buildTable adds them to the container in that order.
 */
package com.ralvalor.newsinslow.cm.schedule;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisActivity;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.common.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ScheduleBuilder {
    private final NisActivity activity;

    public ScheduleBuilder(NisActivity activity) {
        this.activity = activity;
    }

    public void buildTable(LinearLayout container) {
        Cm cm = activity.getNisApplication().cm;
        // SimpleDateFormat uses the default time zone, which matches session.date after
        // JsonSession.init moves it there; HH gives 24-hour times such as 17:30.
        DateFormat format = new SimpleDateFormat("HH:mm", Locale.US);

        container.setPadding(Utilities.dp2px(activity, 20), 0, Utilities.dp2px(activity, 20), Utilities.dp2px(activity, 16));
        container.addView(createTitle());
        // Read straight from the Schedule's months list, so the tables show what the last
        // setMonths kept, and no month appears before a schedule has loaded.
        for (JsonMonth month : cm.getSchedule().months) {
            // Months of the next year are stored from 12 up, so the remainder folds them back, for
            // example 13 to 1.
            container.addView(createMonth(Utilities.formatMonth(month.month % 12)));
            TableLayout table = createTable();
            // Rows follow the schedule array, which setMonths sorted by dayOfWeek.
            for (JsonSession session : month.schedule) {
                // dayOfWeek is 0-based while Calendar weekdays start at 1, hence the plus one;
                // init may have shifted it to the local weekday.
                String day = Utilities.formatWeekday(session.dayOfWeek + 1) + "s";
                String begin = format.format(session.date.getTime());
                // Cloned so adding the duration does not move the session's own start; 17:30 plus
                // 90 minutes gives 19:00.
                Calendar calendar = (Calendar) session.date.clone();
                calendar.add(Calendar.MINUTE, session.durationMinutes);
                String end = format.format(calendar.getTime());
                TableRow row = createRow();
                TextView colDay = createCol(day + ":", false, true);
                colDay.setTypeface(null, Typeface.BOLD);
                row.addView(colDay);
                row.addView(createCol(begin, false, false));
                // The dash gets space on both sides, the day column only on its right.
                row.addView(createCol("-", true, true));
                row.addView(createCol(end, false, false));
                table.addView(row);
            }
            container.addView(table);
        }
        if (showOffline()) {
            container.addView(createOfflineMessage());
        }
    }

    /**
     * The heading's 13 characters are underlined and bold through spans from 0 to headingSize.
     */
    private TextView createOfflineMessage() {
        final String heading = "Announcement:";
        final int headingSize = heading.length();
        String message = heading + " Speaking Studio will be unavailable starting April 1st. We will launch the new and improved Speaking Studio this summer. Stay tuned!";
        SpannableString styledText = new SpannableString(message);
        styledText.setSpan(new UnderlineSpan(), 0, headingSize, 0);
        styledText.setSpan(new StyleSpan(Typeface.BOLD), 0, headingSize, 0);
        TextView textView = new TextView(activity);
        textView.setText(styledText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // TableRow.LayoutParams extends LinearLayout.LayoutParams, so the LinearLayout container
        // honours these margins.
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // A 20dp top margin sets the announcement apart from the last table.
        params.setMargins(0, Utilities.dp2px(activity, 20), 0, 0);
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * Centred 32sp bold title with 8dp below it before the first month.
     */
    private TextView createTitle() {
        TextView textView = new TextView(activity);
        textView.setText(R.string.speaking_studio_schedule);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, Utilities.dp2px(activity, 8));
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * Wraps its content and is centred, so the columns sit in the middle of the container.
     */
    private TableLayout createTable() {
        TableLayout table = new TableLayout(activity);
        table.setGravity(Gravity.CENTER_HORIZONTAL);
        table.setLayoutParams(new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return table;
    }

    private TableRow createRow() {
        TableRow row = new TableRow(activity);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setLayoutParams(new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return row;
    }

    private TextView createMonth(String name) {
        TextView month = new TextView(activity);
        month.setText(activity.getString(R.string.schedule_local, name));
        month.setTypeface(null, Typeface.BOLD);
        month.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        month.setGravity(Gravity.CENTER_HORIZONTAL);
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // 16dp above each month heading separates it from the previous table or the title.
        params.setMargins(0, Utilities.dp2px(activity, 16), 0, 0);
        month.setLayoutParams(params);
        return month;
    }

    /**
     * Right-aligned text with optional 8dp side margins, which only the day column and the dash
     * use.
     */
    private TextView createCol(String text, boolean leftSpace, boolean rightSpace) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setGravity(Gravity.RIGHT);
        int space = Utilities.dp2px(activity, 8);
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(
                leftSpace ? space : 0,
                0,
                rightSpace ? space : 0,
                0
        );
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * Returns true, so buildTable always appends the announcement.
     */
    private boolean showOffline() {
        return true;
    }
}
