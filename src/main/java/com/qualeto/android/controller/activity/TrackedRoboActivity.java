package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.PreferencesHelper;

import roboguice.activity.RoboActivity;

/**
 * Base of the app's activities: gives them the image loader and the
 * preferences, and applies the current skin when it differs from the one the
 * views show (layouts are drawn in the day skin).
 */
public class TrackedRoboActivity extends RoboActivity implements ThemeChanger {
	@Inject
	protected ImageLoader imageLoader;
	@Inject
	protected PreferencesHelper prefHelper;

	private SkinMode appliedSkinMode = SkinMode.DAY;

	@Override
	protected void onResume() {
		super.onResume();
		SkinMode skinMode = imageLoader.skinMode();
		if (skinMode != appliedSkinMode) {
			updateSkins(skinMode);
			appliedSkinMode = skinMode;
		}
	}

	protected Bundle getExtras(Bundle savedInstanceState) {
		return savedInstanceState != null ? savedInstanceState : getIntent()
				.getExtras();
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
	}
}
