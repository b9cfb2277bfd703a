/*
 * Records one social connect app's state: whether it is bound and whether sync is on. Only sync
 * has a setter, so it is the only value that can change after construction, while app and bound
 * stay as built.
 */
package com.qualeto.model.domain.mobile;

public class MobileThirdPartySyncInfo {

    private MobileSocialConnectApp app;

    private boolean bound;

    private boolean sync;

    @SuppressWarnings("unused")
    MobileThirdPartySyncInfo() {
        // for Jackson deserialize
    }

    public MobileThirdPartySyncInfo(MobileSocialConnectApp app, boolean bound,
            boolean sync) {
        this.app = app;
        this.bound = bound;
        this.sync = sync;
    }

    public boolean isBound() {
        return bound;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public MobileSocialConnectApp getApp() {
        return app;
    }

    @Override
    public String toString() {
        return "MobileShareSyncInfo [app=" + app + ", bound=" + bound
                + ", sync=" + sync + "]";
    }
}
