/*
 * Logs in with email and password by posting to "login" while a progress dialog shows. The request
 * runs with cookies disabled in HttpHelper, and onFinally turns them back on. A reply without
 * "loginUser" shows an error toast; a legacy account is sent to registration with its email; any
 * other account is stored in UserService and afterLogin runs.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseRegistrationActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class LoginTask extends ProgressAsyncTask<JsonNode> {

    private String email;
    private String password;
    @Inject
    private ActivityService activityService;

    @Inject
    protected JacksonMapper jacksonMapper;

    private boolean remainInCurrentActivity;

    @Inject
    private HttpHelper httpHelper;

    public LoginTask(Context context, boolean remainInCurrentActivity) {
        super(context, R.string.progressing_text_login);
        this.remainInCurrentActivity = remainInCurrentActivity;
    }

    @Override
    public JsonNode call() throws Exception {
        final Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("email", email);
        httpParams.put("password", password);
        // Cookies stay off only for this request; onFinally re-enables them after success or
        // failure.
        httpHelper.setNoCookie(true);
        return httpHelper.post("login", httpParams);
    }

    @Override
    protected void onSuccess(final JsonNode node) throws Exception {
        MobileUser loginUser = jacksonMapper.fromJson(node, MobileUser.class, "loginUser");
        if (loginUser == null) {
            ToastUtil.show(context, R.string.login_error, Toast.LENGTH_SHORT);
        } else {
            String cookie = jacksonMapper.fromJson(node, String.class, "cookie");
            // The returned cookie is applied to HttpHelper even for a legacy account.
            httpHelper.setCookie(cookie);
            String email = jacksonMapper.fromJson(node, String.class, "email");
            // Legacy accounts are not stored as logged in; they go to registration with the email
            // filled in.
            if (loginUser.isLegacy()) {
                BaseRegistrationActivity.startFrom(context, remainInCurrentActivity, email);
            } else {
                UserService.LoginUserInfo loginUserInfo = new UserService.LoginUserInfo(loginUser, email, cookie,
                        userService.getDeviceId());
                userService.updateUserInfo(loginUserInfo);
                afterLogin();
            }
        }
    }

    @Override
    protected void processOwnException(final Exception e) throws RuntimeException {
        // The exception's own message is shown as the toast text.
        ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
    }

    public void execute(String email, String password) {
        this.email = email;
        this.password = password;
        execute();
    }

    @Override
    protected void onFinally() throws RuntimeException {
        httpHelper.setNoCookie(false);
        // The parent's onFinally dismisses the progress dialog.
        super.onFinally();
    }

    protected void afterLogin() {
        // Subclasses may override this to change what happens after a successful login.
        activityService.processAfterLogin(context, remainInCurrentActivity);
    }
}
