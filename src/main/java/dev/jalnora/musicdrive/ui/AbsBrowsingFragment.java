/*
 * Base for list screens that fill an adapter from a background loader. onActivityCreated builds
 * the subclass adapter, hides the list and starts loader 0. The subclass load() runs off the main
 * thread, and its result reaches onLoadFinished, which hands it to the adapter, shows the list and
 * reports the row count to a HomeActivity host. The loader reloads when the shared audio list's
 * version differs from the one kept in mVersion, and onFocusChanged restarts it when the parent
 * becomes visible.
 */
package dev.jalnora.musicdrive.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import dev.jalnora.musicdrive.ALog;
import dev.jalnora.musicdrive.MusicDrive;
import dev.jalnora.musicdrive.list.AudioList;

import java.util.List;

public abstract class AbsBrowsingFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<?>> {

    private Loader<List<?>> mLoader;
    private BrowsingAdapter mAdapter;
    private AudioList mAudioList;
    private MusicDrive mMusicDrive;
    /**
     * Audio list version seen at the last forced load. The inner loader writes and reads it,
     * comparing it with AudioList.getVersion() to decide whether to reload.
     */
    private int mVersion;

    protected abstract BrowsingAdapter initiateAdapter(Context context);

    protected abstract BrowsingLoader initiateLoader(Context context);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // create initial empty adapter
        setEmptyText("No songs on your cloud");
        setHasOptionsMenu(true);
        mAdapter = initiateAdapter(getActivity());
        setListAdapter(mAdapter);
        // The list stays hidden behind the progress indicator until the first result arrives in
        // onLoadFinished.
        setListShown(false);

        mMusicDrive = MusicDrive.getInstance();
        mAudioList = AudioList.getInstance();
        // initLoader reuses an existing loader with id 0 if one exists; otherwise it calls
        // onCreateLoader below.
        mLoader = getLoaderManager().initLoader(0, null, this);

        getListView().setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ALog.d("MusicDrive", getClass().getSimpleName() + " onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Called when its parent changes its visibility.
     * 
     * @param hasFocus
     *            parent's visibility
     */
    public void onFocusChanged(boolean hasFocus) {
        // mLoader is null before onActivityCreated, so a focus change that early does nothing.
        if (hasFocus && mLoader != null) {
            mLoader.startLoading();
        }
    }

    /**
     * Returns adapter
     */
    protected BrowsingAdapter getAdapter() {
        return mAdapter;
    }

    /*
     * Implements LoaderCallbacks
     */
    @Override
    public BrowsingLoader onCreateLoader(int id, Bundle args) {
        return initiateLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<?>> loader, List<?> list) {
        ALog.d("MusicDrive", "	" + getClass().getSimpleName() + " onLoadFinished()");

        mAdapter.setList(list);
        mAdapter.notifyDataSetChanged();

        // The list should now be shown
        if (isResumed()) {
            // The list is animated in only when the fragment is resumed; otherwise it appears
            // without animation.
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        // The parent fragment may need to change its title
        final FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).setCount(this, mAdapter.getCount());
        }
    }

    @Override
    public void onLoaderReset(Loader<List<?>> loader) {
        // Drops the adapter's reference so that no rows are backed by data the loader no longer
        // holds.
        mAdapter.setList(null);
        mAdapter.notifyDataSetChanged();
    }

    /*
     * Convenient methods
     */
    protected AudioList getAudioList() {
        return mAudioList;
    }

    protected MusicDrive getMusicDrive() {
        return mMusicDrive;
    }

    /**
     * Implementations should bind a list of items to the view.
     */
    public static abstract class BrowsingAdapter extends BaseAdapter {

        private List<?> mList;
        private LayoutInflater mInflater;

        /**
         * Constructor
         * 
         * @param context
         *            this context
         */
        public BrowsingAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // With no list set, size() throws, which is caught here, so an adapter without data
            // reports zero rows.
            int count = 0;
            try {
                count = mList.size();
            } catch (Exception e) {
                // ignore
            }

