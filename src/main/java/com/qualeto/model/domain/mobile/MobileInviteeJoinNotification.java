/*
 * A MobileNotification that also carries an email address. Id, type, event user and time go
 * unchanged to the parent constructor, so the caller chooses the type instead of it being fixed
 * here.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileInviteeJoinNotification extends MobileNotification {
	private String email;
	
	MobileInviteeJoinNotification() {
		// for json
	}

	public MobileInviteeJoinNotification(String id,
			MobileNotificationType type, MobileUser eventUser, Date time,
			String email) {
		super(id, type, eventUser, time);
		this.email = email;
	}
	
	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return "MobileInviteeJoinNotification [email=" + email
				+ ", toString()=" + super.toString() + "]";
	}
}
