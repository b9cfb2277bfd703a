/*
 * Tests the comment features against the test server. These cover listing comments in their two
 * tabs, publishing a comment with its first-time prompt, mentions, syncing to Weibo, deleting,
 * replying, reposting a Weibo comment, the length limit and the night skin. Each test opens
 * screens with Robolectric, moves results between activities with handBack, and checks both the
 * screen text and the comments the server holds for an item. Text written in a test carries
 * System.nanoTime(), so that it can be told apart from other tests' comments on the same items.
 */
package com.qualeto.android.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.AtUserListActivity;
import com.qualeto.android.controller.activity.CommentActivity;
import com.qualeto.android.controller.activity.CommentDialogActivity;
import com.qualeto.android.controller.activity.CommentFragmentActivity;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

/** Comment jobs (D1-D7) and the rules they rest on. */
public class CommentJobsTest extends AppTestCase {

	@Test
	public void commentsShowInTheirTwoTabsAndTheCountGoesBackToTheArticle() throws Exception {
		ArticleActivity article = openArticle("i1", null);
		CommentFragmentActivity host = openComments(article, "续航提升很实在。");
		assertTrue(screenText(host).contains("转发微博：值得期待"));
		// The article's comment field, read after the comments screen hands back, must show the
		// server's comment count for i1 plus one. For example, 4 stored comments give 5.
		int site = server.getState().getCommentContents("i1").size();
		host.finish();
		handBack(article, host);
		assertEquals(String.valueOf(site + 1), ((TextView) article.findViewById(R.id.comment)).getText().toString());
	}

	@Test
	public void commentsThatCannotLoadOfflineStopShowingTheirLoad() throws Exception {
		network(-1);
		CommentFragmentActivity host = Robolectric.buildActivity(CommentFragmentActivity.class,
				new Intent().putExtra("itemId", "i2")).setup().get();
		// Offline, the comments screen shows the network-error toast. After background tasks
		// settle, the loading hint must be gone from the screen.
		waitUntil(() -> host.getString(R.string.network_error).equals(toast()));
		awaitBackgroundTasks();
		assertFalse(screenText(host).contains(host.getString(R.string.xlistview_header_hint_loading)));
	}

	@Test
	public void publishedCommentIsListedInTheSiteTabWithTheCountRaised() throws Exception {
		// A new Weibo account has no first comment yet, so the first-time prompt appears and
		// FIRST_COMMENT is recorded on the server.
		signInWithNewWeiboAccount();
		ArticleActivity article = openArticle("i5", null);
		CommentFragmentActivity host = openComments(article, null);
		host.findViewById(R.id.comment).performClick();
		CommentActivity writer = openStartedActivity(CommentActivity.class);
		String text = "主场这场球踢得漂亮" + System.nanoTime();
		type(writer, text);
		publish(writer);
		// Accepts the first-time prompt that the publish brings up.
		confirmPrompt();
		waitUntil(() -> writer.isFinishing());
		handBack(host, writer);
		waitUntil(() -> screenText(host).contains(text));
		assertTrue(server.getState().getCommentContents("i5").contains(text));
		assertTrue(server.getState().getUser(inject(UserService.class).getLoginUserInfo().getUser().getName()).toString()
				.contains("FIRST_COMMENT"));
		int count = server.getState().getCommentContents("i5").size();
		// Tab 0's count must come to equal the number of comments the server holds for i5.
		waitUntil(() -> tabCount(host, 0).equals(String.valueOf(count)));
	}

	@Test
	public void mentionSomeoneIFollowThroughThePicker() throws Exception {
		loginAs("alice@example.com");
		CommentActivity writer = openWriter("i4");
		writer.findViewById(R.id.at).performClick();
		Activity picker = openStartedActivity(AtUserListActivity.class);
		waitUntil(() -> screenText(picker).contains("无觅客服"));
		ListView list = (ListView) picker.findViewById(R.id.receiver_list);
		// Clicks the row at the position found by its text, passing null for the view argument.
		list.performItemClick(null, positionOf(list.getAdapter(), "无觅客服"), 0);
		handBack(writer, picker);
		String text = "请看看这条" + System.nanoTime();
		// The picker leaves a mention in the box, and the new text is appended after it. The
		// server must then store @无觅客服 followed by a space and the text.
		type(writer, editBox(writer).getText() + text);
		publish(writer);
		waitUntil(() -> server.getState().getCommentContents("i4").contains("@无觅客服 " + text));
	}

