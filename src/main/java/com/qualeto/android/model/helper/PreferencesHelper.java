/*
 * Persists arbitrary objects in SharedPreferences as JSON strings and keeps decoded values in
 * memory per key. get returns the cached value, or decodes the stored string; it uses the default
 * when the key is absent or the JSON fails to parse, and caches that outcome. save and both remove
 * methods drop the matching cache entries, so the next get reads storage again. Class-based reads
 * reuse a TypeReference cached per class.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

@Singleton
public class PreferencesHelper {
	private static final Logger logger = new Logger(PreferencesHelper.class);

	private JacksonMapper jacksonMapper;
	private SharedPreferences pref;
	private Map<String, Object> prefCache;
	private Map<Class<?>, TypeReference<?>> typeRefCache;

	@Inject
	public PreferencesHelper(JacksonMapper jacksonMapper, SharedPreferences pref) {
		this.jacksonMapper = jacksonMapper;
		this.pref = pref;
		prefCache = new HashMap<String, Object>();
		typeRefCache = new HashMap<Class<?>, TypeReference<?>>();
	}

	public void save(Object obj, String key) {
		try {
			pref.edit().putString(key, jacksonMapper.toJson(obj)).commit();
			// Dropping the entry forces the next get to decode the new JSON instead of returning
			// the old object.
			prefCache.remove(key);
		} catch (JacksonMapper.JacksonException e) {
			throw new RuntimeException(e);
		}
	}

	public void save(Object obj, int key) {
		save(obj, String.valueOf(key));
	}

	public void remove(String key) {
		prefCache.remove(key);
		pref.edit().remove(key).commit();
	}

	/**
	 * Clears every stored key except those in keepKeys, all in a single commit.
	 */
	public void remove(List<String> keepKeys) {
		Map<String, ?> all = pref.getAll();
		if (all.size() > 0) {
			SharedPreferences.Editor editor = pref.edit();
			for (Map.Entry<String, ?> kv : all.entrySet()) {
				if (!keepKeys.contains(kv.getKey())) {
					prefCache.remove(kv.getKey());
					editor.remove(kv.getKey());
				}
			}
			editor.commit();
		}
	}

	public <V> V get(Class<V> type, int key, V defaultValue) {
		return get(getTypeRef(type), String.valueOf(key), defaultValue);
	}

	public <V> V get(Class<V> type, String key, V defaultValue) {
		return get(getTypeRef(type), key, defaultValue);
	}

	@SuppressWarnings("unchecked")
	public <V> V get(TypeReference<V> valueTypeRef, String key, V defaultValue) {
		// The cache is keyed only by key, so reading one key with two different types returns
		// whichever value was decoded first.
		V value = (V) prefCache.get(key);
		if (value == null) {
			value = defaultValue;
			final String valueRaw = pref.getString(key, null);
			if (valueRaw != null) {
				try {
					value = jacksonMapper.fromJson(valueRaw, valueTypeRef);
				} catch (JacksonMapper.JacksonException e) {
					logger.e("Fail to get value by key=" + key, e);
				}
			}
			// The default is cached too, so a later get on the same key returns it even when a
			// different default is passed; a null result leaves the key re-read on every call.
			prefCache.put(key, value);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private <T> TypeReference<T> getTypeRef(Class<T> valueType) {
		TypeReference<T> ref = (TypeReference<T>) typeRefCache.get(valueType);
		if (ref == null) {
			ref = JacksonMapper.toTypeRef(valueType);
			typeRefCache.put(valueType, ref);
		}
		return ref;
	}

	public static SharedPreferences getMultiProcessPreferences(Context context) {
		// Uses the same file name as the app's default preferences, opened in multi-process mode.
		return context.getSharedPreferences(context.getPackageName() + "_preferences",
				Context.MODE_MULTI_PROCESS);
	}
}
