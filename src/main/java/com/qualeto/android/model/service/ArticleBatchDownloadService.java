/*
 * Hands lists of article ids to a background pool for preloading, bundling the HTTP, file, JSON,
 * display and resource helpers it was built with into one BatchLoadArticlesTask per call. Each
 * preload call checks wifi first; when wifi is off it only logs a warning and drops the request.
 */
package com.qualeto.android.model.service;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.qualeto.android.controller.task.BatchLoadArticlesTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Preloads articles in the background, only when connected to wifi.
 */
public class ArticleBatchDownloadService {
    private static final Logger logger = new Logger(ArticleBatchDownloadService.class);
    private ExecutorService executor;
    private NetworkHelper networkHelper;
    private HttpHelper httpHelper;
    private FileHelper fileHelper;
    private JacksonMapper jacksonMapper;
    private DisplayMetrics displayMetrics;
    private Resources resources;

	public ArticleBatchDownloadService(NetworkHelper networkHelper, HttpHelper httpHelper, FileHelper fileHelper,
			JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, Resources resources) {
		this.networkHelper = networkHelper;
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.jacksonMapper = jacksonMapper;
		this.displayMetrics = displayMetrics;
		this.resources = resources;
		
        // All preload calls share three worker threads, and extra tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(3);
	}
	
	/**
	 * The whole id list goes into a single task, which runs through the Runnable that the task's
	 * future() returns.
	 */
	public void preload(List<String> itemIds) {
        if (!networkHelper.isWifiConnected()) {
        	logger.w("Preload articles only available in wifi network.");
        }
        else
        	executor.execute(new BatchLoadArticlesTask(
        			httpHelper,
        			fileHelper,
        			jacksonMapper,
        			displayMetrics,
        			resources,
        			itemIds).future());
	}
}
