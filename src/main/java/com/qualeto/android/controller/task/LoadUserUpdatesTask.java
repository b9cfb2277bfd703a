/*
 * Loads one user's update entries of a given type from "user/update/v2/get", adding the
 * action-time mark, the screen name as "s" and the type name to the parameters set up by
 * AbstractLoadUpdatesTask.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.view.XListView;

public class LoadUserUpdatesTask extends AbstractLoadUpdatesTask {

    private String screenName;
    private UserUpdateType type;

    public LoadUserUpdatesTask(Context context, XListView updateListView, boolean shouldSave, String screenName,
            UserUpdateType type) {
        super(context, "user/update/v2/get", updateListView, shouldSave, false);
        this.screenName = screenName;
        this.type = type;
    }

    @Override
    protected void onPreExecute() throws Exception {
        super.onPreExecute();

        addParam("m", getActionTimeInMs(loadMode));
        addParam("s", screenName);
        addParam("type", type.name());
    }

    @Override
    public String getFilename() {
        // The file path holds only the type name, not the screen name; with shouldSave false the
        // name is null.
        return shouldSave ? "user/updates/" + type.name() : null;
    }

}
