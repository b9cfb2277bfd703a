/*
 * Holds one user's notification settings as a mutable bean. Three events each carry a
 * MobileNotifyRangeOption, notifyFollow is a plain switch, emailFollowFrequency takes a
 * MobileEmailFrequency, and emailPrivateMsg and emailAt are two more switches. The full
 * constructor sets every field at once. The package-private no-argument constructor and the
 * setters let Jackson fill fields one by one, so after deserialization any enum property missing
 * from the input stays null and any missing boolean stays false.
 */
package com.qualeto.model.domain.mobile;

public class MobileNotifyPreference {

    /**
     * This is one of three range fields. Each holds ALL, FOLLOWEE or NONE, or null when never set.
     */
    private MobileNotifyRangeOption notifyItemLike;

    private MobileNotifyRangeOption notifyComment;

    private MobileNotifyRangeOption notifyCommentLike;

    private boolean notifyFollow;

    private MobileEmailFrequency emailFollowFrequency;

    private boolean emailPrivateMsg;

    private boolean emailAt;

    @SuppressWarnings("unused")
    MobileNotifyPreference() {
        // for Jackson deserialize
    }

    /**
     * Takes values in field order and stores them without null checks, so a null enum argument
     * leaves that preference null until a setter replaces it.
     */
    public MobileNotifyPreference(MobileNotifyRangeOption notifyItemLike,
            MobileNotifyRangeOption notifyComment,
            MobileNotifyRangeOption notifyCommentLike, boolean notifyFollow,
            MobileEmailFrequency emailFollowFrequency, boolean emailPrivateMsg,
            boolean emailAt) {
        this.notifyItemLike = notifyItemLike;
        this.notifyComment = notifyComment;
        this.notifyCommentLike = notifyCommentLike;
        this.notifyFollow = notifyFollow;
        this.emailFollowFrequency = emailFollowFrequency;
        this.emailPrivateMsg = emailPrivateMsg;
        this.emailAt = emailAt;
    }

    public MobileNotifyRangeOption getNotifyItemLike() {
        return notifyItemLike;
    }

    public void setNotifyItemLike(MobileNotifyRangeOption notifyItemLike) {
        this.notifyItemLike = notifyItemLike;
    }

    public MobileNotifyRangeOption getNotifyComment() {
        return notifyComment;
    }

    public void setNotifyComment(MobileNotifyRangeOption notifyComment) {
        this.notifyComment = notifyComment;
    }

    public MobileNotifyRangeOption getNotifyCommentLike() {
        return notifyCommentLike;
    }

    public void setNotifyCommentLike(MobileNotifyRangeOption notifyCommentLike) {
        this.notifyCommentLike = notifyCommentLike;
    }

    public boolean isNotifyFollow() {
        return notifyFollow;
    }

    public void setNotifyFollow(boolean notifyFollow) {
        this.notifyFollow = notifyFollow;
    }

    public MobileEmailFrequency getEmailFollowFrequency() {
        return emailFollowFrequency;
    }

    public void setEmailFollowFrequency(
            MobileEmailFrequency emailFollowFrequency) {
        this.emailFollowFrequency = emailFollowFrequency;
    }

    public boolean isEmailPrivateMsg() {
        return emailPrivateMsg;
    }

    public void setEmailPrivateMsg(boolean emailPrivateMsg) {
        this.emailPrivateMsg = emailPrivateMsg;
    }

    public boolean isEmailAt() {
        return emailAt;
    }

    public void setEmailAt(boolean emailAt) {
        this.emailAt = emailAt;
    }

    /**
     * Prints every field in declaration order and shows null for any unset enum field.
     */
    @Override
    public String toString() {
        return "MobileNotifyPreference [notifyItemLike=" + notifyItemLike
                + ", notifyComment=" + notifyComment + ", notifyCommentLike="
                + notifyCommentLike + ", notifyFollow=" + notifyFollow
                + ", emailFollowFrequency=" + emailFollowFrequency
                + ", emailPrivateMsg=" + emailPrivateMsg + ", emailAt="
                + emailAt + "]";
    }
}
