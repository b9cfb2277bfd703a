/*
 * Records or deletes a LIKED action for an article item on the server, chosen by the item's
 * current like state, while the like button shows a fade animation. On success it updates the page
 * and the activity with the flipped state and a like count moved by one. On failure it shows an
 * error toast only if the page still exists. onFinally stops the animation and drops the context,
 * page and info references.
 */
package com.qualeto.android.controller.task;

import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.ArticlePage;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

public class LikeItemTask extends QualetoAsyncTask<Void> {
	@Inject
	private HttpHelper httpHelper;
	private ArticlePage page;
	private ArticleInfo info;

	public LikeItemTask(BaseArticleActivity activity, ArticlePage page,
			ArticleInfo info) {
		super(activity);
		this.page = page;
		this.info = info;
	}

	@Override
	protected void onPreExecute() throws Exception {
		((BaseArticleActivity) context).getLike().startAnimation(
				AnimationUtils.loadAnimation(context,
						R.anim.fade_in_fade_out));
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", info.getItemId());
		httpParams.put("action", "LIKED");
		// An item already liked sends delete, otherwise record; both requests carry the same id
		// and action.
		httpHelper.post(info.isLikedByLoginUser() ? "delete"
				: "record", httpParams);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		// For example, not liked with 10 likes becomes liked with 10 + 1 = 11, and liked with 10
		// becomes 9.
		boolean isLikedByLoginUser = !info.isLikedByLoginUser();
		page.updateLikeState(isLikedByLoginUser);
		((BaseArticleActivity) context).updateArticleInfoAndDisplay(
				isLikedByLoginUser,
				info.getNumUsersLikeIt()
						+ BooleanUtils.toInteger(isLikedByLoginUser, 1, -1),
						info.getNumUsersCommentIt(), info.getNumWeiboCommentIt());
		if (isLikedByLoginUser) {
			ToastUtil.show(context, R.string.like_article_hint,
					Toast.LENGTH_SHORT);
		}

	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		if (!page.isDestroyed()) {
			ToastUtil.show(context, R.string.toast_like_article_error,
					Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onFinally() throws RuntimeException {
		((BaseArticleActivity) context).getLike().clearAnimation();
		context = null;
		page = null;
		info = null;
	}

}
