/*
 * Receives a Weibo sign-on outcome: token parameters, cancellation or error text.
 */
package com.qualeto.android.model.helper.sso;

import java.util.Map;

public interface SinaSSOAuthCallback {
	void onSuccess(Map<String, Object> oauthParams);

	void onCancel();

	void onError(String errorMsg);
}
