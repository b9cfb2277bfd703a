/*
 * Shows a user's page with a list header that subclasses supply through createHeaderView. On
 * create it loads the page user's detail info and renders it into that header, and a refresh or a
 * return from account settings loads it again. Header clicks either open account settings (own
 * page) or send a follow/unfollow request (another user's page), or open like, relation,
 * liked-comment, web and comment screens. The pageUserDetailInfo field is filled only by the load
 * callback and is read by the follow toggle and relation navigation. listViewHeader is assigned in
 * initViews and dereferenced by updateSkins, onResume and the load callback.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.BaseUserListViewHeader;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseUserActivity extends BaseUserUpdatesActivity {

    @Inject
    protected DisplayMetrics displayMetrics;

    @Inject
    protected HttpHelper httpHelper;

    @Inject
    private LoadUserDetailInfoTask loadPageUserDetailInfoTask;
    @Inject
    private JacksonMapper jacksonMapper;

    private BaseUserListViewHeader listViewHeader;

    protected UserDetailInfo pageUserDetailInfo;

    protected BaseCommentHandler commentHandler;

    @Override
    protected void onAccessibleCreate(Bundle savedInstanceState) {
        onLaunch(savedInstanceState, R.layout.activity_user_updates);

        // A forced update is requested only for another user's page; the logged-in user's own page
        // passes forceUpdate false.
        loadPageUserDetailInfo(!isLoginUser());

    }

    private void loadPageUserDetailInfo(boolean forceUpdate) {
        // The callback stores the result in pageUserDetailInfo before rendering, so later follow
        // toggles and relation clicks use the latest loaded data.
        loadPageUserDetailInfoTask.execute(this, screenName, forceUpdate, new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                pageUserDetailInfo = userDetailInfo;
                // The last displayUserInfo argument is true only on the own page; other users'
                // pages also run the initNotOwnPageViews hook, which is empty here.
                if (isLoginUser()) {
                    listViewHeader.displayUserInfo(context, imageLoader, userDetailInfo, true);
                } else {
                    listViewHeader.displayUserInfo(context, imageLoader, userDetailInfo, false);
                    initNotOwnPageViews(userDetailInfo);
                }
            }
        }, false);
    }
    
    @Override
    public void updateSkins(SkinMode skinMode) {
        // The header is reskinned before the superclass handles the rest of the screen.
        listViewHeader.updateSkins(skinMode);
        super.updateSkins(skinMode);
    }

    @Override
    protected void onResume() {
        // Only the own page shows the unread follow badge, so other pages skip the count update.
        if (isLoginUser()) {
            updateNewFollowNotificationCount();
        }
        super.onResume();
    }

    protected void updateNewFollowNotificationCount() {
        int numFollowNotification = ((AbstractMainApplication) getApplication()).getUnreadNotificationCount()
                .getNumFollowNotification();
        // With unread follows, the badge's right margin becomes 5/16 of the screen width,
        // multiplied before the integer division: 1080 px wide gives 1080*5/16 = 337 px.
        if (numFollowNotification != 0) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) listViewHeader.getFollowNotificationCountView()
                    .getLayoutParams();
            lp.rightMargin = displayMetrics.widthPixels * 5 / 16;
        }
        // Runs for a zero count as well, so the badge view is updated either way.
        Utils.setViewNum(listViewHeader.getFollowNotificationCountView(), numFollowNotification);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return carrying the account-settings request code, which clickOnButton
        // uses, reloads the page info with forceUpdate true.
        if (resultCode == RESULT_OK) {
            if (requestCode == R.id.request_code_account_setting_activity) {
                loadPageUserDetailInfo(true);
            }
        }
        
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Runs after super.initViews(); this is the only place listViewHeader is assigned.
        listViewHeader = createHeaderView();
        updateListView.addHeaderView(listViewHeader);
    }

    protected abstract void updateNotificationCount();

    protected abstract BaseUserListViewHeader createHeaderView();

    @Override
    protected void refreshPage() {
        // A page refresh also forces a reload of the header's detail info.
        loadPageUserDetailInfo(true);
        super.refreshPage();
    }

    public void clickOnButton(View view) {
        if (isLoginUser()) {
            Utils.startActivityForResult(this, R.string.uri_account_setting_component, null,
                    R.id.request_code_account_setting_activity);
        } else {
            new QualetoAsyncTask<Void>(this) {

                @Override
                public Void call() throws Exception {
                    // The page user's name goes in parameter "u", and the current following flag
                    // picks the delete or add endpoint; this dereferences pageUserDetailInfo, so a
                    // load must have succeeded first.
                    Map<String, Object> httpParams = new HashMap<String, Object>();
                    httpParams.put("u", pageUserDetailInfo.getUser().getName());
                    if (pageUserDetailInfo.getFollowing()) {
                        httpHelper.post("user/follow/delete", httpParams);
                    } else {
                        httpHelper.post("user/follow/add", httpParams);
                    }
                    return null;
                }

                @Override
                protected void onSuccess(Void t) throws Exception {
                    // After the post succeeds, the local flag is flipped and the button updated
                    // right away, then the detail info is reloaded from the server with
                    // forceUpdate true.
                    pageUserDetailInfo.setFollowing(!pageUserDetailInfo.getFollowing());
                    listViewHeader.updateRelationButton(pageUserDetailInfo.getFollowing());
                    loadPageUserDetailInfo(true);
                }
            }.execute();
        }
    }

    public void clickOnNumLike(View view) {
        BaseUserLikeItemsActivity.startFrom(this, screenName);
    }

    public void clickOnNumFollowings(View view) {
        startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType.FOLLOWINGS);
    }

    public void clickOnNumFans(View view) {
        startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType.FANS);

        if (isLoginUser()) {
            // 清空个人关注未读消息
            ((AbstractMainApplication) getApplication()).getUnreadNotificationCount().setNumFollowNotification(0);
            // The counter is zeroed after the relation screen is started, then the subclass hook
            // redraws the notification count.
            updateNotificationCount();
        }
    }

    public void clickOnLikedComments(View view) {
        BaseLikedCommentsActivity.startFrom(this, screenName);
    }

    private void startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType userPageRelationType) {
        // Does nothing until a load has succeeded, because the user name comes from
        // pageUserDetailInfo.
        if (pageUserDetailInfo != null) {
            String userName = pageUserDetailInfo.getUser().getName();
            Bundle bundle = new Bundle();
            bundle.putString(BaseUserRelationActicity.EXTRA_USER_NAME, userName);
            bundle.putSerializable(BaseUserRelationActicity.EXTRA_USER_PAGE_RELATION_TYPE, userPageRelationType);
            Utils.startActivity(this, R.string.uri_user_relation_component, bundle);
        }
    }

    @Override
    public void clickOnUser(View view) {
    }

    public void clickGoToWeibo(View view) {
            BaseWebViewActivity.startFrom(this, (String)view.getTag(R.id.user_info_tag), (String)view.getTag());

    }

    public static void startFrom(Context context, String screenName) {
        // Opens a user page in the default UserUpdateType.UPDATE mode through the three-argument
        // startFrom.
        BaseUserActivity.startFrom(context, screenName, UserUpdateType.UPDATE);
    }

    public static Bundle createBundle(String screenName) {
        return createBundle(screenName, UserUpdateType.UPDATE);
    }

    protected void initNotOwnPageViews(UserDetailInfo userDetailInfo) {
    };

    public void clickOnComment(View view) {
        // The handler is created once from the subclass and reused on every later comment click.
        if (commentHandler == null) {
            commentHandler = getCommentHandler();
        }
        commentHandler.clickOnComment(view, imageLoader.skinMode());
    }

    protected abstract BaseCommentHandler getCommentHandler();
}
