/*
 * Describes a discussion group: its id, owning user, name, icon URL and creation time, all set by
 * the constructor and exposed only through getters. MobileDiscussThread points back to a group
 * through its group field, and MobileDiscussGroupInfo wraps a group with summary counts.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileDiscussGroup {
	
	private String id;
	private MobileUser owner;
	private String name;
	private String iconUrl;
	private Date creationTime;
	
	MobileDiscussGroup() {
		// for jackson
	}

	public MobileDiscussGroup(String id, MobileUser owner, String name,
			String iconUrl, Date creationTime) {
		this.id = id;
		this.owner = owner;
		this.name = name;
		this.iconUrl = iconUrl;
		this.creationTime = creationTime;
	}

	public String getId() {
		return id;
	}

	public MobileUser getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		return "MobileDiscussGroup [id=" + id + ", owner=" + owner + ", name="
				+ name + ", iconUrl=" + iconUrl + ", creationTime="
				+ creationTime + "]";
	}
}
