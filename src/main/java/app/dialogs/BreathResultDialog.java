/*
 * Shows a breath test result in a dialog: a total score, a hydrogen score and a methane score,
 * each divided by ten and shown to one decimal, plus a Low, Med or High label coloured by the same
 * bands. The scores arrive as fragment arguments written by factory.newInstance and read back in
 * onCreate. A switch mirrors the breakdown setting in AppSettings and writes it on every toggle.
 * When OK is pressed, the listener set through setListener learns whether the switch ended in a
 * different state than when the view was created, and the dialog then closes.
 */
package app.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.R;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BreathResultDialog extends DialogFragment {
    /**
     * Shared Companion instance whose newInstance builds the dialog with its arguments Bundle.
     */
    public static final BreathResultDialog.Companion factory = new Companion();
    /**
     * Raw total as received; onViewCreated divides it by ten in place, and the label and colour
     * use that scaled value.
     */
    private float fScore;
    private float fScoreH2;
    private float fScoreCh4;
    private long date;
    private TextView tvHydrogenScore;
    private TextView tvMethaneScore;
    private TextView tvTotalScore;
    private TextView tvTotalScoreDesc;
    private TextView tvLearnMore;
    private SwitchCompat switchBreathBreakdown;
    private Button btnClose;
    /**
     * Breakdown setting as read when the view was created; onOkClick compares the switch against
     * it.
     */
    private boolean breakdownChecked;
    @Nullable
    private BreakdownListener listener;

    /**
     * The score is widened to double before the strict less-than checks, so a float such as 3.3f
     * (about 3.29999995) still falls in the low band; 5.0 gives the medium colour and 7.2 the high
     * one. The bands match scoreLabel, so label and colour agree.
     */
    private final int scoreColor(float score) {
        return (double)score < 3.3D ? this.getResources().getColor(R.color.resultLow, null) : ((double)score < 6.6D ? this.getResources().getColor(R.color.resultMed, null) : this.getResources().getColor(R.color.resultHigh, null));
    }

    private static final void onOkClick(BreathResultDialog dialog, View it) {
        // reports whether the switch differs from the setting shown when the dialog opened
        boolean changed = dialog.breakdownChecked != dialog.switchBreathBreakdown.isChecked();
        // With no listener set, OK only dismisses.
        BreakdownListener currentListener = dialog.listener;
        if (currentListener != null) {
            currentListener.onConfirmed(changed);
        }

        dialog.dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their zero defaults, so every score shows 0.0 and the
        // label is Low.
        Bundle args = this.getArguments();
        if (args != null) {
            this.date = args.getLong("Date");
            this.fScore = args.getFloat("fScore");
            this.fScoreH2 = args.getFloat("fScoreH2");
            this.fScoreCh4 = args.getFloat("fScoreCh4");
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before the dialog's content is set, which happens
        // after onCreateView returns, so this runs before inflating.
        if (this.getDialog() != null && this.getDialog().getWindow() != null) {
            this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            this.getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View v = inflater.inflate(R.layout.dialog_breath_result_breakdown, container, false);
        this.tvHydrogenScore = (TextView)v.findViewById(R.id.tv_hydrogen_score);
        this.tvMethaneScore = (TextView)v.findViewById(R.id.tv_methane_score);
        this.tvTotalScore = (TextView)v.findViewById(R.id.tv_total_score);
        this.tvTotalScoreDesc = (TextView)v.findViewById(R.id.tv_overall_score_label);
        this.tvLearnMore = (TextView)v.findViewById(R.id.learn_more);
        this.switchBreathBreakdown = (SwitchCompat)v.findViewById(R.id.switchBreathBreakdown);
        this.btnClose = (Button)v.findViewById(R.id.ok_button);
        // OK goes through onOkClick, which reports the switch change before dismissing.
        this.btnClose.setOnClickListener(view -> onOkClick(this, view));

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // At onStart the dialog is sized to the full width and its content height. The background
        // is then replaced with a transparent InsetDrawable, which leaves a 36-pixel margin on
        // every side around the content.
        Window window = this.getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (this.getDialog() != null) {
            int inset = 36;
            ColorDrawable background = new ColorDrawable(Color.TRANSPARENT);
            InsetDrawable insetBackground = new InsetDrawable(background, inset);
            Window dialogWindow = this.getDialog().getWindow();
            dialogWindow.setBackgroundDrawable(insetBackground);
        }

    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For example, a total of 47 becomes 4.7, shown as "4.7" and labelled Med. The gas scores
        // are divided only for display, so 12 shows as "1.2". String.format without a Locale uses
        // the default locale's decimal separator.
        this.fScore /= 10;
        TextView textView = this.tvHydrogenScore;
        String text = String.format("%.1f", Arrays.copyOf(new Object[]{this.fScoreH2 / 10}, 1));
        textView.setText(text);
        textView = this.tvMethaneScore;
        text = String.format("%.1f", Arrays.copyOf(new Object[]{this.fScoreCh4 / 10}, 1));
        textView.setText(text);
        textView = this.tvTotalScore;
        text = String.format("%.1f", Arrays.copyOf(new Object[]{this.fScore}, 1));
        textView.setText(text);
        textView = this.tvTotalScoreDesc;
        textView.setText(this.scoreLabel(this.fScore));
        textView = this.tvTotalScoreDesc;
        textView.setTextColor(this.scoreColor(this.fScore));
        // The switch state is set before its listener is attached, so this initial setChecked does
        // not write the setting back.
        this.breakdownChecked = AppSettings.isBreathBreakdownEnabled();
        SwitchCompat breakdownSwitch = this.switchBreathBreakdown;
        breakdownSwitch.setChecked(AppSettings.isBreathBreakdownEnabled());
        breakdownSwitch = this.switchBreathBreakdown;
        // Each toggle is saved at once, so the setting is already stored by the time OK reports
        // whether it changed.
        breakdownSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(buttonView, isChecked));
        TextView learnMore = this.tvLearnMore;
        learnMore.setOnClickListener(it -> onLearnMoreClick(this, it));
    }

    private final String scoreLabel(float score) {
        return (double)score < 3.3D ? "Low" : ((double)score < 6.6D ? "Med" : "High");
    }

    private static final void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.setBreathBreakdownEnabled(isChecked);
    }

    private static final void onLearnMoreClick(BreathResultDialog dialog, View it) {
        // getActivity is cast to AppCompatActivity, so the host activity must be one.
        AppUtils.showDialog((AppCompatActivity)dialog.getActivity(), new ExplanationDialog());
    }

    public final void setListener(@NotNull BreakdownListener listener) {
        this.listener = listener;
    }

    public static final class Companion {
        @NotNull
        public final BreathResultDialog newInstance(long dateTime, float score, float scoreH2, float scoreCh4) {
            BreathResultDialog dialog = new BreathResultDialog();
            Bundle args = new Bundle();
            args.putLong("Date", dateTime);
            args.putFloat("fScore", score);
            args.putFloat("fScoreH2", scoreH2);
            args.putFloat("fScoreCh4", scoreCh4);
            dialog.setArguments(args);
            return dialog;
        }

        private Companion() {
        }
    }

    /**
     * breakdownChanged is true when the switch state at OK differs from the value captured in
     * onViewCreated.
     */
    public interface BreakdownListener {
        void onConfirmed(boolean breakdownChanged);
    }
}
