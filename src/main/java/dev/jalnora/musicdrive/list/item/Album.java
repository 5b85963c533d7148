package dev.jalnora.musicdrive.list.item;

import android.content.Context;

import dev.jalnora.musicdrive.R;
import dev.jalnora.util.ByteUtils;

import java.security.MessageDigest;

/**
 * An album, told apart from a same-named one by its album artist.
 */
public class Album {
	public String album;
	public String albumArtist;
	public int songCount;

	public Album(String album, String albumArtist, int songCount) {
		this.album = album;
		this.albumArtist = albumArtist;
		this.songCount = songCount;
	}

	/**
	 * One key a pair of album and album artist, made of hex digits only, so that it serves as a
	 * file name of the art cache, an ImageCacher key and a view tag.
	 */
	public static String getKey(String album, String albumArtist) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return ByteUtils.toHexString(md5.digest((album + "\u0000" + albumArtist).getBytes("UTF-8")));
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An empty album name is shown as the unknown-album string.
	 */
	public static final String getDisplayName(Context context, String album) {
		if(album == null || album.length() <= 0) {
			return context.getString(R.string.item_unknown_album);
		}
		return album;
	}
}
