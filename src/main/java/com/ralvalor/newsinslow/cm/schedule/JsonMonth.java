package com.ralvalor.newsinslow.cm.schedule;

import android.support.annotation.NonNull;

import com.ralvalor.newsinslow.common.JsonAttribute;

/**
 * Sorted ascending by month, a 0-based Calendar.MONTH value as JsonSession.init uses it; Schedule
 * adds 12 to a month of the next year.
 */
class JsonMonth implements Comparable<JsonMonth> {
    @JsonAttribute int month;
    @JsonAttribute JsonSession[] schedule;

    @Override
    public int compareTo(@NonNull JsonMonth other) {
        return month - other.month;
    }
}
