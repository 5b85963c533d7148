/*
 * Binds to PlaybackService while the screen is started and redraws from its state: the song's
 * title, artist and album art, the play, shuffle and repeat labels, and a progress refresh once a
 * second. onStart registers the event receiver and binds. The connection callback and each
 * broadcast call update, which restarts the progress loop. onStop removes the loop, unregisters,
 * unbinds and clears mService, so every handler returns early while no service is bound. Button
 * taps and seek-bar drags call straight into the service and then redraw.
 */
package dev.jalnora.musicdrive.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.jalnora.musicdrive.R;
import dev.jalnora.musicdrive.audio.PlaybackService;
import dev.jalnora.musicdrive.list.ImageCacherFactory;
import dev.jalnora.musicdrive.list.item.Album;
import dev.jalnora.musicdrive.list.item.Song;

/**
 * Shows the song that PlaybackService plays, its progress, and the controls of the service.
 */
public class PlaybackActivity extends AbsActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private PlaybackService mService;
	private TextView mTvTitle;
	private TextView mTvArtist;
	private TextView mTvPosition;
	private TextView mTvDuration;
	private ImageView mIvAlbumArt;
	private SeekBar mSeekBar;
	private Button mBtnPlay;
	private Button mBtnShuffle;
	private Button mBtnRepeat;
	/**
	 * Key of the album whose art is shown. The art is decoded again only when the playing song's
	 * key differs, so a redraw within the same album skips the bitmap decode.
	 */
	private String mAlbumKey;
	private final Handler mHandler = new Handler();

	/**
	 * Reposts itself every 1000 ms on the main thread, even while mService is null, until onStop
	 * or the next update removes it.
	 */
	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			mHandler.postDelayed(this, 1000);
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((PlaybackService.LocalBinder)binder).getService();
			update();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/**
	 * Every event of the service (preparing, prepared, play, stop, completion, finish) redraws the
	 * screen.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			update();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		mTvTitle = (TextView)findViewById(R.id.tv_title);
		mTvArtist = (TextView)findViewById(R.id.tv_artist);
		mTvPosition = (TextView)findViewById(R.id.tv_position);
		mTvDuration = (TextView)findViewById(R.id.tv_duration);
		mIvAlbumArt = (ImageView)findViewById(R.id.iv_album_art);
		mSeekBar = (SeekBar)findViewById(R.id.sb_progress);
		mBtnPlay = (Button)findViewById(R.id.btn_play);
		mBtnShuffle = (Button)findViewById(R.id.btn_shuffle);
		mBtnRepeat = (Button)findViewById(R.id.btn_repeat);
		mSeekBar.setOnSeekBarChangeListener(this);
		mBtnPlay.setOnClickListener(this);
		mBtnShuffle.setOnClickListener(this);
		mBtnRepeat.setOnClickListener(this);
		findViewById(R.id.btn_prev).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(mReceiver, new IntentFilter(PlaybackService.ACTION_SERVICE_EVENT));
		bindService(new Intent(this, PlaybackService.class), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		// Without this removal the runnable would keep reposting itself every second after the
		// screen stops.
		mHandler.removeCallbacks(mProgressUpdater);
		unregisterReceiver(mReceiver);
		unbindService(mConnection);
		// unbindService does not call onServiceDisconnected, so the field is cleared here to make
		// the handlers return early.
		mService = null;
		super.onStop();
	}

	private void update() {
		if(mService == null) {
			return;
		}
		Song song = mService.getSong();
		// With no song the art and mAlbumKey stay as they were.
		if(song == null) {
			mTvTitle.setText("");
			mTvArtist.setText("");
		} else {
			mTvTitle.setText(song.title);
			mTvArtist.setText(ArtistBrowsingFragment.Artist.getDisplayName(this, song.artist));
			// The key hashes album together with album artist, so two same-named albums by
			// different album artists get separate art.
			String albumKey = Album.getKey(song.album, song.albumArtist);
			if(!albumKey.equals(mAlbumKey)) {
				mAlbumKey = albumKey;
				mIvAlbumArt.setImageBitmap(ImageCacherFactory.decodeBitmap(albumKey,
						getResources().getDimensionPixelSize(R.dimen.album_art_size)));
			}
		}
		mBtnPlay.setText(mService.isPlaying() ? R.string.playback_pause : R.string.playback_play);
		// One int holds both settings, and each mask picks out its part before the comparison. Any
		// repeat value other than one or all shows as off.
		int mode = mService.getPlayMode();
		mBtnShuffle.setText((mode & PlaybackService.MODE_SHUFFLE_MASK) == PlaybackService.MODE_SHUFFLE
				? R.string.playback_shuffle_on : R.string.playback_shuffle_off);
		int repeat = mode & PlaybackService.MODE_REPEAT_MASK;
		mBtnRepeat.setText(repeat == PlaybackService.MODE_REPEAT_ONE ? R.string.playback_repeat_one
				: repeat == PlaybackService.MODE_REPEAT_ALL ? R.string.playback_repeat_all : R.string.playback_repeat_off);
		// Removing before running keeps a single loop; otherwise each update would start another
		// chain of 1000 ms posts.
		mHandler.removeCallbacks(mProgressUpdater);
		mProgressUpdater.run();
	}

	private void updateProgress() {
		if(mService == null) {
			return;
		}
		int duration = mService.getDuration();
		int position = mService.getCurrentPosition();
		mSeekBar.setMax(duration);
		mSeekBar.setProgress(position);
		// Buffered length in ms. The duration is divided by 100 first: 215000 ms at 40 percent
		// gives 2150 * 40 = 86000, and any remainder below 100 ms is dropped.
		mSeekBar.setSecondaryProgress(duration / 100 * mService.getBufferingPercent());
		// time2String takes seconds, so 215400 ms shows as "3:35".
		mTvPosition.setText(Song.time2String(position / 1000));
		mTvDuration.setText(Song.time2String(duration / 1000));
	}

	@Override
	public void onClick(View view) {
		if(mService == null) {
			return;
		}
		switch(view.getId()) {
		case R.id.btn_prev:
			mService.playPrev();
			break;
		case R.id.btn_play:
			if(mService.isPlaying()) {
				mService.stop();
			} else if(!mService.getSongQueue().isEmpty()) {
				mService.play();
			}
			break;
		case R.id.btn_next:
			mService.playNext();
			break;
		case R.id.btn_shuffle:
			mService.changeShuffleMode();
			break;
		case R.id.btn_repeat:
			mService.changeRepeatMode();
			break;
		}
		// Redraws at once rather than waiting for the service's broadcast.
		update();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress in updateProgress also fires this callback, with fromUser false, and that
		// call must not seek.
		if(fromUser && mService != null) {
			mService.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
