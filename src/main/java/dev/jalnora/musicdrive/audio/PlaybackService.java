/*
 * Plays a queue of song keys by streaming each one through a local ProxyServer URL into a
 * MediaPlayer subclass, and can be both started and bound. onStartCommand sets the queue, index
 * and mode and calls prepare(int), which resolves the key to a Song through AudioList and calls
 * prepareAsync. onPrepared then seeks to a saved position and either starts or pauses, and
 * onCompletion or an error moves on through getNextSongIndex. The queue, shuffle order, indexes,
 * mode and position are written to SharedPreferenceManager on each start and restored in onCreate.
 * Pausing schedules a delayed self-stop that only takes effect while no client is bound.
 */
package dev.jalnora.musicdrive.audio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import dev.jalnora.musicdrive.ALog;
import dev.jalnora.musicdrive.MusicDrive;
import dev.jalnora.musicdrive.R;
import dev.jalnora.musicdrive.SharedPreferenceManager;
import dev.jalnora.musicdrive.db.MediaDb;
import dev.jalnora.musicdrive.list.AudioList;
import dev.jalnora.musicdrive.list.ImageCacher;
import dev.jalnora.musicdrive.list.ImageCacherFactory;
import dev.jalnora.musicdrive.list.item.Album;
import dev.jalnora.musicdrive.list.item.Song;
import dev.jalnora.musicdrive.proxy.ProxyServer;
import dev.jalnora.musicdrive.ui.PlaybackActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * The service registers itself in onCreate as the prepared, completion, error and buffering
 * listener of its own player.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener {
	/**
	 * Broadcast with EXTRA_EVENT_TYPE set to one of the EVENT_* values, plus EXTRA_ID holding the
	 * current queue key when mPlayingIndex is in range.
	 */
	public static final String ACTION_SERVICE_EVENT = PlaybackService.class.getName()
			+ ".ACTION_SERVICE_EVENT";
	/**
	 * ACTION_PREPARE and ACTION_RESUME reload the saved position. ACTION_PREPARE leaves isPlaying
	 * false, so onPrepared pauses instead of starting.
	 */
	public static final String ACTION_PREPARE = PlaybackService.class.getName() + ".ACTION_PREPARE";
	public static final String ACTION_PLAY = PlaybackService.class.getName() + ".ACTION_PLAY";
	public static final String ACTION_RESUME = PlaybackService.class.getName() + ".ACTION_RESUME";
	public static final String ACTION_STOP = PlaybackService.class.getName() + ".ACTION_STOP";
	/**
	 * These keys serve both as intent extras and as preference keys. The two lists are stored
	 * joined by ';' and split on ';' again in onCreate.
	 */
	public static final String EXTRA_PLAYING_QUEUE = PlaybackService.class.getName()
			+ ".EXTRA_PLAYING_QUEUE";
	public static final String EXTRA_PLAYING_INDEX = PlaybackService.class.getName()
			+ ".EXTRA_PLAYING_INDEX";
	public static final String EXTRA_PLAYING_POSITION = PlaybackService.class.getName()
			+ ".EXTRA_PLAYING_POSITION";
	public static final String EXTRA_SHUFFLE_INDEXES = PlaybackService.class.getName()
			+ ".EXTRA_SHUFFLE_INDEXES";
	public static final String EXTRA_SHUFFLE_INDEX = PlaybackService.class.getName()
			+ ".EXTRA_SHUFFLE_INDEX";
	public static final String EXTRA_PLAY_MODE = PlaybackService.class.getName() + ".EXTRA_PLAY_MODE";
	public static final String EXTRA_EVENT_TYPE = PlaybackService.class.getName()
			+ ".EXTRA_EVENT_TYPE";
	public static final String EXTRA_ID = PlaybackService.class.getName() + ".EXTRA_ID";
	public static final String EXTRA_FROM = PlaybackService.class.getName() + ".EXTRA_FROM";

	/**
	 * mPlayMode is a bit field: the low nibble holds repeat (1 = one, 2 = all) and the high nibble
	 * holds shuffle (16). For example, shuffle with repeat-all is 0x12 = 18.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_REPEAT_ONE = 1;
	public static final int MODE_REPEAT_ALL = 1 << 1;
	public static final int MODE_REPEAT_MASK = 0xF;
	public static final int MODE_SHUFFLE = 1 << 4;
	public static final int MODE_SHUFFLE_MASK = 0xF0;

	public static final int EVENT_PREPARING = 1;
	public static final int EVENT_PREPARED = 2;
	public static final int EVENT_PLAY = 3;
	public static final int EVENT_STOP = 4;
	public static final int EVENT_COMPLETION = 5;
	public static final int EVENT_FINISH = 6;

	/**
	 * 120000 + 30000 = 150000 ms, the delay between a pause(true) and the self-stop check in
	 * DefaultMediaPlayer's handler.
	 */
	private static final int STOP_SERVICE_TIMER = 1000 * 60 * 2 + 30 * 1000;
	/**
	 * Set in onCreate. getInstance drops it once onDestroy has nulled mMediaPlayer.
	 */
	private static PlaybackService instance;
	private final IBinder binder = new LocalBinder();
	private ProxyServer mProxyServer;
	private DefaultMediaPlayer mMediaPlayer;
	private AudioList mAudioList;
	private ArrayList<String> mPlayingQueue;
	private ArrayList<Integer> mShuffleIndexes;
	private Song mSong;
	private SharedPreferenceManager mSharedPreferenceManager;
	private int mPlayingIndex;
	private int mShuffleIndex;
	private int mPlayingPosition;
	private int mPlayMode;
	private boolean isPlaying;
	private boolean isBinded;
	private AudioManager mAudioManager;
	/**
	 * Held as Object and cast to RemoteControlClient only inside the SDK_INT checks.
	 */
	private Object mRemoteControlClient;
	private ComponentName mMediaButtonReceiver;
	/**
	 * The newest notification task. It is cancelled when a new start begins and in onDestroy.
	 */
	private AsyncTask<Void, Void, Bitmap> mRemoteViewTask;

	private int mBufferPercent;

	@Override
	public void onCreate() {
		super.onCreate();

		// The proxy must be running before any prepare, because every data source URL points at
		// it.
		mProxyServer = new ProxyServer();
		mProxyServer.start();

		mAudioList = AudioList.getInstance();
		mAudioList.getDbSongKeys(null, null, null);

		instance = this;
		isPlaying = false;
		mSharedPreferenceManager = MusicDrive.getInstance().getSharedPreferenceManager();
		mPlayingQueue = new ArrayList<String>();
		mShuffleIndexes = new ArrayList<Integer>();
		mMediaPlayer = new DefaultMediaPlayer();
		mMediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);

		// Restores the queue. If the preference is missing, the queue stays empty and
		// onStartCommand will not prepare anything until an intent supplies one.
		String serializedString = mSharedPreferenceManager.getString(EXTRA_PLAYING_QUEUE, null);
		if (serializedString != null) {
			StringTokenizer st = new StringTokenizer(serializedString, ";");
			while (st.hasMoreTokens()) {
				mPlayingQueue.add(st.nextToken());
			}
		}
		serializedString = mSharedPreferenceManager.getString(EXTRA_SHUFFLE_INDEXES, null);
		if (serializedString != null) {
			StringTokenizer st = new StringTokenizer(serializedString, ";");
			while (st.hasMoreTokens()) {
				// Each token must parse as an int, or Integer.parseInt throws inside onCreate.
				mShuffleIndexes.add(Integer.parseInt(st.nextToken()));
			}
		}

		mPlayingIndex = mSharedPreferenceManager.getInt(EXTRA_PLAYING_INDEX, 0);
		mShuffleIndex = mSharedPreferenceManager.getInt(EXTRA_SHUFFLE_INDEX, 0);
		mPlayingPosition = mSharedPreferenceManager.getInt(EXTRA_PLAYING_POSITION, 0);
		// Defaults for a first run: index 0, shuffle position 0, position 0, no mode bits.
		mPlayMode = mSharedPreferenceManager.getInt(EXTRA_PLAY_MODE, MODE_NONE);

		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Phone-state, headset-plug and screen-off broadcasts all go to mReceiver until onDestroy
		// unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, intentFilter);
	}

	public int getBufferingPercent() {
		return mBufferPercent;
	}

	/**
	 * Returns null after onDestroy, because onDestroy sets mMediaPlayer to null.
	 */
	public static PlaybackService getInstance() {
		if (instance != null && instance.mMediaPlayer == null) {
			instance = null;
		}
		return instance;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a system restart, stops the service right away.
		if (intent == null) {
			stopSelf();
		} else {
			// PREPARE and RESUME reload the position, STOP pauses and returns, and other non-PLAY
			// actions are ignored. PLAY keeps the current mPlayingPosition.
			if (ACTION_PREPARE.equals(intent.getAction()) || ACTION_RESUME.equals(intent.getAction())) {
				mPlayingPosition = mSharedPreferenceManager.getInt(EXTRA_PLAYING_POSITION, 0);
			} else if (ACTION_STOP.equals(intent.getAction())) {
				stop();
				return START_NOT_STICKY;
			} else if (!ACTION_PLAY.equals(intent.getAction())) {
				return START_NOT_STICKY;
			}
			int index = intent.getIntExtra(EXTRA_PLAYING_INDEX, -1);
			// An explicit index resets the position to 0, so a saved position applies only when no
			// index is given.
			if (index > -1) {
				mPlayingIndex = index;
				mPlayingPosition = 0;
			}
			ArrayList<String> queue = intent.getStringArrayListExtra(EXTRA_PLAYING_QUEUE);
			// A new queue replaces the old one and is reshuffled with the chosen index moved to
			// the front of the shuffle order.
			if (queue != null) {
				mPlayingQueue.clear();
				mPlayingQueue.addAll(queue);
				shuffle(mPlayingIndex);
			}
			// Only the exact value MODE_SHUFFLE turns shuffle on. This extra never turns it off.
			if (intent.getIntExtra(EXTRA_PLAY_MODE, MODE_NONE) == MODE_SHUFFLE) {
				mPlayMode |= MODE_SHUFFLE;
			}
			if (mPlayingQueue.size() != 0) {
				// isPlaying is set before prepare so that onPrepared knows whether to start or
				// pause.
				if (ACTION_PLAY.equals(intent.getAction()) || ACTION_RESUME.equals(intent.getAction())) {
					isPlaying = true;
				} else {
					isPlaying = false;
				}
				prepare(mPlayingIndex);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		isBinded = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		isBinded = true;
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		isBinded = false;
		if (!isPlaying()) {
			stopSelf();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// The position is saved before release. getCurrentPosition yields 0 while no track is
		// prepared.
		mSharedPreferenceManager.set(EXTRA_PLAYING_POSITION, getCurrentPosition());
		if (mRemoteViewTask != null) {
			mRemoteViewTask.cancel(true);
		}
		if (mMediaPlayer != null) {
			ALog.d("PlaybackService", "onDestroy mMediaPlayer.release()");
			// DefaultMediaPlayer.stop pauses first if the player is playing, which also clears the
			// foreground notification and audio focus.
			mMediaPlayer.stop();
			mMediaPlayer.release();
			isPlaying = false;
			isPrepared = false;
			mMediaPlayer = null;
		}
		mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		unregisterReceiver(mReceiver);
		super.onDestroy();
		// The proxy is closed last, after the player no longer reads from it.
		mProxyServer.close();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mMediaPlayer != null) {
			// reset, not stop: stop pauses, which would leave the next track paused.
			mMediaPlayer.reset();
			isPrepared = false;
		}
		// Returning false makes MediaPlayer call onCompletion next, so a failed track moves on
		// through playNext, or through play() under repeat-one.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		broadcastEvent(EVENT_COMPLETION);
		// Repeat-one calls play(). After a normal completion, start() replays the track from the
		// beginning. After an error, isPrepared is false, so the same index is prepared again.
		if (isModeOn(MODE_REPEAT_ONE)) {
			play();
		} else {
			playNext();
		}
	}

	/**
	 * True only between onPrepared and the next reset, error or destroy. The public getters and
	 * stop() check it before touching the player.
	 */
	private boolean isPrepared;

	@Override
	public void onPrepared(MediaPlayer mp) {
		isPrepared = true;
		// The saved position is used once and then cleared, so later tracks start from 0.
		if (mPlayingPosition > 0) {
			mp.seekTo(mPlayingPosition);
			mPlayingPosition = 0;
		}
		if (isPlaying) {
			mp.start();
		} else {
			// Not playing: stop() leaves the player paused at the seek point and schedules the
			// delayed self-stop.
			stop();
		}
		broadcastEvent(EVENT_PREPARED);
	}

	/**
	 * One receiver instance lives as long as the service, so its fields carry state across
	 * broadcasts, for example from an unplug to the next plug-in.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		private boolean isOnIncomingCall = false;
		private static final int HEADSET_STATE_NORMAL = 0;
		private static final int HEADSET_STATE_EJECTED = 1;
		private static final int HEADSET_STATE_INSERTED = 2;
		private int headsetState = HEADSET_STATE_NORMAL;
		private boolean resumeAfterCall = false;
		private boolean resumeAfterHeadsetIn = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				ALog.d("PlaybackService", "ACTION_PHONE_STATE_CHANGED");
				// Telephony broadcast를 받아 시작한/중단한 경우
				boolean stopWhenLostTransientAudioFocus = false;
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
						|| TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
					isOnIncomingCall = true;
					ALog.d("PlaybackService", "EXTRA_STATE_RINGING");
					if (isPlaying) {
						if (stopWhenLostTransientAudioFocus) {
							ALog.d("PlaybackService", "mMediaPlayer.pause(false)");
							mMediaPlayer.pause(false);
						} else {
							ALog.d("PlaybackService", "mMediaPlayer.pause(true)");
							mMediaPlayer.pause(true);
						}
					}
				} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
					ALog.d("PlaybackService", "EXTRA_STATE_IDLE");
					isOnIncomingCall = false;
					if (stopWhenLostTransientAudioFocus) {
						if (!resumeAfterHeadsetIn) {
							play();
						}
					} else {
						if (resumeAfterCall) {
							resumeAfterCall = false;
							play();
						}
					}
				}
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				boolean stopWhenPlugOut = true;
				boolean stopWhenLostTransientAudioFocus = false;

				// ACTION_HEADSET_PLUG reports 0 in "state" for unplugged and 1 for plugged in.
				int state = intent.getExtras().getInt("state");
				// Headset unplugged.
				if (state == 0) {
					// Unplugging while playing marks the headset ejected and pauses with the
					// self-stop timer.
					if (isPlaying && stopWhenPlugOut) {
						headsetState = HEADSET_STATE_EJECTED;
						stop();
						if (stopWhenLostTransientAudioFocus) {
							resumeAfterHeadsetIn = true;
						}
					}
				}
				// Headset plugged in.
				else if (state == 1) {
					// A plug-in acts only after an eject was seen. A resume during a call is
					// deferred to the idle state through resumeAfterCall.
					if (headsetState == HEADSET_STATE_EJECTED) {
						headsetState = HEADSET_STATE_INSERTED;
						if (resumeAfterHeadsetIn) {
							resumeAfterHeadsetIn = false;
							if (isOnIncomingCall) {
								resumeAfterCall = true;
							} else {
								play();
							}
						}
					}
				}
			}
		}
	};

	private void broadcastEvent(int eventType) {
		Intent intent = new Intent(ACTION_SERVICE_EVENT);
		intent.putExtra(EXTRA_EVENT_TYPE, eventType);
		// When the queue is empty or the index is out of range, the event goes out without
		// EXTRA_ID.
		try {
			intent.putExtra(EXTRA_ID, mPlayingQueue.get(mPlayingIndex));
		} catch (IndexOutOfBoundsException e) {
		}
		sendBroadcast(intent);
	}

	public class LocalBinder extends Binder {
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}

	private boolean isModeOn(int mode) {
		// All bits of mode must be set. With mPlayMode 0x12, MODE_REPEAT_ALL gives 0x12 & 2 == 2
		// (true) and MODE_REPEAT_ONE gives 0x12 & 1 == 0 (false).
		return (mPlayMode & mode) == mode;
	}

	public int getPlayMode() {
		return mPlayMode;
	}

	/**
	 * Flips the shuffle bits, keeps the repeat bits, saves the result and returns the new shuffle
	 * bits (0 or 16). The shuffle order itself is left unchanged.
	 */
	public int changeShuffleMode() {
		int shuffleMode = mPlayMode & MODE_SHUFFLE_MASK;
		int repeatMode = mPlayMode & ~MODE_SHUFFLE_MASK;
		if (shuffleMode == MODE_SHUFFLE) {
			mPlayMode = repeatMode;
		} else {
			mPlayMode = MODE_SHUFFLE | repeatMode;
		}
		mSharedPreferenceManager.set(EXTRA_PLAY_MODE, mPlayMode);
		return (mPlayMode & MODE_SHUFFLE_MASK);
	}

	/**
	 * Cycles repeat through NONE, ONE, ALL and back to NONE. For example, 0x11 becomes 0x12. Any
	 * other repeat value falls back to NONE.
	 */
	public int changeRepeatMode() {
		int shuffleMode = mPlayMode & ~MODE_REPEAT_MASK;
		int repeatMode = mPlayMode & MODE_REPEAT_MASK;
		if (repeatMode == MODE_NONE) {
			mPlayMode = MODE_REPEAT_ONE | shuffleMode;
		} else if (repeatMode == MODE_REPEAT_ONE) {
			mPlayMode = MODE_REPEAT_ALL | shuffleMode;
		} else {
			mPlayMode = MODE_NONE | shuffleMode;
		}
		mSharedPreferenceManager.set(EXTRA_PLAY_MODE, mPlayMode);
		return (mPlayMode & MODE_REPEAT_MASK);
	}

	public void playNext() {
		// A result of -1 means the queue has ended without repeat-all, so playback stops and
		// EVENT_FINISH is broadcast.
		int nextIndex = getNextSongIndex(1);
		if (nextIndex > -1) {
			prepare(nextIndex);
		} else {
			stop();
			broadcastEvent(EVENT_FINISH);
		}
	}

	public void playPrev() {
		// More than 5000 ms into a track, this restarts the track. Otherwise it goes to the
		// previous entry.
		if (mMediaPlayer.getCurrentPosition() > 5000) {
			mMediaPlayer.seekTo(0);
		} else {
			playPrevDirect();
		}
	}

	public int getPlayingIndex() {
		// In shuffle mode this is the position within the shuffle order, not the queue index.
		return isModeOn(MODE_SHUFFLE) ? mShuffleIndex : mPlayingIndex;
	}

	/**
	 * At the first entry, this wraps to the last one only under repeat-all. Otherwise it does
	 * nothing.
	 */
	public void playPrevDirect() {
		if (isModeOn(MODE_SHUFFLE)) {
			if (mShuffleIndex > 0) {
				prepare(mShuffleIndexes.get(--mShuffleIndex));
			} else {
				if (isModeOn(MODE_REPEAT_ALL)) {
					mShuffleIndex = mShuffleIndexes.size() - 1;
					prepare(mShuffleIndexes.get(mShuffleIndex));
				}
			}
		} else {
			if (mPlayingIndex > 0) {
				prepare(--mPlayingIndex);
			} else {
				if (isModeOn(MODE_REPEAT_ALL)) {
					mPlayingIndex = mPlayingQueue.size() - 1;
					prepare(mPlayingIndex);
				}
			}
		}
	}

	/**
	 * Returns a queue index, or -1. Example in shuffle mode: size 4 and mShuffleIndex 3 give next
	 * = 4. Under repeat-all, 4 % 4 = 0 selects mShuffleIndexes.get(0). Without repeat-all, the
	 * result is -1.
	 */
	private int getNextSongIndex(int nextCount) {
		int nextIndex = -1;
		if (isModeOn(MODE_SHUFFLE)) {
			int size = mShuffleIndexes.size();
			if (size != 0) {
				int next = mShuffleIndex + nextCount;
				if (next < size) { // If there is next song
					nextIndex = mShuffleIndexes.get(next);
				} else if (isModeOn(MODE_REPEAT_ALL)) { // If need to repeat
					nextIndex = mShuffleIndexes.get(next % size);
				}
			}
		} else {
			int size = mPlayingQueue.size();
			if (size != 0) {
				int next = mPlayingIndex + nextCount;
				if (next < size) { // If there is next song
					nextIndex = next;
				} else if (isModeOn(MODE_REPEAT_ALL)) { // If need to repeat
					nextIndex = next % size;
				}
			}
		}
		return nextIndex;
	}

	private void prepare(int currentIndex) {
		// Keeps both indexes in step. mShuffleIndex becomes -1 if the queue index is not in the
		// shuffle list.
		mPlayingIndex = currentIndex;
		mShuffleIndex = mShuffleIndexes.indexOf(mPlayingIndex);
		// currentIndex must be within the queue, or get throws IndexOutOfBoundsException.
		String key = mPlayingQueue.get(currentIndex);
		prepareByKey(key);
	}

	private void prepareByKey(String key) {
		Song song = mAudioList.getSong(key);
		// A key with no song skips ahead through playNext. The playback chain continues or ends
		// there, and ends at once when no key of the queue has a song.
		if (song == null) {
			for (String queued : mPlayingQueue) {
				if (mAudioList.getSong(queued) != null) {
					playNext();
					return;
				}
			}
			stop();
			broadcastEvent(EVENT_FINISH);
		} else {
			// mSong is set before the async prepare, so RemoteViewTask and getSong see the new
			// track.
			mSong = song;
			prepare(mSong.key);
		}
	}

	private void prepare(String key) {
		try {
			isPrepared = false;
			// Broadcasts PREPARING, then resets and points the player at the loopback proxy as
			// /<key>. prepareAsync answers through onPrepared or onError. Exceptions here are
			// swallowed and isPrepared stays false.
			broadcastEvent(EVENT_PREPARING);
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource("http://127.0.0.1:" + ProxyServer.PORT + "/" + key);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
		}
	}

	public void play() {
		// play() does not set isPlaying. When the track has to be prepared again, onPrepared
		// starts it only if isPlaying was already true.
		if (isPrepared) {
			mMediaPlayer.start();
		} else {
			prepare(mPlayingIndex);
		}
	}

	public void stop() {
		// Pauses with the self-stop timer. It does nothing before a track is prepared.
		if (mMediaPlayer != null && isPrepared) {
			boolean stopService = true;
			mMediaPlayer.pause(stopService);
		}
	}

	public boolean isPrepared() {
		return isPrepared;
	}

	public boolean isPlaying() {
		// Until a track is prepared, these report not playing, position 0 and duration 0, and
		// seekTo is ignored.
		return isPrepared ? isPlaying : false;
	}

	public int getCurrentPosition() {
		return isPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return isPrepared ? mMediaPlayer.getDuration() : 0;
	}

	public void seekTo(int position) {
		if (isPrepared) {
			mMediaPlayer.seekTo(position);
		}
	}

	public Song getSong() {
		return mSong;
	}

	public ArrayList<String> getSongQueue() {
		// Returns the live list, not a copy, so callers share the service's queue.
		return mPlayingQueue;
	}

	private void shuffle(int pivot) {
		// The identity list 0..n-1 is rebuilt only when the sizes differ. Otherwise the existing
		// list is reshuffled.
		int size = mShuffleIndexes.size();
		if (size != mPlayingQueue.size()) {
			mShuffleIndexes.clear();
			for (int i = 0; i < mPlayingQueue.size(); ++i) {
				mShuffleIndexes.add(i);
			}
		}
		Collections.shuffle(mShuffleIndexes);
		// Move the pivot to the front so shuffled playback starts from it
		if (-1 < pivot && pivot < mShuffleIndexes.size()) {
			int index = mShuffleIndexes.indexOf(pivot);
			int tmp = mShuffleIndexes.get(0);
			mShuffleIndexes.set(0, pivot);
			mShuffleIndexes.set(index, tmp);
		}
		mShuffleIndex = 0;
	}

	private void saveSerializedList(ArrayList<?> list, String key) {
		// Each element is prefixed with ';', and substring(1) drops the first one: [a,b] becomes
		// ";a;b" and then "a;b". An empty list writes nothing, so the stored value stays as it
		// was.
		if (list.size() != 0) {
			StringBuilder sb = new StringBuilder();
			for (Object object : list) {
				sb.append(';');
				sb.append(String.valueOf(object));
			}
			mSharedPreferenceManager.set(key, sb.substring(1));
		}
	}

	/**
	 * Hooks service state into the player's calls: playing flag, audio focus, media button
	 * receiver, persistence, notification and the delayed self-stop.
	 */
	private class DefaultMediaPlayer extends MediaPlayer {
		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!isBinded) {
					stopSelf();
				}
			}
		};

		@Override
		public void start() throws IllegalStateException {
			// super.start runs first, so an IllegalStateException leaves all of the state below
			// untouched.
			super.start();

			isPlaying = true;

			mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiver);

			broadcastEvent(EVENT_PLAY);

			saveSerializedList(mPlayingQueue, EXTRA_PLAYING_QUEUE);
			saveSerializedList(mShuffleIndexes, EXTRA_SHUFFLE_INDEXES);
			mSharedPreferenceManager.set(EXTRA_PLAYING_INDEX, mPlayingIndex);
			mSharedPreferenceManager.set(EXTRA_SHUFFLE_INDEX, mShuffleIndex);
			mSharedPreferenceManager.set(EXTRA_PLAY_MODE, mPlayMode);
			// Starting cancels any pending self-stop from an earlier pause.
			if (handler.hasMessages(0)) {
				handler.removeMessages(0);
			}
			// Only the newest start's notification is posted.
			if (mRemoteViewTask != null) {
				mRemoteViewTask.cancel(true);
			}
			mRemoteViewTask = new RemoteViewTask().execute();
		}

		public void pause(boolean stopService) {
			// pause(stopService) pauses only if playing. It always drops the foreground
			// notification, sets the remote control client to paused and abandons focus. With
			// true, it also replaces any pending self-stop with a fresh 150000 ms one.
			if (isPlaying) {
				pause();
			}
			if (stopService) {
				if (handler.hasMessages(0)) {
					handler.removeMessages(0);
				}
				handler.sendEmptyMessageDelayed(0, STOP_SERVICE_TIMER);
			}
			stopForeground(true);
			disableRemoteControlClient();
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		}

		@SuppressLint("NewApi")
		private void disableRemoteControlClient() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
					&& mRemoteControlClient != null) {
				RemoteControlClient remoteControlClient = (RemoteControlClient) mRemoteControlClient;
				remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				mAudioManager.unregisterRemoteControlClient(remoteControlClient);
			}
		}

		@Override
		public void pause() throws IllegalStateException {
			super.pause();
			broadcastEvent(EVENT_STOP);
			isPlaying = false;
			mSharedPreferenceManager.set(EXTRA_PLAYING_POSITION, getCurrentPosition());
		}

		@Override
		public void stop() throws IllegalStateException {
			// Stops only a prepared player. It pauses first without the timer, so the state,
			// notification and focus are cleared.
			if (isPrepared) {
				if (isPlaying) {
					pause(false);
				}
				super.stop();
			}
		}

		@Override
		public void release() {
			// The player is released, and the pending self-stop message dropped, also while a track
			// is still preparing or after an error.
			super.release();
			if (handler.hasMessages(0)) {
				handler.removeMessages(0);
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Holds the last percent that MediaPlayer reported. It is read through
		// getBufferingPercent.
		mBufferPercent = percent;
	}

	/**
	 * Decodes album art off the main thread and caches a list-sized copy, then posts the
	 * notification and remote control data.
	 */
	private class RemoteViewTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageCacher mImageCacher;

		@Override
		protected Bitmap doInBackground(Void... params) {
			mImageCacher = ImageCacherFactory.getImageCacher();
			// mSong is read when the task runs. A newer start cancels this task and runs its own.
			String albumKey = Album.getKey(mSong.album, mSong.albumArtist);
			int estimateSize = getResources().getDimensionPixelSize(R.dimen.album_art_size);
			Bitmap bm = ImageCacherFactory.decodeBitmap(albumKey, estimateSize);
			if (bm != null) {
				if (!mImageCacher.containsKey(albumKey)) {
					int size = getResources().getDimensionPixelSize(R.dimen.image_size_list);
					mImageCacher.put(albumKey, Bitmap.createScaledBitmap(bm, size, size, false));
				}
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap albumart) {
			// Back on the main thread: store the now-known duration and, while the song still
			// plays, post the ongoing notification and publish the remote control metadata.
			if (!isCancelled()) {
				// Update media database
				MediaDb db = new MediaDb(PlaybackService.this);
				db.open();
				ContentValues values = new ContentValues();
				// The duration read here is that of the player's current track, and it is stored
				// under mSong.key.
				values.put("duration", mMediaPlayer.getDuration());
				db.update(mSong.key, values);
				db.close();

				if (isPlaying) {
					startForeground(albumart);

					enableRemoteControlClient(albumart);
				}
			}
		}

		private void startForeground(Bitmap albumart) {
			String title = mSong.title;
			Intent intent = new Intent(PlaybackService.this, PlaybackActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			PendingIntent pending = PendingIntent.getActivity(PlaybackService.this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = getNotification(title, pending, albumart);
			// R.drawable.ic_notification is used as the notification id, so each start replaces
			// the previous notification.
			PlaybackService.this.startForeground(R.drawable.ic_notification, notification);
		}

		private Notification getNotification(String title, PendingIntent pending, Bitmap albumart) {
			return getNotificationApi14(title, pending, albumart);
		}

		private Notification getNotificationApi14(String title, PendingIntent pending, Bitmap albumart) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(PlaybackService.this);
			// The big-picture style is used only when art was decoded. The large icon comes from
			// the cache and can be null if nothing was cached.
			if (albumart != null) {
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
				bigPictureStyle.setBigContentTitle(title);
				bigPictureStyle.setSummaryText(mSong.artist);
				bigPictureStyle.bigPicture(albumart);
			}
			builder.setLargeIcon(mImageCacher.get(Album.getKey(mSong.album, mSong.albumArtist)));
			builder.setContentTitle(title);
			builder.setContentText(mSong.artist);
			builder.setSmallIcon(R.drawable.ic_notification);
			builder.setTicker(title);
			builder.setWhen(System.currentTimeMillis());
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
			builder.setLights(0x9933B5E5, 500, 3000);
			builder.setContentIntent(pending);
			builder.setOngoing(true);
			return builder.build();
		}
	}

	@SuppressLint("NewApi")
	private void enableRemoteControlClient(Bitmap albumart) {
		// Only runs on ICE_CREAM_SANDWICH or later. The previous client is unregistered before the
		// new one is registered, so only one client stays registered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mMediaButtonReceiver);
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
					mediaButtonIntent, 0);

			// create and register the remote control client, in place of the previous track's
			if (mRemoteControlClient != null) {
				mAudioManager.unregisterRemoteControlClient((RemoteControlClient) mRemoteControlClient);
			}
			RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
			remoteControlClient
					.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
							| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
							| RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
			RemoteControlClient.MetadataEditor editMetadata = remoteControlClient.editMetadata(true);
			editMetadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mSong.title);
			editMetadata.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mSong.artist);
			editMetadata.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumart);
			editMetadata.apply();
			remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			mAudioManager.registerRemoteControlClient(remoteControlClient);
			mRemoteControlClient = remoteControlClient;
		}
	}

	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only a permanent AUDIOFOCUS_LOSS pauses playback. Transient losses and ducking are
			// ignored.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				stop();
			}
		}
	};
}
