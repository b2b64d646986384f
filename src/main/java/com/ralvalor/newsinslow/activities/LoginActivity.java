package com.ralvalor.newsinslow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvalor.newsinslow.EpisodePlayer;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.application.User;
import com.ralvalor.newsinslow.common.Utilities;
import com.ralvalor.newsinslow.interfaces.OnUserLoginListener;

/**
 * The launcher. Signs in with a username and password (Normal mode), or opens the list without an
 * account (Trial mode) or the demo episode (Demo mode). Saved credentials sign in at start, or open
 * the list in Offline mode when there is no network.
 */
public class LoginActivity extends AppCompatActivity implements OnUserLoginListener {

    private NisApplication application;
    private EditText username, password;
    private TextView message;
    private View progress;
    private Button btnLogin, btnTrial, btnDemo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        application = (NisApplication) getApplication();

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        message = (TextView) findViewById(R.id.login_message);
        progress = findViewById(R.id.progress);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnTrial = (Button) findViewById(R.id.btnTrial);
        btnDemo = (Button) findViewById(R.id.btnDemo);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        btnTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(NisApplication.Mode.Trial, listIntent());
                finish();
            }
        });

        btnDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 9999 is the demo episode; this screen stays below it.
                Intent intent = new Intent(LoginActivity.this, EpisodeActivity.class);
                intent.putExtra("number", 9999);
                open(NisApplication.Mode.Demo, intent);
            }
        });

        // Saved credentials are empty after a logout, so the form shows then.
        User user = application.user;
        if (savedInstanceState == null && user.getUsername().length() > 0 && user.getPassword().length() > 0) {
            username.setText(user.getUsername());
            password.setText(user.getPassword());
            if (Utilities.hasNetwork(this)) {
                login();
            } else {
                open(NisApplication.Mode.Offline, listIntent());
                finish();
            }
        }
    }

    /**
     * User.tryLogin sends nothing when a field is empty and only calls onUserFinished.
     */
    private void login() {
        message.setText("");
        application.user.setUsername(username.getText().toString());
        application.user.setPassword(password.getText().toString());
        showProgress(true);
        application.user.tryLogin(this, this);
    }

    /**
     * CLEAR_TOP replaces a list left below this screen, as after a logout from the episode screen.
     */
    private Intent listIntent() {
        return new Intent(this, EpisodeListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private void open(NisApplication.Mode mode, Intent intent) {
        application.setMode(mode);
        // The player is one instance for the whole app and outlives a logout, so it takes the
        // current user's levels each time a mode is chosen.
        EpisodePlayer.getInstance(getApplicationContext()).setUser(application.user);
        startActivity(intent);
    }

    private void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!show);
        btnTrial.setEnabled(!show);
        btnDemo.setEnabled(!show);
    }

    @Override
    public void onUserLoggedIn() {
        application.user.save();
        open(NisApplication.Mode.Normal, listIntent());
        finish();
    }

    @Override
    public void onUserError(Integer reason, String message) {
        this.message.setText(message);
    }

    @Override
    public void onUserConnectionError() {
        message.setText(R.string.no_connection);
    }

    @Override
    public void onUserFinished() {
        showProgress(false);
    }
}
