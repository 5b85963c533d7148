package dev.jalnora.musicdrive.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;

import dev.jalnora.musicdrive.R;
import dev.jalnora.musicdrive.list.item.Album;

/**
 * An album's songs, or an artist's albums and songs on two tabs. The extras "artist" and "album"
 * are handed to the fragments as their arguments.
 */
public class ChildBrowsingActivity extends AbsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getIntent().getExtras();
		String artist = args.getString(SongBrowsingFragment.ARTIST_KEY);
		String album = args.getString(SongBrowsingFragment.ALBUM_KEY);
		if(album != null) {
			setTitle(Album.getDisplayName(this, album));
			SongBrowsingFragment fragment = new SongBrowsingFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		} else {
			setTitle(ArtistBrowsingFragment.Artist.getDisplayName(this, artist));
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			HomeActivity.TabListener.addTab(this, getString(R.string.tab_albums), new AlbumBrowsingFragment(), new Bundle(args));
			HomeActivity.TabListener.addTab(this, getString(R.string.tab_songs), new SongBrowsingFragment(), new Bundle(args));
		}
	}
}
