package dev.jalnora.musicdrive.ui;

import android.support.v4.app.Fragment;

/**
 * Adds no members, so it keeps all of Fragment's defaults, including a null view.
 */
public class AccountFragment extends Fragment {

    // not implemented yet
    
}
