/*
 * Wraps a comment with its like count and whether the login user liked it; both of these can be
 * updated in place, while the comment stays fixed.
 */
package com.qualeto.model.domain.mobile;

public class MobileCommentDetail {
    private MobileComment comment;
    /**
     * Kept apart from likedByLogin: setting one does not change the other, so code that records a
     * like must update both.
     */
    private long likeCount;
    private boolean likedByLogin;

    MobileCommentDetail() {
    }

    public MobileCommentDetail(MobileComment comment, long likeCount,
            boolean likedByLogin) {
        this.comment = comment;
        this.likeCount = likeCount;
        this.likedByLogin = likedByLogin;
    }

    public MobileComment getComment() {
        return comment;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public boolean isLikedByLogin() {
        return likedByLogin;
    }

    public void setLikedByLogin(boolean likedByLogin) {
        this.likedByLogin = likedByLogin;
    }

    @Override
    public String toString() {
        return "MobileCommentDetail ["
                + "comment=" + comment + ", "
                + "likeCount=" + likeCount + ", "
                + "likedByLogin=" + likedByLogin + "]";
    }

}
