/*
 * Pairs one MobilePrivateMsg with a total count and an unread count. With no setters, the values
 * come only from the full constructor or from Jackson through the package-private no-argument
 * constructor.
 */
package com.qualeto.model.domain.mobile;

public class MobilePrivateMsgChatInfo {

    private MobilePrivateMsg privateMsg;

    private long totalCount;

    private long unreadCount;

    @SuppressWarnings("unused")
    MobilePrivateMsgChatInfo() {
        // for Jackson deserialize
    }

    /**
     * Stores both counts as given, with no check that unreadCount is at most totalCount or that
     * either one is non-negative.
     */
    public MobilePrivateMsgChatInfo(MobilePrivateMsg privateMsg,
            long totalCount, long unreadCount) {
        this.privateMsg = privateMsg;
        this.totalCount = totalCount;
        this.unreadCount = unreadCount;
    }

    public MobilePrivateMsg getPrivateMsg() {
        return privateMsg;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    @Override
    public String toString() {
        return "MobilePrivateMsgChatInfo [privateMsg=" + privateMsg
                + ", totalCount=" + totalCount + ", unreadCount=" + unreadCount
                + "]";
    }

}
