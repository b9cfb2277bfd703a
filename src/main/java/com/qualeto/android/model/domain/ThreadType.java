/*
 * Two kinds of discussion thread list, each with the relative URL path it is fetched from and a
 * string resource id for its title.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;

public enum ThreadType {
	/**
	 * 我发布的话题
	 */
	MY_THREAD("discuss/user/threads", R.string.my_published_discussion_threads),
	/**
	 * 参与的话题
	 */
	REPLIED_THREAD("discuss/user/replied-threads", R.string.my_replied_discussion_threads);

	private String url;
	private int titleResId;

	private ThreadType(String url, int titleResId) {
		this.url = url;
		this.titleResId = titleResId;
	}
	
	public String url() {
		return url;
	}

	public int titleResId() {
		return titleResId;
	}
}
