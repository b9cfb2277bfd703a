/*
 * Extends MobileItemEntry with a MobileReason and an optional display time for one reader entry.
 * The copying constructor rebuilds the parent from every getter of an existing entry.
 * getDisplayTime falls back to the item's creation time when no display time was given.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileReaderItemEntry extends MobileItemEntry {

    private MobileReason reason;

    // 如果提供了 display time, 则使用 display time, 否则使用 item 的创建时间
    private Date displayTime;

    @SuppressWarnings("unused")
    MobileReaderItemEntry() {
        // for Jackson deserialize
    }

    public MobileReaderItemEntry(MobileItemEntry mobileItemEntry,
            MobileReason reason, Date displayTime) {
        // important: 需要保持 item entry 的全部信息
        super(mobileItemEntry.getItem(), mobileItemEntry.getNumUsersLikeIt(),
                mobileItemEntry.getNumUsersWithoutNameLikeIt(),
                mobileItemEntry.getNumUsersCommentIt(), mobileItemEntry.getNumWeiboCommentIt(), mobileItemEntry.getWebsiteName(),
                mobileItemEntry.isLikedByLoginUser(),
                mobileItemEntry.getThumbnailUrls(),
                mobileItemEntry.getObBigImageIds());

        // Stored as given. A null displayTime is allowed and is resolved only when getDisplayTime
        // reads it.
        this.reason = reason;
        this.displayTime = displayTime;
    }

    public MobileReason getReason() {
        return reason;
    }

    /**
     * Example: when built with displayTime null, this returns getItem().getCreationTime(), so that
     * path needs a non-null item.
     */
    public Date getDisplayTime() {
        return (displayTime == null) ? getItem().getCreationTime()
                : displayTime;
    }

    /**
     * Prints the raw displayTime field, so it shows null where getDisplayTime would return the
     * creation time.
     */
    @Override
    public String toString() {
        return "MobileReaderItemEntry [reason=" + reason + ", displayTime="
                + displayTime + ", toString()=" + super.toString() + "]";
    }

}
