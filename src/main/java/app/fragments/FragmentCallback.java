package app.fragments;

import androidx.fragment.app.Fragment;

/**
 * Hands the host a fragment to show under a tag, added to the back stack or not.
 */
public interface FragmentCallback {
    void onFragmentResult(Fragment fragment, String tag, boolean addToBackStack);
}
