/*
 * Shows a discussion group's name, creation time, owner and the avatars of its displayed members,
 * all loaded by one background task. onCreate reads the group id from the saved state or the
 * launching intent and then starts LoadGroupDetailTask. That task's call reads a cached JSON file
 * when offline, and fetches from the server when online or when the cache gave nothing, rewriting
 * the cache after each fetch. onSuccess then fills the views. The group id is shared by the task,
 * the cache filename and the members screen, and onSaveInstanceState keeps it across recreation.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileDiscussGroup;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_discuss_group_detail)
public class DiscussGroupDetailActivity extends TrackedRoboActivity {
	@InjectView(R.id.group_name)
	private TextView groupName;
	@InjectView(R.id.group_creation_time)
	private TextView groupCreationTime;
	@InjectView(R.id.group_owner_layout)
	private RelativeLayout groupOwnerLayout;
	@InjectView(R.id.group_owner_avatar)
	private ImageView groupOwnerAvatar;
	@InjectView(R.id.group_owner_name)
	private TextView groupOwnerName;

	@Inject
	private TopBar topBar;
	@Inject
	private FileHelper fileHelper;

	/**
	 * Set in onCreate before the task starts; call() and getFilename both build on it, so it must
	 * not be null when the task runs.
	 */
	private String groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		topBar.setTitle(getString(R.string.discussion_group_members));

		// The "groupId" key read here is the same key written by startFrom and
		// onSaveInstanceState, so a fresh launch and a recreated activity resolve the group the
		// same way.
		Bundle extras = Utils.getExtras(savedInstanceState, this);
		groupId = extras.getString("groupId");

		// Started only after groupId is assigned, because the task's request parameters and cache
		// path read that field.
		new LoadGroupDetailTask(this).execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("groupId", groupId);

		super.onSaveInstanceState(outState);
	}

	public void clickOnGroupMembers(View v) {
		DiscussGroupMembersActivity.startFrom(this, groupId);
	}

	public void clickOnOwner(View v) {
		// Uses the owner name shown on screen as the user key; while that text is empty, for
		// example before onSuccess has filled it, the click does nothing.
		String screenName = groupOwnerName.getText().toString();
		if (!StringUtils.isEmpty(screenName)) {
			UserActivity.startFrom(this, screenName);
		}
	}

	public static final void startFrom(Context context, String groupId) {
		Intent intent = new Intent(context, DiscussGroupDetailActivity.class);
		intent.putExtra("groupId", groupId);
		context.startActivity(intent);
	}

	/**
	 * Loads the group JSON with the "displayedMembers" and "discussGroup" fields off the main
	 * thread, then binds it in onSuccess, reaching the activity's views and fileHelper through the
	 * outer instance.
	 */
	private class LoadGroupDetailTask extends ProgressAsyncTask<JsonNode> {
		private static final String FIELD_DISCUSS_GROUP = "discussGroup";
		private static final String FIELD_DISPLAYED_MEMBERS = "displayedMembers";

		@Inject
		private HttpHelper httpHelper;
		@Inject
		private JacksonMapper jacksonMapper;
		@Inject
		private NetworkHelper networkHelper;

		private LoadGroupDetailTask(Context context) {
			super(context);
		}

		@SuppressWarnings("unchecked")
		@Override
		public JsonNode call() throws Exception {
			JsonNode result = null;
			// The cache is consulted only when offline; online runs always refetch. For example,
			// offline with a non-empty cached file returns it with no request, while offline with
			// an empty or missing result still falls through to the HTTP call below.
			if (!networkHelper.isConnected()) {
				result = fileHelper.read(getFilename(), JsonNode.class);
			}
			if (result == null || result.size() == 0) {
				Map<String, Object> httpParams = new HashMap<String, Object>();
				httpParams.put("gid", groupId);
				result = httpHelper.get("discuss/group/detail", httpParams,
						Arrays.asList(FIELD_DISPLAYED_MEMBERS, FIELD_DISCUSS_GROUP));
				// Overwrites the per-group cache with the fresh response, so the next offline open
				// shows this data.
				fileHelper.write(result, getFilename(), false);
			}
			return result;
		}

		@Override
		protected void onSuccess(JsonNode result) throws Exception {
			// The group object is mapped from the "discussGroup" field, and its owner supplies the
			// name, the tag and the avatar below.
			MobileDiscussGroup group = jacksonMapper.fromJson(result, MobileDiscussGroup.class, FIELD_DISCUSS_GROUP);
			groupName.setText(group.getName());
			groupOwnerName.setText(group.getOwner().getScreenName());
			groupCreationTime.setText(Utils.calcDisplayTime(group.getCreationTime()));

			groupOwnerLayout.setTag(group.getOwner().getScreenName());
			imageLoader.displayRoundAvatar(group.getOwner().getImageName(), groupOwnerAvatar);

			List<MobileUser> members = jacksonMapper.fromJson(result, new TypeReference<ArrayList<MobileUser>>() {},
					FIELD_DISPLAYED_MEMBERS);
			// Five stub ids are indexed by member position, so this loop relies on
			// "displayedMembers" having at most five entries. Each ViewStub can inflate once and
			// then leaves the hierarchy, so this fill runs once per activity instance.
			List<Integer> avatarViewIds = Arrays.asList(R.id.group_member_avatar_1_stub, R.id.group_member_avatar_2_stub,
					R.id.group_member_avatar_3_stub, R.id.group_member_avatar_4_stub, R.id.group_member_avatar_5_stub);
			for (int i = 0; i < members.size(); i++) {
				ViewStub avatarStub = (ViewStub) findViewById(avatarViewIds.get(i));
				imageLoader.displayRoundAvatar(members.get(i).getImageName(), (ImageView) avatarStub.inflate());
			}
		}
	}

	/**
	 * One cache file per group; for example, a groupId of "42" gives
	 * "discuss_group/group/42/details".
	 */
	private String getFilename() {
		return "discuss_group/group/" + groupId + "/details";
	}
}
