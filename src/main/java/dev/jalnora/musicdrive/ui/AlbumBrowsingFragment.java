package dev.jalnora.musicdrive.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dev.jalnora.musicdrive.ALog;
import dev.jalnora.musicdrive.R;
import dev.jalnora.musicdrive.db.MediaDb;
import dev.jalnora.musicdrive.list.ImageCacher;
import dev.jalnora.musicdrive.list.ImageCacherFactory;
import dev.jalnora.musicdrive.list.item.Album;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists albums, optionally limited to one artist. Cover images are decoded ahead of time during
 * loading and lazily once scrolling stops.
 */
public class AlbumBrowsingFragment extends AbsBrowsingFragment implements AbsListView.OnScrollListener {

    // SQL
    private static final String[] SQL_PROJECTION = new String[] {
        "album",
        "album_artist",
        "COUNT(*)"
    };
    /**
     * Grouping on both columns keeps same-named albums by different album artists as separate
     * rows. COUNT(*) per group is the song count.
     */
    private static final String SQL_GROUP_BY = "album, album_artist";
    /**
     * LOCALIZED is the Android SQLite collation that sorts by the device locale.
     */
    private static final String SQL_ORDER_BY = "album COLLATE LOCALIZED";

    private FragmentActivity mActivity;
    private ListView mListView;
    private BrowsingAdapter mAdapter;
    private ImageCacher mImageCacher;
    private String mArtist;
    /**
     * At most one image task runs at a time. It is replaced every time scrolling stops.
     */
    private AsyncTask<Void, Object, Void> mImageLoadTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        mListView = getListView();
        mAdapter = getAdapter();
        mImageCacher = ImageCacherFactory.getImageCacher();

        // scroll listener to recognize its status
        mListView.setOnScrollListener(this);

        // if an artist was given as an argument, we select items by it
        Bundle args = getArguments();
        if (args != null) {
            mArtist = args.getString("artist");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Album item = (Album)mAdapter.getItem(position);

        // go to child activity
        Intent intent = new Intent(mActivity, ChildBrowsingActivity.class);
        intent.putExtra("album", item.album);
        intent.putExtra("artist", item.albumArtist);
        startActivity(intent);
    }

    @Override
    protected BrowsingLoader initiateLoader(Context context) {
        return new BrowsingLoader(context) {

            public List<?> load() {

                String selection = null;
                String[] selectionArgs = null;
                if (mArtist != null) {
                    // if an artist was given as an argument, we use it to select albums
                    selection = "artist = ?";
                    selectionArgs = new String[]{
                        mArtist
                    };
                }

                ALog.d("MusicDrive", "where:" + selection);

                // make a list
                MediaDb db = new MediaDb(getContext());
                db.open();
                Cursor tempCursor = db.query(SQL_PROJECTION, selection, selectionArgs, SQL_GROUP_BY, SQL_ORDER_BY);
                // On an empty cursor isAfterLast() is already true, so an empty list is returned,
                // which triggers the base loader's single retry.
                tempCursor.moveToFirst();

                // attach each item to a list
                ArrayList<Album> list = new ArrayList<Album>(tempCursor.getCount());
                // The cursor and the database are closed also when decoding fails, e.g. once the
                // fragment is detached.
                try {
                    String album;
                    String albumArtist;
                    int songNum;
                    int i = 0;
                    // Only the first getCapacity() albums in sort order are decoded ahead of time.
                    // With a capacity of 20, rows 0 to 19 are decoded and later rows wait for
                    // ImageLoadTask.
                    int cacheSize = mImageCacher.getCapacity();
                    while (!tempCursor.isAfterLast()) {
                        album = tempCursor.getString(0);
                        albumArtist = tempCursor.getString(1);
                        songNum = tempCursor.getInt(2);

                        list.add(new Album(album, albumArtist, songNum));

                        // loading a bitmap
                        if (i < cacheSize) {
                            String key = Album.getKey(album, albumArtist);
                            if (!mImageCacher.containsKey(key)) {
                                // if there is no image, we create a new one
                                decodeBitmap(key);
                            }
                        }

                        ++i;
                        tempCursor.moveToNext();
                    }
                } finally {
                    tempCursor.close();
                    db.close();
                }

                return list;
            }
        };
    }

