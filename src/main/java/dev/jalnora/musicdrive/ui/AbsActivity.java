/*
 * Keeps a process-wide list of live activities built on this base so that a long press of Back can
 * finish them all and stop the playback service. Each activity adds itself in onCreate and removes
 * itself in onDestroy, while holding the list's lock.
 */
package dev.jalnora.musicdrive.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dev.jalnora.musicdrive.R;
import dev.jalnora.musicdrive.audio.PlaybackService;

import java.util.ArrayList;

public class AbsActivity extends SherlockFragmentActivity {

    /**
     * Shared by every subclass instance; each access synchronizes on the list itself.
     */
    private static ArrayList<Activity> runningActivities = new ArrayList<Activity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        synchronized (runningActivities) {
            runningActivities.add(this);
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (runningActivities) {
            runningActivities.remove(this);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean finish = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Toast.makeText(this, R.string.app_finish, Toast.LENGTH_SHORT).show();
            quit();
            // The playback service is stopped too, so playback does not go on after the activities
            // are asked to finish.
            stopService(new Intent(this, PlaybackService.class));

            finish = true;
            break;
        default:
            finish = super.onKeyLongPress(keyCode, event);
        }

        return finish;
    }

    /**
     * All running activities are to be finished.
     */
    public static final void quit() {
        ArrayList<Activity> tempList;
        synchronized (runningActivities) {
            // A copy is walked because finishing activities can remove entries from the shared
            // list. Iterating from the last index finishes the most recently created activity
            // first.
            tempList = new ArrayList<Activity>(runningActivities);
        }

        // top to down
        for (int i = tempList.size() - 1; i > -1; --i) {
            try {
                tempList.get(i).finish();
            } catch (NullPointerException e) {
            }
        }
    }
}
