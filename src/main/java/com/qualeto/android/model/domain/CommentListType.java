/*
 * Two comment list sources, each pairing the title shown for the list with the relative request
 * path used to load it.
 */
package com.qualeto.android.model.domain;

public enum CommentListType {
	QUALETO("评论", "comment/list/"),
	WEIBO("微博评论", "comment/weibo/list/");

	private final String title;
	private final String url;

	private CommentListType(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
