/*
 * Reads the application's manifest meta-data from the package manager and caches the Bundle for
 * later calls.
 */
package com.qualeto.android.model.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ApplicationInfoService {
    private Context context;
    private Bundle metaData;

    public ApplicationInfoService(Context context) {
        this.context = context;
    }

    public Bundle getMetaData() {
        // The cache works only for a non-null bundle; when the manifest has no meta-data, each
        // call queries the package manager again.
        if (metaData != null) {
            return metaData;
        }

        try {
            ApplicationInfo appInfo = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            metaData = appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        return metaData;
    }
}
