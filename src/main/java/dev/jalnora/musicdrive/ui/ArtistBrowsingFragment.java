/*
 * Lists artists with their album and song counts, read from the song table by one grouped query,
 * and opens the child browsing screen for a tapped artist. The inherited loader runs load() in the
 * background. The adapter binds each Artist into three text views kept in the row's tag.
 */
package dev.jalnora.musicdrive.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dev.jalnora.musicdrive.R;
import dev.jalnora.musicdrive.db.MediaDb;

import java.util.ArrayList;
import java.util.List;

public class ArtistBrowsingFragment extends AbsBrowsingFragment {

    // SQL which returns <ARTIST, ALBUM count, SONG count>
    private static final String SQL = "SELECT %s, count(DISTINCT %s), count(*) FROM %s group by %s ORDER BY %s COLLATE LOCALIZED;";
    /**
     * Declared as Object[] so that String.format takes it as its whole argument array. The five
     * entries fill the placeholders in order, giving SELECT artist, count(DISTINCT album),
     * count(*) FROM tb_song group by artist ORDER BY artist COLLATE LOCALIZED;
     */
    private static final Object[] SQL_ARGS = new String[]{
        "artist",
        "album",
        "tb_song",
        "artist",
        "artist"
    };
    /**
     * Both fields are set in onActivityCreated after the base class has created the adapter, and
     * they stay null before then.
     */
    private FragmentActivity mActivity;
    private BrowsingAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        mAdapter = getAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Artist artist = (Artist)mAdapter.getItem(position);

        Intent intent = new Intent(mActivity, ChildBrowsingActivity.class);
        // Only the artist is passed; no album extra goes to the child screen.
        intent.putExtra("artist", artist.artist);
        startActivity(intent);
    }

    @Override
    protected BrowsingLoader initiateLoader(Context context) {
        return new BrowsingLoader(context) {

            public List<?> load() {

                // make a list
                MediaDb db = new MediaDb(getContext());
                db.open();
                Cursor tempCursor = db.rawQuery(String.format(SQL, SQL_ARGS));
                // Moves to the first row. For an empty result isAfterLast() is already true, so
                // the loop adds nothing and an empty list is returned.
                tempCursor.moveToFirst();

                // attach each item to a list
                ArrayList<Artist> list = new ArrayList<Artist>(tempCursor.getCount());
                String artist;
                int albumNum;
                int songNum;
                while (!tempCursor.isAfterLast()) {
                    artist = tempCursor.getString(0);
                    // Column indexes follow the SELECT: 0 is the artist name, 1 the number of
                    // distinct albums and 2 the number of songs for that artist.
                    albumNum = tempCursor.getInt(1);
                    songNum = tempCursor.getInt(2);

                    list.add(new Artist(artist, albumNum, songNum));

                    tempCursor.moveToNext();
                }

                tempCursor.close();
                db.close();

                return list;
            }
        };
    }

    @Override
    protected BrowsingAdapter initiateAdapter(Context context) {
        return new BrowsingAdapter(context) {

            protected View newView() {

                View view = getLayoutInflater().inflate(R.layout.list_item_normal, null);
                // The holder order matters: bindView reads index 0 as the name, 1 as the album
                // count and 2 as the song count.
                View[] holder = new View[]{
                    view.findViewById(R.id.tv_title),
                    view.findViewById(R.id.tv_title_secondary),
                    view.findViewById(R.id.tv_title_secondary_2)
                };
                view.setTag(holder);

                return view;
            }

            protected void bindView(View view, int position) {

                Artist artist = (Artist)getItem(position);
                // getItem returns null for a position the current list lacks, and in that case the
                // row keeps whatever it showed before.
                if (artist != null) {
                    // artist exists
                    View[] holder = (View[])view.getTag();
                    TextView tvTitle1 = (TextView)holder[0];
                    TextView tvTitle2 = (TextView)holder[1];
                    TextView tvTitle3 = (TextView)holder[2];

                    // set strings
                    tvTitle1.setText(Artist.getDisplayName(mActivity, artist.artist));
                    tvTitle2.setText(String.valueOf(artist.albumCount) + " albums");
                    // Example: an artist with 3 albums and 27 songs shows "3 albums" and "27
                    // songs"; the words are used as written for every count, including 1.
                    tvTitle3.setText(String.valueOf(artist.songCount) + " songs");
                }
            }
        };
    }

    /*
     * static class
     */
    public static class Artist {

        /**
         * These fields are private, but the enclosing fragment reads them directly, which Java
         * allows within the same top-level class.
         */
        private String artist;
        private int albumCount;
        private int songCount;

        public Artist(String artist, int albumCount, int songCount) {
            this.artist = artist;
            this.albumCount = albumCount;
            this.songCount = songCount;
        }

        /**
         * It will make the display name of an artist including unknown type.
         * 
         * @param context
         *            this context
         * @param originalName
         *            the original artist
         * @return  display name
         */
        public static final String getDisplayName(Context context, String originalName) {

            String displayName;
            // An empty name becomes the localized unknown-artist string; any other name is shown
            // as stored.
            if (originalName.length() <= 0) {
                // no artist name
                displayName = context.getString(R.string.item_unknown_artist);
            } else {
                displayName = originalName;
            }

            return displayName;
        }
    }
}
