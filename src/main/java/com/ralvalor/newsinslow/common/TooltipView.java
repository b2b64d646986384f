package com.ralvalor.newsinslow.common;

import android.content.Context;
import android.util.AttributeSet;

import com.ralvalor.newsinslow.cm.perform.TooltipTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A text whose layout text is a template: HTML with {shown=translation} tooltips and %key%
 * placeholders. parse replaces every %key% with its value, e.g. %language% and %local%, and shows
 * the result; it always starts again from the layout text, so it can run more than once.
 */
public class TooltipView extends TooltipTextView {
    private final String template;

    public TooltipView(Context context) {
        super(context);
        template = "";
    }

    public TooltipView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        template = getText().toString();
    }

    public TooltipView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        template = getText().toString();
    }

    public void parse(HashMap<String, String> params) {
        String text = template;
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = param.getValue() == null ? "" : param.getValue();
            text = text.replace("%" + param.getKey() + "%", value);
        }
        setTooltipText(text);
    }
}
