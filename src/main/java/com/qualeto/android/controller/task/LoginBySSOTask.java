/*
 * Completes a SINA single-sign-on bind through "login/bindapp/SINA" and turns the reply into a
 * stored login. When the reply holds a user, its email, cookie and the device id go into
 * UserService and the subclass's afterLogin runs; otherwise the server's "msg", if any, is shown
 * as a toast.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileUser;

import org.codehaus.jackson.JsonNode;

public abstract class LoginBySSOTask extends BindBySSOTask {

    public LoginBySSOTask(Context context) {
        super(context, "login/bindapp/SINA");
    }

    @Override
    protected void onSuccess(JsonNode result) throws Exception {
        MobileUser loginUser = jacksonMapper.fromJson(result, MobileUser.class, "user");
        // A missing "user" means the login failed; afterLogin is then skipped.
        if (loginUser != null) {

            UserService.LoginUserInfo loginUserInfo = new UserService.LoginUserInfo(
                    loginUser,
                    jacksonMapper.fromJson(result, String.class, "email"),
                    jacksonMapper.fromJson(result, String.class, "cookie"),
                    userService.getDeviceId());
            userService.updateUserInfo(loginUserInfo);

            afterLogin();
        } else {
            String message = jacksonMapper.fromJson(result, String.class, "msg");
            if (message != null) {
                ToastUtil.show(context, message, Toast.LENGTH_SHORT);
            }
        }
    }

    protected abstract void afterLogin();
}
