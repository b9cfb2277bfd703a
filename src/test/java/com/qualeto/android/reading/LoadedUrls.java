/*
 * A Robolectric WebView shadow that appends each URL passed to loadUrl to a static list before the
 * usual shadow behaviour runs, so tests can check which pages and javascript calls the app issued
 * and in what order.
 */
package com.qualeto.android.reading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import android.webkit.WebView;

/** Keeps every URL the app hands to a WebView (pages and javascript: calls), in order. */
@Implements(WebView.class)
public class LoadedUrls extends ShadowWebView {
	/**
	 * One list serves every WebView and every test; tests clear it themselves.
	 */
	public static final List<String> urls = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		urls.add(url);
		super.loadUrl(url, additionalHttpHeaders);
	}

	public static String find(String prefix) {
		// A copy is iterated so that a URL added by another thread cannot disturb the loop; the
		// earliest match wins.
		for (String url : new ArrayList<String>(urls)) {
			if (url.startsWith(prefix)) {
				return url;
			}
		}
		return null;
	}
}
