/*
 * Loads profile details for a user by screen name, with a memory and a file cache that are filled
 * only for the logged-in user. The execute overloads store the context, screen name, force flag,
 * callback and progress flag, then start the task. Unless forced, call() returns the memory cache,
 * then the saved file, before fetching "user/popup/profile"; for the logged-in user a fetch is
 * also written to file and pushed to UserService. If the fetch fails and the file can stand in,
 * the data is returned and the exception kept, so onSuccess both delivers data and reports the
 * error. onFinally dismisses the dialog, notifies the callback and drops the context and
 * exception.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;
import com.qualeto.model.domain.mobile.MobileUserGroup;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

public class LoadUserDetailInfoTask extends SafeAsyncTask<UserDetailInfo> {

    private static final Logger logger = new Logger(LoadUserDetailInfoTask.class);

    private static final String LOGIN_USER_DETAIL_INFO_FILENAME = "login_user_detail_info";

    private LoadCallback callback;
    private Context context;
    private String screenName;
    private boolean forceUpdate;
    /**
     * Holds only data read or fetched for the logged-in user, yet call() returns it for whatever
     * screen name is asked unless forceUpdate is set; clearCache() empties it.
     */
    private UserDetailInfo cachedUserDetailInfo;
    /**
     * Set when a fetch failed but the saved file was returned; onSuccess reports it and onFinally
     * clears it.
     */
    private Exception exception;
    private ProgressingDialog progressDialog;

    private boolean showProgressing;

    private HttpHelper httpHelper;
    private FileHelper fileHelper;
    private JacksonMapper jacksonMapper;
    private UserService userService;

    public LoadUserDetailInfoTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper,
            UserService userService) {
        this.httpHelper = httpHelper;
        this.fileHelper = fileHelper;
        this.jacksonMapper = jacksonMapper;
        this.userService = userService;
    }

    @Override
    protected void onPreExecute() throws Exception {
        if (showProgressing) {
            progressDialog = new ProgressingDialog(context, R.string.toast_loading_user_detail_info);
            progressDialog.show();
        }
    };

    @Override
    public UserDetailInfo call() throws Exception {
        UserDetailInfo userDetailInfo;

        // Lookup order: memory cache, then saved file (logged-in user only), then network.
        if (!forceUpdate) {
            if (cachedUserDetailInfo != null) {
                return cachedUserDetailInfo;
            }

            if (isLoginUser()) {
                userDetailInfo = readLoginUserDetailInfo();
                if (userDetailInfo != null) {
                    cachedUserDetailInfo = userDetailInfo;
                    return cachedUserDetailInfo;
                }
            }
        }

        try {
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("n", screenName);
            final JsonNode node = httpHelper.get("user/popup/profile", params);

            MobileUserDetail userDetail = jacksonMapper.fromJson(node, MobileUserDetail.class, "userDetail");
            MobileUser pageUser = jacksonMapper.fromJson(node, MobileUser.class, "pageUser");
            userDetailInfo = new UserDetailInfo(
                    pageUser,
                    userDetail,
                    jacksonMapper.fromJson(node, Boolean.class, "isFollowing"),
                    jacksonMapper.fromJson(node, Boolean.class, "isFollowed"),
                    jacksonMapper.fromJson(node, new TypeReference<List<MobileUserGroup>>() {
                    }, "groups"),
                    userDetail.getAppUserNames().isEmpty() ? Arrays.asList(MobilePrompt.values()) : jacksonMapper
                            .fromJson(node, new TypeReference<List<MobilePrompt>>() {
                            }, "userPrompts"));

            // Only the logged-in user's profile is saved, cached and pushed to UserService.
            if (isLoginUser()) {
                fileHelper.write(userDetailInfo, LOGIN_USER_DETAIL_INFO_FILENAME);

                cachedUserDetailInfo = userDetailInfo;
                userService.updateUser(pageUser);
            }

            return userDetailInfo;
        } catch (Exception e) {
            // Kept so onSuccess can report it if the file fallback succeeds; otherwise it is
            // rethrown and reaches onException.
            exception = e;
            if (isLoginUser()) {
                userDetailInfo = readLoginUserDetailInfo();
                if (userDetailInfo != null) {
                    cachedUserDetailInfo = userDetailInfo;
                    return cachedUserDetailInfo;
                }
            }
            throw e;
        }
    }

    private UserDetailInfo readLoginUserDetailInfo() throws JacksonMapper.JacksonException {
        UserDetailInfo userDetailInfo = fileHelper.read(LOGIN_USER_DETAIL_INFO_FILENAME, UserDetailInfo.class);
        // A saved entry without a user counts as absent, which leads to a network fetch or to the
        // exception being rethrown.
        return userDetailInfo.getUser() == null ? null : userDetailInfo;
    }

    private boolean isLoginUser() {
        // False when nobody is logged in; otherwise an exact equals match against the logged-in
        // user's screen name.
        return !userService.isLoggedIn() ? false : screenName.equals(userService.getLoginUserInfo().getUser()
                .getScreenName());
    }

    @Override
    protected void onSuccess(final UserDetailInfo userDetailInfo) throws Exception {
        // The callback gets data only while a context is held, since onFinally clears it.
        if (callback != null && userDetailInfo != null && context != null) {
            callback.onSuccess(context, userDetailInfo);
        }
        if (exception != null) {
            showAndLogException(exception);
        }
    }

    @Override
    protected void onInterrupted(Exception e) {
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        showAndLogException(e);
        if (callback != null) {
            callback.onException(context, e);
        }
    }

    private void showAndLogException(Exception e) {
        // Network errors give a toast; authentication errors mark the stored user invalid and
        // start login again; anything else is logged, toasted, and after a 1-second background
        // wait the context is finished as an Activity, so it must be one.
        if (e instanceof HttpHelper.NetworkErrorException) {
            ToastUtil.show(context, R.string.network_error, Toast.LENGTH_SHORT);
        } else if (e instanceof HttpHelper.AuthenticationException) {
            userService.markUserInfoInvalid();
            Utils.reLogin(context);
        } else {
            logger.e(e);
            ToastUtil.show(context, R.string.toast_user_is_invalid, Toast.LENGTH_SHORT);
            new QualetoAsyncTask<Void>(context) {
                @Override
                public Void call() throws Exception {
                    Thread.sleep(1000);
                    return null;
                };

                @Override
                protected void onSuccess(Void t) throws Exception {
                    ((Activity) context).finish();
                };

            }.execute();
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (callback != null) {
            callback.onFinally();
        }

        // Dropping the context after each run keeps the task from holding the screen; every
        // execute sets it again.
        context = null;
        exception = null;
    }

    public void execute(Context context, String screenName, boolean forceUpdate, LoadCallback callback,
            boolean showProgressing) {
        try {
            // Any run in progress is cancelled first; an UnsupportedOperationException from cancel
            // is ignored.
            cancel(true);
        } catch (UnsupportedOperationException e) {
        }

        this.context = context;
        this.screenName = screenName;
        this.forceUpdate = forceUpdate;
        this.callback = callback;
        this.showProgressing = showProgressing;
        this.execute();
    }

    public void execute(Context context, boolean forceUpdate, LoadCallback callback, boolean showProgressing) {
        // Uses the logged-in user's screen name, so a user must be logged in.
        execute(context, userService.getLoginUserInfo().getUser().getScreenName(), forceUpdate, callback,
                showProgressing);
    }

    public void execute(Context context, boolean forceUpdate, LoadCallback callback) {
        // The dialog shows only when there is a callback and either the load is forced or the
        // memory cache is empty; e.g. a callback, no force and a filled cache give no dialog.
        execute(
                context,
                forceUpdate,
                callback,
                callback != null && (forceUpdate || !forceUpdate && cachedUserDetailInfo == null) ? true : false);
    }

    public void clearCache() {
        cachedUserDetailInfo = null;
    }

    /**
     * Receives the results; only onSuccess must be implemented, and the other two hooks do nothing
     * by default.
     */
    public static abstract class LoadCallback {

        protected abstract void onSuccess(Context context, UserDetailInfo userDetailInfo);

        protected void onException(Context context, Exception e) {

        }

        protected void onFinally() {

        }
    }
}
