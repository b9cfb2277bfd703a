/*
 * Deprecated aggregate that groups an article with its like notifications and its comment
 * notification groups. It does not serve the parent's getNotifications contract, so callers must
 * read it through the typed getters. Its size counts the like notifications plus the liked users
 * of every comment group.
 */
package com.qualeto.model.domain.mobile;

import java.util.Collections;
import java.util.List;

@Deprecated
public class MobileArticleNotificationAggregate extends MobileNotificationAggregate {
    private MobileArticle article;
    private List<MobileArticleNotification> itemLikeNotifications;
    private List<MobileArticleNotification> newCommentNotifications;
    private List<MobileCommentNotificationGroup> commentNotificationGroups;

    MobileArticleNotificationAggregate() {
    }

    public MobileArticleNotificationAggregate(MobileArticle article,
            List<MobileArticleNotification> itemLikeNotifications,
            List<MobileCommentNotificationGroup> commentNotificationGroups) {
        this.article = article;
        this.itemLikeNotifications = itemLikeNotifications;
        // Always an empty list here, so it adds zero to size and is not exposed by any getter.
        this.newCommentNotifications = Collections.emptyList();
        this.commentNotificationGroups = commentNotificationGroups;
    }

    @Override
    public List<MobileNotification> getNotifications() {
        // Always throws UnsupportedOperationException, so code holding a
        // MobileNotificationAggregate must not call this method on this subclass.
        throw new UnsupportedOperationException("getNotifications is no supported by " + getClass());
    }

    @Override
    public int size() {
        // For example, 2 like notifications and groups with 3 and 1 liked users give 2 + 0 + 3 + 1
        // = 6. A null list from the constructor, or the null fields left by the no-argument
        // constructor, makes this throw NullPointerException.
        int size = itemLikeNotifications.size() + newCommentNotifications.size();
        for (MobileCommentNotificationGroup notificationGroup : commentNotificationGroups) {
            size += notificationGroup.getLikedUsers().size();
        }
        return size;
    }

    public MobileArticle getArticle() {
        return article;
    }

    public List<MobileArticleNotification> getItemLikeNotifications() {
        return itemLikeNotifications;
    }

    public List<MobileCommentNotificationGroup> getCommentNotificationGroups() {
        return commentNotificationGroups;
    }
}
