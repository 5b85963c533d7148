package dev.jalnora.musicdrive.list.item;

/**
 * One MP3 file of the Drive, keyed by its Drive file id.
 */
public class Song {
	/**
	 * The Drive's files address. The system property musicdrive.drive replaces its base, so that a
	 * run can point the app at another server.
	 */
	public static final String DRIVE_FILES_URL = System.getProperty("musicdrive.drive", "https://www.googleapis.com")
			+ "/drive/v2/files";

	public final String key;
	public String title;
	public String album;
	public String artist;
	public String albumArtist;
	public int track;
	/**
	 * Measured in milliseconds.
	 */
	public int duration;
	/**
	 * Where the audio starts in the file, after the tag.
	 */
	public int dataOffset;
	public int size;

	public Song(String key, String title, String album, String artist, String albumArtist, int track,
			int duration, int dataOffset, int size) {
		this.key = key;
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.albumArtist = albumArtist;
		this.track = track;
		this.duration = duration;
		this.dataOffset = dataOffset;
		this.size = size;
	}

	/**
	 * The address of the file's content.
	 */
	public static String getPath(String key) {
		return DRIVE_FILES_URL + "/" + key + "?alt=media";
	}

	/**
	 * E.g. 215 seconds gives "3:35".
	 */
	public static String time2String(int seconds) {
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
