/*
 * Shows the threads of one discussion group below a header with its name, counts, icon and join
 * button. startFrom packs the group fields into extras, onCreate reads them back, and one
 * LoadThreadsTask is then reused for the first load, pull-to-refresh, load-more and sort changes.
 * Each load stores the server's group info in discussGroupInfo, which the join and publish
 * handlers need before they act. The sort order picked in the top-bar popup lives in
 * topBarPopupListAdapter and feeds both the request and the cache file name. Membership changes
 * and a child screen's RESULT_OK are passed back to the caller as RESULT_OK.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.adapter.DiscussThreadsAdapter;
import com.qualeto.android.controller.adapter.TopBarPopupListAdapter;
import com.qualeto.android.controller.task.JoinGroupTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileDiscussGroup;
import com.qualeto.model.domain.mobile.MobileDiscussGroupInfo;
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

@ContentView(R.layout.activity_discuss_threads)
public class DiscussThreadsActivity extends TrackedRoboActivity {

    /**
     * Extra keys shared by getIntent, onCreate and onSaveInstanceState; the group id uses the
     * literal key "groupId" in all three places instead of a constant.
     */
    private static final String EXTRA_GROUP_ICON_URL = "iconUrl";
    private static final String EXTRA_GROUP_DESCRIPTION = "groupDescription";
    private static final String EXTRA_GROUP_NAME = "groupName";
    private static final String EXTRA_JOINED = "joined";
    /**
     * Sort orders offered in the top-bar popup: the first argument is the label shown in the
     * title, the second is sent as the "ord" request parameter and is also the last part of the
     * cache path. Reply time is the default chosen in onCreate.
     */
    private static final TopBarPopupItem REPLY_TIME_DESC = new TopBarPopupItem("最新回复", "REPLY_TIME_DESC");
    private static final TopBarPopupItem PUBLISH_TIME_DESC = new TopBarPopupItem("最新发表", "PUBLISH_TIME_DESC");
    private static final TopBarPopupItem REPLY_COUNT_DESC = new TopBarPopupItem("最多回复", "REPLY_COUNT_DESC");
    @InjectView(R.id.threads_list)
    private XListView threadsList;
    @InjectView(R.id.triangle)
    private ImageView triangle;
    @InjectView(R.id.top_bar)
    private RelativeLayout topBar;
    @InjectView(R.id.title)
    private TextView title;

    @Inject
    private DisplayMetrics displayMetrics;

    @Inject
    private UserService userService;

    /**
     * Created once in onCreate and reused for every load; each execute call overwrites its mode
     * and page state.
     */
    private LoadThreadsTask loadThreadsTask;
    private JoinGroupTask joinGroupTask;
    private DiscussThreadsAdapter threadsAdapter;
    private TopBarPopupListAdapter topBarPopupListAdapter;
    private PopupWindow threadsTypePopup;
    private View listHeader;
    private Button joinButton;
    private String groupId;
    private String groupName;
    private String groupDescription;
    private String groupIconUrl;
    /**
     * Filled by LoadThreadsTask from the server response and null until a load has parsed it,
     * which the join and publish handlers check before acting.
     */
    private MobileDiscussGroupInfo discussGroupInfo;
    /**
     * Membership state passed in at launch and never updated afterwards, so it is the baseline for
     * deciding whether a load should report RESULT_OK.
     */
    private boolean joined;

    /**
     * Both overloads start the screen for a result with request code 0, so the caller's
     * onActivityResult hears about membership or thread changes.
     */
    public static void startFrom(final Activity activity, final MobileDiscussGroupInfo discussGroupInfo) {
        activity.startActivityForResult(getIntent(activity, discussGroupInfo), 0);
    }

    public static void startFrom(final Fragment fragment, final MobileDiscussGroupInfo discussGroupInfo) {
        fragment.startActivityForResult(getIntent(fragment.getActivity(), discussGroupInfo), 0);
    }

    /**
     * Packs the group id, name, icon URL and joined flag, plus a description already formatted
     * from the member, thread and comment counts, so the header can be drawn before the first load
     * finishes.
     */
    private static Intent getIntent(final Context context, final MobileDiscussGroupInfo discussGroupInfo) {
        final Bundle bundle = new Bundle();
        final MobileDiscussGroup discussGroup = discussGroupInfo.getDiscussGroup();
        bundle.putString("groupId", discussGroup.getId());
        bundle.putString(EXTRA_GROUP_NAME, discussGroup.getName());
        bundle.putString(EXTRA_GROUP_ICON_URL, discussGroup.getIconUrl());
        bundle.putString(EXTRA_GROUP_DESCRIPTION, context.getResources().getString(R.string.discussion_group_detail, Utils.getFormatedNum(discussGroupInfo.getNumMembers()), Utils.getFormatedNum(discussGroupInfo.getNumThreads()), Utils.getFormatedNum(discussGroupInfo.getNumComments())));
        bundle.putBoolean(EXTRA_JOINED, discussGroupInfo.isJoined());
        final Intent intent = new Intent(context, DiscussThreadsActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the same keys that getIntent and onSaveInstanceState write.
        Bundle extras = Utils.getExtras(savedInstanceState, this);
        groupId = extras.getString("groupId");
        groupName = extras.getString(EXTRA_GROUP_NAME);
        groupDescription = extras.getString(EXTRA_GROUP_DESCRIPTION);
        groupIconUrl = extras.getString(EXTRA_GROUP_ICON_URL);
        joined = extras.getBoolean(EXTRA_JOINED, false);

        // The title and the adapter's current item must start on the same sort order, because the
        // loader reads the order only from the adapter.
        title.setText(REPLY_TIME_DESC.getName());
        topBarPopupListAdapter = new TopBarPopupListAdapter(this, Arrays.asList(REPLY_TIME_DESC, PUBLISH_TIME_DESC, REPLY_COUNT_DESC));
        topBarPopupListAdapter.setCurrentItem(REPLY_TIME_DESC);

        loadThreadsTask = new LoadThreadsTask(this);

        // The header container carries the group id as its tag, which clickOnGroup reads back when
        // the header is tapped.
        listHeader = LayoutInflater.from(this).inflate(R.layout.discuss_group_detail_header, null);
        listHeader.findViewById(R.id.container).setTag(groupId);
        joinButton = (Button) listHeader.findViewById(R.id.join);
        // Draws the header from the extras first; onSuccess redraws it from server data after each
        // load that is not a load-more.
        updateHeader(groupName, groupDescription, joined, groupIconUrl);

        threadsList.addHeaderView(listHeader);

        threadsAdapter = new DiscussThreadsAdapter(this, imageLoader, displayMetrics.widthPixels);

        threadsList.setAdapter(threadsAdapter);
        // Pull-to-refresh and load-more go through the same task: REFRESH restarts at page 0,
        // while LOADMORE asks for the page after the last one loaded.
        threadsList.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadThreadsTask.execute(LoadMode.REFRESH);
            }
        });
        threadsList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadThreadsTask.execute(LoadMode.LOADMORE);
            }
        });

        // Initial load; RELOAD is the only mode that reads the cached response when offline.
        loadThreadsTask.execute(LoadMode.RELOAD);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys onCreate reads, so a recreated activity rebuilds the header
        // the same way.
        outState.putSerializable("groupId", groupId);
        outState.putString(EXTRA_GROUP_NAME, groupName);
        outState.putString(EXTRA_GROUP_DESCRIPTION, groupDescription);
        outState.putString(EXTRA_GROUP_ICON_URL, groupIconUrl);
        outState.putBoolean(EXTRA_JOINED, joined);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning RESULT_OK refreshes the list and passes RESULT_OK on to this
        // screen's caller.
        if (resultCode == RESULT_OK) {
            loadThreadsTask.execute(LoadMode.REFRESH);
            setResult(RESULT_OK);
        }
    }

    /**
     * Built on the first tap of the title. Picking a different order updates the title and the
     * current item before reloading, so the reload requests and caches under the new order;
     * picking the current order only closes the popup.
     */
    private void initTopBarPopup() {
        final View layout = getLayoutInflater().inflate(R.layout.top_bar_popup_layout, null);
        final ListView listView = (ListView) layout.findViewById(R.id.list);
        listView.setAdapter(topBarPopupListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TopBarPopupItem threadType = topBarPopupListAdapter.getItem(position);
                if (!threadType.equals(topBarPopupListAdapter.getCurrentItem())) {
                    title.setText(threadType.getName());
                    topBarPopupListAdapter.setCurrentItem(threadType);
                    loadThreadsTask.execute(LoadMode.RELOAD);
                }
                // Closes the popup 50 ms later on the main thread instead of inside the click
                // callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        threadsTypePopup.dismiss();
                    }
                }, 50);
            }
        });
        threadsTypePopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable together with outside-touchable lets a touch outside the popup
        // dismiss it.
        threadsTypePopup.setBackgroundDrawable(new BitmapDrawable());
        threadsTypePopup.setOutsideTouchable(true);
        // Every dismissal, including one from an outside touch, turns the arrow back down;
        // clickOnReplyType turns it up when it shows the popup.
        threadsTypePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                triangle.setImageResource(R.drawable.triangle_down);
            }
        });
    }

    /**
     * Bound to the title area: toggles the sort popup below the top bar.
     */
    public void clickOnReplyType(final View view) {
        if (threadsTypePopup == null) {
            initTopBarPopup();
        }
        if (threadsTypePopup.isShowing()) {
            threadsTypePopup.dismiss();
        } else {
            threadsTypePopup.showAsDropDown(topBar, 0, 0);
            triangle.setImageResource(R.drawable.triangle_up);
        }
    }

    private void updateJoinButton(final boolean joined) {
        joinButton.setText(joined ? R.string.joined : R.string.join_discuss_group);
        Utils.updateViewBackgroundResource(joinButton, joined ? R.drawable.joined_discuss_group_btn_bg : R.drawable.join_discuss_group_btn_bg);
    }

    /**
     * Takes its values as arguments so it can be fed from the launch extras or from the loaded
     * group info.
     */
    private void updateHeader(String groupName, String groupDescription, boolean joined, String imageUrl) {
        ((TextView) listHeader.findViewById(R.id.group_name)).setText(groupName);
        ((TextView) listHeader.findViewById(R.id.group_detail)).setText(groupDescription);
        updateJoinButton(joined);
        imageLoader.displayRoundCornerImage(imageUrl, (ImageView) listHeader.findViewById(R.id.group_icon));
    }

    /**
     * Creates one join task on first use and reuses it for both the join button and the publish
     * dialog.
     */
    private JoinGroupTask getJoinGroupTask() {
        if (joinGroupTask == null) {
            joinGroupTask = new JoinGroupTask(this) {
                @Override
                protected void onSuccess(JsonNode json) throws Exception {
                    super.onSuccess(json);
                    // A response carrying an "error" field is shown as a toast and changes
                    // nothing; otherwise the local joined flag is flipped, the button redrawn and
                    // RESULT_OK set so the caller can refresh.
                    JsonNode errorNode = json.get("error");
                    if (errorNode != null) {
                        contextToast.show(errorNode.asText(), Toast.LENGTH_SHORT);
                    } else {
                        discussGroupInfo.setJoined(!discussGroupInfo.isJoined());
                        updateJoinButton(discussGroupInfo.isJoined());
                        setResult(RESULT_OK);
                    }
                }
            };
        }
        return joinGroupTask;
    }

    /**
     * Ignored until a load has set discussGroupInfo; logged-out users are sent to login first. The
     * current joined flag goes along with the group id, and onSuccess flips it locally.
     */
    public void clickOnJoinGroup(final View view) {
        if (discussGroupInfo != null) {
            if (!userService.isLoggedIn()) {
                BaseLoginActivity.startWithNext(this);
            } else {
                getJoinGroupTask().execute(groupId, discussGroupInfo.isJoined(), null);
            }
        }
    }

    /**
     * Members go straight to the publish screen; non-members get a dialog whose confirm button
     * joins the group and then opens the publish screen from the join callback.
     */
    public void clickOnPublishThread(final View view) {
        if (discussGroupInfo != null) {
            if (!userService.isLoggedIn()) {
                BaseLoginActivity.startWithNext(this);
            } else if (discussGroupInfo.isJoined()) {
                PublishThreadActivity.startFrom(this, discussGroupInfo.getDiscussGroup().getId());
            } else {
                new MessageDialog(this, getString(R.string.not_join_discuss_group), R.string.join, R.string.cancel, true) {
                    @Override
                    protected void onClick(int buttonID) {
                        if (buttonID == OK_BUTTON_ID) {
                            getJoinGroupTask().execute(groupId, discussGroupInfo.isJoined(), new JoinGroupTask.JoinGroupCallback() {
                                @Override
                                public void onSuccess() {
                                    PublishThreadActivity.startFrom(DiscussThreadsActivity.this, discussGroupInfo.getDiscussGroup().getId());
                                }
                            });
                        }
                    }
                }.show();
            }
        }
    }

    /**
     * The view's tag is the group id that onCreate set on the header container.
     */
    public void clickOnGroup(final View view) {
        DiscussGroupDetailActivity.startFrom(this, (String) view.getTag());
    }

    public void clickOnBack(final View view) {
        finish();
    }

    /**
     * Expects the tapped view's tag to hold the thread's MobileDiscussThreadInfo; comments open in
     * ascending time order.
     */
    public void clickOnThread(final View view) {
        MobileDiscussThreadInfo discussThreadInfo = (MobileDiscussThreadInfo) view.getTag();
        DiscussThreadCommentsActivity.startFrom(this, discussThreadInfo.getThread().getId(), DiscussThreadCommentsActivity.ALL_TIME_ASC);
    }

    /**
     * Loads one page of threads plus the group info. execute sets loadMode and the page before
     * running; call performs the request, onSuccess updates the views, and onFinally stops the
     * matching list indicator.
     */
    private class LoadThreadsTask extends QualetoAsyncTask<List<MobileDiscussThreadInfo>> {

        private static final String FILED_GROUP_INFO = "groupInfo";

        @Inject
        private JacksonMapper jacksonMapper;
        @Inject
        private HttpHelper httpHelper;
        @Inject
        private FileHelper fileHelper;
        @Inject
        private NetworkHelper networkHelper;
        private LoadMode loadMode;
        /**
         * Zero-based index of the last loaded page and the total page count, both taken from the
         * response.
         */
        private int pageNum;
        private int pageCount;

        private LoadThreadsTask(final Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            // The full-screen loading state is shown only for first-page loads that have no cached
            // file for this group and order.
            if (loadMode != LoadMode.LOADMORE && !fileHelper.exists(getFilename())) {
                threadsList.showLoadingState();
            }
        }

        @Override
        public List<MobileDiscussThreadInfo> call() throws Exception {
            JsonNode json = null;
            // Offline reloads fall back to the cached response
            if (!networkHelper.isConnected() && loadMode == LoadMode.RELOAD) {
                json = fileHelper.read(getFilename(), JsonNode.class);
            }
            // Also goes to the network when the cache read returned nothing or an empty object.
            if (json == null || json.size() == 0) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("gid", groupId);
                params.put("ord", topBarPopupListAdapter.getCurrentItem().getValue());
                // Load-more asks for the next page and the other modes ask for pageNum, which
                // execute has reset to 0; for example, after page 0 is shown a load-more sends
                // p=1.
                params.put("p", loadMode == LoadMode.LOADMORE ? pageNum + 1 : pageNum);
                json = httpHelper.get("discuss/group/threads", params, Arrays.asList("threadInfos", "pageNum", "pageCount", FILED_GROUP_INFO));
                // Only first-page responses are cached, so the offline fallback always shows page
                // 0.
                if (loadMode != LoadMode.LOADMORE) {
                    fileHelper.write(json, getFilename(), false);
                }
            }

            // The page fields are taken from the response, so after a load-more that returns page
            // 1, pageNum becomes 1 and the next load-more sends p=2.
            pageNum = jacksonMapper.fromJson(json, Integer.class, "pageNum");
            pageCount = jacksonMapper.fromJson(json, Integer.class, "pageCount");

            // Overwrites the activity's discussGroupInfo on every load, load-more included.
            discussGroupInfo = jacksonMapper.fromJson(json, MobileDiscussGroupInfo.class, FILED_GROUP_INFO);

            return jacksonMapper.fromJson(json, new TypeReference<ArrayList<MobileDiscussThreadInfo>>() {
            }, "threadInfos");
        }

        @Override
        protected void onSuccess(final List<MobileDiscussThreadInfo> discussThreadInfos) throws Exception {
            // The thumbnail policy is chosen again on each successful load from the preferences
            // and the current network state.
            threadsAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
            // Results that are not from a load-more replace the list and scroll back to the top;
            // load-more results are appended.
            if (loadMode != LoadMode.LOADMORE) {
                updateHeader(discussGroupInfo.getDiscussGroup().getName(), context.getResources().getString(R.string.discussion_group_detail, Utils.getFormatedNum(discussGroupInfo.getNumMembers()), Utils.getFormatedNum(discussGroupInfo.getNumThreads()), Utils.getFormatedNum(discussGroupInfo.getNumComments())), discussGroupInfo.isJoined(), discussGroupInfo.getDiscussGroup().getIconUrl());

                threadsAdapter.setDiscussThreadInfos(discussThreadInfos);
                threadsList.setSelection(0);

                // Reports RESULT_OK when the server's membership state differs from the one passed
                // in at launch.
                if (joined != discussGroupInfo.isJoined()) {
                    setResult(RESULT_OK);
                }
            } else {
                threadsAdapter.addDiscussThreadInfos(discussThreadInfos);
            }
            // Load-more stays enabled while a later page exists: with pageCount 3, pageNum 1 gives
            // 1 < 2, true; pageNum 2 gives 2 < 2, false.
            threadsList.enableLoadMore(pageNum < pageCount - 1);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Ends whichever indicator matches the mode: refresh for first-page loads, load-more
            // otherwise.
            if (loadMode != LoadMode.LOADMORE) {
                threadsList.onRefreshComplete();
            } else {
                threadsList.onLoadMoreComplete();
            }
        }

        /**
         * One cache file per group and sort order, so switching orders offline reads that order's
         * own first page.
         */
        private String getFilename() {
            return "discuss_group" + "/" + "thread" + "/" + groupId + "/" + topBarPopupListAdapter.getCurrentItem().getValue();
        }

        /**
         * Sets the mode and, for every mode except load-more, restarts at page 0 before running.
         */
        public void execute(LoadMode loadMode) {
            this.loadMode = loadMode;
            if (loadMode != LoadMode.LOADMORE) {
                pageNum = 0;
            }
            super.execute();
        }
    }
}
