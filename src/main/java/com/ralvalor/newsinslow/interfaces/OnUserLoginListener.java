package com.ralvalor.newsinslow.interfaces;

/**
 * Results of User.tryLogin. onUserFinished always comes last.
 */
public interface OnUserLoginListener {
    void onUserLoggedIn();

    /**
     * The server refused the credentials; reason and message come from its answer.
     */
    void onUserError(Integer reason, String message);

    void onUserConnectionError();

    void onUserFinished();
}
