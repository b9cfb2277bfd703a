/*
 * Shows one image full screen in a zoomable view, with a bottom menu that single taps slide in or
 * out and a button that saves the image. The image URL travels in the "imgUrl" extra, which
 * startFrom builds from an image id and the screen width, and it is kept across recreation. Both
 * display and saving go through the cache file for that URL: the image loads only if it is already
 * cached or the device is online, and a save needs external storage and the cached file to exist.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.task.SaveImageTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;

import java.io.File;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

import uk.co.senab.photoview.PhotoView;

@ContentView(R.layout.activity_discuss_image_gallery)
public class DiscussImageGalleryActivity extends TrackedRoboActivity {
	@InjectView(R.id.image)
	private PhotoView photoView;
	@InjectView(R.id.progress)
	private ProgressBar progressBar;
	@InjectView(R.id.buttom_menu)
	private RelativeLayout bottomMenu;

	@InjectResource(R.anim.slide_out_to_bottom)
	private Animation slideOutToBottom;
	@InjectResource(R.anim.slide_from_bottom)
	private Animation slideFromBottom;

	@Inject
	private ImageLoader imageLoader;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private ContextToast contextToast;

	private SaveImageTask saveImageTask;

	private String imgUrl;

	private GestureDetector detector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imgUrl = getExtras(savedInstanceState).getString(EXRRA_IMAGE_URL);
		// The detector is fed from dispatchTouchEvent so that single taps are seen even when the
		// zoomable view consumes the touch.
		detector = new GestureDetector(new ViewPagerGestureDetector());

		// Offline viewing works when the cache file already exists; when offline without it, only
		// a network-error toast is shown and nothing loads.
		if (FileHelper.getImageCacheFile(getApplicationContext(), imgUrl).exists()
				|| networkHelper.isConnected()) {
			imageLoader.displayImage(imgUrl, photoView, progressBar, 0);
		} else {
			contextToast.show(R.string.network_error, Toast.LENGTH_LONG);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXRRA_IMAGE_URL, imgUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event reaches the detector before normal dispatch, and its return value is ignored
		// so child views still receive the event.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public void clickOnBack(View v) {
		finish();
	}

	public void clickOnDownload(View v) {
		if (!fileHelper.isExtStorageAvailable()) {
			contextToast.show(R.string.toast_no_sd_card, Toast.LENGTH_SHORT);
			return;
		}

		// Saves from the cached copy rather than downloading again; until the image has finished
		// loading, that file does not exist yet and the user is asked to wait.
		File cacheImage = FileHelper.getImageCacheFile(getApplicationContext(), imgUrl);
		if (!cacheImage.exists()) {
			contextToast.show(R.string.toast_wait_image_loaded, Toast.LENGTH_SHORT);
			return;
		}

		// Created lazily on the first save, then reused for every later save click.
		if (saveImageTask == null) {
			saveImageTask = new SaveImageTask(this);
		}
		saveImageTask.execute(cacheImage, imgUrl);
	}

	public static void startFrom(Context context, String imageId) {
		Intent intent = new Intent(context, DiscussImageGalleryActivity.class);
		// The URL is sized to the screen width in pixels, and the cache-file lookups in this class
		// use that same URL.
		intent.putExtra(EXRRA_IMAGE_URL, Utils.getMaxWidthImageUrl(imageId, context.getResources()
				.getDisplayMetrics().widthPixels));
		context.startActivity(intent);
	}

	/**
	 * Key used both for the launch extra and for the saved state.
	 */
	private static final String EXRRA_IMAGE_URL = "imgUrl";

	private class ViewPagerGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Example: with a screen 1920 px high and a visible menu 120 px high, a tap at rawY 1850
		 * lies past 1800, so nothing toggles and false is returned; a tap at rawY 900 slides the
		 * menu out and leaves it INVISIBLE.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// taps on the visible bottom menu itself don't toggle it
			if (!bottomMenu.isShown()
					|| !(e.getRawY() > (displayMetrics.heightPixels - bottomMenu.getHeight()))) {
				Utils.startAnimation(bottomMenu,
						bottomMenu.isShown() ? slideOutToBottom : slideFromBottom,
						bottomMenu.isShown() ? View.INVISIBLE : View.VISIBLE);

				return true;
			}
			return false;
		}

	}
}
