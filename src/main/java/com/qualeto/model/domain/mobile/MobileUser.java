/*
 * Describes one mobile user by id, names, avatar image name and description, built through the
 * five-argument constructor or filled by Jackson. Equality and hash go by name alone, so two users
 * with the same name but different ids are equal.
 */
package com.qualeto.model.domain.mobile;

public class MobileUser implements IdModel {
	private String id;
	private String name;
	private String screenName;
	private String imageName;
	private String description;
	/**
	 * The public constructor never sets legacy, so it stays false unless deserialization fills it.
	 */
	private boolean legacy;

	MobileUser() {
		// for Jackson deserialize
	}

	public MobileUser(String id, String name, String screenName,
			String imageName, String description) {
		this.id = id;
		this.name = name;
		this.screenName = screenName;
		this.imageName = imageName;
		this.description = description;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getImageName() {
		return imageName;
	}

	public String getDescription() {
		return description;
	}

	public boolean isLegacy() {
		return legacy;
	}

	@Override
	public int hashCode() {
		// Hashes the name only, matching equals; a null name hashes to 0.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Also rejects null and admits subclasses.
		if (!(obj instanceof MobileUser))
			return false;
		MobileUser other = (MobileUser) obj;
		// A null name equals only another null name.
		return name == null ? other.name == null : name.equals(other.name);
	}

	@Override
	public String toString() {
		return "MobileUser [id=" + id + ", name=" + name + ", screenName="
				+ screenName + ", imageName=" + imageName + ", description="
				+ description + ", legacy=" + legacy + "]";
	}
}
