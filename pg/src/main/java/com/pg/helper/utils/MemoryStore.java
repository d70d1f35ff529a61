package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide key/value store shared by the request threads. Null keys and values are not
 * accepted.
 */
public final class MemoryStore {

	private static final Map<String, Object> STORE = new ConcurrentHashMap<String, Object>();

	private MemoryStore() {
	}

	/** The value stored under the key, or null. */
	public static Object get(String key) {
		return STORE.get(key);
	}

	/** Stores the value, replacing any earlier one. */
	public static void add(String key, Object value) {
		STORE.put(key, value);
	}

	public static void delete(String key) {
		STORE.remove(key);
	}
}
