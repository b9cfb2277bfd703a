/*
 * Shows and saves one connected app's sync settings. onCreate reads the app from the saved or
 * incoming bundle, builds the views, creates the single SetWeiboSettingTask and starts
 * LoadWeiboSettingsTask, which fills the check boxes and style label from the "tool/apps"
 * settings. The load then attaches change listeners. Every change, including a style chosen in the
 * dialog, runs the shared save task, which posts the full current snapshot of likeFormat and all
 * three check boxes. After a successful save it reloads user detail and adds any missing prompts
 * one by one.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.WeiboSyncStyle;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.event.EventManager;

public class BaseWeiboSettingActivity extends TrackedRoboActivity {

    /**
     * The app whose settings are loaded and saved. Both tasks send it as the "app" parameter, and
     * onSaveInstanceState keeps it under the same "app" key that onCreate reads back.
     */
    protected MobileSocialConnectApp app;
    private static final String EXTRA_APP = "app";

    protected TextView displayStyle;
    protected LinearLayout syncLikeItemDownLayout;
    protected SettingCheckBox likeArticle;
    protected SettingCheckBox comment;
    protected SettingCheckBox likeComment;

    /**
     * Format string from the server's "likeFormat", turned into a WeiboSyncStyle by toStyle. The
     * dialog replaces it, and each save sends it.
     */
    private String likeFormat;

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private ContextToast contextToast;
    @Inject
    private EventManager eventManager;

    /**
     * Labels indexed by WeiboSyncStyle ordinal, so the array's order must follow the enum's order
     * and hold an entry for every constant.
     */
    private String[] weiboDisplayStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MobileSocialConnectApp) getExtras(savedInstanceState).getSerializable(EXTRA_APP);
        setContentView(R.layout.activity_weibo_setting);
        weiboDisplayStyle = getResources().getStringArray(R.array.weibo_display_style);
        initViews();
        // The task must exist before anything can call execute on it, so it is created before the
        // load starts and before any listener is attached.
        setWeiboSettingTask = new SetWeiboSettingTask(this);
        new LoadWeiboSettingsTask(this).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EXTRA_APP, app);
        super.onSaveInstanceState(outState);
    }

    protected void initViews() {
        likeArticle = (SettingCheckBox) findViewById(R.id.like_article);
        comment = (SettingCheckBox) findViewById(R.id.comment);
        likeComment = (SettingCheckBox) findViewById(R.id.like_comment);
        displayStyle = (TextView) findViewById(R.id.display_style);
        syncLikeItemDownLayout = (LinearLayout) findViewById(R.id.sync_like_item_down_layout);
    }

    /**
     * Built lazily on first use, then reused, so later calls only reshow it.
     */
    private RadioSelectionDialog<WeiboSyncStyle> weiboSyncStyleDialog;

    public void showWeiboSyncStyleDialog(View view) {
        if (weiboSyncStyleDialog == null) {
            weiboSyncStyleDialog = new RadioSelectionDialog<WeiboSyncStyle>(this,
                    getString(R.string.weibo_sync_style),
                    new RadioSelectionDialog.EnumConverter<WeiboSyncStyle>(WeiboSyncStyle.class),
                    imageLoader.skinMode(), eventManager) {

                @Override
                protected void onSelected(WeiboSyncStyle t) {
                    // likeFormat and the label are updated before the save runs, so the posted
                    // parameters carry the newly chosen format.
                    likeFormat = t.getFormat();
                    displayStyle.setText(weiboDisplayStyle[t.ordinal()]);
                    setWeiboSettingTask.execute();
                }

                @Override
                protected RadioSelectionDialogAdapter<WeiboSyncStyle> getAdapter() {
                    return new RadioSelectionDialogAdapter<WeiboSyncStyle>(getContext(),
                            weiboDisplayStyle);
                }
            };
        }
        // Preselects the row of the current format, e.g. a format mapping to the enum's second
        // constant marks row 1.
        weiboSyncStyleDialog.show(WeiboSyncStyle.toStyle(likeFormat).ordinal());
    }

    public class LoadWeiboSettingsTask extends ProgressWithLoginAccessTask<JsonNode> {

        public LoadWeiboSettingsTask(Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("app", app);
            // Only the "settings" object of the response is passed to onSuccess.
            return httpHelper.get("tool/apps", params).get("settings");
        }

        @Override
        protected void onSuccess(JsonNode node) throws Exception {

            // The label comes from the same ordinal lookup the dialog uses, so both stay
            // consistent for a given format.
            likeFormat = node.get("likeFormat").asText();
            displayStyle.setText(weiboDisplayStyle[WeiboSyncStyle.toStyle(likeFormat).ordinal()]);

            // Each initial setChecked call runs before its listener is attached, so loading the
            // values does not trigger a save.
            likeArticle.setChecked(node.get("syncLike").asBoolean());
            if (likeArticle.isChecked()) {
                // A box that is already checked on load expands the lower layout but does not open
                // the style dialog.
                afterSyncLikeArticleChecked();
            }

            likeArticle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        afterSyncLikeArticleChecked();

                        // 手动选中，才触发
                        showWeiboSyncStyleDialog(likeArticle);
                    } else {
                        // With nothing shown below it, likeArticle switches back to the
                        // single-item background.
                        syncLikeItemDownLayout.setVisibility(View.GONE);
                        Utils.updateViewBackgroundResource(likeArticle,
                                R.drawable.round_corner_item_single_bg,
                                R.drawable.round_corner_item_single_bg_night,
                                imageLoader.skinMode());
                    }
                    // The save runs on both branches. When checking, the dialog is also shown, and
                    // a selection there starts another save with the new format.
                    setWeiboSettingTask.execute();
                }
            });

            // One listener is shared by comment and likeComment, and any change posts the full
            // settings.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setWeiboSettingTask.execute();
                }
            };

            comment.setChecked(node.get("syncComment").asBoolean());
            comment.setOnCheckedChangeListener(onCheckedChangeListener);

            likeComment.setChecked(node.get("syncCommentLike").asBoolean());
            likeComment.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        private void afterSyncLikeArticleChecked() {
            // Shows the lower layout and gives likeArticle the "above" background so it joins the
            // item below.
            syncLikeItemDownLayout.setVisibility(View.VISIBLE);
            Utils.updateViewBackgroundResource(likeArticle, R.drawable.round_corner_item_above_bg,
                    R.drawable.round_corner_item_above_bg_night, imageLoader.skinMode());
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            // On failure onSuccess never runs, so no change listeners are attached and check box
            // edits are not saved.
            contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
        }
    }

    /**
     * One shared instance is reused by every change instead of creating a new task each time.
     */
    private SetWeiboSettingTask setWeiboSettingTask;

    private class SetWeiboSettingTask extends QualetoAsyncTask<Boolean> {

        private SetWeiboSettingTask(Context context) {
            super(context);
        }

        @Override
        public Boolean call() throws Exception {

            // The whole current state is read from the views and likeFormat, not just the field
            // that changed.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("app", app);
            params.put("likeFormat", likeFormat);
            params.put("syncLike", likeArticle.isChecked());
            params.put("syncComment", comment.isChecked());
            params.put("syncCommentLike", likeComment.isChecked());

            JsonNode res = httpHelper.post("tool/apps", params);
            // Yields the response's "success" field as a Boolean.
            return jacksonMapper.fromJson(res, Boolean.class, "success");
        }

        @Override
        protected void onInterrupted(Exception e) {
            // An interrupted run, as a cancel may cause, is only logged, not reported to the user.
            logger.w("Ignore interrupted.");
        }

        /**
         * Before starting again, execute first tries cancel(true) on this same instance.
         * UnsupportedOperationException from that cancel is ignored and the new run still starts.
         */
        @Override
        public void execute() {
            try {
                cancel(true);
            } catch (UnsupportedOperationException ex) {
                // ignore: the task cannot be cancelled here
            }
            super.execute();
        }

        @Override
        protected void onSuccess(Boolean success) throws Exception {
            if (success) {
                loadUserDetailInfoTask.execute(context, false, new LoadUserDetailInfoTask.LoadCallback() {
                    @Override
                    protected void onSuccess(final Context context,
                            UserDetailInfo userDetailInfo) {
                        final List<MobilePrompt> prompts = new ArrayList<MobilePrompt>(
                                Arrays.asList(MobilePrompt.values()));
                        // Leaves the prompts the user lacks, in enum order. For example, values
                        // {A, B, C} with the user holding {B} give [A, C].
                        prompts.removeAll(userDetailInfo.getPrompts());
                        if (!prompts.isEmpty()) {
                            new AddPromptTask(context) {
                                @Override
                                protected void onSuccess(Void t) throws Exception {
                                    // Drops the prompt just added, then adds the next one. [A, C]
                                    // adds A, then C, and after C the parent onSuccess runs, so
                                    // prompts are added one at a time.
                                    prompts.remove(0);
                                    if (!prompts.isEmpty()) {
                                        execute(prompts.get(0));
                                    } else {
                                        super.onSuccess(t);
                                    }
                                }
                            }.execute(prompts.get(0));
                        }
                    }
                }, false);
            } else {
                // The server answered with success false.
                contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        // likeArticle's background follows its checked state as in the listener: the above shape
        // when checked, the single shape otherwise.
        Utils.updateViewBackgroundResource(likeArticle,
                likeArticle.isChecked() ? R.drawable.round_corner_item_above_bg_night
                        : R.drawable.round_corner_item_single_bg_night);
        likeArticle.updateSkins(skinMode);
        ((TextView) findViewById(R.id.weibo_display_style_title)).setTextColor(getResources()
                .getColor(R.color.color_4));
        Utils.updateViewBackgroundResource(syncLikeItemDownLayout,
                R.drawable.round_corner_item_below_bg_night);
        Utils.updateViewBackgroundResource(comment, R.drawable.round_corner_item_single_bg_night);
        comment.updateSkins(skinMode);
        Utils.updateViewBackgroundResource(likeComment,
                R.drawable.round_corner_item_single_bg_night);
        likeComment.updateSkins(skinMode);
    }
}
