/*
 * Lists past conversations with the partner named by the intent's "user" extra. A fresh start
 * fetches the first page, and the more button fetches further pages. Each reply is appended both
 * to the adapter and to the saved conversations list, so after recreation the list is rebuilt from
 * that saved list without a new request.
 */
package com.ralvalor.newsinslow.cm.history;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnClick;

import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisActivity;
import com.ralvalor.newsinslow.common.JsonAttribute;
import com.ralvalor.newsinslow.common.ProgressButton;
import com.ralvalor.newsinslow.server.HttpTaskDesc;
import com.ralvalor.newsinslow.server.ServerCallbackGson;

import icepick.State;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryActivity extends NisActivity {
    private static final String TAG = HistoryActivity.class.getName ();

    @State boolean more = false;
    @State ArrayList<Conversation> conversations = new ArrayList<>();

    @BindView(R.id.list_view)
    ListView list = null;
    @BindView (R.id.more)
    ProgressButton button = null;

    private String user = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doNotStopCm = true;
        user = getIntent().getStringExtra("user");
        initialise(R.layout.activity_cm_history, true);
        if (savedInstanceState != null) {
            // On recreation no request is made; only the button visibility is taken from the saved
            // more flag.
            button.setVisibility(more? View.VISIBLE: View.GONE);
        } else {
            queryUser ("conversation");
        }
    }

    @Override
    protected void initialiseMembers() {
        super.initialiseMembers();
        HistoryAdapter adapter = new HistoryAdapter(this);
        list.setAdapter(adapter);
        // Refills the new adapter from conversations, which is empty on a fresh start.
        if (conversations.size() > 0) {
            adapter.addAll(conversations);
        }
    }


    private final ServerCallbackGson listener = new ServerCallbackGson() {
        public void run() {
            JsonConversations json = getGson(JsonConversations.class, "conversations");
            ((HistoryAdapter)list.getAdapter()).addAll(json.conversations);
            // more and conversations mirror what is shown, so saving state keeps them in step with
            // the adapter.
            more = json.more;
            conversations.addAll(Arrays.asList(json.conversations));
            button.setVisibility(json.more? View.VISIBLE: View.GONE);
        }
    };

    @OnClick(R.id.more)
    void onMore () {
        queryUser ("conversation/more");
    }

    private void queryUser (String url) {
        HttpTaskDesc request = application.cm.createRequest(url);
        // The body carries the partner under the "props" key; the same listener handles both the
        // first page and later pages.
        request.setJson(new JsonProps (user), "props");
        button.load(request, listener);
    }

    private static class JsonProps {
        @JsonAttribute String partner;
        private JsonProps(String partner) {
            this.partner = partner;
        }
    }

    private static class JsonConversations {
        @JsonAttribute boolean more;
        @JsonAttribute Conversation[] conversations;
    }
}
