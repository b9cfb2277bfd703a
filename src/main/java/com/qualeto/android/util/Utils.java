package com.qualeto.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseLoginActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public final class Utils {
	private static final Logger logger = new Logger(Utils.class);

	private static final long MINUTE_IN_MILLIS = 60 * 1000L;
	private static final long HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS;
	private static final long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;
	private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMG_WIDTH = Pattern.compile("\\bwidth\\s*=\\s*[\"']?(\\d+)[\"']?", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMG_HEIGHT = Pattern.compile("\\bheight\\s*=\\s*[\"']?(\\d+)[\"']?", Pattern.CASE_INSENSITIVE);
	private static final int WEIXIN_THUMB_SIZE = 100;
	private static final int WEIXIN_DESCRIPTION_LENGTH = 100;

	public interface Transformer<F, T> {
		T transform(F from);
	}

	private Utils() {
	}

	public static Date now() {
		return new Date();
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isBitOn(int flags, int bit) {
		return (flags & bit) != 0;
	}

	public static <F, T> List<T> transformList(List<F> from, Transformer<F, T> transformer) {
		List<T> to = new ArrayList<T>(from.size());
		for (F f : from) {
			to.add(transformer.transform(f));
		}
		return to;
	}

	public static Bundle getExtras(Bundle savedInstanceState, Activity activity) {
		return savedInstanceState != null ? savedInstanceState : activity.getIntent().getExtras();
	}

	// components

	public static Intent createIntent(Context context, int uriResId, Bundle extras) {
		Intent intent = new Intent();
		intent.setClassName(context, context.getString(uriResId));
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}

	public static void startActivity(Context context, int uriResId, Bundle extras) {
		Intent intent = createIntent(context, uriResId, extras);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void startActivityForResult(Activity activity, int uriResId, Bundle extras, int requestCode) {
		activity.startActivityForResult(createIntent(activity, uriResId, extras), requestCode);
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static boolean isServiceForeground(Context context, String serviceClassName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (info.foreground && serviceClassName.equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static void startActionSend(Context context, String itemId, String title, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.putExtra("itemId", itemId);
		Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	// login

	public static void reLogin(final Context context) {
		if (context == null) {
			return;
		}
		Runnable login = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.toast_relogin_require, Toast.LENGTH_SHORT).show();
				BaseLoginActivity.startFrom(context);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			login.run();
		} else {
			new Handler(Looper.getMainLooper()).post(login);
		}
	}

	public static boolean verifyLogin(Activity activity, boolean loggedIn) {
		if (!loggedIn) {
			BaseLoginActivity.startWithNext(activity);
		}
		return loggedIn;
	}

	public static boolean shouldBlock(Activity activity, boolean loggedIn) {
		if (!loggedIn) {
			BaseLoginActivity.startWithNext(activity);
		}
		return !loggedIn;
	}

	// images

	public static String getItemImageUrl(String imageId, ImageOperator operator, String itemId, int width, int height) {
		StringBuilder url = new StringBuilder(HttpHelper.serverUrl());
		url.append("app/mobile/image/").append(operator.getOpcode()).append('/').append(imageId);
		url.append("?w=").append(width).append("&h=").append(height);
		if (itemId != null) {
			url.append("&itemId=").append(itemId);
		}
		return url.toString();
	}

	public static String getMaxWidthImageUrl(String imageId, int maxWidth) {
		return getItemImageUrl(imageId, ImageOperator.THUMBNAIL_MAX_WIDTH, null, maxWidth, 0);
	}

	public static List<String> createGalleryImageUrls(List<String> imageIds, String itemId, int width) {
		List<String> urls = new ArrayList<String>(imageIds.size());
		for (String imageId : imageIds) {
			urls.add(getItemImageUrl(imageId, ImageOperator.THUMBNAIL_MAX_WIDTH, itemId, width, 0));
		}
		return urls;
	}

	public static int getBigThumbnailWidth(int screenWidth) {
		return screenWidth / 2;
	}

	public static String convertImageSize(String content, DisplayMetrics displayMetrics) {
		if (content == null) {
			return null;
		}
		int maxWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
		Matcher tag = IMG_TAG.matcher(content);
		StringBuffer result = new StringBuffer(content.length());
		while (tag.find()) {
			String img = tag.group();
			Matcher w = IMG_WIDTH.matcher(img);
			Matcher h = IMG_HEIGHT.matcher(img);
			if (w.find()) {
				int width = Integer.parseInt(w.group(1));
				if (width > maxWidth) {
					img = w.replaceFirst("width=\"" + maxWidth + "\"");
					if (h.find()) {
						int height = (int) ((long) Integer.parseInt(h.group(1)) * maxWidth / width);
						img = IMG_HEIGHT.matcher(img).replaceFirst("height=\"" + height + "\"");
					}
				}
			}
			tag.appendReplacement(result, Matcher.quoteReplacement(img));
		}
		tag.appendTail(result);
		return result.toString();
	}

	public static ImageDisplayPolicy getLoadThumbnailPolicy(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
		return shouldAutoLoadImage(prefHelper, networkHelper) ? ImageDisplayPolicy.SHOW : ImageDisplayPolicy.SHOW_CACHE_ONLY;
	}

	public static ImageDisplayPolicy getLoadBigThumbnailPolicy(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
		return shouldAutoLoadImage(prefHelper, networkHelper) ? ImageDisplayPolicy.SHOW_ON_LOADED : ImageDisplayPolicy.SHOW_CACHE_ONLY;
	}

	public static boolean shouldAutoLoadImage(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
		switch (prefHelper.get(ImageLoadMode.class, R.id.image_load_mode, ImageLoadMode.ONLY_WIFI)) {
		case ALL_NETWORK:
			return true;
		case ONLY_WIFI:
			return networkHelper.isWifiConnected();
		default:
			return false;
		}
	}

	public static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		int halfWidth = options.outWidth / 2;
		int halfHeight = options.outHeight / 2;
		while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static int getImageExifRotatingDegree(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			logger.w("Fail to read exif of " + path, e);
			return 0;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		if (bitmap == null || degree % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	// texts and numbers

	public static String calcDisplayTime(Date time) {
		if (time == null) {
			return "";
		}
		long diff = System.currentTimeMillis() - time.getTime();
		if (diff < MINUTE_IN_MILLIS) {
			return "刚刚";
		} else if (diff < HOUR_IN_MILLIS) {
			return diff / MINUTE_IN_MILLIS + "分钟前";
		} else if (diff < DAY_IN_MILLIS) {
			return diff / HOUR_IN_MILLIS + "小时前";
		}
		Calendar then = Calendar.getInstance();
		then.setTime(time);
		String pattern = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
				? "M月d日 HH:mm" : "yyyy年M月d日";
		return new SimpleDateFormat(pattern, Locale.CHINA).format(time);
	}

	public static String getFormatedNum(long num) {
		if (num < 10000) {
			return String.valueOf(num);
		}
		return new BigDecimal(num).divide(BigDecimal.valueOf(10000), 1, BigDecimal.ROUND_DOWN)
				.stripTrailingZeros().toPlainString() + "万";
	}

	public static int getDisplayLength(String text) {
		if (text == null) {
			return 0;
		}
		int halves = 0;
		for (int i = 0; i < text.length(); ) {
			int codePoint = text.codePointAt(i);
			halves += codePoint < 128 ? 1 : 2;
			i += Character.charCount(codePoint);
		}
		return (halves + 1) / 2;
	}

	public static float round(float value, int scale) {
		return new BigDecimal(Float.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	public static boolean isComplete(float progress) {
		return progress >= 99.9f;
	}

	public static int getPercentage(float progress) {
		return isComplete(progress) ? 100 : Math.max(0, (int) progress);
	}

	public static String getMD5Hex(String text) {
		if (text == null) {
			return null;
		}
		try {
			return getMD5Hex(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getMD5Hex(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static void shutdownGracefully(final ExecutorService executor, final String name) {
		if (executor == null) {
			return;
		}
		executor.shutdown();
		Thread waiter = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
						executor.shutdownNow();
					}
					logger.i("Executor of " + name + " is shut down.");
				} catch (InterruptedException e) {
					executor.shutdownNow();
					logger.w("Interrupted while shutting down executor of " + name, e);
				}
			}
		}, name + "-shutdown");
		waiter.setDaemon(true);
		waiter.start();
	}

	// sharing

	public static String createShareContent(int maxLength, String content, ArticleInfo articleInfo) {
		String prefix = "【" + articleInfo.getTitle() + "】";
		String suffix = " " + getArticleLink(articleInfo.getItemId());
		return prefix + cut(htmlToText(content), maxLength - prefix.length() - suffix.length()) + suffix;
	}

	public static void shareToWeixin(Activity activity, int scene, String appId, ArticleInfo articleInfo,
			String content, String imageId) {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
		if (!api.isWXAppInstalled()) {
			Toast.makeText(activity, R.string.tosat_weixin_not_installed, Toast.LENGTH_SHORT).show();
			return;
		}
		api.registerApp(appId);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getArticleLink(articleInfo.getItemId());
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = articleInfo.getTitle();
		msg.description = cut(htmlToText(content), WEIXIN_DESCRIPTION_LENGTH);
		Bitmap thumb = loadWeixinThumb(activity, imageId, articleInfo.getItemId());
		if (thumb != null) {
			msg.setThumbImage(thumb);
			thumb.recycle();
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		if (!api.sendReq(req)) {
			Toast.makeText(activity, R.string.tosat_weixin_version_not_support, Toast.LENGTH_SHORT).show();
		}
	}

	private static Bitmap loadWeixinThumb(Context context, String imageId, String itemId) {
		if (imageId == null) {
			return null;
		}
		File image = FileHelper.getImageCacheFile(context,
				getItemImageUrl(imageId, ImageOperator.MOBILE_BIG, itemId, 0, 0));
		if (!image.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getAbsolutePath(), options);
		options.inSampleSize = sampleSize(options, WEIXIN_THUMB_SIZE, WEIXIN_THUMB_SIZE);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
		if (bitmap == null) {
			return null;
		}
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, WEIXIN_THUMB_SIZE, WEIXIN_THUMB_SIZE, true);
		if (thumb != bitmap) {
			bitmap.recycle();
		}
		return thumb;
	}

	private static String getArticleLink(String itemId) {
		return HttpHelper.serverUrl() + "item/" + itemId;
	}

	private static String htmlToText(String html) {
		if (html == null) {
			return "";
		}
		String text = html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", "").replaceAll("<[^>]*>", " ");
		return StringEscapeUtils.unescapeHtml(text).replaceAll("\\s+", " ").trim();
	}

	private static String cut(String text, int maxLength) {
		if (maxLength <= 0) {
			return "";
		}
		return text.length() <= maxLength ? text : text.substring(0, maxLength - 1) + "…";
	}

	// views

	public static void disableOverScroll(ListView listView) {
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public static void setViewNum(TextView view, int num) {
		if (num > 0) {
			view.setText(String.valueOf(num));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public static void setViewText(TextView view, String text, int visibility) {
		view.setText(text);
		view.setVisibility(visibility);
	}

	public static void setVisibilityByCount(View view, int count) {
		view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public static void startAnimation(View view, Animation animation, int visibility) {
		view.startAnimation(animation);
		view.setVisibility(visibility);
	}

	// skins

	public static boolean shouldUpdateSkin(Object currentSkinMode, SkinMode skinMode) {
		return currentSkinMode != skinMode;
	}

	private static int pick(int dayResId, int nightResId, SkinMode skinMode) {
		return skinMode == SkinMode.NIGHT ? nightResId : dayResId;
	}

	public static void updateTextColor(TextView view, int dayColorResId, int nightColorResId, SkinMode skinMode) {
		view.setTextColor(view.getResources().getColorStateList(pick(dayColorResId, nightColorResId, skinMode)));
	}

	public static void updateHintTextColor(TextView view, int dayColorResId, int nightColorResId, SkinMode skinMode) {
		view.setHintTextColor(view.getResources().getColorStateList(pick(dayColorResId, nightColorResId, skinMode)));
	}

	public static void updateImageResource(ImageView view, int dayResId, int nightResId, SkinMode skinMode) {
		view.setImageResource(pick(dayResId, nightResId, skinMode));
	}

	public static void updateViewBackgroundColor(View view, int dayColorResId, int nightColorResId, SkinMode skinMode) {
		view.setBackgroundColor(view.getResources().getColor(pick(dayColorResId, nightColorResId, skinMode)));
	}

	public static void updateViewBackgroundResource(View view, int dayResId, int nightResId, SkinMode skinMode) {
		updateViewBackgroundResource(view, pick(dayResId, nightResId, skinMode));
	}

	public static void updateViewBackgroundResource(View view, int resId) {
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		view.setBackgroundResource(resId);
		view.setPadding(left, top, right, bottom);
	}

	public static void updateCompoundDrawablesWithIntrinsicBounds(TextView view, int dayLeft, int nightLeft,
			int dayTop, int nightTop, int dayRight, int nightRight, int dayBottom, int nightBottom,
			SkinMode skinMode) {
		view.setCompoundDrawablesWithIntrinsicBounds(pick(dayLeft, nightLeft, skinMode),
				pick(dayTop, nightTop, skinMode), pick(dayRight, nightRight, skinMode),
				pick(dayBottom, nightBottom, skinMode));
	}

	public static void updateSeekBarSkin(SeekBar seekBar, SkinMode skinMode) {
		Resources res = seekBar.getResources();
		Drawable current = seekBar.getProgressDrawable();
		Rect bounds = current == null ? null : current.copyBounds();
		Drawable progress = res.getDrawable(pick(R.drawable.seekbar_progress, R.drawable.seekbar_progress_night, skinMode));
		seekBar.setProgressDrawable(progress);
		if (bounds != null && !bounds.isEmpty()) {
			progress.setBounds(bounds);
		}
		seekBar.setThumb(res.getDrawable(pick(R.drawable.seekbar_handle, R.drawable.seekbar_handle_night, skinMode)));
		seekBar.invalidate();
	}

	public static void coverTranslucentEffect(Activity activity, SkinMode skinMode) {
		final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		final View cover = new View(activity);
		cover.setBackgroundColor(skinMode == SkinMode.NIGHT
				? activity.getResources().getColor(R.color.translucent) : Color.argb(0x80, 0xff, 0xff, 0xff));
		decor.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(400);
		fadeOut.setFillAfter(true);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				decor.post(new Runnable() {
					@Override
					public void run() {
						decor.removeView(cover);
					}
				});
			}
		});
		cover.startAnimation(fadeOut);
	}
}
