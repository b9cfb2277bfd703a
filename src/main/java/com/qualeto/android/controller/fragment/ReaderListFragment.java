/*
 * Shows the reader item list of the selected channel, and routes pull-to-refresh, load-more and
 * channel switches through one LoadReaderItemsTask built in onActivityCreated. Once enableTaobaoAd
 * has run, the title bar gains a second ad tab, shown on the main channel only. Clicking a tab
 * swaps between the list and a web page that is inflated lazily. Which tab is selected is read
 * back from which indicator line is visible. onActivityCreated must run before updateContent,
 * addReadItemId or createArticleInfo, because they use the adapter and task it creates.
 */
package com.qualeto.android.controller.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.BaseWebViewActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ItemInfoListAdapter;
import com.qualeto.android.controller.task.LoadReaderItemsTask;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ReaderListFragment extends RoboFragment implements
		ArticleInfoCreator, NotificationUpdateCallback {
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private DisplayMetrics displayMetrics;

	@Inject
	private ApplicationInfoService applicationInfoService;

	@InjectView(R.id.reader_list)
	private XListView readerList;

	@InjectView(R.id.notice)
	private ImageView noticeImage;

	@InjectView(R.id.group_notice)
	private ImageView groupNoticeImage;

	@InjectView(R.id.reader_list_title_layout)
	private RelativeLayout readerListTitleLayout;
	private TextView readerListTitle;
	private View readerListTitleLine;
	/**
	 * Title color used when the reader title stands alone. It is loaded in onActivityCreated
	 * because it is needed even when the ad tab is never enabled.
	 */
	private int readerListTitleNormalColor;

	@InjectView(R.id.discuss_menu)
	private ImageView discussMenu;

	/**
	 * The ad tab views below stay null until their stubs are inflated: the title and separator on
	 * the first supportTabTitle call, the page on the first showTaobaoAdPage call.
	 */
	private View taobaoAdTitleLayout;
	private View topBarTabSeparatorLine;
	private View taobaoAdTitleLine;
	private TextView taobaoAdTitle;
	private WebView taobaoAdPageView;

	private ItemInfoListAdapter readerListAdapter;
	private LoadReaderItemsTask loadReaderItemsTask;
	/**
	 * Set only by enableTaobaoAd. Until then updateContent skips all tab handling, so the null ad
	 * views are never touched.
	 */
	private boolean taobaoAdEnabled;
	/**
	 * These colors and widths are loaded in enableTaobaoAd and stay 0 before it runs.
	 */
	private int tabTitleNormalColor;
	private int tabTitleSelectedColor;
	private int tabTitleWidth;
	private int readerListTitleWidth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_reader_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cast requires the hosting activity to be a MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		if (activity.isDicussGroupEnabled()) {
			discussMenu.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		readerListTitleNormalColor = getResources().getColor(
				R.color.dark_brown);
		readerListTitle = (TextView) readerListTitleLayout
				.findViewById(R.id.title);
		readerListTitle.setTextColor(readerListTitleNormalColor);
		readerListAdapter = new ItemInfoListAdapter(getActivity(),
				imageLoader, displayMetrics);
		readerList.setAdapter(readerListAdapter);

		// This single task instance serves refresh, load-more and channel switches. It is handed
		// the list view so it can update that view itself.
		loadReaderItemsTask = new LoadReaderItemsTask(getActivity(),
				readerList);

		readerList.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The same task is executed with a LoadMode here and with a ChannelItem in
				// updateContent.
				loadReaderItemsTask.execute(LoadMode.REFRESH);
			}

		});
		readerList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadReaderItemsTask.execute(LoadMode.LOADMORE);
			}
		});
	}

	public void updateContent(ChannelItem channel,
			LinkedHashSet<String> readItemIds) {
		// Read ids are set before loading so that items already read show as read when the new
		// rows arrive.
		readerListAdapter.setReadItemIds(readItemIds);
		// Bundle.getBoolean yields false for a missing key, so source site and display time stay
		// visible unless the metadata sets them.
		Bundle metaData = applicationInfoService.getMetaData();
		readerListAdapter.setHideSourceSite(metaData
				.getBoolean(AppConstants.META_QUALETO_HIDE_SOURCE_SITE));
		readerListAdapter.setHideDisplayTime(metaData
				.getBoolean(AppConstants.META_QUALETO_HIDE_DISPLAY_TIME));
		loadReaderItemsTask.execute(channel);
		readerListTitle.setText(channel.getName());

		// If the ad tab is the selected one (its layout and indicator line are visible), the view
		// returns to the list before the channel's tab state is applied.
		if (taobaoAdEnabled) {
			if (taobaoAdTitleLayout.getVisibility() == View.VISIBLE
					&& taobaoAdTitleLine.getVisibility() == View.VISIBLE) {
				// 如果当前显示的是淘宝推广页，切换回阅读列表
				showReaderList();
			}
			// The ad tab is offered only when the new channel equals ChannelItem.MAIN.
			supportTabTitle(channel.equals(ChannelItem.MAIN));
		}
	}

	/**
	 * Shows or hides the ad tab. The visible branch also forces the reader title into the selected
	 * style at the fixed tab width.
	 */
	private void supportTabTitle(boolean supported) {
		// ViewStub.inflate works once per stub, so the null check keeps the stubs from being
		// inflated again on later calls.
		if (taobaoAdTitleLayout == null) {
			// 首次使用时加载淘宝广告的tab title
			taobaoAdTitleLayout = ((ViewStub) getActivity().findViewById(
					R.id.taobao_ad_title_layout)).inflate();

			taobaoAdTitle = (TextView) taobaoAdTitleLayout
					.findViewById(R.id.title);
			taobaoAdTitle.setText(R.string.taobao_ad_page_title);
			taobaoAdTitleLine = taobaoAdTitleLayout
					.findViewById(R.id.indicator_line);

			taobaoAdTitleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click opens the page only when the ad tab is not already selected.
					if (taobaoAdTitleLine.getVisibility() != View.VISIBLE) {
						showTaobaoAdPage();
					}
				}
			});

			// top bar的两个tab中间有一条垂线分隔两个tab
			topBarTabSeparatorLine = ((ViewStub) getActivity().findViewById(
					R.id.top_bar_tab_separator_line)).inflate();
		}
		// The hide branch runs only while the ad tab is visible, so repeated calls with false
		// change nothing. For example, going from the main channel to another one hides both ad
		// views, restores the normal title color and gives the title its max width again.
		if (supported) {
			taobaoAdTitleLayout.setVisibility(View.VISIBLE);
			topBarTabSeparatorLine.setVisibility(View.VISIBLE);

			// 保证切换到主频道时选中的是阅读列表
			readerListTitle.setTextColor(tabTitleSelectedColor);
			readerListTitleLine.setVisibility(View.VISIBLE);
			readerListTitleLayout.getLayoutParams().width = tabTitleWidth;
		} else if (taobaoAdTitleLayout.getVisibility() == View.VISIBLE) {
			taobaoAdTitleLayout.setVisibility(View.GONE);
			topBarTabSeparatorLine.setVisibility(View.GONE);

			// 非主频道只保留一个title
			readerListTitle.setTextColor(readerListTitleNormalColor);
			readerListTitleLine.setVisibility(View.GONE);
			readerListTitleLayout.getLayoutParams().width = readerListTitleWidth;
		}

	}

	/**
	 * Must run after onActivityCreated, because supportTabTitle styles readerListTitle. It also
	 * needs a ChannelListFragment in MainActivity so the current channel can be read.
	 */
	public void enableTaobaoAd() {
		taobaoAdEnabled = true;
		readerListTitleLine = readerListTitleLayout
				.findViewById(R.id.indicator_line);
		readerListTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reacts only when two tabs are shown and the reader tab is not selected, that is,
				// when its indicator line is GONE.
				if (taobaoAdTitleLayout.getVisibility() == View.VISIBLE
						&& readerListTitleLine.getVisibility() == View.GONE) {
					showReaderList();
				}
			}
		});

		Resources res = getResources();
		tabTitleNormalColor = res
				.getColor(R.color.top_bar_indicator_text_color_normal);
		tabTitleSelectedColor = res
				.getColor(R.color.top_bar_indicator_text_color_selected);
		tabTitleWidth = res
				.getDimensionPixelSize(R.dimen.top_bar_tab_width);
		// The final call decides the initial tab state from the channel that is currently
		// selected.
		readerListTitleWidth = res
				.getDimensionPixelSize(R.dimen.top_bar_title_max_width);

		// 根据当前频道是否为主频道决定是否显示淘宝tab
		supportTabTitle(ChannelItem.MAIN.equals(((MainActivity) getActivity())
				.getFragment(ChannelListFragment.class).getCurrentChannel()));
	}

	@SuppressWarnings("deprecation")
	private void showReaderList() {
		taobaoAdPageView.setVisibility(View.GONE);
		readerListTitleLine.setVisibility(View.VISIBLE);

		taobaoAdTitleLine.setVisibility(View.GONE);

		readerListTitle.setTextColor(tabTitleSelectedColor);
		taobaoAdTitle.setTextColor(tabTitleNormalColor);
	}

	@SuppressWarnings("deprecation")
	private void showTaobaoAdPage() {
		// The first show inflates and configures the page and loads it with extra headers. Later
		// shows only reload the page already loaded.
		if (taobaoAdPageView == null) {
			taobaoAdPageView = (WebView) ((ViewStub) getActivity()
					.findViewById(R.id.taobao_ad_stub)).inflate();
			taobaoAdPageView.getSettings().setJavaScriptEnabled(true);
			taobaoAdPageView.setWebViewClient(new WebViewClient() {
				// One dialog per client. It is shown when a page load starts and dismissed when it
				// finishes.
				private ProgressingDialog progressingDialog = new ProgressingDialog(
						getActivity());

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link followed inside the page opens in a separate BaseWebViewActivity.
					// Returning true keeps this view on the ad page.
					BaseWebViewActivity.startFrom(ReaderListFragment.this
							.getActivity(), url,
							getString(R.string.taobao_web_view_title));
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					progressingDialog.show();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					progressingDialog.dismiss();
				}
			});
			// The extra headers come from the module config, based on the app metadata, and are
			// passed only on this first load.
			Map<String, String> extraHeaders = ((MainApplication) getActivity()
					.getApplication()).moduleConfig().getHttpExtraHeaders(
					applicationInfoService.getMetaData());
			String taobaoAdPageUrl = HttpHelper.serverUrl() + "app/mobile/auto_app/ad/taobao";
			taobaoAdPageView.loadUrl(taobaoAdPageUrl, extraHeaders);
		} else {
			taobaoAdPageView.reload();
		}

		taobaoAdPageView.setVisibility(View.VISIBLE);
		readerListTitleLine.setVisibility(View.GONE);

		taobaoAdTitleLine.setVisibility(View.VISIBLE);

		readerListTitle.setTextColor(tabTitleNormalColor);
		taobaoAdTitle.setTextColor(tabTitleSelectedColor);
	}

	/**
	 * Delegates to the adapter, so it needs onActivityCreated to have run.
	 */
	public void addReadItemId(String itemId) {
		readerListAdapter.addReadItemId(itemId);
	}

	/**
	 * Exposes the shared task, the same instance the list listeners execute.
	 */
	public LoadReaderItemsTask getLoadReaderItemsTask() {
		return loadReaderItemsTask;
	}

	@Override
	public void updateNotificationCount() {
		// Guards against the callback arriving while the fragment has no activity.
		if (getActivity() != null) {
			AppUnreadNotificationCount unreadNotificationCount = ((MainApplication) getActivity()
					.getApplication()).getUnreadNotificationCount();
			Utils.setVisibilityByCount(noticeImage, unreadNotificationCount
					.getNotificationCount());
			Utils.setVisibilityByCount(groupNoticeImage,
					unreadNotificationCount.getDiscussGroupNotificationCount());

		}
	}

	@Override
	public ArticleInfo createArticleInfo(int index) {
		// Reads the entries held by the adapter's reader module.
		List<MobileReaderItemEntry> itemEntries = readerListAdapter
				.getReaderModule().getItemEntries();
		// An index past the end yields null rather than an exception. With 10 entries, index 10
		// returns null. A negative index still throws from List.get.
		if (index >= itemEntries.size()) {
			return null;
		}
		return new ArticleInfo(itemEntries.get(index));
	}

	/**
	 * Does the same as onViewCreated does when MainActivity reports the discuss group enabled, but
	 * for enabling it later.
	 */
	public void enableDiscussGroup() {
		discussMenu.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Inflates the prompt stub inside this fragment's own view, so the view must exist.
	 */
	public void showRecommendationPrompt() {
		((ViewStub) getView().findViewById(R.id.recommendation_prompt)).inflate();
	}
	
	public void hideRecommendationPrompt() {
		View recommendationPrompt = getView().findViewById(R.id.recommendation_prompt);
		recommendationPrompt.setVisibility(View.GONE);
	}
}
