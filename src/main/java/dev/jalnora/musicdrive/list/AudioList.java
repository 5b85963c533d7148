/*
 * Keeps the song list as a map of Song by key, mirrored between a Google Drive file listing and
 * the local MediaDb. refresh starts a LoadThread, which calls load: it fetches every listing page,
 * builds a key-sorted server cursor, and joins it with the key-sorted local rows. Local-only rows
 * are deleted and server-only files are inserted in one transaction, then the shared map is
 * swapped. mVersion counts committed changes, and waitLoading blocks until the first commit.
 * getDbSongKeys answers filtered queries from the database alone and seeds the map while it is
 * empty.
 */
package dev.jalnora.musicdrive.list;

import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;

import dev.jalnora.musicdrive.ALog;
import dev.jalnora.musicdrive.MusicDrive;
import dev.jalnora.musicdrive.audio.MetadataRetriever;
import dev.jalnora.musicdrive.db.MediaDb;
import dev.jalnora.musicdrive.list.item.Song;
import dev.jalnora.util.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the song list, synchronized between Google Drive and the local media database.
 */
public class AudioList {
	/**
	 * Folders are listed together with mp3 files only so that their titles can name the bucket of
	 * the files inside them.
	 */
	private static final String DRIVE_FOLDER_MIMETYPE = "application/vnd.google-apps.folder";
	/**
	 * The requested fields are exactly those jsonToStrings reads, plus nextPageToken; load appends
	 * later pages as an "&pageToken=..." suffix.
	 */
	private static final String DRIVE_LIST_URL = Song.DRIVE_FILES_URL
			+ "?maxResults=2000&q=(mimeType%3D'audio%2Fmpeg'+OR+mimeType%3D'application%2Fvnd.google-apps.folder')"
			+ "+AND+trashed+%3D+false&fields=items(createdDate%2CfileSize%2Cid%2CmimeType%2Cparents%2Fid%2Ctitle)%2CnextPageToken";
	/**
	 * Order matters: putItem reads these columns by index 0 to 8.
	 */
	private static final String[] LOCAL_CURSOR_PROJECTION = { "key",
			"title", "album", "artist", "album_artist",
			"track", "duration", "data_offset", "size", };
	/**
	 * Order matches the rows built in getServerCursor and the indices read in addItem; "key" is
	 * the join column.
	 */
	private static final String[] SERVER_CURSOR_PROJECTION = { 
		"key", "filename", "created_date", "size", "bucket", };

	private static final String TAG = AudioList.class.getSimpleName();
	private static AudioList instance;
	private MusicDrive mMusicDrive = MusicDrive.getInstance();
	/**
	 * Guarded by its own monitor, separate from the instance monitor that guards mVersion.
	 */
	private HashMap<String, Song> mSongMap;
	private LoadThread mLoadThread;
	private LoadThread mPendingLoadThread;
	/**
	 * Zero until the first commitVersion; waitLoading blocks while it is zero.
	 */
	private int mVersion;

	private AudioList() {
		mSongMap = new HashMap<String, Song>();
	}

	/**
	 * Singleton getter
	 * @return instance of this singleton class object
	 */
	public static AudioList getInstance() {
		if (instance == null) {
			instance = new AudioList();
		}
		return instance;
	}

	/**
	 * Refreshes the song list from the server asynchronously.
	 * While a load is caching or idle, a pending load is queued instead.
	 */
	public void refresh() {
		ALog.d("MusicDrive", "  refreshAsync()");
		// A LOADING thread is left alone and the call returns. IDLE or CACHING queues a pending
		// thread. STATE_NONE, a thread not yet running, falls through and is replaced by a new
		// one.
		if (mLoadThread != null) {
			if (mLoadThread.getLoadState() == LoadThread.STATE_LOADING) {
				return;
			} else if (mLoadThread.getLoadState() == LoadThread.STATE_IDLE
					|| mLoadThread.getLoadState() == LoadThread.STATE_CACHING) {
				// At most one thread is pending, so repeated calls collapse into a single later
				// load.
				if (mPendingLoadThread == null) {
					mPendingLoadThread = new LoadThread(this);
				}
				return;
			}
		}
		mLoadThread = new LoadThread(this);
		mLoadThread.start();
	}

