/*
 * Shows one onboarding screen whose content and button actions depend on a boolean argument. With
 * the flag set, it shows the program sticker and texts, hides the skip button, and the next button
 * opens the program preview. Without the flag, the next button opens a shop web page in a viewer
 * app and the skip button starts the main activity. An analytics event is logged each time the
 * fragment is created.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import app.charts.AnalyticsLogger;

import com.prirovo.pressdemo.PrirovoProgramPreviewActivity;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.QuestionnaireActivity;
import com.prirovo.pressdemo.R;

public class SixWpOnboardingFragment extends Fragment {
    TextView titleView;
    TextView bodyView;
    ImageView imageView;
    AppCompatButton nextButton;
    AppCompatButton skipButton;

    /**
     * Cast from the host in onCreateView, which throws a ClassCastException unless the host is a
     * QuestionnaireActivity.
     */
    private QuestionnaireActivity questionnaire;

    /**
     * Stays false when the fragment has no arguments.
     */
    private boolean hasSixWp;

    private void openMainActivity(View v) {
        Intent mainActivity = new Intent(getActivity(), MainActivity.class);
        // Starts the main activity with no transition animation. The host activity is not finished
        // here.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainActivity);
    }

    public static SixWpOnboardingFragment newInstance(boolean has6wp) {
        SixWpOnboardingFragment fragment = new SixWpOnboardingFragment();
        Bundle args = new Bundle();
        args.putBoolean("has 6wp", has6wp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hasSixWp = getArguments().getBoolean("has 6wp");
        }
        // This runs in onCreate, so it also fires when the fragment is recreated.
        AnalyticsLogger.logEvent("viewed_fodmap_just_so_you_know");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        questionnaire = (QuestionnaireActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_6wp_onboarding, container, false);
        imageView = (ImageView) view.findViewById(R.id.onboarding_6WP_image);
        titleView = (TextView) view.findViewById(R.id.onboarding_6WP_text1);
        bodyView = (TextView) view.findViewById(R.id.onboarding_6WP_text2);
        nextButton = (AppCompatButton) view.findViewById(R.id.onboarding_6WP_btn);
        skipButton = (AppCompatButton) view.findViewById(R.id.onboarding_6WP_btn2);
        // This default listener survives only when the flag is set. The else branch below replaces
        // it.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProgramPreview();
            }
        });

        if (hasSixWp) {
            imageView.setImageResource(R.drawable.ic_prirovo_program_sticker);
            titleView.setText(R.string.question_6WP_yes_title);
            bodyView.setText(R.string.question_6WP_yes_text);
            nextButton.setText(R.string.question_6WP_yes_next);
            // In this branch the skip button is hidden and gets no listener.
            skipButton.setVisibility(View.GONE);
        } else {
            // This replaces the preview listener, so without the flag the next button leads to the
            // web page instead.
            nextButton.setOnClickListener(v -> openFoodIntoleranceKit(v));
            skipButton.setOnClickListener(v -> openMainActivity(v));
        }
        return view;
    }

    public void openUrl(String url) {
        // If no app can handle the ACTION_VIEW intent, startActivity throws an
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void openProgramPreview() {
        Intent intent = new Intent(getContext(), PrirovoProgramPreviewActivity.class);
        startActivity(intent);
    }

    /**
     * The view argument is not used. It only matches the click-listener shape.
     */
    private void openFoodIntoleranceKit(View v) {
        openUrl("https://shop.example/food-intolerance-kit/");
    }
}
