/*
 * Mutable bean of push notification switches with no explicit constructor. A new instance starts
 * with every boolean false and pushDiscuss null until Jackson or the setters fill them. Each flag
 * has a plain getter and setter pair. Two flags are marked deprecated but are still read, written
 * and printed like the rest.
 */
package com.qualeto.model.domain.mobile;

public class MobilePushOptions {

    /**
     * Marked deprecated, yet its getter, setter and toString still handle it, so it remains one of
     * the bean's properties.
     */
    @Deprecated
    private boolean pushImportantNews;

    @Deprecated
    private boolean pushQualetoNotify;

    private boolean pushMessage;

    private boolean pushNewPrivateMsg;

    private boolean pushNewFollowing;

    private boolean pushAt;

    private boolean pushCommentLiked;

    private boolean pushFriendJoin;

    // 可以为空
    private Boolean pushDiscuss;

    public boolean isPushImportantNews() {
        return pushImportantNews;
    }

    public void setPushImportantNews(boolean pushImportantNews) {
        this.pushImportantNews = pushImportantNews;
    }

    public boolean isPushQualetoNotify() {
        return pushQualetoNotify;
    }

    public void setPushQualetoNotify(boolean pushQualetoNotify) {
        this.pushQualetoNotify = pushQualetoNotify;
    }

    public boolean isPushMessage() {
        return pushMessage;
    }

    public void setPushMessage(boolean pushMessage) {
        this.pushMessage = pushMessage;
    }

    public boolean isPushNewPrivateMsg() {
        return pushNewPrivateMsg;
    }

    public void setPushNewPrivateMsg(boolean pushNewPrivateMsg) {
        this.pushNewPrivateMsg = pushNewPrivateMsg;
    }

    public boolean isPushNewFollowing() {
        return pushNewFollowing;
    }

    public void setPushNewFollowing(boolean pushNewFollowing) {
        this.pushNewFollowing = pushNewFollowing;
    }

    public boolean isPushAt() {
        return pushAt;
    }

    public void setPushAt(boolean pushAt) {
        this.pushAt = pushAt;
    }

    public boolean isPushCommentLiked() {
        return pushCommentLiked;
    }

    public void setPushCommentLiked(boolean pushCommentLiked) {
        this.pushCommentLiked = pushCommentLiked;
    }

    public boolean isPushFriendJoin() {
        return pushFriendJoin;
    }

    public void setPushFriendJoin(boolean pushFriendJoin) {
        this.pushFriendJoin = pushFriendJoin;
    }

    /**
     * Returns the boxed value, which can be null because the field is a Boolean. Unboxing it
     * straight into a boolean would then throw NullPointerException.
     */
    public Boolean getPushDiscuss() {
        return pushDiscuss;
    }

    public void setPushDiscuss(Boolean pushDiscuss) {
        this.pushDiscuss = pushDiscuss;
    }

    /**
     * Prints all nine fields, including the two deprecated ones, and shows pushDiscuss as null
     * when unset.
     */
    @Override
    public String toString() {
        return "MobilePushOptions [pushImportantNews=" + pushImportantNews
                + ", pushQualetoNotify=" + pushQualetoNotify + ", pushMessage="
                + pushMessage + ", pushNewPrivateMsg=" + pushNewPrivateMsg
                + ", pushNewFollowing=" + pushNewFollowing + ", pushAt="
                + pushAt + ", pushCommentLiked=" + pushCommentLiked
                + ", pushFriendJoin=" + pushFriendJoin + ", pushDiscuss="
                + pushDiscuss + "]";
    }
}
