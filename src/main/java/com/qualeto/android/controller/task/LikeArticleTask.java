/*
 * Flips the like state of an article on the user's side. While the task runs, the activity's like
 * button shows a fade animation. On success it updates the page and the activity's counters, and
 * shows a hint toast when the article became liked.
 */
package com.qualeto.android.controller.task;

import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.ArticlePage;

import org.apache.commons.lang.BooleanUtils;

public class LikeArticleTask extends BaseLikeItemTask {
	private ArticlePage page;

	public LikeArticleTask(BaseArticleActivity activity, ArticlePage page,
			ArticleInfo info) {
		super(activity, info);
		this.page = page;
	}

	@Override
	protected void onPreExecute() throws Exception {
		((BaseArticleActivity) context).getLike().startAnimation(
				AnimationUtils.loadAnimation(context,
						R.anim.fade_in_fade_out));
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		// info still holds the state before the tap, so the new state is its negation. For
		// example, not liked with 5 likes becomes liked with 5 + 1 = 6, and liked with 5 becomes
		// 4.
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
	protected void onFinally() throws RuntimeException {
		((BaseArticleActivity) context).getLike().clearAnimation();
		page = null;
		super.onFinally();
	}
}
