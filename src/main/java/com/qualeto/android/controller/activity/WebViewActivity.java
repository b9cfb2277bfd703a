/*
 * A browser screen that shows the page title and swaps a progress bar for an open-in-browser
 * button as loading starts and ends.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;

import roboguice.inject.InjectView;

public class WebViewActivity extends BaseWebViewActivity {
	@InjectView(R.id.top_bar_title)
	private TextView titleView;
	@InjectView(R.id.progress_bar)
	private ProgressBar progressBar;
	@InjectView(R.id.broswer)
	private ImageView viewInBrowser;

	@Override
	protected void initTopBar(String title, String url) {
		titleView.setText(title);
	}

	@Override
	protected void onLoadStarted() {
		// While loading, only the progress bar shows; the browser button comes back in
		// onLoadFinished.
		progressBar.setVisibility(View.VISIBLE);
		viewInBrowser.setVisibility(View.GONE);
	}

	@Override
	protected void onLoadFinished() {
		progressBar.setVisibility(View.GONE);
		viewInBrowser.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts this screen for a URL and title; the "url" and "title" extra keys are the contract
	 * with the base activity.
	 */
	public static void startFrom(Context context, String url, String title) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}
	
	public void clickOnBack(View view) {
		finish();
	}
}
