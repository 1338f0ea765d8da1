/*
 * Base fragment whose onConfirm hook does nothing unless a subclass overrides it.
 */
package app.breath;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public void onConfirm() {
    }
}
