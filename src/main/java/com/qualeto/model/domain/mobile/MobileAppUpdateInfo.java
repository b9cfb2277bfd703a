/*
 * Update answer read from JSON. It says whether the running version needs no update, may update or
 * must update, and carries the newest version number and the download URL; with no setters or
 * public constructor, only deserialization fills it.
 */
package com.qualeto.model.domain.mobile;

public class MobileAppUpdateInfo {

	public static enum MobileVersionState {
		NO_UPDATE,
		CAN_UPDATE,
		MUST_UPDATE
	}

	private MobileVersionState versionState;
	private int newestVersion;
	private String url;

	MobileAppUpdateInfo() {
		// for Jackson deserialize
	}

	public MobileVersionState getVersionState() {
		return versionState;
	}

	public int getNewestVersion() {
		return newestVersion;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "MobileAppUpdateInfo [versionState=" + versionState
				+ ", newestVersion=" + newestVersion + ", url=" + url + "]";
	}
}
