/*
 * Shows an article's images in a swipeable pager, with an "n of total" label and a bottom menu for
 * closing, saving and sharing. The URL list, starting index and article info come in as extras
 * from startFrom and are written back in onSaveInstanceState, so the same keys can be read again
 * when the activity is recreated. Each page selection refreshes the label and warns if that image
 * is not cached while the device is offline. Taps go to a gesture detector fed from
 * dispatchTouchEvent and toggle the overlays. Saving reads only the cached image file, so an image
 * must finish loading before it can be saved.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ImageGalleryAdapter;
import com.qualeto.android.controller.task.SaveImageTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ShareMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ImageGalleryActivity extends TrackedRoboActivity {
    private static final String EXRRA_ARTICLE_INFO = "articleInfo";
    private static final String EXRRA_IMAGE_URLS = "imgUrls";
    private static final String EXRRA_INITIAL_INDEX = "initialIndex";
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private FileHelper fileHelper;

    private ArrayList<String> imgUrls;
    private int initialIndex;
    private ArticleInfo articleInfo;
    private TextView indexView;
    private LinearLayout bottomMenu;
    private ImageGalleryAdapter adapter;
    private ViewPager viewPager;
    private Animation slideFromBottom;
    private Animation slideOutToBottom;
    private SaveImageTask saveImageTask;
    private GestureDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        // getExtras is given the saved state, so after recreation the keys written in
        // onSaveInstanceState are read back here under the same names.
        Bundle arguments = getExtras(savedInstanceState);
        imgUrls = arguments.getStringArrayList(EXRRA_IMAGE_URLS);
        initialIndex = arguments.getInt(EXRRA_INITIAL_INDEX);
        articleInfo = arguments.getParcelable(EXRRA_ARTICLE_INFO);

        slideOutToBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
        slideFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
        indexView = (TextView) findViewById(R.id.index);
        bottomMenu = (LinearLayout) findViewById(R.id.buttom_menu);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // The adapter owns the URL list; getItem(position) returns the URL used to find that
        // page's cache file.
        adapter = new ImageGalleryAdapter(this, imageLoader, imgUrls);
        viewPager.setAdapter(adapter);
        // Leaves an 8 pixel gap between neighbouring pages while swiping.
        viewPager.setPageMargin(8);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageSelected(int position) {
                updateDisplayIndex(position);
                checkNetworkAvailable(position);
            }

        });

        // Moving the pager to a different page fires onPageSelected, which sets the label and
        // checks the network. For index 0 the pager is already on that page, so no event fires and
        // both calls are made by hand.
        if (initialIndex != 0) {
            viewPager.setCurrentItem(initialIndex);
        } else {
            updateDisplayIndex(initialIndex);
            checkNetworkAvailable(initialIndex);
        }

        // The detector only watches touches; dispatchTouchEvent still passes every event on to the
        // views.
        detector = new GestureDetector(new ViewPagerGestureDetector());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(EXRRA_IMAGE_URLS, imgUrls);
        // The original starting index is saved, not the page currently shown, because initialIndex
        // is never updated after onCreate.
        outState.putInt(EXRRA_INITIAL_INDEX, initialIndex);
        outState.putParcelable(EXRRA_ARTICLE_INFO, articleInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * For example, with 5 images and position 0, the format string gets the arguments 1 and 5.
     */
    private void updateDisplayIndex(int position) {
        indexView.setText(String.format(getResources().getString(R.string.gallery_img_index), position + 1,
                adapter.getCount()));
    }

    /**
     * Shows a toast only when the image is not yet cached and there is no connection. A cached
     * image can still be shown offline, so no warning is needed for it.
     */
    private void checkNetworkAvailable(int position) {
        if (!FileHelper.getImageCacheFile(getApplicationContext(), adapter.getItem(position)).exists()) {
            if (!networkHelper.isConnected()) {
                ToastUtil.show(getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector's return value is ignored, so the pager keeps receiving every event and
        // swipes still work.
        detector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public void close(View view) {
        finish();
    }

    /**
     * Has three outcomes: no external storage, image not cached yet, or start saving the cached
     * file.
     */
    public void download(View view) {
        if (!fileHelper.isExtStorageAvailable()) {
            ToastUtil.show(this, R.string.toast_no_sd_card, Toast.LENGTH_SHORT);
        } else {
            int currentItem = viewPager.getCurrentItem();
            File cacheImageFile = FileHelper.getImageCacheFile(getApplicationContext(), adapter.getItem(currentItem));
            if (!cacheImageFile.exists()) {
                ToastUtil.show(getApplicationContext(), R.string.toast_wait_image_loaded, Toast.LENGTH_SHORT);
            } else {
                if (saveImageTask == null) {
                    saveImageTask = new SaveImageTask(this);
                }
                // The task receives the cached image file and the article title.
                saveImageTask.execute(cacheImageFile, articleInfo.getTitle());
            }
        }
    }

    public void share(View view) {
        new ShareMenu(this, fileHelper).show(articleInfo);
    }

    /**
     * Turns a confirmed single tap into a toggle of the bottom menu and the index label.
     */
    private class ViewPagerGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * When the menu is hidden, any tap shows it. When it is shown, only taps above its top
         * edge hide it. For example, with a 1920 px tall screen and a 160 px menu, taps at raw Y
         * 1760 or less toggle; lower taps return false.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean handled = false;
            // Toggle the overlays, unless the tap lands on the visible bottom menu
            if (!bottomMenu.isShown() || e.getRawY() <= (displayMetrics.heightPixels - bottomMenu.getHeight())) {
                Utils.startAnimation(bottomMenu, bottomMenu.isShown() ? slideOutToBottom : slideFromBottom,
                        bottomMenu.isShown() ? View.INVISIBLE : View.VISIBLE);
                // The label is toggled by checking its own visibility, not the menu's.
                indexView.setVisibility(indexView.isShown() ? View.INVISIBLE : View.VISIBLE);
                handled = true;
            }
            return handled;
        }

    }

    /**
     * The collection is copied into an ArrayList because the string-list extra requires one. The
     * activity is started for a result so that result codes can pass back through it.
     */
    public static void startFrom(Activity activity, ArticleInfo articleInfo, Collection<String> imgUrls, int initialIndex) {
        Intent intent = new Intent(activity, ImageGalleryActivity.class);
        intent.putExtra(ImageGalleryActivity.EXRRA_ARTICLE_INFO, articleInfo);
        intent.putStringArrayListExtra(EXRRA_IMAGE_URLS, new ArrayList<String>(imgUrls));
        intent.putExtra(EXRRA_INITIAL_INDEX, initialIndex);
        activity.startActivityForResult(intent, R.id.request_code_image_gallery_activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the child activity's result code on to this activity's caller; the result data is
        // not forwarded.
        setResult(resultCode);
    }
}
