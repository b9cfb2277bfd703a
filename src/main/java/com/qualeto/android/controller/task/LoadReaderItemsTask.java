/*
 * Loads the reader item list for one channel into the wrapped adapter of an XListView, either
 * reloading the first page or appending the next one. execute(ChannelItem) picks the channel and
 * sort order and always starts a reload, and execute(LoadMode) reuses that channel. On reload the
 * first page comes from an in-memory map or a per-channel file when that file is under 12 hours
 * old or the device is offline; otherwise it comes from the server and is written to both caches.
 * onSuccess merges the result into the adapter's module, and onFinally ends the list's refresh or
 * load-more state and clears cachedModule.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class LoadReaderItemsTask extends QualetoAsyncTask<MobileReaderModule> {

    /**
     * Passed to httpHelper.get as the request path for each network page fetch.
     */
    public static final String READER_MODULE_REQUEST_PATH = "auto/site/items";

    /**
     * Folder for saved first pages, one file per channel name, used by call() and
     * isFileCacheValid().
     */
    public static final String READER_MODULE_FOLDERNAME = "reader_modules";

    // params
    private ChannelItem channel;
    private LoadMode loadMode;
    private Order ord;

    // cached
    private MobileReaderModule cachedModule;
    /**
     * First page per channel, kept for the life of this task instance; lookups depend on
     * ChannelItem's equals and hashCode.
     */
    private Map<ChannelItem, MobileReaderModule> moduleCache;

    // injects

    @Inject
    private ApplicationInfoService applicationInfoService;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private FileHelper fileHelper;

    @Inject
    protected NetworkHelper networkHelper;

    @Inject
    private PreferencesHelper prefHelper;

    @Inject
    private ArticleBatchDownloadService articleBatchDownloadService;

    // views
    private XListView listView;

    private ItemInfoListBaseAdapter adapter;

    // configs

    private String qualetoId;

    public LoadReaderItemsTask(Context context, XListView listView) {
        super(context);
        this.listView = listView;
        qualetoId = applicationInfoService.getMetaData().getString(AppConstants.META_QUALETO_ID);
        // The list view's adapter must be a HeaderViewListAdapter wrapping an
        // ItemInfoListBaseAdapter or these casts throw; the wrapped adapter's module is what
        // onSuccess merges into and what LOADMORE reads its page mark from.
        adapter = (ItemInfoListBaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        moduleCache = new HashMap<ChannelItem, MobileReaderModule>();
    }

    public void execute(ChannelItem channel) {
        this.channel = channel;
        loadMode = LoadMode.RELOAD;
        // TODAY_HOT is sorted by hotness, and every other channel by time.
        ord = ChannelItem.TODAY_HOT.equals(channel) ? Order.HOT_DESC
                : Order.TIME_DESC;
        execute();
    }

    public void execute(LoadMode loadMode) {
        // Only execute(ChannelItem) sets the channel, so before that this call logs a warning and
        // starts nothing.
        if (channel == null) {
            logger.w("LoadReaderItemsTask::execute(channel) needs to be call before this method.");
        } else {
            this.loadMode = loadMode;
            execute();
        }
    }

    @Override
    protected void onPreExecute() throws Exception {
        adapter.setImageDisplayPolicy(Utils.getLoadBigThumbnailPolicy(prefHelper, networkHelper));
        if (loadMode == LoadMode.RELOAD) {
            // The loading indicator appears only when a network fetch is certain: the file is
            // stale and the device is online. Otherwise the memory cache is consulted, and on a
            // hit call() returns it without touching disk. LOADMORE skips both branches.
            if (!isFileCacheValid() && networkHelper.isConnected()) {
                listView.showLoadingState();
            } else {
                cachedModule = moduleCache.get(channel);
            }
        }
    }

    @Override
    public MobileReaderModule call() throws Exception {
        // Set only by onPreExecute on a reload and cleared in onFinally.
        if (cachedModule != null) {
            return cachedModule;
        }

        // Same test as the else-branch in onPreExecute, reached on a memory miss. Example: a file
        // 3 hours old is read from disk; one 13 hours old goes to the network when online but is
        // still read when offline.
        if (loadMode == LoadMode.RELOAD && (isFileCacheValid() || !networkHelper.isConnected())) {
            cachedModule = fileHelper.read(FileHelper.filePath(READER_MODULE_FOLDERNAME, channel.getName()),
                    MobileReaderModule.class);
            // A saved module with no entries is not cached and falls through to the network
            // request.
            if (!cachedModule.getItemEntries().isEmpty()) {
                moduleCache.put(channel, cachedModule);
                return cachedModule;
            }
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("obSiteId", qualetoId);
        params.put("obCateId", channel.getId());
        params.put("ord", ord);
        // Load-more sends the page mark of the module on screen so the next page follows it.
        if (loadMode == LoadMode.LOADMORE) {
            params.put("pageMark", adapter.getReaderModule().getNextPageMark());
        }

        MobileReaderModule module = httpHelper.get(READER_MODULE_REQUEST_PATH, params,
                new TypeReference<MobileReaderModule>() {
                }, "readerModule");
        // Only first pages are cached, so appending never replaces the stored first page.
        if (loadMode != LoadMode.LOADMORE) {
            moduleCache.put(channel, module);
            fileHelper.write(module, FileHelper.filePath(READER_MODULE_FOLDERNAME, channel.getName()), false);
        }
        return module;
    }

    private boolean isFileCacheValid() {
        Date lastModifiedTime = fileHelper.getFileLastModifiedTime(FileHelper.filePath(
                LoadReaderItemsTask.READER_MODULE_FOLDERNAME, channel.getName()), false);
        // 12 * 60 * 60 * 1000 = 43,200,000 ms, i.e. 12 hours; a missing file gives null and counts
        // as stale.
        return (lastModifiedTime != null && System.currentTimeMillis() - lastModifiedTime.getTime() < 12 * 60 * 60 * 1000L);
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Interrupted while loading reader module for " + channel.getName());
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        contextToast.show(context.getString(R.string.load_item_infos_error, channel.getName()),
                Toast.LENGTH_SHORT);
    }

    @Override
    protected void onSuccess(MobileReaderModule newModule) throws Exception {
        MobileReaderModule module = adapter.getReaderModule();
        if (loadMode == LoadMode.LOADMORE) {
            module.append(newModule);
        } else {
            module.update(newModule);
        }

        // The load-more footer stays enabled only while the merged module reports a further page.
        listView.enableLoadMore(module.hasNext());

        // cachedModule is non-null whenever call() read the memory or file cache, so preloading
        // runs only after a network fetch with no file read before it; it sends the item ids of
        // every entry in the merged module, not just the new ones.
        if (cachedModule == null) {
            // preload next read items
            articleBatchDownloadService.preload(Utils.transformList(module.getItemEntries(),
                    new Utils.Transformer<MobileReaderItemEntry, String>() {
                        @Override
                        public String transform(MobileReaderItemEntry itemEntry) {
                            return itemEntry.getItem().getId();
                        }
                    }));
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        if (loadMode == LoadMode.LOADMORE) {
            listView.onLoadMoreComplete();
        } else {
            listView.onRefreshComplete();
            // After a reload the list jumps back to the top.
            listView.setSelection(0);
        }
        // Reset so a later run does not return this module from call().
        cachedModule = null;
    }

    @Override
    public void execute() {
        try {
            // Any running instance is cancelled first; an UnsupportedOperationException from
            // cancel is ignored so the new run still starts.
            cancel(true);
        } catch (UnsupportedOperationException e) {
        }

        super.execute();
    }
}
