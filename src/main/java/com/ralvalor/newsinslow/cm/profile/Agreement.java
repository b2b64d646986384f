/*
 * Holds one agreement the user gave, with a date for the date-of-birth kind, and tells Setup
 * through notDone whether it still blocks setup.
 */
package com.ralvalor.newsinslow.cm.profile;

import com.ralvalor.newsinslow.common.JsDateZ;
import com.ralvalor.newsinslow.common.JsonAttribute;

import java.util.Date;

@SuppressWarnings("unused")
class Agreement {
    private static final long AGE_RESTRICTION = 378683424000L; // 12 years in milliseconds
    @JsonAttribute
    JsDateZ dateValue = null;
    @JsonAttribute
    int version = 1;
    @JsonAttribute
    AgreementType type;
    @JsonAttribute
    private final boolean agree;

    Agreement(AgreementType type) {
        this.type = type;
        agree = true;
    }

    /**
     * True when the agreement is refused, or when a DOB date is set and lies less than
     * AGE_RESTRICTION before now. A DOB with no date counts as done.
     */
    boolean notDone() {
        return (type == AgreementType.DOB && dateValue != null && calculateAge() < AGE_RESTRICTION) || !agree;
    }

    private long calculateAge() {
        return new Date().getTime() - dateValue.getTime();
    }
}
