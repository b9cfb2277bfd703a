/*
 * Settings screen that shows and edits the image load mode, article text size and cache, and
 * handles logout or login, offline download and navigation to other screens. Preferences are read
 * through PreferencesHelper with defaults and written back when a dialog confirms. The cache label
 * is filled by an inner UpdateCacheSizeTask that starts on each resume. ClearCacheProgressTask and
 * LogoutConfirmDialog reach back into the package-visible fields. Leaving the screen, by the
 * top-bar back button or the back key, goes through checkAuthentication, which may re-authenticate
 * before finishing.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SeekBarDialog;
import com.qualeto.android.view.TopBar;

import org.apache.commons.io.FileUtils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_settings)
public class SettingsActivity extends TrackedRoboActivity {
    /**
     * Package-visible so ClearCacheProgressTask can log through it.
     */
    static final Logger logger = new Logger(SettingsActivity.class);

    @Inject
    private TopBar topBar;
    @InjectView(R.id.load_mode)
    private LinearLayout loadMode;
    @InjectView(R.id.load_mode_desc)
    private TextView loadModeDesc;
    @Inject
    private ContextToast contextToast;
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private NetworkHelper networkHelper;
    @InjectResource(R.array.image_load_modes)
    private String[] imageLoadModes;
    /**
     * Built lazily and rebuilt when the skin mode changes.
     */
    private RadioSelectionDialog<ImageLoadMode> imageLoadModeDialog;
    @Inject
    private ActivityManager activityManager;
    /**
     * Package-visible, like cacheSize, fileHelper and updateCacheSizeTask, for the dialogs and
     * tasks in this package.
     */
    @Inject
    ActivityService activityService;
    @InjectView(R.id.article_text_size_desc)
    private TextView articleTextSizeDesc;
    @InjectView(R.id.cache_size)
    TextView cacheSize;
    @Inject
    FileHelper fileHelper;
    /**
     * Created once in onCreate and reused; its processing flag stops runs from overlapping.
     */
    UpdateCacheSizeTask updateCacheSizeTask;
    @InjectView(R.id.logout)
    private TextView logout;
    @InjectView(R.id.weibo_bindding)
    private TextView weiboBindding;
    @Inject
    private UserService userService;
    @Inject
    private AuthenticateTask authenticateTask;
    /**
     * Set while an authentication request is in flight; further back presses then only show a
     * toast instead of starting another request.
     */
    private boolean isAuthenticating;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityService.add(this, false);
        topBar.setTitle(getString(R.string.settings));
        // The stored mode's ordinal indexes the image_load_modes array, so the array order must
        // match the ImageLoadMode constants; ONLY_WIFI is the default.
        this.loadModeDesc.setText(this.imageLoadModes[this.prefHelper.get(ImageLoadMode.class,
                R.id.image_load_mode, ImageLoadMode.ONLY_WIFI).ordinal()]);
        this.updateCacheSizeTask = new UpdateCacheSizeTask(getApplicationContext());
        // Shows the stored size, falling back to the default_text_size integer resource converted
        // to a float.
        this.articleTextSizeDesc
                .setText(String.valueOf(this.prefHelper.get(Float.class, R.id.article_text_size,
                        Float.valueOf(getResources().getInteger(R.integer.default_text_size)))));
        // The top-bar back button goes through checkAuthentication instead of finishing directly.
        topBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                checkAuthentication(true);
            }
        });
    }

    @Override
    protected void onResume() {
        // Passing false lets a run that is already in progress continue instead of restarting it.
        updateCacheSizeTask.execute(false);
        if (this.userService.isLoggedIn()) {
            this.weiboBindding.setVisibility(View.VISIBLE);
            this.logout.setText(R.string.logout);
            this.logout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logout, 0, 0, 0);
        } else {
            // Not logged in: authentication is checked without finishing afterwards.
            checkAuthentication(false);
            this.weiboBindding.setVisibility(View.GONE);
            this.logout.setText(R.string.login_or_register);
            this.logout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_account, 0, 0, 0);
        }
        super.onResume();
    }

    /**
     * Click handler for the logout row, which doubles as login when no user is signed in.
     */
    public void logout(final View view) {
        if (this.userService.isLoggedIn()) {
            new LogoutConfirmDialog(this, this, R.string.login_out_msg).show();
        } else {
            LoginActivity.startFrom(this);
        }
    }

    /**
     * Called by LogoutConfirmDialog or LogoutSaveReadIdsTask once read ids are handled. After
     * logoutAndClean it starts PushService with the MQTT_STOP extra set, sets RESULT_OK and opens
     * login; this activity is not finished here.
     */
    final void doLogout(final Context context) {
        this.userService.logoutAndClean();
        final Intent intent = new Intent(context, PushService.class);
        intent.putExtra("com.qualeto.android.MQTT_STOP", true);
        startService(intent);
        setResult(Activity.RESULT_OK);
        startActivity(new Intent(context, LoginActivity.class));
    }

    public void notificationSetting(final View view) {
        startActivity(new Intent(this, NotificationSettingActivity.class));
    }

    private RadioSelectionDialogAdapter<ImageLoadMode> imageLoadModeDialogAdapter;

    public void clickOnShowImageLoadModeDialog(final View view) {
        // The adapter is created once and shared with every dialog instance through getAdapter.
        if (this.imageLoadModeDialogAdapter == null) {
            this.imageLoadModeDialogAdapter = new RadioSelectionDialogAdapter<ImageLoadMode>(this, this.imageLoadModes);
        }
        // A dialog built for a different skin mode is replaced, so the dialog matches the image
        // loader's current skin mode.
        if (this.imageLoadModeDialog == null || this.imageLoadModeDialog.getSkinMode() != imageLoader.skinMode()) {
            this.imageLoadModeDialog = new RadioSelectionDialog<ImageLoadMode>(this,
                    getString(R.string.image_load_mode), new RadioSelectionDialog.EnumConverter(ImageLoadMode.class),
                    this.imageLoader.skinMode(), this.eventManager) {
                @Override
                protected void onSelected(final ImageLoadMode selected) {
                    // Saves the choice and updates the label with the same ordinal-to-text mapping
                    // as onCreate.
                    SettingsActivity.this.prefHelper.save(selected, R.id.image_load_mode);
                    SettingsActivity.this.loadModeDesc.setText(SettingsActivity.this.imageLoadModes[selected.ordinal()]);
                }

                @Override
                protected RadioSelectionDialogAdapter<ImageLoadMode> getAdapter() {
                    return SettingsActivity.this.imageLoadModeDialogAdapter;
                }
            };
        }
        // The dialog opens with the stored mode preselected by its ordinal.
        this.imageLoadModeDialog.show(this.prefHelper.get(ImageLoadMode.class, R.id.image_load_mode,
                ImageLoadMode.ONLY_WIFI).ordinal());
    }

    public void offlineDownload(final View view) {
        // With no connection, only a toast is shown. On Wi-Fi, or when the download service
        // already runs in the foreground, the offline screen opens directly; on any other
        // connection the user must first confirm.
        if (!this.networkHelper.isConnected()) {
            contextToast.show(R.string.network_error, Toast.LENGTH_SHORT);
        } else {
            boolean running = Utils.isServiceForeground(this, "com.qualeto.android.service.OfflineDownloadService");
            if (this.networkHelper.isWifiConnected() || running) {
                startActivity(new Intent(this, OfflineDownloadActivity.class));
            } else {
                new MessageDialog.ConfirmDialogBuilder(this, R.string.offline_download_on_not_wifi_tip) {
                    @Override
                    protected void onConfirm() {
                        SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, OfflineDownloadActivity.class));
                    }
                }.show();
            }
        }
    }

    public void showTextSizeSettingDialog(final View view) {
        // Opens the slider at the stored text size, using the same default as onCreate.
        new SeekBarDialog(this, this.prefHelper.get(Float.class, R.id.article_text_size,
                Float.valueOf(getResources().getInteger(R.integer.default_text_size))).floatValue()) {
            @Override
            protected void onConfirmed(final float selectedValue) {
                SettingsActivity.this.prefHelper.save(Float.valueOf(selectedValue), R.id.article_text_size);
                // The stored value keeps full precision; only the label goes through Utils.round
                // with one digit.
                SettingsActivity.this.articleTextSizeDesc.setText(String.valueOf(Utils.round(selectedValue, 1)));
            }
        }.show();
    }

    public void clearCache(final View view) {
        new ClearCacheConfirmDialog(this, this, R.string.clear_cache_msg).show();
    }

    public void aboutUs(final View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void sendFeedback(final View view) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void weiboBindding(final View view) {
        startActivity(new Intent(this, WeiboBindingActivity.class));
    }

    /**
     * Computes the total size of the app's storage directory in the background and writes a
     * readable size into cacheSize.
     */
    class UpdateCacheSizeTask extends RoboAsyncTask<Long> {
        private final Logger logger = new Logger(UpdateCacheSizeTask.class);
        /**
         * True from onPreExecute until onFinally; it keeps execute(boolean) from starting a run
         * while one is active.
         */
        private boolean processing;

        protected UpdateCacheSizeTask(final Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            this.processing = true;
        }

        @Override
        public Long call() throws Exception {
            return FileUtils.sizeOfDirectory(FileHelper.getStorageDirectory(getContext()));
        }

        @Override
        protected void onSuccess(final Long size) throws Exception {
            // Anything under 1024 bytes shows as 0KB, matching the label set after clearing;
            // larger sizes use commons-io formatting, so 1536 bytes shows as 1 KB.
            if (size < 1024L) {
                SettingsActivity.this.cacheSize.setText("0KB");
            } else {
                SettingsActivity.this.cacheSize.setText(FileUtils.byteCountToDisplaySize(size.longValue()));
            }
        }

        @Override
        protected void onInterrupted(final Exception e) {
            this.logger.w("UpdateCacheSizeTask was canceled.");
        }

        @Override
        protected void onFinally() throws RuntimeException {
            this.processing = false;
        }

        public void execute(final boolean forceUpdate) {
            // A forced update cancels the current run and clears the flag so that a new run
            // starts.
            if (forceUpdate) {
                cancel(true);
                this.processing = false;
            }
            if (!this.processing) {
                execute();
            }
        }
    }

    /**
     * When userService.checkAuthentication returns false, AuthenticateTask runs, and if back was
     * requested the screen finishes only after that task succeeds. A failure releases the task and
     * clears the activity stack. When the check returns true, back finishes immediately.
     */
    public void checkAuthentication(final boolean back) {
        if (isAuthenticating) {
            if (back) {
                contextToast.show(R.string.toast_logging_out, Toast.LENGTH_SHORT);
            }
            return;
        }
        if (!this.userService.checkAuthentication()) {
            isAuthenticating = true;
            authenticateTask.execute(this, new AuthenticateTask.LoadCallback() {
                @Override
                protected void onSuccess() {
                    if (back) {
                        SettingsActivity.this.finish();
                    }
                }

                @Override
                protected void onException() {
                    SettingsActivity.this.authenticateTask.release();
                    SettingsActivity.this.activityService.clearActivityStack();
                }

                @Override
                protected void onFinally() {
                    // Reset in onFinally so a later call can try again after either success or
                    // failure.
                    SettingsActivity.this.isAuthenticating = false;
                }
            });
        } else {
            if (back) {
                this.finish();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Every back key event is consumed, and only the key release triggers checkAuthentication,
        // so one press runs the check once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                checkAuthentication(true);
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
