/*
 * Adds a collection count to a collection folder; the count can be updated after construction,
 * next to the folder fields the parent allows to change.
 */
package com.qualeto.model.domain.mobile;

public class MobileCollectionFolderInfo extends MobileCollectionFolder {
    /**
     * Comes from the constructor or setCollectionCount and is stored as given, with no range
     * check.
     */
    private long collectionCount;

    MobileCollectionFolderInfo() {
    }

    public MobileCollectionFolderInfo(String id, String folderName,
            MobileUser owner, MobilePrivacy privacy, String thumbnailUrl, String obImageId,
            long collectionCount) {
        super(id, folderName, owner, privacy, thumbnailUrl, obImageId);
        this.collectionCount = collectionCount;
    }

    public long getCollectionCount() {
        return collectionCount;
    }

    public void setCollectionCount(long collectionCount) {
        this.collectionCount = collectionCount;
    }

    @Override
    public String toString() {
        // Builds the string from the getters and skips getThumbnailUrl, so the deprecated
        // thumbnail URL is not printed, unlike in the parent's toString.
        return "MobileCollectionFolderInfo ["
                + "collectionCount=" + collectionCount + ", "
                + "getId()=" + getId() + ", "
                + "getFolderName()=" + getFolderName() + ", "
                + "getOwner()=" + getOwner() + ", "
                + "getPrivacy()=" + getPrivacy() + ", "
                + "getObImageId()=" + getObImageId() + "]";
    }
}
