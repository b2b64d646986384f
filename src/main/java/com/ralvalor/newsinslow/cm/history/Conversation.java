package com.ralvalor.newsinslow.cm.history;

import com.ralvalor.newsinslow.common.JsDateZ;
import com.ralvalor.newsinslow.common.JsonAttribute;

/**
 * One past conversation as read from JSON. A rating of 0 or less shows as "-".
 */
class Conversation {
    @JsonAttribute
    JsDateZ createdAt;
    @JsonAttribute
    int durationSeconds, rating;
    @JsonAttribute
    String comment;
}
