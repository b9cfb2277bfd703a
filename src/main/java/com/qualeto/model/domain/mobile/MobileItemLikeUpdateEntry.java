/*
 * Represents a feed entry for a user liking an item. It keeps the item entry, the liking user and
 * the like time, and serves the MobileUpdateEntry accessors from them. getItem unwraps the item
 * from the stored entry.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileItemLikeUpdateEntry extends MobileUpdateEntry {
	
	private MobileItemEntry itemEntry;
	private MobileUser userLikeIt;
	private Date likeTime;
	
	MobileItemLikeUpdateEntry() {
		// empty
	}

	public MobileItemLikeUpdateEntry(boolean ignoredByLoginUser, MobileItemEntry itemEntry,
			MobileUser userLikeIt, Date likeTime) {
		super(ignoredByLoginUser);
		this.itemEntry = itemEntry;
		this.userLikeIt = userLikeIt;
		this.likeTime = likeTime;
	}
	
	public MobileItemEntry getItemEntry() {
		return itemEntry;
	}

	@Override
	public MobileItem getItem() {
		// Needs itemEntry to be non-null; the no-argument constructor leaves it null, so this
		// throws NullPointerException until the field is set.
		return itemEntry.getItem();
	}

	@Override
	public MobileUser getActionUser() {
		return userLikeIt;
	}

	@Override
	public Date getActionTime() {
		return likeTime;
	}

	@Override
	public String toString() {
		return "MobileItemLikeUpdateEntry [itemEntry=" + itemEntry
				+ ", userLikeIt=" + userLikeIt + ", likeTime=" + likeTime
				+ ", toString()=" + super.toString() + "]";
	}

}
