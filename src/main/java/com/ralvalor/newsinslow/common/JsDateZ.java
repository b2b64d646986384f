package com.ralvalor.newsinslow.common;

import java.util.Date;

/**
 * A date that travels as an ISO-8601 UTC string, e.g. "2019-01-29T17:30:00.000Z"
 * (see Utilities.getGsonBuilder).
 */
public class JsDateZ extends Date {
    public JsDateZ() {
        super();
    }

    public JsDateZ(long time) {
        super(time);
    }
}
