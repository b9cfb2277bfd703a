/*
 * Handles taps on comments in a list. It works out whether a comment is the logged-in user's own,
 * another user's or anonymous, asks the subclass for a menu of actions and shows it, then
 * dispatches the chosen item to tasks or screens. Likes go through a one-time hint dialog unless
 * the user has already seen it. Successful deletes and likes are reported through
 * CommentOperationCallback.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.DeleteCommentTask;
import com.qualeto.android.controller.task.LikeCommentTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.List;

public abstract class BaseCommentHandler {

	protected Activity activity;
	private UserService userService;
	private LoadUserDetailInfoTask loadLoginUserDetailInfo;
	private CommentOperationCallback commentOperationCallback;

	public BaseCommentHandler(Activity activity, UserService userService,
			LoadUserDetailInfoTask loadLoginUserDetailInfo,
			CommentOperationCallback commentOperationCallback) {
		this.activity = activity;
		this.userService = userService;
		this.loadLoginUserDetailInfo = loadLoginUserDetailInfo;
		this.commentOperationCallback = commentOperationCallback;
	}

	public void clickOnComment(View view, SkinMode skinMode) {
		// The view's tag must hold this comment's MobileCommentDetail, or the cast fails.
		MobileCommentDetail detail = (MobileCommentDetail) view.getTag();
		String commentScreenName = detail.getComment().getUser().getScreenName();
		boolean isAnonymousUserComment = commentScreenName == null;
		// When logged out, both flags are false. An anonymous comment seen by a logged-in user has
		// a null screen name, so it counts as an other-user comment as well as anonymous.
		boolean isLoginUserComment = userService.isLoggedIn()
				&& userService.getLoginUserInfo().getUser().getScreenName().equals(commentScreenName);
		boolean isOtherUserComment = userService.isLoggedIn()
				&& !userService.getLoginUserInfo().getUser().getScreenName().equals(commentScreenName);
		
		List<Integer> menuResIds = createMenuResIds(isLoginUserComment,
				isOtherUserComment, detail);

		// Worked cases: an anonymous comment gives the anonymous_user string, another user's
		// comment gives that screen name, and the user's own comment leaves null.
		String displayName = null;
		if (isAnonymousUserComment) {
			displayName = activity.getResources().getString(R.string.anonymous_user);
		} else if (!isLoginUserComment) {
			displayName = commentScreenName;
		}

		showPopupMenu(menuResIds, detail, displayName, skinMode, view);
	}

	public void clickOnLike(MobileCommentDetail detail) {
		String commentScreenName = detail.getComment().getUser().getScreenName();
		// Assumes a logged-in user; a like on the user's own comment is ignored without notice.
		if (!userService.getLoginUserInfo().getUser().getScreenName().equals(commentScreenName)) {
			likeComment(detail);
		}
	}

	/**
	 * tag is compared against menu-item string resource ids; an unmatched value does nothing.
	 */
	protected void selectMenuItem(int tag, final MobileCommentDetail detail,
			String displayName) {
		MobileComment comment = detail.getComment();

		if (tag == R.string.menu_item_name_delete_comment) {
			new DeleteCommentTask(activity) {
				@Override
				protected void onSuccess(Void t) throws Exception {
					super.onSuccess(t);
					commentOperationCallback.onCommentDeleted(getCommentId());
				}
			}.execute(comment.getId());
		} else if (tag == R.string.menu_item_name_reply) {
			Bundle bundle = new Bundle();
			bundle.putString("itemId", comment.getItem().getId());
			bundle.putString("rcid", comment.getId());
			// displayName is null when replying to one's own comment.
			bundle.putString("replyTo", displayName);
			// The cast to short keeps only the low 16 bits of the id resource value.
			Utils.startActivityForResult(activity,
					R.string.uri_comment_component, bundle,
					(short) R.id.request_code_comment_activity);
		}  else if (tag == R.string.menu_item_name_like_comment) {
			likeComment(detail);
		} else if (tag == R.string.menu_item_name_dislike_comment) {
			// Like and dislike both run LikeCommentTask. The dislike path skips the first-time
			// hint, and the task gets detail.isLikedByLogin as its second argument.
			executeLikeCommentTask(detail);
		} else if (tag == R.string.menu_item_name_like_comment_users) {
			Bundle bundle = new Bundle();
			bundle.putString("id", comment.getId());
			bundle.putSerializable("userListIdType",
					UserListIdType.COMMENT_ID);
			Utils.startActivity(activity, R.string.uri_user_list_component,
					bundle);
		} else if (tag == R.string.menu_item_name_view_dialog) {
			Bundle bundle = new Bundle();
			bundle.putString("commentId", comment.getId());
			Utils.startActivity(activity, R.string.uri_comment_dialog_component,
					bundle);
		}

	}
	
	private void likeComment(final MobileCommentDetail detail) {
		// Loads the login user's details first, to read which hints were already shown.
		loadLoginUserDetailInfo.execute(activity, false, new LoadUserDetailInfoTask.LoadCallback() {
			@Override
			protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
				if (!userDetailInfo.getPrompts().contains(MobilePrompt.FIRST_COMMENT_LIKE)) {
					new UserPromptDialogBuilder(context, R.string.first_action_hint_like_comment) {

						@Override
						public void onClickButton1() {
							// The like and the prompt record happen together, so the hint keeps
							// appearing until the user accepts it once.
							executeLikeCommentTask(detail);
							new AddPromptTask(this.context).execute(MobilePrompt.FIRST_COMMENT_LIKE);
						}
					}.show();
				} else {
					executeLikeCommentTask(detail);
				}
			}
		});
	}
	
	private void executeLikeCommentTask(final MobileCommentDetail detail) {
		new LikeCommentTask(activity) {
			@Override
			protected void onSuccess(Void t) throws Exception {
				super.onSuccess(t);
				// Runs only after the task reports success, with the detail object as it was
				// passed in.
				commentOperationCallback.onCommentLiked(detail);
			}
		}.execute(detail.getComment().getId(), detail.isLikedByLogin());
	}

	/**
	 * Receives the ownership flags computed in clickOnComment and returns the menu-item string ids
	 * that selectMenuItem dispatches on.
	 */
	protected abstract List<Integer> createMenuResIds(boolean isLoginUserComment,
			boolean isOtherUserComment, MobileCommentDetail detail);

	protected abstract void showPopupMenu(List<Integer> menuResIds,
			final MobileCommentDetail detail, String displayName, SkinMode skinMode, View popupView);

	/**
	 * Both methods are called only from task success handlers in this class.
	 */
	public interface CommentOperationCallback {
		void onCommentDeleted(String commentId);

		void onCommentLiked(MobileCommentDetail detail);
	}
}
