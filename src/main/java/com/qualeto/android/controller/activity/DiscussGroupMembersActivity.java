/*
 * Lists a discussion group's members page by page, using a single LoadGroupMembersTask for both
 * the first page and every load-more. Pages follow a join-time cursor: after the first page the
 * task sends it as "t", then stores the server's "lastJoinTime", and a value of -1 turns load-more
 * off. When offline, the first page may come from a cached file, and it is written to that cache
 * after each fetch; later pages are never cached. exLastJoinTime records which page a run was for,
 * so onSuccess and onFinally either build the adapter or append to it.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.adapter.GroupMembersAdapter;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUser;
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

@ContentView(R.layout.activity_xlist)
public class DiscussGroupMembersActivity extends TrackedRoboActivity {
	@InjectView(R.id.list_view)
	private XListView memberList;
	@Inject
	private TopBar topBar;

	private String groupId;
	/**
	 * One instance serves onCreate and the load-more listener; its fields carry the paging cursor
	 * and the adapter from one run to the next.
	 */
	private LoadGroupMembersTask loadGroupMembersTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		topBar.setTitle(getString(R.string.discussion_group_members));

		Bundle extras = Utils.getExtras(savedInstanceState, this);
		groupId = extras.getString("groupId");

		// Created after groupId is read, because the constructor builds the cache filename from
		// it.
		loadGroupMembersTask = new LoadGroupMembersTask(this);
		memberList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadGroupMembersTask.execute();
			}
		});
		loadGroupMembersTask.execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("groupId", groupId);

		super.onSaveInstanceState(outState);
	}

	public void clickOnUser(View v) {
		// Expects the clicked view's tag to hold the user's screen name as a String, which is
		// passed on to UserActivity.
		UserActivity.startFrom(this, (String) v.getTag());
	}

	public static final void startFrom(Context context, String groupId) {
		Intent intent = new Intent(context, DiscussGroupMembersActivity.class);
		intent.putExtra("groupId", groupId);
		context.startActivity(intent);
	}

	private class LoadGroupMembersTask extends QualetoAsyncTask<JsonNode> {
		private static final String FIELD_MEMBERS = "members";
		private static final String FIELD_LAST_JOIN_TIME = "lastJoinTime";

		@Inject
		private NetworkHelper networkHelper;
		@Inject
		private FileHelper fileHelper;
		@Inject
		private HttpHelper httpHelper;
		@Inject
		private JacksonMapper jacksonMapper;

		private GroupMembersAdapter groupMembersAdapter;

		/**
		 * Paging cursor: 0 means no page has loaded yet, a server value of -1 means there are no
		 * more pages, and any other value is sent as "t" to fetch the next page.
		 */
		private long lastJoinTime;
		/**
		 * Snapshot taken in onPreExecute, because onSuccess overwrites lastJoinTime before
		 * onFinally runs, and both need to know whether this run was for the first page.
		 */
		private long exLastJoinTime;

		private String fileName;

		private LoadGroupMembersTask(Context context) {
			super(context);
			fileName = "discuss_group/group/" + groupId + "/members";
		}

		@Override
		protected void onPreExecute() throws Exception {
			if (lastJoinTime == 0) {
				memberList.showLoadingState();
			}
			exLastJoinTime = lastJoinTime;
		}

		@Override
		public JsonNode call() throws Exception {
			JsonNode result = null;

			// Only the first page may be served from the cache; a non-empty cached result is
			// returned without a request, while an empty one falls through to the network.
			if (lastJoinTime == 0 && !networkHelper.isConnected()) {
				result = fileHelper.read(fileName, JsonNode.class);
				if (result.size() != 0) {
					return result;
				}
			}

			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("gid", groupId);
			// For example, if the first page returned lastJoinTime 1500, the next request sends
			// gid and t=1500.
			if (lastJoinTime != 0) {
				httpParams.put("t", lastJoinTime);
			}

			result = httpHelper.get("discuss/group/members", httpParams,
					Arrays.asList(FIELD_MEMBERS, FIELD_LAST_JOIN_TIME));

			// Only the first page is cached, so the file always holds one first-page snapshot, not
			// an accumulated list.
			if (lastJoinTime == 0) {
				fileHelper.write(result, fileName, false);
			}

			return result;
		}

		@Override
		protected void onSuccess(JsonNode result) throws Exception {
			List<MobileUser> members = jacksonMapper
					.fromJson(result, new TypeReference<ArrayList<MobileUser>>() {}, FIELD_MEMBERS);
			lastJoinTime = jacksonMapper.fromJson(result, Long.class, FIELD_LAST_JOIN_TIME);

			// Load-more stays on until the server signals the end with -1.
			memberList.enableLoadMore(lastJoinTime != -1);

			// The first page creates and attaches the adapter; later pages append to that same
			// adapter so the list keeps its earlier rows.
			if (exLastJoinTime == 0) {
				groupMembersAdapter = new GroupMembersAdapter(context, imageLoader, members);
				memberList.setAdapter(groupMembersAdapter);
			} else {
				groupMembersAdapter.addUsers(members);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Closes whichever indicator this run started: the refresh state for the first page,
			// or the load-more footer for later pages.
			if (exLastJoinTime == 0) {
				memberList.onRefreshComplete();
				// at last first page, so disable pull refresh
				memberList.enablePullRefresh(false);
			} else {
				memberList.onLoadMoreComplete();
			}
		}
	}
}