	@Test
	public void myCommentIsSyncedToWeibo() throws Exception {
		signInWithNewWeiboAccount();
		String text = "同步到微博" + System.nanoTime();
		CommentActivity writer = openWriter("i6");
		CheckBox sync = (CheckBox) writer.findViewById(R.id.sync_check_box);
		sync.performClick();
		// the check loads my info through the task that publishing uses again: it waits for that load's end
		waitUntil(() -> inject(HttpHelper.class).get("setting/sync/comment", new HashMap<String, Object>()).get("syncComment")
				.getBooleanValue() && userDetailLoadEnded());
		// The sync box must stay checked after the server setting and the user-detail load have
		// both settled.
		assertTrue(sync.isChecked());
		type(writer, text);
		publish(writer);
		confirmPrompt();
		waitUntil(() -> writer.isFinishing());
		CommentFragmentActivity host = openComments(openArticle("i6", null), text);
		// split with limit -1 keeps trailing empty strings, so the number of parts minus one
		// counts the occurrences. For example, aTbT splits into three parts, which means the text
		// appears twice.
		assertEquals(2, screenText(host).split(text, -1).length - 1);
	}

	@Test
	public void deleteMyCommentFromItsMenu() throws Exception {
		loginAs("alice@example.com");
		String text = "写错了，删掉" + System.nanoTime();
		// alice's comment is added directly on the server, so the test exercises only the delete.
		callServerAs("alice@example.com", "secret", "comment/add", "id", "i3", "c", text);
		CommentFragmentActivity host = openComments(openArticle("i3", null), text);
		host.clickOnComment(commentView(host, text));
		chooseMenuItem(R.string.menu_item_name_delete_comment);
		waitUntil(() -> !screenText(host).contains(text));
		assertFalse(server.getState().getCommentContents("i3").contains(text));
	}

	@Test
	public void theCommentsAndTheirMenuOutliveATurnOfTheScreen() throws Exception {
		loginAs("alice@example.com");
		String text = "转屏后删掉" + System.nanoTime();
		callServerAs("alice@example.com", "secret", "comment/add", "id", "i3", "c", text);
		openArticle("i3", null).comment(null);
		ActivityController<CommentFragmentActivity> turned = Robolectric.buildActivity(CommentFragmentActivity.class,
				nextStartedActivity(CommentFragmentActivity.class)).setup();
		// Background tasks settle before recreate, so the comment list must appear again on the
		// recreated instance, whose menu is then used to delete.
		awaitBackgroundTasks();
		CommentFragmentActivity host = turned.recreate().get();
		waitUntil(() -> screenText(host).contains(text));
		host.clickOnComment(commentView(host, text));
		chooseMenuItem(R.string.menu_item_name_delete_comment);
		waitUntil(() -> !screenText(host).contains(text));
	}

	@Test
	public void replyCarriesTheNameAndTheRepliedCommentAndShowsInTheConversation() throws Exception {
		// bob's own fresh comment: a seed one sinks out of sight as other tests comment on i1
		String replied = "续航提升很实在" + System.nanoTime();
		// rcid is the id the server returns for bob's comment, and the writer's result must carry
		// it back.
		String rcid = callServerAs("bob@example.com", "secret", "comment/add", "id", "i1", "c", replied).get("commentId").getTextValue();
		loginAs("alice@example.com");
		CommentFragmentActivity host = openComments(openArticle("i1", null), replied);
		host.clickOnComment(commentView(host, replied));
		chooseMenuItem(R.string.menu_item_name_reply);
		CommentActivity writer = openStartedActivity(CommentActivity.class);
		String text = "我也这么觉得" + System.nanoTime();
		type(writer, text);
		publish(writer);
		waitUntil(() -> writer.isFinishing());
		assertEquals(rcid, shadowOf(writer).getResultIntent().getStringExtra("rcid"));
		// The reply is stored as @小博: followed by the text, where 小博 is the author of the replied
		// comment.
		assertTrue(server.getState().getCommentContents("i1").contains("@小博:" + text));
		handBack(host, writer);
		waitUntil(() -> screenText(host).contains("@小博:" + text));
		host.clickOnComment(commentView(host, text));
		chooseMenuItem(R.string.menu_item_name_view_dialog);
		Activity dialog = openStartedActivity(CommentDialogActivity.class);
		// The conversation view must show both the replied comment and the reply.
		waitUntil(() -> screenText(dialog).contains(replied) && screenText(dialog).contains(text));
	}

