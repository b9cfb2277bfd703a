/*
 * Read-only item record holding an id, a metadata string, a thumbnail URL and a creation time. It
 * has no setters and no public constructor, so its values come only from field-based
 * deserialization.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileItem implements IdModel {
	private String id;
	private String metadata;
	private String thumbnailUrl;
	private Date creationTime;

	MobileItem() {
		// for Jackson deserialize
	}

	@Override
	public String getId() {
		return id;
	}

	public String getMetadata() {
		return metadata;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		return "MobileItem [id=" + id + ", metadata=" + metadata
				+ ", thumbnailUrl=" + thumbnailUrl + ", creationTime="
				+ creationTime + "]";
	}
}
