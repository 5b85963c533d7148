/*
 * Tests AudioList.load against the fake Drive. Load must follow every page of the listing and
 * write one MediaDb row per file, with the title taken from the file name, the file's modified
 * time and the album from its folder. It returns false when nothing changed and true after a file
 * is removed or added. A refused token makes load throw and leaves a refreshed token for the next
 * load, which succeeds.
 */
package dev.jalnora.musicdrive.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.Mp3Maker;
import dev.jalnora.musicdrive.db.MediaDb;
import dev.jalnora.musicdrive.db.PlaylistDb;
import dev.jalnora.musicdrive.oauth.OAuth;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.junit.Test;

public class AudioListTest extends AppTestBase {

	@Test
	public void loadListsEveryPageAndJoinsTheDatabase() throws Exception {
		makeSongs();
		// A distinct modified time for beta shows that created_date comes from each file's own
		// time.
		new File(folder, "beta.mp3").setLastModified(1234567890123L);
		signIn();
		AudioList audioList = AudioList.getInstance();
		assertTrue(audioList.load());
		// The fake Drive served the listing in three requests, so load must have followed each
		// next page.
		assertEquals(3, drive.getListCount());
		Map<String, String> rows = rows();
		assertEquals(4, rows.size());
		for(String name : new String[] {"alpha.mp3", "beta.mp3", "sub/delta.mp3", "sub/gamma.mp3"}) {
			// Rows are keyed by bare file name, so "sub/delta.mp3" is looked up as "delta.mp3".
			String file = name.substring(name.indexOf('/') + 1);
			// The title is the file name without ".mp3", for example "alpha" for alpha.mp3.
			assertTrue(rows.get(file), rows.get(file).startsWith(file.replace(".mp3", "") + "|" + new File(folder, name).lastModified() + "|"));
		}
		// Taken in file-name order: alpha and beta sit at the root with an empty album, while
		// delta and gamma sit under sub.
		String albums = rows.values().stream().map(row -> row.substring(row.lastIndexOf('|') + 1)).collect(Collectors.toList()).toString();
		// The album is the folder's name, whichever page the folder came on.
		assertEquals("[, , sub, sub]", albums);
		assertEquals(4, audioList.getSongKeys().size());
		// A second load with nothing changed on Drive reports no change.
		assertFalse(audioList.load());

		new File(folder, "sub/delta.mp3").delete();
		Mp3Maker.write(folder, "eps.mp3", Mp3Maker.audio(100, 5));
		// With delta deleted and eps added, load reports a change. Delta's row is gone and eps's
		// is present, still four rows in all.
		assertTrue(audioList.load());
		rows = rows();
		assertEquals("[alpha.mp3, beta.mp3, eps.mp3, gamma.mp3]", rows.keySet().toString());
		assertEquals(4, audioList.getSongKeys().size());
		// The playlist database opens beside the media database with its own table.
		PlaylistDb playlist = new PlaylistDb(app).open();
		assertNotEquals(-1, playlist.insert("key", "Alpha", "Ann", "Ann", "First", 1, 2500, "alpha.mp3", 40000, 0));
		playlist.close();
	}

	@Test
	public void aRefusedTokenIsRefreshedForTheNextLoad() throws Exception {
		makeSongs();
		signIn();
		// The fake Drive now accepts only token-2, and the account manager hands out token-2 once
		// the app's current token is refused.
		drive.setToken("token-2");
		AccountManager.get(app).setAuthToken(new Account(ACCOUNT, OAuth.ACCOUNT_TYPE), OAuth.SCOPE, "token-2");
		try {
			AudioList.getInstance().load();
			// The refused request surfaces as a JSONException.
			fail();
		} catch(JSONException e) {
		}
		// After the failure, the app holds the refreshed token.
		assertEquals("token-2", app.getAuthToken().getAuthToken());
		assertTrue(AudioList.getInstance().load());
		assertEquals(4, rows().size());
	}

	/**
	 * File name to "title|created_date|album" of the media database's rows.
	 */
	private Map<String, String> rows() {
		MediaDb db = new MediaDb(app).open();
		Map<String, String> rows = new TreeMap<>();
		// try-with-resources closes the cursor, and the TreeMap orders the rows by file name so
		// that their toString is predictable.
		try(Cursor c = db.rawQuery("SELECT filename, title, album, created_date FROM tb_song")) {
			while(c.moveToNext()) {
				rows.put(c.getString(0), c.getString(1) + "|" + c.getLong(3) + "|" + c.getString(2));
			}
		}
		db.close();
		return rows;
	}
}