	@Test
	public void weiboCommentIsRepostedAsMyComment() throws Exception {
		loginAs("alice@example.com");
		CommentFragmentActivity host = openComments(openArticle("i1", null), "转发微博：值得期待");
		tab(host, 1).performClick();
		host.clickOnComment(commentView(host, "转发微博：值得期待"));
		CommentActivity writer = openStartedActivity(CommentActivity.class);
		// Reposting a Weibo comment prefills //@author:text, and the new text is typed in front of
		// it.
		assertEquals("//@数码达人:转发微博：值得期待", editBox(writer).getText().toString());
		String text = "说得对" + System.nanoTime();
		type(writer, text + editBox(writer).getText());
		publish(writer);
		waitUntil(() -> server.getState().getCommentContents("i1").contains(text + "//@数码达人:转发微博：值得期待"));
	}

	@Test
	public void commentLengthIsCountedAsDisplayedAndEmptyOrTooLongIsRefused() throws Exception {
		loginAs("alice@example.com");
		CommentActivity writer = openWriter("i4");
		assertFalse(writer.findViewById(R.id.right_text_btn).isEnabled());
		// 299 copies of 字 plus ab bring the counter to 0, and one more letter c brings it to -1.
		// This fits the two Latin letters together taking the last of the 300 places.
		String limit = "字".repeat(299) + "ab";
		type(writer, limit);
		assertEquals("0", ((TextView) writer.findViewById(R.id.delete)).getText().toString());
		assertTrue(writer.findViewById(R.id.right_text_btn).isEnabled());
		type(writer, limit + "c");
		assertEquals("-1", ((TextView) writer.findViewById(R.id.delete)).getText().toString());
		int before = server.getState().getCommentContents("i4").size();
		publish(writer);
		// Publishing over the limit shows the limit toast for 300. It must neither finish the
		// writer nor add a comment on the server.
		assertEquals(writer.getString(R.string.toast_comment_text_limit, 300), toast());
		assertFalse(writer.isFinishing());
		assertEquals(before, server.getState().getCommentContents("i4").size());
	}

