/*
 * Holds a Weibo screen name and avatar URL as two strings, set once by the constructor and read
 * through getters.
 */
package com.qualeto.model.domain.mobile;

public class MobileWeiboUserProfile {
	private String weiboScreenName;
	private String avatarUrl;

	/**
	 * Leaves both strings null, and toString then prints them as null.
	 */
	MobileWeiboUserProfile(){
		
	}
	
	public MobileWeiboUserProfile(String weiboScreenName,
			String avatarUrl) {
		super();
		this.weiboScreenName = weiboScreenName;
		this.avatarUrl = avatarUrl;
	}
	
	public String getWeiboScreenName() {
		return weiboScreenName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public String toString() {
		return "MobileWeiboUserProfile [weiboScreenName=" + weiboScreenName
				+ ", avatarUrl=" + avatarUrl + "]";
	}
	
}
