/*
 * Fills in a song's tags, duration and audio offset from the remote file, stores them in MediaDb,
 * and caches album art and the opening audio bytes under the external cache directory.
 * retrieveMetadata tries the Mp3File parser first and falls back to MediaMetadataRetriever only
 * when that fails. Both paths end in applyMetadata, which merges new and old values, updates the
 * database and writes the art file. Each request carries an OAuth header from
 * MusicDrive.getAuthToken, which blocks until a token exists. Errors are logged and reported as a
 * false return rather than thrown.
 */
package dev.jalnora.musicdrive.audio;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import dev.jalnora.musicdrive.ALog;
import dev.jalnora.musicdrive.MusicDrive;
import dev.jalnora.musicdrive.audio.id3.Mp3File;
import dev.jalnora.musicdrive.db.MediaDb;
import dev.jalnora.musicdrive.list.item.Album;
import dev.jalnora.musicdrive.list.item.Song;
import dev.jalnora.util.HttpUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

@SuppressWarnings("deprecation")
public class MetadataRetriever {
	/**
	 * Computed when the class loads, which requires the MusicDrive instance to be set already.
	 */
	public final static String IMAGE_CACHE_PATH = MusicDrive.getCacheDirectory() + "/art";
	public final static String DATA_CACHE_PATH = MusicDrive.getCacheDirectory() + "/data";

	private static final String TAG = MetadataRetriever.class.getSimpleName();
	/**
	 * Maps a locale key (a language, or language_country) to the charset used to decode tag text.
	 */
	private HashMap<String, String> mEncodingMap = new HashMap<String, String>();
	private MusicDrive mMusicDrive;

	public MetadataRetriever() {
		mEncodingMap.put("zh", "EUC-CN");//Chinese(Simplified)
		mEncodingMap.put("ja", "EUC-JP");//Japanese
		mEncodingMap.put("ko", "EUC-KR");//Korean
		mEncodingMap.put("zh_TW", "EUC-TW");//Chinese(Traditional)

		mMusicDrive = MusicDrive.getInstance();

		File root = new File(IMAGE_CACHE_PATH);
		if(!root.exists()) {
			root.mkdirs();
		}

		root = new File(DATA_CACHE_PATH);
		if(!root.exists()) {
			root.mkdirs();
		}
	}

