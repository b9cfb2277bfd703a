/*
 * Login screen that passes the entered email and password, or a register request, to accountHelper
 * along with the image loader's current skin mode.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseLoginActivity {
    @InjectView(R.id.email)
    private EditText emailField;
    @InjectView(R.id.password)
    private EditText passwordField;
    @Inject
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setTitle(getString(R.string.login));
    }

    public void clickOnLoginBtn(View view) {
        // The fields are read as raw text, so blank input is passed through as empty strings.
        accountHelper.login(emailField.getText().toString(), passwordField.getText().toString(), imageLoader.skinMode());
    }

    public void clickOnRegisterBtn(View view) {
        // Registration takes no field values, only the skin mode.
        accountHelper.register(imageLoader.skinMode());
    }

}
