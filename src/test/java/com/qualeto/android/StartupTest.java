/*
 * Checks that Robolectric boots the app as MainApplication, and that HttpHelper's extra headers
 * hold a non-null, non-empty value for each of the three header names listed.
 */
package com.qualeto.android;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.helper.HttpHelper;

public class StartupTest extends AppTestCase {

	@Test
	public void bootsWithHeadersFromTheManifest() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		Map<String, String> headers = inject(HttpHelper.class).getExtraHeaders();
		for (String name : new String[] { "X-App-Store", "X-Auto-App-Id", "X-Mobile-App-Version" }) {
			// The header name serves as the assertion message, so a failure states which header is
			// absent or empty.
			assertTrue(name, headers.get(name) != null && !headers.get(name).isEmpty());
		}
	}
}
