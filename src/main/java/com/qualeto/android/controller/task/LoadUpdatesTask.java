/*
 * Loads update entries of one selected type from "update/v2/get" into a list view on top of
 * AbstractLoadUpdatesTask. The type item must be set before any run, because onPreExecute sends
 * its value as "gn" and getFilename names the saved file after it. execute(LoadMode) reuses the
 * current type and does nothing when none is set, while execute(TopBarPopupItem, LoadMode) sets
 * both and starts.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

public class LoadUpdatesTask extends AbstractLoadUpdatesTask {

    private TopBarPopupItem currentUpdateTypeItem;

    public LoadUpdatesTask(Context context, XListView updateInfoListView) {
        super(context, "update/v2/get", updateInfoListView, true, true);
    }

    @Override
    protected void onPreExecute() throws Exception {
        super.onPreExecute();
        addParam("m", getActionTimeInMs(loadMode));
        // The selected type's value tells the server which group of updates to return.
        addParam("gn", currentUpdateTypeItem.getValue());
    }

    @Override
    public String getFilename() {
        // One saved file per type name, so switching types keeps their data apart.
        return FileHelper.filePath("updatesV2/", currentUpdateTypeItem.getName());
    }

    // ////////////////////////////////////////////
    // public methods
    // ////////////////////////////////////////////

    public void execute(TopBarPopupItem currentUpdateTypeItem, LoadMode loadMode) {
        this.currentUpdateTypeItem = currentUpdateTypeItem;
        this.loadMode = loadMode;
        execute();
    }

    @Override
    public void execute(LoadMode loadMode) {
        // Without a selected type the call is silently ignored.
        if (currentUpdateTypeItem != null) {
            execute(currentUpdateTypeItem, loadMode);
        }
    }

    public void setCurrentUpdateTypeItem(TopBarPopupItem currentUpdateTypeItem) {
        this.currentUpdateTypeItem = currentUpdateTypeItem;
    }

    // ////////////////////////////////////////////
    // protected methods
    // ////////////////////////////////////////////

    @Override
    protected void onSuccess(JsonNode result) throws Exception {
        super.onSuccess(result);

        // The adapter gets the refreshed data before being reattached on a refresh.
        updateEntriesAdapter.setUpdatesData(updatesData);
        if (loadMode != LoadMode.LOADMORE) {
            updateEntryListView.setAdapter(updateEntriesAdapter);
            // scroll to the first position.
            updateEntryListView.setSelection(0);
        }
    }

}
