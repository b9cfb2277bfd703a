/*
 * Composing screen for a comment or reply on an item. If no user is logged in, it opens the login
 * flow and closes. Otherwise it reads the item id, replied comment id, screen names and repost
 * text from the extras or saved state, then builds the top bar and the edit box. Each text change
 * refreshes the remaining-length counter and the button state. Publishing checks the length, loads
 * the user's detail info, may show a first-comment prompt, and then posts through AddCommentTask,
 * which returns the new comment to the caller and finishes. Subclasses supply initTopBar and
 * updateBtnState.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseCommentActivity extends EditActivity {
    /**
     * These keys are used both to read the launch extras and to write the saved-state bundle in
     * onSaveInstanceState, so both paths restore the same fields.
     */
    private static final String EXTRA_ITEM_ID = "itemId";
    private static final String EXTRA_REPLIED_COMMENT_ID = "rcid";
    private static final String EXTRA_REPLIED_USER_SCREEN_NAME = "replyTo";
    private static final String EXTRA_REPOST_COMMENT = "repostComment";
    private static final String EXTRA_REPLY_TO_WEIBO_SCREEN_NAME = "replyToWeiboScreenName";

    @Inject
    protected HttpHelper httpHelper;

    @Inject
    protected UserService userService;

    @Inject
    protected LoadUserDetailInfoTask loadUserDetailInfoTask;

    private String itemId;
    private String repliedCommentId;
    private String repliedUserScreenName;
    private String repostComment;
    private String replyToWeiboScreenName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, onCreate stops here, so the fields stay null and initEditLayout
        // never runs.
        if (!userService.isLoggedIn()) {
            BaseLoginActivity.startWithNext(this);
            finish();
        } else {
            Bundle extras = getExtras(savedInstanceState);
            // Any of these may be null: a null repliedUserScreenName means no "@name:" prefix, and
            // a null repostComment leaves the box empty with a hint.
            itemId = extras.getString(EXTRA_ITEM_ID);
            repliedCommentId = extras.getString(EXTRA_REPLIED_COMMENT_ID);
            repliedUserScreenName = extras.getString(EXTRA_REPLIED_USER_SCREEN_NAME);
            repostComment = extras.getString(EXTRA_REPOST_COMMENT);
            replyToWeiboScreenName = extras.getString(EXTRA_REPLY_TO_WEIBO_SCREEN_NAME);

            // The fields must be set before this, because initEditLayout reads repostComment and
            // replyToWeiboScreenName.
            initTopBar(replyToWeiboScreenName, repliedUserScreenName);
            initEditLayout();

            // Syncs the counter and button once for the current text, since an empty box with only
            // a hint never fires the watcher.
            updateCommentState(editBox.getText().toString());
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saves the reply target so a recreated activity posts to the same item and comment.
        outState.putString(EXTRA_ITEM_ID, itemId);
        outState.putString(EXTRA_REPLIED_COMMENT_ID, repliedCommentId);
        outState.putString(EXTRA_REPLIED_USER_SCREEN_NAME, repliedUserScreenName);
        outState.putString(EXTRA_REPOST_COMMENT, repostComment);
        outState.putString(EXTRA_REPLY_TO_WEIBO_SCREEN_NAME, replyToWeiboScreenName);
        super.onSaveInstanceState(outState);
    }

    protected abstract void initTopBar(final String replyToWeiboScreenName, final String repliedUserScreenName);

    protected void clickOnPublish() {
        // Measures the completed comment, prefix included; for example, with repliedUserScreenName
        // "bob" and input "hi", the measured text is "@bob:hi".
        int length = Utils.getDisplayLength(completeComment(editBox.getText().toString()));
        if (length > Constants.CONTENT_MAX_LENGTH) {
            ToastUtil.show(getApplicationContext(),
                    String.format(getString(R.string.toast_comment_text_limit), Constants.CONTENT_MAX_LENGTH),
                    Toast.LENGTH_SHORT);
        } else {
            loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {

                @Override
                protected void onSuccess(final Context context, final UserDetailInfo userDetailInfo) {
                    // On a first comment, the post waits for button 1 of the dialog, and that
                    // click also runs AddPromptTask with FIRST_COMMENT, the value this check looks
                    // for.
                    if (!userDetailInfo.getPrompts().contains(MobilePrompt.FIRST_COMMENT)) {
                        new UserPromptDialogBuilder(context, R.string.first_action_hint_like_comment) {

                            @Override
                            public void onClickButton1() {
                                new AddCommentTask(context).execute();
                                new AddPromptTask(context).execute(MobilePrompt.FIRST_COMMENT);
                            }
                        }.show();
                    } else {
                        new AddCommentTask(context).execute();
                    }
                }
            });
        }
    }

    /**
     * Posts the comment under a progress message and, on success, hands the result back to the
     * launching activity.
     */
    private class AddCommentTask extends ProgressWithLoginAccessTask<JsonNode> {

        protected AddCommentTask(final Context context) {
            super(context, R.string.progressing_text_comment);
        }

        @Override
        public JsonNode call() throws Exception {
            // The params are built when the task runs, so they reflect the edit box text at that
            // moment.
            return httpHelper.post("comment/add", createPostCommentParams());
        }

        @Override
        protected void onSuccess(final JsonNode jsonNode) throws Exception {
            ToastUtil.show(BaseCommentActivity.this, R.string.toast_comment_succeed, Toast.LENGTH_SHORT);
            Intent intent = new Intent();
            // The response must carry a text "commentId";
            // BaseCommentDialogActivity.onActivityResult reads this and the "comment" extra to
            // append the new row.
            intent.putExtra("commentId", jsonNode.get("commentId").getTextValue());
            intent.putExtra("comment", completeComment(editBox.getText().toString()));
            intent.putExtra("rcid", repliedCommentId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        @Override
        protected void processOwnException(final Exception e) throws RuntimeException {
            // Only a toast is shown; the activity stays open, so the typed text is kept for a
            // retry.
            ToastUtil.show(context,
                    R.string.toast_comment_error,
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void initEditLayout() {
        super.initEditLayout();
        // Recomputes the counter and button state after every edit, including the setText below.
        editBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                //nothing
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                //nothing
            }

            @Override
            public void afterTextChanged(final Editable s) {
                updateCommentState(editBox.getText().toString());
            }
        });
        if (repostComment == null) {
            editBox.setHint(R.string.comment_edit_hint);
        } else {
            // Prefills the repost chain; for example, name "ann" and repost "nice" give
            // "//@ann:nice".
            String comment = "//@" + replyToWeiboScreenName + ":" + repostComment;
            editBox.setText(comment);
        }
    }


    private void updateCommentState(final String input) {
        delete.setText(String.valueOf(
                Constants.CONTENT_MAX_LENGTH - Utils.getDisplayLength(completeComment(input))));
        updateBtnState(input.length() > 0);
    }

    protected abstract void updateBtnState(boolean hasInput);

    /**
     * "c" carries the prefixed comment; "rcid" is null for a top-level comment.
     */
    protected Map<String, Object> createPostCommentParams() {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", itemId);
        httpParams.put("c", completeComment(editBox.getText().toString()));
        httpParams.put("rcid", repliedCommentId);
        return httpParams;
    }

    private String completeComment(final String input) {
        // Prepends "@" + repliedUserScreenName + ":" only when replying to a user; otherwise the
        // input is returned unchanged.
        return (repliedUserScreenName == null ? "" : "@" + repliedUserScreenName + ":") + input;
    }

    public void showAtUserListPage(final View view) {
        // Opens the at-user list under its own request code; this class does not handle that
        // result.
        Utils.startActivityForResult(this, R.string.uri_at_user_list_component, null, R.id.request_code_at_user_list_activity);
    }
}