	@Test
	public void theWriterTurnsBackToDayWhenTheSkinDoes() throws Exception {
		loginAs("alice@example.com");
		// The night skin is saved before the writer is built, so the box starts in color_12.
		inject(PreferencesHelper.class).save(SkinMode.NIGHT, "current_skin");
		Intent intent = new Intent(inject(android.app.Application.class), CommentActivity.class).putExtra("itemId", "i4");
		ActivityController<CommentActivity> writer = Robolectric.buildActivity(CommentActivity.class, intent).setup();
		EditText box = (EditText) writer.get().findViewById(R.id.edit_box);
		assertEquals(writer.get().getResources().getColor(R.color.color_12), box.getCurrentTextColor());
		// an article opened over it, from a push, turns the night mode off
		writer.pause().stop();
		ArticleActivity article = openArticle("i1", null);
		article.more(article.findViewById(R.id.more));
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.night_mode)).setChecked(false);
		ShadowDialog.getLatestDialog().dismiss();
		// Restarting and resuming the writer must pick up the day skin, which turns the box to
		// color_14.
		writer.restart().resume();
		assertEquals(writer.get().getResources().getColor(R.color.color_14), box.getCurrentTextColor());
	}

	// ---- helpers

	static CommentFragmentActivity openComments(ArticleActivity article, String shown) throws Exception {
		// When shown is null, the wait is for the empty-comment hint instead of a given text.
		article.comment(null);
		CommentFragmentActivity host = openStartedActivity(CommentFragmentActivity.class);
		waitUntil(() -> shown == null ? screenText(host).contains(host.getString(R.string.empty_comment_hint))
				: screenText(host).contains(shown));
		return host;
	}

	static CommentActivity openWriter(String itemId) throws Exception {
		Intent intent = new Intent(inject(android.app.Application.class), CommentActivity.class).putExtra("itemId", itemId);
		// The writer is built directly with the item id. Background tasks are drained before it is
		// returned, so its load is done when the test starts typing.
		CommentActivity writer = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		awaitBackgroundTasks();
		return writer;
	}

	static void loginAs(String email) throws Exception {
		login(email, "secret");
		awaitBackgroundTasks();
	}

	/** Accepts the first-time prompt once it pops up. */
	static void confirmPrompt() throws Exception {
		// The prompt is recognised by its button_stub_1 view. The null checks cover the moments
		// before any dialog, or that button, exists.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_stub_1) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_stub_1).performClick();
	}

	/** Hands the finished activity's result back to the one that started it, as Android would. */
	static void handBack(Activity starter, Activity started) {
		// Passes the started activity's own intent as the request to match, together with its
		// result code and result data.
		shadowOf(starter).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	static EditText editBox(Activity writer) {
		return (EditText) writer.findViewById(R.id.edit_box);
	}

	static void type(Activity writer, String text) {
		editBox(writer).setText(text);
		// Puts the caret at the end of the text, where typing would leave it.
		editBox(writer).setSelection(text.length());
	}

	static void publish(Activity writer) {
		writer.findViewById(R.id.right_text_btn).performClick();
		// Idling the main looper runs what the click posted, so checks made right after publish
		// see its effect.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static View tab(Activity host, int index) {
		// Each child of the indicator view is one tab. Index 0 is the tab whose count is checked
		// against the server's comments, and index 1 holds the Weibo comment.
		return ((ViewGroup) host.findViewById(R.id.indicator)).getChildAt(index);
	}

	static String tabCount(Activity host, int index) {
		return ((TextView) tab(host, index).findViewById(R.id.comment_count)).getText().toString();
	}

	static int positionOf(ListAdapter adapter, String text) {
		// Returns the first row whose gathered text contains the given text, and fails with an
		// AssertionError when no row does.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (textOf(adapter.getView(i, null, null)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("not listed: " + text);
	}

	static String textOf(View view) {
		// A TextView gives its own text, and a ViewGroup gives each child's text in turn, each
		// followed by a newline. Any other view gives an empty string.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
			}
		}
		return text.toString();
	}

	/** The shown comment's text view, which carries the comment and is clicked to open its menu. */
	static View commentView(Activity activity, String text) {
		// Searches the window's touchable views for a comment_content view whose text contains the
		// given text, and the first match is returned.
		for (View view : activity.getWindow().getDecorView().getTouchables()) {
			if (view.getId() == R.id.comment_content && ((TextView) view).getText().toString().contains(text)) {
				return view;
			}
		}
		throw new AssertionError("not shown: " + text);
	}

	/** Signs in with a new Weibo account, as the Weibo sign-in page would: a new user, Weibo bound, no prompt done. */
	static void signInWithNewWeiboAccount() throws Exception {
		// A LoginActivity is set up first. The sign-in itself then goes straight through
		// HttpHelper calls rather than the screen's buttons.
		Robolectric.buildActivity(LoginActivity.class).setup();
		HttpHelper http = inject(HttpHelper.class);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("app", "SINA");
		String authUrl = http.get("reg/authapp", params).get("authUrl").getTextValue();
		// The greedy pattern removes everything up to and including the last ?code= or &code=, so
		// the remainder is the code only when code is the final parameter. For example,
		// cb?state=1&code=abc leaves abc.
		String code = weiboSignInRedirect(authUrl, "reader" + System.nanoTime()).replaceAll(".*[?&]code=", "");
		params.clear();
		params.put("code", code);
		// The answer from bindapp supplies the user and the cookie. These are stored in
		// UserService with the current device id, so the app counts as logged in as the new user.
		JsonNode root = http.post("login/bindapp/SINA", params);
		UserService users = inject(UserService.class);
		users.updateUserInfo(new UserService.LoginUserInfo(inject(JacksonMapper.class).fromJson(root, MobileUser.class, "user"),
				null, root.get("cookie").getTextValue(), users.getDeviceId()));
	}
}
