/*
 * Sync styles, each with a format string that joins its parts with "|".
 */
package com.qualeto.android.model.domain;

public enum WeiboSyncStyle {
	TITLE_CONTENT_THUMBNAIL("TITLE|CONTENT|THUMBNAIL"),
	TITLE_THUMBNAIL("TITLE|THUMBNAIL"),
	TITLE("TITLE");
	
	private String format;
	
	private WeiboSyncStyle(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}
	
	/**
	 * 将String转换为对象，其中"|"用"_"替代
	 */
	public static WeiboSyncStyle toStyle(String format) {
		// "TITLE|THUMBNAIL" becomes TITLE_THUMBNAIL; valueOf throws IllegalArgumentException for
		// an unknown name, and a null format throws NullPointerException.
		return valueOf(format.replaceAll("\\|", "_"));
	}
}
