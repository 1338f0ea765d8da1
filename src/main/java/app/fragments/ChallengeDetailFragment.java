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
    @NotNull
    public static final Factory factory = new Factory(null);
    /**
     * Read from the arguments in onCreate; stays null if the fragment was created without the
     * factory.
     */
    private Challenge challenge;

    /**
     * Opens the reschedule screen for this challenge and adds it to the back stack under the
     * "RescheduleFragment" tag.
     */
    private static final void openReschedule(MainActivity activity, ChallengeDetailFragment this$0, View it) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Fragment frag = ScheduleFodmapFragment.FACTORY.create(this$0.challenge, "RescheduleFragment");
        activity.showFragment((Fragment)frag, "RescheduleFragment", true);
    }

    /**
     * The challenge comes from the arguments, so it is restored along with the fragment when the
     * system recreates it.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            Bundle arguments = this.getArguments();
            Intrinsics.checkNotNull(arguments);
            this.challenge = (Challenge) arguments.getParcelable("challenge_to_start");
        }
    }

    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View rootView = inflater.inflate(R.layout.fragment_more_information, container, false);
        final MainActivity activity = (MainActivity) this.requireActivity();
        Button laterButton = (Button)rootView.findViewById(R.id.do_later_button);
        Button nowButton = (Button)rootView.findViewById(R.id.do_now_button);
        TextView titleText = (TextView)rootView.findViewById(R.id.fragment_more_info_title);
        // The title is only replaced when both the challenge and its label are present; otherwise
        // the layout's own text stays.
        if (this.challenge != null) {
            Challenge challe = this.challenge;
            Intrinsics.checkNotNull(challe);
            if (challe.label != null) {
                Challenge challe2 = this.challenge;
                Intrinsics.checkNotNull(challe2);
                titleText.setText(challe2.label);
            }
        }
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.back_arrow_container);
        linearLayout.setOnClickListener((view)->onBackClicked(activity, view));
        AnalyticsLogger.logEvent("viewed_fodmap_prep_checklist_detailed");
        // The anonymous listener below needs an explicit outer reference, since this there would
        // mean the listener.
        final ChallengeDetailFragment this_ = this;
        laterButton.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                app.fragments.ChallengeDetailFragment.openReschedule(activity, this_, it);
            }
        }));
        nowButton.setOnClickListener((View.OnClickListener) (view) -> {
            onStartClicked(activity, this);
        });
        return rootView;
    }

    @NotNull
    public static final ChallengeDetailFragment newInstance(@NotNull Challenge challenge) {
        return factory.create(challenge);
    }

    public ChallengeDetailFragment() {
    }

    private static final void onBackClicked(MainActivity activity, View view){
        Intrinsics.checkNotNullParameter(activity, "$activity");
        activity.onBackPressed();
    }

    /**
     * Starting is blocked while another challenge is in progress: that case shows
     * IncorrectChallengeDialog instead of the pre-baseline dialog.
     */
    private static final void onStartClicked(MainActivity activity, ChallengeDetailFragment this$0) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        AnalyticsLogger.logEvent(
                "pressed_start_challenge"
        );
        if (ChallengeHelper.INSTANCE.hasChallenge()) {
            AppUtils.showDialog(activity, new IncorrectChallengeDialog(this$0.challenge));
            AnalyticsLogger.logEvent("viewed_challenge_in_progress_dialog");
        } else {
            PreBaselineDialog dialog = new PreBaselineDialog(this$0.challenge);
            // The target fragment lets the dialog send its result back to this screen, using
            // request code 0.
            dialog.setTargetFragment(this$0, 0);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    public static final class Factory {
        @NotNull
        public final ChallengeDetailFragment create(@NotNull Challenge challenge) {
            ChallengeDetailFragment f = new app.fragments.ChallengeDetailFragment();
            Bundle bun = new Bundle();
            bun.putParcelable("challenge_to_start", challenge);
            f.setArguments(bun);
            return f;
        }

        private Factory() {
        }

        public Factory(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
