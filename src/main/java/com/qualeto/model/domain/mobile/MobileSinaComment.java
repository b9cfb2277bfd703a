/*
 * A comment record that implements IdModel and holds the author's display data, the text, the time
 * and the like state. Only likedCount and isLikedByLoginUser have setters, so only they can change
 * after construction; the other fields come from a constructor or from Jackson. Neither
 * constructor sets isLikedByLoginUser, so it starts false.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileSinaComment implements IdModel {

    private String id;

    private String weiboAvatar;

    private String weiboName;

    // 用户在 qualeto 的显示名
    private String qualetoScreenName;

    private boolean isVerified;

    private String content;

    private Date commentTime;

    private int likedCount;

    private boolean isLikedByLoginUser;

    @SuppressWarnings("unused")
    MobileSinaComment() {
        // for Jackson deserialize
    }

    public MobileSinaComment(String id, String weiboAvatar, String weiboName,
            String qualetoScreenName, boolean isVerified, String content,
            Date commentTime, int likedCount) {
        this.id = id;
        this.weiboAvatar = weiboAvatar;
        this.weiboName = weiboName;
        this.qualetoScreenName = qualetoScreenName;
        this.isVerified = isVerified;
        this.content = content;
        this.commentTime = commentTime;
        this.likedCount = likedCount;
    }

    /**
     * Delegates with an empty id and a liked count of 0, so every instance built this way has the
     * same empty id.
     */
    @Deprecated
    public MobileSinaComment(String weiboAvatar, String weiboName,
            String qualetoScreenName, boolean isVerified, String content,
            Date commentTime) {
        this("", weiboAvatar, weiboName, qualetoScreenName, isVerified, content,
                commentTime, 0);
    }

    /**
     * Returns the id from the full constructor, or an empty string when the deprecated constructor
     * was used.
     */
    @Override
    public String getId() {
        return id;
    }

    public String getWeiboAvatar() {
        return weiboAvatar;
    }

    public String getWeiboName() {
        return weiboName;
    }

    public String getQualetoScreenName() {
        return qualetoScreenName;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public String getContent() {
        return content;
    }

    public Date getCommentTime() {
        return commentTime;
    }

    public int getLikedCount() {
        return likedCount;
    }

    /**
     * No range check is made, so a negative count is stored as given.
     */
    public void setLikedCount(int likedCount) {
        this.likedCount = likedCount;
    }

    public boolean isLikedByLoginUser() {
        return isLikedByLoginUser;
    }

    public void setLikedByLoginUser(boolean isLikedByLoginUser) {
        this.isLikedByLoginUser = isLikedByLoginUser;
    }

    @Override
    public String toString() {
        return "MobileSinaComment [id=" + id + ", weiboAvatar=" + weiboAvatar
                + ", weiboName=" + weiboName + ", qualetoScreenName="
                + qualetoScreenName + ", isVerified=" + isVerified + ", content="
                + content + ", commentTime=" + commentTime + ", likedCount="
                + likedCount + ", isLikedByLoginUser=" + isLikedByLoginUser
                + "]";
    }

}
