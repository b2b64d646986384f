/*
 * Lays out a role-play dialog as a vertical list of rows, each inflated from transcript_line_rp,
 * with the speaker name, the spoken text and an avatar. setTranscript, addHello and addBye build
 * up the views list. setRole and displayAvatars then change rows already in that list. Nothing is
 * shown on screen until create() adds every row to the layout, so create must come after all the
 * other calls. The names array and nextSpeaker are shared between these methods and decide which
 * speaker each added row gets.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.GlideApp;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.common.RoundedCornersTransformation;
import com.ralvalor.newsinslow.common.Utilities;

import java.util.ArrayList;

public class DialogRolePlay extends LinearLayout {

    /**
     * Holds the two speaker names. Index 0 is speaker 0 and index 1 is speaker 1.
     */
    final String[] names = {"", ""};
    /**
     * Rows wait here in display order until create() attaches them.
     */
    private final ArrayList<View> views = new ArrayList<>();
    private int nextSpeaker = 0;

    public DialogRolePlay(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Speakers strictly alternate. The first two lines fix the two names, and line i is shown
     * under names[i % 2] whatever name it carries. With a single line, names[1] keeps its earlier
     * value. nextSpeaker is the speaker who would talk next; for example, 5 lines give 1.
     */
    void setTranscript(String transcript) {
        ArrayList<DialogUtils.Line> lines = DialogUtils.parse(transcript);

        for (int i = 0; i < lines.size(); i++) {
            if (i < 2) {
                names[i] = lines.get(i).name;
            }
            View row = createView(names[i % 2], lines.get(i).text);
            views.add(row);
        }
        nextSpeaker = lines.size() % 2;
    }

    void setNames(String name0, String name1) {
        names[0] = name0;
        names[1] = name1;
    }

    void setRole() {
        setRole(names[0], false);
    }

    void setRole(String name, boolean showYou) {
        // Any name that does not equal names[0] counts as speaker 1, including a name that matches
        // neither speaker.
        int roleSpeaker = name.equals(names[0]) ? 0 : 1;
        for (int i = 0; i < views.size(); i++) {
            View row = views.get(i);
            // Parity is counted from the first row in views, including rows that addHello or
            // addBye have already put in the list.
            if (i % 2 == roleSpeaker) {
                if (showYou) {
                    ((ViewHolder)row.getTag()).host.setText(String.format("%s (YOU):", name));
                }
                ((ViewHolder)row.getTag()).avatarText.setText(getContext().getString(R.string.speak).toUpperCase());
                ((ViewHolder)row.getTag()).avatarText.setBackgroundResource(R.drawable.avatar_text_speak);
            } else {
                // The argument 0 removes the background, so only rows that belong to the chosen
                // role keep the one set by the layout.
                row.setBackgroundResource(0);
                ((ViewHolder)row.getTag()).avatarText.setText(getContext().getString(R.string.listen).toUpperCase());
            }
        }
    }

    /**
     * Puts the greeting rows at the very top, ahead of any transcript rows already in the list.
     */
    void addHello(boolean lastRoleSelected) {
        String[] hellos = getResources().getStringArray(R.array.dialog_hello);
        String hello0 = String.format(hellos[0], "");
        String hello1 = String.format(hellos[1], "");
        // The other speaker is named only when neither speaker is "YOU". For example, with Ann and
        // Bob, Ann's greeting is formatted with " Bob" and Bob's greeting with " Ann".
        if (!names[0].equals("YOU") && !names[1].equals("YOU")) {
            hello0 = String.format(hellos[0], " " + names[1]);
            hello1 = String.format(hellos[1], " " + names[0]);
        }
        views.add(0, createView(names[0], hello0));
        views.add(1, createView(names[1], hello1));
        if (lastRoleSelected) {
            String now = getContext().getString(R.string.now_express_yourself);
            // A null text turns this row into a prompt row, which has no line and no avatar, only
            // the quotes image.
            views.add(2, createView(now, null));
        }
    }

    void addBye() {
        String[] byes = getResources().getStringArray(R.array.dialog_bye);
        // Starting from nextSpeaker keeps the turns alternating. After 5 transcript lines,
        // nextSpeaker is 1, so names[1] says byes[0] and names[0] says byes[1].
        views.add(createView(names[nextSpeaker], byes[0]));
        views.add(createView(names[(nextSpeaker + 1) % 2], byes[1]));
    }

    void displayAvatars() {
        for (View view : views) {
            ViewHolder vh = (ViewHolder)view.getTag();
            vh.avatarWrapper.setVisibility(VISIBLE);
        }
    }

    void create() {
        for (View row : views) {
            addView(row);
        }
    }

    private View createView(String name, String text) {
        // The row is not attached to this layout yet, because attachToRoot is false. It joins the
        // layout only in create().
        View row = LayoutInflater.from(getContext()).inflate(R.layout.transcript_line_rp, this, false);
        ViewHolder vh = new ViewHolder(row);
        // Ordinary rows get "name:" and selectable text, while rows with null text show the name
        // alone.
        if (text != null) {
            vh.host.setText(String.format("%s:", name));
            vh.line.setTextIsSelectable(true);
            vh.line.setTooltipText(text);
        } else {
            vh.host.setText(name);
            vh.line.setVisibility(View.GONE);
            vh.avatar.setVisibility(View.GONE);
            vh.avatarText.setVisibility(View.GONE);
            vh.avatarQuotes.setVisibility(View.VISIBLE);
        }
        Utilities.makeNonResizeable(vh.avatarText);
        Cm cm = ((NisApplication) getContext().getApplicationContext()).cm;
        int radius = Utilities.dp2px(getContext(), 5.25f);
        RoundedCornersTransformation.CornerType type = RoundedCornersTransformation.CornerType.BOTTOM;
        // The avatar image is looked up from the row's name, so a prompt row asks for the prompt
        // string's avatar.
        String avatarUrl = cm.getAvatar().getSmallUrl(name);
        GlideApp.with(getContext()).load(avatarUrl).transform(
                new RoundedCornersTransformation(getContext(), radius, 0, type)).into(vh.avatar);
        // The holder is stored as the tag, which is how setRole and displayAvatars later reach
        // this row's views.
        row.setTag(vh);
        return row;
    }

    static class ViewHolder {

        @BindView(R.id.name) TextView host;
        @BindView(R.id.text) TooltipTextView line;
        @BindView(R.id.avatar_container) View avatarWrapper;
        @BindView(R.id.avatar) ImageView avatar;
        @BindView(R.id.avatar_text) TextView avatarText;
        @BindView(R.id.avatar_quotes) ImageView avatarQuotes;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