    @Override
    protected BrowsingAdapter initiateAdapter(Context context) {
        return new BrowsingAdapter(context) {

            protected View newView() {

                View view = getLayoutInflater().inflate(R.layout.list_item_album, null);
                // The index order here must match the casts in bindView: 0, 1 and 2 are text views
                // and 3 is the image.
                View[] holder = new View[]{
                    view.findViewById(R.id.tv_title),
                    view.findViewById(R.id.tv_title_secondary),
                    view.findViewById(R.id.tv_title_secondary_2),
                    view.findViewById(R.id.iv_image)
                };
                view.setTag(holder);

                return view;
            }

            protected void bindView(View view, int position) {

                Album album = (Album)getItem(position);
                if (album != null) {
                    // album exists
                    View[] holder = (View[])view.getTag();
                    TextView tvTitle1 = (TextView)holder[0];
                    TextView tvTitle2 = (TextView)holder[1];
                    TextView tvTitle3 = (TextView)holder[2];
                    ImageView ivImage = (ImageView)holder[3];

                    // set strings
                    tvTitle1.setText(Album.getDisplayName(mActivity, album.album));
                    tvTitle2.setText(ArtistBrowsingFragment.Artist.getDisplayName(mActivity, album.albumArtist));
                    tvTitle3.setText(String.valueOf(album.songCount) + " songs");

                    // image
                    String albumKey = Album.getKey(album.album, album.albumArtist);
                    Bitmap cache = mImageCacher.get(albumKey);
                    if (cache != null) {
                        // already decoded; a recycled view waits no more for its previous album
                        ivImage.setImageBitmap(cache);
                        ivImage.setTag(null);
                    } else {
                        // set default image, instead
                        ivImage.setImageDrawable(new ColorDrawable(0x77777777));
                        // The key tag marks this view as waiting for a bitmap. ImageLoadTask finds
                        // it with findViewWithTag and clears the tag once it has handled it.
                        ivImage.setTag(albumKey);
                    }
                }
            }
        };
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Images are decoded only when scrolling stops, never while the list is moving.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            startImageLoadTask();
        }
    }

    private void startImageLoadTask() {
        // Cancels the previous task so two tasks never fill the same rows.
        stopImageLoadTask();
        mImageLoadTask = new ImageLoadTask().execute();
    }

    private void stopImageLoadTask() {
        if (mImageLoadTask != null) {
            mImageLoadTask.cancel(true);
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // we do  not use this method
    }

    /**
     * Runs on both the loader thread and the image task thread. A failed decode returns null and
     * is not cached, so it is tried again next time.
     */
    private Bitmap decodeBitmap(String albumKey) {

        // create an image bitmap
        Bitmap bitmap = ImageCacherFactory.decodeBitmap(albumKey, (int)getResources().getDimension(R.dimen.image_size_list));

        if (bitmap != null) {
            // cache if success
            mImageCacher.put(albumKey, bitmap);
        }

        return bitmap;
    }

    /**
     * To create and put bitmap onto list for better performance
     */
    private class ImageLoadTask extends AsyncTask<Void, Object, Void> {
        private int mStart;
        private int mEnd;

        @Override
        protected void onPreExecute() {
            // The visible range is read once, on the main thread. Rows that scroll into view later
            // wait for the next idle state.
            mStart = mListView.getFirstVisiblePosition();
            mEnd = mListView.getLastVisiblePosition();
        }

        @Override
        protected Void doInBackground(Void... param) {

            for (int i = mStart; i <= mEnd; ++i) {
                if (!isCancelled()) {
                    setBitmap(i);
                }
            }

            return null;
        }

        protected void onProgressUpdate(Object... value) {
            // Updates that arrive after cancel() are dropped. Clearing the tag stops later passes
            // from matching this view.
            // Only views still tagged with this key match, so rows recycled for other albums are
            // not touched. The views are looked up here, on the main thread.
            ImageView iv = (ImageView)mListView.findViewWithTag(value[0]);
            if (!isCancelled() && iv != null) {
                Bitmap image = (Bitmap)value[1];
                if (image != null) {
                    // set up a creamy animation
                    AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
                    alpha.setDuration(750);
                    iv.setImageBitmap(image);
                    iv.startAnimation(alpha);
                }

                // to be used to check if it is completely created, yes
                iv.setTag(null);
            }
        }

        private void setBitmap(int position) {
            // Any failure, such as getItem returning null, is swallowed and skips only this
            // position.
            try {
                Album album = (Album)mAdapter.getItem(position);
                String albumKey = Album.getKey(album.album, album.albumArtist);

                Bitmap bitmap = mImageCacher.get(albumKey);
                if (bitmap == null) {
                    bitmap = decodeBitmap(albumKey);
                }
                // The view is found and updated on the UI thread through onProgressUpdate, not
                // here.
                if (bitmap != null) {
                    // after created, an animation will be set
                    publishProgress(albumKey, bitmap);
                }
            } catch (Exception e) {
            }
        }
    }
}
