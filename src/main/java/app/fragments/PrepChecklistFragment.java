/*
 * Shows the preparation checklist for a challenge and lets the user start it now or later.
 * onCreate reads the challenge from the arguments. onCreateView fills five bulleted checklist
 * lines, swapping in shorter texts in reduced mode, and sets the title and category image from the
 * challenge. Starting checks whether a challenge is already under way and shows either a warning
 * dialog or a pre-baseline dialog that reports back to this fragment. The other links open the
 * detail and rescheduling screens.
 */
package app.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.charts.AnalyticsLogger;
import app.challenge.ChallengeHelper;
import app.dialogs.IncorrectChallengeDialog;
import app.dialogs.PreBaselineDialog;

public class PrepChecklistFragment extends Fragment {

    /**
     * Captured in onCreate and used by every click handler; the cast throws ClassCastException if
     * the host is not a MainActivity.
     */
    private MainActivity activity;
    private Challenge challenge;

    public PrepChecklistFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity)getActivity();
        if (getArguments() != null) {
            // Uses the same key that newInstance writes.
            challenge = getArguments().getParcelable("challenge_to_start");
        }
        AppUtils.logScreenView("PrepChecklistFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_prep_checklist, container, false);

        PrepChecklistFragment fragment = this;

        LinearLayout backArrowContainer = root.findViewById(R.id.back_arrow_container);
        backArrowContainer.setOnClickListener(this::onBackClicked);

        TextView prepChecklistOneInfo = root.findViewById(R.id.prep_checklist_one_info);
        TextView prepChecklistTwoInfo = root.findViewById(R.id.prep_checklist_two_info);
        TextView prepChecklistThreeInfo = root.findViewById(R.id.prep_checklist_three_info);
        TextView prepChecklistFourInfo = root.findViewById(R.id.prep_checklist_four_info);
        TextView prepChecklistFiveInfo = root.findViewById(R.id.prep_checklist_five_info);

        TextView moreInfoLink = root.findViewById(R.id.more_info_link);
        // Underlines the whole link text as set in the layout resource.
        SpannableString fs = new SpannableString(moreInfoLink.getText());
        fs.setSpan(new UnderlineSpan(), 0, moreInfoLink.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        moreInfoLink.setText(fs);

        // The reduced texts apply only when a challenge was passed; without one, the full
        // five-line list stays even in reduced mode.
        if (this.challenge != null && AppSettings.isReducedMode()) {
            prepChecklistOneInfo.setText(R.string.PG_prep_checklist_reduced_1);
            prepChecklistTwoInfo.setText(R.string.PG_prep_checklist_reduced_2);
            prepChecklistThreeInfo.setText(R.string.PG_prep_checklist_reduced_3);
            prepChecklistFourInfo.setText(R.string.PG_prep_checklist_reduced_4);
            prepChecklistFiveInfo.setVisibility(View.GONE);
            moreInfoLink.setVisibility(View.GONE);
        }

        // Bullets are added after the reduced-mode swap so the new texts get them too; the hidden
        // fifth line is styled as well.
        TextView[] textViews = new TextView[5];
        textViews[0] = prepChecklistOneInfo;
        textViews[1] = prepChecklistTwoInfo;
        textViews[2] = prepChecklistThreeInfo;
        textViews[3] = prepChecklistFourInfo;
        textViews[4] = prepChecklistFiveInfo;

        for (TextView textView : textViews) {
            SpannableString ss = new SpannableString(textView.getText());
            // 20 is the gap in pixels between the bullet and the text.
            ss.setSpan(new BulletSpan(20), 0, textView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ss);
        }

        moreInfoLink.setOnClickListener(this::onMoreInfoClicked);

        final Button doLaterButton = root.findViewById(R.id.do_later_button);
        final Button doNowButton = root.findViewById(R.id.do_now_button);
        TextView fragmentTitle = root.findViewById(R.id.fragment_prep_title);

        if (challenge != null) {
            // Keeps the layout's default title when there is no challenge or its label is null.
            String challengeTitle = challenge.label;
            if (challengeTitle != null) {
                fragmentTitle.setText(challengeTitle);
            }
        }

        AnalyticsLogger.logEvent("viewed_fodmap_prep_checklist");
        doLaterButton.setOnClickListener(this::onRescheduleClicked);

        // fragment refers to this screen and is passed on so the pre-baseline dialog can target
        // it.
        doNowButton.setOnClickListener(v -> startChallenge(fragment, v));

        if( challenge!=null && !AppSettings.isReducedMode() ) {
            // A return of 0 means no drawable for this food id, so the layout's image is kept; in
            // reduced mode the image is never replaced.
            int drawableImage = Challenge.getFodmapDrawableInverted(challenge.food_id);
            if( drawableImage != 0 ) {
                ((ImageView) root.findViewById(R.id.fodmap_image)).setImageResource(drawableImage);
            }
        }

        return root;
    }

    private void startChallenge(PrepChecklistFragment prepChecklistFragment, View v){
        AnalyticsLogger.logEvent("pressed_start_challenge");
        // When ChallengeHelper already holds a challenge, this one is not started and
        // IncorrectChallengeDialog is shown instead.
        if(ChallengeHelper.INSTANCE.hasChallenge()) {
            AppUtils.showDialog(activity, new IncorrectChallengeDialog(challenge));
        }else{
            PreBaselineDialog preBaselineDialog = new PreBaselineDialog(challenge);
            // Setting this fragment as the target, with request code 0, lets the dialog deliver
            // its result back here.
            preBaselineDialog.setTargetFragment(prepChecklistFragment, 0);
            preBaselineDialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    private void onMoreInfoClicked(View view) {
        activity.showFragment(ChallengeDetailFragment.newInstance(challenge), "PrepChecklistFragment-Expanded",true);
    }

    private void onRescheduleClicked(View view) {
        activity.showFragment(ScheduleFodmapFragment.newInstance(challenge, "RescheduleFragment"), "RescheduleFragment", true);
    }

    /**
     * Stores the challenge under the key onCreate reads; a null challenge leaves the title, image
     * and reduced texts at their layout defaults.
     */
    public static PrepChecklistFragment newInstance(Challenge challenge) {
        PrepChecklistFragment fragment = new PrepChecklistFragment();
        Bundle args = new Bundle();
        args.putParcelable("challenge_to_start", challenge);
        fragment.setArguments(args);
        return fragment;
    }
}
