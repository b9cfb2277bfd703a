/*
 * User profile screen built on BaseUserActivity, supplying its header, top bar, adapter and
 * comment handler. Viewing another user adds a private-message button. Pressing back with no
 * MainActivity registered launches MainActivity first. The adapter's display options come from
 * application meta-data flags.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.UserListViewHeader;

public class UserActivity extends BaseUserActivity {
    @Inject
    private TopBar topBar;
    @Inject
    private ActivityService activityService;
    @Inject
    private ApplicationInfoService applicationInfoService;

    @Override
    protected UserListViewHeader createHeaderView() {
        return new UserListViewHeader(this, imageLoader.skinMode());
    }

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.user_activity_title));
        // The message button appears only on profiles other than the logged-in user's, and it
        // opens a conversation keyed by screenName.
        if (!isLoginUser()) {
            topBar.addRightButton(R.drawable.ic_private_message, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(UserActivity.this, MessageDetailActivity.class);
                    intent.putExtra("screenName", screenName);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void updateNotificationCount() {
        // Marks RESULT_OK for the caller instead of updating a count on this screen.
        this.setResult(Activity.RESULT_OK);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // When no MainActivity is registered, one is started; the key event still goes on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && activityService.getMainActivity() == null) {
            MainActivity.startFrom(this);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected UpdateEntriesAdapter createUpdateEntriesAdapter() {
        final UpdateEntriesAdapter updateEntriesAdapter = new UpdateEntriesAdapter(this, imageLoader);
        final Bundle metaData = applicationInfoService.getMetaData();
        // The meta-data comes from ApplicationInfoService; a missing key reads as false through
        // Bundle.getBoolean.
        updateEntriesAdapter.setHideDisplayTime(metaData.getBoolean(AppConstants.META_QUALETO_HIDE_DISPLAY_TIME));
        updateEntriesAdapter.setHideSourceSite(metaData.getBoolean(AppConstants.META_QUALETO_HIDE_SOURCE_SITE));
        return updateEntriesAdapter;
    }

    @Override
    protected CommentHandler getCommentHandler() {
        // The callback receives the file helper, the current adapter and loadUserUpdatesTask's
        // filename, so it must be built after both exist.
        return new CommentHandler(this, userService, loadLoginUserDetailInfo, new ChangeCommentUpdatesCallback(
                fileHelper, updateEntriesAdapter, loadUserUpdatesTask.getFilename()));
    }

    public static void startFrom(final Activity activity, final String screenName) {
        // Starts the user component from its URI resource with an UPDATE-type bundle; the request
        // code resource is cast to short.
        Utils.startActivityForResult(activity, R.string.uri_user_component, createBundle(screenName,
                UserUpdateType.UPDATE), (short) R.id.request_code_user_activity);
    }
}
