/*
 * Tells a loader whether fetched data replaces part of the current DTO, temporarily stands in for
 * all of it, or is appended to it.
 */
package com.qualeto.android.model.domain;

public enum LoadMode {
	/**
	 * REFRESH：代表标准的下拉刷新模式，加载并替换DTO的相关字段
	 */
	REFRESH,
	/**
	 * RELOAD：加载并暂时顶替全部DTO。如果加载失败，可以用REFRESH模式重新加载缓存的DTO
	 */
	RELOAD,
	/**
	 * LOADMORE：代表标准的上拉加载新数据模式，加载并追加到DTO的相关字段
	 */
	LOADMORE
}
