/*
 * A status button for the speaking-studio connection, drawn as a floating action button with a
 * caption, which builds its content only when the app setting cm is on. Its look comes from the
 * application's Cm: update maps the connection state, the schedule and the active offer to a
 * color, an icon or offer count, and a caption. The owner must forward onResume and onPause, which
 * register and drop a local broadcast receiver so that update events redraw the button while it is
 * on screen. Clicks reach onClick, which, depending on the same state, asks the user to wait,
 * opens CmActivity or restarts the connection.
 */
package com.ralvalor.newsinslow.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.cm.schedule.Schedule;
import com.ralvalor.newsinslow.common.Utilities;

public class CmButton extends RelativeLayout {

    /**
     * Reads nothing from the intent; any of the actions registered in onResume just triggers a
     * redraw from the current application state.
     */
    private final BroadcastReceiver cmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    @BindView(R.id.cm_status)
    TextView status;

    @BindView(R.id.cm_circle)
    FloatingActionButton fab;

    /**
     * Cast from the application context, so the app must run as NisApplication or construction
     * throws ClassCastException; its settings and cm are read on every update and click.
     */
    private final NisApplication application;

    public CmButton(Context context) {
        super(context);
        application = (NisApplication) getContext().getApplicationContext();
        // With the setting off nothing is inflated, the view keeps zero children and fab and
        // status stay unbound.
        initIfEnabled();
    }

    public CmButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        application = (NisApplication) getContext().getApplicationContext();
        initIfEnabled();
    }

    public CmButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        application = (NisApplication) getContext().getApplicationContext();
        initIfEnabled();
    }

    public void onResume() {
        if (application.settings.cm) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cm-update-event");
            filter.addAction("cm-schedule-update-event");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(cmReceiver, filter);
        }
        // If the setting was turned on after construction, the view is still childless and the
        // layout is inflated now; the second check redraws only once content exists, so update
        // never draws into unbound views.
        if (getChildCount() == 0)
            initIfEnabled();
        if (getChildCount() != 0)
            update();
    }

    public void onPause() {
        // Counterpart of the registration in onResume; without it broadcasts would keep redrawing
        // a paused view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cmReceiver);
    }

    @OnClick({R.id.cm_status, R.id.cm_circle})
    public void onClick() {
        //ignore click on invisible button
        if (application.cm == null || application.cm.connectionState == null) return;

        Cm cm = application.cm;
        // Connecting states only show a toast; Connected opens the studio screen; Disconnected and
        // Error restart Cm with its current version when a network is available, or show a
        // no-network toast.
        switch (cm.connectionState) {
            case RequestingToken:
            case CheckingAuth:
            case ConnectingPusher:
                Toast.makeText(getContext(), "Connecting, please wait...", Toast.LENGTH_SHORT).show();
                break;
            case Connected:
                getContext().startActivity(new Intent(getContext(), CmActivity.class));
                break;
            case Disconnected:
            case Error:
                if (Utilities.hasNetwork(getContext()))
                    application.startCm(cm.version, true);
                else
                    Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void update() {
        // Without a Cm or a state the whole button is hidden, matching the early return in
        // onClick.
        if(application.cm == null || application.cm.connectionState == null){
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // A missing network overrides every connection state, so even a Connected Cm shows gray
        // with "No Network Connection".
        if(!Utilities.hasNetwork(getContext())) {
            drawCmFab(0xff4c4c4c, R.drawable.ic_block_white_24dp, "No Network Connection");
            return;
        }

        Cm cm = application.cm;
        Cm.State connectionState = cm.connectionState;
        //if no network connection visible don't check for other statuses
        switch (connectionState) {
            case RequestingToken:
            case CheckingAuth:
            case ConnectingPusher:
                drawCmFab(0xffca7e00, R.drawable.ic_settings_input_antenna_white_24dp, "Connecting");
                break;
            case Connected:
                Schedule schedule = application.cm.getSchedule();
                // A closed schedule takes priority over any active offer.
                if (schedule != null && schedule.isClosed()) {
                    drawCmFab(0xff4c4cff, R.drawable.ic_block_white_24dp, "Closed");
                    return;
                }
                Offer activeOffer = cm.getActiveOffer();
                // Priority is performing, then handshake, then waiting. With no active offer the
                // fab shows the offer count as text, e.g. 3 offers draws "3" on blue with caption
                // "SPEAKING STUDIO: READY".
                if (activeOffer != null) {
                    if (activeOffer.isPerforming())
                        drawCmFab(0xffcc0000, R.drawable.ic_perm_phone_msg_white_24dp, "Performing!");
                    else if (activeOffer.isHandshake())
                        drawCmFab(0xffcebf00, R.drawable.ic_perm_phone_msg_white_24dp, "Handshaking...");
                    else
                        drawCmFab(0xff3c843c, R.drawable.ic_settings_phone_white_24dp, "Waiting for a partner...");
                    
                } else
                    drawCmFab(0xff379aff, String.valueOf(cm.getOfferCount()), "Ready");
                break;
            case Disconnected:
                drawCmFab(0xff4c4c4c, R.drawable.ic_block_white_24dp, "Offline");
                break;
            case Error:
                drawCmFab(0xffcc0000, R.drawable.ic_block_white_24dp, "Unable to connect");
                break;
        }
    }

    private void initIfEnabled() {
        if (application.settings.cm) init();

    }

    private void init() {
        // Attaches the layout's views as children of this view, which makes getChildCount nonzero;
        // onResume relies on that as its "already initialized" test.
        inflate(getContext(), R.layout.fragment_cm_button, this);
        // Binds status and fab, and wires clicks on either of them to onClick.
        ButterKnife.bind(this);
        // 100 dp is converted to pixels for the current screen density.
        fab.setCustomSize(Utilities.dp2px(getContext(), 100));
    }

    /**
     * Text variant: the string is rendered into a white bitmap at size 40 instead of an icon. The
     * caption is upper-cased, so "Offline" becomes "SPEAKING STUDIO: OFFLINE".
     */
    private void drawCmFab(int color, String offerCount, String status) {
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
        fab.setImageBitmap(Utilities.textAsBitmap(offerCount, 40, Color.WHITE));
        this.status.setText(String.format("SPEAKING STUDIO: %s", status.toUpperCase()));
    }

    /**
     * Icon variant: same tint and caption handling as the text variant, with a drawable resource
     * as the image.
     */
    private void drawCmFab(int color, int drawable, String status) {
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
        fab.setImageResource(drawable);
        this.status.setText(String.format("SPEAKING STUDIO: %s", status.toUpperCase()));
    }

}
