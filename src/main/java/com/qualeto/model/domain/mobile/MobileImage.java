/*
 * Refers to an image by id, with its height, width and an animated flag. Height and width are
 * Integer, so either may be null, and unboxing a null value to int throws NullPointerException.
 */
package com.qualeto.model.domain.mobile;

public class MobileImage {
	private String id;
	private Integer height;
	private Integer width;
    private boolean animated;
	
	MobileImage() {
	    // empty for jackson
	}
	
	public MobileImage(String id, Integer height, Integer width, boolean animated) {
		this.id = id;
		this.height = height;
		this.width = width;
		this.animated = animated;
	}
	
	public String getId() {
		return id;
	}
		
	public Integer getHeight() {
		return height;
	}

	public Integer getWidth() {
		return width;
	}

	public boolean isAnimated() {
		return animated;
	}

	@Override
	public String toString() {
		return "MobileImage [id=" + id + ", height=" + height + ", width="
				+ width + ", animated=" + animated + "]";
	}
}
