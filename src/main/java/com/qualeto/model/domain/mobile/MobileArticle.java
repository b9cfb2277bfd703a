/*
 * Marked deprecated, it bundles an item entry with the login user's like and ignore flags, a
 * displayed comment, a replied comment and an action time. Only the like flag and the replied
 * comment can change after construction; the item entry, displayed comment, action time and ignore
 * flag stay as the constructor set them.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

@Deprecated
public class MobileArticle {
    /**
     * Stored as itemInfo but taken in as itemEntry and returned by getItemEntry; toString prints
     * it under the name itemInfo.
     */
    private MobileItemEntry itemInfo;
    private boolean likedByLoginUser;
    private MobileCommentDetail displayCommentDetail;
    private MobileCommentDetail repliedCommentDetail;
    private Date actionTime;
    private boolean ignoredByLoginUser;

    /**
     * The package-private no-argument constructor leaves every reference null and both flags
     * false.
     */
    MobileArticle() {
    }

    public MobileArticle(MobileItemEntry itemEntry, boolean likedByLoginUser,
            MobileCommentDetail displayCommentDetail, MobileCommentDetail repliedCommentDetail, Date actionTime, boolean ignoredByLoginUser) {
        super();
        this.itemInfo = itemEntry;
        this.likedByLoginUser = likedByLoginUser;
        this.displayCommentDetail = displayCommentDetail;
        this.repliedCommentDetail = repliedCommentDetail;
        this.actionTime = actionTime;
        this.ignoredByLoginUser = ignoredByLoginUser;
    }

    public MobileItemEntry getItemEntry() {
        return itemInfo;
    }

    public boolean isLikedByLoginUser() {
        return likedByLoginUser;
    }

    /**
     * Changes the like state in place; the ignore flag has no setter and keeps its constructed
     * value.
     */
    public void setLikedByLoginUser(boolean likedByLoginUser) {
        this.likedByLoginUser = likedByLoginUser;
    }

    public MobileCommentDetail getDisplayCommentDetail() {
        return displayCommentDetail;
    }

    public MobileCommentDetail getRepliedCommentDetail() {
        return repliedCommentDetail;
    }

    /**
     * Null is accepted here, and toString then prints "null" for this entry.
     */
    public void setRepliedCommentDetail(MobileCommentDetail repliedCommentDetail) {
        this.repliedCommentDetail = repliedCommentDetail;
    }

    public Date getActionTime() {
        return actionTime;
    }

    public boolean isIgnoredByLoginUser() {
        return ignoredByLoginUser;
    }

    @Override
    public String toString() {
        return "MobileArticle ["
                + "itemInfo=" + itemInfo + ", "
                + "likedByLoginUser=" + likedByLoginUser + ", "
                + "displayCommentDetail=" + displayCommentDetail + ", "
                + "repliedCommentDetail=" + repliedCommentDetail + ", "
                + "actionTime=" + actionTime + ", "
                + "ignoredByLoginUser=" + ignoredByLoginUser + "]";
    }
}
