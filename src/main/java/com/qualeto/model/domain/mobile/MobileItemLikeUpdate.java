/*
 * A MobileUpdate about a liked item. The identity, acting user and time go to the parent, and only
 * the item is stored here.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileItemLikeUpdate extends MobileUpdate {
	
	private MobileItem item;
	
	MobileItemLikeUpdate() {
		// empty
	}

	public MobileItemLikeUpdate(String id, MobileUser user, Date actionTime,
			MobileItem item) {
		super(id, user, actionTime);
		this.item = item;
	}

	public MobileItem getItem() {
		return item;
	}

	@Override
	public String toString() {
		return "MobileItemLikeUpdate [item=" + item + ", toString()="
				+ super.toString() + "]";
	}
	
}
