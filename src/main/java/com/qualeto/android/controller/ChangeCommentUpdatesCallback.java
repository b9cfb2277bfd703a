/*
 * Keeps an adapter's list of update entries in step with comment operations, changing the shared
 * updates data in place. A like or unlike rewrites the like count and liked flag on matching
 * comment details. A delete removes entries built around the comment, or drops it as the
 * replied-to comment. After either change the adapter is told to redraw, and the data is written
 * through SaveFile when a cache file name was given.
 */
package com.qualeto.android.controller;

import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.task.SaveFile;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.util.Iterator;
import java.util.List;

public class ChangeCommentUpdatesCallback implements BaseCommentHandler.CommentOperationCallback {

    private BaseUpdateEntriesAdapter updateEntriesAdapter;
    /**
     * Stays null when the constructor gets no cache file name, which turns save() into a no-op.
     */
    private SaveFile<BaseUpdateEntriesAdapter.UpdatesData> saveFile;

    public ChangeCommentUpdatesCallback(FileHelper fileHelper,
                                        BaseUpdateEntriesAdapter updateInfosAdapter,
                                        final String cacheFileName) {
        this.updateEntriesAdapter = updateInfosAdapter;
        if (cacheFileName != null) {
            this.saveFile = new SaveFile<>(fileHelper, cacheFileName);
        }
    }

    /**
     * Writes the adapter's current data in its store form, so it must run after the in-memory
     * change it is meant to capture.
     */
    private void save() {
        if (saveFile != null) {
            saveFile.save(updateEntriesAdapter.getUpdatesData().toStoreData());
        }
    }

    @Override
    public void onCommentLiked(MobileCommentDetail comment) {
        final List<MobileUpdateEntry> updateEntries = updateEntriesAdapter.getUpdatesData().getUpdateEntries();
        boolean isLikeByLoginUser = comment.isLikedByLogin();
        long likeCount = isLikeByLoginUser ? comment.getLikeCount() - 1 : comment.getLikeCount() + 1;
        String id = comment.getComment().getId();
        for (MobileUpdateEntry updateEntry : updateEntries) {
            // Only entries for the same item as the comment are examined, which narrows the search
            // before ids are compared.
            if (updateEntry.getItem().getId().equals(comment.getComment().getItem().getId())) {
                if (updateEntry instanceof MobileCommentUpdateEntry) {
                    MobileCommentUpdateEntry commentUpdateEntry = (MobileCommentUpdateEntry) updateEntry;
                    updateComments(commentUpdateEntry.getCommentDetail(), id, isLikeByLoginUser, likeCount);
                    // Both the shown comment and the replied-to comment are offered, because the
                    // toggled comment may appear in either slot; updateComments skips null or
                    // non-matching details.
                    updateComments(commentUpdateEntry.getRepliedCommentDetail(), id, isLikeByLoginUser, likeCount);
                } else if (updateEntry instanceof MobileCommentLikeUpdateEntry) {
                    MobileCommentLikeUpdateEntry commentUpdateEntry = (MobileCommentLikeUpdateEntry) updateEntry;
                    updateComments(commentUpdateEntry.getCommentDetail(), id, isLikeByLoginUser, likeCount);
                }
            }
        }
        updateEntriesAdapter.notifyDataSetChanged();
        save();
    }

    /**
     * Changes the detail only when it is non-null and its comment id matches. The liked flag is
     * set to the opposite of the state before the toggle.
     */
    private void updateComments(MobileCommentDetail commentDetail, String commentId, boolean isLikeByLoginUser, long likeCount) {
        if (commentDetail != null && commentId.equals(commentDetail.getComment().getId())) {
            commentDetail.setLikeCount(likeCount);
            commentDetail.setLikedByLogin(!isLikeByLoginUser);
        }
    }

    @Override
    public void onCommentDeleted(String commentId) {
        // An explicit Iterator is used so that itr.remove() can drop entries during the loop;
        // removing through the list itself would break the iteration.
        final List<MobileUpdateEntry> updateEntries = updateEntriesAdapter.getUpdatesData().getUpdateEntries();
        for (Iterator<MobileUpdateEntry> itr = updateEntries.iterator(); itr.hasNext(); ) {
            MobileUpdateEntry updateEntry = itr.next();
            if (updateEntry instanceof MobileCommentUpdateEntry) {
                MobileCommentUpdateEntry commentUpdateEntry = (MobileCommentUpdateEntry) updateEntry;
                MobileCommentDetail displayCommentDetail = commentUpdateEntry.getCommentDetail();
                MobileCommentDetail repliedCommentDetail = commentUpdateEntry.getRepliedCommentDetail();
                // If the deleted comment is the one shown, the whole entry goes. If it was only
                // the comment being replied to, the entry stays and just loses that reference.
                if (displayCommentDetail != null && commentId.equals(displayCommentDetail.getComment().getId())) {
                    itr.remove();
                } else if (repliedCommentDetail != null && commentId.equals(repliedCommentDetail.getComment().getId())) {
                    commentUpdateEntry.setRepliedCommentDetail(null);
                }
            } else if (updateEntry instanceof MobileCommentLikeUpdateEntry) {
                MobileCommentLikeUpdateEntry commentUpdateEntry = (MobileCommentLikeUpdateEntry) updateEntry;
                MobileCommentDetail displayCommentDetail = commentUpdateEntry.getCommentDetail();
                // A like entry exists only for its comment, so a match removes it entirely.
                if (commentId.equals(displayCommentDetail.getComment().getId())) {
                    itr.remove();
                }
            }
        }
        // Redraw first, then persist the already-trimmed list.
        updateEntriesAdapter.notifyDataSetChanged();
        save();
    }
}
