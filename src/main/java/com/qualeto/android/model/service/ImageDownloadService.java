/*
 * Downloads article images into the cache on a priority pool and points each image's source in its
 * ArticlePage at the local file. For each article id it keeps a ProcessArticle holding the page
 * and the image ids still pending. Each task removes its id when done, and the entry is dropped
 * once the set is empty. Entries also act as a cancel signal: after clean removes them, tasks
 * whose entry is gone stop early. Newer submissions get higher order values.
 */
package com.qualeto.android.model.service;

import android.content.Context;

import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.ProcessArticle;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.PriorityThreadPoolExecutor;
import com.qualeto.android.util.RunnableWithPriority;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDownloadService {
	private Map<String, ProcessArticle> itemIdToProcessArticle;
	private Context context;
	/**
	 * One flag for the whole service: each four-argument submit sets it for every download still
	 * queued or running.
	 */
	private boolean allowNetwork;
	private PriorityThreadPoolExecutor<ImageDownloadRunnable> executor;
	private static Logger logger = new Logger(ImageDownloadService.class);
	
	public ImageDownloadService(Context context) {
		this.context = context;
		this.executor = new PriorityThreadPoolExecutor<ImageDownloadRunnable>(2);
		this.itemIdToProcessArticle = new ConcurrentHashMap<String, ProcessArticle>(new WeakHashMap<String, ProcessArticle>());
	}
	
	public void clean() {
		// Pending downloads leave the queue without running.
		executor.getQueue().clear();
		synchronized (itemIdToProcessArticle) {
			for (Map.Entry<String, ProcessArticle> e : itemIdToProcessArticle.entrySet()) {
				e.getValue().getImageIds().clear();
			}
			// 在运行的下载结束时见不到条目，不再处理；被丢下的任务的条目不要晾在这里了
			itemIdToProcessArticle.clear();
		}
	}
	
    /**
     * Adds one image to an article already in progress and queues it only if the id is new to its
     * pending set; an unknown article gets a new entry with network allowed.
     */
    public void submit(final String itemId, String imageId, ArticlePage page) {
    	synchronized (itemIdToProcessArticle) {
    		ProcessArticle processArticle = itemIdToProcessArticle.get(itemId);
        	if (processArticle != null) {
        		boolean modified = processArticle.getImageIds().add(imageId);
        		if (modified) {
        			submit(itemId, Arrays.asList(imageId));
        		}
        	}
        	else {
        		submit(itemId, Arrays.asList(imageId), page, true);
        	}
		}
    }
	

	public void submit(String itemId, List<String> imageIds, ArticlePage page, boolean allowNetwork) {
		this.allowNetwork = allowNetwork;
		// Replaces any existing entry for the item, discarding its earlier pending set.
		itemIdToProcessArticle.put(itemId, new ProcessArticle(page, new HashSet<String>(imageIds)));
		submit(itemId, imageIds);
	}
	
	private void submit(String itemId, List<String> imageIds) {
		// Reserves one order value per image: with the index at 5 and three images, addAndGet
		// gives 8 and the tasks get 7, 6 and 5, so the first image of the newest batch ranks
		// highest.
		int currentOrder = executor.getIndex().addAndGet(imageIds.size());
		for (String imageId : imageIds) {
			executor.execute(new ImageDownloadRunnable(itemId, imageId, --currentOrder));
		}
	}
	
	private class ImageDownloadRunnable extends RunnableWithPriority<ImageDownloadRunnable> {
		private String itemId;
		private String imageId;
		// 后加入队列的需要在运行时有较高的优先权
		private int order;
		
		public ImageDownloadRunnable(String itemId, String imageId, int order) {
			this.itemId = itemId;
			this.imageId = imageId;
			this.order = order;
		}

		public void run() {
			ProcessArticle processArticle = itemIdToProcessArticle.get(itemId);
			if (processArticle == null) {
				logger.w("Process imageId: " + imageId + " for itemId: " + itemId + " is canceled.");
				return;
			}
			
			String imageUrl = Utils.getItemImageUrl(imageId, ImageOperator.MOBILE_BIG, itemId, 0, 0);
	    	File image;
	    	try {
	    		image = FileHelper.getImageCacheFile(context, imageUrl);
	    		// An existing cache file is used directly; otherwise, with network disallowed, the
	    		// task returns and the finally block still clears its id.
	    		if (!image.exists() ) {
	    			if (!allowNetwork) {
	    				return;
	    			}
	    			
	    	    	FileHelper.copyURLToFile(new URL(imageUrl), image, 0, 10000); //ms
	    		}
	    		processArticle.getPage().replaceImageSrc(imageId,
	    				image.getAbsolutePath());
    		} catch (IOException e) {
    			processArticle.getPage().replaceImageSrc(imageId, "");
    			logger.e("Fail to update article content when replacing image url: " + imageUrl + " for itemId: " + itemId, e);
			} finally {
				synchronized (itemIdToProcessArticle) {
					// If clean ran during the download, the entry is gone and no bookkeeping is
					// done.
					if (!itemIdToProcessArticle.containsKey(itemId)) {
						logger.w("Process images for itemId: " + itemId + " is already finished.");
						return;
					}
					
					processArticle.getImageIds().remove(imageId);
					if (itemIdToProcessArticle.get(itemId).getImageIds().isEmpty()) {
						itemIdToProcessArticle.remove(itemId);
						logger.d("Removed itemId: " + itemId + " from itemIdToProcessArticle, current size: " + itemIdToProcessArticle.size() +
								". Relative title: "+ processArticle.getPage().getTitle());
					}
				}
			}
		}

		@Override
		public int compareTo(ImageDownloadRunnable another) {
			// 高order，高优先级，所以减数时大减小
			return another.order - order;
		}
	}
}