	/**
	 * Called by LoadThread at the end of run. mLoadThread becomes the pending thread, or null if
	 * none was queued, so a later refresh starts a fresh thread.
	 */
	public void startPendingLoadThread() {
		if (mPendingLoadThread != null) {
			mPendingLoadThread.start();
		}
		mLoadThread = mPendingLoadThread;
		mPendingLoadThread = null;
	}

	/**
	 * Blocks until the first version is committed.
	 * @return true if it had to wait
	 */
	public synchronized boolean waitLoading() {
		boolean result = false;
		// Once any version is committed this returns false at once without waiting.
		if (mVersion == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
			result = true;
		}
		return result;
	}

	public Song getSong(String key) {
		synchronized (mSongMap) {
			return mSongMap.get(key);
		}
	}

	public Set<String> getSongKeys() {
		synchronized (mSongMap) {
			return mSongMap.keySet();
		}
	}

	public synchronized int getVersion() {
		return mVersion;
	}

	public synchronized void commitVersion() {
		// notify wakes one thread blocked in waitLoading.
		++mVersion;
		try {
			notify();
		} catch (Exception e) {
		}
	}

	public Set<String> getDbSongKeys(String selection, String[] selectionArgs,
			String sortOrderString) {
		String sortOrder = sortOrderString;
		if (sortOrder == null) {
			sortOrder = "title COLLATE LOCALIZED";
		}
		MediaDb mediaDb = new MediaDb(
				mMusicDrive.getApplicationContext());
		mediaDb.open();
		Cursor localCursor = mediaDb.query(
				LOCAL_CURSOR_PROJECTION, selection, selectionArgs, null,
				sortOrder);

		// On an empty result moveToFirst fails and isAfterLast is true, so the loop does not run.
		localCursor.moveToFirst();
		// A LinkedHashMap keeps the query's sort order, so the returned keys iterate in that
		// order.
		LinkedHashMap<String, Song> songMap = new LinkedHashMap<String, Song>();
		while (!localCursor.isAfterLast()) {
			putItem(songMap, localCursor);
			localCursor.moveToNext();
		}
		localCursor.close();
		mediaDb.close();
		synchronized (mSongMap) {
			// Only an empty shared map is seeded, so a filtered subset never overwrites a list
			// already loaded.
			if (mSongMap.isEmpty()) {
				mSongMap.putAll(songMap);
			}
		}
		return songMap.keySet();
	}

	public boolean load() throws JSONException {
		String pageToken = null;
		HashMap<String, Song> songMap;

		MatrixCursor serverCursor = new MatrixCursor(SERVER_CURSOR_PROJECTION);
		JSONArray items = new JSONArray();
		do {
			String responseString = getServerList(pageToken);
			// getServerList returns null on a non-200 status or an IOException. Throwing here ends
			// the cycle in LoadThread before the database is touched.
			if (responseString == null) {
				throw new JSONException("input is null");
			}

			JSONObject root = new JSONObject(responseString);
			pageToken = root.has("nextPageToken") ? "&pageToken="
					+ root.getString("nextPageToken") : null;

			JSONArray pageItems = root.getJSONArray("items");
			for (int i = 0; i < pageItems.length(); ++i) {
				items.put(pageItems.get(i));
			}
		} while (pageToken != null);
		// All pages at once, so that the rows are sorted across pages and a folder listed on
		// another page than its files still names their bucket.
		getServerCursor(items, serverCursor);

		MediaDb mediaDb = new MediaDb(
				mMusicDrive.getApplicationContext());
		mediaDb.open();
		// CursorJoiner needs both cursors sorted on the join column: this one by "key ASC", the
		// server one by the TreeSet ordering on id.
		Cursor localCursor = mediaDb.query(LOCAL_CURSOR_PROJECTION, null, null,
				null, "key ASC");
		songMap = new HashMap<String, Song>();
		boolean isChanged = joinCursor(mediaDb, serverCursor, localCursor,
				songMap);
		// With nothing added or deleted the shared map is kept, and the rows collected from BOTH
		// matches are dropped.
		if (isChanged) {
			synchronized (mSongMap) {
				mSongMap.clear();
				mSongMap.putAll(songMap);
			}
		}
		localCursor.close();
		serverCursor.close();
		mediaDb.close();
		return isChanged;
	}

