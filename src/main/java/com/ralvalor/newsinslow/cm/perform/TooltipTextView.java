/*
 * Shows HTML text in which markers such as {word=translation} become tappable words, and each tap
 * shows its translation as a tooltip.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.common.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TooltipTextView extends AppCompatTextView {
  private static final String CATALOG = "\\[\\d+\\]";
  /**
   * Non-greedy groups stop each marker at its first = and its first closing brace.
   */
  private static final String TOOLTIP = "\\{(.*?)=(.*?)\\}";

  public TooltipTextView(Context context) {
    super(context);
  }

  public TooltipTextView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public TooltipTextView(Context context, AttributeSet attributeSet, int i) {
    super(context, attributeSet, i);
  }

  /**
   * The matcher runs over the unmodified string while the builder shrinks, so i counts the
   * characters already removed. For "a {dog=perro} b {cat=gato}", the first match (2..13) becomes
   * "dog" with a span at 2..5 and i=8. The second match (16..26) then maps to 8..18 and gets a
   * span at 8..11.
   */
  public void setTooltipText(String html) {
    SpannableStringBuilder text = new SpannableStringBuilder(Utilities.fromHtml(html));
    Matcher m = Pattern.compile(TOOLTIP).matcher(text.toString());
    int i = 0;

    while (m.find()) {
      int begin = m.start() - i;
      int end = m.end() - i;
      text.replace(begin, end, m.group(1));
      int missing = m.group().length() - m.group(1).length();
      // end-missing equals begin plus the word length, so the span covers exactly the shown word.
      text.setSpan(createCallback(m.group(2)), begin, end-missing, 0);
      i += missing;
    }

    setText(text);
    // Without a movement method the TextView would not route taps to the clickable spans.
    setMovementMethod(new FixedLinkMovementMethod());
  }

  private ClickableSpan createCallback(final String translation) {
    return new ClickableSpan() {
      @Override
      public void onClick(View v) {
        // A translation that is only a bracketed number, such as "[12]", shows the idiomatic
        // expression string instead of the number.
        if (translation.matches(CATALOG)) {
          String text = getContext().getString(R.string.idiomatic_expression);
          Utilities.tooltip(getContext(), text);
        } else {
          Utilities.tooltip(getContext(), translation);
        }
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setColor(ContextCompat.getColor(getContext(), R.color.tooltip));
      }
    };
  }
}
