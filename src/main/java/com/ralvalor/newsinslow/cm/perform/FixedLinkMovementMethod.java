/*
 * Moves focus and selection among clickable spans in a TextView, using the D-pad, the arrow keys
 * and touch. Key movement goes through action(). It finds the links in the part of the text that
 * is visible now and selects the previous or next one, or clicks the one that is selected. A link
 * is clicked only when the selection covers exactly one clickable span. Touch finds the span under
 * the finger: on press it selects that span, and on release it clicks it. The FROM_BELOW marker
 * span remembers that focus came from below, so the first "up" move starts from the end of the
 * text.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class FixedLinkMovementMethod extends ArrowKeyMovementMethod {

    private static final int CLICK = 1;
    private static final int UP = 2;
    private static final int DOWN = 3;

    /**
     * Created on the first call and then reused for every later call, so it keeps no state for any
     * one widget.
     */
    private static FixedLinkMovementMethod sInstance;

    public static FixedLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new FixedLinkMovementMethod();
        }

        return sInstance;
    }

    /**
     * Used as a marker span in the text buffer. Being a NoCopySpan, it is not carried over when
     * the text is copied.
     */
    private static Object FROM_BELOW = new NoCopySpan.Concrete();

    @Override
    public void initialize(TextView widget, Spannable text) {
        super.initialize(widget, text);
        // Clears any marker left over from earlier use of this text.
        text.removeSpan(FROM_BELOW);
    }

    @Override
    public void onTakeFocus(TextView view, Spannable text, int dir) {
        super.onTakeFocus(view, text, dir);

        // Focus that arrives going backward (from below) sets the zero-width marker. Any other
        // direction removes it.
        if ((dir & View.FOCUS_BACKWARD) != 0) {
            text.setSpan(FROM_BELOW, 0, 0, Spannable.SPAN_POINT_POINT);
        } else {
            text.removeSpan(FROM_BELOW);
        }
    }

    @Override
    protected boolean handleMovementKey(TextView widget, Spannable buffer, int keyCode,
                                        int movementMetaState, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter or D-pad centre clicks a link only when no modifier is held, and only on
                // the first key-down, so a held key does not repeat the click.
                if (KeyEvent.metaStateHasNoModifiers(movementMetaState)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getRepeatCount() == 0 && action(CLICK, widget, buffer)) {
                        return true;
                    }
                }
                break;
        }

        return super.handleMovementKey(widget, buffer, keyCode, movementMetaState, event);
    }

    @Override
    protected boolean up(TextView widget, Spannable buffer) {
        if (action(UP, widget, buffer)) {
            return true;
        }

        return super.up(widget, buffer);
    }

    @Override
    protected boolean down(TextView widget, Spannable buffer) {
        if (action(DOWN, widget, buffer)) {
            return true;
        }

        return super.down(widget, buffer);
    }

    @Override
    protected boolean left(TextView widget, Spannable buffer) {
        // Left and right move between links exactly as up and down do.
        if (action(UP, widget, buffer)) {
            return true;
        }

        return super.left(widget, buffer);
    }

    @Override
    protected boolean right(TextView widget, Spannable buffer) {
        if (action(DOWN, widget, buffer)) {
            return true;
        }

        return super.right(widget, buffer);
    }

    private boolean action(int what, TextView widget, Spannable buffer) {
        Layout layout = widget.getLayout();

        // Works out the text offsets that are visible now: from the first line at the scroll
        // position to the last line at the bottom of the padded area. Only links in this range are
        // candidates.
        int padding = widget.getTotalPaddingTop() +
                      widget.getTotalPaddingBottom();
        int areatop = widget.getScrollY();
        int areabot = areatop + widget.getHeight() - padding;

        int linetop = layout.getLineForVertical(areatop);
        int linebot = layout.getLineForVertical(areabot);

        int first = layout.getLineStart(linetop);
        int last = layout.getLineEnd(linebot);

        ClickableSpan[] candidates = buffer.getSpans(first, last, ClickableSpan.class);

        int selectionStart = Selection.getSelectionStart(buffer);
        int selectionEnd = Selection.getSelectionEnd(buffer);

        int selStart = Math.min(selectionStart, selectionEnd);
        int selEnd = Math.max(selectionStart, selectionEnd);

        // When there is no selection (-1) and focus came from below, the caret is treated as
        // sitting at the end of the text, so UP picks the last visible link.
        if (selStart < 0 && buffer.getSpanStart(FROM_BELOW) >= 0) {
            selEnd = selStart = buffer.length();
        }

        // A selection below the visible range becomes MAX_VALUE on both ends, so every candidate
        // counts as being above it.
        if (selStart > last) {
            selEnd = selStart = Integer.MAX_VALUE;
        }

        // A selection above the visible range becomes -1 on both ends, which makes it an empty
        // selection.
        if (selEnd < first) {
            selEnd = selStart = -1;
        }

        switch (what) {
            case CLICK:
                // An empty selection never clicks. More than one span, or none, in the selection
                // also makes the method return false.
                if (selStart == selEnd) {
                    return false;
                }

                ClickableSpan[] link = buffer.getSpans(selStart, selEnd, ClickableSpan.class);

                if (link.length != 1)
                    return false;

                link[0].onClick(widget);
                break;

            case UP:
                int bestStart = -1;
                int bestEnd = -1;

                for (ClickableSpan candidate : candidates) {
                    int end = buffer.getSpanEnd(candidate);

                    // Picks the candidate with the largest end before the selection end, or, when
                    // the selection is empty, the candidate with the largest end of all. For
                    // example, with links [2,5] and [10,14] and [10,14] selected, only [2,5]
                    // qualifies.
                    if (end < selEnd || selStart == selEnd) {
                        if (end > bestEnd) {
                            bestStart = buffer.getSpanStart(candidate);
                            bestEnd = end;
                        }
                    }
                }

                if (bestStart >= 0) {
                    // The selection is set from end to start, placing the anchor at the link's
                    // end.
                    Selection.setSelection(buffer, bestEnd, bestStart);
                    return true;
                }

                break;

            case DOWN:
                bestStart = Integer.MAX_VALUE;
                bestEnd = Integer.MAX_VALUE;

                for (ClickableSpan candidate : candidates) {
                    int start = buffer.getSpanStart(candidate);

                    // Picks the candidate with the smallest start after the selection start, or
                    // any candidate when the selection is empty. For example, with [2,5] selected,
                    // [10,14] is chosen and [2,5] itself is skipped.
                    if (start > selStart || selStart == selEnd) {
                        if (start < bestStart) {
                            bestStart = start;
                            bestEnd = buffer.getSpanEnd(candidate);
                        }
                    }
                }

                if (bestEnd < Integer.MAX_VALUE) {
                    Selection.setSelection(buffer, bestStart, bestEnd);
                    return true;
                }

                break;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns the touch point into layout coordinates by taking off the padding and adding
            // the scroll offset, before looking up the offset under the finger.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            // Pressing only selects the first span at that offset, and lifting clicks it. Both
            // return true, so the base class never sees these events.
            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget);
                } else {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]));
                }

                return true;
            }
        }

        // Other actions, such as moves, and touches that miss every link go to the arrow-key
        // behaviour.
        return super.onTouchEvent(widget, buffer, event);
    }
}
