/*
 * Single-layout list adapter for article entries. Every row is forced to view type 0, so the base
 * getView always inflates the article layout and calls createArticleItem, which here returns a
 * holder sized to the screen. The constructor computes one image width: the display width minus
 * the margin on both sides. Each new holder stretches its thumbnail container to that width, with
 * a height scaled by the two image constants. On each bind, the thumbnail URL comes from the
 * entry's first big image id if there is one, and the container then takes on the thumbnail's
 * visibility.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

public class ItemInfoListAdapter extends ItemInfoListBaseAdapter {
	
	private int imageWidth;

	public ItemInfoListAdapter(Context context, ImageLoader imageLoader, DisplayMetrics displayMetrics) {
		super(context, imageLoader);
		
		Resources res = context.getResources();
		// The margin is subtracted twice, once per side: a 1080-pixel-wide screen with a 20-pixel
		// margin gives 1040. It is computed only here, so every holder this adapter makes shares
		// the same width.
		imageWidth = displayMetrics.widthPixels - res.getDimensionPixelSize(R.dimen.article_image_margin)*2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// This returns 0 instead of the base lookup in the module's position-to-type map, so the
		// base getView never takes its images-layout branch for this adapter.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	protected ArticleItem createArticleItem(View convertView) {
		return new ArticleItem(convertView){
			{
				// Thumbnail area keeps a 466x315 aspect ratio at full width
				ImageView contentThumbnail = getContentThumbnail();
				RelativeLayout contentThumbnailLayout = ((RelativeLayout)contentThumbnail.getParent());
				ViewGroup.LayoutParams layoutParams = contentThumbnailLayout.getLayoutParams();
				layoutParams.width = imageWidth;
				// The width is multiplied before dividing so the integer result keeps its
				// precision; any fraction left after the division is truncated.
				layoutParams.height = imageWidth*AppConstants.IMAGE_TEMPPLATE_HEIGHT/AppConstants.ARTICLE_ITEM_IMAGE_WIDTH;
			}
			
			@Override
			protected void displayImage(ImageLoader imageLoader, MobileReaderItemEntry itemInfo, ImageDisplayPolicy imageDisplayPolicy){
				ImageView contentThumbnail = getContentThumbnail();
				RelativeLayout contentThumbnailLayout = ((RelativeLayout)contentThumbnail.getParent());
				String thumbnailUrl = null;
				// With no big image ids the URL stays null, and updateImage is called with null.
				if(!itemInfo.getObBigImageIds().isEmpty()) {
		            thumbnailUrl = Utils.getItemImageUrl(itemInfo.getObBigImageIds().get(0),
		            		ImageOperator.THUMBNAIL_CROP, itemInfo.getItem().getId(), AppConstants.ARTICLE_ITEM_IMAGE_WIDTH, AppConstants.IMAGE_TEMPPLATE_HEIGHT);
				}
				imageDisplayPolicy.updateImage(imageLoader, contentThumbnail, thumbnailUrl);
				// The container copies the thumbnail's visibility, so whatever visibility
				// updateImage set on the image also applies to the sized frame around it.
				contentThumbnailLayout.setVisibility(contentThumbnail.getVisibility());
			}
		};
	}
}
