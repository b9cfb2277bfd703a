/*
 * Holds, without setters, the text content and the image reference to share.
 */
package com.qualeto.android.model.domain;

public class ShareInfo {
	private String content;
	private String shareImage;

	public ShareInfo(String content, String shareImage) {
		this.content = content;
		this.shareImage = shareImage;
	}
	
	public String getContent() {
		return content;
	}

	public String getShareImage() {
		return shareImage;
	}
	
}
