/*
 * Fills a list with other users' offers. The adapter takes a snapshot from Offers each time
 * notifyDataSetChanged runs. getView then inflates or recycles a row, gives its ViewHolder the
 * current offer and fills the heading, the role-play or discussion section and the profile, in
 * that order. The ViewHolder owns the row's click actions: accepting sends a startHandshake
 * request to the server, and viewing opens a preview. Rows for offers in a handshake are greyed,
 * lose the start button and are disabled, and the user and Cm state come from NisApplication.
 */
package com.ralvalor.newsinslow.cm;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.GlideApp;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.cm.history.HistoryActivity;
import com.ralvalor.newsinslow.cm.perform.PerformActivity;
import com.ralvalor.newsinslow.cm.profile.Profile;
import com.ralvalor.newsinslow.common.RoundedCornersTransformation;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackString;

import java.util.ArrayList;

class OfferAdapter extends BaseAdapter {
    /**
     * Snapshot list that row positions index into; it is replaced, not edited, on each
     * notifyDataSetChanged.
     */
    private ArrayList<Offer> offerList;
    private final Context context;
    private final Offers offers;

    OfferAdapter(Context context, Offers offers) {
        this.context = context;
        this.offers = offers;
        // Fills offerList before the list first asks getCount; without this call offerList would
        // be null.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return offerList.size();
    }

    @Override
    public Offer getItem(int position) {
        return offerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the snapshot is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // Get the data item for this position
        Offer offer = getItem(position);
        if (offer == null) {
            return null;
        }

        final ViewHolder viewHolder;
        // A new row is inflated and its holder stored as the tag. A recycled row reuses its holder
        // but must receive the current offer, otherwise its buttons would act on the offer the row
        // showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cm_list_row, parent, false);
            viewHolder = new ViewHolder(convertView, offer);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.offer = offer;
        }

        final NisApplication app = (NisApplication) context.getApplicationContext();

        // For CM-Service accounts this shows the offer's user. displayProfile runs afterwards and,
        // when the offer has a profile, replaces this text with the partner's name.
        if (app.user.isCmServiceAccount()) {
            viewHolder.username.setText(offer.user);
            viewHolder.username.setVisibility(View.VISIBLE);
        } else {
            viewHolder.username.setVisibility(View.GONE);
        }


        //Check if it's a handshake
        if (offer.isHandshake()) {
            // Handshake rows are grey, and their start button is INVISIBLE so it keeps its space
            // in the layout; isEnabled also makes these rows unselectable.
            convertView.setBackgroundColor(0xFFaaaaaa);
            viewHolder.start.setVisibility(View.INVISIBLE);
        } else {
            convertView.setBackgroundColor(0xFFFFFFFF);
            viewHolder.start.setVisibility(View.VISIBLE);
        }

        //Display the heading
        int episode = offer.dialog.number;
        String section = offer.dialog.getSection();
        // The episode number and section are formatted through the episode_and_section string,
        // e.g. episode 12 with its section name.
        String heading = context.getString(R.string.episode_and_section, episode, section);
        viewHolder.headingEpisode.setText(heading);

