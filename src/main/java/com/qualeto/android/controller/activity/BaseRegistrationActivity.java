/*
 * Registration screen base. onCreate reads the default email and the remain flag, fills in the
 * form, and registers the activity with ActivityService. Screen name and email are checked on the
 * server each time either field loses focus. The register button checks all three fields locally
 * and posts them only when every check passes. A reply with no "errors" array stores the returned
 * cookie and hands off to GetUserInfoTask with the remain flag; otherwise the first error message
 * is toasted. Subclasses build the top bar through initTopBar, which runs during onCreate.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.GetUserInfoTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseRegistrationActivity extends TrackedRoboActivity {
    /**
     * Extra keys shared by startFrom, onCreate and onSaveInstanceState; they must stay identical
     * so saved values are read back under the same names.
     */
    private static final String EXTRA_REMAIN_IN_CURRENT_ACTIVITY = "remainInCurrentActivity";
    private static final String EXTRA_DEFAULT_EMAIL = "defaultEmail";

    private EditText screenName;
    private EditText email;
    private EditText password;

    private String defaultEmail;
    /**
     * Only read when registration succeeds, where it is passed straight to GetUserInfoTask.
     */
    private boolean remainInCurrentActivity;

    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ActivityService activityService;

    /**
     * One instance is made in onCreate and shared by both focus listeners; each loss of focus
     * stores that field's tag and text in it before running it.
     */
    private ValidationTask validationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras come from getExtras, which is given the saved state, so the values written in
        // onSaveInstanceState come back under the same keys.
        Bundle extras = getExtras(savedInstanceState);
        defaultEmail = extras.getString(EXTRA_DEFAULT_EMAIL);
        remainInCurrentActivity = extras.getBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY);

        // The layout has to be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_registration);

        screenName = (EditText) findViewById(R.id.screen_name);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);

        activityService.add(this, true);

        initTopBar();

        // startFrom leaves the key out when no email is given, so getString returns null and the
        // field keeps its hint.
        if (defaultEmail != null) {
            email.setText(defaultEmail);
        }
        validationTask = new ValidationTask(getApplication());
        OnLostFocusListener onLostFocusListener = new OnLostFocusListener();
        // Password gets no focus listener, so it is only checked when the register button is
        // pressed.
        screenName.setOnFocusChangeListener(onLostFocusListener);
        email.setOnFocusChangeListener(onLostFocusListener);
    }

    private class OnLostFocusListener implements View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {//失去焦点
                // The view's tag tells the server which field is being checked. For example,
                // leaving the email box sends its tag plus the typed text to "reg/validate".
                validationTask.execute((String) v.getTag(), ((EditText) v).getText().toString());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writing both values back keeps the prefilled email and the remain flag when the activity
        // is recreated.
        outState.putString(EXTRA_DEFAULT_EMAIL, defaultEmail);
        outState.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
        super.onSaveInstanceState(outState);
    }

    protected abstract void initTopBar();

    @Override
    public void updateSkins(SkinMode skinMode) {
        // Input backgrounds are always set to the night drawable, while text and hint colors each
        // pick one of two resources based on skinMode.
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        Utils.updateViewBackgroundResource(screenName, R.drawable.form_input_bg_night);
        Utils.updateViewBackgroundResource(email, R.drawable.form_input_bg_night);
        Utils.updateViewBackgroundResource(password, R.drawable.form_input_bg_night);

        Utils.updateTextColor((TextView) findViewById(R.id.description), R.color.color_1, R.color.color_20, skinMode);
        Utils.updateTextColor(screenName, R.color.color_14, R.color.color_12, skinMode);
        Utils.updateHintTextColor(screenName, R.color.color_23, R.color.color_9, skinMode);
        Utils.updateTextColor(email, R.color.color_14, R.color.color_12, skinMode);
        Utils.updateHintTextColor(email, R.color.color_23, R.color.color_9, skinMode);
        Utils.updateTextColor(password, R.color.color_14, R.color.color_12, skinMode);
        Utils.updateHintTextColor(password, R.color.color_23, R.color.color_9, skinMode);
    }

    /**
     * The screen is started through a URI string resource rather than a class. A null defaultEmail
     * means no email key is put in the extras.
     */
    public static void startFrom(Context context, boolean remainInCurrentActivity, String defaultEmail) {
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
        if (defaultEmail != null) {
            extras.putString(EXTRA_DEFAULT_EMAIL, defaultEmail);
        }
        Utils.startActivity(context, R.string.uri_register_component, extras);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the key event is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
              finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts the current screen name, email and password to "reg" and reads the JSON reply. Request
     * failures end up in processOwnException, which logs and shows a fixed toast.
     */
    private class RegistrationTask extends ProgressAsyncTask<JsonNode> {
        protected RegistrationTask(Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("screenName", screenName.getText().toString());
            params.put("email", email.getText().toString());
            params.put("password", password.getText().toString());
            return httpHelper.post("reg", params);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            logger.e(e);
            ToastUtil.show(context, R.string.toast_register_failed, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onSuccess(JsonNode result) throws Exception {
            // The reply's "errors" field is read as a list; when it is missing the result is null,
            // which is treated as success.
            List<JsonNode> errors = jacksonMapper.fromJson(result,
                    new TypeReference<ArrayList<JsonNode>>() {
                    }, "errors");
            if (errors == null) {
                // The returned cookie is stored before GetUserInfoTask starts.
                httpHelper.setCookie(jacksonMapper.fromJson(result, String.class, "cookie"));
                new GetUserInfoTask(context, remainInCurrentActivity).execute();
            } else {
                // Only the first error is shown, and each error object is expected to carry
                // "defaultMessage".
                ToastUtil.show(context, errors.get(0).get("defaultMessage").asText(), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Sends one field's tag and value to "reg/validate" and toasts whatever text comes back.
     */
    private class ValidationTask extends QualetoAsyncTask<String> {
        private String tag;
        private String value;

        protected ValidationTask(Context context) {
            super(context);
            setBackgroudWork(true);
        }

        @Override
        public String call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("tag", tag);
            httpParams.put("value", value);
            return httpHelper.postAsString("reg/validate", httpParams);
        }

        @Override
        protected void onSuccess(String result) throws Exception {
            // An empty reply means the field is acceptable; any non-empty text is the message to
            // show.
            if (!StringUtils.isEmpty(result)) {
                ToastUtil.show(context, result, Toast.LENGTH_SHORT);
            }
        }

        /**
         * tag and value are set before execute so that call reads the values for this field.
         */
        public void execute(String tag, String value) {
            this.tag = tag;
            this.value = value;

            execute();
        }
    }

    /**
     * Checks run in the order screen name, email, password, and getFirstError reports the earliest
     * failure. The server is contacted only when none fail.
     */
    public void clickOnRegisterBtn(View view) {
        ValidatorHelper validatorHelper = new ValidatorHelper();
        validatorHelper.validate(ValidatorHelper.SCREEN_NAME_VALIDATOR, screenName.getText().toString())
            .validate(ValidatorHelper.EMAIL_VALIDATOR, email.getText().toString())
                .validate(ValidatorHelper.PASSWORD_VALIDATOR, password.getText().toString());
        if (validatorHelper.hasError()) {
            ToastUtil.show(BaseRegistrationActivity.this, validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
        } else {
            new RegistrationTask(BaseRegistrationActivity.this).execute();
        }
    }

}
