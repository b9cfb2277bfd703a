/*
 * Share editor for one item and one social app. onCreate reads itemId and appToShare, sets up the
 * top bar and the edit box, then fetches prefilled text and an optional image. The top bar button
 * shares when the user's account has appToShare bound, and otherwise starts authorization. For
 * SINA this goes through SSO, falling back to a web view on cancel; other apps go to the web view
 * directly. After a bind, login or OAuth result, loginSuccessfully reloads user detail and
 * switches the button to share. Sharing is guarded by numRemain, which a text watcher keeps
 * current. Subclasses draw the button and its enabled state.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BindBySSOTask;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.LoginBySSOTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ShareInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.sso.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.sso.SinaSSOHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseShareActivity extends EditActivity {
    /**
     * The limit applies to Utils.getDisplayLength of the text, not to its char count.
     */
    private static final int CONTENT_MAX_LENGTH = 140;

    private static final String EXTRA_ITEM_ID= "itemId";
    private static final String EXTRA_APP_TO_SHARE = "appToShare";

    @Inject private HttpHelper httpHelper;
    @Inject private JacksonMapper jacksonMapper;
    @Inject private UserService userService;
    @Inject private LoadUserDetailInfoTask loadUserDetailInfoTask;

    private String itemId;
    protected MobileSocialConnectApp appToShare;

    /**
     * 140 minus the display length of the text. It goes negative over the limit and equals 140
     * when the box is empty.
     */
    private int numRemain;

    /**
     * Created only when authorizing SINA; onActivityResult forwards the SSO result to it.
     */
    private SinaSSOHelper ssoHelper;
    /**
     * Set from the fetched share content; an empty string means there is no image.
     */
    private String shareImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getExtras(savedInstanceState);
        itemId = extras.getString(EXTRA_ITEM_ID);
        appToShare = (MobileSocialConnectApp) extras.getSerializable(EXTRA_APP_TO_SHARE);

        initTopBar();

        initEditLayout();

        // The content is fetched after the text watcher is attached, so the text set on success
        // also refreshes the counter and button state.
        new GetShareContentTask(this, itemId, appToShare).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_ITEM_ID, itemId);
        outState.putSerializable(EXTRA_APP_TO_SHARE, appToShare);

        super.onSaveInstanceState(outState);
    }

    protected void initTopBar() {
        // Not logged in means the authorize button is shown at once. Logged in means the button
        // waits for user detail, and a failed load is treated as not bound.
        if (userService.isLoggedIn()) {
            loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {
                @Override
                protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                    // Bound means the user's app-name map has appToShare as a key.
                    updateTopbar(userDetailInfo.getUserDetail().getAppUserNames().containsKey(appToShare));
                }

                @Override
                protected void onException(Context context, Exception e) {
                    updateTopbar(false);
                }
            });
        } else {
            updateTopbar(false);
        }
    }

    public void updateTopbar(boolean isBound) {
        int btnTextRes;
        View.OnClickListener onClickListener;
        if (isBound) {
            btnTextRes = R.string.share;
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, text of display length 150 gives numRemain -10 and a too-long
                    // toast. An empty box gives 140 and the empty-share toast; only values in
                    // between start the share.
                    if (numRemain < 0) {
                        ToastUtil.show(BaseShareActivity.this, getString(R.string.toast_not_share, CONTENT_MAX_LENGTH), Toast.LENGTH_SHORT);
                    } else if (numRemain == CONTENT_MAX_LENGTH) {
                        ToastUtil.show(BaseShareActivity.this, R.string.toast_empty_share, Toast.LENGTH_SHORT);
                    } else {
                        new ShareArticleTask(BaseShareActivity.this).execute();
                    }
                }
            };
        } else {
            btnTextRes = R.string.authorize;
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appToShare == MobileSocialConnectApp.SINA) {
                        ssoHelper = new SinaSSOHelper(BaseShareActivity.this, new SinaSSOAuthCallback() {
                            @Override
                            public void onSuccess(Map<String, Object> ssoParams) {
                                // A logged-in user gets the SINA account bound through
                                // "tool/sso?app=SINA". Otherwise the SSO parameters are used to
                                // log in, which ends in loginSuccessfully.
                                if (userService.isLoggedIn()) {
                                    new BindBySSOTask(BaseShareActivity.this, "tool/sso?app=SINA"){
                                        @Override
                                        protected void onSuccess(JsonNode result) throws Exception {
                                            // No "error" in the reply means the bind worked: user
                                            // detail is reloaded and the button switches to share.
                                            String errorMsg = jacksonMapper.fromJson(result, String.class, "error");
                                            if (errorMsg == null) {
                                                loadUserDetailInfoTask.execute(context, true, null);
                                                updateTopbar(true);
                                            } else {
                                                ToastUtil.show(BaseShareActivity.this.getApplicationContext(), errorMsg, Toast.LENGTH_LONG);
                                            }
                                        }
                                    }.execute(ssoParams);
                                } else {
                                    new LoginBySSOTask(BaseShareActivity.this){
                                        @Override
                                        protected void afterLogin() {
                                            loginSuccessfully();
                                        }
                                    }.execute(ssoParams);
                                }
                            }

                            @Override
                            public void onCancel() {
                                authorizeByWebView();
                            }

                            @Override
                            public void onError(String message) {
                                ToastUtil.show(BaseShareActivity.this.getApplicationContext(), R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
                            }
                        });
                        ssoHelper.authorize();
                    } else {
                        authorizeByWebView();
                    }
                }
            };
        }
        // The subclass renders the label and attaches the listener.
        updateTopBarButton(btnTextRes, onClickListener);
    }

    @Override
    protected void initEditLayout() {
        super.initEditLayout();

        // Called once before the watcher is attached, so an empty box starts at 140 with the
        // button disabled.
        updateShareState();
        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateShareState();
            }
        });
    }

    private void updateShareState() {
        String content = editBox.getText().toString();
        // For example, text of display length 30 shows 110.
        numRemain = CONTENT_MAX_LENGTH - Utils.getDisplayLength(content);
        delete.setText(String.valueOf(numRemain));
        // The button is enabled for any non-empty text, even over the limit; the share click
        // handler rejects that case.
        updateBtnState(content.length() > 0);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        super.updateSkins(skinMode);
        Utils.updateViewBackgroundResource(findViewById(R.id.container), R.color.list_bg_color, R.color.color_6, skinMode);
        Utils.updateImageResource((ImageView) findViewById(R.id.img_flag), R.drawable.ic_img_flag, R.drawable.ic_img_flag_night, skinMode);
        Utils.updateImageResource((ImageView) findViewById(R.id.at), R.drawable.at_button, R.drawable.at_button_night, skinMode);
    }

    /**
     * Its own articleId and appToShare are passed in from onCreate. call reads these copies, not
     * the activity's fields.
     */
    private class GetShareContentTask extends ProgressAsyncTask<ShareInfo> {
        private String articleId;
        private MobileSocialConnectApp appToShare;

        protected GetShareContentTask(Context context, String articleId, MobileSocialConnectApp appToShare) {
            super(context, R.string.message_get_share_content);
            this.articleId = articleId;
            this.appToShare = appToShare;
        }

        @Override
        public ShareInfo call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("id", articleId);
            httpParams.put("app", appToShare);
            JsonNode node = httpHelper.get("share/get", httpParams);
            // Builds ShareInfo from the "content" and "shareImage" fields of the reply.
            return new ShareInfo(jacksonMapper.fromJson(node, String.class, "content"),
                    jacksonMapper.fromJson(node, String.class, "shareImage"));
        }

        @Override
        protected void onSuccess(ShareInfo info) throws Exception {
            editBox.setText(info.getContent());

            shareImage = info.getShareImage();
            ImageView imgFlag = (ImageView) findViewById(R.id.img_flag);
            // The image flag is hidden when shareImage is empty and shown otherwise.
            imgFlag.setVisibility(shareImage.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private class ShareArticleTask extends ProgressAsyncTask<Void> {
        protected ShareArticleTask(Context context) {
            super(context, R.string.message_share_to_weibo);
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("content", editBox.getText().toString());
            // "img" is sent only when the fetched image is non-empty.
            if (shareImage.length() != 0) {
                httpParams.put("img", shareImage);
            }
            httpParams.put("app", appToShare);
            httpHelper.postNoResponse("share", httpParams);

            return null;
        }

        @Override
        protected void onSuccess(Void o) throws Exception {
            ToastUtil.show(context, R.string.toast_success_share, Toast.LENGTH_SHORT);
            // The screen finishes only after a successful share. A failure toast leaves the text
            // in place to retry.
            finish();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ToastUtil.show(context, R.string.toast_fail_share, Toast.LENGTH_SHORT);
        }
    }

    private void authorizeByWebView() {
        new LoadAuthorizeUrlTask(BaseShareActivity.this, appToShare, true).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each resource ID is cast to short before comparison, so only its low 16 bits, read as a
        // signed value, are matched against requestCode. super runs first for every result.
        if (requestCode == (short)R.id.request_code_weibo_oauth_activity) {
            // Only the two OAuth result codes count as authorized; any other result is ignored.
            if (resultCode == R.id.result_code_sina_oauth || resultCode == R.id.result_code_qq_oauth) {
                loginSuccessfully();
            }
        } else if (requestCode == (short)R.id.request_code_sina_sso) {
            // With no helper there is nothing to hand the SSO result to, so a failure toast is
            // shown instead.
            if (ssoHelper != null) {
                ssoHelper.onAuthorizeResult(requestCode, resultCode, data);
            } else {
                ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Reloads user detail with true, switches the button to share, and sets RESULT_OK so the
     * launching activity gets that result even if nothing is shared.
     */
    private void loginSuccessfully() {
        loadUserDetailInfoTask.execute(this, true, null);
        updateTopbar(true);
        setResult(Activity.RESULT_OK);
    }

    /**
     * Launched for a result under request_code_share_activity, which is how the caller receives
     * RESULT_OK after an authorization.
     */
    public static void startFrom(Activity activity, MobileSocialConnectApp app, String itemId) {
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_APP_TO_SHARE, app);
        extras.putString(EXTRA_ITEM_ID, itemId);

        Utils.startActivityForResult(activity, R.string.uri_share_component, extras, R.id.request_code_share_activity);
    }

    protected abstract void updateBtnState(boolean enable);

    protected abstract void updateTopBarButton(int stringRes, View.OnClickListener onClickListener);

    /**
     * Opens the at-user list for a result, with no extras.
     */
    public void showAtUserListPage(View view) {
        Utils.startActivityForResult(this, R.string.uri_at_user_list_component, null, R.id.request_code_at_user_list_activity);
    }
}
