package com.ralvalor.newsinslow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralvalor.newsinslow.AdvEpisodeList;
import com.ralvalor.newsinslow.EpisodeList;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.Upgrade4;
import com.ralvalor.newsinslow.application.NisActivity;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.cm.CmActivity;
import com.ralvalor.newsinslow.settings.SettingsActivity;

/**
 * Hosts the episode list and, when the advanced programme is on, the advanced list, one at a time
 * under a tab each. Only the shown list is resumed, so only it starts the studio for its version.
 */
public class EpisodeListActivity extends NisActivity {

    /**
     * True while an instance lives; read by CmActivity to decide what back does.
     */
    public static boolean exists = false;
    private static int instances = 0;

    private static final String TAG_LIST = "list";
    private static final String TAG_ADVANCED = "advanced";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances++;
        exists = true;

        initialise(R.layout.activity_episode_list, false);
        // Episodes read under an earlier sign-in recompute their download expiry for this one.
        application.episodes.reloadInfo();
        if (application.constants.ADVANCED) application.advEpisodes.reloadInfo();

        FragmentManager fm = getSupportFragmentManager();
        // On restore, the FragmentManager has re-added both lists with their attached state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment list = new EpisodeList();
            transaction.add(R.id.fragment_container, list, TAG_LIST);
            if (application.constants.ADVANCED) {
                Fragment advanced = new AdvEpisodeList();
                transaction.add(R.id.fragment_container, advanced, TAG_ADVANCED);
                // Users with only the advanced level start on the advanced list.
                boolean advancedFirst = application.user.isAdvanced() && !application.user.isIntermediate();
                transaction.detach(advancedFirst ? list : advanced);
            }
            transaction.commitNow();
        }

        if (application.constants.ADVANCED) {
            initialiseTabs();
        }

        // Old caches are offered once, on the first creation.
        Upgrade4 upgrade4 = new Upgrade4(this);
        if (savedInstanceState == null && upgrade4.hasOldCache()) {
            upgrade4.showDialog();
        }
    }

    private void initialiseTabs() {
        TabLayout tabs = (TabLayout) findViewById(R.id.list_tabs);
        tabs.setVisibility(View.VISIBLE);
        tabs.addTab(tabs.newTab().setText(R.string.list_intermediate));
        tabs.addTab(tabs.newTab().setText(R.string.list_advanced), isAdvancedShown());
        // Added after the selection above, so restoring the tab does not swap the lists.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showList(tab.getPosition() == 1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    private boolean isAdvancedShown() {
        Fragment advanced = getSupportFragmentManager().findFragmentByTag(TAG_ADVANCED);
        return advanced != null && !advanced.isDetached();
    }

    /**
     * Detaching pauses the hidden list and drops its view; attaching rebuilds and resumes the
     * other one. Done at once, so the shown list is in place when the tab changes.
     */
    private void showList(boolean advanced) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment list = fm.findFragmentByTag(TAG_LIST);
        Fragment adv = fm.findFragmentByTag(TAG_ADVANCED);
        if (list == null || adv == null) return;
        fm.beginTransaction()
                .detach(advanced ? list : adv)
                .attach(advanced ? adv : list)
                .commitNow();
    }

    @Override
    protected void onDestroy() {
        // A second instance, e.g. one started over this one, keeps the flag set.
        exists = --instances > 0;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.episode, menu);
        getMenuInflater().inflate(R.menu.episode_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean normal = application.getMode() == NisApplication.Mode.Normal;
        // There is no single episode here, so there is no cache to delete.
        menu.findItem(R.id.action_delete_cache).setVisible(false);
        menu.findItem(R.id.itemCm).setVisible(application.constants.CM && normal);
        menu.findItem(R.id.itemLogout).setTitle(normal ? R.string.item_logout : R.string.menu_login);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.itemSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.itemFaq) {
            startActivity(new Intent(this, FaqActivity.class));
        } else if (id == R.id.itemLogout) {
            application.user.logout();
            application.stopCm();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (id == R.id.itemCm) {
            // With the studio off, the setting is switched on and the screen recreated, so the
            // shown list starts the studio when it resumes.
            if (!application.settings.cm) {
                application.settings.cm = true;
                application.settings.save(this);
                recreate();
            } else {
                startActivity(new Intent(this, CmActivity.class));
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
