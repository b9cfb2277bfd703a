/*
 * Loads remote images into ImageViews through AQuery, falling back to day or night default
 * drawables and optionally reshaping the downloaded bitmap into a circle or a rounded rectangle.
 * Each public display method shows a default resource directly for a null name or URL; otherwise
 * it builds a BitmapPresetAjaxCallback preset with a decoded default bitmap from
 * defaultImagesCache. The round variants mask the downloaded bitmap using a shared Paint and the
 * SRC_IN mode, and keep each masked result per URL. The constructor sets AQuery's static network
 * and cache limits, which apply process-wide.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Constants;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class ImageLoader {
	/**
	 * Used only when the system property read in getAvatarUrl is unset.
	 */
	private static final String AVATAR_URL_PREFIX = "http://static.avatars.example/profile_images/";
	public static final int BIGGEST_THUMBNAIL_WIDTH = 640;

	private AQuery aq;
	private PreferencesHelper prefHelper;
	/**
	 * With SRC_IN, a later drawBitmap keeps source pixels only where the canvas is already opaque,
	 * so drawing a shape first and the image second masks the image to that shape.
	 */
	private PorterDuffXfermode mode;
	/**
	 * Created lazily by getPaint and shared by both masking methods; its xfermode is overwritten
	 * on every getPaint call.
	 */
	private Paint paint;
	private Map<String, Bitmap> roundImagesCache;
	private Map<String, Bitmap> roundCornerImagesCache;
	/**
	 * Decoded default drawables keyed by resource id, filled by getDefaultImage so each id is
	 * decoded once.
	 */
	private SparseArray<Bitmap> defaultImagesCache;

	/**
	 * Shows the preset bitmap while the request is pending; returning false from cacheAvailable
	 * tells AQuery's cache check that no cached copy is available.
	 */
	private static class BitmapPresetAjaxCallback extends BitmapAjaxCallback {
		BitmapPresetAjaxCallback(Bitmap preset) {
			preset(preset);
		}

		@Override
		protected boolean cacheAvailable(Context context) {
			return false;
		}

	}

	@Inject
	public ImageLoader(AQuery aq, PreferencesHelper prefHelper) {
		this.aq = aq;
		this.prefHelper = prefHelper;

		// Static AQuery settings: at most 3 concurrent network fetches, then memory-cache limits
		// of 409,600 pixels per image (640 * 640) and 131,072,000 pixels in total.
		AjaxCallback.setNetworkLimit(3);
		BitmapAjaxCallback.setIconCacheLimit(50);
		BitmapAjaxCallback.setCacheLimit(320);
		BitmapAjaxCallback.setPixelLimit(640 * 640);
		BitmapAjaxCallback.setMaxPixelLimit(640 * 640 * 320);

		defaultImagesCache = new SparseArray<Bitmap>();
		mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	}

	/**
	 * 显示头像，非圆形。bigThumb图片比默认大
	 */
	public void displayAvatar(String imageName, ImageView iv, boolean bigThumb) {
		int default_avatar = isDayMode() ? R.drawable.default_user_avatar : R.drawable.default_user_avatar_night;
		if (imageName == null) {
			iv.setImageResource(default_avatar);
		} else {
			// The same default resource acts as both the loading preset and the failure fallback.
			load(getAvatarUrl(imageName, bigThumb), iv, null, default_avatar);
		}
	}

	public void displayAvatar(String imageName, ImageView iv) {
		displayAvatar(imageName, iv, false);
	}

	/**
	 * 显示头像，圆形
	 */
	public void displayRoundAvatar(String imageName, ImageView iv, boolean bigThumb) {
		if (imageName == null) {
			iv.setImageResource(isDayMode() ? R.drawable.default_round_avatar : R.drawable.default_round_avatar_night);
		} else {
			createRoundImage(getAvatarUrl(imageName, bigThumb), iv);
		}
	}

	public void displayRoundAvatar(String imageName, ImageView iv) {
		displayRoundAvatar(imageName, iv, false);
	}

	private String getAvatarUrl(String imageName, boolean bigThumb) {
		StringBuilder sb = new StringBuilder(100);
		// Example: imageName "x.png" with bigThumb true gives the prefix followed by "bx.png"; the
		// size letter is joined to the name with no separator.
		sb.append(System.getProperty("qualeto.avatar.url", AVATAR_URL_PREFIX));
		sb.append(bigThumb ? 'b' : 'm');
		sb.append(imageName);
		return sb.toString();
	}

	/**
	 * 显示条目图片
	 */
	public void displayItemImage(String url, ImageView iv) {
		displayImage(url, iv, null, //
			isDayMode() ? R.drawable.default_item_picture : R.drawable.default_item_picture_night);
	}

	/**
	 * 显示图片
	 */
	public void displayImage(String url, ImageView iv, ProgressBar pb, int default_img) {
		if (url == null) {
			iv.setImageResource(default_img);
		} else {
			load(url, iv, pb, default_img);
		}
	}

	/**
	 * 显示圆角图片
	 */
	public void displayRoundCornerImage(String url, ImageView iv) {
		if (url == null) {
			iv.setImageResource(R.drawable.default_round_corner_img);
		} else {
			createRoundCornerImage(url, iv, R.drawable.default_round_corner_img);
		}
	}

	/**
	 * 显示圆形图片
	 */
	public void displayRoundImage(String url, ImageView iv) {
		if (url == null) {
			iv.setImageResource(isDayMode() ? R.drawable.default_round_avatar : R.drawable.default_round_avatar_night);
		} else {
			createRoundImage(url, iv);
		}
	}

	/**
	 * 显示圆形图片
	 */
	public Bitmap displayRoundImage(Bitmap source, ImageView iv) {
		// The result is a square whose side is the shorter edge, e.g. a 200x150 source gives
		// 150x150. Since the source is drawn at (0,0), only its top-left 150x150 region survives.
		int r = Math.min(source.getWidth(), source.getHeight());
		Bitmap result = Bitmap.createBitmap(r, r, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// The circle must be drawn first, with no xfermode, so the SRC_IN pass that follows has a
		// mask to clip against.
		canvas.drawCircle(r / 2f, r / 2f, r / 2f, getPaint(null));
		canvas.drawBitmap(source, 0, 0, getPaint(mode));

		iv.setImageBitmap(result);

		return result;
	}

	/**
	 * 显示圆角图片
	 */
	public Bitmap displayRoundCornerImage(Bitmap source, ImageView iv) {
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
		// Same size as the source with 3-pixel corner radii; the rectangle serves as the SRC_IN
		// mask for the next draw.
		canvas.drawRoundRect(rect, 3f, 3f, getPaint(null));
		canvas.drawBitmap(source, 0, 0, getPaint(mode));

		iv.setImageBitmap(result);

		return result;
	}

	private Paint getPaint(Xfermode xfermode) {
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
			// The opaque colour makes the mask shape fully opaque, so masked pixels keep their
			// full source alpha.
			paint.setColor(0xff424242);
		}
		// Reset on each call because the Paint is shared; passing null clears the previous mode.
		paint.setXfermode(xfermode);
		return paint;
	}

	private void createRoundImage(String url, ImageView iv) {
		final int default_round_avatar = isDayMode() ? R.drawable.default_round_avatar
			: R.drawable.default_round_avatar_night;

		AQuery q = aq.id(iv);
		BitmapAjaxCallback cb = new BitmapPresetAjaxCallback(getDefaultImage(default_round_avatar)) {

			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				// A null bitmap means there is nothing to mask, so the view gets the plain default
				// resource.
				if (bm == null) {
					iv.setImageResource(default_round_avatar);
					return;
				}
				if (roundImagesCache == null) {
					roundImagesCache = new HashMap<String, Bitmap>();
				}

				// A hit reuses the bitmap already masked for this URL and skips the canvas work.
				Bitmap result = roundImagesCache.get(url);
				if (result != null) {
					iv.setImageBitmap(result);
				} else {
					result = displayRoundImage(bm, iv);
					if (status.getCode() == 200) {// 下载失败时是默认图片，不缓存
						roundImagesCache.put(url, result);
					}
				}
			}
		};

		// AQuery arguments: memory cache on, file cache on, target width 0 (no downsampling),
		// fallback resource, then the masking callback.
		q.image(url, true, true, 0, default_round_avatar, cb);
	}

	private void createRoundCornerImage(String url, ImageView iv, final int default_img) {
		AQuery q = aq.id(iv);
		BitmapAjaxCallback cb = new BitmapPresetAjaxCallback(getDefaultImage(default_img)) {

			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				if (bm == null) {
					iv.setImageResource(default_img);
					return;
				}
				if (roundCornerImagesCache == null) {
					roundCornerImagesCache = new HashMap<String, Bitmap>();
				}

				Bitmap result = roundCornerImagesCache.get(url);
				if (result != null) {
					iv.setImageBitmap(result);
				} else {
					result = displayRoundCornerImage(bm, iv);
					if (status.getCode() == 200) {// 下载失败时是默认图片，不缓存
						roundCornerImagesCache.put(url, result);
					}
				}
			}
		};

		q.image(url, true, true, 0, default_img, cb);
	}

	private void load(String url, ImageView iv, ProgressBar pb, int default_img) {
		AQuery q = aq.id(iv);
		// When given, AQuery shows the progress bar during the request.
		if (pb != null)
			q.progress(pb);

		BitmapAjaxCallback cb = new BitmapPresetAjaxCallback(getDefaultImage(default_img));
		q.image(url, true, true, 0, default_img, cb);
	}

	private Bitmap getDefaultImage(int img) {
		// Resource id 0 means no default, so the callback gets a null preset.
		if (img == 0)
			return null;

		Bitmap bm = defaultImagesCache.get(img);
		if (bm == null) {
			bm = BitmapFactory.decodeResource(aq.getContext().getResources(), img);
			defaultImagesCache.put(img, bm);
		}

		return bm;
	}

	public SkinMode skinMode() {
		// Reads the persisted skin and falls back to DAY when none is stored; PreferencesHelper
		// keeps the value in memory after the first read.
		return prefHelper.get(SkinMode.class, Constants.CURRENT_SKIN, SkinMode.DAY);
	}

	public boolean isDayMode() {
		return skinMode() == SkinMode.DAY;
	}

}
