/*
 * Shows the comments for one item, either site comments or Weibo comments depending on the list
 * type. The two-argument constructor stores the type and item id in the arguments, and
 * onActivityCreated reads them back. From them it picks the adapter, the empty hint text and a
 * LoadCommentsTask whose URL is the type's URL followed by the item id. Pull to refresh and load
 * more run that same task, and the first load runs with Order.TIME_DESC.
 */
package com.qualeto.android.controller.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.CommentActivity;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.controller.adapter.SiteCommentListAdapter;
import com.qualeto.android.controller.adapter.WeiboCommentListAdapter;
import com.qualeto.android.controller.task.LoadCommentsTask;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileSinaComment;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

@SuppressLint("ValidFragment")
public class CommentListFragment extends RoboFragment {
	private LoadCommentsTask<?, ?> loadCommentsTask;
	private CommentListAdapter<?> commentListAdapter;
	
	private CommentListType commentListType;
	private String itemId;

	@InjectView(R.id.list_view)
	private XListView listView;
	@InjectView(R.id.empty_comment)
	private TextView noCommentHint;

	/**
	 * Needed when the framework recreates the fragment; the fields are then filled from the
	 * arguments.
	 */
	public CommentListFragment() {
	}

	/**
	 * The values also go into the arguments so they survive recreation through the empty
	 * constructor.
	 */
	public CommentListFragment(CommentListType commentListType, String itemId) {
		this.commentListType = commentListType;
		this.itemId = itemId;
		Bundle arguments = new Bundle();
		arguments.putSerializable("commentListType", commentListType);
		arguments.putString("itemId", itemId);
		setArguments(arguments);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.comment_view, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read from the arguments, not the fields, so a recreated fragment gets the same type and
		// item id.
		commentListType = (CommentListType) getArguments().getSerializable("commentListType");
		itemId = getArguments().getString("itemId");
		if (commentListType == CommentListType.QUALETO) {
			// Only the site comment hint is clickable, opening the comment screen for this item.
			noCommentHint.setText(getString(R.string.empty_comment_hint));
			noCommentHint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommentActivity.startFrom(getActivity(), itemId);
				}
			});
			commentListAdapter = new SiteCommentListAdapter(getActivity());
			listView.setAdapter(commentListAdapter);
			// Example: the type's URL with item id "42" appended gives the request URL.
			loadCommentsTask = new LoadCommentsTask<SiteCommentListAdapter, MobileCommentDetail>(getActivity(), commentListType.getUrl()
					+ itemId, listView, noCommentHint, new TypeReference<List<MobileCommentDetail>>() {});
		} else {
			noCommentHint.setText(getString(R.string.empty_weibo_comment_hint));
			commentListAdapter = new WeiboCommentListAdapter(getActivity());
			listView.setAdapter(commentListAdapter);
			loadCommentsTask = new LoadCommentsTask<WeiboCommentListAdapter, MobileSinaComment>(getActivity(), commentListType.getUrl()
					+ itemId, listView, noCommentHint, new TypeReference<List<MobileSinaComment>>() {});
		}
		
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh passes true and load more passes false to the same task.
				loadCommentsTask.execute(true);
			}
		});

		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadCommentsTask.execute(false);
			}
		});

		// Shows the loading state before the first request so the empty hint is not shown
		// meanwhile.
		listView.showLoadingState();
		loadCommentsTask.execute(Order.TIME_DESC);
	}
	
	public LoadCommentsTask<?, ?> getLoadCommentsTask() {
		return loadCommentsTask;
	}

	public SiteCommentListAdapter getSiteCommentListAdapter() {
		// For a Weibo list the adapter is a WeiboCommentListAdapter, so this cast throws
		// ClassCastException.
		return (SiteCommentListAdapter) commentListAdapter;
	}

	public XListView getListView() {
		return listView;
	}

	public TextView getNoCommentHint() {
		return noCommentHint;
	}
}
