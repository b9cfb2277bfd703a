package com.qualeto.android.comments;

import static com.qualeto.android.comments.CommentJobsTest.chooseMenuItem;
import static com.qualeto.android.comments.CommentJobsTest.commentView;
import static com.qualeto.android.comments.CommentJobsTest.confirmPrompt;
import static com.qualeto.android.comments.CommentJobsTest.loginAs;
import static com.qualeto.android.comments.CommentJobsTest.openArticle;
import static com.qualeto.android.comments.CommentJobsTest.openComments;
import static com.qualeto.android.comments.CommentJobsTest.openNext;
import static com.qualeto.android.comments.CommentJobsTest.signInWithNewWeiboAccount;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import android.app.Activity;
import android.webkit.WebView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.controller.activity.CommentFragmentActivity;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;

/** Like jobs (E1-E4) and the login they need. */
public class LikeJobsTest extends AppTestCase {

	@Test
	public void likeAnArticleAfterTheFirstLikePromptAndUnlikeIt() throws Exception {
		signInWithNewWeiboAccount();
		ArticleActivity article = openArticle("i6");
		int before = server.getState().getLikeCount("i6");
		article.like(article.getLike());
		confirmPrompt();
		waitUntil(() -> server.getState().getLikeCount("i6") == before + 1);
		waitUntil(() -> article.getLike().getText().toString().equals(String.valueOf(before + 1)));
		article.like(article.getLike());
		waitUntil(() -> server.getState().getLikeCount("i6") == before);
		waitUntil(() -> article.getLike().getText().toString().equals(before == 0 ? "" : String.valueOf(before)));
	}

	@Test
	public void likeACommentAndUnlikeIt() throws Exception {
		signInWithNewWeiboAccount();
		CommentFragmentActivity host = openComments(openArticle("i2"), "欢迎大家在评论区交流。");
		host.clickOnComment(commentView(host, "欢迎大家在评论区交流。"));
		chooseMenuItem(R.string.menu_item_name_like_comment);
		confirmPrompt();
		waitUntil(() -> likers("c3").contains(nameOfLoginUser()));
		host = openComments(openArticle("i2"), "欢迎大家在评论区交流。");
		host.clickOnComment(commentView(host, "欢迎大家在评论区交流。"));
		chooseMenuItem(R.string.menu_item_name_dislike_comment);
		waitUntil(() -> !likers("c3").contains(nameOfLoginUser()));
	}

	@Test
	public void whoLikedAnArticleAndWhoLikedAComment() throws Exception {
		loginAs("alice@example.com");
		ArticleActivity article = openArticle("i1");
		WebView web = article.findViewById(R.id.web_view);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"qualeto://hybrid?info={\"action\":\"clickOnUsersLikeIt\",\"args\":{}}");
		Activity articleLikers = openNext();
		waitUntil(() -> screenText(articleLikers).contains("小博") && screenText(articleLikers).contains("无觅客服"));
		CommentFragmentActivity host = openComments(article, "续航提升很实在。");
		host.clickOnComment(commentView(host, "续航提升很实在。"));
		chooseMenuItem(R.string.menu_item_name_like_comment_users);
		Activity commentLikers = openNext();
		waitUntil(() -> screenText(commentLikers).contains("爱丽丝"));
	}

	@Test
	public void myLikedArticlesAndMyCommentsOthersLiked() throws Exception {
		loginAs("bob@example.com");
		BaseUserActivity.startFrom(openArticle("i1"), "小博");
		UserActivity page = openNext();
		page.clickOnNumLike(null);
		Activity likedItems = openNext();
		waitUntil(() -> screenText(likedItems).contains("新款手机发布，续航提升三成"));
		page.clickOnLikedComments(null);
		Activity likedComments = openNext();
		waitUntil(() -> screenText(likedComments).contains("续航提升很实在。"));
	}

	@Test
	public void likingWhenLoggedOutLeadsToLogin() throws Exception {
		HttpHelper http = inject(HttpHelper.class);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("device", "comments-test-device");
		http.setCookie(http.post("first", params).get("cookie").getTextValue());
		ArticleActivity article = openArticle("i3");
		int before = server.getState().getLikeCount("i3");
		article.like(article.getLike());
		assertEquals(LoginActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		assertEquals(before, server.getState().getLikeCount("i3"));
	}

	private static String nameOfLoginUser() {
		return inject(UserService.class).getLoginUserInfo().getUser().getName();
	}

	private static String likers(String commentId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", commentId);
		return inject(HttpHelper.class).get("comment/like/users", params).toString();
	}
}
