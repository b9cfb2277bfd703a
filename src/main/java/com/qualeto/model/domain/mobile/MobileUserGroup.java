/*
 * Group record of an id and a name; it has no getters, so only toString shows its fields.
 */
package com.qualeto.model.domain.mobile;

public class MobileUserGroup {
	private String id;
	private String name;

	MobileUserGroup() {
		// for Jackson deserialize
	}

	@Override
	public String toString() {
		return "MobileUserGroup [id=" + id + ", name=" + name + "]";
	}
}
