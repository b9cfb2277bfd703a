/*
 * Serializable subscription record with an sn, name, description and image URL, built by the
 * four-argument constructor or by deserialization. It has no getters, so only toString reads its
 * fields here.
 */
package com.qualeto.model.domain.mobile;

import java.io.Serializable;

public class MobileSubscription implements Serializable {

	private static final long serialVersionUID = -3412839512006270317L;

	private String sn;
	private String name;
	private String description;
	private String imageUrl;

	MobileSubscription() {
		// for Jackson deserialize
	}

	public MobileSubscription(String sn, String name, String description,
			String imageUrl) {
		this.sn = sn;
		this.name = name;
		this.description = description;
		this.imageUrl = imageUrl;
	}

	@Override
	public String toString() {
		return "MobileSubscription [sn=" + sn + ", name=" + name
				+ ", description=" + description + ", imageUrl=" + imageUrl
				+ "]";
	}
}
