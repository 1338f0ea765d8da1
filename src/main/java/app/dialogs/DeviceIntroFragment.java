/*
 * Introduces the user's device as a small step machine inside one layout. Each step changes which
 * views are visible, rewrites the texts and rebinds the next button to the following step. The
 * stored "BLE device is gen 2" preference picks the starting path and defaults to the second
 * generation. The gen 2 path goes from the outline to the mouthpiece and then to a what-to-expect
 * video. The gen 1 path shows one picture, or jumps straight to breath logging when the stored
 * user progress is 3. Both paths end by starting device pairing.
 */
package app.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.LogBreath6WPActivity;
import com.prirovo.pressdemo.R;

import org.jetbrains.annotations.NotNull;

public class DeviceIntroFragment extends Fragment {

    /**
     * Shared by every step: its label and click handler are reassigned each time, so the handler
     * in place is what marks the current step.
     */
    private Button nextButton;
    private TextView titleText;
    private TextView bodyText;

    /**
     * Selection rows for the two device generations; both intros hide them.
     */
    private RelativeLayout aire1Layout;
    private ImageView gen1Image;

    private RelativeLayout aire2Layout;
    private ImageView gen2Outline;
    private ImageView gen2ButtonArrow;
    private ImageView gen2MouthpieceArrow;
    private TextView gen2MouthpieceText;
    private TextView gen2PartTitle;
    private TextView gen2PartText;

    private VideoView videoView;
    private FrameLayout whatToExpectLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device_introduction, container, false);

        nextButton = view.findViewById(R.id.device_introduction_btn);

        aire1Layout = view.findViewById(R.id.rl_select_device_aire_1);
        aire2Layout = view.findViewById(R.id.rl_select_device_aire_2);
        gen2ButtonArrow = view.findViewById(R.id.device_gen2_button_arrow);
        gen2MouthpieceArrow = view.findViewById(R.id.device_gen2_mouthpiece_arrow);
        gen2MouthpieceText = view.findViewById(R.id.device_gen2_mouthpiece_text);

        titleText = view.findViewById(R.id.device_introduction_text_1);
        bodyText = view.findViewById(R.id.device_introduction_text_2);
        gen1Image = view.findViewById(R.id.gen_1_device_introduction_image_view);

        gen2Outline = view.findViewById(R.id.device_gen2_outline);
        gen2PartTitle = view.findViewById(R.id.device_introduction_gen2_part_title);
        gen2PartText = view.findViewById(R.id.device_introduction_gen2_part_text);

        videoView = view.findViewById(R.id.vv_what_to_expect);
        whatToExpectLayout = view.findViewById(R.id.fl_what_to_expect);

        // Video stuff
        Uri packageUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131755010");
        // The URI is built from the package name and a fixed numeric resource id. The video is
        // only prepared here; playback starts at the what-to-expect step.
        videoView.setVideoURI(packageUri);
        MediaController mediaController = new MediaController(getContext());
        videoView.setMediaController(mediaController);
        // Anchoring places the playback controls over the video view.
        mediaController.setAnchorView(videoView);

        // The default of true means a user with no stored choice sees the gen 2 intro first.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("BLE device is gen 2", true)){
            showGen2Intro();
        } else {
            showGen1Intro();
        }
        // Tapping either row switches to that generation's intro.
        aire1Layout.setOnClickListener(this::onGen1Selected);
        aire2Layout.setOnClickListener(this::onGen2Selected);

        return view;
    }

    private void onGen1Selected(View view) {
        showGen1Intro();
    }

    private void showGen1Intro() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // At user progress 3, go straight to logging a breath
        if (prefs.getInt("User progress", -1) == 3) {
            prefs.edit().putBoolean("BLE device is gen 2", false).apply();
            startActivity(new Intent(getActivity(), LogBreath6WPActivity.class));
        }
        else {
            // This branch leaves the stored generation flag as it was and shows the single gen 1
            // screen.
            aire1Layout.setVisibility(View.GONE);
            aire2Layout.setVisibility(View.GONE);

            nextButton.setVisibility(View.VISIBLE);
            titleText.setText("First things first");
            bodyText.setVisibility(View.VISIBLE);
            bodyText.setText("This is your AIRE");
            gen1Image.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(this::onGen1ContinueClicked);
        }
    }

    private void onGen2Selected(View view) {
        showGen2Intro();
    }

    private void showGen2Intro() {
        // Saved on every entry, so the next launch opens on gen 2 again.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("BLE device is gen 2", true).apply();

        aire1Layout.setVisibility(View.GONE);
        aire2Layout.setVisibility(View.GONE);

        nextButton.setVisibility(View.VISIBLE);
        gen2ButtonArrow.setVisibility(View.VISIBLE);
        // The mouthpiece hints belong to the next step, so this step hides them again if the user
        // comes back to it.
        gen2MouthpieceArrow.setVisibility(View.GONE);
        gen2MouthpieceText.setVisibility(View.GONE);
        nextButton.setText("Next");

        titleText.setText("First things first");
        bodyText.setVisibility(View.VISIBLE);
        bodyText.setText("This is your AIRE 2");

        gen2Outline.setVisibility(View.VISIBLE);
        gen2PartTitle.setVisibility(View.VISIBLE);
        gen2PartText.setVisibility(View.VISIBLE);

        // First gen 2 screen; the next tap moves to the mouthpiece step.
        nextButton.setOnClickListener(this::showMouthpieceStep);
    }

    private void showMouthpieceStep(View view) {
        gen2PartTitle.setText("Mouthpiece");
        gen2PartText.setText("The shiny mouthpiece snaps on and off, why not give it a go! \n");
        // INVISIBLE rather than GONE keeps the arrow's space, so the layout does not shift while
        // the other arrow appears.
        gen2ButtonArrow.setVisibility(View.INVISIBLE);
        gen2MouthpieceArrow.setVisibility(View.VISIBLE);
        gen2MouthpieceText.setVisibility(View.VISIBLE);

        // Swaps the outline for a version that highlights the mouthpiece.
        gen2Outline.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outline_gen2_mouth_highlight));

        nextButton.setText("Got it!");

        nextButton.setOnClickListener(this::showWhatToExpectStep);
    }

    private void showWhatToExpectStep(View view) {
        whatToExpectLayout.setVisibility(View.VISIBLE);
        // Playback starts on entering this step, and the MediaController lets the user pause or
        // seek.
        videoView.start();
        titleText.setText("What to expect");

        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText("Let's connect your device");

        // Hides the body text and every gen 2 diagram view, so only the title, the video and the
        // button remain.
        bodyText.setVisibility(View.GONE);
        gen2Outline.setVisibility(View.GONE);
        gen2ButtonArrow.setVisibility(View.GONE);
        gen2MouthpieceArrow.setVisibility(View.GONE);
        gen2MouthpieceText.setVisibility(View.GONE);
        gen2PartTitle.setVisibility(View.GONE);
        gen2PartText.setVisibility(View.GONE);

        nextButton.setOnClickListener(this::onWhatToExpectContinueClicked);
    }

    /**
     * Gen 1 ends here and starts pairing with the same origin label as the gen 2 path.
     */
    private void onGen1ContinueClicked(View view) {
        AppUtils.startDevicePairing(getActivity(), "MainActivity");
    }

    private void onWhatToExpectContinueClicked(View view) {
        AppUtils.startDevicePairing(getActivity(), "MainActivity");
    }
}
