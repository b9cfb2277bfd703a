/*
 * Abstract base for update records. It holds an id, the acting MobileUser and the action time, and
 * exposes the id through IdModel. The class annotation makes Jackson write a minimal class id so
 * it can rebuild the concrete subclass. The protected no-argument constructor lets subclasses
 * provide their own for deserialization.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public abstract class MobileUpdate implements IdModel {

    private String id;

    private MobileUser user;

    private Date actionTime;

    @SuppressWarnings("unused")
    protected MobileUpdate() {
        // for Jackson deserialize
    }

    public MobileUpdate(String id, MobileUser user, Date actionTime) {
        this.id = id;
        this.user = user;
        this.actionTime = actionTime;
    }

    @Override
    public String getId() {
        return id;
    }

    public MobileUser getUser() {
        return user;
    }

    public Date getActionTime() {
        return actionTime;
    }

    @Override
    public String toString() {
        return "MobileUpdate [id=" + id + ", user=" + user + ", actionTime="
                + actionTime + "]";
    }

}
