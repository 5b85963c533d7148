package dev.jalnora.musicdrive.list;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Bitmap cache keyed by string that evicts the oldest entries beyond its capacity.
 */
public class ImageCacher extends LinkedHashMap<String, Bitmap> {
	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_CAPACITY = 100;
	private int mCapacity;
	public static final int IMAGE_SIZE = 160;

	/**
	 * default constructor
	 */
	public ImageCacher() {
		super(DEFAULT_CAPACITY);
		mCapacity = DEFAULT_CAPACITY;
	}

	public ImageCacher(int capacity, float loadFactor, boolean accessOrder) {
		super(capacity, loadFactor, accessOrder);
		mCapacity = capacity;
	}

	public ImageCacher(int capacity, float loadFactor) {
		super(capacity, loadFactor);
		mCapacity = capacity;
	}

	public ImageCacher(int capacity) {
		super(capacity);
		mCapacity = capacity;
	}

	public int getCapacity() {
		return mCapacity;
	}

	@Override
	public Bitmap get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized Bitmap put(String key, Bitmap value) {
		// Evicts from the front of the iteration order. That is insertion order unless accessOrder
		// was set, in which case the least recently accessed entries go first. A new key makes room
		// for itself; a replaced one needs none.
		int overFlow = size() + (containsKey(key) ? 0 : 1) - mCapacity;
		// Checks overflow
		for (int i = 0; i < overFlow; ++i) {
			Iterator<String> iterator = keySet().iterator();
			if (iterator.hasNext()) {
				// remove a key
				remove(iterator.next());
			}
		}
		return super.put(key, value);
	}
}
