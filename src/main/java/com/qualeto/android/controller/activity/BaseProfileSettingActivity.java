/*
 * Lets the signed-in user edit the profile description and send it to the server. The editor
 * starts with the user's current description, and the delete button doubles as a counter of how
 * much of the 100-unit limit is left. A subclass builds the top bar and calls saveProfile, which
 * posts the text through SaveProfileTask. On a success reply the stored user is updated and the
 * screen closes with RESULT_OK.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseProfileSettingActivity extends TrackedRoboActivity {

    /**
     * Limit measured with Utils.getDisplayLength rather than the string's char count.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 100;

    private EditText editText;
    private Button delete;

    @Inject
    private UserService userService;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;

    /**
     * Created once in onCreate and run by saveProfile.
     */
    protected SaveProfileTask saveProfileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);
        initTopbar();
        initViews();
        saveProfileTask = new SaveProfileTask(this);

    }

    private void initViews() {
        editText = (EditText) findViewById(R.id.edit_box);
        delete = (Button) findViewById(R.id.delete);
        editText.setText(userService.getLoginUserInfo().getUser().getDescription());
        // Refreshes the counter after each edit and turns it red once the text is over the limit.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int numRemain = getEditTextRemainCount();
                delete.setText(String.valueOf(numRemain));
                delete.setTextColor(numRemain < 0 ? Color.RED : Color.BLACK);
            }
        });
        // Sets the initial count for the preloaded text; its color stays at the layout default
        // until the first edit.
        int numRemain = getEditTextRemainCount();
        delete.setText(String.valueOf(numRemain));
    }

    // clear edit text
    public void clickOnDelete(View v) {
        // Asks for confirmation only when there is text, and leaves an empty box alone.
        if (editText.length() != 0) {
            new MessageDialog.ConfirmDialogBuilder(BaseProfileSettingActivity.this, R.string.confirm_to_clear,
                imageLoader.skinMode()) {
                @Override
                protected void onConfirm() {
                    editText.getText().clear();
                }
            }.show();
        }
    }

    /**
     * Can go negative. Example: a display length of 104 gives -4.
     */
    private int getEditTextRemainCount() {
        return MAX_DESCRIPTION_LENGTH - Utils.getDisplayLength(editText.getText().toString());
    }

    /**
     * Text over the limit is rejected with a toast and never sent.
     */
    protected void saveProfile() {
        int numRemain = getEditTextRemainCount();
        if (numRemain < 0) {
            ToastUtil.show(BaseProfileSettingActivity.this, R.string.toast_profile_beyong_words,
                Toast.LENGTH_SHORT);
        } else {
            saveProfileTask.execute();
        }
    }

    protected abstract void initTopbar();

    /**
     * Applies fixed colors and night backgrounds to the container, the editor and the counter.
     */
    @Override
    public void updateSkins(SkinMode skinMode) {
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        editText.setTextColor(getResources().getColor(R.color.color_12));
        delete.setTextColor(getResources().getColor(R.color.color_9));
        Utils.updateViewBackgroundResource(editText, R.drawable.round_corner_item_single_bg_normal_night);
        Utils.updateViewBackgroundResource(delete, R.drawable.delete_button_bg_night);
    }

    public class SaveProfileTask extends ProgressAsyncTask<JsonNode> {
        public SaveProfileTask(Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            // Sends the editor's current text as the profile parameter.
            params.put("profile", editText.getText().toString());
            return httpHelper.post("setting/profile", params);
        }

        @Override
        protected void onSuccess(JsonNode jsonNode) throws Exception {
            // The reply's success field decides the outcome; when it is true, the loginUser object
            // replaces the stored user before the screen finishes.
            Boolean success =
                    jacksonMapper.fromJson(jsonNode, Boolean.class, "success");
            if (success) {
                setResult(RESULT_OK);
                MobileUser mobileUser =
                        jacksonMapper.fromJson(jsonNode, MobileUser.class,
                            "loginUser");
                userService.updateUser(mobileUser);
                finish();
            } else {
                ToastUtil.show(BaseProfileSettingActivity.this, R.string.toast_profile_modification_error,
                    Toast.LENGTH_SHORT);
            }

        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ToastUtil.show(BaseProfileSettingActivity.this, R.string.toast_profile_modification_error,
                Toast.LENGTH_SHORT);
        }
    }

}
