/*
 * Exercises discuss groups end to end. openRightMenu and openGroup are the shared steps: they wait
 * for the main screen to enable groups, open the right menu, tap a group by name, and wait until
 * its threads screen has finished loading. The tests then check the menu counters, the sort popup,
 * joining and quitting, the detail and member screens, paging the member list after a failed load,
 * and the my groups list. Expected memberships are read from server.getState() at run time, so
 * each check holds for whatever memberships earlier tests left behind.
 */
package com.qualeto.android.discuss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.DiscussGroupDetailActivity;
import com.qualeto.android.controller.activity.DiscussGroupMembersActivity;
import com.qualeto.android.controller.activity.DiscussThreadsActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.MyDiscussGroupActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.fragment.DiscussGroupFragment;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileDiscussGroupInfo;
import com.qualeto.model.domain.mobile.MobileUser;

/** H1-H5, H12: the groups in the right menu, a group's threads, joining, details and members, my groups. */
public class DiscussGroupTest extends AppTestCase {

	/** Opens the main screen's right menu once the settings enabled the discuss groups. */
	static DiscussGroupFragment openRightMenu(MainActivity main) throws Exception {
		waitUntil(() -> main.isDicussGroupEnabled());
		main.clickOnDiscussGroup(null);
		DiscussGroupFragment menu = main.getFragment(DiscussGroupFragment.class);
		// The adapter is returned only once it has at least one row, so callers can index into it
		// straight away.
		waitUntil(() -> menu.getListAdapter() != null && menu.getListAdapter().getCount() > 0);
		return menu;
	}

