/*
 * Shows the details of one challenge and lets the user go back, do it later or start it now.
 * Factory.create stores the Challenge in the arguments bundle under "challenge_to_start", onCreate
 * reads it into the challenge field, and onCreateView sets the title from its label and wires the
 * buttons. "Later" opens a reschedule screen through MainActivity.showFragment. "Now" either warns
 * through IncorrectChallengeDialog when ChallengeHelper already has a challenge, or opens
 * PreBaselineDialog with this fragment as its target. The host must be a MainActivity, because
 * onCreateView casts to it.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.challenge.ChallengeHelper;
import app.charts.AnalyticsLogger;
import app.dialogs.IncorrectChallengeDialog;
import app.dialogs.PreBaselineDialog;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class displays a MORE INFO screen for a challenge,
 * with options to start it now or to do it later.
 */
public final class ChallengeDetailFragment extends Fragment {
    /**
     * Shared factory; the null argument only selects the public Factory constructor.
     */
    @NotNull
    public static final Factory factory = new Factory(null);
    /**
     * Stays null when the fragment has no arguments or no parcelable under the key; the title then
     * keeps the layout default and the click handlers pass null on.
     */
    private Challenge challenge;

    /**
     * Builds a ScheduleFodmapFragment for the same challenge and shows it through the activity
     * under the tag "RescheduleFragment". That tag is used both to create the fragment and to show
     * it.
     */
    private static final void openReschedule(MainActivity activity, ChallengeDetailFragment fragment, View v) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Fragment frag = ScheduleFodmapFragment.FACTORY.create(fragment.challenge, "RescheduleFragment");
        activity.showFragment(frag, "RescheduleFragment", true);
    }

    /**
     * Reading the arguments here means challenge is set before onCreateView runs. The checkNotNull
     * cannot fail because the guard already tested getArguments.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            Bundle arguments = this.getArguments();
            Intrinsics.checkNotNull(arguments);
            this.challenge = arguments.getParcelable("challenge_to_start");
        }
    }

    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View rootView = inflater.inflate(R.layout.fragment_more_information, container, false);
        // Throws ClassCastException if the host is not a MainActivity; the activity is captured by
        // the listeners below.
        final MainActivity activity = (MainActivity) this.requireActivity();
        Button laterButton = (Button)rootView.findViewById(R.id.do_later_button);
        Button nowButton = (Button)rootView.findViewById(R.id.do_now_button);
        TextView titleText = (TextView)rootView.findViewById(R.id.fragment_more_info_title);
        // Both the challenge and its label must be non-null, or the title is left unchanged.
        if (this.challenge != null) {
            Challenge challenge = this.challenge;
            Intrinsics.checkNotNull(challenge);
            if (challenge.label != null) {
                Challenge labelledChallenge = this.challenge;
                Intrinsics.checkNotNull(labelledChallenge);
                titleText.setText(labelledChallenge.label);
            }
        }
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.back_arrow_container);
        // The back arrow uses the activity's back handling, so it behaves like the system back
        // key.
        linearLayout.setOnClickListener((view)->onBackClicked(activity, view));
        // Logged on every view creation, including when the view is rebuilt after returning from
        // the back stack.
        AnalyticsLogger.logEvent("viewed_fodmap_prep_checklist_detailed");
        // Captured because inside the anonymous listener below, "this" would mean the listener,
        // not the fragment.
        final ChallengeDetailFragment fragment = this;
        laterButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                app.fragments.ChallengeDetailFragment.openReschedule(activity, fragment, v);
            }
        });
        // Inside a lambda "this" is still the fragment, so no captured copy is needed here.
        nowButton.setOnClickListener((view) -> {
            onStartClicked(activity, this);
        });
        return rootView;
    }

    @NotNull
    public static final ChallengeDetailFragment newInstance(@NotNull Challenge challenge) {
        return factory.create(challenge);
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment; the challenge
     * then comes back from the saved arguments.
     */
    public ChallengeDetailFragment() {
    }

    private static final void onBackClicked(MainActivity activity, View view){
        Intrinsics.checkNotNullParameter(activity, "$activity");
        activity.onBackPressed();
    }

    /**
     * Starting is allowed only when ChallengeHelper reports no challenge in progress. Otherwise
     * the warning dialog is shown and a separate event is logged. Request code 0 on
     * setTargetFragment identifies this fragment as the dialog's target.
     */
    private static final void onStartClicked(MainActivity activity, ChallengeDetailFragment fragment) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        AnalyticsLogger.logEvent(
                "pressed_start_challenge"
        );
        if (ChallengeHelper.INSTANCE.hasChallenge()) {
            AppUtils.showDialog(activity, new IncorrectChallengeDialog(fragment.challenge));
            AnalyticsLogger.logEvent("viewed_challenge_in_progress_dialog");
        } else {
            PreBaselineDialog dialog = new PreBaselineDialog(fragment.challenge);
            dialog.setTargetFragment(fragment, 0);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * The challenge goes into the arguments bundle rather than a field, because arguments survive
     * the framework recreating the fragment.
     */
    public static final class Factory {
        @NotNull
        public final ChallengeDetailFragment create(@NotNull Challenge challenge) {
            ChallengeDetailFragment fragment = new app.fragments.ChallengeDetailFragment();
            Bundle args = new Bundle();
            args.putParcelable("challenge_to_start", challenge);
            fragment.setArguments(args);
            return fragment;
        }

        private Factory() {
        }

        /**
         * Ignores its marker argument and delegates to the private constructor.
         */
        public Factory(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
