/*
 * Pairs an ArticlePage with a set of image id strings so they can be handed on together. The set
 * is kept as passed, so changes made through another reference show up in getImageIds.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.view.ArticlePage;

import java.util.Set;

public class ProcessArticle {
	private ArticlePage page;
	private Set<String> imageIds;

	public ProcessArticle(ArticlePage page, Set<String> imageIds) {
		this.page = page;
		this.imageIds = imageIds;
	}

	public ArticlePage getPage() {
		return page;
	}

	public Set<String> getImageIds() {
		return imageIds;
	}

	@Override
	public String toString() {
		return "ProcessArticle [page=" + page + ", imageIds=" + imageIds + "]";
	}
	
}