	private String getServerList(String pageToken) {
		HttpResponse resp;
		StringBuilder result = new StringBuilder();
		HashMap<String, String> headers = new HashMap<String, String>();

		headers.put("Authorization", "OAuth "
				+ mMusicDrive.getAuthToken().getAuthToken());

		String url;
		InputStream is = null;
		try {
			url = DRIVE_LIST_URL;
			if (pageToken != null) {
				url += pageToken;
			}

			ALog.d("MusicDrive", "getServerList url:" + url);
			resp = HttpUtils.requestGet(url, headers, 60000);
			HttpEntity respEntity = resp.getEntity();
			int resCode = resp.getStatusLine().getStatusCode();
			// Any non-200 status resets the auth token held by MusicDrive before giving up on this
			// page.
			if (resCode != HttpStatus.SC_OK) {
				ALog.e("MusicDrive", "getServerList resCode:" + resCode);
				MusicDrive.getInstance().resetAuthToken();
				return null;
			}
			is = respEntity.getContent();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			String inputLine;
			// Lines are joined without separators, which JSON parsing tolerates.
			while ((inputLine = br.readLine()) != null) {
				result.append(inputLine);
			}
			br.close();
		} catch (IOException e) {
			ALog.e(TAG, e.getMessage(), e);
			return null;
		} finally {
			HttpUtils.closeStream(is);
		}
		return result.toString();
	}

	private void getServerCursor(JSONArray items, MatrixCursor cursor) {
		HashMap<String, String> parentFolderMap = new HashMap<String, String>();
		// Folder names are collected while building the set, so the lookups below must come after
		// it.
		Set<String[]> serverListSet = getServerSet(items, parentFolderMap);
		for (String[] strings : serverListSet) {
			MatrixCursor.RowBuilder newRow = cursor.newRow();
			newRow.add(strings[0]);
			newRow.add(strings[1]);
			newRow.add(strings[2]);
			// fileSize arrives as a string and is stored as an int column.
			newRow.add(Integer.parseInt(strings[3]));
			// A missing parent id (null) or a parent folder absent from the listing both leave the
			// bucket as "".
			String folderName = parentFolderMap.get(strings[4]);
			if (folderName != null) {
				newRow.add(folderName);
			} else {
				newRow.add("");
			}
		}
	}

