/*
 * Shows the comments of one discussion thread a page at a time, in one of two sort modes picked
 * from a top-bar popup. A single lazily created inner task fetches a page from the
 * "discuss/thread/comments" endpoint. It caches each page in a per-mode SparseArray keyed by page
 * index, and the page count per mode, so a page seen before is served without the network.
 * Pull-to-refresh, load-more, the previous/next buttons and a vertical seek bar all end in that
 * task's execute with a LoadMode and a zero-based page index. Its onSuccess then updates the list,
 * header, page labels and which paging gestures are enabled.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.adapter.DiscussThreadCommentsAdapter;
import com.qualeto.android.controller.adapter.TopBarPopupListAdapter;
import com.qualeto.android.controller.task.DeleteDiscussCommentTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.DuscussThreadCommentHeader;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.VerticalSeekBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileDiscussComment;
import com.qualeto.model.domain.mobile.MobileDiscussCommentEntry;
import com.qualeto.model.domain.mobile.MobileDiscussThread;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_discuss_thread_comments)
public class DiscussThreadCommentsActivity extends TrackedRoboActivity {
	/**
	 * These values are sent to the server as the "mode" parameter and also serve as keys into
	 * discussCommentEntriesCache and pageCounts.
	 */
	public static final String ALL_TIME_ASC = "ALL_TIME_ASC";
	public static final String REPLY_ME_TIME_DESC = "REPLY_ME_TIME_DESC";
	private static final String EXTRA_TIME_DESC_TYPE = "TimeDescType";
	private static final TopBarPopupItem TOP_BAR_ITEM_ALL_TIME_ASC = new TopBarPopupItem("查看全部",
			ALL_TIME_ASC);
	private static final TopBarPopupItem TOP_BAR_ITEM_REPLY_ME_TIME_DESC = new TopBarPopupItem(
			"回复我的", REPLY_ME_TIME_DESC);
	/**
	 * Renders the current page number in colour followed by the total, e.g. "3/7".
	 */
	private static final String PAGE_INDEX_TEMPLATE = "<font color=\"#286EB6\">%1$s</font>/%2$s";
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private UserService userService;
	@InjectView(R.id.top_bar)
	private RelativeLayout topBar;
	@InjectView(R.id.list_view)
	private XListView listView;
	@InjectView(R.id.loading_msg)
	private TextView loadingMsg;
	@InjectView(R.id.loading_progress_bar)
	private ProgressBar loadingProgressBar;
	@InjectView(R.id.loading)
	private LinearLayout loadingView;
	@InjectView(R.id.empty_content)
	private TextView emptyView;
	/**
	 * One task instance is reused for every load, so its pageNum and pageCount persist between
	 * loads; always obtain it through getLoadCommentsTask.
	 */
	private LoadDiscussThreadCommentsTask loadCommentsTask;
	private DiscussThreadCommentsAdapter commentsAdapter;
	private TopBarPopupListAdapter topBarPopupListAdapter;
	@InjectView(R.id.triangle)
	private ImageView triangle;
	private PopupWindow topBarPopup;
	@InjectView(R.id.title)
	private TextView title;
	@InjectView(R.id.index)
	private Button indexView;
	@InjectView(R.id.page_switch_menu)
	private LinearLayout pageSwitchMenu;
	@InjectView(R.id.menu_index)
	private TextView menuIndexView;
	@InjectView(R.id.page_switch_seek_bar)
	private VerticalSeekBar pageSwitchSeekBar;
	@InjectView(R.id.previous_page)
	private Button previousPage;
	@InjectView(R.id.next_page)
	private Button nextPage;
	private String threadId;
	private String timeDescType;
	/**
	 * Keyed by mode value, then by zero-based page index. Both mode keys are created in onCreate
	 * because the task dereferences get(mode) without a null check.
	 */
	private Map<String, SparseArray<List<MobileDiscussCommentEntry>>> discussCommentEntriesCache;
	/**
	 * Written only after a network load, which is also the only path that fills the cache, so a
	 * cached page in a mode implies a count for that mode.
	 */
	private Map<String, Integer> pageCounts;
	/**
	 * Created in the task's constructor and shared with the delete callback, which updates it when
	 * the first page becomes empty.
	 */
	private DuscussThreadCommentHeader header;

	/**
	 * Uses request code 0; after a reply is posted this activity sets RESULT_OK, which the caller
	 * sees in its own onActivityResult.
	 */
	public static void startFrom(Activity activity, String threadId,
			String timeDescType) {
		Intent intent = new Intent(activity, DiscussThreadCommentsActivity.class);
		intent.putExtra("threadId", threadId);
		intent.putExtra(EXTRA_TIME_DESC_TYPE, timeDescType);
		activity.startActivityForResult(intent, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the same two keys that onSaveInstanceState writes, from whichever bundle
		// Utils.getExtras returns for the saved state and this activity.
		Bundle bundle = Utils.getExtras(savedInstanceState, this);
		threadId = bundle.getString("threadId");
		timeDescType = bundle.getString(EXTRA_TIME_DESC_TYPE);
		emptyView.setText(R.string.discuss_comment_reply_empty);
		discussCommentEntriesCache = new HashMap<String, SparseArray<List<MobileDiscussCommentEntry>>>();
		pageCounts = new HashMap<String, Integer>();
		discussCommentEntriesCache.put(ALL_TIME_ASC,
				new SparseArray<List<MobileDiscussCommentEntry>>());
		discussCommentEntriesCache.put(REPLY_ME_TIME_DESC,
				new SparseArray<List<MobileDiscussCommentEntry>>());

		listView.setAutoLoadMore(false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A finger-driven scroll slides the page menu out and leaves it GONE; fling and
				// idle states leave it as is.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					if (pageSwitchMenu.getVisibility() == View.VISIBLE) {
						Utils.startAnimation(
								pageSwitchMenu,
								AnimationUtils.loadAnimation(
										DiscussThreadCommentsActivity.this,
										R.anim.slide_out_right),
								View.GONE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The one-argument execute treats RELOAD as a step back, so pulling down loads the
				// previous page.
				getLoadCommentsTask().execute(LoadMode.RELOAD);
			}

		});
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				getLoadCommentsTask().execute(LoadMode.LOADMORE);
			}

		});

		pageSwitchSeekBar
				.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
					// Progress at touch start, so a drag released on the same page triggers no
					// reload.
					private int previousProgress;

					@Override
					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
						int finalProgress = seekBar.getProgress();
						if (finalProgress != previousProgress) {
							getLoadCommentsTask().execute(LoadMode.RELOAD,
									finalProgress);
						}
					}

					@Override
					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
						previousProgress = seekBar.getProgress();
					}

					@Override
					public void onProgressChanged(VerticalSeekBar seekBar,
							int progress, boolean fromUser) {
						// Keeps the buttons in range while dragging. With pageCount 5, progress 0
						// disables previous and progress 4 disables next. The labels follow the
						// drag before the page is loaded on release.
						previousPage.setEnabled(progress != 0);
						nextPage.setEnabled(progress < getLoadCommentsTask()
								.getPageCount() - 1);
						setPageNumber(progress + 1);
					}
				});

		topBarPopupListAdapter = new TopBarPopupListAdapter(
				this,
				Arrays.asList(TOP_BAR_ITEM_ALL_TIME_ASC,
						TOP_BAR_ITEM_REPLY_ME_TIME_DESC));
		// Any value other than ALL_TIME_ASC selects the reply-me mode; this also triggers the
		// first load of page 0.
		switchCommentsSortMode(timeDescType.equals(ALL_TIME_ASC) ? TOP_BAR_ITEM_ALL_TIME_ASC
				: TOP_BAR_ITEM_REPLY_ME_TIME_DESC);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("threadId", threadId);
		outState.putString(EXTRA_TIME_DESC_TYPE, timeDescType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK from any child screen, the view switches back to all-comments mode.
		// updateTopbar only changes the selection, and the REFRESH that follows bypasses the cache
		// for the last comment page. The result is then passed on to this activity's caller.
		if (resultCode == RESULT_OK) {
			if (!TOP_BAR_ITEM_ALL_TIME_ASC.equals(topBarPopupListAdapter
					.getCurrentItem())) {
				updateTopbar(TOP_BAR_ITEM_ALL_TIME_ASC);
			}
			getLoadCommentsTask().execute(
					LoadMode.REFRESH,
					getLoadCommentsTask().getLastCommentPageNum());
			setResult(RESULT_OK);
		}
	}

	/**
	 * The total is floored at 1, so a thread with zero pages reads "1/1".
	 */
	private void setPageNumber(int pageNumber) {
		menuIndexView.setText(Html.fromHtml(String.format(PAGE_INDEX_TEMPLATE,
				pageNumber, Math.max(getLoadCommentsTask().getPageCount(), 1))));
		indexView.setText(pageNumber + "/"
				+ Math.max(getLoadCommentsTask().getPageCount(), 1));
	}

	public void clickOnBack(View view) {
		finish();
	}

	public void clickOnSortMode(View view) {
		// The popup is built on first use and reused afterwards; each click toggles it.
		if (topBarPopup == null) {
			initSortModePopup();
		}
		if (topBarPopup.isShowing()) {
			topBarPopup.dismiss();
		} else {
			topBarPopup.showAsDropDown(topBar, 0, 0);
			triangle.setImageResource(R.drawable.triangle_up);
		}
	}

	private void initSortModePopup() {
		View topBarPopupLayout = getLayoutInflater().inflate(
				R.layout.top_bar_popup_layout, null);
		ListView topBarPopupList = (ListView) topBarPopupLayout
				.findViewById(R.id.list);
		topBarPopupList.setAdapter(topBarPopupListAdapter);
		topBarPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TopBarPopupItem item = topBarPopupListAdapter.getItem(position);
				if (!item.equals(topBarPopupListAdapter.getCurrentItem())) {
					switchCommentsSortMode(item);
				}
				// Dismissal is posted 50 ms later instead of happening inside the click callback.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						topBarPopup.dismiss();
					}

				}, 50);
			}

		});
		topBarPopup = new PopupWindow(topBarPopupLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		// Setting a background drawable together with outside-touchable makes taps outside the
		// popup dismiss it.
		topBarPopup.setBackgroundDrawable(new BitmapDrawable());
		topBarPopup.setOutsideTouchable(true);
		topBarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Runs on every dismissal path, restoring the arrow that clickOnSortMode flipped
				// up.
				triangle.setImageResource(R.drawable.triangle_down);
			}

		});
	}

	/**
	 * Constructing the task also builds the header, so header exists only after this is first
	 * called; onCreate does so through switchCommentsSortMode.
	 */
	private LoadDiscussThreadCommentsTask getLoadCommentsTask() {
		if (loadCommentsTask == null) {
			loadCommentsTask = new LoadDiscussThreadCommentsTask(
					DiscussThreadCommentsActivity.this);
		}
		return loadCommentsTask;
	}

	/**
	 * Changing mode always restarts at page 0; pages already cached for that mode are reused
	 * without the network.
	 */
	private void switchCommentsSortMode(TopBarPopupItem sortMode) {
		updateTopbar(sortMode);
		getLoadCommentsTask().execute(LoadMode.RELOAD, 0);
	}

	/**
	 * The task reads the mode from the adapter's current item at the time it runs, so this must
	 * happen before execute.
	 */
	private void updateTopbar(TopBarPopupItem sortMode) {
		topBarPopupListAdapter.setCurrentItem(sortMode);
		title.setText(sortMode.getName());
	}

	public void clickOnNewComment(View view) {
		if (!userService.isLoggedIn()) {
			BaseLoginActivity.startWithNext(this);
		} else {
			DiscussReplyActivity.startFrom(this, threadId, null);
		}
	}

	public void clickOnCommentOperation(View view) {
		if (!userService.isLoggedIn()) {
			BaseLoginActivity.startWithNext(this);
		} else {
			final MobileDiscussCommentEntry commentEntry = (MobileDiscussCommentEntry) view
					.getTag();
			final MobileDiscussComment discussComment = commentEntry
					.getComment();
			// The login user's own comment offers deletion; any other comment opens a reply to
			// that comment.
			if (userService.getLoginUserInfo().getUser().getScreenName()
					.equals(discussComment.getUser().getScreenName())) {
				new MessageDialog.ConfirmDialogBuilder(
						DiscussThreadCommentsActivity.this,
						getString(R.string.delete_discuss_thread_comment)) {

					@Override
					protected void onConfirm() {
						// Captured when the user confirms, so the cache entry edited after
						// deletion is the page shown then, even if the task has moved on.
						final int pageNum = getLoadCommentsTask().getPageNum();
						new DeleteDiscussCommentTask(context) {

							@Override
							protected void onSuccess(Void value)
									throws Exception {
								// Local lists are pruned only in all-comments mode; the reply-me
								// cache keeps the deleted entry until reloaded.
								if (topBarPopupListAdapter
										.getCurrentItem()
										.equals(TOP_BAR_ITEM_ALL_TIME_ASC)) {
									if (commentsAdapter
											.removeDiscussCommentEntry(commentEntry)) {
										commentsAdapter.notifyDataSetChanged();
									}
									List<MobileDiscussCommentEntry> discussCommentEntries = discussCommentEntriesCache
											.get(ALL_TIME_ASC).get(pageNum);
									discussCommentEntries.remove(commentEntry);
									// An emptied first page gets the same header state onSuccess
									// gives page 0 in all mode with a page count of 0.
									if (pageNum == 0
											&& discussCommentEntries.size() == 0) {
										header.updateHeaderView(true, true);
									}
								}

							}

						}.execute(discussComment.getId());
					}

				}.show();
			} else {
				DiscussReplyActivity.startFrom(this, discussComment
						.getThreadId(), discussComment.getId());
			}
		}
	}

	public void clickOnImage(View view) {
		DiscussImageGalleryActivity.startFrom(this, (String) view.getTag());
	}

	public void clickOnPageIndex(View view) {
		pageSwitchMenu.setVisibility(View.VISIBLE);
		pageSwitchMenu.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right));
	}

	public void clickOnPreviousPage(View view) {
		// The seek bar progress holds the page on screen, e.g. progress 2 loads page 1; the
		// buttons are kept in range by onProgressChanged.
		getLoadCommentsTask().execute(LoadMode.RELOAD,
				pageSwitchSeekBar.getProgress() - 1);
	}

	public void clickOnNextPage(View view) {
		getLoadCommentsTask().execute(LoadMode.RELOAD,
				pageSwitchSeekBar.getProgress() + 1);
	}

	public void clickOnCloseMenu(View view) {
		Utils.startAnimation(pageSwitchMenu,
				AnimationUtils.loadAnimation(this, R.anim.slide_out_right),
				View.GONE);
	}

	public void clickOnUser(View view) {
		if (!userService.isLoggedIn()) {
			LoginActivity.startWithNext(this);
		} else {
			UserActivity.startFrom(this, (String) view.getTag());
		}
	}

	/**
	 * Holds the paging state and does both the cache lookup and the network fetch in call.
	 */
	private class LoadDiscussThreadCommentsTask extends
			QualetoAsyncTask<List<MobileDiscussCommentEntry>> {
		private final static String FIELD_PAGE_COMMENT_ENTRIES = "pageCommentEntries";
		private final static String FIELD_PAGE_COUNT = "pageCount";
		private final static String FILED_PAGE_NUMBER = "pageNumber";
		private final static String FILED_THREAD = "thread";
		private final static int PAGE_SIZE = 20;
		@Inject
		private HttpHelper httpHelper;
		@Inject
		private JacksonMapper jacksonMapper;
		@Inject
		private NetworkHelper networkHelper;
		private MobileDiscussThread discussThread;
		/**
		 * JSON fields asked of the server; the thread field is added only for page 0 and removed
		 * after the request.
		 */
		private List<String> fields;
		private LoadMode loadMode;
		private int pageNum;
		private int pageCount;
		/**
		 * Where the list lands after a successful load: the first row if true, the last if false.
		 */
		private boolean isScrollToTop;
		/**
		 * Set by onException and cleared by execute, so onFinally skips repositioning after a
		 * failure.
		 */
		private boolean loadFailed;

		public LoadDiscussThreadCommentsTask(Context context) {
			super(context);
			header = new DuscussThreadCommentHeader(
					context,
					displayMetrics.widthPixels);
			fields = new ArrayList<String>(Arrays.asList(
					FIELD_PAGE_COMMENT_ENTRIES, FIELD_PAGE_COUNT,
					FILED_PAGE_NUMBER));
		}

		public int getPageNum() {
			return pageNum;
		}

		/**
		 * Index where a newly posted comment will appear. With pageCount 3 and page 2 cached
		 * holding 20 entries, it returns 3, because a full page pushes the next comment onto a new
		 * page. If page 2 is not cached or has fewer entries it returns 2, and a page count of 0
		 * gives 0.
		 */
		public int getLastCommentPageNum() {
			int pageNum = Math.max(getPageCount() - 1, 0);
			List<MobileDiscussCommentEntry> discussCommentEntries = discussCommentEntriesCache
					.get(topBarPopupListAdapter.getCurrentItem().getValue())
					.get(pageNum);
			if (discussCommentEntries != null
					&& discussCommentEntries.size() == PAGE_SIZE) {
				++pageNum;
			}
			return pageNum;
		}

		public int getPageCount() {
			return pageCount;
		}

		@Override
		protected void onPreExecute() throws Exception {
			// The loading overlay appears only when a network request is certain: a forced REFRESH
			// or an uncached page.
			if (loadMode == LoadMode.REFRESH
					|| discussCommentEntriesCache.get(
							topBarPopupListAdapter.getCurrentItem().getValue())
							.get(pageNum) == null) {
				loadingView.setVisibility(View.VISIBLE);
				loadingMsg.setText(R.string.toast_loading);
			}
		}

		@Override
		public List<MobileDiscussCommentEntry> call() throws Exception {
			String mode = topBarPopupListAdapter.getCurrentItem().getValue();
			List<MobileDiscussCommentEntry> discussCommentEntries;
			// REFRESH skips this branch so it always hits the server; on a hit, pageCount is
			// restored for the mode.
			if (loadMode != LoadMode.REFRESH) {
				discussCommentEntries = discussCommentEntriesCache.get(mode)
						.get(pageNum);
				if (discussCommentEntries != null) {
					pageCount = pageCounts.get(mode);
					return discussCommentEntries;
				}
			}
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("id", threadId);
			httpParams.put("mode", mode);
			httpParams.put("p", pageNum);
			httpParams.put("pageSize", PAGE_SIZE);
			if (pageNum == 0) {
				fields.add(FILED_THREAD);
			}
			JsonNode result = httpHelper.get("discuss/thread/comments",
					httpParams, fields);
			fields.remove(FILED_THREAD);
			pageCount = jacksonMapper.fromJson(result, int.class, FIELD_PAGE_COUNT);
			pageCounts.put(mode, pageCount);
			// The server's page number replaces the requested one, so the cache key, seek bar and
			// labels follow what was actually returned.
			pageNum = jacksonMapper.fromJson(result, int.class, FILED_PAGE_NUMBER);
			// Thread details come only with page 0, so discussThread keeps the value from the last
			// page-0 load.
			if (pageNum == 0) {
				discussThread = jacksonMapper.fromJson(result, MobileDiscussThread.class,
						FILED_THREAD);
			}
			discussCommentEntries = jacksonMapper.fromJson(result,
					new TypeReference<List<MobileDiscussCommentEntry>>() {
					}, FIELD_PAGE_COMMENT_ENTRIES);
			discussCommentEntriesCache.get(mode).put(pageNum,
					discussCommentEntries);
			return discussCommentEntries;
		}

		@Override
		protected void onSuccess(
				List<MobileDiscussCommentEntry> discussCommentEntries)
				throws Exception {
			// The seek bar progress becomes the record of the page on screen; onException falls
			// back to it.
			pageSwitchSeekBar.setProgress(pageNum);
			ImageDisplayPolicy imageDisplayPolicy = Utils
					.getLoadThumbnailPolicy(prefHelper, networkHelper);
			// The first success creates the adapter with the login screen name, or null when
			// logged out. The header is added before setAdapter and is displayed once.
			if (commentsAdapter == null) {
				final String screenName = userService.isLoggedIn() ? userService
						.getLoginUserInfo().getUser().getScreenName() : null;
				commentsAdapter = new DiscussThreadCommentsAdapter(context,
						screenName, imageLoader, displayMetrics.widthPixels);
				listView.addHeaderView(header);
				listView.setAdapter(commentsAdapter);
				header.display(discussThread, imageLoader, imageDisplayPolicy);
			}
			// The empty-content text is only shown for an empty reply-me page; all-comments mode
			// relies on the header for the empty case.
			if (TOP_BAR_ITEM_REPLY_ME_TIME_DESC.equals(topBarPopupListAdapter
					.getCurrentItem())) {
				emptyView.setVisibility(discussCommentEntries.isEmpty() ? View.VISIBLE
						: View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
			commentsAdapter.setImageDisplayPolicy(imageDisplayPolicy);
			commentsAdapter.setDiscussCommentEntries(discussCommentEntries);
			// The first argument is true only on page 0 in all-comments mode; the second is true
			// when the thread has no pages.
			header.updateHeaderView(pageNum == 0
					&& TOP_BAR_ITEM_ALL_TIME_ASC
							.equals(topBarPopupListAdapter.getCurrentItem()),
					pageCount == 0);

			// The overlay is hidden and the page index button revealed, which happens on the first
			// network load that showed the overlay.
			if (loadingView.getVisibility() == View.VISIBLE) {
				loadingView.setVisibility(View.GONE);
				indexView.setVisibility(View.VISIBLE);
			}
			// The seek bar's range is page indices, e.g. pageCount 5 gives 0 to 4.
			pageSwitchSeekBar.setMax(pageCount - 1);
			setPageNumber(pageNum + 1);
			// Pull-to-refresh is enabled only when a previous page exists, and load-more only when
			// a next one exists. With pageNum 0 and pageCount 1 both are off.
			listView.enablePullRefresh(pageNum != 0);
			listView.enableLoadMore(pageNum < pageCount - 1);
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Ends the gesture animation that started this load; RELOAD and REFRESH both count as
			// refresh.
			if (loadMode != LoadMode.LOADMORE) {
				listView.onRefreshComplete();
			} else {
				listView.onLoadMoreComplete();
			}
			if (!loadFailed) {
				// RELOAD and load-more land on the first row. Pull-to-refresh to the previous page
				// and REFRESH after a reply land on the last row, near where reading continues.
				listView.setSelection(isScrollToTop ? 0
						: commentsAdapter.getCount());
			}
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			loadFailed = true;
			// back to the page shown
			pageNum = pageSwitchSeekBar.getProgress();
			super.onException(e);
		}

		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException {
			// An error appears in the overlay when it is showing, with its spinner hidden;
			// otherwise it is a toast.
			if (loadingView.getVisibility() == View.VISIBLE) {
				loadingMsg.setText(R.string.toast_load_error);
				loadingProgressBar.setVisibility(View.GONE);
			} else {
				contextToast.show(R.string.toast_load_error,
						Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void execute() {
			// Each run clears the failure flag and cancels any load still running before starting
			// again; an UnsupportedOperationException from cancel is ignored.
			loadFailed = false;
			try {
				cancel(true);
			} catch (UnsupportedOperationException e) {
			}
			super.execute();
		}

		public void execute(LoadMode loadMode, int pageNum) {
			this.loadMode = loadMode;
			this.pageNum = pageNum;
			// Only an explicit RELOAD, from a mode switch, page button or seek bar, scrolls to the
			// top; REFRESH scrolls to the end.
			this.isScrollToTop = loadMode == LoadMode.RELOAD;
			execute();
		}

		// Load more moves to the next page; pull to refresh moves to the previous one.
		public void execute(LoadMode loadMode) {
			this.loadMode = loadMode;
			this.isScrollToTop = loadMode == LoadMode.LOADMORE;
			// Steps relative to the last loaded or restored pageNum, e.g. from page 3 load-more
			// requests 4 and pull-to-refresh requests 2.
			this.pageNum = loadMode == LoadMode.LOADMORE ? pageNum + 1
					: pageNum - 1;
			execute();
		}
	}

}
