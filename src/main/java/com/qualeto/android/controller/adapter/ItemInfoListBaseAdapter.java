/*
 * Base list adapter that shows the item entries of a MobileReaderModule and recycles rows through
 * ArticleItem holders kept in each row view's tag. getItemViewType picks the row layout by reading
 * the module's position-to-type map. Type 0 uses the article layout, with createArticleItem as a
 * hook for subclasses; type 1 uses the images layout with ArticleImagesItem. Callers fill the
 * module through getReaderModule and then call notifyDataSetChanged, which refreshes the module
 * before the list redraws. On each bind, the holder receives the set of read item ids, the image
 * policy and two hide flags, which mark read entries and hide the source or time.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.SendCustomReportTask;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.acra.ACRA;

public class ItemInfoListBaseAdapter extends BaseAdapter {
    
	private LayoutInflater inflater;
	protected ImageLoader imageLoader;
	private MobileReaderModule readerModule;
	private ImageDisplayPolicy imageDisplayPolicy;
	/**
	 * Ids of items already read. The LinkedHashSet keeps insertion order and drops duplicates, and
	 * setReadItemIds replaces it by reference.
	 */
	private LinkedHashSet<String> readItemIds;
	private boolean hideSourceSite;
	private boolean hideDisplayTime;
	
	public ItemInfoListBaseAdapter(Context context, ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		inflater = LayoutInflater.from(context);
		
		readerModule = new MobileReaderModule();
		readItemIds = new LinkedHashSet<String>();
	}

	public MobileReaderModule getReaderModule() {
		return readerModule;
	}
	
	public void setReadItemIds(LinkedHashSet<String> readItemIds) {
		this.readItemIds = readItemIds;
	}
	
	/**
	 * This triggers a full refresh, so the row with this id redraws in its read state.
	 */
	public void addReadItemId(String itemId) {
		readItemIds.add(itemId);
		
		notifyDataSetChanged();
	}

	public int getCount() {
		return readerModule.getItemEntries().size();
	}

	public long getItemId(int position) {
		// The row position doubles as the id, so ids follow positions rather than entries when the
		// data changes.
		return position;
	}

	public MobileReaderItemEntry getItem(int position) {
		return readerModule.getItemEntries().get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ArticleItem articleItem = null;
		// A new row view is created only when the list offers no recycled one. The holder is
		// stored in the tag so that reuse skips the view lookups.
		if(convertView == null) {
			int viewType = getItemViewType(position);
			switch(viewType) {
			case 0:
				convertView = inflater.inflate(R.layout.article_item, null);
				articleItem = createArticleItem(convertView);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.article_images_item, null);
				articleItem = new ArticleImagesItem(convertView);
				break;
			default:
			}
			convertView.setTag(articleItem);
			convertView.setOnClickListener(null);
		}
		else {
			articleItem = (ArticleItem)convertView.getTag();
		}
		displayArticleItem(articleItem, imageLoader, getItem(position), position, imageDisplayPolicy, hideSourceSite, hideDisplayTime);
		return convertView;
	}
	
	protected ArticleItem createArticleItem(View convertView) {
		return new ArticleItem(convertView);
	}
	
	protected void displayArticleItem(ArticleItem articleItem, ImageLoader imageLoader, MobileReaderItemEntry itemInfo, int position, ImageDisplayPolicy imageDisplayPolicy, boolean hideSourceSite, boolean hideDisplayTime) {
        // The read flag is found by looking up the entry's item id in readItemIds.
        articleItem.display(imageLoader, getItem(position), position, this.imageDisplayPolicy, hideSourceSite, hideDisplayTime, readItemIds.contains(itemInfo.getItem().getId()));
	}

	public int getItemViewType(int position) {
		int result = 0;
		Map<Integer, Integer> types=null;
		Integer viewType;
		try{
			// If the module returns a null map, types.get throws here. The module and the map are
			// attached as ACRA custom data before the exception is rethrown, so the crash report
			// carries them.
			types = readerModule.getViewPositionToType();
			viewType = types.get(position);
		}catch(NullPointerException e){
			ACRA.getErrorReporter().putCustomData("readerModule", readerModule+"");
			ACRA.getErrorReporter().putCustomData("types", types+"");
			throw e;
		}
		// A position missing from the map is not fatal. It falls back to type 0 and sends a custom
		// report in the background, whose text reads like "null types size:3".
		if(viewType==null){
			Map<String, Object> extraDataMap=new HashMap<String, Object>();
			extraDataMap.put("type", (viewType+" types size:"+types.size()));
			new SendCustomReportTask().execute(extraDataMap,new NullPointerException("ItemInfoListBaseAdapter.NullPointerException"),Thread.currentThread());
		}else{
			result = viewType;
		}
		return result;
	}
	
	public int getViewTypeCount() 
	{
		// There are two types, matching the two layouts in getView, so the list keeps a separate
		// recycle pool for each.
		return 2;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The module is refreshed first so that getCount, getItem and the type map match the data
		// when the list rebinds.
		readerModule.updateModule();
		super.notifyDataSetChanged();
	}

	public void setImageDisplayPolicy(ImageDisplayPolicy imageDisplayPolicy) {
		this.imageDisplayPolicy = imageDisplayPolicy;
	}

	public void setHideSourceSite(boolean hideSourceSite) {
		this.hideSourceSite = hideSourceSite;
	}

	public void setHideDisplayTime(boolean hideDisplayTime) {
		this.hideDisplayTime = hideDisplayTime;
	}

}
