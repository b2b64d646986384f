/*
 * Holds a channel's JSON-mapped attributes and turns its target into a conference name by
 * replacing each character outside the allowed set with an underscore.
 */
package com.ralvalor.newsinslow.cm.perform;

import com.ralvalor.newsinslow.common.JsonAttribute;

class Channel {
    @JsonAttribute
    String token;

    @JsonAttribute
    public String target;
    @JsonAttribute
    boolean initiateCall;
    @JsonAttribute
    boolean direct;
    String getConferenceName() {
        return target.replaceAll("[^\\w=-@,.;]", "_");
    }
}
