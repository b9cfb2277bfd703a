package com.qualeto.android.discuss;

import static com.qualeto.android.discuss.DiscussGroupTest.openGroup;
import static com.qualeto.android.discuss.DiscussGroupTest.openRightMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.account.AccountSettingTest;
import com.qualeto.android.controller.activity.BaseDiscussPublishActivity;
import com.qualeto.android.controller.activity.DiscussImageGalleryActivity;
import com.qualeto.android.controller.activity.DiscussReplyActivity;
import com.qualeto.android.controller.activity.DiscussThreadCommentsActivity;
import com.qualeto.android.controller.activity.DiscussThreadsActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.MyDiscussThreadsActivity;
import com.qualeto.android.controller.activity.PublishThreadActivity;
import com.qualeto.android.controller.adapter.DiscussThreadsAdapter;
import com.qualeto.android.model.domain.ThreadType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.reading.ArticlePageTest;
import com.qualeto.android.view.VerticalSeekBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileDiscussCommentEntry;
import com.qualeto.model.domain.mobile.MobileDiscussThreadInfo;
import com.qualeto.model.domain.mobile.MobileImage;

/** H6-H11: publishing, reading by pages, replying, a thread image, my threads; the rules of publishing. */
public class DiscussThreadTest extends AppTestCase {

	/** The first view under the activity whose tag passes the test. */
	static View tagged(Activity activity, Predicate<Object> test) {
		return find(activity.getWindow().getDecorView(), view -> view.getTag() != null && test.test(view.getTag()));
	}

	static View thread(Activity list, String title) {
		// Rows are tagged with their thread info, so a row is found by its title whatever its
		// position.
		return tagged(list, t -> t instanceof MobileDiscussThreadInfo && ((MobileDiscussThreadInfo) t).getThread().getTitle().equals(title));
	}

