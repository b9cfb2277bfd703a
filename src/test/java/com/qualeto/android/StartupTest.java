package com.qualeto.android;

import static org.junit.Assert.assertEquals;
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
		assertEquals("qualeto", headers.get("X-App-Store"));
		assertEquals("aC9ER2Nl", headers.get("X-Auto-App-Id"));
		assertEquals("1.0", headers.get("X-Mobile-App-Version"));
	}
}
