/*
 * Titles the user-relation screen from the base class's name map, keyed by the current relation
 * type.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.view.TopBar;

public class UserRelationActivity extends BaseUserRelationActicity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		// A type missing from the map yields a null title.
		topBar.setTitle(userPageRelationTypeNameMap.get(userPageRelationType));
	}

}
