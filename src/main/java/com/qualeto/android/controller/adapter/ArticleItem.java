package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

/**
 * View holder for one article row; it reapplies skin resources only when the skin changes.
 */
public class ArticleItem extends SkinViewHolder {
	private TextView title;
	private TextView webSiteName;
	private TextView displayTime;
	private TextView itemNumLikes;
	private TextView numComments;
	private LinearLayout contentLayout;
	private ImageView contentThumbnail;
	private ArticleItemReason articleItemReason;

	public ArticleItem(View container) {
		super(container);
		title = (TextView) container.findViewById(R.id.title);
		webSiteName = (TextView) container.findViewById(R.id.web_site_name);
		displayTime = (TextView) container.findViewById(R.id.display_time);

		itemNumLikes = (TextView) container.findViewById(R.id.item_num_likes);
		numComments = (TextView) container.findViewById(R.id.num_comments);

		contentThumbnail = (ImageView) container.findViewById(R.id.content_thumbnail);
		contentLayout = (LinearLayout) container.findViewById(R.id.content_layout);
	}

	public void display(ImageLoader imageLoader, MobileReaderItemEntry readerItemEntry, int position, ImageDisplayPolicy imageDisplayPolicy, boolean hideSourceSite,
			boolean hideDisplayTime, boolean read) {
		// The read flag is kept on the container so updateReadStatus can recolour text without the
		// entry.
		container.setTag(R.id.reader_item_read_tag, read);
		MobileItem item = readerItemEntry.getItem();
		title.setText(item.getMetadata());
		Utils.setViewText(webSiteName, readerItemEntry.getWebsiteName(), hideSourceSite ? View.GONE : View.VISIBLE);
		Utils.setViewText(displayTime, Utils.calcDisplayTime(readerItemEntry.getDisplayTime()), hideDisplayTime ? View.GONE : View.VISIBLE);

		// Shown count adds named and anonymous likes, e.g. 3 + 2 shows 5.
		Utils.setViewNum(itemNumLikes, readerItemEntry.getNumUsersLikeIt() + readerItemEntry.getNumUsersWithoutNameLikeIt());
		Utils.setViewNum(numComments, readerItemEntry.getNumUsersCommentIt() + readerItemEntry.getNumWeiboCommentIt());
		displayImage(imageLoader, readerItemEntry, imageDisplayPolicy);
		// The reason view is created only once a reason first appears; its ViewStub can be
		// inflated only once.
		if (readerItemEntry.getReason() != null) {
			if (articleItemReason == null) {
				articleItemReason = new ArticleItemReason(contentLayout);
			}
		}
		// Once created, it is always updated, so a recycled row with no reason hides it.
		if (articleItemReason != null) {
			articleItemReason.display(imageLoader, readerItemEntry.getReason());
		}
		// Records the row position on the content layout.
		contentLayout.setTag(position);
		updateSkins(imageLoader.skinMode());
	}

	protected void displayImage(ImageLoader imageLoader, MobileReaderItemEntry readerItemEntry, ImageDisplayPolicy imageDisplayPolicy) {
		String imageUrl = null;
		// With no big images the URL stays null and the policy gets null.
		if (!readerItemEntry.getObBigImageIds().isEmpty()) {
			imageUrl = Utils.getItemImageUrl(readerItemEntry.getObBigImageIds().get(0), ImageOperator.THUMBNAIL_ITEM, readerItemEntry.getItem().getId(), 0, 0);
		}
		imageDisplayPolicy.updateImage(imageLoader, contentThumbnail, imageUrl);
	}

	public ImageView getContentThumbnail() {
		return contentThumbnail;
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		// The skin last applied to this recycled row is read from its tag.
		SkinMode itemSkinMode = (SkinMode) container.getTag(R.id.item_skin_tag);
		if (Utils.shouldUpdateSkin(itemSkinMode, skinMode)) {
			updateResources(skinMode);
			container.setTag(R.id.item_skin_tag, skinMode);
		} else {
			// Same skin: only text colours change, since the read flag may differ for each bound
			// entry.
			updateReadStatus(skinMode);
		}

	}

	private void updateReadStatus(SkinMode skinMode) {
		// Expects display() to have set the tag first; otherwise unboxing null throws.
		boolean read = (Boolean) container.getTag(R.id.reader_item_read_tag);
		Utils.updateTextColor(title, read ? R.color.reader_item_content_read : R.color.color_7, read ? R.color.reader_item_content_read_night : R.color.color_4, skinMode);
		Utils.updateTextColor(webSiteName, read ? R.color.reader_item_content_read : R.color.color_8, read ? R.color.reader_item_content_read_night : R.color.color_9,
				skinMode);
		Utils.updateTextColor(displayTime, read ? R.color.reader_item_content_read : R.color.color_8, read ? R.color.reader_item_content_read_night : R.color.color_9,
				skinMode);

		Utils.updateTextColor(itemNumLikes, read ? R.color.reader_item_content_read : R.color.color_8, read ? R.color.reader_item_content_read_night : R.color.color_9,
				skinMode);
		Utils.updateTextColor(numComments, read ? R.color.reader_item_content_read : R.color.color_8, read ? R.color.reader_item_content_read_night : R.color.color_9,
				skinMode);
	}

	@Override
	protected void updateResources(SkinMode skinMode) {
		Utils.updateViewBackgroundResource(contentLayout, R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, skinMode);
		Utils.updateViewBackgroundResource(itemNumLikes, R.drawable.ic_unliked, R.drawable.ic_unliked_night, skinMode);
		Utils.updateViewBackgroundResource(numComments, R.drawable.ic_comment, R.drawable.ic_comment_night, skinMode);
		updateReadStatus(skinMode);
	}
}
