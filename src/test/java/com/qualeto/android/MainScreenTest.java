/*
 * Drives the main screen end to end against the backend replacement that the base class starts.
 * One test opens the app from the launcher and checks the channel list and the first channel's
 * articles. The other switches channel through the sliding menu and exits with two back presses.
 * Each test rebuilds the screen through openMainScreen.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import android.view.KeyEvent;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.controller.fragment.ChannelListFragment;

public class MainScreenTest extends AppTestCase {

	@Test
	public void openingTheAppShowsTheChannelsAndTheFirstChannelsArticles() throws Exception {
		MainActivity activity = openMainScreen();
		List<String> channels = channelNames(activity);
		// Checks the seed's three channels from wherever 科技 stands, so channels listed before it
		// don't matter; if it is missing, indexOf gives -1 and subList throws.
		int first = channels.indexOf("科技");
		assertEquals(List.of("科技", "财经", "体育"), channels.subList(first, first + 3));
		assertTrue(screenText(activity).contains("开源浏览器发布新版本"));
	}

	@Test
	public void menuSwitchesChannelAndBackTwiceExits() throws Exception {
		MainActivity activity = openMainScreen();
		activity.clickOnMenu(null);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		ChannelListFragment channelList = activity.getFragment(ChannelListFragment.class);
		ChannelListAdapter adapter = channelList.getChannelListAdapter();
		channelList.clickOnItem(adapter.getItem(channelNames(activity).indexOf("财经")));
		waitUntil(() -> screenText(activity).contains("央行公布上月金融数据"));
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		// The first channel's headline is gone, so the list was replaced rather than added to.
		assertFalse(screenText(activity).contains("新款手机发布，续航提升三成"));
		// The first press leaves the activity running and only the second finishes it.
		pressBack(activity);
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(MainActivity activity) {
		// Sends only an ACTION_UP event, with no ACTION_DOWN before it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
