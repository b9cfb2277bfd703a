/*
 * Module configuration for the app build: it extends the base HTTP header set with an app id read
 * from manifest meta-data.
 */
package com.qualeto.android.config;

import android.content.Context;
import android.os.Bundle;

import com.qualeto.android.util.AppConstants;

import java.util.Map;

public class AppModuleConfig extends ModuleConfig {

	public AppModuleConfig(Context context) {
		super(context);
	}

	@Override
	public Map<String, String> getHttpExtraHeaders(Bundle metaData) {
		Map<String, String> extraHeaders = super.getHttpExtraHeaders(metaData);
		// Relies on the map from the base class being mutable; a missing meta-data entry puts a
		// null value.
		extraHeaders.put("X-Auto-App-Id",
				metaData.getString(AppConstants.META_QUALETO_AUTO_APP_ID));
		return extraHeaders;
	}

}
