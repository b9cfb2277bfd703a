/*
 * Completes a Sina or QQ OAuth login by sending the redirect parameters to the server in an
 * AuthorizeTask. On success it returns a provider-specific result code to the caller, and
 * otherwise it shows the server's error.
 */
package com.qualeto.android.controller.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.task.AuthorizeTask;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.InjectView;

public class WeiboOAuthActivity extends WebViewOAuthActivity {
	@InjectView(R.id.top_bar_title)
	private TextView titleView;

	@Override
	protected void initTopBar() {
		titleView.setText(R.string.title_weibo_connect);
		// Hides the progress bar as soon as the views exist.
		progressBar.setVisibility(View.GONE);
	}

	@Override
	protected void startAuthorize(Map<String, Object> oauthParams) {
		// The presence of a token secret marks the OAuth 1 flow and chooses QQ; with no secret the
		// app is SINA.
		MobileSocialConnectApp app = (tokenSecret == null) ? MobileSocialConnectApp.SINA : MobileSocialConnectApp.QQ;
		new AuthorizeTask(this, app) {
			@Override
			protected void onSuccess(JsonNode result) throws Exception {
				// Reads the "error" field of the response; a missing field gives null, which
				// counts as success.
				String error = WeiboOAuthActivity.this.jacksonMapper.fromJson(result, String.class, "error");
				if (error == null) {
					// The result code repeats the tokenSecret test above, so the caller can tell
					// which provider was connected.
					WeiboOAuthActivity.this.setResult((WeiboOAuthActivity.this.tokenSecret == null) ? R.id.result_code_sina_oauth : R.id.result_code_qq_oauth);
					WeiboOAuthActivity.this.finish();
				} else {
					contextToast.show(error, Toast.LENGTH_LONG);
				}
			}
		}.execute(oauthParams);
	}
	
}
