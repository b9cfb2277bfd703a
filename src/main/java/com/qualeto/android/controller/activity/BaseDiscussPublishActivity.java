/*
 * Base screen for composing a discussion post with text and at most one image; subclasses supply
 * the actual publish call and the send-button state. A gallery or camera image comes back through
 * onActivityResult and goes to a single, lazily created ProcessImageTask. That task turns the
 * image into upload bytes plus a thumbnail for the preview. On Wi-Fi the bytes are uploaded as
 * soon as processing succeeds; otherwise the send button starts the DiscussUploadImageTask and
 * publishes with the image id it returns. Both tasks are shared fields, so the send handler, the
 * image menu and the back key all read the same processing state.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.DiscussUploadImageTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.android.view.TopBar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

public abstract class BaseDiscussPublishActivity extends TrackedRoboActivity {
	private static final Logger logger = new Logger(
			BaseDiscussPublishActivity.class);

	@Inject
	protected InputMethodManager im;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private ContextToast contextToast;
	@Inject
	private FileHelper fileHelper;
	@Inject
	protected TopBar topBar;

	@InjectView(R.id.content)
	protected EditText contentView;
	@InjectView(R.id.image)
	private ImageView imageView;
	@InjectView(R.id.progress_bar)
	private ProgressBar progressBar;

	protected ProgressingDialog progressDialog;
	private ListPopupMenu<String> chooseImageMenu;
	private MessageDialog.ConfirmDialogBuilder dialogBuilder;
	private File captureImageFile;
	private ProcessImageTask processImageTask;
	protected DiscussUploadImageTask uploadImageTask;
	@InjectResource(R.string.remove_image_menu_item_name)
	private String removeImageMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target file saved in onSaveInstanceState, because the activity may
		// be recreated while the camera app is in front and onActivityResult still needs that
		// path.
		captureImageFile = savedInstanceState == null ? null : (File) savedInstanceState.getSerializable("captureImageFile");

		initTopBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("captureImageFile", captureImageFile);
	}

	protected void initTopBar() {
		topBar.setBackListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				onBackPressed();
			}
		});

		topBar.addRightButton(getString(R.string.send),
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideSoftInput();
						if (progressDialog == null)
							progressDialog = new ProgressingDialog(
									BaseDiscussPublishActivity.this);
						progressDialog.show();

						final ProcessImageTask processImageTask = getProcessImageTask();
						DiscussUploadImageTask uploadImageTask = getUploadImageTask();
						// A non-null image id means the image is already uploaded (for example
						// early on Wi-Fi), so the post goes out at once; with no processed data,
						// or while processing is still running, the post is published without an
						// image.
						String imageId = uploadImageTask.getImageId();
						// 已经上传了，则使用文本帖的api发内容帖
						if (imageId != null)
							publish(imageId);
						else {
							//图片已处理完成
							if (processImageTask.getImageData() != null
									&& processImageTask.isCompleted()) {
								// The callback is set on each tap so the upload result publishes
								// this post; on failure a toast is shown and the progress dialog
								// is closed, leaving the user on the screen with the draft intact.
								uploadImageTask
										.setCallback(new DiscussUploadImageTask.UploadImageCallback() {
											@Override
											public void onComplete(
													final String imageId) {
												publish(imageId);
											}

											@Override
											public void onFailed() {
												contextToast
														.show(R.string.toast_upload_thread_image_failed, Toast.LENGTH_SHORT);
												if (progressDialog != null
														&& progressDialog
																.isShowing())
													progressDialog.dismiss();
											}
										});
								// A new upload starts only if the upload task reports completed;
								// otherwise only the callback above is replaced.
								if (uploadImageTask.isCompleted())
									uploadImageTask
											.execute(
													processImageTask
															.getImageData(),
													processImageTask
															.getImageName(),
													processImageTask
															.getMimeType());
							} else
								publish(null);
						}
					}

				});

		// Send starts disabled; the subclass's updatePublishBtnState turns it on later.
		topBar.getRightTextButton().setEnabled(false);
	}

	protected abstract void publish(String imageId);

	/**
	 * True when the text is not blank or processed image bytes exist; onBackPressed uses this to
	 * decide whether to ask before leaving.
	 */
	protected boolean hasPublishContent() {
		return StringUtils.isNotBlank(contentView.getText().toString())
				|| getProcessImageTask().getImageData() != null;
	}

	protected void showCancelDialog() {
		// The confirm dialog is built once and reused; confirming finishes the activity and
		// discards the draft.
		if (dialogBuilder == null) {
			dialogBuilder = new MessageDialog.ConfirmDialogBuilder(this,
					R.string.cancel_publish_thread) {
				@Override
				protected void onConfirm() {
					BaseDiscussPublishActivity.this.finish();
				}
			};
		}
		dialogBuilder.show();
	}

	public void clickOnImage(android.view.View view) {
		hideSoftInput();

		// The menu is built once, and its adapter then gains or loses the remove entry as an image
		// is processed or removed.
		if (chooseImageMenu == null) {
			chooseImageMenu = new ListPopupMenu<String>(this,
					imageLoader.skinMode()) {
				@Override
				protected void onMenuItemClicked(android.view.View view,
						int index) {
					// The remove entry always maps to case 2 whatever its position, because the
					// capture entry may have been dropped: without a camera app the list is [pick,
					// remove], so index 1 is the remove item, not capture.
					switch (adapter.getItem(index).equals(removeImageMenuItem) ? 2 : index) {
					case 0: {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(Intent.createChooser(intent,
								getString(R.string.select_picture)),
								R.id.request_code_image_pick_activity);
						break;
					}
					case 1: {
						File mediaStorageDir = fileHelper
								.getOutputMediaDirectory();
						// A timestamp file name keeps each capture distinct, and the file is held
						// in the field so onActivityResult can process it.
						String fileName = System.currentTimeMillis() + ".jpg";
						captureImageFile = new File(mediaStorageDir, fileName);
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(captureImageFile));
						startActivityForResult(intent,
								R.id.request_code_image_capture_activity);
						break;
					}
					case 2: {
						// Removing the image restores the placeholder, drops the remove entry,
						// cancels the task and clears its data, so hasPublishContent and the send
						// button then reflect the text alone.
						imageView
								.setImageResource(R.drawable.discuss_default_publish_image);
						adapter.remove(removeImageMenuItem);
						getProcessImageTask().cancel();
						updatePublishBtnState();
						break;
					}
					default:
						break;
					}
				}

				@Override
				protected PopupMenuAdapter<String> createAdapter(
						final Context context) {
					PopupMenuAdapter<String> adapter = new ListPopupMenuAdapter(
							getContext(), R.array.choose_image_from);

					// Item 1 of the choice array is dropped when no app handles
					// ACTION_IMAGE_CAPTURE; the remove entry is added only if an image is already
					// processed.
					if (!Utils.isIntentAvailable(getContext(), new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE)))
						adapter.remove(adapter.getItem(1));
					if (getProcessImageTask().getImageData() != null)
						adapter.add(removeImageMenuItem);
					return adapter;
				}
			};
		}

		chooseImageMenu.show();
	}

	protected void hideSoftInput() {
		im.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored, leaving any current image in place.
		if (resultCode == RESULT_OK) {
			if (requestCode == R.id.request_code_image_capture_activity) {
				// let the media scanner index the captured image
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(captureImageFile));
				sendBroadcast(intent);

				// The captured file is processed only after the scan broadcast; its path comes
				// from captureImageFile, which onCreate restores if the activity was recreated.
				getProcessImageTask().execute(captureImageFile.getPath());
			} else if (requestCode == R.id.request_code_image_pick_activity) {
				if (data == null)
					contextToast.show(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
				else {
					// An image was picked: extract image's uri from the data
					Uri selectedImage = data.getData();

					// Get the cursor
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// managedQuery resolves the picked content URI to a file path through the
					// MediaStore DATA column; a null or empty cursor leaves the current image
					// unchanged.
					Cursor cursor = managedQuery(selectedImage,
							filePathColumn, null, null, null);

					if (cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor
								.getColumnIndex(filePathColumn[0]);
						// A missing column yields a null path, so call fails when opening the file
						// and onException shows the processing-failed toast.
						String imgDecodableString = columnIndex < 0 ? null
								: cursor.getString(columnIndex);

						getProcessImageTask().execute(imgDecodableString);
					}
				}
			}
		}
	}

	/**
	 * Created lazily and kept for the life of the activity, so every caller sees the same upload
	 * state and image id.
	 */
	private DiscussUploadImageTask getUploadImageTask() {
		if (uploadImageTask == null)
			uploadImageTask = new DiscussUploadImageTask(this);
		return uploadImageTask;
	}

	/**
	 * One instance is reused for every image, and each run clears the previous result in
	 * onPreExecute.
	 */
	private ProcessImageTask getProcessImageTask() {
		if (processImageTask == null)
			processImageTask = new ProcessImageTask();
		return processImageTask;
	}

	/**
	 * Runs in the background on the path given to execute(String); it stores the upload bytes,
	 * name and MIME type in fields and returns a thumbnail for the preview.
	 */
	private class ProcessImageTask extends SafeAsyncTask<Bitmap> {
		private String filePath;

		private byte[] data;
		private String imageName;
		private String mimeType;

		@Override
		protected void onPreExecute() throws Exception {
			// Blocks another image pick and the send button while processing, and clears the old
			// result so a failure leaves no stale image data.
			progressBar.setVisibility(android.view.View.VISIBLE);
			imageView.setClickable(false);
			topBar.getRightTextButton().setEnabled(false);

			reset();
		}

		@Override
		public Bitmap call() throws Exception {
			InputStream imageStream = null;
			try {
				imageStream = new BufferedInputStream(new FileInputStream(
						filePath));
				// Marks the start with a read limit past the file's available bytes so the stream
				// can be rewound after the bounds pass and again for the thumbnail decode.
				imageStream.mark(imageStream.available() + 1);

				Options options = new BitmapFactory.Options();
				// This first pass reads only dimensions and MIME type, no pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(new BufferedInputStream(
						imageStream), null, options);

				imageName = StringUtils.substring(filePath,
						filePath.lastIndexOf("/") + 1);
				mimeType = options.outMimeType;

				// Integer ratios decide: 3000x500 gives 6, over 5, so the original bytes are sent
				// unchanged; 2999x500 gives 5 and is re-encoded through getCorrectlyOrientedImage.
				if (options.outWidth / options.outHeight > 5
						|| options.outHeight / options.outWidth > 5) {
					imageStream.reset();
					data = IOUtils.toByteArray(imageStream);
				} else {
					Bitmap bmp = null;
					ByteArrayOutputStream out = null;

					try {
						// correctly orient the image
						bmp = getCorrectlyOrientedImage(filePath, options);
						// create a byte array output stream to send the data
						out = new ByteArrayOutputStream();
						// Quality 20 applies to JPEG; PNG output is lossless and ignores it.
						bmp.compress(compressionType(mimeType), 20, out);

						data = out.toByteArray();
					} finally {
						if ((bmp != null))
							bmp.recycle();
						IOUtils.closeQuietly(out);
					}
				}

				// The preview is decoded separately, sampled to the image view's current width and
				// height and rotated by the EXIF degree, so it does not depend on the upload
				// bytes.
				options.inSampleSize = Utils.sampleSize(options, imageView
						.getWidth(), imageView.getHeight());
				options.inJustDecodeBounds = false;
				imageStream.reset();
				return Utils.rotateBitmap(BitmapFactory.decodeStream(
						imageStream, null, options), Utils
						.getImageExifRotatingDegree(filePath));
			} finally {
				IOUtils.closeQuietly(imageStream);
			}
		}

		@Override
		protected void onSuccess(Bitmap thumbnail) throws Exception {
			// A menu built later adds the remove entry itself in createAdapter, so it is added
			// here only if the menu already exists; on Wi-Fi the upload starts now so the send
			// button can reuse the image id.
			imageView.setImageBitmap(thumbnail);

			if (chooseImageMenu != null)
				chooseImageMenu.getAdapter().add(removeImageMenuItem);

			if (networkHelper.isWifiConnected())
				getUploadImageTask().execute(getImageData(), getImageName(),
						getMimeType());
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			// data stays null after reset, so a later send publishes without an image.
			logger.d("process image failed: " + filePath, e);
			contextToast.show(R.string.toast_process_thread_image_failed, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Runs after success or failure, re-enabling the image view and letting the subclass
			// set the send button.
			progressBar.setVisibility(android.view.View.GONE);
			imageView.setClickable(true);
			updatePublishBtnState();
		}

		public void execute(final String filePath) {
			this.filePath = filePath;
			execute();
		}

		protected byte[] getImageData() {
			return data;
		}

		protected String getImageName() {
			return imageName;
		}

		protected String getMimeType() {
			return mimeType;
		}

		/**
		 * Also sets the upload task's callback to null, dropping the one installed by the send
		 * button.
		 */
		private void reset() {
			data = null;
			imageName = null;
			mimeType = null;

			getUploadImageTask().setCallback(null);
		}

		/**
		 * Any UnsupportedOperationException from cancel(true) is ignored; reset runs either way,
		 * so the image no longer counts as content.
		 */
		public void cancel() {
			try {
				cancel(true);
			} catch (UnsupportedOperationException e) {
			} finally {
				reset();
			}
		}

		/**
		 * False before the first execute, when there is no future; true once the future is done or
		 * cancelled.
		 */
		public boolean isCompleted() {
			return future != null
					&& (future.isCancelled() || future.isDone());
		}

		private CompressFormat compressionType(final String mimeType) {
			// PNG and GIF inputs are re-encoded as PNG, everything else as JPEG.
			return "image/png".equals(mimeType) ? CompressFormat.PNG
					: "image/gif".equals(mimeType) ? CompressFormat.PNG
							: CompressFormat.JPEG;
		}

		private Bitmap getCorrectlyOrientedImage(final String photoPath,
				Options options) throws IOException {
			int inSampleSize;
			// Image original height or weight should be modified with
			// respect of orientation.
			int orientation = Utils.getImageExifRotatingDegree(photoPath);
			// For 90 or 270 degrees, width and height are swapped so the limits apply to the
			// upright image.
			int originWidth = (orientation == 90 || orientation == 270) ? options.outHeight
					: options.outWidth;
			int originHeight = (orientation == 90 || orientation == 270) ? options.outWidth
					: options.outHeight;

			// Give the correct sample size according to the original picture
			// height or weight;
			options.inJustDecodeBounds = false;
			Bitmap bmp = null;
			// Example: an upright 3000x4000 image gives max(3000/720, 4000/1280) = max(4, 3) = 4,
			// a quarter-size decode; images within 720x1280 decode at full size.
			if (originWidth > 720 || originHeight > 1280) {
				inSampleSize = Math.max((originWidth / 720),
						(originHeight / 1280));
				options.inSampleSize = inSampleSize;
				bmp = BitmapFactory.decodeFile(photoPath, options);
			} else
				bmp = BitmapFactory.decodeFile(photoPath, options);

			return Utils.rotateBitmap(bmp, orientation);
		}
	}

	/**
	 * Called when processing ends or the image is removed, so subclasses can enable or disable
	 * send.
	 */
	abstract protected void updatePublishBtnState();

	@Override
	public void onBackPressed() {
		// Leaving with text or an image asks for confirmation first.
		if (hasPublishContent())
			showCancelDialog();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so a dialog that is still showing is not left attached to the destroyed
		// window.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		super.onDestroy();
	}
}
