/*
 * Bounds a LinkedHashMap by size, evicting by recency.
 */
package com.lanrano.resources;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxSize entries that drops the least recently used one first.
 */
public class LRU<K, V> extends LinkedHashMap<K, V> {

	private final int maxSize;

	public LRU(int maxSize) {
		// Access order (third argument true) moves each read or written entry to the end. The
		// head, dropped once a put takes size past maxSize, is therefore the least recently used.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
