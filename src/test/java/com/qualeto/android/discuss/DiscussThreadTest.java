package com.qualeto.android.discuss;

import static com.qualeto.android.discuss.DiscussGroupTest.next;
import static com.qualeto.android.discuss.DiscussGroupTest.openGroup;
import static com.qualeto.android.discuss.DiscussGroupTest.openMainScreenSignedIn;
import static com.qualeto.android.discuss.DiscussGroupTest.pickFromPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.DiscussImageGalleryActivity;
import com.qualeto.android.controller.activity.DiscussReplyActivity;
import com.qualeto.android.controller.activity.DiscussThreadCommentsActivity;
import com.qualeto.android.controller.activity.DiscussThreadsActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.MyDiscussThreadsActivity;
import com.qualeto.android.controller.activity.PublishThreadActivity;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileDiscussCommentEntry;
import com.qualeto.model.domain.mobile.MobileDiscussThreadInfo;

/** H6-H11: publishing, reading, replying to and deleting in threads, their images, my threads. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscussThreadTest extends AppTestCase {
	static { org.robolectric.shadows.ShadowLog.stream = System.out; }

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

	/** A picture as a camera app would write it where it was asked to. */
	static File writePicture(File file, int width, int height, String orientation) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
		exif.saveAttributes();
		return file;
	}

	/** Picks "take a photo" in the image menu and hands back what the camera app took. */
	static void takePhoto(Activity publish, int width, int height, String orientation) throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		publish.findViewById(R.id.image).performClick();
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		menu.performItemClick(null, 1, 1);
		Intent capture = nextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		writePicture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, height, orientation);
		shadowOf(publish).receiveResult(capture, Activity.RESULT_OK, null);
		waitUntil(() -> publish.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
	}

	static void send(Activity publish) throws Exception {
		publish.findViewById(R.id.right_text_btn).performClick();
		waitUntil(() -> publish.isFinishing());
	}

	/** Posts to the server as the signed-in user, as the app's own client does. */
	static JsonNode post(String path, String... params) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return path.startsWith("discuss/user") ? inject(HttpHelper.class).get(path, map) : inject(HttpHelper.class).post(path, map);
	}

	@Test
	public void publishAThreadWithAPhotoListsItInTheGroupAndMyThreads() throws Exception {
		MainActivity main = openMainScreenSignedIn("alice@example.com");
		DiscussThreadsActivity group = openGroup(main, "读者茶馆");
		group.clickOnPublishThread(null);
		Intent intent = next(PublishThreadActivity.class);
		PublishThreadActivity publish = Robolectric.buildActivity(PublishThreadActivity.class, intent).setup().get();
		String title = "带图新帖" + System.nanoTime();
		((EditText) publish.findViewById(R.id.title)).setText(title);
		((EditText) publish.findViewById(R.id.content)).setText("图里是今天的早餐");
		takePhoto(publish, 64, 48, "1");
		send(publish);
		assertTrue(server.getState().getThreadTitles("g1").contains(title));
		shadowOf(group).receiveResult(intent, Activity.RESULT_OK, null);
		waitUntil(() -> screenText(group).contains(title));

		main.clickOnMyDiscussThreads(null);
		MyDiscussThreadsActivity mine = Robolectric.buildActivity(MyDiscussThreadsActivity.class, next(MyDiscussThreadsActivity.class)).setup().get();
		DiscussThreadCommentsActivity thread = openThread(mine, title);
		String imageId = (String) thread.findViewById(R.id.image).getTag();
		Bitmap served = BitmapFactory.decodeStream(new URL(com.qualeto.android.util.Utils.getMaxWidthImageUrl(imageId, 100)).openStream());
		assertEquals(64, served.getWidth());
	}

	@Test
	public void readAThreadByPagesAndTheRepliesToMe() throws Exception {
		openMainScreenSignedIn("bob@example.com");
		for (int i = 0; i < 20; i++) {
			post("discuss/comment/add", "threadId", "t1", "content", "路过" + i);
		}
		String toAlice = "回复爱丽丝" + System.nanoTime();
		post("discuss/comment/add", "threadId", "t1", "content", toAlice, "rcid", "d1");
		DiscussThreadCommentsActivity thread = openThread(openGroup(openMainScreenSignedIn("alice@example.com"), "读者茶馆"), "欢迎来到读者茶馆");
		assertTrue(screenText(thread).contains("大家好！"));
		assertFalse(screenText(thread).contains(toAlice));

		thread.clickOnPageIndex(null);
		View seekBar = thread.findViewById(R.id.page_switch_seek_bar);
		shadowOf(thread.getMainLooper()).idle();
		float bottom = seekBar.getHeight();
		seekBar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 0, 0));
		seekBar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, bottom, 0));
		waitUntil(() -> screenText(thread).contains(toAlice));
		assertTrue(comment(thread, "大家好！") == null);

		thread.clickOnSortMode(null);
		pickFromPopup(1);
		waitUntil(() -> screenText(thread).contains("回复我的") && comment(thread, "路过0") == null && screenText(thread).contains(toAlice));
	}

	@Test
	public void replyToAThreadAndToAReplyWithAPhoto() throws Exception {
		MainActivity main = openMainScreenSignedIn("bob@example.com");
		DiscussThreadCommentsActivity thread = openThread(openGroup(main, "读者茶馆"), "今天的新闻你看了吗");
		String reply = "我也看了" + System.nanoTime();
		thread.clickOnNewComment(null);
		Intent intent = next(DiscussReplyActivity.class);
		DiscussReplyActivity replying = Robolectric.buildActivity(DiscussReplyActivity.class, intent).setup().get();
		((EditText) replying.findViewById(R.id.content)).setText(reply);
		send(replying);
		assertTrue(server.getState().getReplyContents("t2").contains(reply));
		shadowOf(thread).receiveResult(intent, Activity.RESULT_OK, null);
		waitUntil(() -> screenText(thread).contains(reply));

		comment(thread, "是真的，发布会上演示了。").performClick();
		intent = next(DiscussReplyActivity.class);
		assertEquals("d2", intent.getStringExtra("commentId"));
		DiscussReplyActivity replyingToReply = Robolectric.buildActivity(DiscussReplyActivity.class, intent).setup().get();
		File picture = writePicture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg"), 40, 30, "1");
		Robolectric.setupContentProvider(Gallery.class, "media");
		Gallery.path = picture.getPath();
		replyingToReply.findViewById(R.id.image).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
		shadowOf(replyingToReply).receiveResult(nextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		waitUntil(() -> replyingToReply.findViewById(R.id.right_text_btn).isEnabled());
		send(replyingToReply);
		shadowOf(thread).receiveResult(intent, Activity.RESULT_OK, null);
		waitUntil(() -> screenText(thread).contains("小博 : 是真的，发布会上演示了。"));

		main.clickOnMyDiscussReplies(null);
		MyDiscussThreadsActivity replied = Robolectric.buildActivity(MyDiscussThreadsActivity.class, next(MyDiscussThreadsActivity.class)).setup().get();
		waitUntil(() -> screenText(replied).contains("今天的新闻你看了吗"));
	}

	/** The gallery app's picture, as MediaStore answers for the picked uri. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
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
	public void viewAndSaveAThreadImage() throws Exception {
		DiscussThreadCommentsActivity thread = openThread(openGroup(openMainScreenSignedIn("bob@example.com"), "科技爱好者"), "推荐一款开源浏览器");
		thread.findViewById(R.id.image).performClick();
		Intent intent = next(DiscussImageGalleryActivity.class);
		DiscussImageGalleryActivity gallery = Robolectric.buildActivity(DiscussImageGalleryActivity.class, intent).setup().get();
		File cached = FileHelper.getImageCacheFile(gallery, intent.getStringExtra("imgUrl"));
		waitUntil(() -> cached.exists());
		gallery.clickOnDownload(null);
		waitUntil(() -> new File(FileHelper.getOutputMediaDirectory(), cached.getName() + ".jpg").exists());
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

	@Test
	public void photoIsTurnedByItsExifOrientationAndScaledDownBeforeUpload() throws Exception {
		openMainScreenSignedIn("alice@example.com");
		PublishThreadActivity publish = Robolectric.buildActivity(PublishThreadActivity.class, new Intent().putExtra("groupId", "g1")).setup().get();
		String title = "竖拍的照片" + System.nanoTime();
		((EditText) publish.findViewById(R.id.title)).setText(title);
		takePhoto(publish, 2000, 1500, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		send(publish);
		for (JsonNode info : post("discuss/user/threads", "p", "0").get("threadInfos")) {
			if (info.get("thread").get("title").getTextValue().equals(title)) {
				JsonNode image = info.get("thread").get("image");
				assertEquals(750, image.get("width").getIntValue());
				assertEquals(1000, image.get("height").getIntValue());
				return;
			}
		}
		throw new AssertionError("not published");
	}
}
