/*
 * Notification that points at one item, adding it to the id, type, event user and time kept by
 * MobileNotification.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileArticleNotification extends MobileNotification {
    private MobileItem item;

    /**
     * The package-private no-argument constructor leaves item null.
     */
    MobileArticleNotification() {
    }

    public MobileArticleNotification(String id, MobileNotificationType type, MobileUser eventUser,
            Date time, MobileItem item) {
        super(id, type, eventUser, time);
        this.item = item;
    }

    public MobileItem getItem() {
        return item;
    }

    @Override
    public String toString() {
        return "MobileArticleNotification ["
                + "item=" + item + ", "
                + "toString()=" + super.toString() + "]";
    }
}
