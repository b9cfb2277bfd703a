/*
 * Lists the items a user liked, inflating the shared user-updates layout and starting itself in
 * UserUpdateType.LIKED_ITEM mode. A click on a user row opens that user's page, using the view's
 * String tag as the screen name.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UserUpdateType;

/**
 * 用户喜欢的item列表
 */
public abstract class BaseUserLikeItemsActivity extends BaseUserUpdatesActivity {

    @Override
    protected void onAccessibleCreate(Bundle savedInstanceState) {
        onLaunch(savedInstanceState,  R.layout.activity_user_updates );
    }

    public static void startFrom(Context context, String screenName) {
        BaseUserLikeItemsActivity.startFrom(context, screenName, UserUpdateType.LIKED_ITEM);
    }

    @Override
    public void clickOnUser(View view) {
        BaseUserActivity.startFrom(this,(String)view.getTag());
    }
}
