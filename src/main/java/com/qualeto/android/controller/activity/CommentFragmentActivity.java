/*
 * Shows an item's comments in a ViewPager of two list fragments, with a tab indicator whose tabs
 * carry the comment counts, and returns the counts to the caller on finish. onCreate reads the
 * item id and the two starting counts from the intent extras into commentCounts, indexed by
 * CommentListType ordinal and handed to the tab adapter. Each time the pager finishes an update,
 * observeCommentLists hooks a data-set observer onto any list adapter not yet observed, so every
 * later load pushes the list task's total into its tab. The public click handlers route row
 * clicks, and a successful return from the comment screen reloads the site list and switches to
 * it.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.CommentFragmentAdapter;
import com.qualeto.android.controller.adapter.CommentTabAdapter;
import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileSinaComment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 文章的评论页：站内评论和微博评论两个标签页，标签上显示评论数；关闭时把评论数交回文章页
 */
@ContentView(R.layout.activity_comment_fragment)
public class CommentFragmentActivity extends TrackedRoboFragmentActivity {
	/**
	 * These keys are used both to read the incoming counts in onCreate and to return them in
	 * finish, so the caller reads its results under the same names it sent.
	 */
	private static final String EXTRA_ITEM_ID = "itemId";
	private static final String EXTRA_NUM_USERS_COMMENT_IT = "numUsersCommentIt";
	private static final String EXTRA_NUM_WEIBO_COMMENT_IT = "numWeiboCommentIt";

	@InjectView(R.id.viewpager)
	private ViewPager viewPager;
	@InjectView(R.id.indicator)
	private TabPageIndicator indicator;
	@InjectView(R.id.comment)
	private TextView commentBox;

	@Inject
	private TopBar topBar;

	@Inject
	private UserService userService;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	private String itemId;
	/** 下标为CommentListType.ordinal() */
	private List<Long> commentCounts;
	private CommentFragmentAdapter fragmentAdapter;
	private CommentTabAdapter tabAdapter;
	private BaseCommentHandler commentHandler;

	private final Handler handler = new Handler();
	/**
	 * Types whose list adapter already has an observer; finishUpdate runs after every pager
	 * update, and this set keeps observeCommentLists from registering a second observer on the
	 * same adapter.
	 */
	private final Set<CommentListType> observedLists = EnumSet.noneOf(CommentListType.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		itemId = extras.getString(EXTRA_ITEM_ID);
		// Element 0 is the site count and element 1 the Weibo count; since finish reads them by
		// ordinal, this order has to match CommentListType's. A missing extra reads as 0.
		commentCounts = new ArrayList<Long>(Arrays.asList(extras.getLong(EXTRA_NUM_USERS_COMMENT_IT),
				extras.getLong(EXTRA_NUM_WEIBO_COMMENT_IT)));

		fragmentAdapter = new CommentFragmentAdapter(getSupportFragmentManager(), itemId) {
			@Override
			public void finishUpdate(ViewGroup container) {
				super.finishUpdate(container);
				// finishUpdate runs after the pager has created or attached its fragments, the
				// first point at which their list views may exist.
				observeCommentLists();
			}
		};
		viewPager.setAdapter(fragmentAdapter);

		// Width 0 with weight 1 makes the tabs share the indicator's width equally.
		tabAdapter = new CommentTabAdapter(this, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f), commentCounts, imageLoader);
		indicator.setTabAdapter(tabAdapter);
		indicator.setViewPager(viewPager);

