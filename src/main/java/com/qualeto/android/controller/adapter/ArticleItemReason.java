/*
 * Shows why an article was recommended, as a reason strip inflated from a ViewStub in the article
 * row. A null reason hides the strip. A hot-item reason shows the "today hot" text in orange with
 * its picture, while a similar-user reason shows that user's round avatar, screen name and a like
 * icon. Any other MobileReason subtype throws.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileHotItemReason;
import com.qualeto.model.domain.mobile.MobileReason;
import com.qualeto.model.domain.mobile.MobileSimilarUserReason;
import com.qualeto.model.domain.mobile.MobileUser;

public class ArticleItemReason {
	private LinearLayout articleResonLayout;
	private ImageView reasonDescPic;
	private ImageView reasonAvatar;
	private TextView reasonDesc;
	private ImageView reasonLikePic;

	public ArticleItemReason(View parent) {
		ViewStub articleResonViewStub = (ViewStub) parent.findViewById(R.id.article_item_reason_view_stub);
		// The stub is inflated once, here; the stub is then removed from its parent, so a second
		// instance on the same parent would find no stub.
		articleResonLayout = (LinearLayout) articleResonViewStub.inflate();
		// The reason views live in the inflated layout, so they are looked up after inflation.
		reasonDescPic = (ImageView) parent.findViewById(R.id.reason_desc_pic);
		reasonAvatar = (ImageView) parent.findViewById(R.id.reason_avatar);
		reasonDesc = (TextView) parent.findViewById(R.id.reason_desc);
		reasonLikePic = (ImageView) parent.findViewById(R.id.reason_like_pic);
	}

	public void display(ImageLoader imageLoader, MobileReason articleItemReason) {
		if (articleItemReason == null) {
			// Rows are reused, so every call sets the strip's visibility.
			articleResonLayout.setVisibility(View.GONE);
		} else {
			articleResonLayout.setVisibility(View.VISIBLE);
			if (articleItemReason instanceof MobileHotItemReason) {
				// Each branch sets the visibility of all three optional views, so a reused row
				// shows nothing left over from its last reason.
				reasonDescPic.setVisibility(View.VISIBLE);
				reasonAvatar.setVisibility(View.GONE);
				reasonDesc.setText(R.string.reason_today_hot);
				reasonDesc.setTextColor(reasonDesc.getResources().getColor(R.color.orange));
				reasonLikePic.setVisibility(View.GONE);
			} else if (articleItemReason instanceof MobileSimilarUserReason) {
				reasonDescPic.setVisibility(View.GONE);
				reasonAvatar.setVisibility(View.VISIBLE);
				MobileUser user = ((MobileSimilarUserReason) articleItemReason).getUser();
				imageLoader.displayRoundAvatar(user.getImageName(), reasonAvatar);
				reasonDesc.setText(user.getScreenName());
				// The screen-name colour follows the loader's day or night mode: color_8 by day,
				// color_9 by night.
				reasonDesc.setTextColor(reasonDesc.getResources().getColor(imageLoader.isDayMode() ? R.color.color_8 : R.color.color_9));
				reasonLikePic.setVisibility(View.VISIBLE);
			} else {
				// Failing loudly keeps an unhandled reason type from being drawn with stale views.
				throw new RuntimeException("Unsupport to display reason type: " + articleItemReason.getClass());
			}
		}

	}
}
