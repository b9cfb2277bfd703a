/*
 * Screen-name settings screen that titles the top bar and adds a save button.
 */
package com.qualeto.android.controller.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.TopBar;

public class ScreenNameSettingActivity extends BaseScreenNameSettingActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void initTopbar() {
        topBar.setTitle(getString(R.string.title_setting_screenname));
        // Tapping the right-hand save button calls the inherited updateScreenName; no other
        // control in this class does so.
        topBar.addRightButton(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenNameSettingActivity.this.updateScreenName();
            }
        });
    }
}
