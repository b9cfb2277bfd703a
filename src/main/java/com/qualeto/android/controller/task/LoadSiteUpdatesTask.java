/*
 * Loads site-wide update entries from "update/v2/site" into a list view, with request, storage and
 * paging handled by AbstractLoadUpdatesTask. After the parent's setup, onPreExecute adds the site
 * id and an action-time mark to the request, and the site id also names the saved file.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

public class LoadSiteUpdatesTask extends AbstractLoadUpdatesTask {

    @Inject
    private ApplicationInfoService applicationInfoService;

    /**
     * Site id from application metadata; sent as "obSiteId" and used in getFilename().
     */
    private String obSiteId = applicationInfoService.getMetaData().getString(AppConstants.META_QUALETO_ID);

    public LoadSiteUpdatesTask(Context context, XListView updateInfoListView) {
        super(context, "update/v2/site", updateInfoListView, true, true);
    }

    @Override
    protected void onPreExecute() throws Exception {
        super.onPreExecute();
        // "m" is the newest action time held when refreshing and null when loading more, as
        // getActionTimeInMs decides.
        addParam("m", getActionTimeInMs(loadMode));
        addParam("obSiteId", obSiteId);
    }

    @Override
    public String getFilename() {
        return FileHelper.filePath("updates/", obSiteId);
    }

    // /////////////////////////////////////////////
    // protected methods
    // /////////////////////////////////////////////

    @Override
    protected void onSuccess(JsonNode result) throws Exception {
        super.onSuccess(result);
        if (loadMode != LoadMode.LOADMORE) {
            // Reattaching the adapter on a refresh shows the replaced data from the first row.
            updateEntryListView.setAdapter(updateEntriesAdapter);
            // scroll to the first position.
            updateEntryListView.setSelection(0);
        }
    }

    // /////////////////////////////////////////////
    // abstract methods
    // /////////////////////////////////////////////

    @Override
    public Long getActionTimeInMs(LoadMode loadMode) {
        // For any mode but LOADMORE this returns the largest action time in updatesData; LOADMORE
        // gets null.
        return loadMode != LoadMode.LOADMORE ? updatesData.getMaxActionTimeInMs() : null;
    }

}
