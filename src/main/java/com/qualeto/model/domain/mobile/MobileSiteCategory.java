/*
 * A named category that implements IdModel and carries two image references, the deprecated
 * imageUrl and obImageId. The constructor stores both without checks, so either one may be null,
 * and there are no setters.
 */
package com.qualeto.model.domain.mobile;

public class MobileSiteCategory implements IdModel {

    private String id;

    private String name;

    // 此字段已作废，改用以下 obImageId
    @Deprecated
    private String imageUrl;

    private String obImageId;

    @SuppressWarnings("unused")
    MobileSiteCategory() {
        // for Jackson deserialize
    }

    public MobileSiteCategory(String id, String name, String imageUrl,
            String obImageId) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.obImageId = obImageId;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Still returns the stored value, which also stays in toString output next to obImageId.
     */
    @Deprecated
    public String getImageUrl() {
        return imageUrl;
    }

    public String getObImageId() {
        return obImageId;
    }

    @Override
    public String toString() {
        return "MobileSiteCategory [id=" + id + ", name=" + name
                + ", imageUrl=" + imageUrl + ", obImageId=" + obImageId + "]";
    }
}
