package com.ralvalor.newsinslow.common;

import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.Server;
import com.ralvalor.newsinslow.server.ServerCallbackString;

/**
 * Ties buttons to one request: all of them show progress until it answers.
 */
public class ProgressButtonTie {
    private final ProgressButton[] buttons;

    private ProgressButtonTie(ProgressButton[] buttons) {
        this.buttons = buttons;
    }

    public static ProgressButtonTie from(ProgressButton... buttons) {
        return new ProgressButtonTie(buttons);
    }

    /**
     * The buttons are restored before the callback runs, so it may start another request on them.
     */
    public void load(HttpTaskDesc task, ServerCallbackString callback) {
        for (ProgressButton button : buttons) {
            button.onProgressStart();
        }
        Server.addTask(task, ProgressButton.after(callback, new Runnable() {
            @Override
            public void run() {
                for (ProgressButton button : buttons) {
                    button.onProgressEnd();
                }
            }
        }));
    }
}
