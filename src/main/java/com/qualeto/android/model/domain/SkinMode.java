/*
 * Selects between the day and night display themes.
 */
package com.qualeto.android.model.domain;

public enum SkinMode {
	DAY,
	NIGHT
}
