/*
 * Screen name editor for the logged-in user. The edit box starts with the stored screen name, and
 * updateScreenName either closes the screen when nothing changed or posts the new name. On
 * success, call replaces the stored cookie and user in UserService, and onSuccess sets RESULT_OK
 * and finishes. A server "error" string is shown as a long toast instead. Subclasses supply the
 * top bar via initTopbar and decide when updateScreenName runs.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseScreenNameSettingActivity extends TrackedRoboActivity {
    @Inject private HttpHelper httpHelper;
    @Inject private JacksonMapper jacksonMapper;
    @Inject private UserService userService;

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_name_setting);

        initTopbar();

        editText = (EditText) findViewById(R.id.edit_box);
        // A logged-in user is assumed: the user info from getLoginUserInfo is used directly.
        editText.setText(userService.getLoginUserInfo().getUser().getScreenName());
    }

    protected abstract void initTopbar();

    protected void updateScreenName() {
        // The comparison is exact, so even a case change counts as new. With no change the screen
        // finishes without a request and without setting a result.
        if (userService.getLoginUserInfo().getUser().getScreenName().equals(editText.getText().toString())) {
            finish();
        } else {
            new ChangeScreenNameTask(this).execute();
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        Resources res = getResources();

        Utils.updateViewBackgroundResource(editText, R.drawable.round_corner_item_single_bg_normal_night);
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);

        editText.setTextColor(res.getColor(R.color.color_4));
        ((TextView) findViewById(R.id.notice)).setTextColor(res.getColor(R.color.color_9));
    }

    /**
     * The String result is the server's error message, or null when the change was accepted.
     */
    private class ChangeScreenNameTask extends ProgressAsyncTask<String> {

        private ChangeScreenNameTask(Context context) {
            super(context);
        }

        @Override
        public String call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sn", editText.getText().toString());

            // The new name is sent as "sn".
            JsonNode rootNode = httpHelper.post("setting/screen_name", params);
            String error = jacksonMapper.fromJson(rootNode, String.class, "error");
            // A missing "error" field means success, and the stored user info is updated here in
            // call, before onSuccess runs.
            if (error == null) {
                MobileUser user = jacksonMapper.fromJson(rootNode, MobileUser.class, "loginUser");
                UserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
                // Both the new cookie and the returned "loginUser" replace the old values, and
                // updateUserInfo saves them together.
                loginUserInfo.setCookie(jacksonMapper.fromJson(rootNode, String.class, "cookie"));
                loginUserInfo.setUser(user);
                userService.updateUserInfo(loginUserInfo);
            } else {
                return error;
            }
            return null;
        }

        @Override
        protected void onSuccess(String error) throws Exception {
            // Only a null error closes the screen with RESULT_OK; a message keeps the editor open
            // so the name can be changed.
            if (error == null) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                ToastUtil.show(context, error, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            // A failed request shows a fixed toast and leaves the screen open with the typed name.
            ToastUtil.show(context, R.string.toast_setting_screenname_failed, Toast.LENGTH_SHORT);
        }
    }
}
