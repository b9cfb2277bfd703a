/*
 * Builds the popup menu for a tapped comment as a list of string resource ids. It shows that menu
 * in a ListPopupMenu and routes the chosen item back through selectMenuItem. Only "view user" is
 * handled here; every other choice goes to BaseCommentHandler.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.adapter.CommentPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.ArrayList;
import java.util.List;

public class CommentHandler extends BaseCommentHandler {

    public CommentHandler(final Activity activity,
                          UserService userService,
                          LoadUserDetailInfoTask loadLoginUserDetailInfo,
                          CommentOperationCallback commentOperationCallback) {
        super(activity, userService, loadLoginUserDetailInfo, commentOperationCallback);
    }

    /**
     * Order matters for display. Own comments get delete; other people's get reply, plus view user
     * when a screen name exists. Then come like or dislike when liking is allowed, like users when
     * the count is above zero, view dialog when the comment is a reply, and always cancel last.
     * Example: someone else's likable, unliked comment with a screen name, 3 likes and no reply
     * target gives reply, view user, like, like users, cancel.
     */
    @Override
    protected List<Integer> createMenuResIds(boolean isLoginUserComment,
                                             boolean canCommentLiked,
                                             MobileCommentDetail comment) {
        final List<Integer> menuResIds = new ArrayList<>();

        if (isLoginUserComment) {
            menuResIds.add(R.string.menu_item_name_delete_comment);
        } else {
            menuResIds.add(R.string.menu_item_name_reply);
            if (comment.getComment().getUser().getScreenName() != null) {
                menuResIds.add(R.string.menu_item_name_view_user);
            }
        }

        if (canCommentLiked) {
            menuResIds.add(comment.isLikedByLogin() ? R.string.menu_item_name_dislike_comment : R.string.menu_item_name_like_comment);
        }

        if (comment.getLikeCount() > 0) {
            menuResIds.add(R.string.menu_item_name_like_comment_users);
        }

        if (comment.getComment().getRepliedCommentId() != null) {
            menuResIds.add(R.string.menu_item_name_view_dialog);
        }

        menuResIds.add(R.string.menu_item_name_cancel);

        return menuResIds;
    }

    @Override
    protected void selectMenuItem(int tag, MobileCommentDetail comment, String displayName) {
        // Opens the user's page keyed by the display name passed along with the menu.
        if (tag == R.string.menu_item_name_view_user) {
            UserActivity.startFrom(activity, displayName);
        } else {
            super.selectMenuItem(tag, comment, displayName);
        }
    }

    @Override
    protected void showPopupMenu(final List<Integer> menuResIds,
                                 final MobileCommentDetail comment,
                                 final String displayName,
                                 SkinMode skinMode,
                                 View view) {
        // The anonymous subclass captures the menu ids, the comment and the display name, so each
        // click acts on the comment that opened the menu.
        ListPopupMenu<Integer> menuListDialog = new ListPopupMenu<Integer>(activity, skinMode) {
            @Override
            protected PopupMenuAdapter<Integer> createAdapter(Context context) {
                return new CommentPopupMenuAdapter(context, menuResIds, displayName);
            }

            @Override
            protected void onMenuItemClicked(View v, int position) {
                // The tag read from the clicked view is the item's string resource id, matching
                // the values built in createMenuResIds.
                CommentHandler.this.selectMenuItem(getTagContent(v), comment, displayName);
            }
        };
        menuListDialog.show();
    }

    /**
     * Convenience overload that always uses the day skin.
     */
    public void clickOnComment(View view) {
        clickOnComment(view, SkinMode.DAY);
    }
}
