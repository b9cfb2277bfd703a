/*
 * Hosts the main reading screen as a sliding-menu activity: the left menu holds the channel list,
 * the center content frame shows the active channel's fragment, and a right menu holds discussion
 * groups. onCreate may first launch the cover screen, then authenticates if needed before init
 * runs. init loads the per-channel read-item ids, registers the unread-count and network receivers
 * and starts the notification service. Fragments are reached through getFragment, which keeps one
 * instance per class in activeFragments, so menu clicks, channel switches and result handlers all
 * act on the same fragment objects. Read ids gathered while browsing are written back by
 * SaveReadItemIdsTask in onDestroy.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.google.inject.Inject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.TrackedRoboSlidingFragmentActivity;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.controller.fragment.ArticleInfoCreator;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.DiscussGroupFragment;
import com.qualeto.android.controller.fragment.NotificationTabFragment;
import com.qualeto.android.controller.fragment.NotificationUpdateCallback;
import com.qualeto.android.controller.fragment.PrivateMsgFragment;
import com.qualeto.android.controller.fragment.ReaderListFragment;
import com.qualeto.android.controller.fragment.UpdateFragment;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.FlushViewRecordsTask;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.SaveReadItemIdsTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ThreadType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.receiver.NetworkStateChangeReceiver;
import com.qualeto.android.service.UnreadNotificationService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectResource;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.SafeAsyncTask;

public class MainActivity extends TrackedRoboSlidingFragmentActivity implements
		DataChangeListener {
	private static final Logger logger = new Logger(MainActivity.class);

	@Inject
	private UserService userService;
	@Inject
	private ArticlePageFactory articlePageFactory;
	@Inject
	private AuthenticateTask authenticateTask;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	@Inject
	private ActivityService activityService;
	@Inject
	private UnreadNotificationService notificationService;
	@Inject
	private ContextToast contextToast;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private NetworkStateChangeReceiver networkReceiver;
	@Inject
	private ApplicationInfoService applicationInfoService;

	/**
	 * Holds at most one fragment per class and is filled lazily by getFragment. It stays null when
	 * onCreate returns early, which is why onDestroy checks it before clearing.
	 */
	private Map<Class<? extends Fragment>, Fragment> activeFragments;

	@InjectResource(R.string.unread_notification_count_received_action)
	private String unreadNotificationCountReceivedAction;

	/**
	 * Set when an article is started and cleared only when that article returns RESULT_OK, so
	 * viewFullArticle ignores further taps while one is open.
	 */
	private boolean showingArticle;
	
	/**
	 * Read item ids keyed by channel name, each set in insertion order. It is null until a load
	 * from the read-ids file finishes, and it is saved in onDestroy.
	 */
	private Map<String, LinkedHashSet<String>> readIds;

	/**
	 * Time of the back press that last showed the exit toast; a second press within 2000 ms clears
	 * the activity stack.
	 */
	private long lastBackInMillis;

	/**
	 * True when the extras or the saved state ask to bypass the cover screen.
	 */
	private boolean skipCover;
	/**
	 * Login state at the last check; onResume compares it with the current state to detect a login
	 * or logout made in another screen.
	 */
	private boolean isPreviousLogin;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Lets onDestroy unregister the receivers only when init registered them.
	 */
	private boolean receiverRegistered;
	private boolean dicussGroupEnabled;
	private String notificationType;

	private UnreadNotificationReceiver unreadNotificationReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the flags from the bundle that Utils.getExtras returns for the saved state and
		// this activity.
		Bundle bundle = Utils.getExtras(savedInstanceState, this);
		if (bundle != null) {
			skipCover = bundle.getBoolean(AppConstants.EXTRA_SKIP_COVER);
			notificationType = bundle
					.getString(Constants.EXTRA_NOTIFICATION_TYPE);
		}

		boolean authenticated = userService.checkAuthentication();

		// If the cover is shown and the user is not authenticated, this activity finishes at once
		// and the cover screen carries on. If the user is authenticated, the cover is shown on
		// top, and its RESULT_OK makes onActivityResult finish this activity.
		if (!skipCover) {
			Intent intent = new Intent(this, CoverActivity.class);
			intent.putExtra("authenticated", authenticated);
			// Request codes are cast to short both here and in the case labels of
			// onActivityResult, so the two values match.
			startActivityForResult(intent, (short) R.id.request_code_cover_activity);

			if (!authenticated) {
				finish();
				return;
			}
		}
		isPreviousLogin = userService.isLoggedIn();

		activityService.add(this, false);
		activeFragments = new HashMap<Class<? extends Fragment>, Fragment>();
		setUpSlidingMenu();

		// init runs only after authentication succeeds, and a failure finishes the activity, so
		// receivers and tasks start only for an authenticated user.
		if (!authenticated) {
			authenticateTask.execute(this, new AuthenticateTask.LoadCallback() {
				@Override
				protected void onSuccess() {
					init();
				}

				@Override
				protected void onException() {
					finish();
				}
			});
		} else {
			init();
		}
	}

	/**
	 * Builds all three panes in one transaction: the channel list behind, the reader list above
	 * and the discussion groups as the secondary menu. replaceFragment skips fragments the
	 * fragment manager has already restored. The mode starts as LEFT, so the right menu can't be
	 * reached until enableDiscussGroup switches it to LEFT_RIGHT.
	 */
	private void setUpSlidingMenu() {
		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		replaceFragment(R.id.menu_frame, ChannelListFragment.class, ft);
		// set the Above View
		setContentView(R.layout.content_frame);
		replaceFragment(R.id.content_frame, ReaderListFragment.class, ft);

		// set the secondary Behind View
		SlidingMenu sm = getSlidingMenu();
		sm.setSecondaryMenu(R.layout.menu_frame_two);
		replaceFragment(R.id.menu_frame_two, DiscussGroupFragment.class, ft);
		ft.commit();

		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setMode(SlidingMenu.LEFT);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Always stores true, so a recreated activity does not show the cover again. The
		// notification type is kept so that getNotificationType still answers after recreation.
		outState.putBoolean(AppConstants.EXTRA_SKIP_COVER, true);
		outState.putString(Constants.EXTRA_NOTIFICATION_TYPE,
				notificationType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		notificationType = intent
				.getStringExtra(Constants.EXTRA_NOTIFICATION_TYPE);
		// readIds is set only once a read-id load has finished, so the channel is reselected only
		// after startup loading. After this, getNotificationType returns the new intent's type.
		if (readIds != null) {
			getFragment(ChannelListFragment.class).selectChannel();
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		final ChannelListFragment channelListFrag = getFragment(ChannelListFragment.class);

		ChannelListAdapter adapter = channelListFrag.getChannelListAdapter();
		// Selects MAIN when channels exist but none is current yet, as on the first resume after
		// the channel list has loaded.
		if (adapter != null && adapter.getCurrentChannel() == null
				&& adapter.getCount() > 0) {
			channelListFrag.clickOnItem(ChannelItem.MAIN);
		}

		// On a login or logout since the last check, this reloads the read ids on a plain thread,
		// where a read error keeps the previous map. It then flushes view records, fetches the
		// push configuration again and refreshes the discussion groups. On logout it also
		// refreshes notification counts through onDataChanged.
		if (isPreviousLogin != userService.isLoggedIn()) {
			new Thread() {
				@Override
				public void run() {
					try {
						readIds = fileHelper
								.read(
										getString(R.string.path_article_read_ids_filename),
										new TypeReference<Map<String, LinkedHashSet<String>>>() {
										});
					} catch (JacksonMapper.JacksonException e) {
						logger.w("Read readIds error", e);
					}
				}
			}.start();

			new FlushViewRecordsTask(this).execute();
			new GetPushConfTask(this).execute();
			
			if (userService.isLoggedIn()){
				getFragment(DiscussGroupFragment.class)
						.updateDiscussGroupInfos();
			} else {
				onDataChanged();
				// My-group data is reset only when the discuss_enabled preference is true; it
				// defaults to false.
				if(prefHelper.get(Boolean.class, R.id.discuss_enabled, false)){
					getFragment(DiscussGroupFragment.class).resetMyDiscussGroupInfos();
				}
			}
			
			isPreviousLogin = userService.isLoggedIn();
		}
		super.onResume();
	}

	private void init() {
		// Loads the read ids off the main thread and starts from an empty map on any failure.
		// onFinally asks the channel list to initialize only after readIds has been set either
		// way, because updateChannel looks channels up in it.
		new SafeAsyncTask<Void>() {
			@Override
			public Void call() throws Exception {
				readIds = fileHelper
						.read(
								getString(R.string.path_article_read_ids_filename),
								new TypeReference<Map<String, LinkedHashSet<String>>>() {
								});
				return null;
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				readIds = new HashMap<String, LinkedHashSet<String>>();
				logger.w("Read readIds error", e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				getFragment(ChannelListFragment.class).requestInitChannel();
			}
		}.execute();
		new FlushViewRecordsTask(this).execute();
		articlePageFactory.prepare();
		new GetPushConfTask(this).execute();

		// Registers the unread-count receiver with the local broadcast manager and the network
		// receiver for connectivity changes. receiverRegistered records this so that onDestroy
		// undoes both.
		unreadNotificationReceiver = new UnreadNotificationReceiver();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(unreadNotificationReceiver,
				new IntentFilter(unreadNotificationCountReceivedAction));

		registerReceiver(networkReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		receiverRegistered = true;

		notificationService.start();
	}

	/**
	 * Switches the sliding menu to LEFT_RIGHT so the discussion menu can be opened, then tells
	 * each fragment that shows the discussion entry to enable it.
	 */
	public void enableDiscussGroup() {
		dicussGroupEnabled = true;
		getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		getFragment(ReaderListFragment.class).enableDiscussGroup();
		getFragment(UpdateFragment.class).enableDiscussGroup();
		getFragment(NotificationTabFragment.class).enableDiscussGroup();
		getFragment(DiscussGroupFragment.class).updateDiscussGroupInfos();
	}

	public boolean isDicussGroupEnabled(){
		return dicussGroupEnabled;
	}
	
	public void enableTaobaoAd() {
		getFragment(ReaderListFragment.class).enableTaobaoAd();
	}

	/**
	 * Returns the fragment to treat as current. If the channel is already current, it only closes
	 * the menu and returns oldFrag. Otherwise it hides oldFrag, then either shows newFrag if it is
	 * already added or adds the cached instance to content_frame under its simple class name. It
	 * then updates the channel and closes the menu either at once or after delay. When oldFrag
	 * equals newFrag, no transaction runs but the channel still updates.
	 */
	public Fragment switchFragment(Fragment oldFrag, Fragment newFrag,
			ChannelItem channel, boolean added, int delay) {
		if (channel.equals(getFragment(ChannelListFragment.class)
				.getCurrentChannel())) {
			hideMenu();
		} else {
			if (oldFrag != newFrag) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.hide(oldFrag);
				if (added) {
					ft.show(newFrag);
				} else {
					// Adds the instance that getFragment holds, so later lookups by class return
					// the fragment that is actually attached.
					Fragment fragment = getFragment(newFrag.getClass());
					if (!fragment.isAdded()) {
						ft.add(R.id.content_frame, fragment, newFrag.getClass()
								.getSimpleName());
					}
				}
				ft.commit();
			}
			updateChannel(channel);
			if (delay == 0) {
				showContent();
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showContent();
					}
				}, delay);
			}
			oldFrag = newFrag;
		}
		return oldFrag;
	}

	/**
	 * Returns true only when a menu was showing and is now closing; the back-key handler uses this
	 * to use up a press.
	 */
	public boolean hideMenu() {
		boolean hidden = false;
		if (getSlidingMenu().isMenuShowing()) {
			showContent();
			hidden = true;
		}
		return hidden;
	}

	private void updateChannel(ChannelItem channel) {
		ChannelListAdapter adapter = getFragment(ChannelListFragment.class)
				.getChannelListAdapter();
		adapter.setCurrentChannel(channel);

		// The notification, update and recommendation channels have no read-id set. Every other
		// channel gets one, created and stored in readIds on its first visit, and the reader list
		// receives that same set object, so its changes are saved in onDestroy.
		if (!ChannelItem.NOTIFICATION.equals(channel)
				&& !ChannelItem.UPDATE.equals(channel)
				&& !ChannelItem.RECOMMENDATION.equals(channel)) {
			LinkedHashSet<String> channelReadIds = readIds
					.get(channel.getName());
			if (channelReadIds == null) {
				channelReadIds = new LinkedHashSet<String>();
				readIds.put(channel.getName(), channelReadIds);
			}

			getFragment(ReaderListFragment.class).updateContent(channel,
					channelReadIds);
		}
	}

	public void clickOnMenu(View view) {
		// Opens or closes the primary menu.
		toggle();
	}

	public void clickOnDiscussGroup(View view) {
		showSecondaryMenu();
	}
	
	public void clickOnMyDiscussThreads(View view) {
		// Each of these actions goes ahead only when Utils.verifyLogin accepts the current login
		// state.
		if (Utils.verifyLogin(this, userService.isLoggedIn())) {
			MyDiscussThreadsActivity.startFrom(
					getFragment(DiscussGroupFragment.class), ThreadType.MY_THREAD);
		}
	}
	
	public void clickOnMyDiscussReplies(View view) {
		if (Utils.verifyLogin(this, userService.isLoggedIn())) {
			MyDiscussThreadsActivity.startFrom(
					getFragment(DiscussGroupFragment.class), ThreadType.REPLIED_THREAD);
		}
	}
	
	public void clickOnMyDiscussGroups(View view) {
		if (Utils.verifyLogin(this, userService.isLoggedIn())) {
			getFragment(DiscussGroupFragment.class).startActivityForResult(new Intent(this, MyDiscussGroupActivity.class), 0);
		}
	}

	public void clickOnUpdateType(View view) {
		getFragment(UpdateFragment.class).showUpdateTypePopup();
	}

	public void clickOnMine(View view) {
		if (Utils.verifyLogin(this, userService.isLoggedIn())) {
			UserActivity.startFrom(this,
					userService.getLoginUserInfo().getUser().getScreenName());
		}
	}

	public void clickOnSettings(View view) {
		startActivityForResult(new Intent(this, SettingsActivity.class),
				(short) R.id.request_code_settings_activity);
	}

	public void showArticleFromNotification(View view) {
		// The view's tag must hold the MobileItem to open.
		startActivity(ArticleActivity.createDefaultIntent(this,
				new ArticleInfo((MobileItem) view.getTag())));
	}

	public void showReceiverSelectionPage(View view) {
		Intent intent = new Intent(this, PrivateMsgReceiverListActivity.class);
		startActivityForResult(intent, (short) R.id.request_code_private_message_fragment);
	}

	/**
	 * Uses up every back-key event and acts only on ACTION_UP. It first closes an open menu.
	 * Otherwise, a press within 2000 ms of the last toast clears the activity stack, and a later
	 * press records its time and shows the exit toast. For example, presses at 0 and 1500 ms exit,
	 * while presses at 0 and 2500 ms just show the toast again. Other keys go to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (!hideMenu()) {
					if (lastBackInMillis + 2000L > System
							.currentTimeMillis()) {
						activityService.clearActivityStack();
					} else {
						lastBackInMillis = System.currentTimeMillis();
						contextToast.show(R.string.exit_msg,
								Toast.LENGTH_SHORT);
					}
				}
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; the cover screen's result finishes this activity.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case (short) R.id.request_code_cover_activity:
				finish();
				break;
			// If the article comes back with FLAG_READ_ARTICLE set, its itemId goes both to the
			// reader list and to the current channel's read-id set, which is created if the
			// channel has none yet.
			case (short) R.id.request_code_article_activity:
				showingArticle = false;
				if (Utils.isBitOn(data.getFlags(),
						BaseArticleActivity.FLAG_READ_ARTICLE)) {
					String itemId = data
							.getStringExtra("itemId");
					getFragment(ReaderListFragment.class).addReadItemId(itemId);

					ChannelItem currentChannel = getFragment(
							ChannelListFragment.class).getCurrentChannel();
					if (currentChannel != null) {
						LinkedHashSet<String> channelReadIds = readIds
								.get(currentChannel.getName());
						if (channelReadIds == null) {
							channelReadIds = new LinkedHashSet<String>();
							readIds.put(currentChannel.getName(),
									channelReadIds);
						}
						channelReadIds.add(itemId);
					}
				}
				break;
			// After settings, leaves the update or notification channel for MAIN.
			case (short) R.id.request_code_settings_activity:
				ChannelListFragment channelListFrag = getFragment(ChannelListFragment.class);
				ChannelItem channel = channelListFrag.getCurrentChannel();
				if (ChannelItem.UPDATE.equals(channel) || ChannelItem.NOTIFICATION.equals(channel)) {
					channelListFrag.clickOnItem(ChannelItem.MAIN);
				}
				break;
			case (short) R.id.request_code_private_message_fragment:
				// The notification tab's current fragment is cast to PrivateMsgFragment so its
				// chat list refreshes after a receiver has been chosen.
				PrivateMsgFragment msgFrag = (PrivateMsgFragment) getFragment(NotificationTabFragment.class).getCurrentFragment();
				msgFrag.updateChatInfoList();
				break;
			case (short) R.id.request_code_user_activity:
				onDataChanged();
			}
		}
	}

	/**
	 * Returns the live map rather than a copy; changes made by callers are saved in onDestroy.
	 */
	public Map<String, LinkedHashSet<String>> getArticleReadIds() {
		return readIds;
	}

	/**
	 * Refreshes notification counts on each unread-count broadcast, but only while a user is
	 * logged in.
	 */
	private class UnreadNotificationReceiver extends RoboBroadcastReceiver {
		@Override
		protected void handleReceive(Context context, Intent intent) {
			if (userService.isLoggedIn()){
				onDataChanged();
			}
		}
	}

	/**
	 * Calls updateNotificationCount on every cached fragment, casting each one, so every fragment
	 * in activeFragments must implement NotificationUpdateCallback.
	 */
	@Override
	public void onDataChanged() {
		for (Fragment frag : activeFragments.values()) {
			((NotificationUpdateCallback) frag).updateNotificationCount();
		}
	}

	/**
	 * Queues a replace only for a fragment not yet added, and tags it with its simple class name
	 * so getFragment can find it after recreation.
	 */
	private <T extends Fragment> void replaceFragment(int containerViewId,
			Class<T> fragmentClazz, FragmentTransaction ft) {
		T frag = getFragment(fragmentClazz);
		if (!frag.isAdded()) {
			ft.replace(containerViewId, frag, fragmentClazz.getSimpleName());
		}
	}

	/**
	 * Looks first in the cache, then in the fragment manager by its simple class name, and last
	 * creates a new instance through the no-argument constructor. A fragment that is found or
	 * created is cached, so each class maps to one instance. Reflection failures are rethrown as
	 * RuntimeException, and a new fragment is not attached to any container here.
	 */
	public <T extends Fragment> T getFragment(Class<T> clazz) {
		@SuppressWarnings("unchecked")
		T frag = (T) activeFragments.get(clazz);
		if (frag == null) {
			frag = (T) getSupportFragmentManager().findFragmentByTag(
					clazz.getSimpleName());
			if (frag != null) {
				activeFragments.put(clazz, frag);
			} else {
				try {
					frag = clazz.newInstance();
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				}
				activeFragments.put(clazz, frag);
			}
		}
		return frag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Logs out and cleans up when the stored user info is invalid.
		if (userService.isUserInfoInvalid()) {
			userService.logoutAndClean();
		}
		if (receiverRegistered) {
			broadcastManager.unregisterReceiver(unreadNotificationReceiver);
			unregisterReceiver(networkReceiver);
			receiverRegistered = false;
		}
		if (activeFragments != null) {
			activeFragments.clear();
		}

		articlePageFactory.destroy();
		loadUserDetailInfoTask.clearCache();

		// Saves the read ids in the background with the application context, since this activity
		// is being destroyed.
		new SaveReadItemIdsTask(getApplicationContext(), fileHelper)
				.execute(readIds);

		// Asks AQuery to clean its file cache in the background with these two size limits.
		AQUtility.cleanCacheAsync(this, 30 * 1000 * 1000,
				20 * 1000 * 1000);
	}

	/**
	 * The tapped view's tag holds the item index within the current channel fragment, which must
	 * implement ArticleInfoCreator. A null result means the list data changed before the views
	 * were redrawn, so nothing opens. Otherwise it applies the hide-time and hide-source meta-data
	 * flags, preloads the page through articlePageFactory and starts ArticleActivity for a result,
	 * passing the index.
	 */
	public void viewFullArticle(View view) {
		if (!showingArticle) {
			Fragment frag = getFragment(ChannelListFragment.class)
					.getCurrentFrag();
			int index = (Integer) view.getTag();
			ArticleInfo articleInfo = ((ArticleInfoCreator) frag)
					.createArticleInfo(index);
			if (articleInfo == null) {
				logger
						.w("ItemInfoListBaseAdapter data updated but list views have not been refreshed.");
			} else {
				articleInfo
						.setHideDisplayTime(applicationInfoService.getMetaData()
								.getBoolean(AppConstants.META_QUALETO_HIDE_DISPLAY_TIME));
				articleInfo
						.setHideSourceSite(applicationInfoService.getMetaData()
								.getBoolean(AppConstants.META_QUALETO_HIDE_SOURCE_SITE));
				articlePageFactory.get().load(articleInfo);
				Intent intent = ArticleActivity.createDefaultIntent(
						activityService.getRootActivity(), articleInfo);
				intent.putExtra("index", index);
				startActivityForResult(intent, (short) R.id.request_code_article_activity);
				showingArticle = true;
			}
		}
	}

	/**
	 * Starts the main screen without the cover, clearing any activities above an existing instance
	 * in the task.
	 */
	public static void startFrom(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(AppConstants.EXTRA_SKIP_COVER, true);
		context.startActivity(intent);
	}

	public void clickOnUser(View view) {
		// A view without a screen-name tag does nothing.
		String userScreenname = (String) view.getTag();
		if (userScreenname != null) {
			UserActivity.startFrom(this, userScreenname);
		}
	}

	public void clickOnComment(View view) {
		// The current channel fragment must implement CommentHandlerCreator.
		Fragment frag = getFragment(ChannelListFragment.class).getCurrentFrag();
		((CommentHandlerCreator) frag).clickOnComment(view);
	}

	/**
	 * Opens the menu, scrolls the channel list to the top and selects the recommendation channel
	 * with 1000 passed to clickOnItem. It then stores false under show_recommendation_prompt and
	 * hides the prompt.
	 */
	public void clickOnRecommendationPrompt(View view) {
		showMenu();
		ChannelListFragment channelListFrag = getFragment(ChannelListFragment.class);
		channelListFrag.getListView().setSelection(0);
		channelListFrag.clickOnItem(ChannelItem.RECOMMENDATION,
				1000);
		prefHelper.save(false, R.id.show_recommendation_prompt);
		getFragment(ReaderListFragment.class).hideRecommendationPrompt();
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void showRecommendationPrompt() {
		getFragment(ReaderListFragment.class).showRecommendationPrompt();
	}
	
}
