/*
 * Exercises likes on articles and comments end to end, along with the lists of who liked what.
 * Each test signs in or logs in through helpers shared with CommentJobsTest, then acts on
 * activities opened for the server's articles. It polls with waitUntil until the server state and
 * the screen agree. Server-side checks read server.getState() counters or call the likers endpoint
 * directly through the app's own HttpHelper. The last test builds a session by hand from the
 * "first" call's cookie, with no user logged in.
 */
package com.qualeto.android.comments;

import static com.qualeto.android.comments.CommentJobsTest.commentView;
import static com.qualeto.android.comments.CommentJobsTest.confirmPrompt;
import static com.qualeto.android.comments.CommentJobsTest.loginAs;
import static com.qualeto.android.comments.CommentJobsTest.openComments;
import static com.qualeto.android.comments.CommentJobsTest.signInWithNewWeiboAccount;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import android.app.Activity;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.controller.activity.CommentFragmentActivity;
import com.qualeto.android.controller.activity.LikedCommentsActivity;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.activity.UserLikeItemsActivity;
import com.qualeto.android.controller.activity.UserListActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;

/** Like jobs (E1-E4) and the login they need. */
public class LikeJobsTest extends AppTestCase {

	@Test
	public void likeAnArticleAfterTheFirstLikePromptAndUnlikeIt() throws Exception {
		signInWithNewWeiboAccount();
		ArticleActivity article = openArticle("i6", null);
		// Read before acting, so the test holds for any likes earlier tests left on i6; every
		// later check is relative to this count.
		int before = server.getState().getLikeCount("i6");
		article.like(article.getLike());
		// Confirms the prompt shown on the first like; the server count is awaited only after
		// this.
		confirmPrompt();
		waitUntil(() -> server.getState().getLikeCount("i6") == before + 1);
		// The label shows the new count: for example, 3 likes before gives "4" after the like.
		waitUntil(() -> article.getLike().getText().toString().equals(String.valueOf(before + 1)));
		// A second tap on the same view toggles the like off, and no prompt is confirmed this
		// time.
		article.like(article.getLike());
		waitUntil(() -> server.getState().getLikeCount("i6") == before);
		// When the count falls back to zero, the label is expected to be empty rather than "0".
		waitUntil(() -> article.getLike().getText().toString().equals(before == 0 ? "" : String.valueOf(before)));
	}

	@Test
	public void likeACommentAndUnlikeIt() throws Exception {
		signInWithNewWeiboAccount();
		CommentFragmentActivity host = openComments(openArticle("i2", null), "欢迎大家在评论区交流。");
		host.clickOnComment(commentView(host, "欢迎大家在评论区交流。"));
		chooseMenuItem(R.string.menu_item_name_like_comment);
		confirmPrompt();
		// The check reads the likers of c3 from the server, not from the screen.
		waitUntil(() -> likers("c3").contains(nameOfLoginUser()));
		// The article and its comments are opened again before the second tap, and the menu is
		// then expected to offer the dislike item.
		host = openComments(openArticle("i2", null), "欢迎大家在评论区交流。");
		host.clickOnComment(commentView(host, "欢迎大家在评论区交流。"));
		chooseMenuItem(R.string.menu_item_name_dislike_comment);
		waitUntil(() -> !likers("c3").contains(nameOfLoginUser()));
	}

	@Test
	public void whoLikedAnArticleAndWhoLikedAComment() throws Exception {
		loginAs("alice@example.com");
		ArticleActivity article = openArticle("i1", null);
		// Calls clickOnUsersLikeIt through pageCalls with the argument "{}"; the UserListActivity
		// that this starts is then opened.
		pageCalls(article, "clickOnUsersLikeIt", "{}");
		Activity articleLikers = openStartedActivity(UserListActivity.class);
		// Both likers must appear, and the list fills asynchronously, so the test waits for it.
		waitUntil(() -> screenText(articleLikers).contains("小博") && screenText(articleLikers).contains("无觅客服"));
		CommentFragmentActivity host = openComments(article, "续航提升很实在。");
		host.clickOnComment(commentView(host, "续航提升很实在。"));
		chooseMenuItem(R.string.menu_item_name_like_comment_users);
		Activity commentLikers = openStartedActivity(UserListActivity.class);
		waitUntil(() -> screenText(commentLikers).contains("爱丽丝"));
	}

	@Test
	public void myLikedArticlesAndMyCommentsOthersLiked() throws Exception {
		loginAs("bob@example.com");
		// Starts the profile for this screen name from an article activity; its counters then lead
		// to the liked items and the liked comments.
		BaseUserActivity.startFrom(openArticle("i1", null), "小博");
		UserActivity page = openStartedActivity(UserActivity.class);
		page.clickOnNumLike(null);
		Activity likedItems = openStartedActivity(UserLikeItemsActivity.class);
		waitUntil(() -> screenText(likedItems).contains("新款手机发布，续航提升三成"));
		page.clickOnLikedComments(null);
		Activity likedComments = openStartedActivity(LikedCommentsActivity.class);
		waitUntil(() -> screenText(likedComments).contains("续航提升很实在。"));
	}

	@Test
	public void likingWhenLoggedOutLeadsToLogin() throws Exception {
		HttpHelper http = inject(HttpHelper.class);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("device", "comments-test-device");
		// Registers a device with the "first" call and keeps only the cookie it returns, giving a
		// session with no logged-in user.
		http.setCookie(http.post("first", params).get("cookie").getTextValue());
		ArticleActivity article = openArticle("i3", null);
		int before = server.getState().getLikeCount("i3");
		article.like(article.getLike());
		// A logged-out like must start LoginActivity, and the count on i3 must stay unchanged.
		assertEquals(LoginActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		assertEquals(before, server.getState().getLikeCount("i3"));
	}

	/**
	 * Name of the user that UserService holds as logged in, which is looked for in the likers
	 * text.
	 */
	private static String nameOfLoginUser() {
		return inject(UserService.class).getLoginUserInfo().getUser().getName();
	}

	/**
	 * Returns the whole likers response as text, so the containment checks match a name anywhere
	 * in it rather than in one parsed field.
	 */
	private static String likers(String commentId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", commentId);
		return inject(HttpHelper.class).get("comment/like/users", params).toString();
	}
}
