/*
 * Builds a two-column table from a transcript string, with one row per parsed line.
 * DialogUtils.parse splits the transcript into lines. Each row shows the speaker name in bold with
 * a trailing colon, followed by a selectable TooltipTextView that holds the spoken text.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.common.Utilities;

import java.util.ArrayList;

public class DialogClassic extends TableLayout {

    private final int wrapContent = LayoutParams.WRAP_CONTENT;

    public DialogClassic(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only appends rows and never clears earlier ones, so a second call adds the new lines after
     * those already shown.
     */
    public void setTranscript(String transcript) {
        TableLayout.LayoutParams tableRowParams =
                new android.widget.TableLayout.LayoutParams(wrapContent, wrapContent);

        int leftMargin = 0;
        int topMargin = Utilities.dp2px(getContext(), 4);
        int rightMargin = 0;
        int bottomMargin = Utilities.dp2px(getContext(), 4);

        // These vertical margins of 4 dp go on every row, because the same params object is handed
        // to each TableRow below.
        tableRowParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        TableRow.LayoutParams wrapParams = new TableRow.LayoutParams(wrapContent, wrapContent);
        // Width 0 with weight 1 lets the text column take all the width the name column leaves
        // over, so long text wraps instead of pushing the row wider.
        TableRow.LayoutParams textParams = new TableRow.LayoutParams(0, wrapContent, 1.0f);

        ArrayList<DialogUtils.Line> lines = DialogUtils.parse(transcript);
        for (DialogUtils.Line line : lines) {
            TableRow tr = new TableRow(getContext());
            tr.setLayoutParams(tableRowParams);

            // A new instance is made for each row because it carries the 12 dp gap after the name.
            // This is the layout that finally applies to the name view.
            TableRow.LayoutParams nameParams = new TableRow.LayoutParams(wrapContent, wrapContent);
            nameParams.setMargins(0, 0, Utilities.dp2px(getContext(), 12), 0);

            TextView name = new TextView(getContext());
            name.setText(String.format("%s:", line.name));
            name.setLayoutParams(wrapParams);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setLayoutParams(nameParams);
            name.setTextColor(ContextCompat.getColor(getContext(), R.color.dialog_host));

            TooltipTextView text = new TooltipTextView(getContext());
            text.setTextIsSelectable(true);
            text.setTooltipText(line.text);
            text.setLayoutParams(textParams);

            tr.addView(name);
            tr.addView(text);

            addView(tr);
        }
    }
}
