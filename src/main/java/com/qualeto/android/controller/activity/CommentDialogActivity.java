/*
 * Dialog-style comment screen on BaseCommentDialogActivity. It sets a fixed title and supplies a
 * CommentHandler built from the given activity, user service and load task.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.TopBar;

public class CommentDialogActivity extends BaseCommentDialogActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.comment_dialog));
    }

    @Override
    protected BaseCommentHandler createCommentHandler(Activity context, UserService userService,
            LoadUserDetailInfoTask loadLoginUserDetailInfo) {
        // The handler also receives this activity as its last argument.
        return new CommentHandler(context, userService, loadLoginUserDetailInfo,
                CommentDialogActivity.this);
    }

}
