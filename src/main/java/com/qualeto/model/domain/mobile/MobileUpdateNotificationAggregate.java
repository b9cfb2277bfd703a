/*
 * Groups notifications around one MobileItem: a list of like notifications and a list of comment
 * notification groups, on top of what MobileNotificationAggregate holds. Both lists are stored by
 * reference as passed and returned as they are. There are no setters and no null checks, so a list
 * passed as null stays null.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileUpdateNotificationAggregate extends
        MobileNotificationAggregate {

    private MobileItem item;

    private List<MobileArticleNotification> itemLikeNotifications;

    private List<MobileCommentNotificationGroup> commentNotificationGroups;

    @SuppressWarnings("unused")
    MobileUpdateNotificationAggregate() {
        // for Jackson deserialize
    }

    public MobileUpdateNotificationAggregate(MobileItem item,
            List<MobileArticleNotification> itemLikeNotifications,
            List<MobileCommentNotificationGroup> commentNotificationGroups) {
        this.item = item;
        this.itemLikeNotifications = itemLikeNotifications;
        this.commentNotificationGroups = commentNotificationGroups;
    }

    public MobileItem getItem() {
        return item;
    }

    public List<MobileArticleNotification> getItemLikeNotifications() {
        return itemLikeNotifications;
    }

    public List<MobileCommentNotificationGroup> getCommentNotificationGroups() {
        return commentNotificationGroups;
    }

    /**
     * Appends super.toString() so the parent's output appears too. Printing both lists calls
     * toString on each of their elements.
     */
    @Override
    public String toString() {
        return "MobileUpdateNotificationAggregate [item=" + item
                + ", itemLikeNotifications=" + itemLikeNotifications
                + ", commentNotificationGroups=" + commentNotificationGroups
                + ", toString()=" + super.toString() + "]";
    }

}
