/*
 * Shows one URL in a WebView for subclasses that supply the top bar and react to page loading. The
 * URL and title come from the launch extras or the saved state, and both are saved again so a
 * recreated activity reloads the same page. Page start and finish events from the WebView are
 * forwarded to the abstract hooks. startFrom builds the bundle and opens the web-view screen
 * through a URI string resource.
 */
package com.qualeto.android.controller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

public abstract class BaseWebViewActivity extends TrackedRoboActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    @Inject
    private DisplayMetrics displayMetrics;

    private WebView webView;
    private String url;
    private String title;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        Bundle extras = getExtras(savedInstanceState);
        url = extras.getString(EXTRA_URL);
        title = extras.getString(EXTRA_TITLE);

        // The top bar is set up from the raw extras before the WebView exists, so it does not
        // depend on the page loading.
        initTopBar(title, url);

        webView = (WebView) findViewById(R.id.web_view);

        webView.setBackgroundColor(Color.TRANSPARENT);// 设置为透明色
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        CookieManager.getInstance().setAcceptCookie(true);

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                onLoadFinished();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                onLoadStarted();
            }

        });

        // Loading comes after the client is set, so the first onPageStarted already reaches
        // onLoadStarted.
        webView.loadUrl(url);
    }

    abstract protected void onLoadStarted();

    abstract protected void onLoadFinished();

    abstract protected void initTopBar(String title, String url);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_URL, url);
        outState.putString(EXTRA_TITLE, title);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the URL the activity was started with, not the page the user may have navigated to
     * since.
     */
    public void clickOnBroswer(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) findViewById(R.id.container)).removeView(webView);
        // The WebView is detached from the container before destroy, so the layout no longer holds
        // a view that has been torn down.
        webView.destroy();
        super.onDestroy();
    }

    public static void startFrom(Context context, String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        bundle.putString(EXTRA_TITLE, title);

        Utils.startActivity(context, R.string.uri_web_view_component, bundle);
    }
}
