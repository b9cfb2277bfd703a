/*
 * Base OAuth screen that logs a user in through Sina or QQ weibo. It keeps a
 * remainInCurrentActivity flag across recreation and registers itself with the activity service on
 * creation. When authorization begins, the app is chosen from tokenSecret and an AuthorizeTask
 * sends the OAuth parameters. On success, the user, email and cookie are read from the response
 * into the stored login info, and the login follow-up runs.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AuthorizeTask;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseWeiboConnectActivity extends WebViewOAuthActivity {
    private static final String EXTRA_REMAIN_IN_CURRENT_ACTIVITY = "remainInCurrentActivity";

    @Inject
    private UserService userService;

    @Inject
    private ActivityService activityService;

    private boolean remainInCurrentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getExtras(savedInstanceState);
        // Extras may be null here, and the flag then keeps its default of false.
        if (extras != null) {
            remainInCurrentActivity = extras.getBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY);
        }

        activityService.add(this, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void startAuthorize(Map<String, Object> oauthParams) {
        // A null tokenSecret selects SINA and any other value selects QQ, and the same test later
        // picks the result code.
        MobileSocialConnectApp app = tokenSecret == null ? MobileSocialConnectApp.SINA : MobileSocialConnectApp.QQ;
        new AuthorizeTask(this, app) {
            @Override
            protected void onSuccess(final JsonNode data) throws Exception {
                final MobileUser loginUser = BaseWeiboConnectActivity.this.jacksonMapper.fromJson(data, MobileUser.class, "user");
                // A response without a "user" entry ends the callback with nothing stored and no
                // result set.
                if (loginUser != null) {
                    String cookie = BaseWeiboConnectActivity.this.jacksonMapper.fromJson(data, String.class, "cookie");
                    // The device id comes from the user service, and the email and cookie are read
                    // from the "email" and "cookie" entries of the same response.
                    final UserService.LoginUserInfo loginUserInfo = new UserService.LoginUserInfo(loginUser,
                            BaseWeiboConnectActivity.this.jacksonMapper.fromJson(data, String.class, "email"), cookie,
                            userService.getDeviceId());

                    // A result code is only set when the caller asked to stay in the current
                    // activity, so it can tell which weibo completed.
                    if (remainInCurrentActivity) {
                        setResult(BaseWeiboConnectActivity.this.tokenSecret == null ? R.id.result_code_sina_oauth
                                : R.id.result_code_qq_oauth);
                    }
                    // The post-login handling runs before the new login info is stored through
                    // updateUserInfo.
                    BaseWeiboConnectActivity.this.activityService.processAfterLogin(context, remainInCurrentActivity);
                    userService.updateUserInfo(loginUserInfo);
                }
            }
        }.execute(oauthParams);
    }

}
