package com.ralvalor.newsinslow.cm.schedule;

import android.support.annotation.NonNull;

import com.ralvalor.newsinslow.common.JsonAttribute;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A weekly session slot given by the server in UTC. date and end are null until init returns true;
 * the other methods need them set.
 */
public class JsonSession implements Comparable<JsonSession> {
    @JsonAttribute int dayOfWeek;
    @JsonAttribute int hourOfDayUTC;
    @JsonAttribute int minuteOfHour;
    @JsonAttribute int durationMinutes;
    transient Calendar date;
    private transient Calendar end;

    @Override
    public int compareTo(@NonNull JsonSession other) {
        // Orders by weekday only; sessions on the same day compare equal.
        return dayOfWeek - other.dayOfWeek;
    }

    /**
     * True while the session has not started yet at the given instant.
     */
    public boolean isClosed(Calendar calendar) {
        return date.after(calendar);
    }

    /**
     * Returns the start if still ahead, else the end if still ahead, else null once the session is
     * over.
     */
    public Calendar getNextEvent(Calendar calendar) {
        if (date.after(calendar)) {
            return date;
        } else if (end.after(calendar)) {
            return end;
        } else {
            return null;
        }
    }

    /**
     * Creates a real date in the local time zone based on your month and day of week.
     * The current date is used as a pivot.
     *
     * @param month the month this session is from, 12 and up for a month of the next year
     * @return true if the session still valid, and false otherwise
     */
    boolean init(int month) {
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        if (now.get(Calendar.MONTH) != month) {
            // initial pivot has to consider the first day of the month
            date.set(Calendar.DAY_OF_MONTH, 1);
        }
        date.set(Calendar.MONTH, month);
        // we call get to fetch the real month which might be off
        // for example: February 30 is transformed into March 2 and we want to know if it happened
        month = date.get(Calendar.MONTH);

        // non zero indexed but tm.day_of_week is zero indexed
        date.set(Calendar.DAY_OF_WEEK, dayOfWeek + 1);
        date.set(Calendar.HOUR_OF_DAY, hourOfDayUTC);
        date.set(Calendar.MINUTE, minuteOfHour);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        // Month after or before, December and January following each other across the new year.
        if ((date.get(Calendar.MONTH) - month + 12) % 12 == 1) {
            // this happens when the date is 30 Feb and is transformed into 1 March (among other cases)
            return false;
        } else if ((month - date.get(Calendar.MONTH) + 12) % 12 == 1) {
            // this happens when the date is 1 March and is transformed into 26 February (among other cases)
            // however, correcting it is acceptable
            date.add(Calendar.WEEK_OF_YEAR, 1);
        }

        // calculate end
        end = (Calendar) date.clone();
        end.add(Calendar.MINUTE, durationMinutes);
        if (end.before(now)) {
            // send to next week
            date.add(Calendar.WEEK_OF_YEAR, 1);
            end.add(Calendar.WEEK_OF_YEAR, 1);
            if (date.get(Calendar.MONTH) != month) {
                // abort, cannot do much
                return false;
            }
        }

        // 1730 UTC on Wednesday becomes 1230 EST on Wednesday
        date.setTimeZone(TimeZone.getDefault());
        end.setTimeZone(TimeZone.getDefault());
        // update weekday if needed
        int day = date.get(Calendar.DAY_OF_WEEK) -1;
        if (day != dayOfWeek) {
          dayOfWeek = day;
        }
        return true;
    }

    /**
     * True only once the end is strictly before the given instant.
     */
    boolean isPast(Calendar calendar) {
        return end.before(calendar);
    }

    /**
     * Both bounds are strict, so at the exact start instant isOpened and isClosed are both false.
     */
    boolean isOpened(Calendar calendar) {
        return date.before(calendar) && end.after(calendar);
    }
}
