/*
 * Chooses whether an offline download fetches images along with the text or the text only.
 */
package com.qualeto.android.model.domain;

public enum OfflineDownloadMode {
	/**
	 * 全部下载，包括图片
	 */
	DOWNLOAD_ALL,
	/**
	 * 只下载文字
	 */
	ONLY_TEXT
}