	/** Taps a group in the right menu and opens its threads. */
	static DiscussThreadsActivity openGroup(MainActivity main, String name) throws Exception {
		DiscussGroupFragment menu = openRightMenu(main);
		ListAdapter adapter = menu.getListAdapter();
		// Scans every row and compares the group name exactly; each row is cast to
		// MobileDiscussGroupInfo.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((MobileDiscussGroupInfo) adapter.getItem(i)).getDiscussGroup().getName().equals(name)) {
				// Calls the fragment's click handler directly with a null view, and the position
				// also serves as the row id.
				menu.onListItemClick(menu.getListView(), null, i, i);
			}
		}
		DiscussThreadsActivity group = openStartedActivity(DiscussThreadsActivity.class);
		// the load posts its start to the main looper from its own thread: wait for the group it loads, then for its end
		waitUntil(() -> ReflectionHelpers.getField(group, "discussGroupInfo") != null && ((TextView) group.findViewById(R.id.join)).getText().length() > 0
				&& !screenText(group).contains("正在加载"));
		return group;
	}

	@Test
	public void rightMenuShowsGroupsAndMyCounters() throws Exception {
		login("alice@example.com", "secret");
		MainActivity main = openMainScreen();
		openRightMenu(main);
		assertTrue(main.findViewById(R.id.menu_frame_two).isShown());
		String text = screenText(main);
		assertTrue(text.contains("读者茶馆") && text.contains("科技爱好者"));
		// Counts the two groups the logged-in user belongs to (0, 1 or 2); for example, membership
		// in g2 only gives 1, which the my groups counter must show.
		int joined = (server.getState().getGroupMemberNames("g1").contains("alice") ? 1 : 0)
				+ (server.getState().getGroupMemberNames("g2").contains("alice") ? 1 : 0);
		waitUntil(() -> ((TextView) main.findViewById(R.id.my_groups_num)).getText().toString().equals("" + joined));
		// Only a positive reply count is required, not an exact one.
		assertTrue(Integer.parseInt(((TextView) main.findViewById(R.id.my_replies_num)).getText().toString()) > 0);
	}

	@Test
	public void groupThreadsFollowTheChosenSort() throws Exception {
		DiscussThreadsActivity group = openGroup(openMainScreen(), "读者茶馆");
		waitUntil(() -> screenText(group).contains("欢迎来到读者茶馆") && screenText(group).contains("今天的新闻你看了吗"));
		group.clickOnReplyType(null);
		// Picks the third entry of the sort popup (index 2); the title is then expected to show
		// that sort's label.
		pickFromPopup(2);
		waitUntil(() -> ((TextView) group.findViewById(R.id.title)).getText().toString().equals("最多回复") && screenText(group).contains("欢迎来到读者茶馆"));
	}

	@Test
	public void joinAndQuitAGroup() throws Exception {
		login("alice@example.com", "secret");
		DiscussThreadsActivity group = openGroup(openMainScreen(), "科技爱好者");
		// The starting membership is read from the server, so the test works either way: a member
		// quits first, and a non-member joins first.
		boolean member = server.getState().getGroupMemberNames("g2").contains("alice");
		TextView join = (TextView) group.findViewById(R.id.join);
		join.performClick();
		waitUntil(() -> server.getState().getGroupMemberNames("g2").contains("alice") != member);
		// The label expected after the first click is the opposite of the starting state, and no
		// dialog may still be showing before the second click.
		waitUntil(() -> join.getText().toString().equals(member ? "加入" : "已加入") && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
		join.performClick();
		waitUntil(() -> server.getState().getGroupMemberNames("g2").contains("alice") == member);
		// the owner cannot quit: the server's message shows as it is
		login("bob@example.com", "secret");
		// The second account owns this group, so its tap on the same button is refused by the
		// server, and the test expects the server's message as a toast.
		DiscussThreadsActivity owned = openGroup(openMainScreen(), "科技爱好者");
		owned.findViewById(R.id.join).performClick();
		waitUntil(() -> "组长不能退出小组".equals(toast()));
	}

	@Test
	public void groupDetailShowsOwnerAndMembers() throws Exception {
		DiscussThreadsActivity group = openGroup(openMainScreen(), "读者茶馆");
		((View) group.findViewById(R.id.join).getParent()).performClick();
		DiscussGroupDetailActivity detail = openStartedActivity(DiscussGroupDetailActivity.class);
		waitUntil(() -> screenText(detail).contains("无觅客服"));
		detail.findViewById(R.id.group_owner_layout).performClick();
		// The owner row starts the profile with the owner's name in the screenName extra; only the
		// intent is checked.
		assertEquals("无觅客服", nextStartedActivity(UserActivity.class).getExtras().getString("screenName"));
		detail.clickOnGroupMembers(null);
		DiscussGroupMembersActivity members = openStartedActivity(DiscussGroupMembersActivity.class);
		waitUntil(() -> screenText(members).contains("爱丽丝"));
		String text = screenText(members);
		assertTrue(text.contains("小博") && text.contains("无觅客服"));
	}

	@Test
	public void membersLoadedMoreOfflineAreNotRepeated() throws Exception {
		// Registers 20 fresh users and joins each one to g2 through the server API, so the member
		// list needs more than one page; System.nanoTime keeps names and emails unique across
		// runs.
		for (int i = 0; i < 20; i++) {
			String email = "member" + System.nanoTime() + "@example.com";
			callServerAs(null, null, "reg", "screenName", "组员" + System.nanoTime(), "email", email, "password", "secret1");
			callServerAs(email, "secret1", "discuss/group/join", "gid", "g2");
		}
		// Built directly with the groupId extra instead of being reached through the menu.
		DiscussGroupMembersActivity members = Robolectric.buildActivity(DiscussGroupMembersActivity.class,
				new Intent().putExtra("groupId", "g2")).setup().get();
		XListView list = find(members.getWindow().getDecorView(), XListView.class);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 20);
		DiscussThreadTest.loadMoreFailsThenLoads(members);
		awaitBackgroundTasks();
		// Unwraps the header adapter, so that header and footer rows are not counted as members.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Set.add returns false for a repeat, so a member loaded twice by the retried page
			// fails here.
			assertTrue(names.add(((MobileUser) adapter.getItem(i)).getName()));
		}
		// The distinct names must match the server's full member list: nothing repeated and
		// nothing missing.
		assertEquals(server.getState().getGroupMemberNames("g2").size(), names.size());
	}

	@Test
	public void leavingMyLastGroupEmptiesMyGroups() throws Exception {
		// A fresh user in exactly one group, so quitting that group leaves the list empty.
		String email = "solo" + System.nanoTime() + "@example.com";
		callServerAs(null, null, "reg", "screenName", "独行" + System.nanoTime(), "email", email, "password", "secret1");
		callServerAs(email, "secret1", "discuss/group/join", "gid", "g1");
		login(email, "secret1");
		MyDiscussGroupActivity mine = Robolectric.buildActivity(MyDiscussGroupActivity.class).setup().get();
		waitUntil(() -> screenText(mine).contains("读者茶馆"));
		ListView list = (ListView) mine.findViewById(R.id.list_view);
		// Taps the first row and keeps the intent it starts, so the result can be delivered back
		// for the same request.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = nextStartedActivity(DiscussThreadsActivity.class);
		DiscussThreadsActivity group = Robolectric.buildActivity(DiscussThreadsActivity.class, intent).setup().get();
		waitUntil(() -> ReflectionHelpers.getField(group, "discussGroupInfo") != null);
		awaitBackgroundTasks();
		group.findViewById(R.id.join).performClick();
		// Quitting sets RESULT_OK on the threads screen; the result is then handed to the my
		// groups screen by hand with receiveResult, after which it must show its empty message.
		waitUntil(() -> shadowOf(group).getResultCode() == Activity.RESULT_OK);
		shadowOf(mine).receiveResult(intent, Activity.RESULT_OK, null);
		waitUntil(() -> screenText(mine).contains("还没有加入讨论组"));
		assertFalse(screenText(mine).contains("读者茶馆"));
	}

	@Test
	public void myGroupsListsTheGroupsIJoined() throws Exception {
		login("bob@example.com", "secret");
		MainActivity main = openMainScreen();
		openRightMenu(main);
		main.clickOnMyDiscussGroups(null);
		MyDiscussGroupActivity mine = openStartedActivity(MyDiscussGroupActivity.class);
		waitUntil(() -> screenText(mine).contains("科技爱好者"));
		assertTrue(screenText(mine).contains("读者茶馆"));
	}
}
