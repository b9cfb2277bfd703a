/*
 * Callback with no arguments for a change in data.
 */
package com.qualeto.android.controller.activity;

public interface DataChangeListener {

	void onDataChanged();
}
