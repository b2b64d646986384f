package com.ralvalor.newsinslow.cm.profile;

import android.widget.DatePicker;
import android.widget.Toast;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.common.JsDateZ;

import java.util.Calendar;

/**
 * The date-of-birth agreement: the date is picked on the slide and sent like the other agreements
 * when the slide is left. A date less than 12 years ago (Agreement.notDone) is refused: nothing is
 * sent and the user is brought back to the slide.
 */
@SuppressWarnings("WeakerAccess")
public class SetupSlideDob extends SetupSlideAgreement {
    DatePicker datePicker;

    public SetupSlideDob() {
        super();
    }

    /**
     * No date in the future; the picker starts at the stored date, or today when there is none.
     */
    @Override
    void initView() {
        super.initView();
        datePicker.setMaxDate(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        if (agreement.dateValue != null) {
            calendar.setTime(agreement.dateValue);
        }
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onSlideDeselected() {
        // Same condition as the base class uses to send, so the date is checked only when it
        // would be sent.
        if (cm.getSetup().agreementNotDone(agreement.type) && isPreviousSlideLoaded()) {
            if (datePicker == null) {
                // The picker was never shown, so there is no date to send yet.
                goBack();
                return;
            }
            agreement.dateValue = new JsDateZ(getPickedDate());
            if (agreement.notDone()) {
                agreement.dateValue = null;
                Toast.makeText(getContext(), R.string.dob_too_young, Toast.LENGTH_LONG).show();
                goBack();
                return;
            }
        }
        super.onSlideDeselected();
    }

    /**
     * Called from onSlideDeselected while AppIntro is still handling the page change, so the move
     * back is posted: done at once, AppIntro would then take the next slide as the selected one.
     */
    @Override
    void goBack() {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    SetupSlideDob.super.goBack();
                }
            });
        }
    }

    /**
     * Local midnight of the picked day, in milliseconds.
     */
    private long getPickedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }

    public static SetupSlide newInstance(AgreementType agreementType) {
        return initInstance(new SetupSlideDob(), agreementType);
    }
}
