package app.fragments;

import androidx.fragment.app.Fragment;

/**
 * Receives the outcome of work a fragment did, tagged by an identifier the caller chooses.
 */
public interface FragmentCallback {
    void onFragmentResult(Fragment f, String identifier, boolean success);
}
