/*
 * These tests share an article from ArticleActivity. shareTo opens the share dialog and taps an
 * item by its string resource, and each test checks what follows: a ShareActivity posting to the
 * test server, a toast when nothing handles the target, or the intent handed to an SMS app or a
 * chooser.
 */
package com.qualeto.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.ShareActivity;

public class ShareTest extends AppTestCase {

	/** Opens the share grid and taps the item with that name. */
	static void shareTo(ArticleActivity article, int name) {
		article.share(article.findViewById(R.id.share));
		// find searches the dialog's view tree for the grid of share items.
		GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each item is built from the adapter and tagged with its name's string resource id as
			// an Integer, which is what equals compares.
			View item = grid.getAdapter().getView(i, null, grid);
			if (Integer.valueOf(name).equals(item.getTag())) {
				item.performClick();
				return;
			}
		}
		// Fails the test when no item carries that tag.
		throw new AssertionError("no share item " + name);
	}

	/** An SMS app is installed. */
	private static void installSmsApp() {
		// Registers a handler for SENDTO on smsto:, so the SMS share has an activity to start.
		installApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), "com.example.sms", "Compose");
	}

	@Test
	public void sharingToSinaWeiboPostsTheEditedText() throws Exception {
		login("support@example.com", "support");
		ArticleActivity article = openArticle("i2", "开源浏览器发布新版本");
		shareTo(article, R.string.sina_weibo);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, nextStartedActivity()).setup().get();
		EditText edit = (EditText) share.findViewById(R.id.edit_box);
		waitUntil(() -> edit.getText().toString().contains("开源浏览器发布新版本"));
		// The suffix tells this share apart from the other shares on the server.
		edit.append(" 推荐一读#share-test");
		android.widget.Button button = (android.widget.Button) share.findViewById(R.id.right_text_btn);
		// the button says 授权 until the account's bound apps are loaded (the title 分享到… always shows 分享)
		waitUntil(() -> button.getText().toString().equals("分享") && button.isEnabled());
		button.performClick();
		// Finishing the activity signals that the share was sent.
		waitUntil(() -> share.isFinishing());
		Map<String, String> shared = server.getState().getShares().stream()
				.filter(s -> s.get("content").endsWith("推荐一读#share-test")).findFirst().get();
		assertEquals("SINA", shared.get("app"));
		assertEquals("support", shared.get("user"));
		assertTrue(shared.get("img").contains("p21"));
	}

	@Test
	public void weixinNotInstalledShowsTheNotInstalledToast() throws Exception {
		ArticleActivity article = openArticle("i1", "新款手机发布，续航提升三成");
		shareTo(article, R.string.share_pengyouquan);
		assertEquals("没有安装微信", toast());
	}

	@Test
	public void smsEmailAndOtherAppsGetTheArticleText() throws Exception {
		installSmsApp();
		ArticleActivity article = openArticle("i1", "新款手机发布，续航提升三成");
		shareTo(article, R.string.share_sms);
		Intent intent = nextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertTrue(intent.getStringExtra("sms_body").startsWith("【新款手机发布，续航提升三成】今天上午，新款手机正式发布。"));
		shareTo(article, R.string.share_email);
		// No email app is installed here, so the email share ends in a toast.
		assertEquals("没有找到可以发送邮件的应用", toast());
		shareTo(article, R.string.share_more);
		// The other-apps share starts a chooser, and the SEND intent sits in its EXTRA_INTENT; its
		// text ends with the item's URL, which the server answers with 200.
		Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + server.getUrl() + "item/i1"));
		assertEquals(200, ((HttpURLConnection) new URL(server.getUrl() + "item/i1").openConnection()).getResponseCode());
	}

	@Test
	public void aLongArticleIsCutToTheSmsLimit() throws Exception {
		installSmsApp();
		ArticleActivity article = openArticle("i7", "马拉松训练指南");
		shareTo(article, R.string.share_sms);
		String text = nextStartedActivity().getStringExtra("sms_body");
		// The SMS body is held to 134 characters at most. It keeps the bracketed title first and
		// the URL last, and cuts the text between them with an ellipsis.
		assertTrue(text, text.length() <= 134 && text.startsWith("【马拉松训练指南】") && text.contains("…")
				&& text.endsWith(" " + server.getUrl() + "item/i7"));
	}
}
