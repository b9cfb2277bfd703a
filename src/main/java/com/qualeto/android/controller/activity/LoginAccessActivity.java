/*
 * Decides in onCreate whether the screen may open for the current login state, and finishes the
 * activity if it is blocked.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

public abstract class LoginAccessActivity extends TrackedRoboActivity {
    @Inject
    protected UserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.shouldBlock(this, userService.isLoggedIn())) {
            finish();
        } else {
            onAccessibleCreate(savedInstanceState);
        }
    }

    /**
     * Subclasses do their setup here instead of in onCreate, so a blocked screen finishes without
     * running any of it.
     */
    protected abstract void onAccessibleCreate(Bundle savedInstanceState);

}
