package com.qualeto.android.controller.fragment;

public interface NotificationUpdateCallback {

    void updateNotificationCount();

}
