/*
 * Shows whether the logged-in user's account is bound to Sina and QQ weibo and lets the user bind
 * or open the settings for each. The binding state comes from LoadUserDetailInfoTask: a key for
 * the app in the user's app user names means bound, which sets the button text and background.
 * Each click first reloads the user details and then passes the current bound flag to one lazily
 * created WeiboBindingHandler. The same handler receives activity results, refreshes the buttons
 * once binding completes, and afterwards opens the weibo settings screen for that app.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.WeiboBindingHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

public abstract class BaseWeiboBindingActivity extends TrackedRoboActivity {

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    private WeiboBindingHandler weiboBindingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weibo_binding);

        initTopBar();

        // Runs after setContentView and initTopBar, because the callback looks up the buttons in
        // this layout.
        updateBindingState();
    }

    private void updateBindingState() {
        // Called again from the handler's onBound, so the buttons always mirror the latest user
        // details rather than the click that was made.
        loadUserDetailInfoTask.execute(this, true, new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                Map<MobileSocialConnectApp, String> appUserNames = userDetailInfo.getUserDetail().getAppUserNames();

                Button sinaWeibo = (Button) findViewById(R.id.sina_weibo);
                Button qqWeibo = (Button) findViewById(R.id.qq_weibo);
                // Bound shows the sync-setting label with the state-2 background, unbound shows
                // the binding label with the state-1 background, and each app is decided on its
                // own.
                if (appUserNames.containsKey(MobileSocialConnectApp.SINA)) {
                    sinaWeibo.setText(R.string.weibo_sync_setting);
                    sinaWeibo.setBackgroundResource(R.drawable.ic_btn_state_2_bg);
                } else {
                    sinaWeibo.setText(R.string.unbinding_weibo);
                    sinaWeibo.setBackgroundResource(R.drawable.ic_btn_state_1_bg);
                }
                if (appUserNames.containsKey(MobileSocialConnectApp.QQ)) {
                    qqWeibo.setText(R.string.weibo_sync_setting);
                    qqWeibo.setBackgroundResource(R.drawable.ic_btn_state_2_bg);
                } else {
                    qqWeibo.setText(R.string.unbinding_weibo);
                    qqWeibo.setBackgroundResource(R.drawable.ic_btn_state_1_bg);
                }
            }
        });
    }

    protected abstract void initTopBar();

    /**
     * Created once and cached, so the click handlers and onActivityResult all talk to the same
     * handler instance.
     */
    private WeiboBindingHandler getWeiboBindingHandler() {
        if (weiboBindingHandler == null) {
            weiboBindingHandler = new WeiboBindingHandler(this) {
                @Override
                public void onBound() {
                    updateBindingState();
                }

                @Override
                protected void afterBound(MobileSocialConnectApp app) {
                    Bundle bundle = new Bundle();
                    // The settings screen receives the bound app under the key "app" as a
                    // serializable value.
                    bundle.putSerializable("app", app);

                    Utils.startActivity(activity, R.string.uri_weibo_setting_component, bundle);
                }
            };
        }
        return weiboBindingHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, is forwarded to the handler.
        getWeiboBindingHandler().onActivityResult(requestCode, resultCode, data);
    }

    public void clickForSinaAuth(View view) {
        // The second argument is true only when the button shows no text, and the bound flag
        // passed on is read from the freshly loaded details, not from the button label.
        loadUserDetailInfoTask.execute(this, ((Button) view).getText().length() == 0, new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                getWeiboBindingHandler().clickOnSinaWeibo(
                        userDetailInfo.getUserDetail().getAppUserNames().containsKey(MobileSocialConnectApp.SINA));
            }
        });
    }

    public void clickForQQAuth(View view) {
        loadUserDetailInfoTask.execute(this, ((Button) view).getText().length() == 0, new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                getWeiboBindingHandler().clickOnQQWeibo(
                        userDetailInfo.getUserDetail().getAppUserNames().containsKey(MobileSocialConnectApp.QQ));
            }
        });
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        // The skin mode is not read, and the same background and text colours are applied for
        // every mode.
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);

        Utils.updateViewBackgroundResource(findViewById(R.id.layout_sina), R.drawable.round_corner_item_single_bg_night);
        Utils.updateViewBackgroundResource(findViewById(R.id.layout_qq), R.drawable.round_corner_item_single_bg_night);

        ((TextView) findViewById(R.id.sina_weibo_title)).setTextColor(getResources().getColor(R.color.color_4));
        ((TextView) findViewById(R.id.qq_weibo_title)).setTextColor(getResources().getColor(R.color.color_4));
    }
}
