/*
 * Abstract base for update entries. It stores only whether the login user ignored the entry and
 * leaves the acting user, action time and item to subclasses through three abstract getters.
 * Jackson type info on the class lets the concrete subclass be deserialized.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public abstract class MobileUpdateEntry {

    private boolean ignoredByLoginUser;

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    @SuppressWarnings("unused")
    MobileUpdateEntry() {
        // for Jackson deserialize
    }

    public MobileUpdateEntry(boolean ignoredByLoginUser) {
        this.ignoredByLoginUser = ignoredByLoginUser;
    }

    public boolean isIgnoredByLoginUser() {
        return ignoredByLoginUser;
    }

    @Override
    public String toString() {
        return "MobileUpdateEntry [ignoredByLoginUser=" + ignoredByLoginUser
                + "]";
    }

    public abstract MobileUser getActionUser();

    public abstract Date getActionTime();

    public abstract MobileItem getItem();
}