	private Set<String[]> getServerSet(JSONArray items,
			HashMap<String, String> parentMap) {
		Comparator<String[]> comparator = new Comparator<String[]>() {
			@Override
			public int compare(String[] lhs, String[] rhs) {
				// Items compare by id only, so a second item with the same id is not added and the
				// first one is kept.
				return lhs[0].compareTo(rhs[0]);
			}
		};

		Set<String[]> result = new TreeSet<String[]>(comparator);
		try {
			int listLength = items.length();
			for (int i = 0; i < listLength; ++i) {
				JSONObject jObj = items.getJSONObject(i);
				String[] strings = jsonToStrings(parentMap, jObj);
				if (strings != null)
					result.add(strings);
			}
		} catch (JSONException e) {
			// A malformed item ends the parsing, but the rows already collected are kept.
			ALog.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	private String[] jsonToStrings(Map<String, String> parentMap,
			JSONObject jObj) throws JSONException {
		// A missing field throws JSONException, which stops the loop in getServerSet.
		String id = jObj.getString("id");
		String mimeType = jObj.getString("mimeType");
		String title = jObj.getString("title");

		if (DRIVE_FOLDER_MIMETYPE.equals(mimeType)) {
			parentMap.put(id, title);
			return null;
		} else if (title.toLowerCase(Locale.US).endsWith("mp3")) {
			String createdDate = jObj.getString("createdDate");
			String size = jObj.getString("fileSize");
			JSONArray parents = jObj.getJSONArray("parents");
			String parentId = null;
			// An empty parents array leaves parentId null, so the bucket becomes "".
			if (parents.length() > 0) {
				// Only the first parent is used.
				parentId = parents.getJSONObject(0).getString("id");
			}
			return new String[] { id, title, createdDate, size, parentId };
		} else {
			return null;
		}
	}

	private void putItem(HashMap<String, Song> songMap, Cursor localCursor) {
		String key = localCursor.getString(0);
		String title = localCursor.getString(1);
		String album = localCursor.getString(2);
		String artist = localCursor.getString(3);
		String albumArtist = localCursor.getString(4);
		int track = localCursor.getInt(5);
		int duration = localCursor.getInt(6);
		int dataOffset = localCursor.getInt(7);
		int size = localCursor.getInt(8);
		songMap.put(
				key,
				new Song(key, title, album, artist, albumArtist, track,
						duration, dataOffset, size));
	}

	private boolean joinCursor(MediaDb mediaDb, Cursor serverCursor,
			Cursor localCursor, HashMap<String, Song> songMap) {
		boolean isChanged = false;
		// Both cursors must expose a "key" column holding the same ids.
		String[] join = new String[] { "key" };
		CursorJoiner joiner = new CursorJoiner(localCursor, join, serverCursor,
				join);
		mediaDb.beginTransaction();
		try {
			// LEFT rows exist only locally and are deleted. RIGHT rows exist only on the server
			// and are inserted. BOTH rows are rebuilt from the local row, which carries any
			// metadata already retrieved.
			for (CursorJoiner.Result joinerResult : joiner) {
				switch (joinerResult) {
				case LEFT:
					deleteItem(mediaDb, localCursor);
					isChanged = true;
					break;
				case RIGHT:
					addItem(songMap, mediaDb, serverCursor);
					isChanged = true;
					break;
				case BOTH:
					putItem(songMap, localCursor);
					break;
				}
			}
			// If an exception skips this, endTransaction rolls back every delete and insert from
			// this join.
			mediaDb.setTransactionSuccessful();
		} finally {
			mediaDb.endTransaction();
		}
		return isChanged;
	}

	private void deleteItem(MediaDb mediaDb, Cursor localCursor) {
		String key = localCursor.getString(0);
		mediaDb.delete(key);
	}

	private void addItem(HashMap<String, Song> songMap, MediaDb mediaDb,
			Cursor serverCursor) {
		String key = serverCursor.getString(0);
		String filename = serverCursor.getString(1);
		String dateString = serverCursor.getString(2);
		int size = serverCursor.getInt(3);
		String folder = serverCursor.getString(4);
		String title = getTitle(filename);
		mediaDb.insert(key, title, "", "", folder, -1, -1, filename, size,
				getTime(dateString));
		// The file name without its extension becomes the Song title and the folder its album.
		// Track and duration start at -1.
		songMap.put(key, new Song(key, title, folder, "", "", -1, -1, 0,
				size));
	}

	public final void retrieveMetadata() {
		Collection<Song> values;
		synchronized (mSongMap) {
			values = mSongMap.values();
		}
		for (Song song : values) {
			// Each song whose metadata is updated bumps the version, so readers polling getVersion
			// see progress song by song.
			if (new MetadataRetriever().retrieveMetadata(song)) {
				commitVersion();
			}
		}
	}

	private static final String getTitle(String filename) {
		// dotIndex below 1 means no dot (-1) or a leading dot (0), so the whole name is kept. For
		// example "a.b.mp3" gives "a.b" and ".mp3" stays ".mp3".
		int dotIndex = filename.lastIndexOf(".");
		if (dotIndex < 1) {
			dotIndex = filename.length();
		}
		return filename.substring(0, dotIndex);
	}

	// Parses a UTC timestamp of the form yyyy-MM-ddTHH:mm:ss.SSS
	private static final long getTime(String createdDate) {
		long time;
		try {
			int year = Integer.parseInt(createdDate.substring(0, 4));
			// Fields are read at fixed offsets. Calendar months are zero-based, so "05" becomes 4.
			// A non-digit field gives 0 through the catch.
			int month = Integer.parseInt(createdDate.substring(5, 7)) - 1;
			int date = Integer.parseInt(createdDate.substring(8, 10));
			int hour = Integer.parseInt(createdDate.substring(11, 13));
			int minutes = Integer.parseInt(createdDate.substring(14, 16));
			int seconds = Integer.parseInt(createdDate.substring(17, 19));
			int milli = Integer.parseInt(createdDate.substring(20, 23));
			// set(year, ..., seconds) leaves the current milliseconds untouched, so MILLISECOND is
			// set explicitly on the next line.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
			cal.set(year, month, date, hour, minutes, seconds);
			cal.set(Calendar.MILLISECOND, milli);
			time = cal.getTimeInMillis();
		} catch (NumberFormatException e) {
			ALog.e(TAG, e.getMessage(), e);
			time = 0;
		}
		return time;
	}
}