        // One of the two always runs, so a recycled row always gets its heading and role rows
        // reset.
        if (offer.isRolePlay()) {
            displayRolePlay(viewHolder, offer);
        } else {
            displayConversation(viewHolder);
        }
        displayProfile(viewHolder, offer);

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disables handshake rows so the list does not treat them as selectable.
        return !getItem(position).isHandshake();
    }

    @Override
    public void notifyDataSetChanged() {
        // getAsArrayList leaves out the user's own offers and offers being performed, so those
        // never appear as rows.
        offerList = offers.getAsArrayList();
        super.notifyDataSetChanged();
    }

    /**
     * Clears the profile views when the offer has no profile, so a recycled row does not keep the
     * previous offer's profile.
     */
    private void displayProfile(ViewHolder viewHolder, final Offer offer) {
        Profile profile = offer.profile;
        if (profile == null) {
            viewHolder.languageRating.setVisibility(View.GONE);
            viewHolder.nativeLanguage.setText(null);
            viewHolder.conversationHistory.setText(null);
            return;
        }
        NisApplication app = (NisApplication) context.getApplicationContext();
        String html;
        String partnerString;

        // Profile: do we want to rate the language?
        if (!profile.nativeSpeaker) {
            viewHolder.languageRating.setVisibility(View.VISIBLE);
            // The three rating bars show a non-native speaker's self-rated reading, listening and
            // speaking scores; the label names the app's language.
            viewHolder.rateMyLang.setText(context.getString(R.string.i_rate_my_lang_as, app.constants.LANGUAGE));
            viewHolder.readScore.setRating(profile.readingScore);
            viewHolder.listenScore.setRating(profile.listeningScore);
            viewHolder.speakScore.setRating(profile.speakingScore);
        } else {
            viewHolder.languageRating.setVisibility(View.GONE);
        }

        //Profile: display native language.
        html = context.getString(R.string.native_language, profile.nativeLanguage);
        viewHolder.nativeLanguage.setText(Utilities.fromHtml(html));

        //Profile: display conversations
        if (offer.conversations > 0) {
            SpannableStringBuilder ssb;
            int number = offer.conversations;
            // The plural resource picks its wording by the number, and the same number is
            // formatted into the text.
            String text = context.getResources().getQuantityString(R.plurals.talked_before, number, number);
            ssb = new SpannableStringBuilder(text);
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    onHistory(offer);
                }
            };
            // The clickable part runs from character 10 to the end of the text, so the first ten
            // characters stay plain; tapping it opens the user's history through onHistory.
            ssb.setSpan(cs, 10, text.length(), 0);
            viewHolder.conversationHistory.setText(ssb);
            // LinkMovementMethod is what lets the TextView pass taps on to the ClickableSpan.
            viewHolder.conversationHistory.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            viewHolder.conversationHistory.setText(context.getString(R.string.never_talked));
        }

        //Profile: for a CM-Service account, display the partner's user name
        if (app.user.isCmServiceAccount()) {
            viewHolder.username.setVisibility(View.VISIBLE);
            // getPartner works out the other party's name from the Cm state, and the formatted
            // result is parsed as HTML.
            partnerString = offer.getPartner(app.cm);
            partnerString = context.getString(R.string.username_s, partnerString);
            viewHolder.username.setText(Utilities.fromHtml(partnerString));
        } else {
            viewHolder.username.setVisibility(View.GONE);
        }
    }


    /**
     * Holds one row's views plus the offer the row currently shows; ButterKnife.bind fills the
     * annotated fields through OfferAdapter$ViewHolder_ViewBinding.
     */
    static class ViewHolder {
        @BindView(R.id.username)
        TextView username;

        @BindView(R.id.hello_offer_heading)
        TextView heading = null;

        @BindView(R.id.hello_offer_heading_episode)
        TextView headingEpisode = null;

        @BindView(R.id.view)
        ImageView view = null;

        @BindView(R.id.language_rating)
        LinearLayout languageRating = null;

        @BindView(R.id.rate_my_lang)
        TextView rateMyLang = null;

        @BindView(R.id.readScore)
        RatingBar readScore = null;

        @BindView(R.id.listenScore)
        RatingBar listenScore = null;

        @BindView(R.id.speakScore)
        RatingBar speakScore = null;

        @BindView(R.id.native_language)
        TextView nativeLanguage = null;

        @BindView(R.id.conversation_history)
        TextView conversationHistory = null;

        @BindView(R.id.role)
        TextView role = null;

        @BindView(R.id.partnerRole)
        TextView partnerRole = null;

        @BindView(R.id.roleAvatar)
        ImageView roleAvatar = null;

        @BindView(R.id.partnerRoleAvatar)
        ImageView partnerRoleAvatar = null;

        @BindView(R.id.start)
        FloatingActionButton start = null;

        @BindView(R.id.role_play_1)
        LinearLayout roleRow = null;

        @BindView(R.id.role_play_2)
        LinearLayout partnerRoleRow = null;

        /**
         * getView replaces this when the row is recycled, so the click handlers always use the
         * offer currently displayed.
         */
        private Offer offer;

        ViewHolder(View view, Offer offer) {
            this.offer = offer;
            ButterKnife.bind(this, view);
        }

        @OnClick(R.id.start)
        void onAcceptOffer() {
            // The context comes from the bound image field named view, because the handler takes
            // no parameter.
            final NisApplication app = (NisApplication) view.getContext().getApplicationContext();
            final Cm cm = app.cm;
            if (Utilities.connectionDown(view.getContext(), cm)) {
                return;
            }
            // hasAccess returns a string resource id that explains why the user may not accept, or
            // 0 when accepting is allowed.
            int resource = offer.hasAccess(cm, app.user);
            if (resource != 0) {
                Toast.makeText(app, resource, Toast.LENGTH_SHORT).show();
                return;
            }
            // The offer is sent as JSON under the key "offer". The button stays disabled until the
            // callback runs, so the same row cannot start a second request meanwhile.
            HttpTaskDesc desc = cm.createRequest("offer/startHandshake");
            desc.setJson(offer, "offer");
            start.setEnabled(false);
            // The row may be recycled for another offer before the answer comes.
            final Offer started = offer;
            Server.addTask(desc, new ServerCallbackString() {
                @Override
                public void run() {
                    start.setEnabled(true);
                    // A null response means the request failed. On success the started offer is
                    // marked as belonging to this device and a beep confirms it.
                    if (response == null) {
                        Toast.makeText(app, "Could not start the handshake", Toast.LENGTH_LONG).show();

                    } else {
                        started.thisDevice = true;
                        Utilities.beep();
                    }
                }
            });
        }

        @OnClick(R.id.view)
        void onView() {
            final NisApplication app = (NisApplication) view.getContext().getApplicationContext();
            final Cm cm = app.cm;
            if (Utilities.connectionDown(view.getContext(), cm)) {
                return;
            }
            // Opens PerformActivity in preview mode for this offer, passing only its id.
            Intent i = new Intent(view.getContext(), PerformActivity.class);
            i.putExtra("preview", true);
            i.putExtra("offer", offer.id);
            view.getContext().startActivity(i);
        }
    }

    private void displayRolePlay(ViewHolder viewHolder, final Offer offer) {
        Context appCtx = context.getApplicationContext();
        Cm cm = ((NisApplication) appCtx).cm;
        String s = context.getString(R.string.hello_offer_heading, "practice dialog");
        viewHolder.heading.setText(s);
        viewHolder.roleRow.setVisibility(View.VISIBLE);
        viewHolder.partnerRoleRow.setVisibility(View.VISIBLE);
        //Display the role:
        viewHolder.role.setText(offer.getMyRole(cm));
        viewHolder.partnerRole.setText(offer.getPartnerRole(cm));

        //Display the avatar
        int r = Utilities.dp2px(context, 6);
        String url = cm.avatar.getUrl(offer.getMyRole(cm));
        // Glide ties the image request to the row's view, and loading into the ImageView replaces
        // whatever image a recycled row showed.
        GlideApp.with(viewHolder.view).load(url).transform(new RoundedCornersTransformation(context, r, 0)).into(viewHolder.roleAvatar);

        url = cm.avatar.getUrl(offer.getPartnerRole(cm));
        GlideApp.with(viewHolder.view).load(url).transform(new RoundedCornersTransformation(context, r, 0)).into(viewHolder.partnerRoleAvatar);

    }

    private void displayConversation(ViewHolder viewHolder) {
        String s = context.getString(R.string.hello_offer_heading, "discuss topic");
        viewHolder.heading.setText(s);
        // INVISIBLE, not GONE, keeps the role rows' space in the layout.
        viewHolder.roleRow.setVisibility(View.INVISIBLE);
        viewHolder.partnerRoleRow.setVisibility(View.INVISIBLE);
    }

    private void onHistory(Offer offer) {
        // Opens the history of the offer's user; without a network connection it only shows a
        // toast.
        if (!Utilities.hasNetwork(context)) {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent i = new Intent(context, HistoryActivity.class);
        i.putExtra("user", offer.user);
        context.startActivity(i);
    }
}
