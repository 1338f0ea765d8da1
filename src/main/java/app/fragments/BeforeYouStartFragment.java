/*
 * Shows an introductory screen for a challenge passed in through the fragment arguments and sends
 * the user on from there. A factory stores the challenge in the arguments, and onCreate reads it
 * back. onCreateView wires a back button and a back arrow to the activity's back handling. It also
 * wires a next button that opens one of two follow-up screens, chosen by the configured
 * organization name.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

public class BeforeYouStartFragment extends Fragment {

    /**
     * Stays null when the fragment was made without arguments, and is then handed on as null to
     * the next screen.
     */
    Challenge challenge;

    /**
     * Stores the challenge under the same key that onCreate reads, so it is restored with the
     * arguments if the system recreates the fragment.
     */
    public static BeforeYouStartFragment newInstance(Challenge challenge) {
        BeforeYouStartFragment fragment = new BeforeYouStartFragment();
        Bundle args = new Bundle();
        args.putParcelable("challenge_to_start", challenge);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            challenge = getArguments().getParcelable("challenge_to_start");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_before_you_start, container, false);

        // Throws if the fragment is detached, and throws ClassCastException if the host is not a
        // MainActivity.
        final MainActivity mainActivity = (MainActivity) requireActivity();
        final Button backToHomeButton = root.findViewById(R.id.back_to_home);
        final Button nextToJustSoYouKnowButton = root.findViewById(R.id.next_to_just_so_you_know);
        final LinearLayout backArrowContainer = root.findViewById(R.id.back_arrow_container);

        backToHomeButton.setOnClickListener(v -> goBackFromButton(mainActivity, v));
        backArrowContainer.setOnClickListener(v -> goBackFromArrow(mainActivity, v));
        nextToJustSoYouKnowButton.setOnClickListener(v -> proceedToNext(mainActivity, v));

        return root;
    }

    private static void goBackFromButton(MainActivity mainActivity, View v) { mainActivity.onBackPressed(); }

    private static void goBackFromArrow(MainActivity mainActivity, View v) {
        mainActivity.onBackPressed();
    }

    private void proceedToNext(MainActivity mainActivity, View v) {
        // Only an exact, case-sensitive match on one organization name leads to the prep
        // checklist; every other name leads to the just-so-you-know screen, and both get the same
        // challenge.
        if(AppSettings.getOrganizationName().equals("Northfield Research Hospital")){
            mainActivity.showFragment(PrepChecklistFragment.newInstance(challenge), "PrepChecklistFragment", true);
        } else {
            mainActivity.showFragment(JustSoYouKnowFragment.newInstance(challenge), "JustSoYouKnowFragment", true);
        }
    }
}
