/*
 * Turns media-button broadcasts into PlaybackService commands, using Handler timers to tell a held
 * button, a single press and a double press apart. onReceive filters the intent and repeated
 * key-downs. onKeyDown arms a long-press timer, and onKeyUp cancels it and then either arms or
 * consumes a short-press timer. The static handle methods do nothing when the service is missing
 * or not prepared, except play/pause, which starts the service with ACTION_RESUME.
 */
package dev.jalnora.musicdrive.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import dev.jalnora.musicdrive.ALog;
import dev.jalnora.musicdrive.MusicDrive;

public class MediaButtonReceiver extends BroadcastReceiver {
	private final static int LONG_CLICK_PENDING_EVENT = 1;
	private final static int SHORT_CLICK_PENDING_EVENT = 2;
	/**
	 * Static so it outlasts each receiver instance; it drops the repeated ACTION_DOWN events a
	 * held button sends until the ACTION_UP arrives.
	 */
	private static boolean isKeyDown = false;
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case LONG_CLICK_PENDING_EVENT:
				handlePrevEvent();
				break;
			case SHORT_CLICK_PENDING_EVENT:
				handlePlayPauseEvent();
				break;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			ALog.d("MediaButtonReceiver", "not ACTION_MEDIA_BUTTON");
			return;
		}
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// During a ringing or active call the method returns before abortBroadcast, so the event
		// is left for other receivers.
		if(tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			ALog.d("MediaButtonReceiver", "not CALL_STATE_IDLE");
			return;
		}
		// Stops the ordered broadcast from reaching lower-priority receivers once this one takes
		// the press.
		abortBroadcast();

		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		final int keyAction = event.getAction();
		final int keyCode = event.getKeyCode();

		if(keyAction == KeyEvent.ACTION_DOWN) {
			if(!isKeyDown) {
				onKeyDown(keyCode);
				isKeyDown = true;
			}
		} else if(keyAction == KeyEvent.ACTION_UP) {
			onKeyUp(keyCode);
			isKeyDown = false;
		}
	}

	private void onKeyDown(int keyCode) {
		ALog.d("MediaButtonReceiver", "onKeyDown " + keyCode);
		if((KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) || (KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) || (KeyEvent.KEYCODE_HEADSETHOOK == keyCode)) {
			if(!mHandler.hasMessages(LONG_CLICK_PENDING_EVENT)) {
				// If the button is still down 1200 ms later, the message fires and plays the
				// previous track; onKeyUp removes it for shorter presses.
				mHandler.sendEmptyMessageDelayed(LONG_CLICK_PENDING_EVENT, 1200);
			}
		}
	}

	private void onKeyUp(int keyCode) {
		ALog.d("MediaButtonReceiver", "onKeyUp " + keyCode);
		if((KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) || (KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) || (KeyEvent.KEYCODE_HEADSETHOOK == keyCode)) {
			// Only true when the press lasted less than 1200 ms. After a long press the message
			// has already fired, so the release does nothing.
			if(mHandler.hasMessages(LONG_CLICK_PENDING_EVENT)) {
				mHandler.removeMessages(LONG_CLICK_PENDING_EVENT);
				// A pending short-press message means another press was released less than 400 ms
				// ago, and the two count as one double press that skips ahead. Example: a release
				// at 100 ms arms play/pause for 500 ms; a second press released at 400 ms finds it
				// pending, removes it and calls handleNextEvent.
				if(mHandler.hasMessages(SHORT_CLICK_PENDING_EVENT)) {
					mHandler.removeMessages(SHORT_CLICK_PENDING_EVENT);
					handleNextEvent();
				} else {
					mHandler.sendEmptyMessageDelayed(SHORT_CLICK_PENDING_EVENT, 400);
				}
			}
		} else if(KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) {
			handlePauseEvent();
		} else if(KeyEvent.KEYCODE_MEDIA_NEXT == keyCode) {
			handleNextEvent();
		} else if(KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode) {
			handlePrevEvent();
		}
	}

	public static void handlePlayPauseEvent() {
		ALog.d("MediaButtonReceiver", "handlePlayPauseEvent");
		Context context = MusicDrive.getInstance().getApplicationContext();
		PlaybackService service = PlaybackService.getInstance();
		// With no prepared service there is nothing to toggle, so the service is started with the
		// resume action instead.
		if(service == null || !service.isPrepared()) {
			Intent intent = new Intent(context, PlaybackService.class);
			intent.setAction(PlaybackService.ACTION_RESUME);
			context.startService(intent);
		} else {
			if(service.isPlaying()) {
				service.stop();
			} else {
				service.play();
			}
		}
	}

	public static void handlePauseEvent() {
		PlaybackService service = PlaybackService.getInstance();
		if(service != null && service.isPrepared() && service.isPlaying()) {
			service.stop();
		}
	}

	public static void handleNextEvent() {
		PlaybackService service = PlaybackService.getInstance();
		if(service != null && service.isPrepared()) {
			service.playNext();
		}
	}

	public static void handlePrevEvent() {
		PlaybackService service = PlaybackService.getInstance();
		if(service != null && service.isPrepared()) {
			service.playPrevDirect();
		}
	}
}
