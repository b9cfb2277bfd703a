/*
 * Notification for a join event that carries a user name and a social-connect app, adding these
 * two values to the id, type, event user and time passed up to MobileNotification; all values are
 * fixed by the constructor.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileAppFollowingJoinNotification extends MobileNotification {
    private String appUserName;
    private MobileSocialConnectApp app;

    /**
     * The package-private no-argument constructor leaves appUserName and app null.
     */
    MobileAppFollowingJoinNotification() {
    }

    public MobileAppFollowingJoinNotification(String id, MobileNotificationType type, MobileUser eventUser,
            Date time, String appUserName, MobileSocialConnectApp app) {
        super(id, type, eventUser, time);
        this.appUserName = appUserName;
        this.app = app;
    }

    public String getAppUserName() {
        return appUserName;
    }

    public MobileSocialConnectApp getApp() {
        return app;
    }

    @Override
    public String toString() {
        // Appends the parent's own string form after the two added fields, so the inherited values
        // appear only as the parent prints them.
        return "MobileAppFollowingJoinNotification ["
                + "appUserName=" + appUserName + ", "
                + "app=" + app + ", "
                + "toString()=" + super.toString() + "]";
    }
}
