/*
 * Pairs a MobileSubscription with a subscribed flag. Only the flag has a setter, so it can be
 * toggled while the subscription stays as built.
 */
package com.qualeto.model.domain.mobile;

import java.io.Serializable;

public class MobileSubscriptionInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization stable across recompiles. Serializing an
     * instance with a non-null subscription also needs MobileSubscription to be serializable.
     */
    private static final long serialVersionUID = 8927171920315833048L;

    private MobileSubscription subscription;

    private boolean subscribed;

    @SuppressWarnings("unused")
    MobileSubscriptionInfo() {
        // for Jackson deserialize
    }

    public MobileSubscriptionInfo(MobileSubscription subscription,
            boolean subscribed) {
        this.subscription = subscription;
        this.subscribed = subscribed;
    }

    public MobileSubscription getSubscription() {
        return subscription;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    @Override
    public String toString() {
        return "MobileSubscriptionInfo [subscription=" + subscription
                + ", subscribed=" + subscribed + "]";
    }
}
