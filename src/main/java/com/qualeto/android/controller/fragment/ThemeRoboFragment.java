/*
 * Base fragment that reapplies the skin on every resume when Utils.shouldUpdateSkin accepts the
 * view's tag and the current skin mode. It then stores that mode as the tag. Subclasses put their
 * restyling in updateSkins, which does nothing by default.
 */
package com.qualeto.android.controller.fragment;

import com.google.inject.Inject;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;

import roboguice.fragment.RoboFragment;

public class ThemeRoboFragment extends RoboFragment implements ThemeChanger {
	@Inject
	protected ImageLoader imageLoader;
	@Inject
	protected PreferencesHelper prefHelper;
	
	@Override
	public void onResume() {
		super.onResume();
		SkinMode skinMode = imageLoader.skinMode();
		// The view tag records the skin mode last applied to this view.
		Object themeTag = getView().getTag();
		if (Utils.shouldUpdateSkin(themeTag, skinMode)) {
			updateSkins(skinMode);
			getView().setTag(skinMode);
		}
	}
	
	/**
	 * Empty by default, so subclasses that don't override it change nothing on a skin switch.
	 */
	@Override
	public void updateSkins(SkinMode skinMode) {
	}
}
