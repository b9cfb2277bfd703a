/*
 * Shows a web page of promoted apps for this app's id, taken from the app metadata. The page
 * reloads each time the fragment is shown again, and the WebView is destroyed with the fragment.
 * Links open outside the view through an ACTION_VIEW intent, and a badge reflects the unread
 * notification count.
 */
package com.qualeto.android.controller.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class RecommendationFragment extends RoboFragment implements
		NotificationUpdateCallback {
	@InjectView(R.id.title)
	private TextView title;
	@InjectView(R.id.web_view)
	private WebView webView;
	@InjectView(R.id.notice)
	private ImageView noticeImage;

	@Inject
	private ApplicationInfoService applicationInfoService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_recommendation, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		title.setText(ChannelItem.RECOMMENDATION.getName());
		// A fully transparent background lets the fragment layout show through the page.
		webView.setBackgroundColor(0x00000000);
		webView.getSettings().setJavaScriptEnabled(true);
		// getString yields null for a missing key, and string concatenation then puts the text
		// "null" into the id parameter.
		webView.loadUrl(HttpHelper.serverUrl() + "app/mobile/promoting/apps/page?type=android&id="
				+ applicationInfoService.getMetaData().getString(
						AppConstants.META_QUALETO_AUTO_APP_ID));

		webView.setWebViewClient(new WebViewClient() {
			// One dialog per client. It is shown on page start and dismissed on page finish.
			private ProgressingDialog progressingDialog = new ProgressingDialog(
					getActivity());

			@Override
			public void onPageFinished(WebView view, String url) {
				progressingDialog.dismiss();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressingDialog.show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The link is handed to whatever app handles ACTION_VIEW. Returning true stops the
				// WebView from loading it itself.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Reloads only when the fragment becomes visible, not when it is hidden.
		if (!hidden) {
			webView.reload();
		}
	}

	@Override
	public void updateNotificationCount() {
		// Skips the update when the fragment is not attached to an activity.
		if (getActivity() != null) {
			AppUnreadNotificationCount unreadNotificationCount = ((MainApplication) getActivity()
					.getApplication()).getUnreadNotificationCount();
			Utils.setVisibilityByCount(noticeImage, unreadNotificationCount
					.getNotificationCount());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}
}
