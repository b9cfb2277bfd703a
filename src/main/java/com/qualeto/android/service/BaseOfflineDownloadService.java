/*
 * Downloads content for a queue of process items in the background, one item at a time on a
 * dedicated thread, while a pool of four threads fetches images into a local cache. Work starts
 * either from a start intent or from a message sent by a bound client. The queue, the per-item
 * progress map and the canceled and unfinished lists are shared between the download thread, the
 * image threads and the client message handler. Each item's progress builds from 0 to 100 and is
 * averaged into a total, which drives a foreground notification and the progress messages sent to
 * the registered client. Subclasses supply the paged requests and the storage of the fetched
 * module.
 */
package com.qualeto.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseOfflineDownloadActivity;
import com.qualeto.android.controller.activity.BaseOfflineDownloadSettingActivity;
import com.qualeto.android.controller.task.BatchLoadArticlesTask;
import com.qualeto.android.controller.task.SendCustomReportTask;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.OfflineDownloadMode;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.PriorityThreadPoolExecutor;
import com.qualeto.android.util.RunnableWithPriority;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import roboguice.service.RoboService;

/**
 * 离线下载分组<br/>
 * 离线下载期间{@link Notification}清除后重新打开进行数据同步。
 */
public abstract class BaseOfflineDownloadService extends RoboService {
	
	/**
	 * Bundle key for the ParcelableArrayList of items to download; the list becomes the work
	 * queue, and its head is the item being downloaded.
	 */
	public static final String EXTRA_PROCESS_ITEMS = "processItems";
	/**
	 * Bundle flag for a scheduled run; such a run is skipped unless Wi-Fi is connected.
	 */
	public static final String EXTRA_TIMING_DOWNLOAD = "timingDownload";
	/**
	 * Bundle flag that lets a start intent through even when the current total already counts as
	 * complete.
	 */
	public static final String EXTRA_RESTART_SERVICE = "restartService";
	/**
	 * Bundle key for a drawable id used as the notification icon; 0 or an absent key keeps the
	 * current icon.
	 */
	public static final String EXTRA_IC_RES_ID = "icResId";
	
	private static final Logger logger = new Logger(BaseOfflineDownloadService.class);
	
	@Inject
	protected DisplayMetrics displayMetrics;
	@Inject
	protected HttpHelper httpHelper;
	@Inject
	protected FileHelper fileHelper;
	@Inject
	protected JacksonMapper jacksonMapper;
	@Inject
	private WifiManager wifiManager;
	@Inject
	private PowerManager powerManager;
	@Inject
	private UserService userService;
	@Inject
	private NotificationManager notificationManager;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private Resources resources;
	
	/**
	 * The single notification reused for every progress update and passed to startForeground.
	 */
	private Notification notification;
	/**
	 * The last whole percentage shown in the notification; it throttles redraws to steps of at
	 * least one point.
	 */
	private int lastTotalPercentage;
	
	//以下变量通过binder与service交互传值
	private List<ProcessItem> processItems;
	/**
	 * Progress of each queued item on a 0 to 100 scale; the total is the average of these values.
	 */
	private Map<ProcessItem, Float> processItemToProgress;
	private BatchLoadArticlesTask batchLoadArticlesTask;
	/**
	 * Items canceled by the client; they are reported back when a client registers.
	 */
	private List<ProcessItem> canceledProcessItems;
	/**
	 * Items whose module, save or article load failed; they are dropped from the progress map, so
	 * they no longer count toward the total.
	 */
	private List<ProcessItem> unfinishedProcessItems;
	/**
	 * The reply messenger of the registered client, or null when no client is registered; sendMsg
	 * drops messages while it is null.
	 */
	private Messenger messenger;
	
	/**
	 * The base file name under which the image ids of each article are read back, one file per
	 * item id.
	 */
	private String articleImageIdsFilename;
	
	/**
	 * The runnable currently driving the queue; its processing flag tells whether a download is in
	 * progress.
	 */
	private OfflineDownloadRunnable downloadRunnable;
	private Thread downloadThread;
	
	/**
	 * 本地图片缓存开关，true：缓存，false：不缓存。
	 */
	private volatile boolean downloadImages;
	
