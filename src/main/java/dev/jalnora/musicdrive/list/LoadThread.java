package dev.jalnora.musicdrive.list;

import dev.jalnora.musicdrive.ALog;

import org.json.JSONException;

/**
 * Runs one refresh cycle for AudioList: load, commit, metadata retrieval, then a sleep so that a
 * cycle lasts at least 30 seconds. Finally it starts any load queued meanwhile. AudioList.refresh
 * reads getLoadState to decide whether to queue a load or start one.
 */
public class LoadThread extends Thread {
	public static final int STATE_NONE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_CACHING = 2;
	public static final int STATE_IDLE = 3;
	private static final String TAG = LoadThread.class.getSimpleName();
	/**
	 * For example, a cycle taking 12000 ms sleeps a further 18000 ms before handing off.
	 */
	private static final int MINIMUM_REFRESH_GAP = 30 * 1000;

	private AudioList mAudioList;
	private int mState;

	public LoadThread(AudioList audioList) {
		super();
		mAudioList = audioList;
	}

	@Override
	public void run() {
		synchronized (this) {
			mState = STATE_LOADING;
		}
		try {
			// Load music list from the server.
			long start = System.currentTimeMillis();
			boolean isChanged = mAudioList.load();
			ALog.d("MusicDrive", "  load()");
			// The first version is committed even when nothing changed, so threads blocked in
			// waitLoading are released.
			if (mAudioList.getVersion() == 0 || isChanged) {
				mAudioList.commitVersion();
			}
			synchronized (this) {
				mState = STATE_CACHING;
			}
			mAudioList.retrieveMetadata();
			long end = System.currentTimeMillis();
			long timeElapsed = end - start;
			ALog.d("MusicDrive", "  timeElapsed:" + timeElapsed);
			synchronized (this) {
				mState = STATE_IDLE;
			}
			sleep(Math.max(0, MINIMUM_REFRESH_GAP - timeElapsed));
		} catch (InterruptedException e) {
			ALog.e(TAG, e.getMessage(), e);
		} catch (JSONException e) {
			ALog.e("AudioList", "JSONException", e);
		}
		// Reached after an exception too, so a queued load still starts and the thread slot is
		// cleared.
		mAudioList.startPendingLoadThread();
	}

	public synchronized int getLoadState() {
		return mState;
	}
}
