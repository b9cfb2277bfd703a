package com.qualeto.android.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.DiscussThreadsActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.DiscussGroupAdapter;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileDiscussGroupInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

public class DiscussGroupFragment extends RoboListFragment implements NotificationUpdateCallback {

    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private FileHelper fileHelper;
    @InjectView(R.id.progress)
    private ProgressBar progressBar;
    @InjectView(R.id.subtitle)
    private TextView subtitle;
    @InjectView(R.id.my_threads_num)
    private TextView myThreadsNum;
    @InjectView(R.id.my_replies_num)
    private TextView myRepliesNum;
    @InjectView(R.id.my_groups_num)
    private TextView myGroupsNum;
    @InjectView(R.id.my_threads_notice)
    private ImageView myThreadsNotice;
    @InjectView(R.id.my_replies_notice)
    private ImageView myRepliesNotice;
    @Inject
    private HttpHelper httpHelper;
    private DiscussGroupAdapter discussGroupAdapter;
    private LoadDiscussGroupInfosTask discussGroupInfosTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discuss_group, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Utils.disableOverScroll(getListView());
        resetMyDiscussGroupInfos();
        subtitle.setText(getString(R.string.discussion_group_subtitle, getString(R.string.app_name)));
        discussGroupAdapter = new DiscussGroupAdapter(getActivity(), imageLoader, R.layout.discuss_group_item);
        setListAdapter(discussGroupAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DiscussThreadsActivity.startFrom(this, discussGroupAdapter.getItem(position));
    }

    public void updateDiscussGroupInfos() {
        if (discussGroupInfosTask == null) {
            discussGroupInfosTask = new LoadDiscussGroupInfosTask(getActivity());
            progressBar.setVisibility(View.VISIBLE);
        }
        discussGroupInfosTask.execute();
    }

    public void resetMyDiscussGroupInfos() {
        myThreadsNum.setText("0");
        myRepliesNum.setText("0");
        myGroupsNum.setText("0");
    }

    private class LoadDiscussGroupInfosTask extends QualetoAsyncTask<JsonNode> {

        @Inject
        private JacksonMapper jacksonMapper;
        private static final String FIELD_NUM_COMMENT_REPLIES = "numUnreadCommentReplies";
        private static final String FIELD_NUM_UNREAD_THREAD_REPLIES = "numUnreadThreadReplies";
        private static final String FIELD_NUM_JOINED_GROUPS = "numJoinedGroups";
        private static final String FIELD_NUM_REPLIED_THREADS = "numRepliedThreads";
        private static final String FIELD_NUM_PUBLISHED_THREADS = "numPublishedThreads";
        private static final String FIELD_APP_GROUP_INFOS = "appGroupInfos";
        private static final String CACHE_FILENAME = "discuss_group/discuss_home";

        protected LoadDiscussGroupInfosTask(Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            JsonNode discussHomeNode;
            if (!networkHelper.isConnected() && (discussHomeNode = fileHelper.read(CACHE_FILENAME, JsonNode.class)).size() != 0) {
                return discussHomeNode;
            }

            discussHomeNode = httpHelper.get("discuss/home",
                    Collections.<String, Object> emptyMap(),
                    userService.isLoggedIn() ? Arrays.asList(FIELD_APP_GROUP_INFOS,
                            FIELD_NUM_PUBLISHED_THREADS,
                            FIELD_NUM_REPLIED_THREADS,
                            FIELD_NUM_JOINED_GROUPS,
                            FIELD_NUM_UNREAD_THREAD_REPLIES,
                            FIELD_NUM_COMMENT_REPLIES) : Arrays.asList(FIELD_APP_GROUP_INFOS));
            fileHelper.write(discussHomeNode, CACHE_FILENAME, false);
            return discussHomeNode;
        }

        @Override
        protected void onSuccess(JsonNode discussHomeNode) throws Exception {
            if (userService.isLoggedIn()) {
                myThreadsNum.setText(jacksonMapper.fromJson(discussHomeNode, String.class, FIELD_NUM_PUBLISHED_THREADS));
                myRepliesNum.setText(jacksonMapper.fromJson(discussHomeNode, String.class, FIELD_NUM_REPLIED_THREADS));
                myGroupsNum.setText(jacksonMapper.fromJson(discussHomeNode, String.class, FIELD_NUM_JOINED_GROUPS));

                if (getActivity() != null) {
                    AppUnreadNotificationCount count = ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount();
                    count.setNumUnreadThreadReplies(jacksonMapper.fromJson(discussHomeNode, Integer.class, FIELD_NUM_UNREAD_THREAD_REPLIES));
                    count.setNumUnreadCommentReplies(jacksonMapper.fromJson(discussHomeNode, Integer.class, FIELD_NUM_COMMENT_REPLIES));
                    ((MainActivity) getActivity()).onDataChanged();
                }
            }
            List<MobileDiscussGroupInfo> groupInfos = jacksonMapper.fromJson(discussHomeNode, new TypeReference<List<MobileDiscussGroupInfo>>() {
            }, FIELD_APP_GROUP_INFOS);

            discussGroupAdapter.setGroupInfos(groupInfos);
        }

        @Override
        protected void processOwnException(Exception ex) throws RuntimeException {
            contextToast.show(R.string.load_discuss_group_failed, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void updateNotificationCount() {
        if (getActivity() == null) {
            return;
        }

        AppUnreadNotificationCount count = ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount();
        Utils.setVisibilityByCount(myThreadsNotice, count.getNumUnreadThreadReplies());
        Utils.setVisibilityByCount(myRepliesNotice, count.getNumUnreadCommentReplies());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            updateDiscussGroupInfos();
        }
    }
}
