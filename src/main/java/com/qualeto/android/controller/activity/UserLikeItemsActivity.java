/*
 * Shows the signed-in user's liked items, supplying the two hooks the base activity calls: a
 * top-bar title and a configured list adapter. The adapter's hide-display-time and
 * hide-source-site flags come from the application's manifest metadata, so one shared list screen
 * can be tuned per build.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.view.TopBar;

public class UserLikeItemsActivity extends BaseUserLikeItemsActivity {
	@Inject
	private ApplicationInfoService applicationInfoService;
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.liked_item));
	}

	@Override
	protected UpdateEntriesAdapter createUpdateEntriesAdapter() {
		UpdateEntriesAdapter updateEntriesAdapter = new UpdateEntriesAdapter(this, imageLoader);
		// A metadata key that is absent reads as false through Bundle.getBoolean, so both time and
		// source stay shown unless the flag is set.
		Bundle metaData = applicationInfoService.getMetaData();
		updateEntriesAdapter.setHideDisplayTime(metaData.getBoolean(AppConstants.META_QUALETO_HIDE_DISPLAY_TIME));
		updateEntriesAdapter.setHideSourceSite(metaData.getBoolean(AppConstants.META_QUALETO_HIDE_SOURCE_SITE));
		return updateEntriesAdapter;
	}

}
