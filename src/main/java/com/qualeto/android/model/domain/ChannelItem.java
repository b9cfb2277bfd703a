/*
 * Describes a navigation channel with two drawable ids, one for its normal state and one for its
 * selected state, on top of what BaseChannelItem holds. Five fixed channels are constants with
 * their own titles and icons. Channels built from a MobileSiteCategory share one default icon
 * pair. Equality and hashing add the two ids to the parent's result.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.model.domain.mobile.MobileSiteCategory;

import java.io.Serializable;

public class ChannelItem extends BaseChannelItem implements Serializable{

	private static final long serialVersionUID = -1002757183373507116L;
	
	/**
	 * Each built-in channel passes null as the first and third parent constructor arguments and
	 * sets only the title.
	 */
	public static final ChannelItem MAIN = new ChannelItem("首页", R.drawable.ic_main_normal, R.drawable.ic_main_selected);
	public static final ChannelItem TODAY_HOT = new ChannelItem("今日热门", R.drawable.ic_today_hot_normal, R.drawable.ic_today_hot_selected);
	public static final ChannelItem UPDATE = new ChannelItem("动态", R.drawable.ic_update_normal, R.drawable.ic_update_selected);
	public static final ChannelItem NOTIFICATION = new ChannelItem("提醒", R.drawable.ic_notification_normal, R.drawable.ic_notification_selected);
	public static final ChannelItem RECOMMENDATION = new ChannelItem("精彩推荐", R.drawable.ic_recommendation_normal, R.drawable.ic_recommendation_selected);
	
    private int normalResId;
    private int seletedResId;
    
    ChannelItem() {
    }
    
    private ChannelItem(String title, int normalResId, int selectedResId) {
    	super(null, title, null);
		this.normalResId = normalResId;
		this.seletedResId = selectedResId;
	}

    /**
     * Every category-based channel gets the same default icons, so two of them differ in equals
     * only through what the parent compares.
     */
    public ChannelItem(MobileSiteCategory category) {
    	super(category);
    	this.normalResId = R.drawable.default_channel_icon_normal;
    	this.seletedResId = R.drawable.default_channel_icon_selected;
	}

	public int getNormalResId() {
		return normalResId;
	}

	public int getSeletedResId() {
		return seletedResId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the parent hash, so objects that equals treats as equal keep equal hashes.
		int result = super.hashCode();
		result = prime * result + normalResId;
		result = prime * result + seletedResId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent's check runs first; the instanceof test after it guards the cast.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof ChannelItem))
			return false;
		ChannelItem other = (ChannelItem) obj;
		if (normalResId != other.normalResId)
			return false;
		if (seletedResId != other.seletedResId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ChannelItem [normalResId=" + normalResId + ", seletedResId="
				+ seletedResId + ", toString()=" + super.toString() + "]";
	}
    
}
