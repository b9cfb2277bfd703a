/*
 * Abstract base holding a recommended app's name, logo URL, download URL and description, set by
 * the public constructor or by deserialization into the protected fields.
 */
package com.qualeto.model.domain.mobile;

public abstract class MobileRecommendedApp {
	protected String name;
	protected String logoUrl;
	protected String downloadUrl;
	protected String description;

	MobileRecommendedApp() {
		// for Jackson deserialize
	}

	public MobileRecommendedApp(String name, String logoUrl,
			String downloadUrl, String description) {
		this.name = name;
		this.logoUrl = logoUrl;
		this.downloadUrl = downloadUrl;
		this.description = description;
	}
}
