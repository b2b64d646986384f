/*
 * Shows each Conversation as a list row with a colored rating badge, a formatted date, a duration
 * and an optional comment. Rows are recycled: a new row gets a ViewHolder bound to its views and
 * stored as the view's tag, and a reused row takes its holder back from the tag.
 */
package com.ralvalor.newsinslow.cm.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.common.Utilities;

class HistoryAdapter extends ArrayAdapter<Conversation> {
    private static final int resourceId = R.layout.row_cm_history;

    HistoryAdapter(Context context) {
        // Resource id 0 because getView inflates row_cm_history itself.
        super(context, 0);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(resourceId, parent, false);
            holder = new ViewHolder(view);
            view.setTag (holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        Conversation item = getItem(position);
        if (item == null) {
            // A null item leaves the row as it was, including any content from its earlier use.
            return view;
        }

        holder.rating.setBackgroundResource(getRatingBackground (item.rating));
        // Ratings 1 to 5 get their own background with white text. For example, 3 shows a white
        // "3" on rounded_rating_3, while 0 shows a grey "-" on a transparent background.
        holder.rating.setTextColor(item.rating > 0? 0xFFFFFFFF: 0xFF999999);
        if (item.rating > 0) {
            holder.rating.setText (String.valueOf(item.rating));
        } else {
            holder.rating.setText("-");
        }

        // Full month name, year and a 12-hour time with an AM/PM marker.
        String s = Utilities.formatDate("d MMMM y, hh:mm a", item.createdAt);
        holder.date.setText(s);
        s = Utilities.formatDuration (item.durationSeconds);
        holder.time.setText(s);

        // A null comment hides the view; an empty one keeps it visible but blank.
        if (item.comment != null) {
            holder.comment.setText (item.comment);
            holder.comment.setVisibility (View.VISIBLE);
        } else {
            holder.comment.setVisibility (View.GONE);
        }

        return view;
    }
    
    private int getRatingBackground (int rating) {
        switch (rating) {
            case 1:
                return R.drawable.rounded_rating_1;
            case 2:
                return R.drawable.rounded_rating_2;
            case 3:
                return R.drawable.rounded_rating_3;
            case 4:
                return R.drawable.rounded_rating_4;
            case 5:
                return R.drawable.rounded_rating_5;
            default:
                return android.R.color.transparent;
        }
    }

    static class ViewHolder {
        @BindView(R.id.rating_image) TextView rating;
        @BindView (R.id.date) TextView date;
        @BindView(R.id.time) TextView time;
        @BindView(R.id.comment) TextView comment;
        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
