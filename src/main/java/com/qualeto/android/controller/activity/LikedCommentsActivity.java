/*
 * Fills in the screen-specific pieces of the liked-comments list: the entries adapter, the top bar
 * title and the comment handler. The list loading itself lives in the base activity.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.view.TopBar;

public class LikedCommentsActivity extends BaseLikedCommentsActivity {
    @Inject
    private ApplicationInfoService applicationInfoService;
    @Inject
    private TopBar topBar;

    @Override
    protected UpdateEntriesAdapter createUpdateEntriesAdapter() {
        UpdateEntriesAdapter updateEntriesAdapter = new UpdateEntriesAdapter(this, imageLoader);
        // The display options come from the app's metadata. Bundle.getBoolean returns false for a
        // missing key, so time and source site are shown unless the metadata sets these flags.
        Bundle metaData = applicationInfoService.getMetaData();
        updateEntriesAdapter.setHideDisplayTime(metaData.getBoolean(AppConstants.META_QUALETO_HIDE_DISPLAY_TIME));
        updateEntriesAdapter.setHideSourceSite(metaData.getBoolean(AppConstants.META_QUALETO_HIDE_SOURCE_SITE));
        return updateEntriesAdapter;
    }

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.liked_comments));
    }

    protected BaseCommentHandler getCommentHandler() {
        // The callback gets the adapter and the file name of the updates task, so comment changes
        // can update both the list and the stored updates. A new handler is built on each call.
        return new CommentHandler(this, userService, loadLoginUserDetailInfo, new ChangeCommentUpdatesCallback(fileHelper, updateEntriesAdapter, loadUserUpdatesTask.getFilename()));
    }
}
