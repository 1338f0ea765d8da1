/*
 * Shows an informational screen for one challenge before its preparation checklist. A factory
 * stores the Challenge as a parcelable argument, and onCreate reads it back and logs a view event.
 * onCreateView then picks the illustration, FODMAP icon and strings by the challenge's food_id. It
 * wires the back arrow to the activity's back handling and the next button to open
 * PrepChecklistFragment for the same challenge. onCreateView reads the challenge field, so it
 * relies on onCreate having restored it from the arguments.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.charts.AnalyticsLogger;

import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

public class JustSoYouKnowFragment extends Fragment {

    private static final String ARG_CHALLENGE = "challenge_to_start";
    /**
     * Restored from the arguments in onCreate; stays null if the fragment was created without
     * arguments.
     */
    Challenge challenge;

    public JustSoYouKnowFragment() {
        // Required empty public constructor
    }

    /**
     * Use this rather than the constructor: the challenge travels in the arguments Bundle, which
     * the framework keeps when it recreates the fragment, while a field set directly would be
     * lost.
     */
    public static JustSoYouKnowFragment newInstance(Challenge challenge) {
        JustSoYouKnowFragment fragment = new JustSoYouKnowFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CHALLENGE, challenge);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            challenge = getArguments().getParcelable(ARG_CHALLENGE);
        }
        AnalyticsLogger.logEvent("viewed_fodmap_just_so_you_know");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.fragment_just_so_you_know, container, false);

        // requireActivity throws if the fragment is detached, and the cast assumes the host is
        // MainActivity, whose onBackPressed and showFragment the click handlers call.
        MainActivity activity = (MainActivity) requireActivity();

        Button nextButton = view.findViewById(R.id.next_to_prep_checklist);
        LinearLayout backArrowContainer = view.findViewById(R.id.back_arrow_container);

        backArrowContainer.setOnClickListener((v) -> onBackClicked(activity, v));

        int imageViewImage;
        int fodmapTitle;
        int fodmapImage;
        int quantityToLoad;

        // Load a fruit image based on the fodmap
        switch (challenge.food_id) {
            // Only the ids -10, -9 and -8 have their own branch; any other id, positive ones
            // included, falls to the inulin set, so a food_id of -7 shows the garlic illustration
            // and the inulin strings.
            case -10:
                imageViewImage = R.drawable.ic_apple_illustration;
                fodmapImage = R.drawable.ic_fructose_discovery_inverted;
                fodmapTitle = R.string.fructose;
                quantityToLoad = R.string.fructose_sachet_equivalent;
                break;
            case -9:
                imageViewImage = R.drawable.ic_milk_illustration;
                fodmapImage = R.drawable.ic_lactose_discovery_inverted;
                fodmapTitle = R.string.lactose;
                quantityToLoad = R.string.lactose_sachet_equivalent;
                break;
            case -8:
                imageViewImage = R.drawable.ic_pear_illustration;
                fodmapImage = R.drawable.ic_sorbitol_discovery_inverted;
                fodmapTitle = R.string.sorbitol;
                quantityToLoad = R.string.sorbitol_sachet_equivalent;
                break;
            default:
                imageViewImage = R.drawable.ic_garlic_illustration;
                fodmapImage = R.drawable.ic_inulin_discovery_inverted;
                fodmapTitle = R.string.inulin;
                quantityToLoad = R.string.inulin_sachet_equivalent;
                break;
        }

        ((ImageView) view.findViewById(R.id.just_so_you_know_image)).setImageResource(imageViewImage);
        ((ImageView) view.findViewById(R.id.fodmap_image)).setImageResource(fodmapImage);
        ((TextView) view.findViewById(R.id.just_so_you_know_title)).setText(fodmapTitle);
        ((TextView) view.findViewById(R.id.tv_1_sachet)).setText(
                getString(R.string.fodmap_1_sachet, getString(fodmapTitle))
        );

        ((TextView) view.findViewById(R.id.tv_sachet_equivalent)).setText(quantityToLoad);
        ((TextView) view.findViewById(R.id.fodmap_quantities)).setText(
                getResources().getString(R.string.fodmap_for_comparison, Challenge.getFodmapTitle(challenge.food_id).toLowerCase()));

        // Opens PrepChecklistFragment under the tag "PrepChecklistFragment", handing it the same
        // Challenge this screen was built from.
        nextButton.setOnClickListener((v) -> openPrepChecklist(activity, v));
        return view;
    }

    private static void onBackClicked(MainActivity activity, View v) {
        activity.onBackPressed();
    }

    private void openPrepChecklist(MainActivity activity, View v) {
        activity.showFragment(
                PrepChecklistFragment.newInstance(challenge),
                "PrepChecklistFragment",
                true
        );
    }
}
