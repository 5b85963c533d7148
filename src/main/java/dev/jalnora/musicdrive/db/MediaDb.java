/*
 * Wraps the tb_song table, kept in the db_media file, through an SQLiteOpenHelper. open must be
 * called before any other method, because it builds the helper and stores the writable database
 * that every query, insert, update, delete and transaction call uses. Rows are matched by the key
 * column. The schema has no unique constraint on it, so update and delete touch every row with
 * that key. A schema version change drops the table and recreates it empty.
 */
package dev.jalnora.musicdrive.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaDb {
  /**
   * Raising this value makes onUpgrade run on the next open, which discards every stored song.
   */
  private final int DATABASE_VERSION = 18;

  /* Column Name */
  private static final String ID = "_id";
  public static final String KEY = "key";
  public static final String TITLE = "title";
  public static final String ARTIST = "artist";
  public static final String ALBUM_ARTIST = "album_artist";
  public static final String ALBUM = "album";
  public static final String TRACK = "track";
  public static final String DURATION = "duration";
  public static final String DATA_OFFSET = "data_offset";
  public static final String FILENAME = "filename";
  public static final String BUCKET = "bucket";
  public static final String SIZE = "size";
  public static final String HAS_ALBUMART = "has_albumart";
  public static final String CREATED_DATE = "created_date";
  public static final String DELETED = "deleted";

  /* Table name */
  public static final String TABLE_NAME = "tb_song";
  /**
   * PlaylistDb keeps its table in a file of its own.
   */
  public static final String DATABASE_NAME = "db_media";

  /* DDL */
  private static final String dmlCreate =
      "create table " + TABLE_NAME + " ( "
          + ID + " integer primary key, "
          + KEY + " text , "
          + TITLE + " text , "
          + ARTIST + " text, "
          + ALBUM_ARTIST + " text, "
          + ALBUM + " text, "
          + TRACK + " integer, "
          + DURATION + " integer, "
          + DATA_OFFSET + " integer, "
          + FILENAME + " text, "
          + BUCKET + " text, "
          + SIZE + " integer, "
          + HAS_ALBUMART + " integer, "
          + DELETED + " integer, "
          + CREATED_DATE + " integer "
          + ");";

  /**
   * This is null until open runs, and it still refers to the closed database after close, so the
   * object must be reopened before reuse.
   */
  private SQLiteDatabase db = null;
  private DatabaseHelper dbHelper = null;
  private Context mContext = null;

  private class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(dmlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      onCreate(db);
    }
  }

  public MediaDb(Context ctx) {
    mContext = ctx;
  }

  public MediaDb open() throws SQLException {
    dbHelper = new DatabaseHelper(mContext);
    // Loaders and the load thread open it at once on the first start: one at a time, so that
    // only one of them creates the table.
    synchronized (MediaDb.class) {
      db = dbHelper.getWritableDatabase();
    }
    return this;
  }

  /**
   * Closing the helper closes the database it opened, so any Cursor still in use from this object
   * becomes unusable.
   */
  public void close() {
    dbHelper.close();
  }

  public Cursor query(String[] projection, String selection, String[] selectionArgs,
                      String groupBy, String orderBy) {
    // The having clause is always null here, so a groupBy cannot be filtered further.
    return db.query(TABLE_NAME, projection, selection, selectionArgs, groupBy, null, orderBy);
  }

  /**
   * No selection arguments are passed, so any values must already be part of the sql text.
   */
  public Cursor rawQuery(String sql) {
    return db.rawQuery(sql, null);
  }

  /**
   * data_offset, bucket, has_albumart and deleted are left null on insert. The return value is the
   * new row id, which equals _id because that column is an integer primary key, or -1 if the
   * insert fails.
   */
  public long insert(String key, String title, String artist, String albumArtist, String album,
                     int track, int duration, String filename, int size, long createdDate) {
    ContentValues values = new ContentValues();
    values.put(KEY, key);
    values.put(TITLE, title);
    values.put(ARTIST, artist);
    values.put(ALBUM_ARTIST, albumArtist);
    values.put(ALBUM, album);
    values.put(TRACK, track);
    values.put(DURATION, duration);
    values.put(FILENAME, filename);
    values.put(SIZE, size);
    values.put(CREATED_DATE, createdDate);
    return db.insert(TABLE_NAME, null, values);
  }

  public long update(String key, String title, String artist, String albumArtist, String album,
                     int track, int duration, int dataOffset) {
    ContentValues values = new ContentValues();
    values.put(TITLE, title);
    values.put(ARTIST, artist);
    values.put(ALBUM_ARTIST, albumArtist);
    values.put(ALBUM, album);
    values.put(TRACK, track);
    values.put(DURATION, duration);
    values.put(DATA_OFFSET, dataOffset);
    // This returns the number of rows changed, which is 0 when no row has the key.
    return db.update(TABLE_NAME, values, KEY + " = ?", new String[] {key});
  }

  /**
   * The caller chooses the columns. Only rows whose key matches are touched.
   */
  public long update(String key, ContentValues values) {
    return db.update(TABLE_NAME, values, KEY + " = ?", new String[] {key});
  }

  public int delete(String key) {
    return db.delete(TABLE_NAME, KEY + " = ?", new String[] {key});
  }

  /**
   * These pass straight to SQLiteDatabase. The usual order is begin, then setTransactionSuccessful
   * after the work, then endTransaction in a finally block, or the work is rolled back.
   */
  public void beginTransaction() {
    db.beginTransaction();
  }

  public void endTransaction() {
    db.endTransaction();
  }

  public void setTransactionSuccessful() {
    db.setTransactionSuccessful();
  }
}
