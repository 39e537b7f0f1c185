package com.solnelio.android.util;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A very basic LRU cache for bitmaps considered to be safe for GC-collected
 * apps. Classes using a BitmapCache should clear the cache in onDestroy().
 * <p />
 * TODO: handle more than one size of bitmap; right now, when getBitmap is
 * called with a different width and height than what's in the cache already the
 * old bitmap is returned
 */
public class BitmapCache {
	private final Map<String, Bitmap> bitmapCache;
	private final int capacity;
	private static final int HASH_MAP_CAPACITY = 8;
	private static final float HASH_MAP_LOAD_FACTOR = 0.75f;

	/**
	 * Access order is on, so get() and put() move a key to the end and iteration always starts at
	 * the least recently used entry.
	 */
	public BitmapCache(int capacity) {
		this.bitmapCache = new LinkedHashMap<String, Bitmap>(HASH_MAP_CAPACITY,
				HASH_MAP_LOAD_FACTOR, true);
		this.capacity = capacity;
	}

	/**
	 * Finds a bitmap in the cache, or creates one if it isn't there. If one
	 * isn't present and the cache is full, evict an LRU bitmap. If we're full,
	 * the bitmap retrieved for this key is a new bitmap of the requested
	 * parameters.
	 * <p>
	 * Note to callers: after retrieving a bitmap from this method, do not call
	 * bitmap.recycle()!
	 * </p>
	 * 
	 * @param key
	 * @param width
	 * @param height
	 * @return old or newly-created bitmap
	 */
	public synchronized Bitmap getBitmap(String key, int width, int height) {
		Bitmap ret = this.bitmapCache.get(key);

		if (ret == null || ret.isRecycled()) {
			if (ret != null) {
				this.bitmapCache.remove(key);
				ret = null;
			}
			// Eviction happens only when the cache is exactly full. With capacity 3 and three
			// entries, the first entry in access order is recycled and dropped before a new bitmap
			// is made.
			if (this.bitmapCache.size() == this.capacity) {
				Iterator<Map.Entry<String, Bitmap>> itor = this.bitmapCache
						.entrySet().iterator();
				if (itor.hasNext()) {
					Map.Entry<String, Bitmap> next = itor.next();
					next.getValue().recycle();
					// Removing through the iterator keeps the iteration valid.
					itor.remove(); // avoid concurrent modify, clear the bad
									// reference
				}
			}

			// With capacity 0 the size stays equal to capacity, so nothing is created or stored
			// and the lookup result is returned as is.
			if (this.bitmapCache.size() != this.capacity) {
				int failCount = 0;
				// On the first OutOfMemoryError every cached bitmap is recycled and creation is
				// tried once more. A second failure, or a failure with an empty cache, rethrows
				// the error.
				while (ret == null) {
					try {
						ret = Bitmap.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);
					} catch (OutOfMemoryError e) {
						if (failCount > 0) {
							throw e;
						} else {
							if (this.clear()) {
								ret = null;
							} else {
								throw e;
							}
						}
					}

					failCount++;
				}

				this.bitmapCache.put(key, ret);
			}
		}

		return ret;
	}

	/**
	 * @return the number of Bitmaps currently in the cache
	 */
	public synchronized int getSize() {
		return this.bitmapCache.size();
	}

	/**
	 * Destroys and removes all Bitmaps currently in the cache. If the LRU cache
	 * has zero items, this method does nothing.
	 * 
	 * @return true if anything was cleared / evicted, false otherwise (the
	 *         cache was empty)
	 */
	public synchronized boolean clear() {
		boolean clearedOne = false;
		Iterator<Map.Entry<String, Bitmap>> itor = this.bitmapCache.entrySet()
				.iterator();
		while (itor.hasNext()) {
			clearedOne = true;
			Map.Entry<String, Bitmap> current = itor.next();
			current.getValue().recycle();
			itor.remove();
		}

		return clearedOne;
	}
}
