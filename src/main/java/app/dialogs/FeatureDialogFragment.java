/*
 * Shows one of several explanation pages for app features as a dialog, chosen by a
 * FeatureVariation ordinal. Companion.newInstance stores that ordinal in the fragment arguments,
 * onCreate reads it into variation, and onCreateView styles the window, inflates the layout and
 * lets bindViews fill in the title, text, images and button label. The button's click handler
 * pages from UPDATE_INTRO through INTRO_BREATH_METER and INTRO_POINTRING to INTRO_PROGRESS by
 * calling setVariation, which rebinds the same root view; any other page closes the dialog.
 * onViewCreated separately fills the ring view to 78 after a short delay.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.CustomView.PointRingView;
import com.prirovo.pressdemo.R;

public final class FeatureDialogFragment extends DialogFragment {
    /**
     * Single shared instance through which callers reach newInstance and setUpWindow without an
     * object of their own.
     */
    public static final Companion Companion = new Companion();
    /**
     * Assigned in onCreateView; setVariation and bindViews read the dismiss button from it, so
     * paging works only after the view has been created.
     */
    private View rootView;
    /**
     * Holds an enum ordinal rather than the enum, so every check compares against ordinal() and
     * reordering FeatureVariation changes what stored arguments mean.
     */
    private int variation;
    /**
     * Built once in the constructor and set on the dismiss button again on every bind;
     * setOnClickListener replaces the earlier one, so repeated binds never stack handlers.
     */
    private final View.OnClickListener nextClickListener;

    public FeatureDialogFragment() {
        final FeatureDialogFragment fragment = this;
        this.nextClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeatureDialogFragment.onButtonClick(fragment, view);
            }
        };
    }

    // Steps through the intro pages; any other variation closes the dialog.
    private static final void onButtonClick(FeatureDialogFragment fragment, View view) {
        int variation = fragment.variation;
        if (variation == FeatureVariation.UPDATE_INTRO.ordinal()) {
            fragment.setVariation(FeatureVariation.INTRO_BREATH_METER.ordinal());
        } else if (variation == FeatureVariation.INTRO_BREATH_METER.ordinal()) {
            fragment.setVariation(FeatureVariation.INTRO_POINTRING.ordinal());
        } else if (variation == FeatureVariation.INTRO_POINTRING.ordinal()) {
            fragment.setVariation(FeatureVariation.INTRO_PROGRESS.ordinal());
        } else {
            fragment.dismiss();
        }
    }

    /**
     * Rebinds every view from the current variation. The same views are reused when paging, so
     * each branch has to set the visibility of what it shows, or the previous page's state stays
     * on screen.
     */
    private final void bindViews(View view) {
        TextView titleView = ((TextView) view.findViewById(R.id.tv_title));
        TextView explanationView = ((TextView) view.findViewById(R.id.tv_explanation));
        PointRingView pointRingView = (PointRingView) view.findViewById(R.id.points_ring_view);
        ImageView featureImage = (ImageView) view.findViewById(R.id.feature_image);
        ImageView gaugeBackground = (ImageView) view.findViewById(R.id.breath_gauge_background);
        ImageView gaugeTicker = (ImageView) view.findViewById(R.id.breath_gauge_ticker);
        // Looked up on rootView, not on the argument; both callers pass rootView itself, so they
        // are the same view.
        TextView dismissButton = (TextView) this.rootView.findViewById(R.id.btn_dismiss_dialog);
        dismissButton.setOnClickListener(this.nextClickListener);
        int variation = this.variation;
        // Stays empty for an ordinal that matches no branch below.
        String explanation = "";
        // Ordinals run 0 to 7 in declaration order. For example, 5 is INTRO_BREATH_METER and gives
        // "Breath Meter", while an ordinal outside the range gives an empty title.
        String title = variation == FeatureVariation.BASELINE_BREATH_METER.ordinal() || variation == FeatureVariation.BASELINE_POINTRING.ordinal() ? "What is this?" : (variation == FeatureVariation.BREATH_METER.ordinal() || variation == FeatureVariation.INTRO_BREATH_METER.ordinal()) ? "Breath Meter" : (variation == FeatureVariation.POINTRING.ordinal() || variation == FeatureVariation.INTRO_POINTRING.ordinal()) ? "RDA Ring" : variation == FeatureVariation.UPDATE_INTRO.ordinal() ? "App Update" : variation == FeatureVariation.INTRO_PROGRESS.ordinal() ? "Acme Program" : "";
        titleView.setText(title);
        if (variation == FeatureVariation.BASELINE_BREATH_METER.ordinal()) {
            explanation = "This meter will show how a breath reading compares to what you normally get at this time of day.  It will be available after the Baseline stage. ";
        } else if (variation == FeatureVariation.BASELINE_POINTRING.ordinal()) {
            explanation = "This feature will be available after the Baseline stage. For now, keep logging your normal diet.";
        } else if (variation == FeatureVariation.BREATH_METER.ordinal()) {
            explanation = "This meter shows how a breath reading compares to what you normally get at this time of day. \n\nThe example below shows that the breath reading is the same as normal for this time of day.";
        } else if (variation == FeatureVariation.POINTRING.ordinal()) {
            explanation = "This ring shows your total consumed RDA for the day.\n\nThe example below shows that a total of 78% RDA has been consumed.";
        } else if (variation == FeatureVariation.UPDATE_INTRO.ordinal()) {
            explanation = "The new daily view provides useful insights on your breath and meal logs.";
        } else if (variation == FeatureVariation.INTRO_BREATH_METER.ordinal()) {
            explanation = "Easily compare your fermentation to what you normally get at a particular time of day.";
        } else if (variation == FeatureVariation.INTRO_POINTRING.ordinal()) {
            explanation = "The RDA Ring shows you how much of your Recommended Daily Allowance (RDA) of FODMAPs you've used during the day.";
        } else if (variation == FeatureVariation.INTRO_PROGRESS.ordinal()) {
            explanation = "We've also updated our Program, to guide you building your digestive profile better!";
        }
        explanationView.setText(explanation);
        // Hidden as INVISIBLE, so the ring keeps its layout space.
        pointRingView.setVisibility((variation == FeatureVariation.INTRO_POINTRING.ordinal() || variation == FeatureVariation.POINTRING.ordinal() || variation == FeatureVariation.BASELINE_POINTRING.ordinal()) ? View.VISIBLE : View.INVISIBLE);
        // "Next" appears on exactly the three pages that onButtonClick advances from; the last
        // intro page and the standalone pages read "Done", which matches the dismiss branch.
        dismissButton.setText((variation == FeatureVariation.UPDATE_INTRO.ordinal() || variation == FeatureVariation.INTRO_POINTRING.ordinal() || variation == FeatureVariation.INTRO_BREATH_METER.ordinal()) ? "Next" : "Done");
        if (variation == FeatureVariation.UPDATE_INTRO.ordinal()) {
            featureImage.setImageDrawable(getResources().getDrawable(R.drawable.updated_home_design));
            featureImage.setVisibility(View.VISIBLE);
            gaugeBackground.setVisibility(View.GONE);
            gaugeTicker.setVisibility(View.GONE);
        } else if (variation == FeatureVariation.INTRO_PROGRESS.ordinal()) {
            featureImage.setImageDrawable(getResources().getDrawable(R.drawable.baseline_breath_progress));
            featureImage.setVisibility(View.VISIBLE);
            gaugeBackground.setVisibility(View.GONE);
            gaugeTicker.setVisibility(View.GONE);
        } else if (variation == FeatureVariation.BASELINE_BREATH_METER.ordinal()) {
            // The gauge ticker is left untouched here; only the background is shown, tinted grey.
            featureImage.setVisibility(View.GONE);
            gaugeBackground.setVisibility(View.VISIBLE);
            Context activity = getActivity();
            // SRC_IN keeps the image's shape and alpha but replaces its colours with iconGrey.
            gaugeBackground.setColorFilter(activity.getResources().getColor(R.color.iconGrey, null), PorterDuff.Mode.SRC_IN);
        } else if (variation == FeatureVariation.BREATH_METER.ordinal() || variation == FeatureVariation.INTRO_BREATH_METER.ordinal()) {
            featureImage.setVisibility(View.GONE);
            gaugeBackground.setVisibility(View.VISIBLE);
            gaugeTicker.setVisibility(View.VISIBLE);
        } else {
            gaugeBackground.setVisibility(View.GONE);
            gaugeTicker.setVisibility(View.GONE);
            featureImage.setVisibility(View.GONE);
        }
    }

    /**
     * 78 matches the "78% RDA" example in the POINTRING text. invalidate() makes the view redraw
     * with the new value.
     */
    private static final void fillPointRing(PointRingView pointRingView) {
        pointRingView.updatePassedPoints(78);
        pointRingView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // A missing key falls back to 0, BASELINE_POINTRING. newInstance always sets arguments, so
        // getArguments() is non-null for fragments built there.
        this.variation = arguments.getInt("feature_variation", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation, because Android requires requestFeature to be called before any
        // content is added to the window.
        FeatureDialogFragment.Companion.setUpWindow(getDialog(), getResources());
        // attachToRoot is false because the fragment attaches the returned view itself.
        View inflate = inflater.inflate(com.prirovo.pressdemo.R.layout.feature_dialog, container, false);
        this.rootView = inflate;
        bindViews(inflate);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final PointRingView pointRingView = (PointRingView) view.findViewById(R.id.points_ring_view);
        // The Handler uses the looper of the calling thread, here the main thread. The fill runs
        // once, 100 ms later, whatever the variation; on non-ring pages the ring is only
        // invisible, so it is already filled if paging later reveals it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                FeatureDialogFragment.fillPointRing(pointRingView);
            }
        }, 100L);
    }

    /**
     * Public entry for switching pages. It depends on rootView, so calling it before onCreateView
     * has run passes null to bindViews.
     */
    public final void setVariation(int variation) {
        this.variation = variation;
        bindViews(this.rootView);
    }

    /**
     * Declaration order fixes the ordinals stored in arguments and compared in bindViews and
     * onButtonClick.
     */
    public enum FeatureVariation {
        BASELINE_POINTRING,
        BASELINE_BREATH_METER,
        POINTRING,
        BREATH_METER,
        UPDATE_INTRO,
        INTRO_BREATH_METER,
        INTRO_POINTRING,
        INTRO_PROGRESS
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Gives the dialog no title bar and a rounded transparent background, taken from the given
         * Resources.
         */
        public final void setUpWindow(Dialog dialog, Resources resources) {
            Window window = dialog.getWindow();
            // Drops the dialog's title bar.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(resources, R.drawable.rounded_transparent_background, null));
        }

        public final FeatureDialogFragment newInstance(FeatureVariation featureVariation) {
            FeatureDialogFragment fragment = new FeatureDialogFragment();
            Bundle bundle = new Bundle();
            // Stores the ordinal under the same key that onCreate reads.
            bundle.putInt("feature_variation", featureVariation.ordinal());
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