	public final boolean retrieveMetadata(Song song) {
		boolean modified = false;
		// A stored track of -1 or less marks the song as unread, so a song whose track stays -1 is
		// read again on the next call.
		if(song.track <= -1) {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "OAuth " + mMusicDrive.getAuthToken().getAuthToken());
			modified |= retrieveMetadataFromMf(song, headers);
			// MediaMetadataRetriever runs only when the Mp3File parse threw before it marked the
			// song parsed.
			if(!modified) {
				modified |= retrieveMetadataFromMmr(song, headers);
			}
		}
		return modified;
	}

	private boolean retrieveMetadataFromMf(Song song, HashMap<String, String> headers) {
		boolean parsed = false;
		try {
			Mp3File mp3file = new Mp3File(Song.getPath(song.key), headers);
			String encoding = getEncoding();
			String title = mp3file.getTitle(encoding);
			ALog.d(TAG, "title:" + title);
			String artist = mp3file.getArtist(encoding);
			ALog.d(TAG, "artist:" + artist);
			String albumArtist = mp3file.getAlbumArtist(encoding);
			ALog.d(TAG, "albumArtist:" + albumArtist);
			String album = mp3file.getAlbum(encoding);
			ALog.d(TAG, "album:" + album);
			int track = mp3file.getTrack(encoding);
			ALog.d(TAG, "track:" + track);
			int duration = mp3file.getDuration(encoding);
			ALog.d(TAG, "duration:" + duration);
			byte[] albumart = mp3file.getAlbumart();
			int dataOffset = mp3file.getDataOffset();
			ALog.d(TAG, "dataOffset:" + dataOffset);
			applyMetadata(song, title, album, artist, albumArtist, track, duration, albumart, dataOffset);
			// Marked parsed before cacheData, which catches its own errors, so the download
			// outcome does not change the return value.
			parsed = true;

			// Caches 6% of the audio bytes after the tag, at least 400000. Example: size
			// 10,000,000 with offset 2,000 gives 9,998,000 * .06 = 599,880 bytes. A 5,000,000-byte
			// file gives 299,880, which is raised to 400,000.
			int dataLength = song.size - dataOffset;
			cacheData(song, dataOffset, (int)Math.max(dataLength * .06, 400000));
		} catch(Exception e) {
			ALog.e(TAG, e.getMessage(), e);
		}
		return parsed;
	}

	@SuppressLint("NewApi")
	private boolean retrieveMetadataFromMmr(Song song, HashMap<String, String> headers) {
		boolean parsed = false;
		// setDataSource with a header map needs API 14.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return parsed;
		}
		String encoding = getEncoding();
		// When the locale maps to a charset, this path is skipped and returns false, leaving the
		// tags to the Mp3File parse alone.
		if(encoding != null) {
			return parsed;
		}
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(Song.getPath(song.key), headers);

			String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String albumArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

			byte[] albumart = mmr.getEmbeddedPicture();

			// A missing or non-numeric track or duration stays -1. A null from extractMetadata
			// also lands in the NumberFormatException catch.
			int track = -1;
			try {
				track = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
			} catch(NumberFormatException e) {
				ALog.e(TAG, e.getMessage(), e);
			}
			int duration = -1;
			try {
				duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			} catch(NumberFormatException e) {
				ALog.e(TAG, e.getMessage(), e);
			}
			// Offset 0, because this path does not find where the audio starts; no data is cached
			// here.
			applyMetadata(song, title, album, artist, albumArtist, track, duration, albumart, 0);
			parsed = true;
		} catch(Exception e) {
			ALog.e(TAG, e.getMessage(), e);
		} finally {
			// From API 29 on, release declares an IOException.
			try {
				mmr.release();
			} catch(Exception e) {
				ALog.e(TAG, e.getMessage(), e);
			}
		}
		return parsed;
	}

	/**
	 * The charset of the default locale: its language and country first (zh_TW), then its
	 * language alone.
	 */
	private String getEncoding() {
		Locale locale = Locale.getDefault();
		String encoding = mEncodingMap.get(locale.getLanguage() + "_" + locale.getCountry());
		return encoding != null ? encoding : mEncodingMap.get(locale.getLanguage());
	}

	private void applyMetadata(Song song, String title, String album, String artist, String albumArtist, int track, int duration, byte[] albumart, int dataOffset) {
		// Missing or empty values keep what the song already had. albumArtist falls back to the
		// artist resolved just above, not to the old albumArtist.
		if(title == null || title.length() < 1) {
			title = song.title;
		}
		if(artist == null || artist.length() < 1) {
			artist = song.artist;
		}
		if(album == null || album.length() < 1) {
			album = song.album;
		}
		if(albumArtist == null || albumArtist.length() < 1) {
			albumArtist = artist;
		}

		ALog.d("MusicDrive", song.title + " to " + title);

		song.title = title;
		song.album = album;
		song.artist = artist;
		song.albumArtist = albumArtist;
		song.track = track;
		song.duration = duration;
		song.dataOffset = dataOffset;

		MediaDb mediaDb = new MediaDb(mMusicDrive.getApplicationContext());
		mediaDb.open();
		mediaDb.update(song.key, song.title, song.artist, song.albumArtist, song.album, song.track, song.duration, song.dataOffset);
		mediaDb.close();

		// Passes the merged album and albumArtist, so the file name matches Album.getKey for the
		// stored song.
		cacheAlbumart(album, albumArtist, albumart);
	}

	private void cacheAlbumart(String album, String albumArtist, byte[] albumart) {
		try {
			String albumKey = Album.getKey(album, albumArtist);
			File file = new File(IMAGE_CACHE_PATH + "/" + albumKey);
			// An existing file for the album key is kept, so the art is written at most once per
			// album.
			if(!file.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes only the bounds, to check that the bytes form an image without building
				// a bitmap. A null albumart throws here and is logged.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(albumart, 0, albumart.length, opts);
				if(opts.outHeight > 0 && opts.outWidth > 0) {
					FileOutputStream fos = new FileOutputStream(file.getPath());
					try {
						fos.write(albumart);
					} finally {
						fos.close();
					}
				}
			}
		} catch(Exception e) {
			ALog.e(TAG, e.getMessage(), e);
		}
	}

	private void cacheData(Song song, int start, int length) {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			File file = new File(DATA_CACHE_PATH + "/" + song.key);
			if(file.exists()) {
				// A cached file at least length bytes long is reused; a shorter one is deleted and
				// fetched again at the new size.
				if(file.length() >= length) {
					return;
				}
				ALog.d("MusicDrive", "cacheData delete");
				if(!file.delete()) {
					return;
				}
			}
			fos = new FileOutputStream(file);

			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "OAuth " + mMusicDrive.getAuthToken().getAuthToken());
			// The range end is inclusive, so the request covers length + 1 bytes beginning at
			// start.
			headers.put("Range", String.format("bytes=%d-%d", start, start + length));

			HttpResponse response = HttpUtils.requestGet(Song.getPath(song.key), headers, 60000);
			HttpEntity responseEntity = response.getEntity();
			int resCode = response.getStatusLine().getStatusCode();
			ALog.d(TAG, "resCode " + resCode + "    " + String.format("bytes=%d-%d", start, start + length));
			// Only a 206 Partial Content body is written to the file. Any other status refreshes
			// the OAuth token and logs the body line by line, leaving the newly created file
			// empty.
			if(HttpStatus.SC_PARTIAL_CONTENT == resCode) {
				is = responseEntity.getContent();
				final byte buf[] = new byte[1024];
				int count;
				while((count = is.read(buf)) != -1) {
					fos.write(buf, 0, count);
				}
			} else {
				mMusicDrive.resetAuthToken();
				is = responseEntity.getContent();
				DataInputStream dis = new DataInputStream(is);
				String line;
				while((line = dis.readLine()) != null) {
					ALog.e(TAG, "line " + line);
				}
			}
		} catch(Exception e) {
			ALog.e(TAG, e.getMessage(), e);
		}
		// Runs after the try even when it threw; either stream may still be null if the failure
		// came before it was opened.
		HttpUtils.closeStream(is);
		HttpUtils.closeStream(fos);
	}
}
