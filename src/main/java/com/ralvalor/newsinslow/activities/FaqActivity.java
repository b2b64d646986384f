package com.ralvalor.newsinslow.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvalor.newsinslow.ContactsListAdapter;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisActivity;

/**
 * The FAQ text and the contact rows (website, Facebook, email). A tapped row is opened by
 * ContactsListAdapter, which shows a message when no app can open it.
 */
public class FaqActivity extends NisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialise(R.layout.activity_faq, true);

        final ContactsListAdapter adapter = new ContactsListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                adapter.onClick(position);
            }
        });
    }
}
