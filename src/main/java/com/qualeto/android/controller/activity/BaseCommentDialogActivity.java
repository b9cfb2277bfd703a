/*
 * Shows the thread around one comment. On accessible create, it reads commentId, sets the layout
 * and top bar, and starts LoadDialogTask, which fetches "comment/dialog/{commentId}" and installs
 * a fresh adapter. The comment button delegates to a subclass-made handler, which reports likes
 * and deletions back through the callback methods. A RESULT_OK from a child activity appends a
 * locally built row and scrolls to it. Likes are applied in place, while a deletion reloads the
 * whole list.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.adapter.CommentDialogAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang.BooleanUtils;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseCommentDialogActivity extends LoginAccessActivity implements BaseCommentHandler.CommentOperationCallback {
    private static final String EXTRA_COMMENT_ID = "commentId";

    @Inject
    protected UserService userService;

    @Inject
    protected LoadUserDetailInfoTask loadUserDetailInfoTask;

    private String commentId;

    private ListView messageDetailList;

    private BaseCommentHandler commentHandler;

    /**
     * Null until the first LoadDialogTask succeeds, and replaced on every reload; onActivityResult
     * and onCommentLiked both use it.
     */
    protected CommentDialogAdapter adapter;

    @Override
    protected void onAccessibleCreate(final Bundle savedInstanceState) {
        Bundle extras = getExtras(savedInstanceState);
        commentId = extras.getString(EXTRA_COMMENT_ID);

        setContentView(R.layout.activity_comment_dialog);
        messageDetailList = (ListView) findViewById(R.id.comment_list);
        initTopBar();
        // Loads asynchronously; the list stays empty until onSuccess sets the adapter.
        new LoadDialogTask(this).execute();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString(EXTRA_COMMENT_ID, commentId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is appended, whatever the requestCode. The row uses the "commentId" and
        // "comment" extras, the logged-in user as author, Utils.now(), a like count of 0 and not
        // liked.
        if (resultCode == RESULT_OK) {
            adapter.add(
                new MobileCommentDetail(new MobileComment(
                    data.getStringExtra("commentId"),
                    userService.getLoginUserInfo().getUser(),
                    null,
                    data.getStringExtra("comment"),
                    Utils.now(),
                    null),
                    0L,
                    false));
            // Scrolls to the appended row, the last index (count - 1).
            messageDetailList.setSelection(adapter.getCount() - 1);
        }
    }

    protected abstract void initTopBar();

    public void clickOnComment(final View view) {
        // The handler is created once on first click and reused afterwards.
        if (commentHandler == null) {
            commentHandler = createCommentHandler(this, userService, loadUserDetailInfoTask);
        }
        commentHandler.clickOnComment(view, imageLoader.skinMode());
    }

    protected abstract BaseCommentHandler createCommentHandler(final Activity activity, final UserService userService, LoadUserDetailInfoTask loadUserDetailInfoTask);

    @Override
    public void onCommentLiked(final MobileCommentDetail commentDetail) {
        commentDetail.setLikedByLogin(!commentDetail.isLikedByLogin());
        // Toggles first, then adjusts the count by the new state; for example, an unliked comment
        // with 3 likes becomes liked with 4.
        commentDetail.setLikeCount(commentDetail.getLikeCount() + BooleanUtils.toInteger(commentDetail.isLikedByLogin(), 1, -1));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCommentDeleted(final String commentId) {
        // Reloads from the server rather than removing the row locally; this also drops rows that
        // were only appended locally.
        new LoadDialogTask(this).execute();
    }

    public class LoadDialogTask extends ProgressAsyncTask<ArrayList<MobileCommentDetail>> {

        @Inject
        private HttpHelper httpHelper;

        public LoadDialogTask(final Context context) {
            super(context);
        }

        @Override
        public ArrayList<MobileCommentDetail> call() throws Exception {
            // A GET with no query params, decoding into a list via the TypeReference and passing
            // "commentDetails" alongside it.
            return httpHelper.get(
                    "comment/dialog/" + commentId,
                    Collections.<String, Object>emptyMap(),
                    new TypeReference<ArrayList<MobileCommentDetail>>() {
                    },
                    "commentDetails");
        }

        @Override
        protected void onSuccess(final ArrayList<MobileCommentDetail> messageDetails) throws Exception {
            // Each load builds a new adapter, so earlier local changes are replaced by the server
            // list.
            adapter = new CommentDialogAdapter(context, messageDetails, userService.getLoginUserInfo().getUser());
            messageDetailList.setAdapter(adapter);
        }

        @Override
        protected void processOwnException(final Exception e) throws RuntimeException {
            // On failure only a toast is shown, and any existing adapter stays in place.
            ToastUtil.show(context, R.string.toast_load_comment_dialog_list_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void updateSkins(final SkinMode skinMode) {
        // Uses the same background whatever skinMode is passed.
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
    }

    public void clickOnUser(final View view) {
        // The row view's tag holds the screen name, and a null tag does nothing.
        String screenName = (String) view.getTag();
        if (screenName != null) {
            BaseUserActivity.startFrom(this, screenName);
        }
    }
}
