/*
 * Hosts an OAuth login page in a WebView and watches each URL the page starts to load for the
 * provider's redirect. Extras give the authorization URL and an optional token secret, which are
 * saved across recreation. When a redirect carries a code or an oauth_verifier, authorize collects
 * the query parameters and hands them to the subclass through startAuthorize. Subclasses must also
 * supply initTopBar, which runs after the views are found.
 */
package com.qualeto.android.controller.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class WebViewOAuthActivity extends TrackedRoboActivity {
	private static final Logger logger = new Logger(WebViewOAuthActivity.class);
	private static final String EXTRA_AUTH_URL = "authUrl";
	private static final String EXTRA_TOKEN_SECRET = "ts";
	
	protected String tokenSecret;
	protected ProgressBar progressBar;
	@Inject
	protected JacksonMapper jacksonMapper;
	private String url;
	private WebView webView;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras is given the saved state, so after recreation the URL and secret come from
		// onSaveInstanceState rather than the launching intent.
		Bundle extras = getExtras(savedInstanceState);
		url = extras.getString(EXTRA_AUTH_URL);
		tokenSecret = extras.getString(EXTRA_TOKEN_SECRET);
		setContentView(R.layout.activity_web_view);
		webView = (WebView) findViewById(R.id.web_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		// Runs after progressBar is assigned, so subclasses may use it here.
		initTopBar();
		
		// Cookies are accepted so the provider's login session can persist across the redirects.
		CookieManager.getInstance().setAcceptCookie(true);
		
		webView.loadUrl(url);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		WebViewClient client = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				// The check runs when each page starts, so the redirect is caught before its page
				// finishes loading.
				authorize(url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				logger.w("Ssl error: " + error.toString());
				// Cancelling refuses the page whose certificate failed, and the error is only
				// logged.
				handler.cancel();
			}
			
		};
		webView.setWebViewClient(client);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the URL and secret so a recreated activity, e.g. after rotation, restarts the same
		// login.
		outState.putString(EXTRA_AUTH_URL, url);
		outState.putString(EXTRA_TOKEN_SECRET, tokenSecret);
		super.onSaveInstanceState(outState);
	}
	
	abstract protected void initTopBar();
	
	abstract protected void startAuthorize(Map<String, Object> oauthParams);
	
	public void authorize(String url) {
		Uri uri = Uri.parse(url);
		// Error markers are checked first, so a URL with both an error and a code just closes the
		// screen.
		if (url.indexOf("&error_uri") != -1 || url.indexOf("&checkType=error") != -1) {
			finish();
		} else if(url.indexOf("&code") != -1) {
			Map<String, Object> oauthParams = new HashMap<String, Object>();
			oauthParams.put("code", uri.getQueryParameter("code"));
			startAuthorize(oauthParams);
			// Stops the redirect page from loading once its parameters have been taken.
			webView.stopLoading();
		} else if(url.indexOf("&oauth_verifier") != -1) {
			Map<String, Object> oauthParams = new HashMap<String, Object>();
			oauthParams.put("oauth_token", uri.getQueryParameter("oauth_token"));
			oauthParams.put("oauth_verifier", uri.getQueryParameter("oauth_verifier"));
			oauthParams.put("ts", tokenSecret);
			startAuthorize(oauthParams);
			webView.stopLoading();
		}
	}

	public void clickOnBack(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// The WebView is detached from its container before destroy is called on it.
		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		container.removeView(webView);
		webView.destroy();
		super.onDestroy();
	}
	
}
