/*
 * Tests browsing from HomeActivity's Artists and Albums tabs into ChildBrowsingActivity. Tapping a
 * row starts ChildBrowsingActivity with the artist, or the album and its artist, as extras. An
 * artist's child shows their albums and songs by title, and an album's child shows its songs by
 * track. Recycling an album row must drop the tag it held while waiting for art. A long back press
 * finishes every activity and stops the service. The titles helper waits for a list to load, then
 * has the shadow create its row views so they can be read.
 */
package dev.jalnora.musicdrive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.Mp3Maker;
import dev.jalnora.musicdrive.R;
import dev.jalnora.musicdrive.audio.PlaybackService;
import dev.jalnora.musicdrive.list.ImageCacherFactory;
import dev.jalnora.musicdrive.list.item.Album;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChildBrowsingActivityTest extends AppTestBase {

	@Test
	public void anArtistOrAnAlbumOpensItsOwnLists() throws Exception {
		makeSongs();
		// zeta.mp3 is Ann's "Aardvark" on First, track 3. It sorts first by title in Ann's songs
		// but last by track in the album.
		Mp3Maker.write(folder, "zeta.mp3", Mp3Maker.tag(3, false, "Aardvark", "Ann", null, "First", "3", null, null, 0),
				Mp3Maker.audio(1000, 5));
		signIn();
		sync();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ActionBar bar = home.getSupportActionBar();
		// Tab 2 holds Artists, and tab 1 below holds Albums.
		bar.selectTab(bar.getTabAt(2));
		Fragment artists = home.getSupportFragmentManager().findFragmentByTag("Artists");
		// A song with an empty artist is listed under the unknown-artist string, which comes
		// first.
		assertEquals("[" + app.getString(R.string.item_unknown_artist) + ", Ann, Bob]", titles(artists, 3).toString());
		Intent intent = tap(home, artists, 1);
		assertEquals("Ann", intent.getStringExtra("artist"));
		ChildBrowsingActivity child = Robolectric.buildActivity(ChildBrowsingActivity.class, intent).setup().get();
		assertEquals("[First]", titles(child.getSupportFragmentManager().findFragmentByTag("Albums"), 1).toString());
		assertEquals("[Aardvark, Alpha, Gamma]", titles(child.getSupportFragmentManager().findFragmentByTag("Songs"), 3).toString());

		bar.selectTab(bar.getTabAt(1));
		Fragment albums = home.getSupportFragmentManager().findFragmentByTag("Albums");
		assertEquals("[First, Second, sub]", titles(albums, 3).toString());
		// A row recycled from an album that waits for its art to one whose art is cached waits no more.
		ListView list = ((ListFragment)albums).getListView();
		// With Second's art out of the cache, its row waits for the art and carries the album key
		// as a view tag meanwhile.
		ImageCacherFactory.getImageCacher().remove(Album.getKey("Second", "Bob"));
		View row = list.getAdapter().getView(1, null, list);
		assertNotNull(row.findViewWithTag(Album.getKey("Second", "Bob")));
		// Rebinding the same view to First, whose art is cached, must clear that tag so the view
		// no longer answers to Second's key.
		list.getAdapter().getView(0, row, list);
		assertNull(row.findViewWithTag(Album.getKey("Second", "Bob")));
		intent = tap(home, albums, 0);
		assertEquals("First", intent.getStringExtra("album"));
		// The album is passed with its artist as well as its name.
		assertEquals("Ann", intent.getStringExtra("artist"));
		child = Robolectric.buildActivity(ChildBrowsingActivity.class, intent).setup().get();
		assertEquals("[Alpha, Gamma, Aardvark]",
				titles(child.getSupportFragmentManager().findFragmentById(android.R.id.content), 3).toString());
	}

	@Test
	public void aLongBackPressQuitsEveryActivityAndPlayback() throws Exception {
		signIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ChildBrowsingActivity child = Robolectric.buildActivity(ChildBrowsingActivity.class,
				new Intent(app, ChildBrowsingActivity.class).putExtra("artist", "Ann")).setup().get();
		// The long press reports that it handled the key.
		assertTrue(child.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(home.isFinishing());
		assertTrue(child.isFinishing());
		// Playback is quit by stopping PlaybackService.
		assertEquals(PlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * The titles of a list's rows, once it holds count rows.
	 */
	private static List<String> titles(Fragment fragment, int count) {
		ListFragment list = (ListFragment)fragment;
		// Lists load asynchronously, so this waits until the adapter holds the expected number of
		// rows.
		waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == count);
		ListView view = list.getListView();
		// Without a layout pass the list has no child views; populateItems creates them so
		// getChildAt works.
		shadowOf(view).populateItems();
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < view.getChildCount(); i++) {
			titles.add(((TextView)view.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
		}
		return titles;
	}

	private static Intent tap(HomeActivity home, Fragment fragment, int position) {
		ListView view = ((ListFragment)fragment).getListView();
		// The row's position is passed as its id too.
		view.performItemClick(view.getChildAt(position), position, position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ChildBrowsingActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
