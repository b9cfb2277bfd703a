/*
 * Pager adapter that builds one page per URL in the list: instantiateItem inflates the page
 * layout, hands its image and progress views to ImageLoader for that URL and adds the page to the
 * pager's container, and destroyItem removes it again. The page view itself is the key object the
 * pager keeps, which is why isViewFromObject compares by identity.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.helper.ImageLoader;

import java.util.List;

/**
 * 图片浏览: one page per image URL, loaded with a progress bar while it comes.
 */
public class ImageGalleryAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private List<String> urls;

    public ImageGalleryAdapter(Context context, ImageLoader imageLoader, List<String> urls) {
        this.imageLoader = imageLoader;
        this.urls = urls;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The page count follows the list's size as it is at the time of the call.
        return urls.size();
    }

    public String getItem(int position) {
        return urls.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because container.addView below adds the page itself.
        View view = inflater.inflate(R.layout.image_gallery_item, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        imageLoader.displayImage(urls.get(position), image, progress, 0);
        // The page must be in the container before it is returned, since the pager does not add
        // it.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view, so identity decides.
        return view == object;
    }
}
