/*
 * Shows share targets as TextViews, each with an icon above its title. getView reuses the row view
 * and passes it to display along with the item's icon and title resource ids. display sets the
 * text, the top compound drawable, a tag and skin-dependent colors. skinMode is read at bind time,
 * so rows change skin only when redrawn.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ShareItemResource;
import com.qualeto.android.model.domain.SkinMode;

import java.util.List;

public class ShareItemsAdapter extends BaseAdapter {
	private LayoutInflater factory;
	private List<ShareItemResource> shareItems;
	private SkinMode skinMode;

	public ShareItemsAdapter(Context context, List<ShareItemResource> shareItems) {
		factory = LayoutInflater.from(context);
		this.shareItems = shareItems;
	}

	@Override
	public int getCount() {
		return shareItems.size();
	}

	@Override
	public ShareItemResource getItem(int position) {
		return shareItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The share_item layout's root must be a TextView, because display casts the row view
			// to one.
			convertView = factory.inflate(R.layout.share_item, parent, false);
		}
		ShareItemResource shareItemRes = getItem(position);
		display((TextView) convertView, shareItemRes.getIconResId(),
				shareItemRes.getTitleResId());
		return convertView;
	}

	/**
	 * Does not notify the adapter, so visible rows keep their old skin until they are rebound.
	 */
	public void setSkinMode(SkinMode skinMode) {
		this.skinMode = skinMode;
	}
	
	/**
	 * Both skin branches set the text color and background, so a recycled view is fully restyled
	 * whichever skin it had before.
	 */
	private void display(TextView textView, int iconResId, int textResId) {
		textView.setText(textResId);
		// The icon goes in the top slot with its intrinsic size; 0 leaves the other three sides
		// empty.
		textView.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
		// The tag is the title resource id, boxed as an Integer, so it identifies which share item
		// the view shows.
		textView.setTag(textResId);
		
		Resources res = textView.getResources();
		if(skinMode == SkinMode.NIGHT) {
			textView.setTextColor(res.getColor(R.color.color_12));
			textView.setBackgroundResource(R.drawable.share_item_bg_night);
		} else {
			textView.setTextColor(res.getColor(R.color.share_item_name));
			textView.setBackgroundResource(R.drawable.share_item_bg);
		}
	}
}
