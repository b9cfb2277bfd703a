/*
 * Describes a collection folder by its id, name, owner, privacy setting, deprecated thumbnail URL
 * and image id. The name, privacy and image id can be changed through setters, while the id, owner
 * and thumbnail URL keep the values the constructor gave them.
 */
package com.qualeto.model.domain.mobile;

public class MobileCollectionFolder {
    private String id;
    private String folderName;
    private MobileUser owner;
    private MobilePrivacy privacy;
    /**
     * Although deprecated, it is still set by the constructor and printed by toString; it has no
     * setter, unlike obImageId.
     */
    @Deprecated
    private String thumbnailUrl;
    private String obImageId;

    /**
     * The package-private no-argument constructor leaves every field null.
     */
    MobileCollectionFolder() {
    }

    public MobileCollectionFolder(String id, String folderName,
            MobileUser owner, MobilePrivacy privacy, String thumbnailUrl, String obImageId) {
        this.id = id;
        this.folderName = folderName;
        this.owner = owner;
        this.privacy = privacy;
        this.thumbnailUrl = thumbnailUrl;
        this.obImageId = obImageId;
    }

    public String getId() {
        return id;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public MobileUser getOwner() {
        return owner;
    }

    public MobilePrivacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(MobilePrivacy privacy) {
        this.privacy = privacy;
    }

    @Deprecated
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getObImageId() {
        return obImageId;
    }

    public void setObImageId(String obImageId) {
        this.obImageId = obImageId;
    }

    @Override
    public String toString() {
        return "MobileCollectionFolder ["
                + "id=" + id + ", "
                + "folderName=" + folderName + ", "
                + "owner=" + owner + ", "
                + "privacy=" + privacy + ", "
                + "thumbnailUrl=" + thumbnailUrl + ", "
                + "obImageId=" + obImageId + "]";
    }
}
