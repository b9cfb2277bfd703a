/*
 * Immutable popup entry with a display name and an optional value, which the one-argument
 * constructor leaves null.
 */
package com.qualeto.android.model.domain;

public class TopBarPopupItem {
	private final String name;
	private final String value;

	public TopBarPopupItem(String name) {
		this(name, null);
	}

	public TopBarPopupItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
