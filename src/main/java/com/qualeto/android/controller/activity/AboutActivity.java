/*
 * Supplies the initTopBar hook for BaseAboutActivity by titling the injected top bar with the
 * app's about-us string.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.view.TopBar;

public class AboutActivity extends BaseAboutActivity {

    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.about_us));
    }
}
