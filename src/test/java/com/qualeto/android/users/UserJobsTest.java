package com.qualeto.android.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.MessageDetailActivity;
import com.qualeto.android.controller.activity.NotificationMoreActivity;
import com.qualeto.android.controller.activity.PrivateMsgReceiverListActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.activity.UserRelationActivity;
import com.qualeto.android.controller.activity.WeiboBindingActivity;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.NotificationTabFragment;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.reading.ArticlePageTest;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUser;

public class UserJobsTest extends AppTestCase {

	@Test
	public void profilesShowTheUserAndTheirActivity() throws Exception {
		login("alice@example.com", "secret");
		MainActivity main = openMainScreen();
		main.clickOnMine(null);
		UserActivity mine = Robolectric.buildActivity(UserActivity.class, nextStartedActivity()).setup().get();
		// the pages share one LoadUserDetailInfoTask, whose end clears its context: the next page waits for that end
		waitUntil(() -> screenText(mine).contains("爱看科技新闻")
				&& userDetailLoadEnded());
		UserActivity bobs = openUserPage(main, "小博");
		waitUntil(() -> screenText(bobs).contains("续航提升很实在。") && screenText(bobs).contains("财经和体育")
				&& showsAvatar((ImageView) bobs.findViewById(R.id.avatar), "bob.png"));
	}

	@Test
	public void followFromTheUsersPageShowsInTheirFans() throws Exception {
		callServerAs("alice@example.com", "secret", "user/follow/delete", "u", "bob");
		login("alice@example.com", "secret");
		UserActivity page = openUserPage(openMainScreen(), "小博");
		waitUntil(() -> screenText(page).contains("财经和体育"));
		page.findViewById(R.id.button).performClick();
		waitUntil(() -> server.getState().isFollowing("alice", "bob"));
		page.findViewById(R.id.fans).performClick();
		UserRelationActivity fans = Robolectric.buildActivity(UserRelationActivity.class, nextStartedActivity()).setup().get();
		waitUntil(() -> screenText(fans).contains("爱丽丝"));
	}

	@Test
	public void aFollowFromMyFansStaysShownAfterARefresh() throws Exception {
		callServerAs("alice@example.com", "secret", "user/follow/delete", "u", "bob");
		login("alice@example.com", "secret");
		UserRelationActivity fans = Robolectric.buildActivity(UserRelationActivity.class, new Intent().putExtra("userName", "alice")
				.putExtra("type", UserRelationActivity.UserPageRelationType.FANS)).setup().get();
		waitUntil(() -> screenText(fans).contains("小博"));
		fans.clickOnFollow(followButton(fans, "bob"));
		waitUntil(() -> server.getState().isFollowing("alice", "bob"));
		// the follow's own end turns the row round: the refresh starts after it, as a user's pull would
		awaitBackgroundTasks();
		((XListView) fans.findViewById(R.id.list_view)).fakePullRefresh();
		awaitBackgroundTasks();
		assertEquals(true, followButton(fans, "bob").getTag(R.id.user_info_tag));
	}

	@Test
	public void openingMyFansClearsTheNewFanBadge() throws Exception {
		callServerAs("support@example.com", "support", "user/follow/delete", "u", "alice");
		callServerAs("support@example.com", "support", "user/follow/add", "u", "alice");
		login("alice@example.com", "secret");
		MainActivity main = openMainScreen();
		waitUntil(() -> unread().getNumFollowNotification() > 0);
		main.clickOnMine(null);
		ActivityController<UserActivity> page = Robolectric.buildActivity(UserActivity.class, nextStartedActivity()).setup();
		UserActivity mine = page.get();
		assertEquals(View.VISIBLE, mine.findViewById(R.id.follow_notification_count).getVisibility());
		mine.findViewById(R.id.fans).performClick();
		page.pause();
		UserRelationActivity fans = Robolectric.buildActivity(UserRelationActivity.class, nextStartedActivity()).setup().get();
		waitUntil(() -> screenText(fans).contains("无觅客服") && screenText(fans).contains("小博"));
		page.resume();
		assertEquals(View.GONE, mine.findViewById(R.id.follow_notification_count).getVisibility());
		mine.findViewById(R.id.followings).performClick();
		UserRelationActivity followings = Robolectric.buildActivity(UserRelationActivity.class, nextStartedActivity()).setup().get();
		waitUntil(() -> screenText(followings).contains("无觅客服"));
	}

