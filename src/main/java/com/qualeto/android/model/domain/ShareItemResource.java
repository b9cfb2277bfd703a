/*
 * Immutable pair of Android resource ids, one for an icon and one for a title string.
 */
package com.qualeto.android.model.domain;

public class ShareItemResource {
	private final int iconResId;
	private final int titleResId;

	public ShareItemResource(int iconResId, int titleResId) {
		this.iconResId = iconResId;
		this.titleResId = titleResId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getTitleResId() {
		return titleResId;
	}
}
