/*
 * Runs a progress task only when a user is logged in; otherwise it opens the login screen and the
 * task never starts.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

public abstract class ProgressWithLoginAccessTask<T> extends ProgressAsyncTask<T> {

    protected ProgressWithLoginAccessTask(Context context) {
        super(context);
    }

    protected ProgressWithLoginAccessTask(Context context, int progressingTextRes) {
        super(context, progressingTextRes);
    }

    @Override
    public void execute() {
        if (!userService.isLoggedIn()) {
            // The login screen is reached through the URI string resource, and this run is
            // dropped.
            Utils.startActivity(context, R.string.uri_login_component, null);
        } else {
            super.execute();
        }
    }

}
