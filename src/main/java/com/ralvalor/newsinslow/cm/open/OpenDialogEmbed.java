/*
 * Builds an inline panel offering to open the episode in Speaking Studio, either as a role play
 * reading one speaker's lines or as a general conversation. setTranscript picks the first two
 * distinct speakers, valid reports whether both were found, and create inflates the panel, filling
 * the role-play part only when speaker names replaced the defaults. Every button forwards a role
 * pair to EpisodeActivity.createOffer.
 */
package com.ralvalor.newsinslow.cm.open;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.activities.EpisodeActivity;
import com.ralvalor.newsinslow.application.GlideApp;
import com.ralvalor.newsinslow.cm.Avatar;
import com.ralvalor.newsinslow.common.RoundedCornersTransformation;
import com.ralvalor.newsinslow.common.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenDialogEmbed {

    //
    // DATA MEMBERS
    //

    private String role1 = "1";
    /**
     * Defaults "1" and "2" match the conversation pair; create reads role1 still equal to "1" as
     * no speakers known and leaves the role-play container untouched.
     */
    private String role2 = "2";
    /**
     * Set by create before the ViewHolder is built, since the holder's constructor and click
     * handlers read it.
     */
    private EpisodeActivity activity = null;


    //
    // PUBLIC API
    //

    public void setTranscript(String transcript) {
        //
        // Find the first two voices in this segment, starting find from the beginning of the
        // string, and continue only after finding both, to maintain conversation order.
        //
        role2 = null;
        // Both are cleared first, so a transcript with fewer than two distinct speakers leaves
        // valid() false.
        role1 = null;
        Pattern pattern = Pattern.compile(OpenDialogIntermediate.ROLE_REGEX, Pattern.MULTILINE);
        // Example: "Anna: hi" then "Bob: hello" gives role1 Anna and role2 Bob. Lines of the first
        // speaker are passed over until another speaker is found.
        Matcher matcher = pattern.matcher(transcript);

        if (!matcher.find()) return;
        role1 = matcher.group(1);
        // Returning at the first different name ignores any third speaker; if only one name ever
        // appears, role2 stays null.
        while (matcher.find()) {
            if (matcher.group(1).equals(role1)) continue;
            role2 = matcher.group(1);
            return;
        }
    }

    public boolean valid() {
        return role1 != null && role2 != null;
    }

    /**
     * Returns null when the application has no Speaking Studio instance; otherwise the panel,
     * whose images load asynchronously.
     */
    public View create(EpisodeActivity activity) {
        this.activity = activity;
        if (activity.getNisApplication().cm == null) {
            return null;
        }

        // get avatar data
        Avatar avatar = activity.getNisApplication().cm.getAvatar();
        // round corner, use it for both images

        int radius = Utilities.dp2px(activity, 6);
        View view = View.inflate(activity, R.layout.open_in_cm_embed, null);
        ViewHolder holder = new ViewHolder(view);
        // bind data to views
        // async load role play host images
        if (!role1.equals("1")) {
            holder.containerRp.setVisibility(View.VISIBLE);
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
            // change button text
            String roleName = role1.toUpperCase();
            // The plain names set above are replaced, e.g. role1 "Anna" becomes the read-lines
            // string formatted with "ANNA".
            holder.nameHost1.setText(activity.getString(R.string.read_lines_as_s, roleName));
            roleName = role2.toUpperCase();
            holder.nameHost2.setText(activity.getString(R.string.read_lines_as_s, roleName));
        }
        return view;
    }


    //
    // CONTAINER CLASS
    //

    class ViewHolder {

        @BindView(R.id.role_1)
        ImageView imageRole1;
        @BindView(R.id.role_2)
        ImageView imageRole2;
        @BindView(R.id.host_1)
        TextView nameHost1;
        @BindView(R.id.host_2)
        TextView nameHost2;
        @BindView(R.id.role_play_container)
        LinearLayout containerRp;
        @BindView(R.id.role_play_offer_body)
        TextView bodyRp;
        @BindView(R.id.conversation_offer_body)
        TextView bodyCv;

        /**
         * Without a Speaking Studio instance the offer bodies keep their layout text.
         */
        ViewHolder(View view) {
            ButterKnife.bind(this, view);
            if (activity.getNisApplication().cm == null) {
                return;
            }
            // create offer texts
            String lang = activity.getNisApplication().constants.LANGUAGE;
            Resources res = view.getResources();
            bodyRp.setText(res.getString(R.string.role_play_offer_body, lang));
            bodyCv.setText(res.getString(R.string.conversation_offer_body, lang));
        }

        @OnClick(R.id.conversation)
        void onConversation() {
            activity.createOffer("1", "2");
        }

        /**
         * Sends the first speaker as the user's role and the second as partner; onRole2 swaps the
         * order.
         */
        @OnClick({R.id.role_1, R.id.host_1})
        void onRole1() {
            activity.createOffer(role1, role2);
        }

        @OnClick({R.id.role_2, R.id.host_2})
        void onRole2() {
            activity.createOffer(role2, role1);
        }

    }
}
