/*
 * Binds a user's Sina or QQ Weibo account, or passes an already bound one to afterBound. Unbound
 * Sina tries single sign-on first and falls back to web authorization on cancel. Unbound QQ goes
 * straight to loading the authorization URL. Results arrive through onActivityResult, which the
 * hosting activity must forward: an OAuth activity result calls onBound, and an SSO result goes to
 * ssoHelper.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BindBySSOTask;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.model.helper.sso.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.sso.SinaSSOHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class WeiboBindingHandler {

    /**
     * Assigned only in the unbound Sina path; the SSO branch of onActivityResult depends on it
     * having been set before the result comes back.
     */
    private SinaSSOHelper ssoHelper;

    protected Activity activity;

    public WeiboBindingHandler(Activity activity) {
        this.activity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes are compared after a cast to short, so they match only when the
        // activity was started with the same truncated value.
        if (requestCode == (short) R.id.request_code_weibo_oauth_activity) {
            if (resultCode == R.id.result_code_sina_oauth ||
                    resultCode == R.id.result_code_qq_oauth) {
                onBound();
            }
        } else if (requestCode == (short) R.id.request_code_sina_sso) {
            ssoHelper.onAuthorizeResult(requestCode, resultCode, data);
        }
    }

    public void clickOnSinaWeibo(boolean isBound) {
        if (isBound) {
            afterBound(MobileSocialConnectApp.SINA);
        } else {
            ssoHelper = new SinaSSOHelper(activity, new SinaSSOAuthCallback() {
                @Override
                public void onSuccess(Map<String, Object> ssoParams) {
                    // The SSO parameters are sent to the server; a null "error" field in the reply
                    // counts as a successful binding.
                    new BindBySSOTask(WeiboBindingHandler.this.activity, "tool/sso?app=SINA") {
                        @Override
                        protected void onSuccess(JsonNode result) throws Exception {
                            String errorMsg = jacksonMapper.fromJson(result, String.class, "error");
                            if (errorMsg == null) {
                                WeiboBindingHandler.this.onBound();
                            } else {
                                ToastUtil.show(WeiboBindingHandler.this.activity, errorMsg, Toast.LENGTH_LONG);
                            }
                        }
                    }.execute(ssoParams);
                }

                @Override
                public void onCancel() {
                    // Cancelling SSO falls back to the authorization URL flow, the same path QQ
                    // uses.
                    new LoadAuthorizeUrlTask(WeiboBindingHandler.this.activity, MobileSocialConnectApp.SINA).execute();
                }

                @Override
                public void onError(String message) {
                    ToastUtil.show(WeiboBindingHandler.this.activity, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
                }
            });
            // Starts the SSO flow; its outcome reaches the callback above through
            // onActivityResult.
            ssoHelper.authorize();
        }
    }

    public void clickOnQQWeibo(boolean isBound) {
        if (isBound) {
            afterBound(MobileSocialConnectApp.QQ);
        } else {
            new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.QQ).execute();
        }
    }

    /**
     * Called instead of binding when the chosen app is already linked.
     */
    protected abstract void afterBound(MobileSocialConnectApp linkedApp);

    public abstract void onBound();
}
