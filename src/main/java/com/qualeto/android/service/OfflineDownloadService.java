/*
 * Site-specific settings for BaseOfflineDownloadService. It builds request parameters from the
 * site id in the application meta-data and the item's channel id, then fetches a
 * MobileReaderModule from "auto/site/items". It also names the paging parameter, builds
 * thumbnail-crop image URLs, and writes each module to a file under reader_modules named after the
 * item. httpHelper and fileHelper are used here without being declared, so they come from the base
 * class.
 */
package com.qualeto.android.service;

import com.google.inject.Inject;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadService extends BaseOfflineDownloadService {
	@Inject
	private ApplicationInfoService applicationInfoService;

	@Override
	protected Map<String, Object> createReqParams(ProcessItem item) {
		Map<String, Object> httpParams = new HashMap<String, Object>();

		// The site id is read from the application meta-data on every call.
		httpParams.put("obSiteId",
				applicationInfoService.getMetaData().getString(AppConstants.META_QUALETO_ID));
		httpParams.put("obCateId", item.getChannelId());
		return httpParams;
	}

	@Override
	protected MobileReaderModule httpGet(Map<String, Object> httpParams,
			ProcessItem item) throws IOException {
		// The anonymous TypeReference tells the helper which concrete type to deserialize the
		// response into.
		return httpHelper.get("auto/site/items", httpParams,
				new TypeReference<MobileReaderModule>() {
				}, "readerModule");
	}

	@Override
	protected String nextPageMarkParam(ProcessItem item) {
		// The parameter name is the same for every item.
		return "pageMark";
	}

	@Override
	protected String getItemImageUrl(String imageId, String itemId) {
		return Utils
				.getItemImageUrl(imageId, ImageOperator.THUMBNAIL_CROP, itemId,
						AppConstants.ARTICLE_ITEM_IMAGE_WIDTH, AppConstants.IMAGE_TEMPPLATE_HEIGHT);
	}

	@Override
	protected void save(MobileReaderModule readerModule, ProcessItem item)
			throws IOException {
		// The path depends only on the item's name, not on its channel.
		String filename = FileHelper.filePath("reader_modules", item.getName());

		fileHelper.write(readerModule, filename, false);
	}
}
