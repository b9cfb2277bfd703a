/*
 * Chooses how an ImageView shows an image URL. Each constant overrides updateImage to hide the
 * view, load while hidden, show a cached file or show the URL directly. A null URL leaves the view
 * hidden in every constant.
 */
package com.qualeto.android.model.domain;

import android.view.View;
import android.widget.ImageView;

import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;

public enum ImageDisplayPolicy {
	/**
	 * 隐藏图片，包括缓存
	 */
	HIDDEN {
		@Override
		public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
			imageView.setVisibility(View.GONE);
		}
	},
	/**
	 * 自动加载图片，加载结束后才显示
	 */
	SHOW_ON_LOADED {
		@Override
		public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
			// The view starts hidden, and the loader gets null and 0 as its last two arguments;
			// making the view visible again is left to ImageLoader.
			imageView.setVisibility(View.GONE);
			if (imageUrl != null) {
				imageLoader.displayImage(imageUrl, imageView, null, 0);
			}
		}
	},
	/**
	 * 缓存图片将被显示，不加载未缓存图片，未缓存图片不显示
	 */
	SHOW_CACHE_ONLY {
		@Override
		public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
			if (imageUrl == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				// FileHelper maps the URL to a local cache file path, and that path, not the URL,
				// is passed to displayItemImage.
				String cacheFilePath = FileHelper.getImageCacheFile(imageView.getContext(), imageUrl).getAbsolutePath();
				imageLoader.displayItemImage(cacheFilePath, imageView);
			}
		}
	},
	/**
	 * 直接显示
	 */
	SHOW{
		@Override
		public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
			if (imageUrl == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				imageLoader.displayItemImage(imageUrl, imageView);
			}
		}
	};
	
	/**
	 * 调用imageManager更新imageView
	 */
	public abstract void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl);
	
}
