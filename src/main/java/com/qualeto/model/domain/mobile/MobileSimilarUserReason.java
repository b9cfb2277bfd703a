/*
 * A MobileReason carrying one MobileUser. The user is set by the constructor or by Jackson through
 * the no-argument constructor, and there is no setter afterward.
 */
package com.qualeto.model.domain.mobile;

public class MobileSimilarUserReason implements MobileReason {

    private MobileUser user;

    @SuppressWarnings("unused")
    MobileSimilarUserReason() {
        // for Jackson deserialize
    }

    public MobileSimilarUserReason(MobileUser user) {
        this.user = user;
    }

    public MobileUser getUser() {
        return user;
    }

    @Override
    public String toString() {
        return "MobileSimilarUserReason [user=" + user + "]";
    }
}
