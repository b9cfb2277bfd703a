/*
 * Base row holder that changes a row's skin resources only when needed. The last applied skin is
 * kept in the container's tag under item_skin_tag, and updateResources runs only when
 * Utils.shouldUpdateSkin says that stored mode needs updating.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

/**
 * 页面换肤view抽象类
 *
 */
public abstract class SkinViewHolder implements ThemeChanger{
	protected View container;

	public SkinViewHolder(View container) {
		this.container = container;
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		SkinMode holderSkinMode = (SkinMode) container.getTag(R.id.item_skin_tag);
		if(Utils.shouldUpdateSkin(holderSkinMode, skinMode)){
			updateResources(skinMode);
			// The mode is recorded after the update so the next call with the same skin can be
			// skipped.
			container.setTag(R.id.item_skin_tag, skinMode);
		}
	}
	/**
	 * Must set every skin-dependent resource, because it is not called again while the recorded
	 * mode is current.
	 */
	protected abstract void updateResources(SkinMode skinMode);
}
