/*
 * Holds an item's text content with the ids of its large images. A deprecated list of thumbnail
 * URLs is still set by the constructor and returned by its getter. Both lists are kept as the
 * references passed in.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileItemContent {
	private String itemContent;
	private List<String> bigImageIds;
	
	@Deprecated
	private List<String> bigImageThumbnailUrls;		
	
	public MobileItemContent(String itemContent, List<String> bigImageIds, List<String> bigImageThumbnailUrls) {
		this.itemContent = itemContent;
		this.bigImageIds = bigImageIds;
		this.bigImageThumbnailUrls = bigImageThumbnailUrls;
	}
	
	MobileItemContent() {
		// empty for jackson
	}
	
	public String getItemContent() {
		return itemContent;
	}
	
	public List<String> getBigImageIds() {
		return bigImageIds;
	}
	
	@Deprecated
	public List<String> getBigImageThumbnailUrls() {
		return bigImageThumbnailUrls;
	}
}
