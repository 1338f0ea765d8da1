package app.fragments;

import androidx.fragment.app.Fragment;

/**
 * Implemented by an activity whose fragments swap the screen's fragment or leave for the home
 * screen.
 */
public interface ActivityNavigator {
    void loadFragment(Fragment fragment, String tag, boolean cache);

    void returnToMain();
}
