/*
 * One past conversation read from JSON: when it began, its length in seconds, its rating and its
 * comment.
 */
package com.ralvalor.newsinslow.cm.history;

import com.ralvalor.newsinslow.common.JsDateZ;
import com.ralvalor.newsinslow.common.JsonAttribute;

import java.io.Serializable;

class Conversation implements Serializable {
    @JsonAttribute
    JsDateZ createdAt;
    @JsonAttribute
    int durationSeconds, rating;
    @JsonAttribute
    String comment;
}
