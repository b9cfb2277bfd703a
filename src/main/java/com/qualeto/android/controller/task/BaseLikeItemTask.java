/*
 * Toggles the logged-in user's like on an article by posting its item id with action LIKED, to
 * "delete" when the article is currently liked and to "record" otherwise. A failure shows a
 * like-error toast.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class BaseLikeItemTask extends QualetoAsyncTask<Void> {
	@Inject
	private HttpHelper httpHelper;
	
	protected ArticleInfo info;

	public BaseLikeItemTask(Activity activity, ArticleInfo info) {
		super(activity);
		this.info = info;
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", info.getItemId());
		httpParams.put("action", "LIKED");
		// The endpoint is picked from the liked flag as it is when call runs; this task never
		// changes that flag itself.
		httpHelper.post(info.isLikedByLoginUser() ? "delete" : "record", httpParams);
		return null;
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_like_article_error, Toast.LENGTH_SHORT);
	}
	
	@Override
	protected void onFinally() throws RuntimeException {
		// Context and info are cleared after the run ends, so the task keeps no reference to the
		// activity or article afterwards.
		context = null;
		info = null;
	}
}
