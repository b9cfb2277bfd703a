/*
 * Holds one address-book contact: a display name plus phone numbers and email addresses as plain
 * strings. The lists are kept as the references passed in.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileContact {
	private String displayName;
	private List<String> phones;
	private List<String> emails;
	
	/**
	 * Leaves all three fields null, so readers of phones or emails must handle null as well as an
	 * empty list.
	 */
	MobileContact() {
		// for jackson
	}
	
	public MobileContact(String displayName, List<String> phones,
			List<String> emails) {
		this.displayName = displayName;
		this.phones = phones;
		this.emails = emails;
	}

	public String getDisplayName() {
		return displayName;
	}

	public List<String> getPhones() {
		return phones;
	}

	public List<String> getEmails() {
		return emails;
	}

	@Override
	public String toString() {
		return "MobileContact [displayName=" + displayName + ", phones="
				+ phones + ", emails=" + emails + "]";
	}
}
