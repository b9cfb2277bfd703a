/*
 * Loads a page of update entries from a server URL and merges it into the data behind a list view,
 * according to the load mode given to execute(LoadMode). onPreExecute unwraps the list view's
 * header-wrapped adapter, takes its shared UpdatesData and creates the parameter map that
 * subclasses fill through addParam. call then performs the GET. onSuccess parses the entries,
 * merges them, stores the paging cursor, optionally caches the data in the file named by
 * getFilename, and passes the distinct item ids to the batch preloader. onFinally stops whichever
 * loading indicator matches the mode.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class AbstractLoadUpdatesTask extends QualetoAsyncTask<JsonNode> {
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private ArticleBatchDownloadService articleBatchDownloadService;
	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private NetworkHelper networkHelper;
	
	/**
	 * url is the address call requests; shouldSave decides whether a successful non-LOADMORE load
	 * is written to the cache file.
	 */
	protected String url;
	protected boolean shouldSave;
	/**
	 * When true, a toast with the number of entries loaded is shown on refresh and full loads.
	 */
	private boolean showUpdateCount;
	/**
	 * Created anew in onPreExecute, so addParam must only be called from that point on; each run
	 * starts with an empty map.
	 */
	private Map<String, Object> httpParams;
	protected XListView updateEntryListView;
	/**
	 * Set by execute(LoadMode); with plain execute() it can stay null, which sends onSuccess to
	 * the replace branch and onFinally to onRefreshComplete.
	 */
	protected LoadMode loadMode;
	protected BaseUpdateEntriesAdapter updateEntriesAdapter;
	/**
	 * The same object the adapter returns, so every merge below acts directly on the adapter's
	 * data.
	 */
	protected BaseUpdateEntriesAdapter.UpdatesData updatesData;

	protected AbstractLoadUpdatesTask(Context context, String url, XListView updateInfoListView, boolean shouldSave,
			boolean showUpdateCount) {
		super(context);
		this.url = url;
		this.updateEntryListView = updateInfoListView;
		this.shouldSave = shouldSave;
		this.showUpdateCount = showUpdateCount;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onPreExecute() throws Exception {
		// Requires the list view's adapter to be a HeaderViewListAdapter wrapping a
		// BaseUpdateEntriesAdapter; anything else makes this cast throw ClassCastException.
		updateEntriesAdapter = (BaseUpdateEntriesAdapter) ((HeaderViewListAdapter)updateEntryListView.getAdapter()).getWrappedAdapter();
		updatesData = updateEntriesAdapter.getUpdatesData();
		
		httpParams = new HashMap<String, Object>();
		// The thumbnail policy is recomputed on every load from the current preferences and
		// network state.
		updateEntriesAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
	}

	@Override
	public JsonNode call() throws Exception {
		// make the request to the server for the list of updates
		return httpHelper.get(url, httpParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		//把返回的lastupdates转换成Java对象
		LinkedList<MobileUpdateEntry> updateEntries = jacksonMapper.fromJson(result,
					new TypeReference<LinkedList<MobileUpdateEntry>>() {}, 
					"updateEntries");
		// A null result means the "updateEntries" field could not be mapped; the list data is left
		// untouched and a custom report is sent with the login state and the raw response keyed by
		// the url.
		if(updateEntries == null) {
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("isLogin", userService.isLoggedIn());
			dataMap.put(url, result);
			new SendCustomReportTask().execute(dataMap, new NullPointerException(context.getPackageName() + ":AbstractLoadUpdatesTask.NullPointerException"), Thread.currentThread());
		}
		else {
			// REFRESH prepends only the newer leading entries; if showUpdateCount returns 3,
			// entries 0 to 2 are added before the existing list.
			if(loadMode == LoadMode.REFRESH){
				int newCount = showUpdateCount(updateEntries);
				if(newCount > 0) {
					updatesData.addAllFirst(updateEntries.subList(0, newCount), 20);
				}
			} else if(loadMode == LoadMode.LOADMORE){
				// LOADMORE appends the whole page at the end, with no duplicate check.
				updatesData.getUpdateEntries().addAll(updateEntries);
			} else {
				if(showUpdateCount && !updateEntries.isEmpty())
					ToastUtil.show(context, String.format(context.getString(R.string.load_num_update_infos), updateEntries.size()), Toast.LENGTH_SHORT);
				// Any other mode, including null, replaces the list wholesale.
				updatesData.setUpdateEntries(updateEntries);
			}
			// The paging cursor is overwritten after every successful load, including refreshes;
			// getActionTimeInMs reads it back for LOADMORE requests.
			updatesData.setMaxActionTimeInMs(jacksonMapper.fromJson(result, Long.class, "maxActionTimeInMs"));
			
			// 写到手机里缓存
			if(shouldSave && loadMode != LoadMode.LOADMORE && !updatesData.getUpdateEntries().isEmpty()) {
				fileHelper.write(updatesData.toStoreData(), getFilename());
			}
			
			// Load-more stays enabled only while the server supplied a non-null maxActionTimeInMs;
			// this reads the same UpdatesData through the adapter again.
			updateEntryListView.enableLoadMore(((BaseUpdateEntriesAdapter)((HeaderViewListAdapter)updateEntryListView
					.getAdapter()).getWrappedAdapter()).getUpdatesData().getMaxActionTimeInMs() != null);
			
			// The set drops repeated ids while the list keeps first-seen order, e.g. entries for
			// items A, B, A give the preload list [A, B]; in REFRESH mode the ids come from the
			// whole response, not just the prepended part.
			Set<String> itemIds = new HashSet<String>();
			List<String> preloadItemIds = new ArrayList<String>();
			for(MobileUpdateEntry updateEntry : updateEntries) {
				String itemId = updateEntry.getItem().getId();
				if(itemIds.add(itemId)) {
					preloadItemIds.add(itemId);
				}
			}
			//预加载
			articleBatchDownloadService.preload(preloadItemIds);
		}
	}

	public abstract String getFilename();

	/**
	 * Counts the response's leading entries whose action time is strictly later than the current
	 * first entry. An empty response gives 0 and an empty current list takes every entry.
	 * Otherwise the loop stops at the first entry that is not newer, so with a current first time
	 * of 1000 and response times 1500, 1200, 1000, 1300 it returns 2.
	 */
	private int showUpdateCount(List<MobileUpdateEntry> updateEntries) {
		int newUpdatesCount = 0;
		if(updateEntries.isEmpty()) {
			newUpdatesCount = 0;
		} else if(updatesData.getUpdateEntries().isEmpty()){
			newUpdatesCount = updateEntries.size();
			if(showUpdateCount)
				ToastUtil.show(context, String.format(context.getString(R.string.load_num_update_infos), updateEntries.size()), Toast.LENGTH_SHORT);
		} else {
			long lastUpdateTime = updatesData.getUpdateEntries().get(0).getActionTime().getTime();
			for(MobileUpdateEntry updateEntry : updateEntries) {
				if(updateEntry.getActionTime().getTime() > lastUpdateTime)
					newUpdatesCount++;
				else
					break;
			}
			if(newUpdatesCount > 0 && showUpdateCount)
				ToastUtil.show(context, String.format(context.getString(R.string.load_num_update_infos), newUpdatesCount), Toast.LENGTH_SHORT);
		}
		return newUpdatesCount;
	}

	@Override
	protected void onFinally() throws RuntimeException {
		if(loadMode == LoadMode.LOADMORE)
			updateEntryListView.onLoadMoreComplete();
		else
			updateEntryListView.onRefreshComplete();
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.load_updates_error, Toast.LENGTH_SHORT);
	}
	
	protected void addParam(String key, Object value) {
		httpParams.put(key, value);
	}
	
	/**
	 * Returns the stored cursor only in LOADMORE mode and null otherwise, so a refresh or full
	 * load asks for the newest entries.
	 */
	protected Long getActionTimeInMs(LoadMode type) {
		return loadMode == LoadMode.LOADMORE ? updatesData.getMaxActionTimeInMs() : null;
	}
	
	public void execute(LoadMode loadMode) {
		// The mode is stored before the run starts so that every callback of this run sees it.
		this.loadMode = loadMode;
		execute();
	}
}