	/**
	 * Runs image downloads on four threads; the order between queued tasks comes from
	 * ImageDownloadRunnable.compareTo.
	 */
	private PriorityThreadPoolExecutor<ImageDownloadRunnable> executor;
	
	@Override
	public void onCreate() {
		super.onCreate();
		logger.i("Start OfflineDownloadService");
		// Refreshes authentication before any request is made for this service instance.
		userService.updateAuthentication();
		
		articleImageIdsFilename = getString(R.string.path_article_image_ids_filename);//保存文章中显示的图片id
		batchLoadArticlesTask = new BatchLoadArticlesTask(httpHelper, fileHelper, jacksonMapper, displayMetrics, resources);
		processItemToProgress = new ConcurrentHashMap<ProcessItem, Float>();
		canceledProcessItems = Collections.synchronizedList(new ArrayList<ProcessItem>());
		unfinishedProcessItems = Collections.synchronizedList(new ArrayList<ProcessItem>());
		
		notification = new Notification();
		// The notification opens the offline download screen; with CLEAR_TOP and SINGLE_TOP set, a
		// copy already running is reused instead of stacking a new one.
		Intent notifyIntent = Utils.createIntent(this, R.string.uri_offline_download_component, null);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = resultPendingIntent;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_offline_download);  
		notification.contentView = contentView;
		
