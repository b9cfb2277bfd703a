/*
 * Downloads and caches the contents of articles not yet stored on the device. call checks each
 * item id against the article cache, requests only the missing ones in one batch GET, converts
 * image sizes in each content for the given display metrics and writes it under its item id. A
 * non-empty list of big image ids is cached under the same id in a second file set. Item ids come
 * from the constructor or setItemIds and must be set before execute.
 */
package com.qualeto.android.controller.task;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

public class BatchLoadArticlesTask extends SafeAsyncTask<Void> {
	private static final Logger logger = new Logger(BatchLoadArticlesTask.class);
	
	/**
	 * Base file names read from resources once; FileHelper.filePath combines them with an item id
	 * for each cache file.
	 */
	private String articleCacheFilename;
	private String articleImageIdsCacheFilename;
	private HttpHelper httpHelper;
	private FileHelper fileHelper;
	private JacksonMapper jacksonMapper;
	private DisplayMetrics displayMetrics;
	/**
	 * Built once in the constructor so every run reuses the same anonymous TypeReference.
	 */
	private TypeReference<LinkedHashMap<String, MobileItemContent>> typeRef;
	private List<String> itemIds;
	
	public BatchLoadArticlesTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, Resources resources) {
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.jacksonMapper = jacksonMapper;
		this.displayMetrics = displayMetrics;
		this.articleCacheFilename = resources.getString(R.string.path_article_filename);
		this.articleImageIdsCacheFilename = resources.getString(R.string.path_article_image_ids_filename);
		this.typeRef = new TypeReference<LinkedHashMap<String, MobileItemContent>>() {};
	}
	
	public BatchLoadArticlesTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, Resources resources, List<String> itemIds) {
		this(httpHelper, fileHelper, jacksonMapper, displayMetrics, resources);
		this.itemIds = itemIds;
	}
	
	public void setItemIds(List<String> itemIds) {
		this.itemIds = itemIds;
	}

	@Override
	public Void call() throws Exception {
		List<String> newItemIds = new ArrayList<String>();
		// A null itemIds list throws here; an uncached id that appears twice is added twice and
		// requested twice.
		for(String itemId : itemIds) {
			if(!fileHelper.exists(FileHelper.filePath(articleCacheFilename, itemId))) {
				logger.d("Article content hasn't been cached, itemId: " + itemId);
				newItemIds.add(itemId);
			}
		}
		// No request is made when everything is cached; ids [a, b, c] with b cached request only
		// [a, c].
		if(!newItemIds.isEmpty()) {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("itemId[]", newItemIds);
			String response = httpHelper.getAsString("batch/item/contents/v4", httpParams);
			Map<String, MobileItemContent> itemIdToItemContent = jacksonMapper.fromJson(response, getTypeRef());
			// Only entries the server returned are written, so a requested id missing from the
			// response stays uncached and is requested again on a later run.
			for(Map.Entry<String, MobileItemContent> e : itemIdToItemContent.entrySet()) {
				MobileItemContent itemContent = e.getValue();
				String content = Utils.convertImageSize(itemContent.getItemContent(), displayMetrics);
				fileHelper.write(content, FileHelper.filePath(articleCacheFilename, e.getKey()), false);
				// Assumes getBigImageIds never returns null; an empty list writes no image-id
				// file.
				if(!itemContent.getBigImageIds().isEmpty()) {
					fileHelper.write(itemContent.getBigImageIds(), FileHelper.filePath(articleImageIdsCacheFilename, e.getKey()), false);
				}
			}
		}
		return null;
	}

	TypeReference<LinkedHashMap<String, MobileItemContent>> getTypeRef() {
		return typeRef;
	}
}
