package com.ralvalor.newsinslow.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallback;
import com.ralvalor.newsinslow.server.ServerCallbackGson;

/**
 * A button that shows a spinning progress indicator and stays disabled while its request runs.
 */
public class ProgressButton extends AppCompatButton {
    private CircularProgressDrawable progress = null;
    private Drawable[] drawables;
    private boolean wasEnabled;

    public ProgressButton(Context context) {
        super(context);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the progress state, runs the request and restores the button before the callback
     * runs.
     */
    public void load(HttpTaskDesc task, ServerCallbackGson callback) {
        onProgressStart();
        Server.addTask(task, after(callback, new Runnable() {
            @Override
            public void run() {
                onProgressEnd();
            }
        }));
    }

    /**
     * The spinner goes in front of the text and clicks are ignored until onProgressEnd.
     */
    public void onProgressStart() {
        if (progress != null) return;

        progress = new CircularProgressDrawable(getContext());
        progress.setStyle(CircularProgressDrawable.DEFAULT);
        progress.setColorSchemeColors(getCurrentTextColor());
        int size = Utilities.dp2px(getContext(), 20f);
        progress.setBounds(0, 0, size, size);

        drawables = getCompoundDrawables();
        wasEnabled = isEnabled();
        setCompoundDrawables(progress, drawables[1], drawables[2], drawables[3]);
        setEnabled(false);
        progress.start();
    }

    void onProgressEnd() {
        if (progress == null) return;

        progress.stop();
        progress = null;
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        setEnabled(wasEnabled);
    }

    /**
     * Wraps callback so that end runs first, on the main thread, once the answer is in.
     */
    static ServerCallback after(final ServerCallback callback, final Runnable end) {
        return new ServerCallback() {
            @Override
            public void set(String response) {
                super.set(response);
                callback.code = code;
                callback.set(response);
            }

            @Override
            public void run() {
                end.run();
                callback.run();
            }
        };
    }
}
