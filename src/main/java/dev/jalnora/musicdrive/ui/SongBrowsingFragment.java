/*
 * Lists song keys for a browse screen, optionally narrowed to an artist or an artist's album, and
 * starts playback when a row is tapped. onActivityCreated caches collaborators and reads the
 * filter from the arguments. The loader turns that filter into a MediaStore selection, and the
 * adapter resolves each key to a Song. A tap sends the adapter's keys and the tapped position to
 * PlaybackService, then opens PlaybackActivity.
 */
package dev.jalnora.musicdrive.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dev.jalnora.musicdrive.ALog;
import dev.jalnora.musicdrive.R;
import dev.jalnora.musicdrive.audio.PlaybackService;
import dev.jalnora.musicdrive.list.AudioList;
import dev.jalnora.musicdrive.list.item.Song;

import java.util.ArrayList;
import java.util.List;

public class SongBrowsingFragment extends AbsBrowsingFragment {
	
	public static final String ALBUM_KEY = "album";
	public static final String ARTIST_KEY = "artist";
	
	private AudioList mAudioList;
	private BrowsingAdapter mAdapter;
	private Activity mActivity;
	
	private String mArtist;
	private String mAlbum;
	
	/**
	 * Album and artist stay null when there are no arguments or a key is absent, so the loader
	 * then passes no selection.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAudioList = getAudioList();
		mAdapter = getAdapter();
		mActivity = getActivity();
		
		Bundle args = getArguments();
		if (args != null) {
			mAlbum = args.getString(ALBUM_KEY);
			mArtist = args.getString(ARTIST_KEY);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Let's play song
		startService(position);
		
		// Then, Go to Playback view
		Intent intent = new Intent(mActivity, PlaybackActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Queues every key in adapter order with the tapped position as the index, e.g. tapping row 2
	 * of 5 sends all 5 keys and index 2.
	 */
	private void startService(int position) {
		int size = mAdapter.getCount();
		ArrayList<String> list = new ArrayList<String>();
		for (int i=0;i<size;i++) {
			String key = (String) mAdapter.getItem(i);
			list.add(key);
		}
		
		Intent service = new Intent(mActivity, PlaybackService.class);
		service.setAction(PlaybackService.ACTION_PLAY);
		service.putExtra(PlaybackService.EXTRA_PLAYING_QUEUE, list);
		service.putExtra(PlaybackService.EXTRA_PLAYING_INDEX, position);		
		mActivity.startService(service);
	}

	@Override
	protected BrowsingLoader initiateLoader(Context context) {
		return new BrowsingLoader(context) {
			@Override
			public List<?> load() {
				String where = null;
				String[] whereArgs = null;
				String orderBy = null;
				// Album counts only together with an artist. Both set matches album and album
				// artist in track order. Artist alone matches the track artist column. An album
				// without an artist applies no filter.
				if (mArtist != null) {
					if (mAlbum != null) {
						where = MediaStore.Audio.Media.ALBUM + " = ? and " + MediaStore.Audio.Media.ALBUM_ARTIST + " = ?";
						whereArgs = new String[] { mAlbum, mArtist };
						orderBy = MediaStore.Audio.Media.TRACK + " ASC";
					} else {
						where = MediaStore.Audio.Media.ARTIST + " = ?";
						whereArgs = new String[] { mArtist };
					}
				}
				ALog.d("MusicDrive", "where:" + where);
				
				return new ArrayList<String>(mAudioList.getDbSongKeys(where, whereArgs, orderBy));
			}
		};
	}

	@Override
	protected BrowsingAdapter initiateAdapter(Context context) {
		return new BrowsingAdapter(context) {
			
			@Override
			protected View newView() {
				View view = getLayoutInflater().inflate(R.layout.list_item_normal, null);
				View[] views = new View[3];
				views[0] = view.findViewById(R.id.tv_title);
				views[1] = view.findViewById(R.id.tv_title_secondary);
				views[2] = view.findViewById(R.id.tv_title_secondary_2);
				// Storing the three text views in the tag lets bindView reach them without
				// repeated findViewById calls, and bindView relies on this exact order.
				view.setTag(views);
				
				return view;
			}

			@Override
			protected void bindView(View view, int position) {
				String key = (String) getItem(position);
				Song song = mAudioList.getSong(key);
				
				// A key with no Song leaves the row's views untouched.
				if (song != null) {
					View[] views = (View[]) view.getTag();
					TextView tvTitle = (TextView) views[0];
					TextView tvTitleSecondary = (TextView) views[1];
					TextView tvTitleSecondary2 = (TextView) views[2];
					
					tvTitle.setText(song.title);
					tvTitleSecondary.setText(ArtistBrowsingFragment.Artist.getDisplayName(mActivity, song.artist));
					
					int duration = song.duration;
					// Duration is divided by 1000 before formatting, e.g. 185000 gives 185. Zero
					// or a negative value hides the third line instead of showing a time.
					if (duration > 0) {
						tvTitleSecondary2.setText(Song.time2String(duration / 1000));
						tvTitleSecondary2.setVisibility(View.VISIBLE);
					} else {
						tvTitleSecondary2.setVisibility(View.GONE);
					}
				}
			}
		};
	}
}
