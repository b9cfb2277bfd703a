/*
 * Shows the followings or fans of a named user as a paginated list with pull-to-refresh. The
 * relation type and user name come from the extras or saved state; the type picks the endpoint and
 * cache file. A single LoadUserRelationsTask is reused: refresh sets its pageNumber to 0,
 * load-more runs it with the current pageNumber, and onFinally advances pageNumber after every
 * run. A non-empty page 0 is written to a file, and when the request or its parsing fails the task
 * reads that file instead. Follow buttons in the rows run a ChangeRelationTask and then update
 * that user's row in the adapter.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UserListAdapter;
import com.qualeto.android.controller.task.ChangeRelationTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * 用户关注列表，粉丝列表
 */
public abstract class BaseUserRelationActicity extends LoginAccessActivity {
    
    /**
     * These keys are also filled by BaseUserActivity when it opens this screen.
     */
    public static final String EXTRA_USER_NAME = "userName";
    public static final String EXTRA_USER_PAGE_RELATION_TYPE = "type";
    
    /**
     * 用户页的关系类型
     */
    public enum UserPageRelationType {
        FOLLOWINGS, FANS
    }
    private UserListAdapter adapter;

    protected UserPageRelationType userPageRelationType;
    /**
     * Built before initTopBar is called, so subclasses can read a label for each relation type
     * there.
     */
    protected Map<UserPageRelationType, String> userPageRelationTypeNameMap;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;
    private String userName;

    private XListView listView;

    private TextView emptyView;

    private LoadUserRelationsTask loadUserRelationTask;

    @Override
    protected void onAccessibleCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_xlist);

        listView = (XListView) findViewById(R.id.list_view);
        emptyView = (TextView) findViewById(R.id.empty_content);

        Bundle extras = getExtras(savedInstanceState);

        userPageRelationType = (UserPageRelationType) extras
                .getSerializable(EXTRA_USER_PAGE_RELATION_TYPE);
        userName = extras.getString(EXTRA_USER_NAME);

        // Anonymous HashMap subclass filled by an instance initializer; it declares
        // serialVersionUID because HashMap is Serializable.
        userPageRelationTypeNameMap = new HashMap<UserPageRelationType, String>() {

            private static final long serialVersionUID = -8376610633243120785L;

            {
                put(UserPageRelationType.FOLLOWINGS,
                        BaseUserRelationActicity.this.getString(R.string.user_followings));
                put(UserPageRelationType.FANS, BaseUserRelationActicity.this
                        .getString(R.string.user_fans));
            };
        };

        initTopBar();

        initListView();

        loadUserRelationTask = new LoadUserRelationsTask(this);
        // pageNumber starts at 0, so this first run behaves like a refresh and replaces the
        // adapter's contents.
        listView.showLoadingState();
        loadUserRelationTask.execute();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EXTRA_USER_PAGE_RELATION_TYPE, userPageRelationType);
        outState.putString(EXTRA_USER_NAME, userName);
        super.onSaveInstanceState(outState);
    }
    private void initListView() {
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets to page 0, which replaces the list and can overwrite the cache
                // file.
                loadUserRelationTask.execute(0);
            }
        });

        listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Load-more reuses the pageNumber that the previous onFinally already advanced.
                loadUserRelationTask.execute();
            }
        });

        adapter = new UserListAdapter(this, UserListAdapter.UserListType.RELATION, userService.getLoginUserInfo()
                .getUser(), imageLoader);

        listView.setAdapter(adapter);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        super.updateSkins(skinMode);
        listView.updateSkins(skinMode);
        // The day skin uses list_bg_color; any other mode uses color_6.
        findViewById(R.id.container).setBackgroundResource(skinMode==SkinMode.DAY?R.color.list_bg_color:R.color.color_6);
    }
    public void clickOnFollow(View view) {
        // The row's plain tag holds the MobileUser, and its user_info_tag holds a Boolean that is
        // passed as the second argument to ChangeRelationTask.
        final MobileUser user = (MobileUser) view.getTag();

        new ChangeRelationTask(this) {
            @Override
            protected void updateAdapter() {
                adapter.updateFollowed(user);
            }
        }.execute(user.getName(), (Boolean) view.getTag(R.id.user_info_tag));
    }

    public void clickOnUser(View view) {
        BaseUserActivity.startFrom(this,(String)view.getTag());
    }

    protected abstract void initTopBar();

    /**
     * 加载用户关系
     */
    protected class LoadUserRelationsTask extends QualetoAsyncTask<List<MobileUserInfo>> {
        /**
         * Each relation type has its own cache file, so followings and fans never overwrite each
         * other.
         */
        private static final String USER_FANS_FILENAME = "user_fans_info";
        private static final String USER_FOLLOWING_FILENAME = "user_following_info";
        private int pageCount;
        private int pageNumber;

        protected LoadUserRelationsTask(Context context) {
            super(context);
        }

        @Override
        public List<MobileUserInfo> call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("u", userName);
            params.put("p", pageNumber);
            List<MobileUserInfo> relations = null;
            if (userPageRelationType == UserPageRelationType.FOLLOWINGS) {
                relations = getUserRelations("user/list/followings", params,
                        USER_FOLLOWING_FILENAME);
            } else {
                relations = getUserRelations("user/list/fans/v2", params, USER_FANS_FILENAME);
            }
            return relations;
        }

        private List<MobileUserInfo> getUserRelations(String path, Map<String, Object> params,
                String fileName) throws JacksonMapper.JacksonException, IOException {
            List<MobileUserInfo> relations = null;
            // Any exception from the request or parsing is logged and replaced by the cached list.
            // If the request itself fails, pageCount keeps its previous value.
            try {
                JsonNode jsonNode = httpHelper.get(path,params);
                pageCount = jacksonMapper.fromJson(jsonNode, Integer.class, "pageCount");
                relations = jacksonMapper.fromJson(jsonNode,
                        new TypeReference<ArrayList<MobileUserInfo>>() {
                        }, "userRelations");
            } catch (Exception e) {
                logger.e(e);
                relations = fileHelper.read(fileName,new TypeReference<ArrayList<MobileUserInfo>>() {
                });
            }
            return relations;
        }

        @Override
        protected void onSuccess(List<MobileUserInfo> relations) throws Exception {
            // Only a non-empty first page is cached, so an empty response leaves the earlier cache
            // in place.
            if (!relations.isEmpty() && pageNumber == 0) {
                if (userPageRelationType == UserPageRelationType.FOLLOWINGS) {
                    fileHelper.write(relations,USER_FOLLOWING_FILENAME);
                } else {
                    fileHelper.write(relations,USER_FANS_FILENAME);
                }
            }
            if (pageNumber == 0) {
                adapter.setUsers(relations);
            } else {
                adapter.addUsers(relations);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // pageNumber above 0 means this run was a load-more; 0 means a refresh, which also
            // scrolls to the top and shows the empty view when the adapter has no users.
            if (pageNumber > 0) {
                listView.onLoadMoreComplete();
            } else {
                listView.onRefreshComplete();
                listView.setSelection(0);
                emptyView.setVisibility(adapter.isEmpty()?View.VISIBLE:View.GONE);
            }
            // Example with pageCount 3: after page 1, 1+1 != 3 keeps load-more on; after page 2,
            // 2+1 == 3 turns it off.
            listView.enableLoadMore(pageNumber + 1 != pageCount);
            // Advances after every run, so the next load-more requests the following page.
            pageNumber++;
        }

        public void execute(int pageNumber) {
            // Sets the page before execute so that call, onSuccess and onFinally all read the
            // requested page.
            this.pageNumber = pageNumber;
            execute();
        }

    }
}
