/*
 * Holds a recommended mobile app with an app identifier added to the name, logo URL, download URL
 * and description kept by MobileRecommendedApp; every value is set by the constructor and only
 * read afterward.
 */
package com.qualeto.model.domain.mobile;

public class IosRecommendedApp extends MobileRecommendedApp {
    private String appId;

    /**
     * The package-private no-argument constructor leaves appId null.
     */
    IosRecommendedApp() {
    }

    public IosRecommendedApp(String name, String logoUrl,
            String downloadUrl, String description, String appId) {
        super(name, logoUrl, downloadUrl, description);
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        // Reads name, logoUrl, downloadUrl and description directly, so those inherited fields
        // must stay visible to this subclass.
        return "IosRecommendedApp ["
                + "appId=" + appId + ", "
                + "name=" + name + ", "
                + "logoUrl=" + logoUrl + ", "
                + "downloadUrl=" + downloadUrl + ", "
                + "description=" + description + "]";
    }
}
