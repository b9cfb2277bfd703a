/*
 * Pairs a user with an introduction text. Both are set only through the constructor and read
 * through getters.
 */
package com.qualeto.model.domain.mobile;

public class MobileElite {
	
	private MobileUser user;
	private String introduction;
	
	MobileElite() {
		// for jackson
	}

	public MobileElite(MobileUser user, String introduction) {
		this.user = user;
		this.introduction = introduction;
	}

	public MobileUser getUser() {
		return user;
	}
	
	public String getIntroduction() {
		return introduction;
	}

	@Override
	public String toString() {
		return "MobileElite [user=" + user + ", introduction=" + introduction
				+ "]";
	}
}
