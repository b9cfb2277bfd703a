/*
 * Names the three network conditions under which images may be loaded.
 */
package com.qualeto.android.model.domain;

public enum ImageLoadMode {
	/**
	 * 仅wifi下加载
	 */
	ONLY_WIFI,
	/**
	 * 任何情况都加载
	 */
	ALL_NETWORK,
	/**
	 * 仅显示缓存，无网络自动加载
	 */
	NEVER
}
