package com.ralvalor.newsinslow.cm.open;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.ralvalor.newsinslow.Episode;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.GlideApp;
import com.ralvalor.newsinslow.cm.Avatar;
import com.ralvalor.newsinslow.common.RoundedCornersTransformation;
import com.ralvalor.newsinslow.common.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default bottom dialog with avatar images
 */
class OpenDialogIntermediate extends OpenDialog {


    //
    // CONSTANTS
    //
    static final String ROLE_REGEX = "^(.+?):";

    //
    // DATA MEMBERS
    //

    private String role1 = null;
    private String role2 = null;
    private BottomDialog dialog = null;



    // create a Dialog instance from episode data
    OpenDialogIntermediate(Episode episode) {
        super(episode);
        // Any early return leaves role1 and role2 null, which check() reports as not loaded.
        if (episode == null || episode.info == null || episode.loadData() == null) return;

        // grab current transcript
        Episode.EpisodeJson data = episode.loadData();
        int index = episode.info.transcript;
        // The transcript index comes from episode info and is bounds-checked against the segment
        // list before use.
        if (index < 0 || index >= data.getSegments().size()) return;
        String transcript = data.getSegments().get(index).transcript;
        if (transcript == null) return;

        //
        // Find the first two voices in this segment, starting find from the beginning of the
        // string, and continue only after finding both, to maintain conversation order.
        Pattern pattern = Pattern.compile(ROLE_REGEX, Pattern.MULTILINE);
        // MULTILINE anchors ^ at each line start, and the lazy group stops at the first colon of
        // that line. "Anna: hi" then "Bob: hello" yields Anna, then Bob; further lines of the
        // first speaker are passed over. OpenDialogEmbed uses the same pattern.
        Matcher matcher = pattern.matcher(transcript);

        if (!matcher.find()) return;
        role1 = matcher.group(1);
        while (matcher.find()) {
            if (matcher.group(1).equals(role1)) continue;
            role2 = matcher.group(1);
            return;
        }
    }


    //
    // IMPLEMENTATION
    //

    @Override
    public String check() {
        // The local role and avatar checks run before the base network and studio checks, because
        // open() dereferences cm.getAvatar() and both roles.
        if (role1 == null || role2 == null) {
            return "Dialog is not fully loaded yet...";
        }
        if (cm == null || cm.getAvatar() == null) {
            return "Speaking Studio is not initialised...";
        }
        return super.check();
    }

    @Override
    public void open() {
        // Opening again does nothing while an offer request is in flight.
        if (creatingOffer.get()) return;
        // create dialog
        Avatar avatar = cm.getAvatar();
        // round corner, use it for all images

        int radius = Utilities.dp2px(activity, 6);
        View view = View.inflate(activity, R.layout.open_in_cm, null);
        ViewHolder holder = new ViewHolder(view, role1, role2);
        // bind data to views
        // async load role play host images
        GlideApp.with(view)
                .load(avatar.getUrl())
                .transform(new RoundedCornersTransformation(activity, radius, 0))
                .into(holder.imageConversation);
        holder.nameHost1.setText(role1);
        GlideApp.with(activity)
                .load(avatar.getUrl(role1))
                .transform(new RoundedCornersTransformation(activity, radius, 0))
                .into(holder.imageRole1);
        // name 2
        holder.nameHost2.setText(role2);
        GlideApp.with(activity)
                .load(avatar.getUrl(role2))
                .transform(new RoundedCornersTransformation(activity, radius, 0))
                .into(holder.imageRole2);

        // create dialog
        dialog = new Builder(activity)
                .setTitle("Open in Speaking Studio!")
                .setContent("Choose role play character or conversation")
                .setCustomView(view)
                .build();
        dialog.show();
    }

    @Override
    protected void startCm(boolean doSwitch) {
        // Dismiss the dialog before the activity finishes so its window is not left attached to a
        // finished activity.
        if (dialog != null && ((Builder) dialog.getBuilder()).getDialog().isShowing()) {
            dialog.dismiss();
        }
        super.startCm(doSwitch);
    }

    //
    // CONTAINER CLASS
    //

    class ViewHolder {

        @BindView(R.id.conversation)
        ImageView imageConversation;
        @BindView(R.id.role_1)
        ImageView imageRole1;
        @BindView(R.id.role_2)
        ImageView imageRole2;
        @BindView(R.id.host_1)
        TextView nameHost1;
        @BindView(R.id.host_2)
        TextView nameHost2;

        private final String role1;
        private final String role2;

        ViewHolder(View view, String role1, String role2) {
            ButterKnife.bind(this, view);
            this.role1 = role1;
            this.role2 = role2;
        }

        /**
         * Conversation always uses the generic "1"/"2" roles, regardless of the parsed names.
         */
        @OnClick(R.id.conversation)
        void onConversation() {
            createOffer("1", "2");
        }

        /**
         * The chosen role is the user's, and the other becomes partnerRole.
         */
        @OnClick(R.id.role_1)
        void onRole1() {
            createOffer(role1, role2);
        }

        @OnClick(R.id.role_2)
        void onRole2() {
            createOffer(role2, role1);
        }

    }


    // Derived to expose dialog reference, for clean destruction
    private static class Builder extends BottomDialog.Builder {

        public Builder(@NonNull Context context) {
            super(context);
        }

        /**
         * Exposes the builder's bottomDialog field so startCm can test isShowing.
         */
        public Dialog getDialog() {
            return bottomDialog;
        }
    }

}
