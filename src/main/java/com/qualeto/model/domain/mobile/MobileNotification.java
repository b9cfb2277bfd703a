/*
 * Base notification carrying an id, a type, the user who caused the event and the event time.
 * Subclasses such as MobileInviteeJoinNotification add their own fields and pass these four up.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Jackson's MINIMAL_CLASS type info writes a shortened class name into the JSON, so a subclass
 * instance is read back as that subclass rather than as this base class.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.MINIMAL_CLASS)
public class MobileNotification implements IdModel {
	
	/**
	 * The type value is not tied to the Java class: any MobileNotification, base or subclass, can
	 * carry any of these constants.
	 */
	public static enum MobileNotificationType {
		AT, COMMENT_LIKE, COMMENT, FOLLOW, ITEM_LIKE, APP_FOLLOWING_JOIN, INVITEE_JOIN, EMAIL_CONTACT_JOIN, MOBILE_CONTACT_JOIN
	}

	private String id;
	private MobileNotificationType type;
	private MobileUser eventUser;
	private Date time;
	
	MobileNotification() {
		// for json
	}
	
	public MobileNotification(String id, MobileNotificationType type,
			MobileUser eventUser, Date time) {
		this.id = id;
		this.type = type;
		this.eventUser = eventUser;
		this.time = time;
	}

	@Override
	public String getId() {
		return id;
	}

	public MobileNotificationType getType() {
		return type;
	}

	public MobileUser getEventUser() {
		return eventUser;
	}

	public Date getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "MobileNotification [id=" + id + ", type=" + type
				+ ", eventUser=" + eventUser + ", time=" + time
				+ "]";
	}
}
