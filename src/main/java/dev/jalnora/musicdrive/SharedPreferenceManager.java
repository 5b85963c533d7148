/*
 * Keeps an in-memory copy of a SharedPreferences store: reads come from a map loaded once in the
 * constructor, and writes commit to the store before updating the map. Each public set overload
 * starts a thread that calls the matching synchronized setter. The caller therefore returns before
 * the write lands, and a get right after a set can still return the old value. Since each write
 * has its own thread, two quick sets of one key may land in either order.
 */
package dev.jalnora.musicdrive;

import android.content.SharedPreferences;

import java.util.HashMap;

public class SharedPreferenceManager {
	private SharedPreferences mSharedPreferences;
	/**
	 * Mirror of the store, changed only inside synchronized methods; the setters update it only
	 * after a successful commit.
	 */
	private HashMap<String, Object> all;

	public SharedPreferenceManager(SharedPreferences sharedPreferences) {
		mSharedPreferences = sharedPreferences;
		all = new HashMap<String, Object>();
		all.putAll(mSharedPreferences.getAll());
	}

	/**
	 * Returns the live map, not a copy, so callers see later writes, and anything they put into it
	 * never reaches the store.
	 */
	public synchronized HashMap<String, Object> getAll() {
		return all;
	}

	public synchronized boolean getBoolean(String key, boolean defValue) {
		Object value = all.get(key);
		// A missing key gives defValue. The cast needs the stored value to have the requested
		// type: a key saved as a String and read here throws ClassCastException.
		return value != null ? (Boolean)value : defValue;
	}

	public synchronized float getFloat(String key, float defValue) {
		Object value = all.get(key);
		return value != null ? (Float)value : defValue;
	}

	public synchronized int getInt(String key, int defValue) {
		Object value = all.get(key);
		return value != null ? (Integer)value : defValue;
	}

	public synchronized long getLong(String key, long defValue) {
		Object value = all.get(key);
		return value != null ? (Long)value : defValue;
	}

	public synchronized String getString(String key, String defValue) {
		Object value = all.get(key);
		return value != null ? (String)value : defValue;
	}

	public void set(final String key, final boolean value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				setBoolean(key, value);
			}
		}).start();
	}

	public void set(final String key, final float value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				setFloat(key, value);
			}
		}).start();
	}

	public void set(final String key, final int value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				setInteger(key, value);
			}
		}).start();
	}

	public void set(final String key, final long value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				setLong(key, value);
			}
		}).start();
	}

	public void set(final String key, final String value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				setString(key, value);
			}
		}).start();
	}

	public synchronized void setBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean(key, value);
		// commit writes synchronously and returns false on failure, so the map never takes a value
		// the store refused.
		boolean result = edit.commit();
		if(result) {
			all.put(key, value);
		}
	}

	private synchronized void setFloat(String key, float value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putFloat(key, value);
		boolean result = edit.commit();
		if(result) {
			all.put(key, value);
		}
	}

	private synchronized void setInteger(String key, int value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putInt(key, value);
		boolean result = edit.commit();
		if(result) {
			all.put(key, value);
		}
	}

	private synchronized void setLong(String key, long value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putLong(key, value);
		boolean result = edit.commit();
		if(result) {
			all.put(key, value);
		}
	}

	private synchronized void setString(String key, String value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putString(key, value);
		boolean result = edit.commit();
		if(result) {
			all.put(key, value);
		}
	}

	/**
	 * Unlike the setters, the map entry is dropped whether or not the commit succeeds.
	 */
	public synchronized void remove(String key) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.remove(key);
		edit.commit();
		all.remove(key);
	}

	/**
	 * Asks the store itself rather than the map, so a key whose set thread has not yet run is
	 * reported as missing.
	 */
	public boolean contains(String key) {
		return mSharedPreferences.contains(key);
	}
}
