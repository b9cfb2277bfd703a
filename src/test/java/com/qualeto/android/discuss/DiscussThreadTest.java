package com.qualeto.android.discuss;

import static com.qualeto.android.discuss.DiscussGroupTest.next;
import static com.qualeto.android.discuss.DiscussGroupTest.openGroup;
import static com.qualeto.android.discuss.DiscussGroupTest.openMainScreenSignedIn;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.DiscussReplyActivity;
import com.qualeto.android.controller.activity.DiscussThreadCommentsActivity;
import com.qualeto.android.controller.activity.DiscussThreadsActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.PublishThreadActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileDiscussCommentEntry;
import com.qualeto.model.domain.mobile.MobileDiscussThreadInfo;

/** H9 and the rules of publishing: deleting my reply, empty texts refused, joining before publishing. */
public class DiscussThreadTest extends AppTestCase {

	/** The first view under the activity whose tag passes the test. */
	static View tagged(Activity activity, Predicate<Object> test) {
		return find(activity.getWindow().getDecorView(), test);
	}

	private static View find(View view, Predicate<Object> test) {
		if (view.getTag() != null && test.test(view.getTag())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps a thread in a list of threads and reads it. */
	static DiscussThreadCommentsActivity openThread(Activity list, String title) throws Exception {
		waitUntil(() -> tagged(list, t -> t instanceof MobileDiscussThreadInfo && ((MobileDiscussThreadInfo) t).getThread().getTitle().equals(title)) != null);
		tagged(list, t -> t instanceof MobileDiscussThreadInfo && ((MobileDiscussThreadInfo) t).getThread().getTitle().equals(title)).performClick();
		DiscussThreadCommentsActivity thread = Robolectric.buildActivity(DiscussThreadCommentsActivity.class, next(DiscussThreadCommentsActivity.class)).setup().get();
		waitUntil(() -> screenText(thread).contains(title) && thread.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
		return thread;
	}

	static View comment(Activity thread, String content) {
		return tagged(thread, t -> t instanceof MobileDiscussCommentEntry && ((MobileDiscussCommentEntry) t).getComment().getContent().equals(content));
	}

	/** Posts to the server as the signed-in user, as the app's own client does. */
	static JsonNode post(String path, String... params) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return inject(HttpHelper.class).post(path, map);
	}

	@Test
	public void deleteMyReply() throws Exception {
		MainActivity main = openMainScreenSignedIn("alice@example.com");
		String mine = "待删除的回复" + System.nanoTime();
		post("discuss/comment/add", "threadId", "t2", "content", mine);
		DiscussThreadCommentsActivity thread = openThread(openGroup(main, "读者茶馆"), "今天的新闻你看了吗");
		waitUntil(() -> comment(thread, mine) != null);
		comment(thread, mine).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitUntil(() -> !server.getState().getReplyContents("t2").contains(mine));
		waitUntil(() -> !screenText(thread).contains(mine));
	}

	@Test
	public void emptyTitleOrContentIsRefused() throws Exception {
		login("alice@example.com", "secret");
		PublishThreadActivity publish = Robolectric.buildActivity(PublishThreadActivity.class, new Intent().putExtra("groupId", "g1")).setup().get();
		((EditText) publish.findViewById(R.id.content)).setText("只有内容");
		assertFalse(publish.findViewById(R.id.right_text_btn).isEnabled());
		((EditText) publish.findViewById(R.id.title)).setText("有标题");
		assertTrue(publish.findViewById(R.id.right_text_btn).isEnabled());
		DiscussReplyActivity reply = Robolectric.buildActivity(DiscussReplyActivity.class, new Intent().putExtra("threadId", "t1")).setup().get();
		((EditText) reply.findViewById(R.id.content)).setText("  ");
		assertFalse(reply.findViewById(R.id.right_text_btn).isEnabled());
	}

	@Test
	public void publishingWhenNotAMemberOffersToJoin() throws Exception {
		login("support@example.com", "support");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> screenText(main).contains("新款手机发布，续航提升三成"));
		DiscussThreadsActivity group = openGroup(main, "科技爱好者");
		assertFalse(server.getState().getGroupMemberNames("g2").contains("support"));
		group.clickOnPublishThread(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitUntil(() -> server.getState().getGroupMemberNames("g2").contains("support"));
		next(PublishThreadActivity.class);
	}
}
