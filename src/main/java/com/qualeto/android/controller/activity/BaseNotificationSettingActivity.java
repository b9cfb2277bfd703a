/*
 * Builds a settings screen that loads the user's notification preferences and push options from
 * the server. It shows them in check boxes, text rows and radio dialogs, and posts each change
 * straight back. onCreate binds the views, reads the display-name arrays and creates one save task
 * per settings group, then starts a load task whose onSuccess fills the views and only then
 * attaches the change listeners. Check box changes and dialog choices update the shared
 * notifyPreference object and run SetNotifyPreferenceTask or SetPushOptionsTask, which rebuild the
 * full parameter map from the current views on every run. The notify preference is fetched only
 * for logged-in users, so updateSetting does nothing but show a toast while it is still null.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobileEmailFrequency;
import com.qualeto.model.domain.mobile.MobileNotifyPreference;
import com.qualeto.model.domain.mobile.MobileNotifyRangeOption;
import com.qualeto.model.domain.mobile.MobilePushOptions;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.event.EventManager;

public abstract class BaseNotificationSettingActivity extends TrackedRoboActivity {
    @Inject
    private HttpHelper httpHelper;

    @Inject
    private JacksonMapper jacksonMapper;

    @Inject
    private ContextToast contextToast;

    @Inject
    protected UserService userService;

    /**
     * Labels for the send-frequency choices, indexed by MobileEmailFrequency ordinal, so the array
     * order must match the enum order and the array must have an entry for every constant.
     */
    private String[] emailFollowFrequencyDisplayName;

    /**
     * Labels for the range options, indexed by MobileNotifyRangeOption ordinal. For example, an
     * option with ordinal 2 is shown as the third entry of notify_range_option.
     */
    private String[] notifyRangeOptionDiaplayName;

    /**
     * Built on the first tap of the send-frequency row and reused afterwards.
     */
    private RadioSelectionDialog<MobileEmailFrequency> emailFrequencyDialog;

    /**
     * One dialog shared by the three range rows; the row it edits is chosen per show call.
     */
    private NotifyRangeOptionDialog notifyRangeOptionDialog;

    /**
     * Stays null until the load task finishes, and stays null for good when nobody is logged in.
     * Dialogs and the save task write into this same object.
     */
    protected MobileNotifyPreference notifyPreference;

    /**
     * Read only when the views are filled after loading; saves send check box states instead.
     */
    private MobilePushOptions pushOptions;

    /**
     * A single instance is reused for every save, and its execute first cancels any earlier run.
     */
    protected SetNotifyPreferenceTask setNotifyPreferenceTask;

    protected SetPushOptionsTask setPushOptionsTask;

    protected SettingCheckBox pushNotificationImportant;
    protected SettingCheckBox pushNotificationPrivateMsg;
    protected SettingCheckBox pushNotificationFollowing;
    protected SettingCheckBox pushNotificationAt;
    protected SettingCheckBox pushNotificationCommentLiked;
    protected SettingCheckBox pushNotificationFriendJoin;

    protected SettingCheckBox emailFollow;
    protected LinearLayout layoutSendFrequency;
    protected SettingCheckBox emailPrivateMsg;
    protected SettingCheckBox emailAt;
    protected TextView emailFollowFrequency;
    protected TextView notifyItemLike;
    protected TextView notifyComment;
    protected TextView notifyCommentLike;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before initViews, or every findViewById there would return
        // null.
        setContentView(R.layout.activity_notification_setting);
        initViews();

        Resources res = getResources();
        emailFollowFrequencyDisplayName = res.getStringArray(R.array.email_follow_frequency);
        notifyRangeOptionDiaplayName = res.getStringArray(R.array.notify_range_option);

        // The task strings are read before these tasks are created, so the dialogs and listeners
        // that use them later always have labels.
        setNotifyPreferenceTask = new SetNotifyPreferenceTask(this);
        setPushOptionsTask = new SetPushOptionsTask(this);

        initTopBar();

        // A guest sees only the important push row. Its background switches to the single-item
        // shape because the rows that would sit beside it are hidden.
        if (!userService.isLoggedIn()) {
            findViewById(R.id.email_notification).setVisibility(View.GONE);
            findViewById(R.id.notification_app).setVisibility(View.GONE);
            findViewById(R.id.push_setting_layout).setVisibility(View.GONE);
            pushNotificationImportant.setBackgroundResource(R.drawable.round_corner_item_single_bg);
        } else if (userService.getLoginUserInfo().isForeignUser()){
            findViewById(R.id.email_notification).setVisibility(View.GONE);
        }

        // Started last, so every view and task field the load callbacks touch already exists.
        new LoadNotifyPreferenceTask(this).execute();
    }

    private void initViews() {
        pushNotificationImportant = (SettingCheckBox) findViewById(R.id.push_notification_important);
        pushNotificationPrivateMsg = (SettingCheckBox) findViewById(R.id.push_notification_private_msg);
        pushNotificationFollowing = (SettingCheckBox) findViewById(R.id.push_notification_following);
        pushNotificationAt = (SettingCheckBox) findViewById(R.id.push_notification_at);
        pushNotificationCommentLiked = (SettingCheckBox) findViewById(R.id.push_notification_comment_liked);
        pushNotificationFriendJoin = (SettingCheckBox) findViewById(R.id.push_notification_friend_join);
        emailFollow = (SettingCheckBox) findViewById(R.id.follow_me);
        layoutSendFrequency = (LinearLayout) findViewById(R.id.layout_send_frequency);
        emailPrivateMsg = (SettingCheckBox) findViewById(R.id.message_me);
        emailAt = (SettingCheckBox) findViewById(R.id.at_me);
        emailFollowFrequency = (TextView) findViewById(R.id.email_follow_frequency);
        notifyItemLike = (TextView) findViewById(R.id.notify_item_like);
        notifyComment = (TextView) findViewById(R.id.notify_comment);
        notifyCommentLike = (TextView) findViewById(R.id.notify_comment_like);
    }

    /**
     * Each subclass sets up its own top bar; it is called after views and tasks exist but before
     * the load starts.
     */
    protected abstract void initTopBar();

    /**
     * Click handler shared by the send-frequency row and the three range rows. The clicked view's
     * id picks the dialog, and any id that is not send frequency, item like or comment counts as
     * the comment-like row.
     */
    public void updateSetting(View v) {
        if (notifyPreference == null) {
            contextToast.show(R.string.toast_please_wait_util_settings_loaded, Toast.LENGTH_SHORT);
            return;
        }

        int id = v.getId();
        if (id == R.id.layout_send_frequency) {
            // The anonymous dialog is built once and writes into notifyPreference and the
            // frequency label through this activity's fields.
            if (emailFrequencyDialog == null) {
                emailFrequencyDialog = new RadioSelectionDialog<MobileEmailFrequency>(
                        this,
                        getString(R.string.send_frequency),
                        new RadioSelectionDialog.EnumConverter<MobileEmailFrequency>(MobileEmailFrequency.class),
                        imageLoader.skinMode(),
                        eventManager) {
                    @Override
                    protected RadioSelectionDialogAdapter<MobileEmailFrequency> getAdapter() {
                        return new RadioSelectionDialogAdapter<MobileEmailFrequency>(getContext(), emailFollowFrequencyDisplayName);
                    }

                    @Override
                    protected void onSelected(MobileEmailFrequency t) {
                        notifyPreference.setEmailFollowFrequency(t);
                        emailFollowFrequency.setText(emailFollowFrequencyDisplayName[t.ordinal()]);
                    }

                    // Every dismissal saves, whether or not a new frequency was picked, so closing
                    // the dialog always sends the current state.
                    @Override
                    public void dismiss() {
                        super.dismiss();
                        setNotifyPreferenceTask.execute();
                    }
                };
            }

            // The current frequency's ordinal becomes the preselected radio position.
            emailFrequencyDialog.show(notifyPreference.getEmailFollowFrequency().ordinal());
        } else {
            if (notifyRangeOptionDialog == null) {
                // A null title is passed here because each row sets its own title just before
                // showing.
                notifyRangeOptionDialog = new NotifyRangeOptionDialog(
                        this,
                        null,
                        new RadioSelectionDialog.EnumConverter<MobileNotifyRangeOption>(MobileNotifyRangeOption.class),
                        imageLoader.skinMode(),
                        eventManager);
            }

            MobileNotifyRangeOption initOption;
            if (id == R.id.item_like_notify) {
                notifyRangeOptionDialog.setTitle(getString(R.string.someone_like_my_article));
                initOption = notifyPreference.getNotifyItemLike();
            } else if (id == R.id.comment_notify) {
                notifyRangeOptionDialog.setTitle(getString(R.string.someone_comment_my_article));
                initOption = notifyPreference.getNotifyComment();
            } else {
                notifyRangeOptionDialog.setTitle(getString(R.string.someone_like_my_comment));
                initOption = notifyPreference.getNotifyCommentLike();
            }

            // Passing the id stores the target row, which onSelected needs to know which
            // preference field to change.
            notifyRangeOptionDialog.show(initOption.ordinal(), id);
        }
    }

    private class LoadNotifyPreferenceTask extends ProgressAsyncTask<Void> {

        protected LoadNotifyPreferenceTask(Context context) {
            super(context);
        }

        /**
         * Runs the two GET requests. The notify preference is skipped for guests, but push options
         * are always fetched. Each call reads a named field of the response into the given type.
         */
        @Override
        public Void call() throws Exception {
            if (userService.isLoggedIn()) {
                notifyPreference = httpHelper.get(
                        "setting/notify",
                        Collections.<String, Object>emptyMap(),
                        MobileNotifyPreference.class,
                        "notifyPref");
            }
            pushOptions = httpHelper.get(
                    "setting/push",
                    Collections.<String, Object>emptyMap(),
                    MobilePushOptions.class,
                    "pushOptions");

            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {

            // Null here means a guest or no data, so the email and range rows are left untouched.
            if (notifyPreference != null) {
                boolean isNever = false;
                if (MobileEmailFrequency.NEVER == notifyPreference.getEmailFollowFrequency()) {
                    isNever = true;
                }
                // The follow box is set before its listener is attached, so filling the screen
                // does not trigger a save.
                emailFollow.setChecked(!isNever);
                emailFollow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking resets the frequency to AT_ONCE and opens the frequency dialog
                        // through updateSetting. That dialog's dismiss saves again, and because
                        // execute cancels the earlier run, the latest state is what gets posted.
                        if (isChecked) {
                            layoutSendFrequency.setVisibility(View.VISIBLE);
                            Utils.updateViewBackgroundResource(emailFollow, R.drawable.round_corner_item_above_bg, R.drawable.round_corner_item_above_bg_night, imageLoader.skinMode());
                            notifyPreference.setEmailFollowFrequency(MobileEmailFrequency.AT_ONCE);
                            emailFollowFrequency.setText(emailFollowFrequencyDisplayName[MobileEmailFrequency.AT_ONCE.ordinal()]);
                            updateSetting(layoutSendFrequency);
                        } else {
                            // Unchecking leaves the stored frequency as it was. Only the checkbox
                            // value, sent as emailFollow, reflects the change.
                            layoutSendFrequency.setVisibility(View.GONE);
                            Utils.updateViewBackgroundResource(emailFollow, R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, imageLoader.skinMode());
                        }
                        setNotifyPreferenceTask.execute();
                    }
                });


                // The frequency row appears only when the stored frequency is not NEVER, which
                // matches the initial check state set above.
                if (!isNever) {
                    layoutSendFrequency.setVisibility(View.VISIBLE);
                    Utils.updateViewBackgroundResource(emailFollow, R.drawable.round_corner_item_above_bg, R.drawable.round_corner_item_above_bg_night, imageLoader.skinMode());
                    emailFollowFrequency.setText(emailFollowFrequencyDisplayName[notifyPreference.getEmailFollowFrequency().ordinal()]);
                }

                emailPrivateMsg.setChecked(notifyPreference.isEmailPrivateMsg());
                emailAt.setChecked(notifyPreference.isEmailAt());

                // Attached only after setChecked, so loading values does not post them back.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setNotifyPreferenceTask.execute();
                    }
                };

                emailPrivateMsg.setOnCheckedChangeListener(listener);
                emailAt.setOnCheckedChangeListener(listener);

                notifyItemLike.setText(notifyRangeOptionDiaplayName[notifyPreference.getNotifyItemLike().ordinal()]);
                notifyComment.setText(notifyRangeOptionDiaplayName[notifyPreference.getNotifyComment().ordinal()]);
                notifyCommentLike.setText(notifyRangeOptionDiaplayName[notifyPreference.getNotifyCommentLike().ordinal()]);
            }

            // pushOptions is used here without a null check, so a successful load must have
            // returned it.
            pushNotificationImportant.setChecked(pushOptions.isPushMessage());
            pushNotificationPrivateMsg.setChecked(pushOptions.isPushNewPrivateMsg());
            pushNotificationFollowing.setChecked(pushOptions.isPushNewFollowing());
            pushNotificationAt.setChecked(pushOptions.isPushAt());
            pushNotificationCommentLiked.setChecked(pushOptions.isPushCommentLiked());
            pushNotificationFriendJoin.setChecked(pushOptions.isPushFriendJoin());

            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setPushOptionsTask.execute();
                }
            };
            // All six push boxes share one listener, since any change resends the whole push
            // option set.
            List<SettingCheckBox> checkBoxes = Arrays.asList(pushNotificationImportant, pushNotificationPrivateMsg, pushNotificationFollowing, pushNotificationAt, pushNotificationCommentLiked, pushNotificationFriendJoin);
            for (SettingCheckBox checkBox : checkBoxes) {
                checkBox.setOnCheckedChangeListener(listener);
            }
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
        }
    }

    /**
     * One instance edits three different fields. targetId, set in show(int, int), decides which
     * one, so plain show(int) would leave the previous target in place.
     */
    private class NotifyRangeOptionDialog extends RadioSelectionDialog<MobileNotifyRangeOption> {

        private int targetId;

        public NotifyRangeOptionDialog(Context context, String title, ValueConverter<MobileNotifyRangeOption> converter, SkinMode skinMode, EventManager eventManager) {
            super(context, title, converter, skinMode, eventManager);
        }

        @Override
        protected RadioSelectionDialogAdapter<MobileNotifyRangeOption> getAdapter() {
            return new RadioSelectionDialogAdapter<MobileNotifyRangeOption>(getContext(), notifyRangeOptionDiaplayName);
        }

        @Override
        protected void onSelected(MobileNotifyRangeOption t) {
            if (targetId == R.id.item_like_notify) {
                notifyPreference.setNotifyItemLike(t);
                notifyItemLike.setText(notifyRangeOptionDiaplayName[t.ordinal()]);
            } else if (targetId == R.id.comment_notify) {
                notifyPreference.setNotifyComment(t);
                notifyComment.setText(notifyRangeOptionDiaplayName[t.ordinal()]);
            } else {
                notifyPreference.setNotifyCommentLike(t);
                notifyCommentLike.setText(notifyRangeOptionDiaplayName[t.ordinal()]);
                // Choosing NONE for comment likes also turns off the comment-liked push box and
                // saves push options. setChecked here fires the shared listener too, so the push
                // save runs again and the first run is cancelled.
                if (t == MobileNotifyRangeOption.NONE && pushNotificationCommentLiked.isChecked()) {
                    pushNotificationCommentLiked.setChecked(false);
                    setPushOptionsTask.execute();
                }
            }
            // This runs after every choice, for any of the three rows.
            setNotifyPreferenceTask.execute();
        }

        public void show(int initPosition, int id) {
            targetId = id;
            super.show(initPosition);
        }
    }

    protected class SetNotifyPreferenceTask extends QualetoAsyncTask<Boolean> {

        protected SetNotifyPreferenceTask(Context context) {
            super(context);
        }

        /**
         * Copies the two email check boxes into notifyPreference first, so the object and the
         * request agree. Then it posts the whole preference and reads the "success" field of the
         * reply as a Boolean.
         */
        @Override
        public Boolean call() throws Exception {
            notifyPreference.setEmailPrivateMsg(emailPrivateMsg.isChecked());
            notifyPreference.setEmailAt(emailAt.isChecked());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("notifyItemLike", notifyPreference.getNotifyItemLike());
            params.put("notifyComment", notifyPreference.getNotifyComment());
            params.put("notifyCommentLike", notifyPreference.getNotifyCommentLike());
            params.put("emailFollowFrequency", notifyPreference.getEmailFollowFrequency());
            // Taken from the check box, not from notifyPreference, so an unchecked box is sent
            // even though the frequency field may still hold its old value.
            params.put("emailFollow", emailFollow.isChecked());
            params.put("emailPrivateMsg", notifyPreference.isEmailPrivateMsg());
            params.put("emailAt", notifyPreference.isEmailAt());

            return jacksonMapper.fromJson(httpHelper.post("setting/notify", params),Boolean.class,"success");
        }

        @Override
        protected void onSuccess(Boolean success) throws Exception {
            // A false result from the server is shown as a save failure, the same as an exception.
            if (!success) {
                contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
        }

        /**
         * An interruption is expected when execute cancels a run that is still going, so it is
         * only logged.
         */
        @Override
        protected void onInterrupted(Exception e) {
            logger.w("Ignore interrupted.");
        }

        /**
         * Cancels any run still in progress before starting, so quick successive changes end with
         * the newest state posted. If cancel throws UnsupportedOperationException it is swallowed
         * so the new run still starts.
         */
        @Override
        public void execute() {
            try {
                cancel(true);
            } catch (UnsupportedOperationException e) {
                // ignore
            }

            super.execute();
        }
    }

    protected class SetPushOptionsTask extends QualetoAsyncTask<Boolean> {

        protected SetPushOptionsTask(Context context) {
            super(context);
        }

        /**
         * Reads all six push check boxes at call time and posts them together; the reply's
         * "success" field becomes the result.
         */
        @Override
        public Boolean call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("pushMessage", pushNotificationImportant.isChecked());
            params.put("pushNewPrivateMsg", pushNotificationPrivateMsg.isChecked());
            params.put("pushNewFollowing", pushNotificationFollowing.isChecked());
            params.put("pushAt", pushNotificationAt.isChecked());
            params.put("pushCommentLiked", pushNotificationCommentLiked.isChecked());
            params.put("pushFriendJoin", pushNotificationFriendJoin.isChecked());

            return jacksonMapper.fromJson(httpHelper.post("setting/push", params), Boolean.class, "success");
        }

        @Override
        protected void onSuccess(Boolean success) throws Exception {
            if (!success) {
                contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onInterrupted(Exception e) {
            logger.w("Ignore interrupted.");
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
        }

        /**
         * Same cancel-then-start order as the notify task, so only the latest push state matters
         * when toggles come quickly.
         */
        @Override
        public void execute() {
            try {
                cancel(true);
            } catch (UnsupportedOperationException e) {
                // ignore
            }

            super.execute();
        }
    }
}
