/*
 * Comment compose screen built on BaseCommentActivity. It sets the top bar title from the reply
 * target and wires the publish button and its enabled state. A sync check box mirrors the server's
 * "setting/sync/comment" flag. When the edit layout starts, user detail is loaded, and the flag is
 * fetched only if some app user name is bound; otherwise the box is cleared. A click rechecks SINA
 * or QQ binding, posts the requested state and reverts it on failure. weiboSyncStat is the state
 * shared between the box and the tasks.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_comment)
public class CommentActivity extends BaseCommentActivity {

    @InjectView(R.id.layout_edit_container)
    private LinearLayout layoutEditContainer;
    @Inject
    private TopBar topBar;
    @InjectView(R.id.sync_check_box)
    private CheckBox syncCheck;

    @Override
    protected void initTopBar(String replyToWeiboScreenName, String repliedUserScreenName) {
        // Repost wins over reply. (null, null) gives the comment title, and (null, name) gives
        // reply_to formatted with name. A non-null first argument gives the repost title whatever
        // the second is.
        if (replyToWeiboScreenName == null) {
            if (repliedUserScreenName == null) {
                topBar.setTitle(getString(R.string.comment));
            } else {
                topBar.setTitle(getString(R.string.reply_to, repliedUserScreenName));
            }
        } else {
            topBar.setTitle(getString(R.string.menu_item_name_repost));
        }
        topBar.addRightButton(getString(R.string.publish), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickOnPublish();
            }
        });
    }

    @Override
    protected void updateBtnState(boolean enabled) {
        topBar.getRightTextButton().setEnabled(enabled);
    }

    @Override
    protected void initEditLayout() {
        super.initEditLayout();

        loadUserDetailInfoTask.execute(this, true, new LoadUserDetailInfoTask.LoadCallback() {

            @Override
            protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                // 没有绑定微博，默认就是不同步的
                if (userDetailInfo.getUserDetail().getAppUserNames().size() != 0) {
                    // Any bound app counts here, while the click handler below requires SINA or QQ
                    // specifically.
                    new LoadCommentSyncSettingTask(getApplicationContext()).execute();
                } else {
                    syncCheck.setChecked(false);
                }
            }
        });
        // A CheckBox toggles before its click listener runs, so isChecked here is the state the
        // user asked for.
        syncCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                loadUserDetailInfoTask.execute(CommentActivity.this, false, new LoadUserDetailInfoTask.LoadCallback() {

                    @Override
                    protected void onSuccess(final Context context,
                            UserDetailInfo userDetailInfo) {
                        final Map<MobileSocialConnectApp, String> bindNames = userDetailInfo
                                .getUserDetail().getAppUserNames();
                        if ((bindNames.containsKey(MobileSocialConnectApp.SINA) || bindNames
                                .containsKey(MobileSocialConnectApp.QQ))) {

                            weiboSyncStat = syncCheck.isChecked();
                            new UpdateCommentSyncSettingTask(getApplicationContext()).execute();
                        } else {
                            // With neither SINA nor QQ bound, toggling undoes the user's click
                            // before the toast is shown.
                            syncCheck.toggle();
                            ToastUtil.show(getApplicationContext(), R.string.toast_weibo_not_bind,
                                    Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        });
    }

    /**
     * The last requested or loaded sync state. UpdateCommentSyncSettingTask reads it in the
     * background and flips it back on failure.
     */
    private boolean weiboSyncStat;

    private class UpdateCommentSyncSettingTask extends QualetoAsyncTask<Void> {

        protected UpdateCommentSyncSettingTask(Context context) {
            super(context);
        }

        @Override
        public Void call() throws Exception {
            final Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("sync", weiboSyncStat);

            httpHelper.postNoResponse("setting/sync/comment", httpParams);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            syncCheck.setChecked(weiboSyncStat);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Reverts the request. If the user checked the box (true) and the post fails, the
            // state becomes false and the box is unchecked again.
            weiboSyncStat = !weiboSyncStat;
            syncCheck.setChecked(weiboSyncStat);
            super.onException(e);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ToastUtil.show(context, R.string.toast_sync_comment_setting_error, Toast.LENGTH_SHORT);
        }
    }

    private class LoadCommentSyncSettingTask extends QualetoAsyncTask<Boolean> {

        protected LoadCommentSyncSettingTask(Context context) {
            super(context);
        }

        @Override
        public Boolean call() throws Exception {
            // Returns the response's "syncComment" field as a Boolean.
            return httpHelper.get("setting/sync/comment", Collections.<String, Object> emptyMap(),
                    Boolean.class, "syncComment");
        }

        @Override
        protected void onSuccess(Boolean sync) throws Exception {
            syncCheck.setChecked(sync);
            weiboSyncStat = sync;
        }
    }

    /**
     * fromContext must be an Activity because it is cast to one. The request code is the id
     * truncated to short.
     */
    public static void startFrom(Context fromContext, String itemId) {
        Intent intent = new Intent(fromContext, CommentActivity.class);
        intent.putExtra("itemId", itemId);

        ((Activity) fromContext).startActivityForResult(intent, (short) R.id.request_code_comment_activity);
    }

    public static void startFrom(Context fromContext, String itemId, String replyTo,
            String repostComment, String replyToWeiboScreenName) {
        Intent intent = new Intent(fromContext, CommentActivity.class);
        intent.putExtra("itemId", itemId);
        // replyTo is added only when non-null, while the other extras are always put, null or not.
        if (replyTo != null) {
            intent.putExtra("replyTo", replyTo);
        }
        intent.putExtra("repostComment", repostComment);
        intent.putExtra("replyToWeiboScreenName",
                replyToWeiboScreenName);

        ((Activity) fromContext).startActivityForResult(intent, (short) R.id.request_code_comment_activity);
    }
}
