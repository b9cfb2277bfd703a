/*
 * Central error policy for background tasks. An authentication error marks the stored user info
 * invalid and starts a new login. A network error shows a long toast, or is only logged as a
 * warning when the task is flagged as background work. Any other exception is logged and then
 * passed to processOwnException.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import roboguice.util.RoboAsyncTask;

public abstract class QualetoAsyncTask<T> extends RoboAsyncTask<T> {

    protected final Logger logger = new Logger(getClass());

    @Inject
    protected ContextToast contextToast;
    /**
     * False unless a subclass calls setBackgroudWork(true), so network errors are shown to the
     * user by default.
     */
    private boolean backgroudWork;

    @Inject
    protected UserService userService;

    protected QualetoAsyncTask(Context context) {
        super(context);
    }

    protected QualetoAsyncTask(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Empty by default; subclasses override it to react to errors that are neither authentication
     * nor network failures, after they have been logged.
     */
    protected void processOwnException(Exception e) throws RuntimeException {}

    @Override
    protected void onException(Exception e) throws RuntimeException {
        if (e instanceof HttpHelper.AuthenticationException) {
            userService.markUserInfoInvalid();
            Utils.reLogin(context);
        } else if (e instanceof HttpHelper.NetworkErrorException) {
            if (backgroudWork) {
                logger.w(context.getString(R.string.network_error));
            } else {
                contextToast.show(R.string.network_error, Toast.LENGTH_LONG);
            }
        } else {
            logger.e(e);
            processOwnException(e);
        }
    }

    protected void setBackgroudWork(boolean backgroudWork) {
        this.backgroudWork = backgroudWork;
    }

}
