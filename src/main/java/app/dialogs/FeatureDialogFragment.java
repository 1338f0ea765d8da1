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

/**
 * Dialog that shows one feature explanation page, chosen by a FeatureVariation ordinal stored in
 * "variation".
 */
public final class FeatureDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();
    private View rootView;
    private int variation;
    private final View.OnClickListener nextClickListener;

    public FeatureDialogFragment() {
        final FeatureDialogFragment fragment = this;
        // Built once per instance so every rebind reuses the same listener on the dismiss button.
        this.nextClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeatureDialogFragment.onButtonClick(fragment, view);
            }
        };
    }

    // Steps through the intro pages; any other variation closes the dialog.
    private static final void onButtonClick(FeatureDialogFragment fragment, View view) {
        // Only UPDATE_INTRO, INTRO_BREATH_METER and INTRO_POINTRING advance; INTRO_PROGRESS and
        // all non-intro variations close the dialog.
        int i = fragment.variation;
        if (i == FeatureVariation.UPDATE_INTRO.ordinal()) {
            fragment.setVariation(FeatureVariation.INTRO_BREATH_METER.ordinal());
        } else if (i == FeatureVariation.INTRO_BREATH_METER.ordinal()) {
            fragment.setVariation(FeatureVariation.INTRO_POINTRING.ordinal());
        } else if (i == FeatureVariation.INTRO_POINTRING.ordinal()) {
            fragment.setVariation(FeatureVariation.INTRO_PROGRESS.ordinal());
        } else {
            fragment.dismiss();
        }
    }

    /**
     * Rebinds every view for the current variation; it is called again on each page change, so
     * each branch must set every visibility it relies on.
     */
    private final void bindViews(View view) {
        TextView textView = ((TextView) view.findViewById(R.id.tv_title));
        TextView textView2 = ((TextView) view.findViewById(R.id.tv_explanation));
        PointRingView pointRingView = (PointRingView) view.findViewById(R.id.points_ring_view);
        ImageView imageView = (ImageView) view.findViewById(R.id.feature_image);
        ImageView imageView2 = (ImageView) view.findViewById(R.id.breath_gauge_background);
        ImageView imageView3 = (ImageView) view.findViewById(R.id.breath_gauge_ticker);
        View view2 = this.rootView;
        // Looked up from rootView, not the passed view, so rootView must be set before this runs.
        TextView textView3 = (TextView) view2.findViewById(R.id.btn_dismiss_dialog);
        textView3.setOnClickListener(this.nextClickListener);
        int i = this.variation;
        // Any variation not matched below leaves the explanation text empty.
        String str = "";
        String str2 = i == FeatureVariation.BASELINE_BREATH_METER.ordinal() || i == FeatureVariation.BASELINE_POINTRING.ordinal() ? "What is this?" : (i == FeatureVariation.BREATH_METER.ordinal() || i == FeatureVariation.INTRO_BREATH_METER.ordinal()) ? "Breath Meter" : (i == FeatureVariation.POINTRING.ordinal() || i == FeatureVariation.INTRO_POINTRING.ordinal()) ? "RDA Ring" : i == FeatureVariation.UPDATE_INTRO.ordinal() ? "App Update" : i == FeatureVariation.INTRO_PROGRESS.ordinal() ? "Acme Program" : "";
        textView.setText(str2);
        int i2 = this.variation;
        if (i2 == FeatureVariation.BASELINE_BREATH_METER.ordinal()) {
            str = "This meter will show how a breath reading compares to what you normally get at this time of day.  It will be available after the Baseline stage. ";
        } else if (i2 == FeatureVariation.BASELINE_POINTRING.ordinal()) {
            str = "This feature will be available after the Baseline stage. For now, keep logging your normal diet.";
        } else if (i2 == FeatureVariation.BREATH_METER.ordinal()) {
            str = "This meter shows how a breath reading compares to what you normally get at this time of day. \n\nThe example below shows that the breath reading is the same as normal for this time of day.";
        } else if (i2 == FeatureVariation.POINTRING.ordinal()) {
            str = "This ring shows your total consumed RDA for the day.\n\nThe example below shows that a total of 78% RDA has been consumed.";
        } else if (i2 == FeatureVariation.UPDATE_INTRO.ordinal()) {
            str = "The new daily view provides useful insights on your breath and meal logs.";
        } else if (i2 == FeatureVariation.INTRO_BREATH_METER.ordinal()) {
            str = "Easily compare your fermentation to what you normally get at a particular time of day.";
        } else if (i2 == FeatureVariation.INTRO_POINTRING.ordinal()) {
            str = "The RDA Ring shows you how much of your Recommended Daily Allowance (RDA) of FODMAPs you've used during the day.";
        } else if (i2 == FeatureVariation.INTRO_PROGRESS.ordinal()) {
            str = "We've also updated our Program, to guide you building your digestive profile better!";
        }
        textView2.setText(str);
        int i3 = this.variation;
        // 0 is VISIBLE and 4 is INVISIBLE, so the ring keeps its layout space when hidden.
        pointRingView.setVisibility((i3 == FeatureVariation.INTRO_POINTRING.ordinal() || i3 == FeatureVariation.POINTRING.ordinal() || i3 == FeatureVariation.BASELINE_POINTRING.ordinal()) ? 0 : 4);
        int i4 = this.variation;
        // Labels match onButtonClick: the three pages that advance say "Next", the rest say
        // "Done".
        textView3.setText((i4 == FeatureVariation.UPDATE_INTRO.ordinal() || i4 == FeatureVariation.INTRO_POINTRING.ordinal() || i4 == FeatureVariation.INTRO_BREATH_METER.ordinal()) ? "Next" : "Done");
        int i5 = this.variation;
        if (i5 == FeatureVariation.UPDATE_INTRO.ordinal()) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.updated_home_design));
            imageView.setVisibility(0);
            imageView2.setVisibility(8);
            imageView3.setVisibility(8);
        } else if (i5 == FeatureVariation.INTRO_PROGRESS.ordinal()) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.baseline_breath_progress));
            imageView.setVisibility(0);
            imageView2.setVisibility(8);
            imageView3.setVisibility(8);
        } else if (i5 == FeatureVariation.BASELINE_BREATH_METER.ordinal()) {
            imageView.setVisibility(8);
            imageView2.setVisibility(0);
            Context activity = getActivity();
            // Greys the gauge, since the meter is not available yet during Baseline.
            imageView2.setColorFilter(activity.getResources().getColor(R.color.iconGrey, null), PorterDuff.Mode.SRC_IN);
        } else if (i5 == FeatureVariation.BREATH_METER.ordinal() || i5 == FeatureVariation.INTRO_BREATH_METER.ordinal()) {
            imageView.setVisibility(8);
            imageView2.setVisibility(0);
            imageView3.setVisibility(0);
        } else {
            imageView2.setVisibility(8);
            imageView3.setVisibility(8);
            imageView.setVisibility(8);
        }
    }

    /**
     * 78 matches the "78% RDA" example text shown for POINTRING.
     */
    private static final void fillPointRing(PointRingView pointRingView) {
        pointRingView.updatePassedPoints(78);
        pointRingView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Missing arguments fall back to ordinal 0, BASELINE_POINTRING.
        this.variation = arguments.getInt("feature_variation", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Companion companion = FeatureDialogFragment.Companion;
        Dialog dialog = getDialog();
        Resources resources = getResources();
        // The window feature must be requested before content is added, so this runs before
        // inflating.
        companion.setUpWindow(dialog, resources);
        View inflate = inflater.inflate(com.prirovo.pressdemo.R.layout.feature_dialog, container, false);
        this.rootView = inflate;
        bindViews(inflate);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final PointRingView pointRingView = (PointRingView) view.findViewById(R.id.points_ring_view);
        // Fills the ring 100 ms after view creation rather than immediately; this runs only once,
        // so later page changes do not refill it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                FeatureDialogFragment.fillPointRing(pointRingView);
            }
        }, 100L);
    }

    /**
     * Takes an ordinal; it must be called only after onCreateView has set rootView.
     */
    public final void setVariation(int num) {
        this.variation = num;
        View view = this.rootView;
        bindViews(view);
    }

    /**
     * Ordinals are stored in arguments and compared directly, so reordering entries changes saved
     * and passed values.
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

        public final void setUpWindow(Dialog dialog, Resources resources) {
            Window window = dialog.getWindow();
            // 1 is Window.FEATURE_NO_TITLE, which drops the dialog's title bar.
            window.requestFeature(1);
            Window window2 = dialog.getWindow();
            window2.setBackgroundDrawable(ResourcesCompat.getDrawable(resources, R.drawable.rounded_transparent_background, null));
        }

        public final FeatureDialogFragment newInstance(FeatureVariation featureVariation) {
            FeatureDialogFragment fragment = new FeatureDialogFragment();
            Bundle bundle = new Bundle();
            // Stored as an ordinal, which onCreate reads back with the same key.
            bundle.putInt("feature_variation", featureVariation.ordinal());
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
