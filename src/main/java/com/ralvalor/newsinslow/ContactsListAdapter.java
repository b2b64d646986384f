/*
 * Backs a three-row contact list, one row each for the website, the Facebook page and an email
 * address, all read from the application's constants. Each row shows only the label half of a
 * label/URI pair. Tapping a row opens the URI half through an ACTION_VIEW intent, and a message is
 * shown when nothing can handle it.
 */
package com.ralvalor.newsinslow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.common.Utilities;

import java.util.ArrayList;

public class ContactsListAdapter extends ArrayAdapter<Boolean> {

    private static final String TAG = "ContactsListAdapter";

    private final Context context;

    /**
     * Label/URI pairs in row order; getView and onClick both read them by list position.
     */
    private final ArrayList<Pair<String, String>> entries;

    public ContactsListAdapter(Context context) {
        // ArrayAdapter takes its row count from this three-slot array, not from entries, so the
        // array length must match the number of pairs added in populateList or rows go missing or
        // index past the list.
        super(context, R.layout.episode_list_row, new Boolean[3]);
        this.entries = new ArrayList<>();
        this.context = context;
        populateList();
    }

    private void populateList() {
        NisApplication application = (NisApplication) context.getApplicationContext();
        entries.add(Pair.create("Visit Website", application.constants.SERVER));
        entries.add(Pair.create("Facebook", application.constants.FACEBOOK));
        // The mailto: scheme makes ACTION_VIEW open an email app instead of a browser.
        entries.add(Pair.create("Email us", "mailto:" + application.constants.EMAIL));
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;
        // Inflates a new row only when there is no recycled view to reuse.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.contact_list_row, parent, false);

        } else {
            rowView = convertView;
        }

        TextView textView = rowView.findViewById(R.id.contactTitleText);
        textView.setText(entries.get(position).first);
        return rowView;
    }

    public void onClick(int position) {
        try {
            // Any failure, including having no app that can handle the URI, falls through to the
            // shared "nothing to open with" message rather than crashing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entries.get(position).second));
            context.startActivity(intent);
        } catch (Exception e) {
            Utilities.showNothingToOpenWithMessage(context);
        }
    }
}
