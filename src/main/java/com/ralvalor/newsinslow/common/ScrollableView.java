package com.ralvalor.newsinslow.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The episode screen's scrolling text; EpisodeActivity scrolls it back to the top with fullScroll.
 */
public class ScrollableView extends ScrollView {
    public ScrollableView(Context context) {
        super(context);
    }

    public ScrollableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
