// Stand-in for the BottomDialogs library (com.github.javiersantos:BottomDialogs), written for this
// project: no registry serves the artifact. Only the members the app calls are declared.
package com.github.javiersantos.bottomdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog across the bottom of the screen: title, content, an optional custom view and up to two
 * buttons (negative left of positive). A button runs its callback and then dismisses the dialog.
 */
public class BottomDialog {
    private final Builder builder;

    protected BottomDialog(Builder builder) {
        this.builder = builder;
        builder.bottomDialog = createDialog(builder);
    }

    public Builder getBuilder() {
        return builder;
    }

    public void show() {
        builder.bottomDialog.show();
    }

    public void dismiss() {
        builder.bottomDialog.dismiss();
    }

    private Dialog createDialog(final Builder b) {
        Context context = b.context;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = dp(context, 24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, dp(context, 8));

        if (b.title != null) {
            TextView title = new TextView(context);
            title.setText(b.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(0xde000000);
            root.addView(title, matchWidth(0, dp(context, 12)));
        }

        if (b.content != null) {
            TextView content = new TextView(context);
            content.setText(b.content);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content.setTextColor(0x8a000000);
            root.addView(content, matchWidth(0, dp(context, 12)));
        }

        if (b.customView != null) {
            // A view reused from an earlier dialog must leave its old parent first.
            if (b.customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) b.customView.getParent()).removeView(b.customView);
            }
            root.addView(b.customView, matchWidth(0, dp(context, 12)));
        }

        if (b.positiveText != null || b.negativeText != null) {
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            if (b.negativeText != null) {
                Button negative = new Button(context, null, android.R.attr.borderlessButtonStyle);
                negative.setText(b.negativeText);
                if (b.negativeTextColor != 0) {
                    negative.setTextColor(ContextCompat.getColor(context, b.negativeTextColor));
                }
                negative.setOnClickListener(clickListener(b.onNegative));
                buttons.addView(negative);
            }

            if (b.positiveText != null) {
                Button positive = new Button(context);
                positive.setText(b.positiveText);
                if (b.positiveBackgroundColor != 0) {
                    positive.setBackgroundColor(ContextCompat.getColor(context, b.positiveBackgroundColor));
                }
                if (b.positiveTextColor != 0) {
                    positive.setTextColor(ContextCompat.getColor(context, b.positiveTextColor));
                }
                positive.setOnClickListener(clickListener(b.onPositive));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(dp(context, 8), 0, 0, 0);
                buttons.addView(positive, params);
            }

            root.addView(buttons, matchWidth(0, 0));
        }

        dialog.setContentView(root);
        dialog.setCancelable(b.cancelable);
        dialog.setCanceledOnTouchOutside(b.cancelable);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private View.OnClickListener clickListener(final ButtonCallback callback) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClick(BottomDialog.this);
                }
                // The dialog is always dismissed after the callback in this stub. The
                // BottomDialogs library dismisses only while autoDismiss is on, which is its
                // default, and this stub has no autoDismiss setting to turn it off.
                builder.bottomDialog.dismiss();
            }
        };
    }

    private static LinearLayout.LayoutParams matchWidth(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, top, 0, bottom);
        return params;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public interface ButtonCallback {
        void onClick(@NonNull BottomDialog dialog);
    }

    /**
     * Collects the dialog's parts. Colours are resource ids; 0 keeps the button's own colour.
     * bottomDialog is set when the dialog is built.
     */
    public static class Builder {
        protected Dialog bottomDialog;
        protected final Context context;

        private String title;
        private String content;
        private View customView;
        private String positiveText;
        private int positiveBackgroundColor;
        private int positiveTextColor;
        private ButtonCallback onPositive;
        private String negativeText;
        private int negativeTextColor;
        private ButtonCallback onNegative;
        private boolean cancelable = true;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(@StringRes int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setContent(@NonNull String content) {
            this.content = content;
            return this;
        }

        public Builder setContent(@StringRes int contentRes) {
            return setContent(context.getString(contentRes));
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public Builder setPositiveText(@NonNull String text) {
            positiveText = text;
            return this;
        }

        public Builder setPositiveBackgroundColorResource(@ColorRes int color) {
            positiveBackgroundColor = color;
            return this;
        }

        public Builder setPositiveTextColorResource(@ColorRes int color) {
            positiveTextColor = color;
            return this;
        }

        public Builder onPositive(@NonNull ButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder setNegativeText(@NonNull String text) {
            negativeText = text;
            return this;
        }

        public Builder setNegativeTextColorResource(@ColorRes int color) {
            negativeTextColor = color;
            return this;
        }

        public Builder onNegative(@NonNull ButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public BottomDialog build() {
            return new BottomDialog(this);
        }

        public BottomDialog show() {
            BottomDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
