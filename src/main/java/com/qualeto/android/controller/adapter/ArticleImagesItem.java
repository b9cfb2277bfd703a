/*
 * Renders an article row with three thumbnails instead of one image. The constructor finds the
 * three image views, and displayImage fills each one from the entry's big image ids through the
 * display policy.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import java.util.ArrayList;
import java.util.List;

public class ArticleImagesItem extends ArticleItem {

	/**
	 * The view at index i shows the image at index i of the big image ids.
	 */
	private List<ImageView> contentThumbnailViews = new ArrayList<ImageView>(3);

	public ArticleImagesItem(View container) {
		super(container);
		contentThumbnailViews.add((ImageView) container.findViewById(R.id.content_thumbnail_0));
		contentThumbnailViews.add((ImageView) container.findViewById(R.id.content_thumbnail_1));
		contentThumbnailViews.add((ImageView) container.findViewById(R.id.content_thumbnail_2));
	}

	@Override
	protected void displayImage(ImageLoader imageLoader, MobileReaderItemEntry readerItemEntry, ImageDisplayPolicy imageDisplayPolicy) {
		List<String> bigImageIds = readerItemEntry.getObBigImageIds();
		// Exactly three images are drawn, so the entry must hold at least three big image ids or
		// get throws IndexOutOfBoundsException.
		for (int i = 0; i < 3; i++) {
			String imageUrl = Utils.getItemImageUrl(bigImageIds.get(i), ImageOperator.THUMBNAIL_ITEM, readerItemEntry.getItem().getId(), 0, 0);
			// The policy decides whether the URL is actually loaded into the view.
			imageDisplayPolicy.updateImage(imageLoader, contentThumbnailViews.get(i), imageUrl);
		}
	}
	

}
