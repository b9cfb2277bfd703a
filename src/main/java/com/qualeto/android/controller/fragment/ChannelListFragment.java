/*
 * Shows the side list of reading channels and swaps the main content fragment when one is picked.
 * Loading starts only once the activity is ready and requestInitChannel has been called.
 * Categories are fetched on a one-thread executor and written to a cache file, while an async task
 * waits up to three seconds before falling back to that cache. The result is placed after four
 * fixed channels. A second request for app settings may then add the recommendation entry and turn
 * on discussion groups or ads in MainActivity. The current fragment class, and the channel when it
 * is one of three tab channels, are saved so the same screen comes back after recreation.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileSiteCategory;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

public class ChannelListFragment extends RoboListFragment implements NotificationUpdateCallback {
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onActivityCreated.
	 */
	private static final String EXTRA_CURRENT_FRAG = "currentFrag";
    private static final String EXTRA_CURRENT_CHANNEL = "currentChannel";
	
	private static final Logger logger = new Logger(ChannelListFragment.class);
	
	/**
	 * Cached tab fragments; each stays null until chosen or restored, and clickOnItem treats null
	 * as not yet added to the activity.
	 */
	private RecommendationFragment recommendationFragment;
	private NotificationTabFragment notificationFrag;
	private UpdateFragment updateFrag;
	private ChannelListAdapter channelListAdapter;
	private ProgressingDialog loadChannelsDialog;
	/**
	 * Replaced by the return value of switchFragment on every channel click.
	 */
	private Fragment currentFrag;
	/**
	 * Both flags must be true before loadChannels does anything, so whichever of onActivityCreated
	 * or requestInitChannel runs second starts the load.
	 */
	private boolean activityReady;
	private boolean requestInitChannel;
	
	/**
	 * A new executor is made on each load; onDestroy shuts down the latest one.
	 */
	private ScheduledExecutorService executorService;
	
	@InjectResource(R.string.path_reader_channels_filename) private String channelsCacheFilename;
	
	@Inject private FileHelper fileHelper;
	@Inject private HttpHelper httpHelper;
	@Inject private PreferencesHelper prefHelper;	
	@Inject private ContextToast contextToast;
	@Inject private UserService userService;
	
	@InjectView(R.id.new_fans_notification_count) private TextView newFansNotificationCount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made before any view exists, so onActivityCreated can restore its current channel and
		// getChannelListAdapter has an instance to return.
		channelListAdapter = new ChannelListAdapter(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the container's layout params are not applied to the root
		// view.
		return inflater.inflate(R.layout.fragment_channel_list, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Utils.disableOverScroll(getListView());
		
		setListAdapter(channelListAdapter);
		
	    // The reader list is shown unless a saved state names another fragment class.
	    Class<? extends Fragment> initClazz = ReaderListFragment.class;
		
		if (savedInstanceState != null) {
		    // The channel is restored only when a class was saved; it is null when the saved
		    // channel was not one of the three tab channels.
		    Class<? extends Fragment> clazz = (Class<? extends Fragment>)savedInstanceState.getSerializable(EXTRA_CURRENT_FRAG);
		    if(clazz != null) {
		        initClazz = clazz;
		        channelListAdapter.setCurrentChannel((ChannelItem)savedInstanceState.getSerializable(EXTRA_CURRENT_CHANNEL));
		    }
		}
		
		currentFrag = ((MainActivity) getActivity()).getFragment(initClazz);
		// Keeping the restored instance in its field lets a later click reuse it with added true
		// instead of asking the activity again.
		if (currentFrag.getClass() == UpdateFragment.class) {
			updateFrag = (UpdateFragment) currentFrag;
		} else if (currentFrag.getClass() == NotificationTabFragment.class) {
			notificationFrag = (NotificationTabFragment) currentFrag;
		} else if(currentFrag.getClass() == RecommendationFragment.class) {
			recommendationFragment = (RecommendationFragment) currentFrag;
		}
		
		// Set before loadChannels so the load runs here if requestInitChannel was already called.
		activityReady = true;
		loadChannels();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(EXTRA_CURRENT_FRAG, currentFrag.getClass());
		ChannelItem currentChannel = channelListAdapter.getCurrentChannel();
		// Any other channel leaves the key absent, so the restored current channel is null and
		// selectChannel later falls back to MAIN.
		if(currentChannel == ChannelItem.UPDATE || currentChannel == ChannelItem.NOTIFICATION || currentChannel == ChannelItem.RECOMMENDATION) {
			outState.putSerializable(EXTRA_CURRENT_CHANNEL, channelListAdapter.getCurrentChannel());
		}

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Each call after the activity is ready starts a fresh load with a new executor and progress
	 * dialog.
	 */
	public void requestInitChannel() {
		requestInitChannel = true;
		loadChannels();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row's tag holds its ChannelItem; a null tag is ignored by clickOnItem.
		clickOnItem((ChannelItem) v.getTag());
	}
	
	public void clickOnItem(ChannelItem channel) {
		clickOnItem(channel, 0);
	}
	
	/**
	 * The notification channel needs a login and opens the login screen instead. Here added is
	 * false only when a tab fragment was just fetched from the activity; reader channels always
	 * ask getFragment and pass true. The delay goes straight to switchFragment.
	 */
	public void clickOnItem(ChannelItem channel, int delay) {
		if(channel != null) {
		    if(ChannelItem.NOTIFICATION.equals(channel) && !userService.isLoggedIn()) {
		        LoginActivity.startFrom(getActivity());
		    } else {
		        boolean added = true;
	            Fragment newFrag;
	            if (channel.equals(ChannelItem.UPDATE)) {
	                if (updateFrag == null) {
	                    added = false;
	                    updateFrag = ((MainActivity) getActivity()).getFragment(UpdateFragment.class);
	                }
	                newFrag = updateFrag;
	            } else if (channel.equals(ChannelItem.NOTIFICATION)) {
	                if (notificationFrag == null) {
	                    added = false;
	                    notificationFrag = ((MainActivity) getActivity()).getFragment(NotificationTabFragment.class);
	                }
	                newFrag = notificationFrag;
	            } else if (channel.equals(ChannelItem.RECOMMENDATION)) {
	                if (recommendationFragment == null) {
	                    added = false;
	                    recommendationFragment = ((MainActivity) getActivity()).getFragment(RecommendationFragment.class);
	                }
	                newFrag = recommendationFragment;
	            } else {
	                newFrag = ((MainActivity) getActivity()).getFragment(ReaderListFragment.class);
	            }

	            // switchFragment decides what is shown, and its result becomes the current
	            // fragment.
	            currentFrag = ((MainActivity) getActivity()).switchFragment(currentFrag, newFrag, channel, added, delay);
		    }

		}
	}
	
	@Override
	public void updateNotificationCount() {
		// Guards callbacks that arrive while the fragment is detached.
		if (getActivity() != null) {
			AppUnreadNotificationCount unreadNotificationCount = ((MainApplication)getActivity().getApplication()).getUnreadNotificationCount();
			// The follow count goes to the header badge and the total unread count to the adapter.
			Utils.setViewNum(newFansNotificationCount, unreadNotificationCount.getNumFollowNotification());
			channelListAdapter.setNotificationCount(unreadNotificationCount.getUnreadNotificationCount());
		}
	}
	
	public ChannelListAdapter getChannelListAdapter() {
		return channelListAdapter;
	}
	
	public Fragment getCurrentFrag() {
		return currentFrag;
	}
	
	private void loadChannels() {
		if (activityReady && requestInitChannel) {
			executorService = Executors.newScheduledThreadPool(1);
			final Future<List<ChannelItem>> futureTask = executorService.submit(new Callable<List<ChannelItem>>() {
				@Override
				public List<ChannelItem> call() throws Exception {
				    // Stays null when the server rejects authentication, after the user is marked
				    // invalid and sent to log in again.
				    List<ChannelItem> channels = null;
					try {
                        List<MobileSiteCategory> categories = httpHelper.get("auto/site/categories", Collections.<String, Object> emptyMap(),
                                new TypeReference<ArrayList<MobileSiteCategory>>() {
                                }, "categories");
                        channels = new ArrayList<ChannelItem>();
                        for (MobileSiteCategory category : categories) {
                            channels.add(new ChannelItem(category));
                        }
                        // The fresh list is cached so later loads can fall back to it.
                        fileHelper.write(channels, channelsCacheFilename, false);
					} catch(HttpHelper.AuthenticationException e) {
					    userService.markUserInfoInvalid();
					    Utils.reLogin(getActivity());
					}catch (IOException e) {
						logger.w("Fallback to get channels from file cache.", e);
						// Wrapping the IOException makes futureTask.get throw ExecutionException,
						// which the waiting task treats as a failed request.
						throw new ExecutionException(e);
					}
					return channels;
				}
			});
			
			final SafeAsyncTask<List<ChannelItem>> asyncTask = new SafeAsyncTask<List<ChannelItem>>() {
				@Override
	            protected void onPreExecute() throws Exception {					
					// Shown before the wait begins so the user sees progress during the up to
					// three second block.
					loadChannelsDialog = new ProgressingDialog(getActivity(), R.string.loading_channels);
					loadChannelsDialog.show();
	            }
	            
            	@Override
            	public List<ChannelItem> call() {
        			boolean isRequestCanceled = false;
        			List<ChannelItem> channels = null;
        			try {
        				// Interrupt and execution failure mark the request as cancelled; a timeout
        				// does not, because the request may still finish.
        				channels = futureTask.get(3000L, TimeUnit.MILLISECONDS);
        			} catch (InterruptedException e) {
        				isRequestCanceled = true;
        				logger.w(e);
        			} catch (ExecutionException e) {
        				isRequestCanceled = true;
        				logger.w(e);
        			} catch (TimeoutException e) {
        				logger.w(e);
        			} 
        			
        			// Example: a timeout after 3 s with an empty cache blocks on futureTask.get
        			// with no limit until the request ends. With a non-empty cache the cached list
        			// is used, though the running request still rewrites the cache.
        			if (channels == null) {
        				channels = readCachedChannels();
        				if (!isRequestCanceled && channels.isEmpty()) {
        					try {
        						channels = futureTask.get();
        					} catch (InterruptedException e) {
        						logger.w(e);
        					} catch (ExecutionException e) {
        						logger.w(e);
        					}
        				}
        			}
        			return channels;
            	}
            	
	            @Override
                protected void onSuccess(List<ChannelItem> result) throws Exception {
	            	if (getActivity() != null) {
		            	// Null means neither the network nor the cache gave channels; the toast is
		            	// shown but the fixed channels are still loaded.
		            	if (result == null) {
		            		contextToast.show(R.string.get_channels_error, Toast.LENGTH_SHORT);
		            	}
		            	updateChannels(result);
	            	}
	            }
	            
	            @Override
                protected void onFinally() throws RuntimeException {
					// Runs after success or failure, so the dialog never stays up.
					loadChannelsDialog.dismiss();
	            }
			};
			asyncTask.execute();
		}
	}
	
	private List<ChannelItem> readCachedChannels() {
		List<ChannelItem> channles;
		try {
			channles = fileHelper.read(channelsCacheFilename, new TypeReference<ArrayList<ChannelItem>>() {});
		} catch (JacksonMapper.JacksonException e) {
			// Jackson failures are rethrown unchecked, so they end the loading task instead of
			// yielding an empty list.
			throw new RuntimeException(e);
		}
		return channles;
	}
	
	private void updateChannels(List<ChannelItem> result) {
		List<ChannelItem> channels = new ArrayList<ChannelItem>();
		// These four fixed entries always come first, whatever the server returned.
		channels.add(ChannelItem.MAIN);
		channels.add(ChannelItem.TODAY_HOT);
		channels.add(ChannelItem.UPDATE);
		channels.add(ChannelItem.NOTIFICATION);
		if (!Utils.isEmpty(result)) {
			// A null entry separates the fixed channels from the fetched categories and is added
			// only when there are categories.
			channels.add(null);
			channels.addAll(result);
		}
		
		channelListAdapter.setChannels(channels);
		
		// Selection runs after the adapter is filled so the chosen channel is in the list.
		selectChannel();

		new RoboAsyncTask<JsonNode>(getActivity()) {
		    
		    private static final String FIELD_SHOW_PROMOTION = "showPromotion";
            private static final String FIELD_DISCUSS_GROUP_ENABLED = "discussGroupEnabled";
            private static final String FIELD_TAOBAO_AD_ENABLED = "taobaoAdEnabled";

            @Override
		    public JsonNode call() throws Exception {
		        // Asks only for the three named settings fields.
		        return httpHelper.get("auto_app/settings", Collections.<String, Object>emptyMap(),
		                Arrays.asList(FIELD_SHOW_PROMOTION, FIELD_DISCUSS_GROUP_ENABLED, FIELD_TAOBAO_AD_ENABLED));
		    }
		    
		    @Override
		    protected void onSuccess(JsonNode jsonNode) throws Exception {
		        if(jsonNode.get(FIELD_SHOW_PROMOTION).asBoolean()) {
		            // Index 4 puts it right after the four fixed entries and before the null
		            // separator.
		            channelListAdapter.add(4, ChannelItem.RECOMMENDATION);
		            if(getActivity() != null && prefHelper.get(Boolean.class, R.id.show_recommendation_prompt, true)) {
		                ((MainActivity) getActivity()).showRecommendationPrompt();
		            }
                }
		        
		        Boolean discussEnabled = jsonNode.get(FIELD_DISCUSS_GROUP_ENABLED).asBoolean();
		        // Saved so onException can use the last known value when the settings request
		        // fails.
		        prefHelper.save(discussEnabled, R.id.discuss_enabled);
		        if(getActivity() != null && discussEnabled) {
		            ((MainActivity) getActivity()).enableDiscussGroup();
		        }
		        
		        Boolean taobaoAdEnabled = jsonNode.get(FIELD_TAOBAO_AD_ENABLED).asBoolean();
		        prefHelper.save(taobaoAdEnabled, R.id.taobao_ad_enabled);
                if (getActivity() != null && taobaoAdEnabled) {
                    ((MainActivity) getActivity()).enableTaobaoAd();
                }
		    }
		    
		    @Override
		    protected void onException(Exception e) throws RuntimeException {
		        // On failure the last saved flags are used, with false when none was ever saved.
		        if(getActivity() != null && prefHelper.get(Boolean.class, R.id.discuss_enabled, false)) {
                    ((MainActivity) getActivity()).enableDiscussGroup();
                }
		        
		        if (getActivity() != null && prefHelper.get(Boolean.class, R.id.taobao_ad_enabled, false)) {
		            ((MainActivity) getActivity()).enableTaobaoAd();
		        }
		        
		        // Network errors are expected offline and are not logged as errors.
		        if(!(e instanceof HttpHelper.NetworkErrorException)) {
		            logger.e(e);
		        }
		    }
		}.execute();
	}
	
	public void selectChannel() {
	    // An empty notification type opens the notification channel, any other one the main channel.
        String notificationType = ((MainActivity)getActivity()).getNotificationType();
        // Clicks only when nothing is selected yet or the activity was opened with a notification
        // type.
        if(channelListAdapter.getCurrentChannel() == null || notificationType != null) {
            clickOnItem("".equals(notificationType) ? ChannelItem.NOTIFICATION : ChannelItem.MAIN);
        }
	}

    public ChannelItem getCurrentChannel() {
        return channelListAdapter.getCurrentChannel();
    }
    
    @Override
    public void onDestroy() {
        // shutdown stops new tasks but lets a running category request finish.
        if(executorService != null) {
            executorService.shutdown();
        }
        if(loadChannelsDialog != null && loadChannelsDialog.isShowing()) {
            loadChannelsDialog.dismiss();
        }
        super.onDestroy();
    }
}
