/*
 * Sort orders, each tied to one icon for day display and one for night display.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.commons.R;

public enum Order {
	TIME_DESC(R.drawable.ic_sort_by_time, R.drawable.ic_sort_by_time_night),
	HOT_DESC(R.drawable.ic_sort_by_hot, R.drawable.ic_sort_by_hot_night);
	
	private int imageResId;
	private int imageNightResId;
	
	/**
	 * The first argument is the day icon and the second the night icon, and each constant must
	 * keep that order.
	 */
	private Order(int imageResId, int imageNightResId) {
		this.imageResId = imageResId;
		this.imageNightResId = imageNightResId;
	}

	public int getImageResId() {
		return imageResId;
	}

	public int getImageNightResId() {
		return imageNightResId;
	}
	
}