		executor = new PriorityThreadPoolExecutor<ImageDownloadRunnable>(4);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start intent is handled only when no download has reached completion or a restart is
		// requested, so a repeated start does not reset a finished run's state.
		if (intent != null && (!Utils.isComplete(totalPercentage()) || intent.getBooleanExtra(EXTRA_RESTART_SERVICE, false))) {
			Bundle bundle = intent.getExtras();
			// Without a process item list there is nothing to queue, so the missing data is sent
			// as a custom report and the start is otherwise ignored.
			if (bundle == null || bundle.getParcelableArrayList(EXTRA_PROCESS_ITEMS) == null) {
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("bundle is null : ", bundle == null);
				dataMap.put("processItems is null :", processItems == null ? true : false);
				dataMap.put("Intent : ", intent);
				new SendCustomReportTask().execute(dataMap, new NullPointerException("BaseOfflineDownloadService.NullPointerException"), Thread.currentThread());
				return super.onStartCommand(intent, flags, startId);
			}

			// A running download is never replaced by a start intent; the new item list is ignored
			// until the current run ends.
			if (downloadRunnable == null || !downloadRunnable.isProcessing()) {
				setTags(bundle);
				startDownload(bundle);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Handles the client protocol on the thread that calls onBind: register, unregister,
		// cancel one item, stop everything, and start.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				if (what == R.id.offline_download_msg_register_client) {//register client
					messenger = msg.replyTo;
					
					// A newly registered client gets a snapshot of the queue, the canceled and
					// unfinished lists and the total, so its screen can catch up with a run
					// already in progress.
					if (downloadRunnable != null) {//sync current data
						Message syncMsg = Message.obtain(null, R.id.offline_download_msg_sync);
						Bundle bundle = new Bundle();
						bundle.putParcelableArrayList(EXTRA_PROCESS_ITEMS, new ArrayList<ProcessItem>(processItems));
						bundle.putParcelableArrayList(BaseOfflineDownloadActivity.EXTRA_CANCELED_PROCESS_ITEMS, new ArrayList<ProcessItem>(canceledProcessItems));
						bundle.putParcelableArrayList(BaseOfflineDownloadActivity.EXTRA_UNFINISHED_PROCESS_ITEMS, new ArrayList<ProcessItem>(unfinishedProcessItems));
						bundle.putFloat(BaseOfflineDownloadActivity.EXTRA_TOTAL, totalPercentage());
						syncMsg.setData(bundle);
						sendMsg(syncMsg);
					}
					
				} else if (what == R.id.offline_download_msg_unregister_client) {//unregister client
					messenger = null;
					
					// When the client leaves and nothing is downloading, the service has no reason
					// to stay alive.
					if (downloadRunnable == null || !downloadRunnable.isProcessing()) {
						stopService();
					}
					
				} else if (what == R.id.offline_download_msg_cancel_subscription) {//cancel subscription
					Bundle bundle = msg.getData();
					bundle.setClassLoader(getClassLoader());
					ProcessItem processItem = bundle.getParcelable(BaseOfflineDownloadActivity.EXTRA_PROCESS_ITEM);

					// The head of the queue is the item being downloaded, so it is captured before
					// the removal to tell whether the running item is the one canceled.
					ProcessItem currentProcessItem = processItems.get(0);
					processItems.remove(processItem);
					// Canceling the running item stops its thread and starts a fresh run on the
					// rest of the queue, without a ticker. The stopped runnable sees its flag
					// cleared and skips its own removal of the queue head, so the next item is not
					// dropped as well.
					if (currentProcessItem.equals(processItem)) {
						stopDownload();
						bundle.putBoolean("hideTicker", true);
						startDownload(bundle);
					}
					
					// Removing the item from the map takes it out of the average. For example,
					// items at 100, 50 and 0 give 50; canceling the 0 item raises the total to 75.
					processItemToProgress.remove(processItem);
					canceledProcessItems.add(processItem);
					
					msg = Message.obtain(null, R.id.offline_download_msg_update_progress);
					bundle = new Bundle();
					bundle.putFloat(BaseOfflineDownloadActivity.EXTRA_TOTAL, totalPercentage());
					msg.setData(bundle);
					sendMsg(msg);

					updateNotification();
				} else if (what == R.id.offline_download_msg_stop_downloading) { //stop all downloadings
					
					stopDownload();
					stopForeground(true);
					
				} else if (what == R.id.offline_download_msg_start_to_download) {//start download
					Bundle bundle = msg.getData();
					// The class loader is set so that the ProcessItem parcelables in the bundle
					// can be unmarshalled.
					bundle.setClassLoader(getClassLoader());
					if (downloadRunnable == null || !downloadRunnable.isProcessing()) {
						setTags(bundle);
						startDownload(bundle);
					}
					
				} else {
					super.handleMessage(msg);
				}
			}
		};
		Messenger messenger = new Messenger(handler);
		return messenger.getBinder();
	}
	
	@Override
	public void onDestroy() {
		stopDownload();
		// stopService shuts down the image pool, so the call is skipped once the pool has already
		// terminated.
		if (!executor.isTerminated()) {
			stopService();
		}
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//                                        Helper Methods
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void setTags(Bundle bundle) {
		// Replaces the queue with the new list and resets all progress state, so the totals of an
		// earlier run do not carry over.
		processItems = Collections.synchronizedList(bundle.<ProcessItem> getParcelableArrayList(EXTRA_PROCESS_ITEMS));
		processItemToProgress.clear();
		for (ProcessItem processItem : processItems) {
			processItemToProgress.put(processItem, 0.0f);
		}
		canceledProcessItems.clear();
		unfinishedProcessItems.clear();
		lastTotalPercentage = 0;
	}
	
	/**
	 * Clearing the flag makes the download thread and its queued image tasks return at their next
	 * check. It also releases the wake and Wi-Fi locks, and the interrupt breaks the wait on image
	 * futures.
	 */
	private void stopDownload() {
		if (downloadRunnable != null && downloadRunnable.isProcessing()) {
			downloadRunnable.setProcessing(false);
			downloadThread.interrupt();
		}
	}
	
	private void startDownload(Bundle bundle) {
		// With an empty queue no thread is started and the notification is left as it is.
		if (!processItems.isEmpty()) {
			int icResId = bundle.getInt(EXTRA_IC_RES_ID);
			if (icResId != 0) {
				notification.icon = icResId;
				notification.contentView.setImageViewResource(R.id.status_icon, icResId);
			}
			
			boolean timingDownload = bundle.getBoolean(EXTRA_TIMING_DOWNLOAD);
			if (timingDownload) {
				// A scheduled run without Wi-Fi posts a separate auto-cancel notice and stops the
				// service instead of downloading over another network.
				if (!networkHelper.isWifiConnected()) {
					String message = getString(R.string.timing_offline_download_skipped);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(notification.icon)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(message)
					.setWhen(System.currentTimeMillis())
					.setTicker(message)
					.setAutoCancel(true);
					builder.setContentIntent(notification.contentIntent);
					notificationManager.notify(R.id.timing_offline_download_skipped, builder.getNotification());
					stopService();
					return;
				}
				sendMsg(Message.obtain(null, R.id.offline_download_msg_start_timing_download));
			}
			
			// The mode is read from multi-process preferences, so a value saved by another process
			// is seen here. Images are downloaded only in DOWNLOAD_ALL mode, and a value that
			// fails to parse falls back to downloading them.
			String offlineDownloadModeName = PreferencesHelper.getMultiProcessPreferences(getApplicationContext()).getString(BaseOfflineDownloadSettingActivity.DOWNLOAD_MODE,
					OfflineDownloadMode.DOWNLOAD_ALL.name());
			try {
				downloadImages = OfflineDownloadMode.DOWNLOAD_ALL == jacksonMapper.fromJson(offlineDownloadModeName, OfflineDownloadMode.class);
			} catch (JacksonMapper.JacksonException e) {
				logger.w("Fall back to set downloadImages as true.", e);
				downloadImages = true;
			}
			
			boolean hideTicker = bundle.getBoolean("hideTicker");
			if (!hideTicker) {
				notification.tickerText = getText(R.string.offline_download_begin);
			}
			updateNotification();
			
			// The flag is set before the thread starts, because work() returns at once when it
			// finds processing false.
			downloadRunnable = new OfflineDownloadRunnable();
			downloadRunnable.setProcessing(true);
			downloadThread = new Thread(downloadRunnable);
			downloadThread.start();
		}
	}
	
	private void updateNotification() {
		// Uses the average progress of all items, turned into a whole percentage by
		// Utils.getPercentage.
		float totle = totalPercentage();
		int percentage = Utils.getPercentage(totle);
		// Redraws only at 0, at completion, or after a gain of at least one point over the last
		// redraw. For example, going from 41 to 41.6 does not redraw, while reaching 42 does.
		if (percentage == 0 || Utils.isComplete(totle) || percentage - lastTotalPercentage >= 1) {
			lastTotalPercentage = percentage;
			//update RemoteView  
			notification.contentView.setTextViewText(R.id.status_text, Utils.isComplete(totle) ? getString(R.string.offline_download_finished) : getString(R.string.offline_downloading, percentage));
			notification.contentView.setProgressBar(R.id.status_progress, 100, percentage, false);
			if (Utils.isComplete(totle)) {
				notification.tickerText = getText(R.string.offline_download_finished);
			}
			startForeground(R.id.notify_offline_download, notification);
			// The ticker is cleared after posting, so later progress redraws do not show it again.
			notification.tickerText = null;
		}
	}
	
	private void stopService() {
		stopSelf();
		stopForeground(true);
		// Stopping the service also shuts down the image pool, so this service instance cannot run
		// further image tasks.
		Utils.shutdownGracefully(executor, getClass().getSimpleName());
		logger.i("Stop OfflineDownloadService");
	}
	
	/**
	 * Builds the thumbnail URL for an item's first image; subclasses may override it to use
	 * another image form.
	 */
	protected String getItemImageUrl(String imageId, String itemId) {
		return Utils.getItemImageUrl(imageId, ImageOperator.THUMBNAIL_ITEM, itemId, 0, 0);
	}
	
	private float totalPercentage() {
		float percentage = 0f;
		if (processItemToProgress.size() != 0) {
			for (Map.Entry<ProcessItem, Float> entry : processItemToProgress.entrySet()) {
				percentage += entry.getValue();
			}
			// Sum over count times 100, scaled back to percent. For example, 100 + 50 + 0 over 3
			// items gives 150 / 300 * 100 = 50. An empty map gives 0.
			percentage = percentage / (processItemToProgress.size() * 100) * 100;
		}
		return percentage;
	}
	
	private void sendMsg(Message msg) {
		if (messenger != null) {
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				logger.w(e);
				messenger = null;
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//                                         Inner Classes
	////////////////////////////////////////////////////////////////////////////////////////////////
	private abstract class ImageDownloadRunnable extends RunnableWithPriority<ImageDownloadRunnable> {
		
		/**
		 * The submission index of the task within the current item, used as its priority key.
		 */
		private int order;
		
		public ImageDownloadRunnable(int order) {
			this.order = order;
		}
		
		protected void downloadImage(String imageUrl) throws IOException {
			File file = FileHelper.getImageCacheFile(getApplicationContext(), imageUrl);
			// An image already in the cache is not fetched again.
			if (!file.exists()) {
				FileHelper.copyURLToFile(new URL(imageUrl), file, 0, 10000);
			}
		}

		@Override
		public int compareTo(ImageDownloadRunnable another) {
			// Orders tasks by submission index; the subtraction is exact because the indices are
			// small and non-negative.
			return this.order - another.order;
		}
	}
	
	/**
	 * Downloads the queue head, waits for its image tasks, then moves on to the next item by
	 * calling work() again, until the queue is empty or processing is cleared.
	 */
	private class OfflineDownloadRunnable implements Runnable {
		private volatile boolean processing;
		private PowerManager.WakeLock wakeLock;
		private WifiManager.WifiLock wifiLock;
		
		/**
		 * Progress accumulated for the current item, from 0 toward 100; it is reset at the start
		 * of each item.
		 */
		private float curItemProgress;
		/**
		 * The rounded progress last reported; -1 makes the first sendProgress(0) report, because 0
		 * - (-1) = 1 reaches the 0.99 step.
		 */
		private int lastItemProgress;
		
		/**
		 * Futures of every image task submitted for the current item; the finally block waits on
		 * all of them before the next item starts.
		 */
		private List<Future<?>> imageDownloadFutures = new ArrayList<Future<?>>();

		OfflineDownloadRunnable() {
		}
		
		private void work() {
			ProcessItem processItem = processItems.get(0);
			try {
				lastItemProgress = -1;
				//进度百分比：模块下载占9%，其余为文章内容和图片
				curItemProgress = 0.0f;
				// The per-item budget: 9 for module pages and 16 for first images, then either the
				// remaining 75 at once when images are off, or 8 for article content and 67 spread
				// over article images.
				int itemDownloadProgress = 100;
				sendProgress(processItem, 0);
				
				// first fetch reader items info from server,
				// then save it
				int pageIndex = 3;
				// Up to 3 pages, each worth 3 points.
				int pageProgress = 9 / pageIndex;
				
				MobileReaderModule readerModule = new MobileReaderModule();
				// since one module contain many items, we need to loop to fetch data
				boolean loopGetModule = true;
				Map<String, Object> reqParams = createReqParams(processItem);
				boolean loadResult = false;
				// Each pass, including a failed one, uses up one page of the budget, so at most
				// three requests are made. A null page ends the loop at once, and the finally
				// block still counts that page.
				while (loopGetModule) {
					if (!isProcessing()) {
						return;
					}
					try {
						MobileReaderModule pageReaderModule = httpGet(reqParams, processItem);
						if (pageReaderModule != null) {
							readerModule.append(pageReaderModule);
							// The next-page mark of this page is put into the same parameter map,
							// so the following request continues where this one ended.
							reqParams.put(nextPageMarkParam(processItem), pageReaderModule.getNextPageMark());
							loadResult = true;
						} else {
							logger.w("Download ReaderModule fail. Probably user has logout.");
							break;
						}
					} catch (IOException e) {
						logger.e("Fail to load reader module for channelId: " + processItem.getChannelId(), e);
					} finally {
						pageIndex--;
						sendProgress(processItem, pageProgress);
					}
					loopGetModule = pageIndex > 0 && readerModule.hasNext();
				}
				
				// With no entries, an item for which no page was ever loaded is marked unfinished,
				// while an item whose loaded pages were empty is given its full 100 points.
				if (readerModule.getItemEntries().isEmpty()) {
					if (!loadResult) {
						sendUnfinished(processItem);
					} else {
						sendProgress(processItem, itemDownloadProgress);
					}
					return;
				}
				
				// progress of the pages not downloaded, so module download is always 9%
				sendProgress(processItem, pageIndex * pageProgress);
				itemDownloadProgress -= 9;
				
				// and also save info from module
				try {
					save(readerModule, processItem);
				} catch (IOException e) {
					logger.e("Fail to save reader module for channelId: " + processItem.getChannelId(), e);
					sendUnfinished(processItem);
					return;
				}
				
				// prepare images data
				// Downloading item's image using parallel task.
				// Progress for image is 16%
				int imgDownloadProgress = 16;
				if (downloadImages) {
					// Splits the 16 points evenly across entries. For example, 4 entries give 4
					// points each, sent when an entry's image task ends or at once when the entry
					// has no image.
					float imgProgress1 = imgDownloadProgress * 1.0f / readerModule.getItemEntries().size();
					for (int i = 0; i < readerModule.getItemEntries().size(); i++) {
						final MobileReaderItemEntry mobileReaderItemEntry = readerModule.getItemEntries().get(i);
						final List<String> itemImageIds = mobileReaderItemEntry.getObBigImageIds();
						if (!itemImageIds.isEmpty()) {
							if (!isProcessing()) {
								return;
							}
							
							final String imageId = itemImageIds.get(0);
							// Only the first big image id of each entry is fetched, as a
							// thumbnail; the current list size gives the task its order.
							imageDownloadFutures.add(executor.submit(new ImageDownloadRunnable(imageDownloadFutures.size()) {
								@Override
								public void run() {
									if (!isProcessing()) {
										return;
									}
									
									try {
										downloadImage(getItemImageUrl(imageId, mobileReaderItemEntry.getItem().getId()));
									} catch (IOException e) {
										logger.e("Fail to download item image: " + imageId + " for itemId: " + mobileReaderItemEntry.getItem().getId(), e);
									} finally {
										sendProgress(processItem, imgProgress1);
									}
								}
							}));
						} else {
							sendProgress(processItem, imgProgress1);
						}
					}
				} else {
					sendProgress(processItem, imgDownloadProgress);
				}
				
				// Prapare article required data
				itemDownloadProgress -= imgDownloadProgress;

				List<String> itemIds = Utils.transformList(readerModule.getItemEntries(), new Utils.Transformer<MobileReaderItemEntry, String>() {
					@Override
					public String transform(MobileReaderItemEntry mobileReaderItemEntry) {
						return mobileReaderItemEntry.getItem().getId();
					}
				});
				
				
				try {
					batchLoadArticlesTask.setItemIds(itemIds);
					// Article content for all item ids is loaded in one call; any failure marks
					// the whole item unfinished.
					batchLoadArticlesTask.call();
				} catch (Exception e) {
					logger.e("Fail to load article content for itemIds: " + itemIds, e);
					sendUnfinished(processItem);
					return;
				}
				
				// In text-only mode the remaining 75 points are sent at once and the item ends
				// here.
				if (!downloadImages) {// skip image downloading progress
					sendProgress(processItem, itemDownloadProgress);
					return;
				}

				// progress for loaded article content is 8%
				imgDownloadProgress = 8;
				sendProgress(processItem, imgDownloadProgress);
				itemDownloadProgress -= imgDownloadProgress;
				
				// Image handling
				// for each article got in this processItem
				// all images related with this article will be downloaded by different task
				float processPerArticle = (itemDownloadProgress * 1.0f / itemIds.size());
				for (String itemId : itemIds) {
					if (!isProcessing()) {
						return;
					}
					
					final List<String> articleImageIds;
					try {
						// The image ids of each article are read from a per-item file; an
						// unreadable or empty list still credits the article's share, so the item
						// can reach 100.
						articleImageIds = fileHelper.<List<String>> read(
								FileHelper.filePath(articleImageIdsFilename, itemId), Constants.TYPE_REF_LIST_STRING);
					} catch (JacksonMapper.JacksonException e) {
						logger.e("Fail to get imageIds for itemId: " + itemId, e);
						sendProgress(processItem, processPerArticle);
						continue;
					}
					
					if (articleImageIds.isEmpty()) {
						sendProgress(processItem, processPerArticle);
						continue;
					}
					
					// for this article, each image(of article content) will cost same amount of percentage
					final float processPerArticleImage = (processPerArticle / articleImageIds.size());
					for (final String imageId : articleImageIds) {
						if (!isProcessing()) {
							return;
						}
						
						imageDownloadFutures.add(executor.submit(new ImageDownloadRunnable(imageDownloadFutures.size()) {
							public void run() {
								try {
									if (!isProcessing()) {
										return;
									}
									downloadImage(Utils.getItemImageUrl(imageId, ImageOperator.MOBILE_BIG, itemId, 0, 0));
								} catch (IOException e) {
									logger.e("Fail to download content image: " + imageId + " for itemId: " + itemId, e);
								} finally {
									sendProgress(processItem, processPerArticleImage);
								}
							}
						}));
					}
				}
				
			} finally {
				// Waiting for every image task of this item keeps them from adding to the next
				// item's progress, since curItemProgress is reset when work() starts again.
				try {
					for (int i = 0; i < imageDownloadFutures.size(); i++) {
						Future<?> future = imageDownloadFutures.get(i);
						try {
							future.get();
						} catch (InterruptedException e) {
							logger.e("Interrupted while waiting for image download tasks completed.", e);
							// The interrupt flag is restored after the catch clears it, so the
							// interrupt sent by stopDownload is not lost.
							Thread.currentThread().interrupt();
						} catch (ExecutionException e) {
							logger.e("Errro while waiting for image download tasks completed.", e);
						}
					}
				} finally {
					imageDownloadFutures.clear();
				}
				// A stopped run leaves the queue head in place; the cancel handler has already
				// removed it when needed.
				if (!isProcessing()) {
					logger.i("Stopped one of offline download threads.");
					return;
				}
				// The finished head is removed and the next item is downloaded by a recursive
				// call, so the stack deepens by one frame per item.
				processItems.remove(0);
				if (processItems.size() > 0) {
					work();
				} else {
					// Clearing the flag at the end of the queue releases the locks and lets a
					// later start or unregister proceed.
					setProcessing(false);
				}
			}
		}
		
		public void run() {
			work();
		}
		
		private void sendUnfinished(ProcessItem processItem) {
			// Nothing is reported after a stop, so a canceled run does not list its item as
			// unfinished.
			if (!isProcessing()) {
				return;
			}
			
			processItemToProgress.remove(processItem);
			unfinishedProcessItems.add(processItem);
			Message msg = Message.obtain(null, R.id.offline_download_msg_unfinished);
			Bundle bundle = new Bundle();
			bundle.putParcelable(BaseOfflineDownloadActivity.EXTRA_PROCESS_ITEM, processItem);
			bundle.putFloat(BaseOfflineDownloadActivity.EXTRA_TOTAL, totalPercentage());
			msg.setData(bundle);
			sendMsg(msg);
			updateNotification();
		}
		
		/**
		 * Synchronized because image threads and the download thread add to curItemProgress at the
		 * same time.
		 */
		private synchronized void sendProgress(ProcessItem processItem, float progress) {
			curItemProgress += progress;
			// The progress is always added, but a message goes out only while processing, and only
			// on completion or after a gain of at least 0.99 over the last report. For example,
			// after a report at 13, a value of 13.5 is kept silent and a value of 14.0 is sent.
			if (!isProcessing() || !Utils.isComplete(curItemProgress) && curItemProgress - lastItemProgress < 0.99) {
				return;
			}
			
			lastItemProgress = Math.round(curItemProgress);
			processItemToProgress.put(processItem, curItemProgress);
			Message msg = Message.obtain(null, R.id.offline_download_msg_update_progress);
			Bundle bundle = new Bundle();
			bundle.putParcelable(BaseOfflineDownloadActivity.EXTRA_PROCESS_ITEM, processItem);
			bundle.putFloat(BaseOfflineDownloadActivity.EXTRA_PROGRESS, curItemProgress);
			bundle.putFloat(BaseOfflineDownloadActivity.EXTRA_TOTAL, totalPercentage());
			msg.setData(bundle);
			sendMsg(msg);
			updateNotification();
		}
		
		public boolean isProcessing() {
			return processing;
		}
		public void setProcessing(boolean processing) {
			this.processing = processing;
			
			//lock power
			if (processing && networkHelper.isWifiConnected()) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUOnly");
				wakeLock.acquire();
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock");
				wifiLock.acquire();
			} else {
				//release power
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
			
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//                                      Abstract Methods
	////////////////////////////////////////////////////////////////////////////////////////////////
	protected abstract MobileReaderModule httpGet(Map<String, Object> reqParams, ProcessItem processItem) throws IOException;
	/**
	 * Persists the module merged from all fetched pages for the item; an IOException marks the
	 * item unfinished.
	 */
	protected abstract void save(MobileReaderModule readerModule, ProcessItem processItem) throws IOException;
	/**
	 * Names the request parameter that carries the next-page mark returned by the previous page.
	 */
	protected abstract String nextPageMarkParam(ProcessItem processItem);
	/**
	 * Builds the first request's parameters; the map must accept put, because the paging loop
	 * writes the next-page mark into it.
	 */
	protected abstract Map<String, Object> createReqParams(ProcessItem processItem);

}
