/*
 * Shows the logged-in user's avatar, screen name, email and description, and lets the user replace
 * the avatar with a gallery image or a camera photo. The photo is scaled, center-cropped to
 * 120x120 and uploaded by UploadAvatarTask. Popup menu choices and the screen-name and profile
 * rows start child activities. Their results return to onActivityResult, which refreshes a row or
 * passes an image path to cropAndUploadImage. Any successful change sets updateProfile, so finish
 * reports RESULT_OK to the caller. Subclasses build the top bar.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.model.service.UserService.LoginUserInfo;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.model.domain.mobile.MobileUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public abstract class BaseAccountSettingActivity extends TrackedRoboActivity {
    private ImageView avatar;
    private TextView screenName;
    private TextView description;
    @Inject
    private UserService userService;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ContextToast contextToast;
    private ListPopupMenu<String> chooseAvatarMenu;
    /**
     * Camera output file, set just before the capture intent starts and read when its result
     * returns; saved in the instance state so the path survives if the activity is recreated
     * meanwhile.
     */
    private File captureImageFile;
    /**
     * Set by a successful profile, screen-name or avatar change; read only by finish.
     */
    private boolean updateProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	captureImageFile = savedInstanceState == null ? null : (File) savedInstanceState.getSerializable("captureImageFile");

	setContentView(R.layout.activity_account_setting);
	initTopBar();
	initViews();
	chooseAvatarMenu = new ListPopupMenu<String>(this, imageLoader.skinMode()) {

	    @Override
	    protected PopupMenuAdapter<String> createAdapter(Context context) {
		PopupMenuAdapter<String> menuAdapter = new ListPopupMenuAdapter(context, R.array.choose_image_from);
		// Item 1 is the camera option; when no app handles image capture it is removed, leaving
		// only position 0, so case 1 cannot be chosen.
		if (!Utils.isIntentAvailable(getContext(), new Intent(MediaStore.ACTION_IMAGE_CAPTURE))) {
		    menuAdapter.remove(menuAdapter.getItem(1));
		}
		return menuAdapter;
	    }

	    @Override
	    protected void onMenuItemClicked(View view, int position) {
		switch (position) {
		case 0:
		    Intent intent = new Intent();
		    intent.setType("image/*");
		    intent.setAction(Intent.ACTION_GET_CONTENT);
		    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)),
			    R.id.request_code_image_pick_activity);
		    break;
		case 1:
		    // Named by the current time in milliseconds, so each capture gets its own file.
		    captureImageFile = new File(FileHelper.getOutputMediaDirectory(), System.currentTimeMillis()
			    + ".jpg");
		    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    // The camera writes the image to this file, so the capture branch of onActivityResult
		    // reads captureImageFile rather than the returned intent.
		    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureImageFile));
		    startActivityForResult(captureIntent, R.id.request_code_image_capture_activity);

		    break;
		}
	    }

	};

    }

    protected abstract void initTopBar();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putSerializable("captureImageFile", captureImageFile);
    }

    @Override
    public void finish() {
	// Without a change no result is set, so the caller gets the default result.
	if (updateProfile) {
	    setResult(Activity.RESULT_OK);
	}
	super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Cancelled or failed results skip all handling and go straight to the superclass.
	if (resultCode == RESULT_OK) {
	    if (requestCode == R.id.request_code_profile_setting_activity) {
		TextUtil.setAccountInfo(description, StringUtils.defaultString(userService.getLoginUserInfo().getUser()
			.getDescription()), getString(R.string.personal_profile), true, imageLoader.skinMode());
		updateProfile = true;
	    } else if (requestCode == R.id.request_code_image_capture_activity) {
		// notify media scanner
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(captureImageFile));
		// Lets the media scanner index the new photo so it shows up in the gallery.
		sendBroadcast(intent);

		cropAndUploadImage(captureImageFile.getPath());
	    } else if (requestCode == R.id.request_code_image_pick_activity) {
		if (data == null) {
		    contextToast.show(R.string.toast_pick_avatar_fail, Toast.LENGTH_SHORT);
		    return;
		}

		Uri selectedImage = data.getData();

		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		@SuppressWarnings("deprecation")
		Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
		    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		    String imageFilePath = columnIndex < 0 ? null : cursor.getString(columnIndex);

		    cropAndUploadImage(imageFilePath);
		}
	    } else if (requestCode == R.id.request_code_weibo_bindding_activity
		    || requestCode == R.id.request_code_screen_name_setting_activity) {
		LoginUserInfo userInfo = userService.getLoginUserInfo();
		// A screen name just changed is shown as no longer clickable; the single-item background
		// is used when there is no email row.
		updateScreenNameBackground(false, userInfo.getEmail() == null, userInfo.getUser().getScreenName());
		updateProfile = true;
	    }
	}
	super.onActivityResult(requestCode, resultCode, data);
    }

    private void cropAndUploadImage(String path) {
	Options options = new Options();
	// First pass reads only the image bounds; outWidth stays non-positive when the file cannot be
	// decoded.
	options.inJustDecodeBounds = true;
	BitmapFactory.decodeFile(path, options);
	if (path == null || options.outWidth <= 0) {
	    contextToast.show(R.string.toast_pick_avatar_fail, Toast.LENGTH_SHORT);
	    return;
	}
	// Subsamples toward 120x120 to keep the decoded bitmap small before scaling.
	options.inSampleSize = Utils.sampleSize(options, 120, 120);
	options.inJustDecodeBounds = false;
	// Rotates by the EXIF angle so the crop is taken from an upright image.
	Bitmap cropBmp = Utils.rotateBitmap(BitmapFactory.decodeFile(path, options),
		Utils.getImageExifRotatingDegree(path));

	// Scales the shorter side to 120 and keeps the aspect ratio; e.g. a 300x400 bitmap becomes
	// w=120, h=400*120/300=160.
	int w = 120, h = 120;
	if (cropBmp.getWidth() < cropBmp.getHeight()) {
	    h = cropBmp.getHeight() * 120 / cropBmp.getWidth();
	} else {
	    w = cropBmp.getWidth() * 120 / cropBmp.getHeight();
	}
	cropBmp = Bitmap.createScaledBitmap(cropBmp, w, h, false);

	int xOffset = 0, yOffset = 0;
	// Centers the 120x120 window on the longer side; for 120x160, yOffset=(160-120)/2=20, keeping
	// rows 20 to 139.
	if (w < h) {
	    yOffset = (h - 120) / 2;
	} else {
	    xOffset = (w - 120) / 2;
	}
	cropBmp = Bitmap.createBitmap(cropBmp, xOffset, yOffset, 120, 120);
	new UploadAvatarTask(BaseAccountSettingActivity.this, cropBmp).execute();
    }

    private void initViews() {
	avatar = (ImageView) findViewById(R.id.avatar);
	screenName = (TextView) findViewById(R.id.screen_name);
	description = (TextView) findViewById(R.id.description);
	TextView email = (TextView) findViewById(R.id.email);

	LoginUserInfo userInfo = userService.getLoginUserInfo();

	MobileUser user = userInfo.getUser();

	imageLoader.displayAvatar(user.getImageName(), avatar);
	if (userInfo.getEmail() == null) {
	    email.setVisibility(View.GONE);
	} else {
	    TextUtil.setAccountInfo(email, StringUtils.defaultString(userInfo.getEmail()),
		    getString(R.string.login_email), false, imageLoader.skinMode());
	}

	// A screen name starting with "_" makes the row clickable so the user can set a real name; any
	// other name is plain text.
	updateScreenNameBackground(user.getScreenName().startsWith("_"), userInfo.getEmail() == null,
		user.getScreenName());

	TextUtil.setAccountInfo(description, StringUtils.defaultString(user.getDescription()),
		getString(R.string.personal_profile), true, imageLoader.skinMode());

    }

    /**
     * clickable adds the arrow and a listener that opens screen-name setting; otherwise both are
     * cleared. singleStyle picks the standalone background over the one drawn below another item.
     */
    private void updateScreenNameBackground(boolean clickable, boolean singleStyle, String text) {
	if (clickable) {
	    screenName.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageLoader.isDayMode() ?
	    		R.drawable.triangle_right:R.drawable.triangle_right_night, 0);
	    screenName.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
		    Utils.startActivityForResult(BaseAccountSettingActivity.this, R.string.uri_screenname_setting_component,
			    null, R.id.request_code_screen_name_setting_activity);

		}
	    });
	    if (singleStyle) {
		Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_single_bg,
			R.drawable.round_corner_item_single_bg_night, imageLoader.skinMode());
	    } else {
		Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_below_bg,
			R.drawable.round_corner_item_below_bg_night, imageLoader.skinMode());
	    }
	} else {
	    screenName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	    screenName.setOnClickListener(null);
	    if (singleStyle) {
		Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_single_bg_normal,
			R.drawable.round_corner_item_single_bg_normal_night, imageLoader.skinMode());
	    } else {
		Utils.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_below_bg_normal,
			R.drawable.round_corner_item_below_bg_normal_night, imageLoader.skinMode());
	    }
	}
	// Padding is reapplied after the background change, since a background drawable can carry its
	// own padding.
	int padding = getResources().getDimensionPixelOffset(R.dimen.round_corner_bg_item_padding);
	TextUtil.setAccountInfo(screenName, text, getString(R.string.login_name), clickable, imageLoader.skinMode());
	screenName.setPadding(padding, 0, padding, 0);
    }

    public void changeAvatar(View view) {
	// The chosen entry is handled by onMenuItemClicked in the menu built in onCreate.
	chooseAvatarMenu.show();
    }

    public void changeUserProfile(View view) {
	Utils.startActivityForResult(this, R.string.uri_profile_setting_component, null,
		R.id.request_code_profile_setting_activity);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
	findViewById(R.id.container).setBackgroundResource(R.color.color_6);
	Utils.updateViewBackgroundResource(findViewById(R.id.layout_item_avatar),
		R.drawable.round_corner_item_single_bg_night);
	Utils.updateViewBackgroundResource(findViewById(R.id.email), R.drawable.round_corner_item_above_bg_normal_night);
	Utils.updateViewBackgroundResource(description, R.drawable.round_corner_item_single_bg_night);

	((TextView) findViewById(R.id.change_avatar)).setTextColor(getResources().getColor(R.color.color_4));
	((TextView) findViewById(R.id.email)).setTextColor(getResources().getColor(R.color.color_4));
	screenName.setTextColor(getResources().getColor(R.color.color_4));

	((TextView) findViewById(R.id.change_avatar)).setCompoundDrawablesWithIntrinsicBounds(0, 0,
		R.drawable.triangle_right_night, 0);

	description.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_right_night, 0);
    }

    /**
     * call encodes the cropped bitmap and posts it; onSuccess shows it only when the server
     * reports success, and onFinally frees it otherwise.
     */
    private class UploadAvatarTask extends ProgressAsyncTask<Boolean> {

	private Bitmap bmp;

	protected UploadAvatarTask(Context context, Bitmap bmp) {
	    super(context);
	    this.bmp = bmp;
	}

	@Override
	public Boolean call() throws Exception {
	    // convert bitmap to byte
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    byte[] data;
	    try {
		// PNG is lossless, so the quality argument 0 has no effect; a false return is turned into
		// an exception.
		if (!bmp.compress(Bitmap.CompressFormat.PNG, 0, bos)) {
		    throw new IOException("Compress avatar image fail.");
		}
		data = bos.toByteArray();
	    } finally {
		bos.close();
	    }
	    // Sends the PNG as a multipart upload named avatar.png; the reply is read as a Boolean for
	    // onSuccess to check.
	    return httpHelper.multipartPost("setting/pic", data, "avatar.png", "image/png", Boolean.class, "success");
	}

	@Override
	protected void onSuccess(Boolean result) throws Exception {
	    // Both false and null count as failure.
	    if (!Boolean.TRUE.equals(result)) {
		throw new IOException("Update load avatar fail.");
	    }
	    avatar.setImageBitmap(bmp);
	    // The bitmap now belongs to the avatar view, so clearing the field stops onFinally from
	    // recycling it.
	    bmp = null;
	    updateProfile = true;
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
	    contextToast.show(R.string.toast_upload_avatar_fail, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onFinally() throws RuntimeException {
	    super.onFinally();
	    // Reached with a non-null bitmap only when the upload did not reach onSuccess's display
	    // step, so its memory is freed here.
	    if (bmp != null) {
		bmp.recycle();
	    }
	}

    }
}
