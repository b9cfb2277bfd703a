/*
 * Maps each image operation to its short opcode string, which getOpcode returns.
 */
package com.qualeto.android.model.domain;

public enum ImageOperator {
	/**
	 * 缩略图
	 */
	THUMBNAIL_ITEM("ti"),
	/**
	 * 裁剪
	 */
	THUMBNAIL_CROP("tc"),
	/**
	 * 最大宽度
	 */
	THUMBNAIL_MAX_WIDTH("tmw"),
	/**
	 * 用于mobileBig
	 */
	MOBILE_BIG("mb");
	
	private final String opcode;

	private ImageOperator(String opcode) {
		this.opcode = opcode;
	}

	public String getOpcode() {
		return opcode;
	}
	
}
