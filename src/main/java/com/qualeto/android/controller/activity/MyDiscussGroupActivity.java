/*
 * Shows the user's discussion groups in a list and opens a group's threads when a row is tapped.
 * onCreate sets up the adapter and click listener, then builds one ProgressAsyncTask and runs it.
 * The task reads a cached list from a file when offline; otherwise, or when that cache is empty,
 * it fetches the list over HTTP and rewrites the cache. onSuccess hands the list to the adapter
 * and shows or hides an empty-state text that is inflated the first time it is needed. When
 * onActivityResult gets RESULT_OK, the same task runs again and RESULT_OK is passed on to this
 * activity's caller.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.adapter.DiscussGroupAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileDiscussGroupInfo;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_list)
public class MyDiscussGroupActivity extends TrackedRoboActivity {
    @Inject
    private TopBar topBar;
    @Inject
    private ImageLoader imageLoader;
    @InjectView(R.id.list_view)
    private ListView listView;
    private DiscussGroupAdapter discussGroupAdapter;
    /**
     * Kept as a field so onActivityResult can run the same task again to reload the list.
     */
    private ProgressAsyncTask<List<MobileDiscussGroupInfo>> loadDiscussGroupInfosTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        topBar.setTitle(getString(R.string.my_discussion_groups));

        discussGroupAdapter = new DiscussGroupAdapter(this, imageLoader, R.layout.my_discuss_group_list_item);
        listView.setAdapter(discussGroupAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The group is looked up in the adapter by list position, so the adapter's
                // contents must match the rows on screen.
                DiscussThreadsActivity.startFrom(MyDiscussGroupActivity.this, discussGroupAdapter.getItem(position));
            }
        });

        loadDiscussGroupInfosTask = new ProgressAsyncTask<List<MobileDiscussGroupInfo>>(this) {
            // Relative cache path shared by the read and the write in call(); changing it leaves
            // any list cached under the old path unread.
            private static final String CACHE_FILENAME = "discuss_group/user/my_discuss_group";

            @Inject
            private FileHelper fileHeler;
            @Inject
            private HttpHelper httpHelper;
            @Inject
            private NetworkHelper networkHelper;
            private TextView emptyView;

            @Override
            public List<MobileDiscussGroupInfo> call() throws Exception {
                List<MobileDiscussGroupInfo> groupInfos;

                // When offline, a non-empty cached list is returned without touching the network.
                // An empty cache falls through to the HTTP request even though there is no
                // connection.
                if (!networkHelper.isConnected()) {
                    groupInfos = fileHeler.read(CACHE_FILENAME, new TypeReference<List<MobileDiscussGroupInfo>>() {
                    });
                    if (!groupInfos.isEmpty()) {
                        return groupInfos;
                    }
                }

                // Reached when online, or offline with an empty cache. The list is fetched with no
                // query parameters and written back to the cache so the next offline start has
                // data.
                groupInfos = httpHelper.get("discuss/group/my",
                        Collections.<String, Object>emptyMap(),
                        new TypeReference<List<MobileDiscussGroupInfo>>() {
                        },
                        "groupInfos");
                fileHeler.write(groupInfos, CACHE_FILENAME);
                return groupInfos;
            }

            @Override
            protected void onSuccess(List<MobileDiscussGroupInfo> groupInfos) throws Exception {
                if (groupInfos.isEmpty()) {
                    if (emptyView == null) {
                        // A ViewStub can be inflated only once, so the resulting TextView is kept
                        // in emptyView and later runs only change its visibility.
                        emptyView = (TextView) ((ViewStub) findViewById(R.id.empty_content)).inflate();
                        emptyView.setText(R.string.no_joined_groups);
                    }
                    emptyView.setVisibility(View.VISIBLE);
                    // The adapter still gets the empty list so rows from an earlier load are
                    // cleared.
                    discussGroupAdapter.setGroupInfos(groupInfos);
                } else {
                    // emptyView is null until an empty result has inflated it, so it is hidden
                    // only if it exists and is showing.
                    if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
                        emptyView.setVisibility(View.GONE);
                    }
                    discussGroupAdapter.setGroupInfos(groupInfos);
                }
            }
        };
        loadDiscussGroupInfosTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Reloads after a child screen reports a change, and reports RESULT_OK upward so this
            // activity's caller can refresh as well.
            loadDiscussGroupInfosTask.execute();
            setResult(RESULT_OK);
        }
    }
}
