/*
 * A user's comment on an item, with its text, time and the id of the comment it replies to; it
 * meets IdModel by returning its own id. The constructor sets every field once, and the fields are
 * only read afterward.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileComment implements IdModel {
    private String id;
    private MobileUser user;
    private MobileItem item;
    private String content;
    private Date commentTime;
    /**
     * Keeps only the id of the replied comment, not the comment object, so callers must look up
     * the replied comment by that id.
     */
    private String repliedCommentId;

    /**
     * The package-private no-argument constructor leaves every field null.
     */
    MobileComment() {
    }

    public MobileComment(String id, MobileUser user, MobileItem item,
            String content, Date commentTime, String repliedCommentId) {
        this.id = id;
        this.user = user;
        this.item = item;
        this.content = content;
        this.commentTime = commentTime;
        this.repliedCommentId = repliedCommentId;
    }

    @Override
    public String getId() {
        return id;
    }

    public MobileUser getUser() {
        return user;
    }

    public MobileItem getItem() {
        return item;
    }

    public String getContent() {
        return content;
    }

    public Date getCommentTime() {
        return commentTime;
    }

    public String getRepliedCommentId() {
        return repliedCommentId;
    }

    @Override
    public String toString() {
        return "MobileComment ["
                + "id=" + id + ", "
                + "user=" + user + ", "
                + "item=" + item + ", "
                + "content=" + content + ", "
                + "commentTime=" + commentTime + ", "
                + "repliedCommentId=" + repliedCommentId + "]";
    }
}
