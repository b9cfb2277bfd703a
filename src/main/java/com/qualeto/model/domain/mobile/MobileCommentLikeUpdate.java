/*
 * Update that records a like on a comment, adding the liked comment to the id, user and action
 * time held by MobileUpdate.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileCommentLikeUpdate extends MobileUpdate {
    private MobileComment comment;

    /**
     * The package-private no-argument constructor leaves comment null.
     */
    MobileCommentLikeUpdate() {
    }

    public MobileCommentLikeUpdate(String id, MobileUser user, Date actionTime, MobileComment comment) {
        super(id, user, actionTime);
        this.comment = comment;
    }

    public MobileComment getComment() {
        return comment;
    }

    @Override
    public String toString() {
        return "MobileCommentLikeUpdate ["
                + "comment=" + comment + ", "
                + "toString()=" + super.toString() + "]";
    }
}
