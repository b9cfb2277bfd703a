/*
 * Base fragment for the private-message chat list. It loads conversations from the server into a
 * pull-to-refresh list, opens a chat on tap and offers deletion on long press. Subclasses supply
 * the adapter through createAdapter. Views are bound in onViewCreated, onActivityCreated starts
 * the first load, and refreshes run the single load task created in updateMsgList. When the task
 * finishes it zeroes the app-wide unread message count and notifies the host activity, which must
 * implement DataChangeListener.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.controller.activity.DataChangeListener;
import com.qualeto.android.controller.adapter.BaseChatInfosListAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobilePrivateMsgChatInfo;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public abstract class BasePrivateMsgFragment extends ThemeRoboFragment {

    private BaseChatInfosListAdapter chatInfoListAdapter;
    private XListView chatInfoListView;
    private LoadChatInfoTask loadChatInfosTask;

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private UserService userService;
    private TextView noMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_private_msg, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateMsgList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            updateMsgList();
        }
    }

    private void updateMsgList() {
        // Reloads only when nothing has been loaded yet or the app reports unread messages. For
        // example, showing the fragment again with numMsg 0 and an existing task sends no request.
        if (loadChatInfosTask == null || ((AbstractMainApplication) getActivity().getApplication()).getUnreadNotificationCount().getNumMsg() > 0) {
            // Created before updateChatInfoList because the refresh listener set in initViews
            // executes this field.
            if (loadChatInfosTask == null) {
                loadChatInfosTask = new LoadChatInfoTask(getActivity());
            }

            updateChatInfoList();
        }
    }

    public void updateChatInfoList() {
        chatInfoListView.fakePullRefresh();
    }

    private void initViews() {
        final MobileUser loginUser = userService.getLoginUserInfo().getUser();

        chatInfoListAdapter = createAdapter(getActivity(), loginUser, imageLoader);
        chatInfoListView = (XListView) getView().findViewById(R.id.chat_info_list);
        chatInfoListView.setAdapter(chatInfoListAdapter);
        chatInfoListView.enableLoadMore(false);

        chatInfoListView.setOnRefreshListener(new XListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadChatInfosTask.execute();
            }
        });
        chatInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 are not chat rows; chats start at position 2, matching the
                // position - 2 offset in the long-click handler.
                if (position > 1) {
                    MobilePrivateMsg privateMsg = chatInfoListAdapter.getChatInfos().get((int) id).getPrivateMsg();
                    final MobileUser user;
                    // Picks the conversation partner: if the login user received the message, the
                    // partner is its sender, otherwise its receiver.
                    if (privateMsg.getReceiver().equals(loginUser)) {
                        user = privateMsg.getSender();
                    } else {
                        user = privateMsg.getReceiver();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("screenName", user.getScreenName());
                    Utils.startActivityForResult(getActivity(), R.string.uri_message_detail_component, bundle,
                            (short) R.id.request_code_private_message_fragment);
                }
            }
        });

        chatInfoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                if (position <= 1) {
                    return false;
                }

                // Converts the list position to a chat index, so position 5 becomes chat 3.
                final int chatPosition = position - 2;

                final List<Integer> menuResId = new ArrayList<Integer>();
                menuResId.add(R.string.menu_item_name_delete_chat);
                menuResId.add(R.string.menu_item_name_cancel);

                new ListPopupMenu<Integer>(getActivity(), imageLoader.skinMode()) {
                    @Override
                    protected PopupMenuAdapter<Integer> createAdapter(Context context) {
                        return new PopupMenuAdapter<Integer>(context, menuResId, R.layout.menu_list_item) {
                            @Override
                            protected String displayText(int position) {
                                // Each menu string resource is formatted with the partner's name.
                                return getContext().getString(
                                        getItem(position),
                                        chatInfoListAdapter.getFriendNameByChatIndex(chatPosition));
                            }
                        };
                    }

                    @Override
                    protected void onMenuItemClicked(View view, int position) {
                        // Only the delete entry acts here; cancel triggers nothing in this
                        // handler.
                        if (getTagContent(view) == R.string.menu_item_name_delete_chat) {
                            new DeleteChatTask(getContext()).execute(chatPosition);
                        }
                    }
                }.show();

                return true;
            }
        });

        noMsg = (TextView) getView().findViewById(R.id.empty_msg);
    }

    private class LoadChatInfoTask extends
            QualetoAsyncTask<List<MobilePrivateMsgChatInfo>> {
        protected LoadChatInfoTask(Context context) {
            // Uses the fragment's activity rather than the context argument.
            super(BasePrivateMsgFragment.this.getActivity());
        }

        @Override
        public List<MobilePrivateMsgChatInfo> call() throws Exception {
            // GETs "message" with no parameters and reads the "chatInfos" field as a list of chat
            // infos.
            return httpHelper.get("message",
                    Collections.<String, Object> emptyMap(),
                    new TypeReference<ArrayList<MobilePrivateMsgChatInfo>>() {
                    }, "chatInfos");
        }

        @Override
        protected void onSuccess(List<MobilePrivateMsgChatInfo> chatInfos)
                throws Exception {
            // Both branches hand the list to the adapter, so an empty result also clears old
            // chats; only the empty-state label differs.
            if (!chatInfos.isEmpty()) {
                noMsg.setVisibility(View.GONE);
                chatInfoListAdapter.setChatInfos(chatInfos);
            } else {
                noMsg.setVisibility(View.VISIBLE);
                chatInfoListAdapter.setChatInfos(chatInfos);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            chatInfoListView.onRefreshComplete();
            chatInfoListView.setSelection(0);

            UnreadNotificationCount unreadNotificationCount = ((AbstractMainApplication) BasePrivateMsgFragment.this.getActivity().getApplication()).getUnreadNotificationCount();
            unreadNotificationCount.setNumMsg(0);
            ((DataChangeListener) BasePrivateMsgFragment.this.getActivity()).onDataChanged();
        }

        @Override
        protected void processOwnException(Exception e)
                throws RuntimeException {
            ToastUtil.show(context, R.string.load_chat_infos_error, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        Utils.updateViewBackgroundResource(getView().findViewById(R.id.container), R.color.list_bg_color,
                R.color.color_6, skinMode);
        Utils.updateTextColor((TextView) getView().findViewById(R.id.empty_msg),
                R.color.color_10, R.color.color_9, skinMode);

        chatInfoListView.updateSkins(skinMode);
        // Rebinds the rows so each holder applies the new skin.
        chatInfoListAdapter.notifyDataSetChanged();
    }

    protected abstract BaseChatInfosListAdapter createAdapter(Context context,
            MobileUser loginUser, ImageLoader imageLoader);

    /**
     * Deletes one chat, identified by index, first on the server and then in the adapter. The
     * index must be set through execute(int), because call and onSuccess both read it.
     */
    private class DeleteChatTask extends ProgressWithLoginAccessTask<Void> {
        private int position;

        private DeleteChatTask(Context context) {
            super(context);
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            // Sends the partner's name as "u", looked up from the chat index when the task runs.
            httpParams.put("u",
                    chatInfoListAdapter.getFriendNameByChatIndex(position));
            httpHelper.post("message/chat/delete", httpParams);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            // The local entry is removed only after the server call succeeds. The empty label
            // returns when no chats remain.
            chatInfoListAdapter.deleteChatByChatIndex(position);

            if (chatInfoListAdapter.getChatInfos().size() == 0) {
                noMsg.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void processOwnException(Exception e)
                throws RuntimeException {
            ToastUtil.show(getContext(), R.string.toast_delete_error,
                    Toast.LENGTH_SHORT);
        }

        public void execute(int position) {
            // Stored before super.execute so the background call already sees it.
            this.position = position;

            super.execute();
        }
    }
}