		topBar.setTitle(R.string.comment);
		commentBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentActivity.startFrom(CommentFragmentActivity.this, itemId);
			}
		});
	}

	/**
	 * 评论列表每次加载（或删除评论）后，用列表任务得到的总数更新标签上的评论数
	 */
	private void observeCommentLists() {
		for (final CommentListType type : CommentListType.values()) {
			final CommentListFragment fragment = getFragment(type);
			// A fragment whose list view is not created yet is skipped without being marked, so a
			// later finishUpdate tries it again.
			if (observedLists.contains(type) || fragment.getListView() == null) {
				continue;
			}
			ListAdapter adapter = fragment.getListView().getAdapter();
			if (adapter != null) {
				adapter.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						// LoadCommentsTask sets its total right after it has filled the list
						handler.post(new Runnable() {
							@Override
							public void run() {
								updateCommentCount(type, fragment.getLoadCommentsTask().getTotal());
							}
						});
					}
				});
				observedLists.add(type);
			}
		}
	}

	private void updateCommentCount(CommentListType type, long count) {
		// The tab adapter keeps the new number; the indicator then rebuilds its tabs to show it.
		tabAdapter.setCommentCount(type, count);
		indicator.notifyDataSetChanged();
	}

	private CommentListFragment getFragment(CommentListType type) {
		// The pager position of each list equals its type's ordinal.
		return fragmentAdapter.getItem(type.ordinal());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK
				&& requestCode == (short) R.id.request_code_comment_activity) {
			CommentListFragment fragment = getFragment(CommentListType.QUALETO);
			// showLoadingState only shows the header spinner without calling the refresh listener;
			// execute(true) then reloads the list with the new comment.
			if (fragment.getLoadCommentsTask() != null) {
				fragment.getListView().showLoadingState();
				fragment.getLoadCommentsTask().execute(true);
			}
			viewPager.setCurrentItem(CommentListType.QUALETO.ordinal());
		}
	}

	public void clickOnUser(View view) {
		// Rows carry the screen name as the view's tag; an untagged view does nothing.
		String screenName = (String) view.getTag();
		if (screenName != null) {
			BaseUserActivity.startFrom(this, screenName);
		}
	}

	/**
	 * 站内评论：弹出评论菜单（回复、删除、赞…）；微博评论：转为自己的评论
	 */
	public void clickOnComment(View view) {
		Object tag = view.getTag();
		// The tag's type picks the handling: a site comment opens the comment menu, a Weibo
		// comment starts a reply prefilled from it; any other tag is ignored.
		if (tag instanceof MobileCommentDetail) {
			// The handler is created on the first site-comment click and reused afterwards.
			if (commentHandler == null) {
				commentHandler = new CommentHandler(this, userService, loadUserDetailInfoTask,
						new SiteCommentOperationCallback());
			}
			commentHandler.clickOnComment(view, imageLoader.skinMode());
		} else if (tag instanceof MobileSinaComment) {
			MobileSinaComment weiboComment = (MobileSinaComment) tag;
			CommentActivity.startFrom(this, itemId, weiboComment.getQualetoScreenName(), weiboComment.getContent(),
					weiboComment.getWeiboName());
		}
	}

	@Override
	public void finish() {
		// commentCounts is null only if onCreate did not get that far; then no result is set.
		if (commentCounts != null) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_NUM_USERS_COMMENT_IT, commentCounts.get(CommentListType.QUALETO.ordinal()));
			intent.putExtra(EXTRA_NUM_WEIBO_COMMENT_IT, commentCounts.get(CommentListType.WEIBO.ordinal()));
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	private class SiteCommentOperationCallback implements BaseCommentHandler.CommentOperationCallback {
		@Override
		public void onCommentDeleted(String commentId) {
			CommentListFragment fragment = getFragment(CommentListType.QUALETO);
			fragment.getSiteCommentListAdapter().removeComment(commentId);
			// The list task's total is lowered by one so that the next data-set change shows the
			// reduced count in the tab.
			fragment.getLoadCommentsTask().updateTotalBy(-1);
		}

		@Override
		public void onCommentLiked(MobileCommentDetail detail) {
			// Toggles the like: e.g. a comment liked by the login with 5 likes becomes 4 likes and
			// not liked; an unliked one with 5 becomes 6 and liked.
			boolean liked = detail.isLikedByLogin();
			detail.setLikeCount(detail.getLikeCount() + (liked ? -1 : 1));
			detail.setLikedByLogin(!liked);
			getFragment(CommentListType.QUALETO).getSiteCommentListAdapter().notifyDataSetChanged();
		}
	}
}
