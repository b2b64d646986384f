package com.ralvalor.newsinslow.cm.schedule;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackGson;
import com.ralvalor.newsinslow.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The schedule is a class that fetches the schedule from the server and makes intuitive calls to
 * it (eg., isOpened) instead of time checking.
 *
 * The main contract when calling setMonths is that the object calling the method does not get
 * messed around until the method exits. The method does however scramble their order.
 */
public class Schedule {
    public static final String EVENT_UPDATE = "cm-schedule-update-event";

    /**
     * months is kept for display; sessions holds only sessions that init accepted, sorted by
     * start.
     */
    final ArrayList<JsonMonth> months = new ArrayList<>();
    private final ArrayList<JsonSession> sessions = new ArrayList<>();
    private final Cm cm;
    private boolean initialised = false;
    /**
     * Task keys are 0 when no task is registered.
     */
    private int keyTaskUpdate = 0;
    private int keyTaskUpdateSession = 0;
    private final ServerCallbackGson onLoaded = new ServerCallbackGson() {
        @Override
        public void run() {
            JsonMonth[] months = getGson(JsonMonth[].class, "schedule");
            // A failed or malformed response keeps the current schedule.
            if (months == null) {
                return;
            }
            setMonths(months, new GregorianCalendar().get(Calendar.MONTH));
        }
    };

    public Schedule(Cm cm) {
        this.cm = cm;
    }

    /**
     * Calling this method will start tasks systematically updating the schedule (every hour).
     * Failing to call this method may result in an out-of-date schedule.
     */
    public void init() {
        if (!initialised) {
            initialised = true;
            // 3600000 ms is one hour.
            keyTaskUpdate = Task.add(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            }, 3600000, -1, true);
        }
    }

    /**
     * Stops the running methods that keep the schedule up to date.
     */
    public void destroy() {
        // Clears the data and the session timer before removing the hourly refresh.
        clear();
        Task.remove(keyTaskUpdate);
        keyTaskUpdate = 0;
    }

    public boolean hasSession() {
        return sessions.size() > 0;
    }

    /**
     * @return the next session this schedule has; check hasSession first
     */
    public JsonSession getSession() {
        // ArrayList.get throws IndexOutOfBoundsException when there is no session.
        return sessions.get(0);
    }

    public boolean isOpened() {
        // before and after compare instants, so the UTC zone does not change the result.
        GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        return hasSession() && getSession().isOpened(now);
    }

    public boolean isClosed() {
        return !isOpened();
    }

    private void clear() {
        sessions.clear();
        months.clear();
        Task.remove(keyTaskUpdateSession);
        keyTaskUpdateSession = 0;
    }

    public void update() {
        Server.addTask(cm.createRequest("schedule/extended"), onLoaded);
    }

    /**
     * now is the local month, 0-based like JsonMonth.month. This month and the coming ones are
     * kept, also across the new year: a lower month is next year's, so it counts on from 12.
     */
    private void setMonths(JsonMonth[] months, int now) {
        clear();
        for (JsonMonth month : months) {
            if (month.month < now) month.month += 12;
        }
        Arrays.sort(months);

        for (JsonMonth month : months) {
            if ((month.month - now + 12) % 12 < 6) {
                // Sorting by weekday before init also sets the row order ScheduleBuilder shows.
                Arrays.sort(month.schedule);
                addMonth(month);
            }
        }

        // sort the sessions because they can be out of order when crossing two years
        Collections.sort(sessions, new Comparator<JsonSession>() {
            @Override
            public int compare(JsonSession first, JsonSession second) {
                return first.date.compareTo(second.date);
            }
        });

        updateSession();
    }

    private void addMonth(JsonMonth month) {
        months.add(month);
        for (JsonSession session : month.schedule) {
            // Rejected sessions stay in month.schedule for display but never enter sessions.
            if (session.init(month.month)) {
                sessions.add(session);
            }
        }
    }

    private void sendUpdate() {
        LocalBroadcastManager.getInstance(cm.getApplication()).sendBroadcast(new Intent(EVENT_UPDATE));
    }

    private void updateSession() {
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Finished sessions are dropped from the front, which relies on sessions being sorted by
        // start.
        while (sessions.size() > 0 && sessions.get(0).isPast(now)) {
            sessions.remove(0);
        }
        if (sessions.size() > 0) {
            // The timer is set for the head session's next start or end, so state changes are
            // re-checked when they happen. An event beyond the int range of milliseconds (about
            // 24 days) is re-checked at the end of that range instead.
            long time = sessions.get(0).getNextEvent(now).getTimeInMillis();
            time -= now.getTimeInMillis();
            keyTaskUpdateSession = Task.add(new Runnable() {
                @Override
                public void run() {
                    updateSession();
                }
            }, (int) Math.min(time, Integer.MAX_VALUE), 1, false);
        }
        // Listeners are notified on every recompute, including when no session remains.
        sendUpdate();
    }
}