	@Test
	public void weiboIconOpensTheUsersMicroblog() throws Exception {
		login("alice@example.com", "secret");
		UserActivity page = openUserPage(openMainScreen(), "无觅客服");
		waitUntil(() -> page.findViewById(R.id.sina).isShown());
		page.findViewById(R.id.sina).performClick();
		assertEquals("http://weibo.com/n/" + URLEncoder.encode("无觅客服", "UTF-8"), nextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void firstCommentLikeShowsTheTipAndTheBindWeiboNudge() throws Exception {
		login("support@example.com", "support");
		UserActivity page = openUserPage(openMainScreen(), "小博");
		// the like loads my info through the task that loads the page's profile: it waits for that end
		waitUntil(() -> screenText(page).contains("续航提升很实在。")
				&& userDetailLoadEnded());
		likeFirstComment(page);
		click(ShadowDialog.getLatestDialog(), "微博同步设置");
		assertEquals(WeiboBindingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		likeFirstComment(page);
		click(ShadowDialog.getLatestDialog(), "知道了");
		waitUntil(() -> server.getState().getUser("support").path("prompts").toString().contains("FIRST_COMMENT_LIKE"));
	}

	@Test
	public void aReplyShowsInMyNotifications() throws Exception {
		String reply = "@爱丽丝 回复通知" + System.nanoTime();
		callServerAs("support@example.com", "support", "comment/add", "id", "i1", "rcid", "c2", "c", reply);
		login("alice@example.com", "secret");
		NotificationTabFragment tabs = openNotifications(openMainScreen());
		waitUntil(() -> viewWithText(tabs.getView(), reply) != null && unread().getNumNotification() == 0);
	}

	@Test
	public void aLikeInMyNotificationsCountsOnTheCommentLiked() throws Exception {
		String opened = "@爱丽丝 先点开" + System.nanoTime();
		String liked = "@爱丽丝 再点赞" + System.nanoTime();
		callServerAs("support@example.com", "support", "comment/add", "id", "i1", "rcid", "c2", "c", opened);
		callServerAs("bob@example.com", "secret", "comment/add", "id", "i1", "rcid", "c2", "c", liked);
		callServerAs("alice@example.com", "secret", "user/prompt/done", "prompt", "FIRST_COMMENT_LIKE");
		login("alice@example.com", "secret");
		NotificationTabFragment tabs = openNotifications(openMainScreen());
		waitUntil(() -> viewWithText(tabs.getView(), opened) != null && viewWithText(tabs.getView(), liked) != null);
		tabs.clickOnComment(viewWithText(tabs.getView(), opened));
		chooseMenuItem(R.string.menu_item_name_cancel);
		View comment = viewWithText(tabs.getView(), liked);
		tabs.clickOnComment(comment);
		chooseMenuItem(R.string.menu_item_name_like_comment);
		TextView likes = (TextView) ((View) comment.getParent()).findViewById(R.id.comment_likes);
		waitUntil(() -> likes.getVisibility() == View.VISIBLE && likes.getText().toString().equals("1"));
	}

	@Test
	public void footerOpensAllNotifications() throws Exception {
		callServerAs("bob@example.com", "secret", "comment/like", "id", "c2");
		login("alice@example.com", "secret");
		NotificationTabFragment tabs = openNotifications(openMainScreen());
		waitUntil(() -> viewWithText(tabs.getView(), "查看全部通知") != null);
		viewWithText(tabs.getView(), "查看全部通知").performClick();
		NotificationMoreActivity more = Robolectric.buildActivity(NotificationMoreActivity.class, nextStartedActivity()).setup().get();
		waitUntil(() -> screenText(more).contains("小博"));
	}

	@Test
	public void conversationsListAndDelete() throws Exception {
		String text = "删除对话" + System.nanoTime();
		callServerAs("bob@example.com", "secret", "message/add", "u", "爱丽丝", "c", text);
		login("alice@example.com", "secret");
		NotificationTabFragment tabs = openNotifications(openMainScreen());
		tabHost(tabs).setCurrentTab(1);
		waitUntil(() -> screenText(tabs.getActivity()).contains(text));
		ListView chats = (ListView) tabs.getCurrentFragment().getView().findViewById(R.id.chat_info_list);
		chats.getOnItemLongClickListener().onItemLongClick(chats, null, 2, 1);
		chooseMenuItem(R.string.menu_item_name_delete_chat);
		waitUntil(() -> !screenText(tabs.getActivity()).contains(text));
		assertFalse(callServerAs("alice@example.com", "secret", "message", "p", "0").toString().contains(text));
	}

	@Test
	public void chatWithSupportSendsFeedbackAndDeletes() throws Exception {
		login("alice@example.com", "secret");
		UserActivity page = openUserPage(openMainScreen(), "无觅客服");
		page.findViewById(R.id.top_bar_right_btn).performClick();
		MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class, nextStartedActivity()).setup().get();
		waitUntil(() -> screenText(chat).contains("欢迎使用 Qualeto 阅读器"));
		int unreadBefore = unreadMessages("support@example.com", "support");
		String text = "反馈" + System.nanoTime();
		((EditText) chat.findViewById(R.id.message_edit_box)).setText(text);
		chat.findViewById(R.id.send).performClick();
		ListView list = (ListView) chat.findViewById(R.id.msg_list);
		// in the conversation, not just in the edit box, which keeps the text until the send is over
		waitUntil(() -> viewWithText(list, text) != null);
		assertTrue(server.getState().getMessageContents("alice", "support").contains(text + "「发自我的Android App」"));
		assertTrue(server.getState().getFeedbacks().toString().contains(text));
		assertEquals(unreadBefore + 1, unreadMessages("support@example.com", "support"));
		View row = viewWithText(list, text);
		View tagged = row;
		while (!(tagged.getTag() instanceof Integer)) {
			tagged = (View) tagged.getParent();
		}
		chat.deleteMessage(tagged);
		chooseMenuItem("删除");
		waitUntil(() -> !screenText(chat).contains(text));
		assertFalse(callServerAs("alice@example.com", "secret", "message/detail", "u", "无觅客服", "p", "0").toString().contains(text));
	}

	@Test
	public void newMessageStartsFromTheReceiverPicker() throws Exception {
		login("alice@example.com", "secret");
		MainActivity main = openMainScreen();
		NotificationTabFragment tabs = openNotifications(main);
		tabHost(tabs).setCurrentTab(1);
		waitUntil(() -> viewWithText(tabs.getView(), "私信") != null);
		main.showReceiverSelectionPage(null);
		Intent picker = nextStartedActivity();
		PrivateMsgReceiverListActivity receivers = Robolectric.buildActivity(PrivateMsgReceiverListActivity.class, picker).setup().get();
		waitUntil(() -> screenText(receivers).contains("无觅客服"));
		ListView list = (ListView) receivers.findViewById(R.id.receiver_list);
		View row = viewWithText(list, "无觅客服");
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent chatIntent = nextStartedActivity();
		assertEquals("无觅客服", chatIntent.getStringExtra("screenName"));
		assertTrue(receivers.isFinishing());
		// the conversation answers the main screen's request in the picker's place, once a message is sent
		assertTrue((chatIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class, chatIntent).setup().get();
		String text = "新私信" + System.nanoTime();
		((EditText) chat.findViewById(R.id.message_edit_box)).setText(text);
		chat.findViewById(R.id.send).performClick();
		waitUntil(() -> Shadows.shadowOf(chat).getResultCode() == Activity.RESULT_OK);
		Shadows.shadowOf(main).receiveResult(picker, Activity.RESULT_OK, null);
		waitUntil(() -> screenText(main).contains(text));
	}

	@Test
	public void unreadBadgesFollowAMessage() throws Exception {
		callServerAs("support@example.com", "support", "message/add", "u", "爱丽丝", "c", "未读" + System.nanoTime());
		// an unread notification too, whatever other tests left read: with none the screen opens on the messages tab itself
		callServerAs("support@example.com", "support", "comment/add", "id", "i7", "c", "@爱丽丝 未读" + System.nanoTime());
		login("alice@example.com", "secret");
		MainActivity main = openMainScreen();
		waitUntil(() -> unread().getNumMsg() > 0 && unread().getNumNotification() > 0);
		NotificationTabFragment tabs = openNotifications(main);
		assertTrue(tabs.getView().findViewById(R.id.unread_msg_count).isShown());
		tabHost(tabs).setCurrentTab(1);
		waitUntil(() -> unread().getNumMsg() == 0 && !tabs.getView().findViewById(R.id.unread_msg_count).isShown());
	}

	// rules and error paths

	@Test
	public void receiversAreGroupedByPinyinInitial() throws Exception {
		callServerAs("bob@example.com", "secret", "user/follow/add", "u", "carol");
		callServerAs("bob@example.com", "secret", "user/follow/add", "u", "support");
		login("bob@example.com", "secret");
		PrivateMsgReceiverListActivity receivers = Robolectric.buildActivity(PrivateMsgReceiverListActivity.class).setup().get();
		waitUntil(() -> screenText(receivers).contains("无觅客服"));
		String text = screenText(receivers);
		int[] order = { text.indexOf("#\n"), text.indexOf("_carol"), text.indexOf("A\n"), text.indexOf("爱丽丝"),
				text.indexOf("W\n"), text.indexOf("无觅客服") };
		for (int i = 1; i < order.length; i++) {
			assertTrue(text, order[i - 1] >= 0 && order[i - 1] < order[i]);
		}
	}

	@Test
	public void emptyOrOverlongMessagesAreRefused() throws Exception {
		login("alice@example.com", "secret");
		MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class,
				new Intent().putExtra("screenName", "小博")).setup().get();
		int before = server.getState().getMessageContents("alice", "bob").size();
		EditText box = (EditText) chat.findViewById(R.id.message_edit_box);
		box.setText("");
		chat.findViewById(R.id.send).performClick();
		assertNotNull(box.getError());
		box.setText("长".repeat(301));
		chat.findViewById(R.id.send).performClick();
		assertEquals("字数超出限制", toast());
		awaitBackgroundTasks();
		assertEquals(before, server.getState().getMessageContents("alice", "bob").size());
	}

	@Test
	public void aMessageThatFailsToSendStaysInTheEditBox() throws Exception {
		login("alice@example.com", "secret");
		MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class,
				new Intent().putExtra("screenName", "小博")).setup().get();
		awaitBackgroundTasks();
		network(-1);
		ArticlePageTest.networkSettles();
		EditText box = (EditText) chat.findViewById(R.id.message_edit_box);
		box.setText("没网时写的私信");
		chat.findViewById(R.id.send).performClick();
		waitUntil(() -> chat.getString(R.string.network_error).equals(toast()));
		awaitBackgroundTasks();
		assertEquals("没网时写的私信", box.getText().toString());
	}

	@Test
	public void loggedOutUserOpeningNotificationsIsSentToLogin() throws Exception {
		MainActivity main = openMainScreen();
		main.getFragment(ChannelListFragment.class).clickOnItem(ChannelItem.NOTIFICATION);
		assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	// helpers

	private static UserActivity openUserPage(MainActivity main, String screenName) {
		View avatar = new View(main);
		avatar.setTag(screenName);
		main.clickOnUser(avatar);
		return Robolectric.buildActivity(UserActivity.class, nextStartedActivity()).setup().get();
	}

	private static NotificationTabFragment openNotifications(MainActivity main) throws Exception {
		main.getFragment(ChannelListFragment.class).clickOnItem(ChannelItem.NOTIFICATION);
		NotificationTabFragment tabs = main.getFragment(NotificationTabFragment.class);
		waitUntil(() -> tabs.getView() != null && tabs.getCurrentFragment() != null && tabs.getCurrentFragment().getView() != null);
		return tabs;
	}

	private static TabHost tabHost(NotificationTabFragment tabs) {
		return (TabHost) tabs.getView().findViewById(android.R.id.tabhost);
	}

	private static com.qualeto.android.model.domain.AppUnreadNotificationCount unread() {
		return ((MainApplication) RuntimeEnvironment.getApplication()).getUnreadNotificationCount();
	}

	private static void likeFirstComment(UserActivity page) throws Exception {
		View comment = viewWithText(page.findViewById(R.id.user_updates), "续航提升很实在。");
		while (!(comment.getTag() instanceof MobileCommentDetail)) {
			comment = (View) comment.getParent();
		}
		page.clickOnComment(comment);
		chooseMenuItem(R.string.menu_item_name_like_comment);
		waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "知道了") != null);
	}

	private static void click(Dialog dialog, String text) {
		viewWithText(dialog.getWindow().getDecorView(), text).performClick();
	}

	private static View followButton(Activity list, String name) {
		return find(list.findViewById(R.id.list_view), v -> v.getId() == R.id.follow && name.equals(((MobileUser) v.getTag()).getName()));
	}

	private static View viewWithText(View view, String text) {
		return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
	}

	private static int unreadMessages(String email, String password) throws Exception {
		return callServerAs(email, password, "notification/unread").get("numMsg").asInt();
	}
}
