/*
 * Share screen that hides the at button and routes BaseShareActivity's action button through the
 * injected top bar.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_share)
public class ShareActivity extends BaseShareActivity {

    @InjectView(R.id.at)
    private ImageButton at;

    @Inject
    private TopBar topBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.at.setVisibility(View.GONE);
    }

    @Override
    protected void initTopBar() {
        // SINA gets the sina_weibo name in the title; any other app gets qq_weibo.
        this.topBar.setTitle(getString(R.string.share_to, getString(this.appToShare == MobileSocialConnectApp.SINA ? R.string.sina_weibo : R.string.qq_weibo)));
        super.initTopBar();
    }

    @Override
    protected void updateTopBarButton(final int textId, final View.OnClickListener onClickListener) {
        // The base class's button updates become a right-hand top-bar button with the given text
        // and listener.
        this.topBar.addRightButton(getString(textId), onClickListener);
    }

    @Override
    protected void updateBtnState(final boolean enable) {
        // Enables or disables that same right-hand button.
        this.topBar.getRightTextButton().setEnabled(enable);
    }
}