            return count;
        }

        public Object getItem(int position) {
            // Returns null both when no list is set and when the position lies outside the list,
            // so bindView implementations must check for null.
            Object item = null;
            try {
                item = mList.get(position);
            } catch (Exception e) {
                // ignore
            }

            return item;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is and newView runs only for a fresh row, so whatever
            // newView stores in the view's tag must fit every position.
            if (convertView == null) {
                // create new view
                convertView = newView();
            }

            // fill view with data
            bindView(convertView, position);

            return convertView;
        }

        protected abstract View newView();

        protected abstract void bindView(View view, int position);

        public void setList(List<?> list) {
            mList = list;
        }

        protected LayoutInflater getLayoutInflater() {
            return mInflater;
        }
    }

    /**
     * Implementations should return an object as a result of query..
     */
    public abstract class BrowsingLoader extends AsyncTaskLoader<List<?>> {

        private List<?> mList;

        public BrowsingLoader(Context context) {
            super(context);
            ALog.d("MusicDrive", "	" + AbsBrowsingFragment.this.getClass().getSimpleName() + " new BrowsingLoader()");
        }

        /**
         * Main query. This will be called in a background thread.
         * 
         * @return a result object
         */
        protected abstract List<?> load();

        @Override
        public List<?> loadInBackground() {
            ALog.d("MusicDrive", "	" + AbsBrowsingFragment.this.getClass().getSimpleName() + " loadInBackground()");
            List<?> temp = load();
            // When the first query is empty and waitLoading() returns true, load() runs once more,
            // and that second result is returned even if it is also empty.
            if (temp.size() == 0 && mAudioList.waitLoading()) {
                temp = load();
            }

            return temp;
        }

        @Override
        public void deliverResult(List<?> list) {
            // A reset loader discards a late result instead of delivering it.
            if (isReset()) {
                // this loader has been reset while it was loading
                if (list != null) {
                    onReleaseResources(list);
                }
                return;
            }

            // The result is cached in mList even while the loader is stopped, so onStartLoading
            // can deliver it again later.
            List<?> oldList = mList;
            mList = list;

            if (isStarted()) {
                // list is the new result
                super.deliverResult(list);
            }

            // The previous result is released once the new one replaced it.
            if (oldList != null && oldList != list) {
                onReleaseResources(oldList);
            }
        }

        @Override
        protected void onStartLoading() {
            ALog.d("MusicDrive", "	" + AbsBrowsingFragment.this.getClass().getSimpleName() + " onStartLoading()");

            // Example: on a return to the screen with a cached list and an unchanged version, the
            // cached list is delivered and no load is forced. If the audio list's version has
            // moved on, the cached list is shown first and a fresh load starts.
            if (mList != null) {
                // already loaded data was previously delivered
                deliverResult(mList);
            }

            int version = mAudioList.getVersion();
            if (takeContentChanged() || mList == null || mVersion != version) {
                // something has changed. start loading a new data
                forceLoad();
                // Recorded only when a load is forced, so the next start compares against the
                // version read just before that load.
                mVersion = version;
            }

            // load audio list for the other pages
            mAudioList.refresh();
        }

        @Override
        protected void onStopLoading() {
            ALog.d("MusicDrive", "	" + AbsBrowsingFragment.this.getClass().getSimpleName() + " onStopLoading()");
        }

        @Override
        public void onCanceled(List<?> list) {
            ALog.d("MusicDrive", "	" + AbsBrowsingFragment.this.getClass().getSimpleName() + " onCanceled()");
            super.onCanceled(list);

            // Results of a cancelled load go to onReleaseResources, which does nothing unless a
            // subclass overrides it.
            onReleaseResources(list);
        }

        @Override
        protected void onReset() {
            ALog.d("MusicDrive", "	" + AbsBrowsingFragment.this.getClass().getSimpleName() + " onReset()");
            super.onReset();

            onStopLoading();
        }

        protected void onReleaseResources(List<?> lList) {
            // release memories
        }
    }
}
