/*
 * Pairs a user with a Weibo profile. Both are set by the constructor and only read afterwards.
 */
package com.qualeto.model.domain.mobile;

public class MobileUserWithWeiboProfile {
	private MobileUser user;
	private MobileWeiboUserProfile weiboProfile;
	
	/**
	 * Leaves both user and weiboProfile null. The public constructor's profile argument is what
	 * fills weiboProfile.
	 */
	MobileUserWithWeiboProfile(){
		
	}
	
	public MobileUserWithWeiboProfile(MobileUser user,
			MobileWeiboUserProfile profile) {
		super();
		this.user = user;
		this.weiboProfile = profile;
	}

	public MobileUser getUser() {
		return user;
	}

	public MobileWeiboUserProfile getWeiboProfile() {
		return weiboProfile;
	}

	@Override
	public String toString() {
		return "MobileUserWithWeiboProfile [user=" + user + ", weiboProfile="
				+ weiboProfile + "]";
	}
	
}
