/*
 * Shows a paginated list of users who liked an item or a comment. The id and UserListIdType come
 * from the extras or saved state and are saved back in onSaveInstanceState, and the type picks the
 * endpoint. A single LoadUsersTask is reused: the first run is forced, sends no page parameter and
 * replaces the adapter's users, while each load-more run sends the next page number and appends.
 * The task's nextPageNumber and pageCount persist between runs and decide whether load-more stays
 * enabled.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UserListAdapter;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseUserListActivity extends LoginAccessActivity {

    private static final  String EXTRA_USER_LIST_ID_TYPE = "userListIdType";
    private static final  String EXTRA_ID = "id";
    @Inject
    private UserService userService;

    private UserListAdapter adapter;

	protected UserListIdType userListIdType;
	private LoadUsersTask loadUsersTask;
	private String id;

    private XListView listView;

    @Override
    protected void onAccessibleCreate(Bundle savedInstanceState) {
        Bundle extras = getExtras(savedInstanceState);
        
        // These keys match those written by startFrom and onSaveInstanceState, so a restored
        // activity gets the same id and type.
        id = extras.getString(EXTRA_ID);
        userListIdType = (UserListIdType) extras.getSerializable(EXTRA_USER_LIST_ID_TYPE);
        
        setContentView(R.layout.activity_xlist);

        listView = (XListView) findViewById(R.id.list_view);
        
        initTopBar();

        initListView();

        loadUsersTask = new LoadUsersTask(this);
        // The first load is forced; pull-to-refresh is then disabled, so only load-more triggers
        // later fetches.
        loadUsersTask.execute(true);

        listView.enablePullRefresh(false);
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    outState.putString(EXTRA_ID, id);
	    outState.putSerializable(EXTRA_USER_LIST_ID_TYPE, userListIdType);
	    super.onSaveInstanceState(outState);
	}

    private  void initListView() {
        listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                loadUsersTask.execute(false);
            }
        });


        adapter = new UserListAdapter(this, UserListAdapter.UserListType.LIKER, userService.getLoginUserInfo()
                .getUser(), imageLoader);
        listView.setAdapter(adapter);
    }
    
    @Override
    public void updateSkins(SkinMode skinMode) {
        // The container gets color_6 whatever the skin mode is; only the list view receives the
        // mode.
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        listView.updateSkins(skinMode);
    }

    /**
     * Packs the id and type under the keys that onAccessibleCreate reads back.
     */
    public static void startFrom(Context context, String id, UserListIdType userListIdType) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ID, id);
        bundle.putSerializable(EXTRA_USER_LIST_ID_TYPE, userListIdType);
        Utils.startActivity(context, R.string.uri_user_list_component, bundle);
    }

    protected abstract void initTopBar();

    public void clickOnUser(View view) {
        BaseUserActivity.startFrom(this,(String)view.getTag());
    }


    private class LoadUsersTask extends ProgressWithLoginAccessTask<List<MobileUserInfo>> {
        /**
         * Page to send as "p" on the next load-more, set to the response's pageNumber plus one.
         */
        private int nextPageNumber;
        private boolean forceUpdate;
        @Inject
        private JacksonMapper jacksonMapper;
        @Inject
        private HttpHelper httpHelper;
        
        private int pageCount;

        protected LoadUsersTask(Context context) {
            super(context);
        }

        @Override
        public List<MobileUserInfo> call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", BaseUserListActivity.this.id);
            // A forced load omits "p" and leaves the page choice to the server; the returned
            // pageNumber still sets nextPageNumber.
            if (!forceUpdate) {
                params.put("p", nextPageNumber);
            }
            // ITEM_ID selects the item endpoint; any other type, including null, selects the
            // comment endpoint.
            JsonNode jsonNode = httpHelper.get(userListIdType == UserListIdType.ITEM_ID?"item/like/users":"comment/like/users", params);
            // Example: a response with pageNumber 4 and pageCount 5 gives nextPageNumber 5, which
            // equals pageCount, so onFinally disables load-more.
            nextPageNumber = jacksonMapper.fromJson(jsonNode, Integer.class, "pageNumber") + 1;
            pageCount = jacksonMapper.fromJson(jsonNode, Integer.class, "pageCount");
            return jacksonMapper.fromJson(jsonNode, new TypeReference<ArrayList<MobileUserInfo>>() {
            }, "userInfos");
        }

        @Override
        protected void onSuccess(List<MobileUserInfo> users) throws Exception {
            // A forced load replaces the list; a load-more appends to it.
            if (forceUpdate) {
                adapter.setUsers(users);
            } else {
                adapter.addUsers(users);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            // Runs after success or failure; if the request throws, both fields keep the values
            // from the previous run. The check is != rather than <.
            listView.enableLoadMore(nextPageNumber != pageCount);
        }

        public void execute(boolean forceUpdate) {
            // The flag is set before execute so that call and onSuccess both see the mode of this
            // run.
            this.forceUpdate = forceUpdate;
            execute();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
               // Any exception from this task only shows a short load-error toast.
               contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
        }
    }
}
