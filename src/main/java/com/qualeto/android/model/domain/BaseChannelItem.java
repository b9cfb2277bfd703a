/*
 * Serializable channel value holding an id, name and image id, built directly or from a
 * MobileSiteCategory's id, name and image id. Equality and hashing cover all three fields and
 * allow nulls.
 */
package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.IdModel;
import com.qualeto.model.domain.mobile.MobileSiteCategory;

import java.io.Serializable;

public class BaseChannelItem implements IdModel, Serializable {

	private static final long serialVersionUID = 4209657741529104283L;

	private String id;
	private String name;
	private String imageId;

	BaseChannelItem() {
	}

	public BaseChannelItem(String id, String name, String imageId) {
		this.id = id;
		this.name = name;
		this.imageId = imageId;
	}

	public BaseChannelItem(MobileSiteCategory category) {
		this(category.getId(), category.getName(), category.getObImageId());
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field is mixed in with the factor 31, and a null field adds 0, matching how equals
		// treats two nulls as equal.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((imageId == null) ? 0 : imageId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing classes means a subclass instance never equals a BaseChannelItem with the same
		// three fields.
		if (obj == null || getClass() != obj.getClass())
			return false;
		BaseChannelItem other = (BaseChannelItem) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (imageId == null) {
			if (other.imageId != null)
				return false;
		} else if (!imageId.equals(other.imageId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BaseChannelItem [id=" + id + ", name=" + name + ", imageId="
				+ imageId + "]";
	}
}
