/*
 * Shows a list of one user's update entries for subclasses that provide the layout, top bar and
 * adapter. A subclass calls onLaunch, which reads the screen name and update type from the launch
 * extras or saved state and falls back to the logged-in user's screen name. It then wires the list
 * and adapter and creates one LoadUserUpdatesTask that serves both pull-to-refresh and load-more.
 * For the logged-in user the entries cached in the task's file are shown first, and the network is
 * only hit when that cache holds no entries. onSaveInstanceState writes the same two keys back, so
 * a recreated activity reads the same values.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.LoadUserUpdatesTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

import roboguice.util.SafeAsyncTask;

public abstract class BaseUserUpdatesActivity extends LoginAccessActivity {
    private static final String EXTRA_SCREEN_NAME = "screenName";
    private static final String EXTRA_USER_UPDATE_TYPE = "userUpdateType";

    private static final Logger logger = new Logger(BaseUserUpdatesActivity.class);

    @Inject
    private ActivityService activityService;

    @Inject
    protected FileHelper fileHelper;

    @Inject
    private NetworkHelper networkHelper;

    @Inject
    private ContextToast contextToast;

    @Inject
    private ArticlePageFactory articlePageFactory;

    @Inject
    protected LoadUserDetailInfoTask loadLoginUserDetailInfo;

    protected String screenName;
    private UserUpdateType userUpdateType;

    protected BaseUpdateEntriesAdapter updateEntriesAdapter;
    protected XListView updateListView;
    protected LoadUserUpdatesTask loadUserUpdatesTask;

    /**
     * The order matters: the layout must be set before initViews looks up the list, initViews must
     * assign updateListView before the adapter is attached, and the adapter must exist before the
     * task's onSuccess can reattach it.
     */
    protected void onLaunch(Bundle savedInstanceState, int viewResId) {
        setContentView(viewResId);

        Bundle extras = getExtras(savedInstanceState);

        screenName = extras.getString(EXTRA_SCREEN_NAME);
        // With no screen name passed, the screen shows the logged-in user, so isLoginUser is then
        // true.
        if (screenName == null)
            screenName = userService.getLoginUserInfo().getUser().getScreenName();
        userUpdateType = (UserUpdateType) extras.getSerializable(EXTRA_USER_UPDATE_TYPE);

        activityService.add(this, false);

        initViews();

        updateEntriesAdapter = createUpdateEntriesAdapter();
        updateListView.setAdapter(updateEntriesAdapter);

        // The anonymous subclass reattaches the adapter after a load finishes, but only for loads
        // other than LOADMORE, so load-more results keep the current attachment.
        loadUserUpdatesTask = new LoadUserUpdatesTask(this, updateListView, isLoginUser(), screenName, userUpdateType) {
            @Override
            protected void onSuccess(final JsonNode result)
                    throws Exception {
                super.onSuccess(result);
                if (loadMode != LoadMode.LOADMORE) {
                    BaseUserUpdatesActivity.this.updateListView.setAdapter(updateEntriesAdapter);
                }
            }
        };
        updateListView.showLoadingState();
        if (isLoginUser()) {
            // The cached entries are read off the main thread, and the view updates happen in
            // onSuccess.
            new SafeAsyncTask<BaseUpdateEntriesAdapter.UpdatesData>() {
                @Override
                public BaseUpdateEntriesAdapter.UpdatesData call() throws Exception {
                    return fileHelper.read(loadUserUpdatesTask.getFilename(), BaseUpdateEntriesAdapter.UpdatesData.class);
                }

                @Override
                protected void onSuccess(BaseUpdateEntriesAdapter.UpdatesData updatesData)
                        throws Exception {
                    // An empty cache counts as no cache, so a network REFRESH takes over and its
                    // result fills the list instead.
                    if (updatesData.getUpdateEntries().isEmpty()) {
                        loadUserUpdatesTask.execute(LoadMode.REFRESH);
                        return;
                    }
                    // The thumbnail policy is set before the data and before notifyDataSetChanged,
                    // so the first draw of the cached rows already uses it.
                    updateEntriesAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
                    updateListView.setRefreshTime(fileHelper.getFileLastModifiedTime(loadUserUpdatesTask.getFilename(), true));
                    updateEntriesAdapter.setUpdatesData(updatesData);
                    updateEntriesAdapter.notifyDataSetChanged();
                    // Load-more is only offered when the cached data carries a max action time,
                    // the point from which older entries can be requested.
                    updateListView.enableLoadMore(updatesData.getMaxActionTimeInMs() != null);
                    updateListView.onRefreshComplete();
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    logger.e(e);
                    contextToast.show(R.string.toast_load_error, android.widget.Toast.LENGTH_SHORT);
                }
            }.execute();
        }
        else {
            // Other users have no local cache, so their updates always come straight from the
            // network.
            loadUserUpdatesTask.execute(LoadMode.REFRESH);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same keys as the launch extras, so getExtras after recreation finds the values where
        // onLaunch looks for them.
        outState.putString(EXTRA_SCREEN_NAME, screenName);
        outState.putSerializable(EXTRA_USER_UPDATE_TYPE, userUpdateType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        activityService.remove(this);
        super.onDestroy();
    }

    public abstract void clickOnUser(View view);

    @Override
    public void updateSkins(SkinMode skinMode) {
        Utils.updateViewBackgroundResource(findViewById(R.id.container), R.color.list_bg_color, R.color.color_6,
                skinMode);
        updateListView.updateSkins(skinMode);
        updateEntriesAdapter.notifyDataSetChanged();
    }

    protected void initViews() {
        initTopBar();

        updateListView = (XListView) findViewById(R.id.user_updates);
        updateListView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPage();
            }
        });
        updateListView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The same task instance is reused and only the mode tells it to append instead of
                // replace.
                loadUserUpdatesTask.execute(LoadMode.LOADMORE);
            }
        });
    }

    protected void refreshPage() {
        loadUserUpdatesTask.execute(LoadMode.REFRESH);
    }

    protected abstract void initTopBar();

    protected abstract BaseUpdateEntriesAdapter createUpdateEntriesAdapter();

    /**
     * Requires screenName to be set, so it must not run before onLaunch has read or defaulted it.
     */
    protected boolean isLoginUser() {
        return screenName.equals(userService.getLoginUserInfo().getUser().getScreenName());
    }

    /**
     * The clicked view's tag must hold the row position as an Integer, which selects the entry
     * whose item becomes the article.
     */
    public void viewFullArticle(View view) {
        ArticleInfo articleInfo = new ArticleInfo(updateEntriesAdapter.getItem((Integer) view.getTag()).getItem());
        // The article page is loaded before the article screen starts, and the intent is built
        // from the root activity rather than from this one.
        articlePageFactory.get().load(articleInfo);
        
        Intent intent = BaseArticleActivity.createDefaultIntent(activityService.getRootActivity(), articleInfo);
        startActivity(intent);
    }

    /**
     * The update type supplies the URI, so each type can open its own screen while sharing the
     * same bundle.
     */
    protected static void startFrom(Context context, String screenName, UserUpdateType userUpdateType) {
        Utils.startActivity(context, userUpdateType.getUri(), createBundle(screenName, userUpdateType));
    }

    public static Bundle createBundle(String screenName, UserUpdateType userUpdateType) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SCREEN_NAME, screenName);
        bundle.putSerializable(EXTRA_USER_UPDATE_TYPE, userUpdateType);
        return bundle;
    }
}