	/** Taps a thread in a list of threads and reads it. */
	static DiscussThreadCommentsActivity openThread(Activity list, String title) throws Exception {
		waitUntil(() -> thread(list, title) != null);
		thread(list, title).performClick();
		DiscussThreadCommentsActivity thread = openStartedActivity(DiscussThreadCommentsActivity.class);
		// Besides the title, this waits until the loading view is no longer visible.
		waitUntil(() -> screenText(thread).contains(title) && thread.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
		return thread;
	}

	static View comment(Activity thread, String content) {
		return tagged(thread, t -> t instanceof MobileDiscussCommentEntry && ((MobileDiscussCommentEntry) t).getComment().getContent().equals(content));
	}

	static byte[] picture(int width, int height, String format) throws Exception {
		// A blank RGB image is enough, since these tests use only its size and format.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** A JPEG as a camera held sideways writes it: an Exif segment with Orientation 6 (turn 90 degrees to show it). */
	static void writeSidewaysJpeg(Uri uri, int width, int height) throws Exception {
		byte[] jpeg = picture(width, height, "jpg");
		byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A JPEG begins with its two-byte start-of-image marker, and the Exif segment must follow
		// it directly, so the encoded picture is split after those two bytes.
		out.write(jpeg, 0, 2);
		out.write(exif);
		out.write(jpeg, 2, jpeg.length - 2);
		try (OutputStream file = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
			out.writeTo(file);
		}
	}

	/** Taps the picture button and picks the row, 从相册选择 or 拍照: returns the other app's intent. */
	static Intent choosePicture(BaseDiscussPublishActivity publish, String row) {
		// A camera app is installed so the capture intent resolves to an activity when the row is
		// chosen.
		installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "Camera");
		publish.clickOnImage(null);
		chooseMenuItem(row);
		return nextStartedActivity();
	}

	/** Hands the picture app's result back, waits for the picture to be shown, sends; returns the result code. */
	static int sendWithPicture(BaseDiscussPublishActivity publish, Intent started, Intent result) throws Exception {
		ImageView image = (ImageView) publish.findViewById(R.id.image);
		// The current drawable is kept so the wait can tell when the picture has replaced it.
		Object before = image.getDrawable();
		shadowOf(publish).receiveResult(started, Activity.RESULT_OK, result);
		// The wait covers both the new drawable and the progress bar being gone, so the picture is
		// ready before the send button is tapped.
		waitUntil(() -> image.getDrawable() != before && publish.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		publish.findViewById(R.id.right_text_btn).performClick();
		waitUntil(() -> publish.isFinishing());
		// The code is returned so the caller can hand it to the screen that started the publish.
		return shadowOf(publish).getResultCode();
	}

	/** Taps the list's footer, which loads more, as a user would. */
	static void loadMore(XListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0).performClick();
	}

	/** Whether a list of threads holds the thread, on screen or scrolled away. */
	static boolean listed(Activity list, String title) {
		// The wrapped adapter holds every loaded thread, including rows scrolled off screen, which
		// the view search in thread() would miss.
		ListAdapter adapter = ((HeaderViewListAdapter) find(list.getWindow().getDecorView(), XListView.class).getAdapter()).getWrappedAdapter();
		return ((DiscussThreadsAdapter) adapter).getDiscussThreadsInfos().stream().anyMatch(t -> t.getThread().getTitle().equals(title));
	}

	/** Loads more with no network, which fails, then again on Wi-Fi. */
	static void loadMoreFailsThenLoads(Activity list) throws Exception {
		// The network is turned off and allowed to settle before the tap, so this load fails with
		// the network error toast.
		network(-1);
		ArticlePageTest.networkSettles();
		loadMore(find(list.getWindow().getDecorView(), XListView.class));
		waitUntil(() -> list.getString(R.string.network_error).equals(toast()));
		// The failed load's background work ends before Wi-Fi returns, so it cannot overlap the
		// second load.
		awaitBackgroundTasks();
		network(ConnectivityManager.TYPE_WIFI);
		ArticlePageTest.networkSettles();
		loadMore(find(list.getWindow().getDecorView(), XListView.class));
	}

	/** Bob's thread with that title, as the server lists his threads; null if he has none. */
	private static JsonNode bobsThread(String title) throws Exception {
		JsonNode thread = null;
		for (JsonNode info : callServerAs("bob@example.com", "secret", "discuss/user/threads").get("threadInfos")) {
			// The last thread with a matching title is kept. Titles carry nanoTime, so at most one
			// matches.
			thread = info.get("thread").get("title").asText().equals(title) ? info.get("thread") : thread;
		}
		return thread;
	}

	/** Bob's new thread in g2 with his replies (the reply's format takes the floor number): its id. */
	private static String threadWithReplies(String title, String reply, int replies) throws Exception {
		callServerAs("bob@example.com", "secret", "discuss/thread/add", "groupId", "g2", "title", title, "content", "一人一楼");
		String id = bobsThread(title).get("id").asText();
		for (int i = 1; i <= replies; i++) {
			// Each reply is the format with its floor number. For example, "第%d楼" with i = 3 gives
			// "第3楼".
			callServerAs("bob@example.com", "secret", "discuss/comment/add", "threadId", id, "content", String.format(reply, i));
		}
		return id;
	}

	@Test
	public void publishAThreadWithACameraPhoto() throws Exception {
		login("bob@example.com", "secret");
		MainActivity main = openMainScreen();
		DiscussThreadsActivity group = openGroup(main, "科技爱好者");
		group.clickOnPublishThread(null);
		Intent intent = nextStartedActivity(PublishThreadActivity.class);
		PublishThreadActivity publish = Robolectric.buildActivity(PublishThreadActivity.class, intent).setup().get();
		String title = "横拿手机拍的" + System.nanoTime();
		((EditText) publish.findViewById(R.id.title)).setText(title);
		Intent capture = choosePicture(publish, "拍照");
		// The picture is stored 2880 wide by 1440 high. Turned upright it is 1440 by 2880, and
		// halved to 720 by 1440 as asserted below.
		writeSidewaysJpeg((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 2880, 1440);
		// The publish screen's result code is handed back to the group list, which then lists the
		// new thread.
		shadowOf(group).receiveResult(intent, sendWithPicture(publish, capture, null), null);
		waitUntil(() -> thread(group, title) != null);
		main.clickOnMyDiscussThreads(null);
		MyDiscussThreadsActivity mine = openStartedActivity(MyDiscussThreadsActivity.class);
		waitUntil(() -> thread(mine, title) != null);
		// uploaded upright (turned by its Exif orientation) and scaled down (to half: it was over 720 wide once upright)
		MobileImage image = ((MobileDiscussThreadInfo) thread(mine, title).getTag()).getThread().getImage();
		assertEquals(720, image.getWidth().intValue());
		assertEquals(1440, image.getHeight().intValue());
	}

	@Test
	public void readAThreadByPagesAndTheRepliesToMe() throws Exception {
		String title = "盖楼" + System.nanoTime();
		// Twenty replies by the owner plus one by the other account make 21, which the index shows
		// as "1/2".
		String id = threadWithReplies(title, "第%d楼", 20);
		String alices = "爱丽丝来了" + System.nanoTime();
		callServerAs("alice@example.com", "secret", "discuss/comment/add", "threadId", id, "content", alices);
		login("bob@example.com", "secret");
		MainActivity main = openMainScreen();
		openRightMenu(main);
		main.clickOnMyDiscussThreads(null);
		MyDiscussThreadsActivity mine = openStartedActivity(MyDiscussThreadsActivity.class);
		waitUntil(() -> thread(mine, title) != null);
		thread(mine, title).performClick();
		// unread replies: the thread opens on the replies to me
		DiscussThreadCommentsActivity thread = openStartedActivity(DiscussThreadCommentsActivity.class);
		waitUntil(() -> comment(thread, alices) != null);
		assertEquals("回复我的", ((TextView) thread.findViewById(R.id.title)).getText().toString());
		assertEquals("还没有人回复你", ((TextView) thread.findViewById(R.id.empty_content)).getText().toString());
		// In the replies-to-me view, the owner's own floors are not listed.
		assertNull(comment(thread, "第1楼"));
		thread.clickOnSortMode(null);
		// Popup row 0 turns the view back to all replies, starting at floor 1.
		pickFromPopup(0);
		waitUntil(() -> comment(thread, "第1楼") != null);
		assertEquals("1/2", ((TextView) thread.findViewById(R.id.index)).getText().toString());
		// the page picker: drag its thumb to the bottom, the last page
		thread.clickOnPageIndex(null);
		VerticalSeekBar picker = (VerticalSeekBar) thread.findViewById(R.id.page_switch_seek_bar);
		// The seek bar needs a height from layout before a touch at that height can reach its end.
		waitUntil(() -> picker.getHeight() > 0);
		long now = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 0, 0));
		// Down at the top and up at the full height drags the thumb to the bottom.
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, picker.getHeight(), 0));
		waitUntil(() -> comment(thread, alices) != null);
		assertEquals("2/2", ((TextView) thread.findViewById(R.id.index)).getText().toString());
		// The last page holds only the 21st reply, so floor 1 is no longer shown.
		assertNull(comment(thread, "第1楼"));
	}

	@Test
	public void replyToAReplyWithAPhotoFromTheGallery() throws Exception {
		login("bob@example.com", "secret");
		MainActivity main = openMainScreen();
		DiscussThreadCommentsActivity thread = openThread(openGroup(main, "读者茶馆"), "欢迎来到读者茶馆");
		waitUntil(() -> comment(thread, "大家好！") != null);
		comment(thread, "大家好！").performClick();
		Intent intent = nextStartedActivity(DiscussReplyActivity.class);
		DiscussReplyActivity reply = Robolectric.buildActivity(DiscussReplyActivity.class, intent).setup().get();
		String text = "你好，爱丽丝" + System.nanoTime();
		((EditText) reply.findViewById(R.id.content)).setText(text);
		Intent pick = choosePicture(reply, "从相册选择");
		// the gallery answers with the media store's URI of a picture it holds
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The picture goes into the media store so the result carries a content URI.
		Uri uri = reply.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = reply.getContentResolver().openOutputStream(uri)) {
			out.write(picture(200, 150, "png"));
		}
		shadowOf(thread).receiveResult(intent, sendWithPicture(reply, pick, new Intent().setData(uri)), null);
		waitUntil(() -> comment(thread, text) != null);
		MobileDiscussCommentEntry entry = (MobileDiscussCommentEntry) comment(thread, text).getTag();
		assertEquals("大家好！", entry.getRepliedComment().getContent());
		assertNotNull(entry.getComment().getImage());
		main.clickOnMyDiscussReplies(null);
		MyDiscussThreadsActivity replied = openStartedActivity(MyDiscussThreadsActivity.class);
		waitUntil(() -> thread(replied, "欢迎来到读者茶馆") != null);
	}

	@Test
	public void viewAndSaveAThreadImage() throws Exception {
		// The phone's network is chosen so the thread image is not loaded without a tap.
		network(ConnectivityManager.TYPE_MOBILE);
		login("bob@example.com", "secret");
		MainActivity main = openMainScreen();
		byte[] png = picture(80, 60, "png");
		String imageId = inject(HttpHelper.class).multipartPost("discuss/pic/upload", png, "p.png", "image/png", String.class, "imageId");
		String title = "有图有真相" + System.nanoTime();
		callServerAs("bob@example.com", "secret", "discuss/thread/add", "groupId", "g2", "title", title, "content", "看图", "imageId", imageId);
		DiscussThreadCommentsActivity thread = openThread(openGroup(main, "科技爱好者"), title);
		// images load by themselves on Wi-Fi only: on the phone's network the picture waits for a tap
		ImageView image = (ImageView) tagged(thread, imageId::equals);
		// The loader's static executor is read to know when every download has finished. Only then
		// does a missing picture show it was never fetched.
		ThreadPoolExecutor downloads = ReflectionHelpers.getStaticField(AbstractAjaxCallback.class, "fetchExe");
		waitUntil(() -> downloads.getActiveCount() == 0 && downloads.getQueue().isEmpty());
		// Runs the main looper's pending tasks, so a finished download would already be on screen.
		shadowOf(Looper.getMainLooper()).idle();
		// This fails only if the shown bitmap is the uploaded picture itself.
		assertFalse(image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
		image.performClick();
		DiscussImageGalleryActivity gallery = openStartedActivity(DiscussImageGalleryActivity.class);
		File cached = FileHelper.getImageCacheFile(gallery, gallery.getIntent().getStringExtra("imgUrl"));
		// the image loader creates the cache file before it writes the picture into it
		waitUntil(() -> cached.length() > 0);
		assertArrayEquals(png, FileUtils.readFileToByteArray(cached));
		// Saving needs external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		gallery.clickOnDownload(null);
		String saved = gallery.getString(R.string.toast_img_save_success, FileHelper.getOutputMediaDirectory().getAbsolutePath());
		waitUntil(() -> saved.equals(toast()));
		// The saved copy is named after the cache file with ".jpg" appended.
		assertTrue(new File(FileHelper.getOutputMediaDirectory(), cached.getName() + ".jpg").exists());
	}

	@Test
	public void deleteMyReply() throws Exception {
		login("alice@example.com", "secret");
		MainActivity main = openMainScreen();
		String mine = "待删除的回复" + System.nanoTime();
		callServerAs("alice@example.com", "secret", "discuss/comment/add", "threadId", "t2", "content", mine);
		DiscussThreadCommentsActivity thread = openThread(openGroup(main, "读者茶馆"), "今天的新闻你看了吗");
		waitUntil(() -> comment(thread, mine) != null);
		comment(thread, mine).performClick();
		// Tapping one's own reply opens a dialog, and its ok button deletes the reply.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitUntil(() -> !server.getState().getReplyContents("t2").contains(mine));
		waitUntil(() -> !screenText(thread).contains(mine));
	}

	@Test
	public void aPageOfThreadsIsNotSkippedAfterALoadMoreFails() throws Exception {
		String oldest = "下一页的帖子" + System.nanoTime();
		// i runs from 0 to 20, making 21 threads. The oldest is added first, so it is the one left
		// for the next page.
		for (int i = 0; i <= 20; i++) {
			callServerAs("bob@example.com", "secret", "discuss/thread/add", "groupId", "g2", "title", i == 0 ? oldest : "又一帖" + i, "content", "凑满一页");
		}
		login("bob@example.com", "secret");
		DiscussThreadsActivity group = openGroup(openMainScreen(), "科技爱好者");
		MyDiscussThreadsActivity mine = Robolectric.buildActivity(MyDiscussThreadsActivity.class,
				new Intent().putExtra("threadType", ThreadType.MY_THREAD)).setup().get();
		for (Activity list : new Activity[] { group, mine }) {
			// Before loading more, the newest thread is listed and the oldest is not, so the
			// oldest can only arrive with the next page.
			waitUntil(() -> listed(list, "又一帖20") && !listed(list, oldest));
			loadMoreFailsThenLoads(list);
			waitUntil(() -> listed(list, oldest));
			// The toast is cleared so the next list's wait on the error toast cannot match this
			// one.
			ShadowToast.reset();
		}
	}

	@Test
	public void aPageOfRepliesIsNotSkippedAfterALoadMoreFails() throws Exception {
		// With pages of 20, 41 replies fill pages of 20, 20 and 1. A page skipped after the
		// failure would bring floor 41 instead of floor 21.
		String id = threadWithReplies("四十一楼" + System.nanoTime(), "楼%d", 41);
		login("bob@example.com", "secret");
		DiscussThreadCommentsActivity thread = Robolectric.buildActivity(DiscussThreadCommentsActivity.class,
				new Intent().putExtra("threadId", id).putExtra("TimeDescType", "ALL_TIME_ASC")).setup().get();
		waitUntil(() -> comment(thread, "楼1") != null);
		loadMoreFailsThenLoads(thread);
		waitUntil(() -> comment(thread, "楼21") != null);
	}

	@Test
	public void myThreadsShowOfflineFromTheCache() throws Exception {
		String title = "离线也能看" + System.nanoTime();
		callServerAs("bob@example.com", "secret", "discuss/thread/add", "groupId", "g2", "title", title, "content", "先在线看一次");
		login("bob@example.com", "secret");
		Intent intent = new Intent().putExtra("threadType", ThreadType.MY_THREAD);
		// Opening the list once online fills the cache that the offline screen reads.
		MyDiscussThreadsActivity online = Robolectric.buildActivity(MyDiscussThreadsActivity.class, intent).setup().get();
		waitUntil(() -> listed(online, title));
		network(-1);
		ArticlePageTest.networkSettles();
		MyDiscussThreadsActivity offline = Robolectric.buildActivity(MyDiscussThreadsActivity.class, intent).setup().get();
		waitUntil(() -> listed(offline, title));
	}

	@Test
	public void aCameraPhotoAfterThePublishScreenWasRecreated() throws Exception {
		login("bob@example.com", "secret");
		ActivityController<PublishThreadActivity> controller = Robolectric.buildActivity(PublishThreadActivity.class,
				new Intent().putExtra("groupId", "g2")).setup();
		String title = "相机回来时重建" + System.nanoTime();
		((EditText) controller.get().findViewById(R.id.title)).setText(title);
		Intent capture = choosePicture(controller.get(), "拍照");
		// short of memory, Android destroys the screen behind the camera and recreates it on return
		controller.recreate();
		PublishThreadActivity publish = controller.get();
		// The camera writes to the URI chosen before the recreation, and the new instance must
		// still find the picture there.
		writeSidewaysJpeg((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 400, 300);
		ImageView image = (ImageView) publish.findViewById(R.id.image);
		Object before = image.getDrawable();
		// The result is delivered straight to the new instance with the capture request code,
		// since the intent was started by the destroyed one.
		shadowOf(publish).callOnActivityResult(R.id.request_code_image_capture_activity, Activity.RESULT_OK, null);
		waitUntil(() -> image.getDrawable() != before && publish.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		publish.clickOnImage(null);
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		// The last menu row offers deleting the picture, so the recreated screen holds it.
		assertEquals("删除图片", menu.getAdapter().getItem(menu.getAdapter().getCount() - 1));
		ShadowDialog.getLatestDialog().dismiss();
		publish.findViewById(R.id.right_text_btn).performClick();
		waitUntil(() -> publish.isFinishing());
		JsonNode published = bobsThread(title);
		assertTrue(published.has("image") && !published.get("image").isNull());
	}

	@Test
	public void aPickedPictureWithoutAFilePathIsRefused() throws Exception {
		login("bob@example.com", "secret");
		Robolectric.setupContentProvider(AccountSettingTest.PhotosProvider.class, "com.example.photos");
		DiscussReplyActivity reply = Robolectric.buildActivity(DiscussReplyActivity.class, new Intent().putExtra("threadId", "t1")).setup().get();
		Intent pick = choosePicture(reply, "从相册选择");
		// The provider's URI gives no file path, and the reply screen answers it with the failure
		// toast.
		shadowOf(reply).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.photos/_display_name")));
		waitUntil(() -> reply.getString(R.string.toast_process_thread_image_failed).equals(toast()));
	}

	@Test
	public void emptyTitleOrContentIsRefused() throws Exception {
		login("alice@example.com", "secret");
		PublishThreadActivity publish = Robolectric.buildActivity(PublishThreadActivity.class, new Intent().putExtra("groupId", "g1")).setup().get();
		((EditText) publish.findViewById(R.id.content)).setText("只有内容");
		// Content alone leaves sending disabled, because a title is needed too.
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
		DiscussThreadsActivity group = openGroup(openMainScreen(), "科技爱好者");
		// The account must start outside g2 for the join offer to appear.
		assertFalse(server.getState().getGroupMemberNames("g2").contains("support"));
		group.clickOnPublishThread(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitUntil(() -> {
			// nextStartedActivity takes one started intent per call, so this polls until the
			// publish screen's intent appears.
			Intent started = nextStartedActivity();
			return started != null && started.getComponent().getClassName().equals(PublishThreadActivity.class.getName());
		});
		// Confirming the offer joins the group on the server before the publish screen opens.
		assertTrue(server.getState().getGroupMemberNames("g2").contains("support"));
	}
}
