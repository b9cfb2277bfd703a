package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.DataChangeListener;
import com.qualeto.android.controller.activity.NotificationMoreActivity;
import com.qualeto.android.controller.adapter.NotificationAggregateAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.NotificationAggregatesWrapper;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileNotification.MobileNotificationType;
import com.qualeto.model.domain.mobile.MobileNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUpdateNotificationAggregate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;

public class NotificationAggregateFragment extends RoboFragment {

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private ImageLoader imageLoader;
    private LoadNotificationAggregatesTask loadNotificationAggregatesTask;
    private NotificationAggregateAdapter adapter;
    private ListView notificationList;
    private TextView viewMoreFooter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_aggregate, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notificationList = (ListView) getView().findViewById(R.id.notification_list);
        viewMoreFooter = (TextView) View.inflate(getActivity(), R.layout.notification_aggregate_list_footer, null);
        viewMoreFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationMoreActivity.class);
                getActivity().startActivity(intent);
            }
        });
        notificationList.addFooterView(viewMoreFooter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new NotificationAggregateAdapter(NotificationAggregateFragment.this.getActivity(), imageLoader);
        notificationList.setAdapter(adapter);
        updateNotificationList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            updateNotificationList();
        }
    }

    private void updateNotificationList() {
        if (loadNotificationAggregatesTask == null
                || ((AbstractMainApplication) getActivity().getApplication()).getUnreadNotificationCount().getNumNotification() > 0) {
            if (loadNotificationAggregatesTask == null) {
                loadNotificationAggregatesTask = new LoadNotificationAggregatesTask(getActivity());
            }
            refreshNotificationList();
        }
    }

    private class LoadNotificationAggregatesTask extends ProgressAsyncTask<List<MobileNotificationAggregate>> {
        private final Set<MobileNotificationType> skippedNotificationTypes = new HashSet<MobileNotificationType>(Arrays.asList(
                MobileNotificationType.FOLLOW,
                MobileNotificationType.APP_FOLLOWING_JOIN,
                MobileNotificationType.INVITEE_JOIN,
                MobileNotificationType.EMAIL_CONTACT_JOIN,
                MobileNotificationType.MOBILE_CONTACT_JOIN));
        private static final String CACHE_FILENAME = "notifications";

        protected LoadNotificationAggregatesTask(Context context) {
            super(getActivity());
        }

        @Override
        public List<MobileNotificationAggregate> call() throws Exception {
            List<MobileNotificationAggregate> notificationAggregates;
            try {
                notificationAggregates = httpHelper.get(
                        "notification/aggregated/v2/other",
                        new HashMap<String, Object>(),
                        new TypeReference<ArrayList<MobileNotificationAggregate>>() {
                        },
                        "notificationAggregates");
                for (Iterator<MobileNotificationAggregate> iter = notificationAggregates.iterator(); iter.hasNext();) {
                    MobileNotificationAggregate aggregate = iter.next();
                    if (aggregate instanceof MobileUpdateNotificationAggregate) {
                        continue;
                    }
                    if (skippedNotificationTypes.contains(aggregate.getNotifications().get(0).getType())) {
                        iter.remove();
                    }
                }
                fileHelper.write(new NotificationAggregatesWrapper(notificationAggregates), CACHE_FILENAME);
            } catch (HttpHelper.NetworkErrorException e) {
                notificationAggregates = fileHelper.read(CACHE_FILENAME, NotificationAggregatesWrapper.class).getNotificationAggregates();
            }

            return notificationAggregates;
        }

        @Override
        protected void onSuccess(List<MobileNotificationAggregate> notificationAggregates) throws Exception {
            adapter.setNotificationAggregates(notificationAggregates);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            if (getActivity() != null) {
                ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount().setNumNotification(0);
                ((DataChangeListener) getActivity()).onDataChanged();
            }
        }

        @Override
        protected void processOwnException(Exception ex) throws RuntimeException {
            contextToast.show(getString(R.string.load_notification_aggregates_error, getString(R.string.all)), Toast.LENGTH_SHORT);
        }
    }

    public void refreshNotificationList() {
        loadNotificationAggregatesTask.execute();
    }
}
