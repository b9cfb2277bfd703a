/*
 * Lists the discussion threads of one ThreadType, read from the launch intent or from saved state,
 * with pull-to-refresh and paged load-more. On create, a SafeAsyncTask shows the cached first page
 * from a per-type file when offline; when online, or when that cache is empty, it starts a network
 * refresh. LoadDiscussThreadsTask keeps the current page number and page count: a refresh resets
 * to page 0, replaces the list and rewrites the cache, and load-more moves to the next page and
 * appends to the list. Tapping a thread opens its comments and subtracts its unread count from the
 * app-wide counter. It then clears that count, saves the list and sets RESULT_OK.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.adapter.DiscussThreadsAdapter;
import com.qualeto.android.controller.task.SaveFile;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ThreadType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileDiscussThreadInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

@ContentView(R.layout.activity_xlist)
public class MyDiscussThreadsActivity extends TrackedRoboActivity {
    @Inject
    private TopBar topBar;
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @InjectView(R.id.list_view)
    private XListView discussThreadsList;
    private DiscussThreadsAdapter discussThreadsAdapter;
    /**
     * One task instance serves refresh, load-more and reloads after child results; its pageNum
     * field carries the paging state from one run to the next.
     */
    private LoadDiscussThreadsTask loadDiscussThreadsTask;
    private ThreadType threadType;
    /**
     * Created on the first thread tap that clears unread comments, and it writes to the same file
     * that getFilename() names.
     */
    private SaveFile<List<MobileDiscussThreadInfo>> saveFile;
    /**
     * The same key is written into the launch intent and into saved state, and onCreate reads it
     * with one getSerializable call on whichever bundle Utils.getExtras returns.
     */
    private static final String EXTRA_THREAD_TYPE = "threadType";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = Utils.getExtras(savedInstanceState, this);
        // threadType sets the title, the server URL and the cache filename, so a bundle without
        // this extra throws a NullPointerException on the next line.
        threadType = (ThreadType) bundle.getSerializable(EXTRA_THREAD_TYPE);
        topBar.setTitle(getString(threadType.titleResId()));
        loadDiscussThreadsTask = new LoadDiscussThreadsTask(this);
        // The adapter gets the full screen width in pixels.
        discussThreadsAdapter = new DiscussThreadsAdapter(this, imageLoader, displayMetrics.widthPixels);
        discussThreadsList.setAdapter(discussThreadsAdapter);
        discussThreadsList.setOnRefreshListener(new XListView.OnRefreshListener() {
            public void onRefresh() {
                // Pull-to-refresh reloads page 0, while load-more asks for the page after the
                // current one.
                loadDiscussThreadsTask.execute(true);
            }
        });
        discussThreadsList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            public void onLoadMore() {
                loadDiscussThreadsTask.execute(false);
            }
        });
        // The cache check runs off the UI thread. It returns null when online, which sends
        // onSuccess down the refresh branch.
        new SafeAsyncTask<List<MobileDiscussThreadInfo>>() {

            @Override
            public List<MobileDiscussThreadInfo> call() throws Exception {
                if (!networkHelper.isConnected()) {
                    return fileHelper.read(getFilename(),
                            new TypeReference<ArrayList<MobileDiscussThreadInfo>>() {
                            });

                }
                return null;
            }

            @Override
            protected void onSuccess(List<MobileDiscussThreadInfo> threadsInfos) throws Exception {
                if (threadsInfos != null && !threadsInfos.isEmpty()) {
                    // The image policy is set here because this path shows data without running
                    // LoadDiscussThreadsTask.onPreExecute, which normally sets it.
                    discussThreadsAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
                    discussThreadsAdapter.setDiscussThreadInfos(threadsInfos);
                } else {
                    // No usable cache: show the list's loading state and fetch page 0.
                    discussThreadsList.showLoadingState();
                    loadDiscussThreadsTask.execute(true);
                }
            }
        }.execute();
    }

    /**
     * Started for a result with request code 0, so the RESULT_OK set after clearing unread counts
     * reaches the fragment.
     */
    public static void startFrom(final Fragment fragment, final ThreadType threadType) {
        Intent intent = new Intent(fragment.getActivity(), MyDiscussThreadsActivity.class);
        intent.putExtra(EXTRA_THREAD_TYPE, threadType);
        fragment.startActivityForResult(intent, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps threadType across recreation; onCreate reads it back from this bundle.
        outState.putSerializable(EXTRA_THREAD_TYPE, threadType);
    }

    /**
     * Expects the clicked view's tag to hold the MobileDiscussThreadInfo of its row.
     */
    public void clickOnThread(final View view) {
        final MobileDiscussThreadInfo discussThreadInfo = (MobileDiscussThreadInfo) view.getTag();
        // Threads with no unread comments open in ALL_TIME_ASC order, and threads with unread
        // comments open in REPLY_ME_TIME_DESC order.
        DiscussThreadCommentsActivity.startFrom(this,
                discussThreadInfo.getThread().getId(),
                discussThreadInfo.getNumUnreadComments() == 0L ? DiscussThreadCommentsActivity.ALL_TIME_ASC : DiscussThreadCommentsActivity.REPLY_ME_TIME_DESC
        );
        AppUnreadNotificationCount unreadNotificationCount =
                ((MainApplication) MyDiscussThreadsActivity.this.getApplication()).getUnreadNotificationCount();
        int numUnreadComments = (int) discussThreadInfo.getNumUnreadComments();
        // Example: a MY_THREAD thread with 3 unread comments and an app-wide thread-reply count of
        // 5 leaves the count at 2. Other thread types reduce the comment-reply count instead.
        if (numUnreadComments > 0) {
            if (threadType == ThreadType.MY_THREAD) {
                unreadNotificationCount.setNumUnreadThreadReplies(unreadNotificationCount.getNumUnreadThreadReplies() - numUnreadComments);
            } else {
                unreadNotificationCount.setNumUnreadCommentReplies(unreadNotificationCount.getNumUnreadCommentReplies() - numUnreadComments);
            }
            if (discussThreadInfo.getNumUnreadComments() != 0L) {
                // The count is cleared on the shared info object, and the whole adapter list is
                // saved so the offline cache matches what is shown. notifyDataSetChanged then
                // redraws the row, and RESULT_OK tells the launching fragment that the counts
                // changed.
                discussThreadInfo.setNumUnreadComments(0L);
                if (saveFile == null) {
                    saveFile = new SaveFile<List<MobileDiscussThreadInfo>>(fileHelper, getFilename());
                }
                saveFile.save(discussThreadsAdapter.getDiscussThreadsInfos());
                discussThreadsAdapter.notifyDataSetChanged();
                setResult(RESULT_OK);
            }
        }
    }

    private String getFilename() {
        // One cache file per ThreadType, e.g. "discuss_group/user/MY_THREAD" for
        // ThreadType.MY_THREAD.
        return "discuss_group/user/" + threadType.name();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Reloads page 0 after a child screen reports a change, and passes RESULT_OK up to the
            // launching fragment.
            loadDiscussThreadsTask.execute(true);
            setResult(RESULT_OK);
        }
    }

    private class LoadDiscussThreadsTask extends QualetoAsyncTask<List<MobileDiscussThreadInfo>> {
        /**
         * pageNum is the 0-based page being loaded, and pageCount is the server's total. call()
         * writes both on a background thread, and onSuccess and onException read them on the UI
         * thread.
         */
        private int pageNum;
        private int pageCount;
        @Inject
        private HttpHelper httpHelper;

        private LoadDiscussThreadsTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            discussThreadsAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
        }

        @Override
        public List<MobileDiscussThreadInfo> call() throws Exception {
            final Map<String, Object> params = new HashMap<String, Object>();
            // Only the page number goes to the server as "p". The pageNum and pageCount it returns
            // overwrite the local fields, so the server's page number decides replace versus
            // append.
            params.put("p", pageNum);
            final JsonNode result = httpHelper.get(threadType.url(),
                    params,
                    Arrays.asList("threadInfos", "pageNum", "pageCount"));

            List<MobileDiscussThreadInfo> threadInfos =
                    jacksonMapper.fromJson(result,
                            new TypeReference<ArrayList<MobileDiscussThreadInfo>>() {
                            },
                            "threadInfos");

            pageNum = jacksonMapper.fromJson(result, Integer.class, "pageNum");
            pageCount = jacksonMapper.fromJson(result, Integer.class, "pageCount");

            // Only a non-empty first page is cached, so an empty refresh leaves the previous cache
            // file in place.
            if (pageNum == 0 && !threadInfos.isEmpty()) {
                fileHelper.write(threadInfos, getFilename());
            }

            return threadInfos;
        }

        @Override
        protected void onSuccess(List<MobileDiscussThreadInfo> threadInfos) throws Exception {
            // Page 0 replaces the list and ends the refresh; any later page is appended and ends
            // the load-more.
            if (pageNum == 0) {
                discussThreadsAdapter.setDiscussThreadInfos(threadInfos);
                discussThreadsList.onRefreshComplete();
            } else {
                discussThreadsAdapter.addDiscussThreadInfos(threadInfos);
                discussThreadsList.onLoadMoreComplete();
            }
            // Example: with pageCount 3, pages 0 and 1 keep load-more enabled and page 2 turns it
            // off. A pageCount of 0 also turns it off.
            discussThreadsList.enableLoadMore(pageNum < pageCount - 1);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            // A failed refresh just ends the refresh. A failed load-more steps pageNum back, so
            // from page 1 a failed request for page 2 leaves pageNum at 1 and the next load-more
            // asks for page 2 again.
            if (pageNum == 0) {
                discussThreadsList.onRefreshComplete();
            } else {
                pageNum--;
                discussThreadsList.onLoadMoreComplete();
            }
        }

        public void execute(boolean refresh) {
            // pageNum is set before the background call() reads it: 0 for a refresh, otherwise one
            // past the last page.
            pageNum = refresh ? 0 : pageNum + 1;
            this.execute();
        }
    }
}
