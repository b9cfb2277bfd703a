package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ReusableFragmentTabHost;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.activity.CommentHandlerCreator;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.OnTabReselectedListener;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class NotificationTabFragment extends RoboFragment implements CommentHandlerCreator, NotificationUpdateCallback {
    @InjectView(R.id.notice)
    private ImageView noticeImage;
    @InjectView(R.id.group_notice)
    private ImageView groupNoticeImage;
    @InjectView(R.id.discuss_menu)
    private ImageView discussMenu;
    @InjectResource(R.string.notification)
    private String notification;
    @InjectResource(R.string.private_msg)
    private String privateMsg;
    private ReusableFragmentTabHost tabHost;
    private View leftIndicatorView;
    private View leftIndicatorLineView;
    private View rightIndicatorView;
    private View rightIndicatorLineView;
    private TextView numUnreadNotificationView;
    private TextView numUnreadMsgView;
    private CommentHandler commentHandler;
    @Inject
    private UserService userService;
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;
    private boolean viewCreated;
    @Inject
    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, null);

        tabHost = (ReusableFragmentTabHost) view.findViewById(android.R.id.tabhost);
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        leftIndicatorView = inflater.inflate(R.layout.top_bar_tab_indicator_left, tabHost.getTabWidget(), false);
        leftIndicatorLineView = leftIndicatorView.findViewById(R.id.indicator_line);
        leftIndicatorLineView.setVisibility(View.VISIBLE);
        numUnreadNotificationView = (TextView) view.findViewById(R.id.unread_notification_count);
        createTab(notification, leftIndicatorView, NotificationAggregateFragment.class);

        rightIndicatorView = inflater.inflate(R.layout.top_bar_tab_indicator_right, tabHost.getTabWidget(), false);
        rightIndicatorLineView = rightIndicatorView.findViewById(R.id.indicator_line);
        numUnreadMsgView = (TextView) view.findViewById(R.id.unread_msg_count);
        createTab(privateMsg, rightIndicatorView, PrivateMsgFragment.class);
        tabHost.getTabWidget().setGravity(Gravity.CENTER_HORIZONTAL);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals(notification)) {
                    leftIndicatorLineView.setVisibility(View.VISIBLE);
                    rightIndicatorLineView.setVisibility(View.INVISIBLE);
                } else {
                    leftIndicatorLineView.setVisibility(View.INVISIBLE);
                    rightIndicatorLineView.setVisibility(View.VISIBLE);
                }
            }
        });

        tabHost.setOnTabReselectedListener(new OnTabReselectedListener() {

            @Override
            public void onTabReselected(int index) {
                if (getActivity() != null) {
                    AppUnreadNotificationCount unreadNotificationCount =
                            ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount();
                    if (index == 0) {
                        if (unreadNotificationCount.getNumNotification() > 0) {
                            ((NotificationAggregateFragment) getCurrentFragment()).refreshNotificationList();
                        }
                    } else if (index == 1) {
                        if (unreadNotificationCount.getNumMsg() > 0) {
                            ((PrivateMsgFragment) getCurrentFragment()).updateChatInfoList();
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        if (((MainActivity) getActivity()).isDicussGroupEnabled()) {
            discussMenu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            AppUnreadNotificationCount unreadNotificationCount = ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount();
            Utils.setViewNum(numUnreadNotificationView, unreadNotificationCount.getNumNotification());
            Utils.setViewNum(numUnreadMsgView, unreadNotificationCount.getNumMsg());
            Utils.setVisibilityByCount(groupNoticeImage, unreadNotificationCount.getDiscussGroupNotificationCount());
            if (unreadNotificationCount.getNumNotification() == 0 && unreadNotificationCount.getNumMsg() != 0) {
                tabHost.setCurrentTab(1);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (getActivity() == null ||
                !((MainActivity) getActivity()).getFragment(ChannelListFragment.class).getChannelListAdapter().getCurrentChannel()
                        .equals(ChannelItem.NOTIFICATION)) {
            return;
        }

        AppUnreadNotificationCount unreadNotificationCount = ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount();
        if (unreadNotificationCount.getUnreadNotificationCount() > 0) {
            tabHost.setCurrentTab(unreadNotificationCount.getNumNotification() == 0 && unreadNotificationCount.getNumMsg() != 0 ? 1 : 0);
        }
    }

    private void createTab(String title, View indicatorView, Class<? extends Fragment> fragmentClazz) {
        TextView tabTitleView = (TextView) indicatorView.findViewById(R.id.title);
        tabTitleView.setText(title);
        tabHost.addTab(tabHost.newTabSpec(title).setIndicator(indicatorView),
                fragmentClazz,
                null);
    }

    public Fragment getCurrentFragment() {
        return getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
    }

    @Override
    public void updateNotificationCount() {
        if (getActivity() == null) {
            return;
        }

        AppUnreadNotificationCount count = ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount();
        Utils.setVisibilityByCount(noticeImage, count.getNotificationCount());
        Utils.setViewNum(numUnreadNotificationView, count.getNumNotification());
        Utils.setViewNum(numUnreadMsgView, count.getNumMsg());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabHost = null;
    }

    @Override
    public void clickOnComment(final View view) {
        final MobileCommentDetail commentDetail = (MobileCommentDetail) view.getTag();
        if (commentDetail == null) {
            return;
        }

        commentHandler = new CommentHandler(getActivity(), userService,
                loadUserDetailInfoTask,
                new BaseCommentHandler.CommentOperationCallback() {
                    @Override
                    public void onCommentLiked(MobileCommentDetail commentDetail) {
                        commentDetail.setLikedByLogin(!commentDetail.isLikedByLogin());
                        long newLikeCount = commentDetail.getLikeCount() + (commentDetail.isLikedByLogin() ? 1 : -1);
                        commentDetail.setLikeCount(newLikeCount);
                        TextUtil.setNum((TextView) ((LinearLayout) view.getParent()).findViewById(R.id.comment_likes),
                                newLikeCount,
                                commentDetail.isLikedByLogin(),
                                imageLoader.skinMode());
                    }

                    @Override
                    public void onCommentDeleted(String commentId) {
                        ((LinearLayout) view.getParent()).setVisibility(View.GONE);
                    }
                });
        commentHandler.clickOnComment(view);
    }

    public void enableDiscussGroup() {
        if (viewCreated) {
            discussMenu.setVisibility(View.VISIBLE);
        }
    }
}
