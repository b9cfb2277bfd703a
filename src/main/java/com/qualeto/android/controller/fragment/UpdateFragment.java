/*
 * Shows a list of update entries from one of two feeds, site-wide or friends, and lets a logged-in
 * user switch between them from a drop-down popup under the top bar. The popup adapter's current
 * item is the shared state that decides the load task, its cache filename and the title. Switching
 * feeds runs GetCurrentUpdatesTask, which first shows that feed's cached file. If the cache is
 * empty, it falls back to a RELOAD through the feed's load task. Pull-to-refresh and load-more go
 * through the same task selection. The fragment also updates the notification badges and builds
 * comment handlers tied to the current feed's cache file.
 */
package com.qualeto.android.controller.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.activity.CommentHandlerCreator;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.adapter.TopBarPopupListAdapter;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.controller.task.AbstractLoadUpdatesTask;
import com.qualeto.android.controller.task.LoadSiteUpdatesTask;
import com.qualeto.android.controller.task.LoadUpdatesTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import java.util.Arrays;

import org.codehaus.jackson.JsonNode;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

public class UpdateFragment extends RoboFragment implements ArticleInfoCreator, CommentHandlerCreator, NotificationUpdateCallback {
    private static final Logger logger = new Logger(UpdateFragment.class);
    /**
     * The two feed items; the popup adapter's current item is compared with these by equals to
     * pick the load task, the cache filename and whether the friends feed must be left on logout.
     */
    private static final TopBarPopupItem FRIENDS_UPDATE = new TopBarPopupItem("好友动态", null);
    private static final TopBarPopupItem SITE_UPDATE = new TopBarPopupItem("站内动态");
    @Inject
    private FileHelper fileHelper;
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private UserService userService;
    @Inject
    private ApplicationInfoService applicationInfoService;
    @InjectView(R.id.update_list)
    private XListView updateEntriesListView;
    @InjectView(R.id.no_update_hint)
    private TextView noUpdateHint;
    @InjectView(R.id.top_bar)
    private RelativeLayout topBar;
    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.triangle)
    private ImageView triangle;
    @InjectView(R.id.notice)
    private ImageView noticeImage;
    @InjectView(R.id.group_notice)
    private ImageView groupNoticeImage;
    @InjectView(R.id.discuss_menu)
    private ImageView discussMenu;

    /**
     * Set in onViewCreated; enableDiscussGroup checks it because the injected views are not
     * available before then.
     */
    private boolean viewCreated;
    private LoadUpdatesTask loadUpdatesTask;
    private LoadSiteUpdatesTask loadSiteUpdatesTask;
    private GetCurrentUpdatesTask getCurrentUpdatesTask;
    private UpdateEntriesAdapter updateEntriesAdapter;
    private TopBarPopupListAdapter topBarPopupListAdapter;
    private PopupWindow topBarPopup;
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;
    private CommentHandler commentHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        // The arrow is shown only when logged in, matching showUpdateTypePopup, which opens the
        // popup only for logged-in users.
        triangle.setVisibility(userService.isLoggedIn() ? View.VISIBLE : View.GONE);
        // Must exist before initUpdateInfoList, because loadUpdates stores the selected feed in
        // this adapter; the list order is site first, then friends.
        topBarPopupListAdapter = new TopBarPopupListAdapter(getActivity(), Arrays.asList(SITE_UPDATE, FRIENDS_UPDATE));
        // Assumes the host activity is a MainActivity; any other host would throw a
        // ClassCastException here.
        if (((MainActivity) getActivity()).isDicussGroupEnabled()) {
            discussMenu.setVisibility(View.VISIBLE);
        }
        initUpdateInfoList();
    }

    @Override
    public void onResume() {
        // If the user logged out while the friends feed was showing, switch back to the site feed,
        // since that is the only feed reachable without login.
        triangle.setVisibility(userService.isLoggedIn() ? View.VISIBLE : View.GONE);
        if (!userService.isLoggedIn() && FRIENDS_UPDATE.equals(topBarPopupListAdapter.getCurrentItem())) {
            loadUpdates(SITE_UPDATE);
        }
        super.onResume();
    }

    private void initUpdateInfoList() {
        updateEntriesListView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh and load-more both resolve the task at call time, so they follow
                // whichever feed is currently selected.
                getCurrentLoadUpdateTask().execute(LoadMode.REFRESH);
            }
        });
        updateEntriesListView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getCurrentLoadUpdateTask().execute(LoadMode.LOADMORE);
            }
        });
        updateEntriesAdapter = new UpdateEntriesAdapter(getActivity(), imageLoader);
        Bundle metaData = applicationInfoService.getMetaData();
        updateEntriesAdapter.setHideDisplayTime(metaData.getBoolean(AppConstants.META_QUALETO_HIDE_DISPLAY_TIME));
        updateEntriesAdapter.setHideSourceSite(metaData.getBoolean(AppConstants.META_QUALETO_HIDE_SOURCE_SITE));
        updateEntriesListView.setAdapter(updateEntriesAdapter);

        // Both anonymous tasks hide the empty hint before loading and show a feed-specific hint
        // only when the loaded entries are empty; updatesData is inherited from the task.
        loadUpdatesTask = new LoadUpdatesTask(getActivity(), updateEntriesListView) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                noUpdateHint.setVisibility(View.GONE);
            }

            @Override
            protected void onSuccess(JsonNode result) throws Exception {
                super.onSuccess(result);
                updateHint(updatesData, R.string.no_friend_updates);
            }
        };
        loadUpdatesTask.setCurrentUpdateTypeItem(FRIENDS_UPDATE);
        loadSiteUpdatesTask = new LoadSiteUpdatesTask(getActivity(), updateEntriesListView) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                noUpdateHint.setVisibility(View.GONE);
            }

            @Override
            protected void onSuccess(JsonNode result) throws Exception {
                super.onSuccess(result);
                updateHint(updatesData, R.string.no_site_updates);
            }
        };
        // Created before loadUpdates because loadUpdates executes it; the fragment starts on the
        // site feed.
        getCurrentUpdatesTask = new GetCurrentUpdatesTask();
        loadUpdates(SITE_UPDATE);
    }

    /**
     * Only ever shows the hint; hiding it is left to the tasks' onPreExecute and to the cache path
     * in GetCurrentUpdatesTask.
     */
    private void updateHint(BaseUpdateEntriesAdapter.UpdatesData updatesData, int hintResId) {
        if (updatesData.getUpdateEntries().isEmpty()) {
            noUpdateHint.setText(hintResId);
            noUpdateHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The current item is set before the task runs because GetCurrentUpdatesTask.onPreExecute
     * reads the filename through getCurrentLoadUpdateTask. The same task instance is reused on
     * each switch, and its fields are overwritten each time.
     */
    private void loadUpdates(TopBarPopupItem updateType) {
        topBarPopupListAdapter.setCurrentItem(updateType);
        title.setText(updateType.getName());
        getCurrentUpdatesTask.execute();
    }

    /**
     * Any current item that does not equal SITE_UPDATE, including null, maps to the friends task;
     * for example, after choosing FRIENDS_UPDATE this returns loadUpdatesTask.
     */
    private AbstractLoadUpdatesTask getCurrentLoadUpdateTask() {
        return SITE_UPDATE.equals(topBarPopupListAdapter.getCurrentItem()) ? loadSiteUpdatesTask : loadUpdatesTask;
    }

    /**
     * Built lazily on the first showUpdateTypePopup, so it is only created for logged-in users.
     */
    private void initTopBarPopup() {
        View topBarPopupLayout = getActivity().getLayoutInflater().inflate(R.layout.top_bar_popup_layout, null);
        ListView topBarPopupList = (ListView) topBarPopupLayout.findViewById(R.id.list);
        topBarPopupList.setAdapter(topBarPopupListAdapter);
        topBarPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                TopBarPopupItem item = topBarPopupListAdapter.getItem(position);
                // Picking the feed already shown does not reload it; the popup is still dismissed
                // below.
                if (!item.equals(topBarPopupListAdapter.getCurrentItem())) {
                    loadUpdates(item);
                }
                // Dismissal is delayed by Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS instead of
                // happening on the spot.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        topBarPopup.dismiss();
                    }
                }, Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS);
            }
        });
        // The popup is focusable. Together with the background drawable and setOutsideTouchable,
        // this lets a touch outside the popup dismiss it.
        topBarPopup = new PopupWindow(topBarPopupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        topBarPopup.setBackgroundDrawable(new BitmapDrawable());
        topBarPopup.setOutsideTouchable(true);
        // Runs on every dismissal, whether from an item click, a toggle or an outside touch, so
        // the arrow always returns to pointing down.
        topBarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                triangle.setImageResource(R.drawable.triangle_down);
            }
        });
    }

    /**
     * Toggles the popup and flips the arrow to point up while it is open; the call does nothing
     * for a logged-out user.
     */
    public void showUpdateTypePopup() {
        if (userService.isLoggedIn()) {
            if (topBarPopup == null) {
                initTopBarPopup();
            }
            if (topBarPopup.isShowing()) {
                topBarPopup.dismiss();
            } else {
                topBarPopup.showAsDropDown(topBar, 0, 0);
                triangle.setImageResource(R.drawable.triangle_up);
            }
        }
    }

    @Override
    public ArticleInfo createArticleInfo(int index) {
        return new ArticleInfo(updateEntriesAdapter.getItem(index).getItem());
    }

    @Override
    public void updateNotificationCount() {
        // This can be called when the fragment has no activity; in that case the badges are left
        // unchanged.
        if (getActivity() != null) {
            AppUnreadNotificationCount unreadNotificationCount = ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount();
            Utils.setVisibilityByCount(noticeImage, unreadNotificationCount.getNotificationCount());
            Utils.setVisibilityByCount(groupNoticeImage, unreadNotificationCount.getDiscussGroupNotificationCount());
        }
    }

    /** Shows cached updates from file if any, otherwise reloads them from the server. */
    private class GetCurrentUpdatesTask extends SafeAsyncTask<Void> {
        /**
         * Both fields are reset in onPreExecute on each run, because this single instance serves
         * every feed switch.
         */
        private String filename;
        private BaseUpdateEntriesAdapter.UpdatesData storeData;

        @Override
        protected void onPreExecute() throws Exception {
            this.filename = getCurrentLoadUpdateTask().getFilename();
            // Pre-seeded with empty data so that, if the file read throws, onFinally sees no
            // entries and falls through to a reload.
            storeData = new BaseUpdateEntriesAdapter.UpdatesData();
        }

        @Override
        public Void call() throws Exception {
            // Runs off the UI thread; it reads the cache file of whichever feed was current when
            // onPreExecute ran.
            storeData = fileHelper.read(filename, BaseUpdateEntriesAdapter.UpdatesData.class);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            // The list's last-refresh label comes from the cache file's modification time.
            updateEntriesListView.setRefreshTime(fileHelper.getFileLastModifiedTime(filename, true));
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            logger.e(e);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // onFinally runs after both success and exception. Cached entries are displayed
            // directly, with thumbnail loading set from the preferences and network state.
            if (!storeData.getUpdateEntries().isEmpty()) {
                updateEntriesAdapter.setUpdatesData(storeData);
                noUpdateHint.setVisibility(View.GONE);
                updateEntriesAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
                updateEntriesAdapter.notifyDataSetChanged();
                updateEntriesListView.resetAutoLoadMoreState();
                // Load-more is enabled only when the cached data carries a max action time to page
                // back from.
                updateEntriesListView.enableLoadMore(storeData.getMaxActionTimeInMs() != null);
            } else {
                // With nothing cached, the list shows its loading state and the current feed's
                // task does a full RELOAD.
                updateEntriesListView.showLoadingState();
                getCurrentLoadUpdateTask().execute(LoadMode.RELOAD);
            }
        }
    }

    @Override
    public void clickOnComment(View view) {
        // A new handler is built per click. Its callback is bound to the current feed's cache
        // file, so comment changes are written to the feed being shown.
        commentHandler = new CommentHandler(getActivity(), userService, loadUserDetailInfoTask,
                new ChangeCommentUpdatesCallback(fileHelper, updateEntriesAdapter, getCurrentLoadUpdateTask().getFilename()));
        commentHandler.clickOnComment(view);
    }

    public void enableDiscussGroup() {
        // Before the view exists, the discussion menu is instead shown by onViewCreated, which
        // checks the activity's flag itself.
        if (viewCreated) {
            discussMenu.setVisibility(View.VISIBLE);
        }
    }
}
