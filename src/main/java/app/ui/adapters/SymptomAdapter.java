/*
 * Shows a list of symptoms, each with a name, a seek bar, a numeric score and a severity label
 * that follows the seek bar's thumb. The constructor picks a ten-point or five-point scale once
 * from the organization setting. That choice drives the seek bar maximum, the conversions between
 * progress and score, and the doubling applied before the colour and severity bands are checked.
 * Binding shows each symptom's stored value. When the user drags the seek bar, the new score is
 * written straight into the Symptom object in the list passed to the constructor, so the caller
 * reads edited values from that list.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.R;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import kotlin.math.MathKt;

import kotlin.ranges.RangesKt;

public final class SymptomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final Companion Companion = new Companion(null);

    /**
     * Set once in the constructor. It controls the seek bar maximum, both progress conversions,
     * and whether values are doubled before colour and severity banding.
     */
    private boolean useFivePointScale = false;
    /**
     * The same list the constructor received; seek bar edits change the value field of its
     * elements in place.
     */
    public final List<Symptom> symptoms;

    public static final class SymptomViewHolder extends RecyclerView.ViewHolder {
        private View labelRowContainer;
        private RelativeLayout customRowLayout;
        private TextView symptomNameView;
        private TextView scoreView;
        private SeekBar seekBar;
        private LinearLayout numberLayout;
        private TextView majorIndicatorView;

        public TextView getMajorIndicatorView() {
            return majorIndicatorView;
        }

        public LinearLayout getNumberLayout() {
            return numberLayout;
        }

        public SeekBar getSeekBar() {
            return seekBar;
        }

        public TextView getScoreView() {
            return scoreView;
        }

        public TextView getSymptomNameView() {
            return symptomNameView;
        }


        /**
         * Looks up each child view once. A missing id fails the null check with the lookup's text,
         * and the casts require each id to point at the view type it is stored as.
         */
        public SymptomViewHolder(@NonNull View itemView) {
            super(itemView);

            Intrinsics.checkNotNullParameter(itemView, "itemView");

            View labelRow = itemView.findViewById(R.id.label_row_container);
            Intrinsics.checkNotNullExpressionValue(labelRow, "itemView.findViewById(R.id.label_row_container)");
            this.labelRowContainer = labelRow;
            View customRow = itemView.findViewById(R.id.rl_custom);
            Intrinsics.checkNotNullExpressionValue(customRow, "itemView.findViewById(R.id.rl_custom)");
            this.customRowLayout = (RelativeLayout) customRow;
            View symptomName = itemView.findViewById(R.id.tv_symptom_name);
            Intrinsics.checkNotNullExpressionValue(symptomName, "itemView.findViewById(R.id.tv_symptom_name)");
            this.symptomNameView = (TextView) symptomName;
            View score = itemView.findViewById(R.id.tv_score);
            Intrinsics.checkNotNullExpressionValue(score, "itemView.findViewById(R.id.tv_score)");
            this.scoreView = (TextView) score;
            View seekBarView = itemView.findViewById(R.id.seekbar);
            Intrinsics.checkNotNullExpressionValue(seekBarView, "itemView.findViewById(R.id.seekbar)");
            this.seekBar = (SeekBar) seekBarView;
            View numberRow = itemView.findViewById(R.id.number_layout);
            Intrinsics.checkNotNullExpressionValue(numberRow, "itemView.findViewById(R.id.number_layout)");
            this.numberLayout = (LinearLayout) numberRow;
            View majorIndicator = itemView.findViewById(R.id.score_indicator_major);
            Intrinsics.checkNotNullExpressionValue(majorIndicator, "itemView.findViewById(R.id.score_indicator_major)");
            this.majorIndicatorView = (TextView) majorIndicator;
        }
    }

    /**
     *
     * @param symptomsList the backing list
     */

    public SymptomAdapter(List<? extends Symptom> symptomsList) {

        // The list is stored by direct assignment, so the adapter and the caller share the same
        // Symptom objects.
        Intrinsics.checkNotNullParameter(symptomsList, "symptoms");

        this.symptoms = (List<Symptom>) symptomsList;

        String scaleName = AppSettings.getOrganizationName();
        // The five-point scale is used only when the organization name equals this one string. Any
        // other name, including null, gives the ten-point scale, since areEqual compares null
        // safely.
        this.useFivePointScale = Intrinsics.areEqual(scaleName, "Johns Hopkins Medicine");
    }

    /**
     * Moves the label view so its centre follows the seek bar thumb. The result depends on seek
     * bar and label widths, so it is only meaningful after layout. For example, with width 500,
     * paddings 20, thumb offset 0 and progress 10 of 20, the range is 460 and the fraction 0.5,
     * giving 230; the thumb term is 0; subtracting half of an 80-wide label gives x 190. Fractions
     * below 0.1 are raised to 0.1, so at progress 0 a 30-wide thumb gives 46 + 12 - 40 = 18.
     */
    private final void positionThumbLabel(View holder, SeekBar seekBar) {
        int offset = seekBar.getThumbOffset();
        int paddingLeft = seekBar.getPaddingLeft() - offset;
        int paddingRight = seekBar.getPaddingRight() - offset;
        int range = seekBar.getWidth() - paddingLeft - paddingRight;
        float percent = (float) seekBar.getProgress() / (float) seekBar.getMax();
        float clamped = RangesKt.coerceAtLeast(percent, 0.1f);
        float labelX = clamped * range;
        labelX += (float) seekBar.getThumb().getBounds().width() * (0.5f - clamped);
        labelX -= (float) holder.getWidth() / 2f;
        holder.setX(labelX);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Intrinsics.checkNotNullParameter(parent, "parent");

        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.item_patient_symptom_holder, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "itemView");

        SymptomAdapter.SymptomViewHolder symptomViewHolder = new SymptomAdapter.SymptomViewHolder(view);

        // A maximum of 20 gives half-point steps on the ten-point scale, and 5 gives whole-point
        // steps on the five-point scale.
        symptomViewHolder.getSeekBar().setMax(!useFivePointScale ? 20 : 5);

        return symptomViewHolder;
    }

    /**
     * Bands are on ten-point values: above 7 is high, above 4 up to 7 is medium, and 4 or less is
     * low. For example 7.0 is medium and 7.5 is high, so five-point callers double their value
     * first.
     */
    private final int colorForScore(double scoreDouble) {
        return scoreDouble > 7.0
                ? CustomApplication.getAppContext().getResources().getColor(R.color.resultHigh, null)
                : scoreDouble > 4.0
                ? CustomApplication.getAppContext().getResources().getColor(R.color.resultMed, null)
                : CustomApplication.getAppContext().getResources().getColor(R.color.resultLow, null);
    }

    /**
     * These bands are in ten-point units, so a five-point value is doubled first.
     */
    private final String severityLabel(double value) {
        // For example, a five-point 2 becomes 4 and reads Moderate. On the ten-point scale, 3 is
        // Mild, 6.5 is Moderate and 7 is Severe. Only an exact 0 is None, and negative values fall
        // into Mild.
        if (useFivePointScale) value *= 2;

         return value == 0f
                ? "None"
                : value <= 3
                ? "Mild"
                : (value > 3 && value <= 6.5)
                ? "Moderate"
                 : "Severe";

    }

    /**
     * On the ten-point scale the score is doubled and rounded, so 3.3 becomes 6.6 and then
     * progress 7, which progressToScore maps back to 3.5. On the five-point scale the ratio is 1
     * and 2.6 rounds to 3.
     */
    private final int scoreToProgress(float value) {
        float ratio = !useFivePointScale ? 20f / 10 : 5f / 5;
        double progressDouble = (double) value * ratio;
        int progressInt = 0 + MathKt.roundToInt(progressDouble);
        return progressInt;
    }

    /**
     * Inverse of scoreToProgress with no rounding needed: ten-point progress 7 gives 3.5, and
     * five-point progress equals the score.
     */
    private final float progressToScore(int progress) {
        float ratio = !useFivePointScale ? 10f / 20 : 5f / 5;
        float score = 0 + progress * ratio;
        return score;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderGeneral, int position) {

        Intrinsics.checkNotNullParameter(holderGeneral, "holder");
        
        // onCreateViewHolder only creates SymptomViewHolder, so the type check passes for every
        // holder this adapter makes.
        if (holderGeneral instanceof SymptomViewHolder) {

            Symptom symptom = this.symptoms.get(position);
            Symptom item = this.symptoms.get(position);
            String label = item.label;
            float rawScore = item.value;

            final SymptomViewHolder holder = (SymptomViewHolder)holderGeneral;
            // An empty label hides the name, seek bar and score. The number layout and severity
            // label are still set below. The else branch makes the views visible again, since a
            // recycled holder may have hidden them.
            if (Intrinsics.areEqual(label, "")) {
                holder.getSymptomNameView().setVisibility(View.GONE);
                holder.getSeekBar().setVisibility(View.GONE);
                holder.getScoreView().setVisibility(View.GONE);
            } else {
                holder.getSymptomNameView().setVisibility(View.VISIBLE);
                holder.getSeekBar().setVisibility(View.VISIBLE);
                holder.getScoreView().setVisibility(View.VISIBLE);
                holder.getSymptomNameView().setText(label);
                // Any listener from an earlier binding is still attached at this point. A
                // programmatic setProgress reports fromUser as false, so that listener returns
                // before touching any symptom.
                holder.getSeekBar().setProgress(scoreToProgress(symptom.value));
TextView scoreView = holder.getScoreView();
                StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
                // The score is shown with one decimal, formatted with the default locale, so the
                // decimal separator follows the device settings.
                String scoreText = String.format("%.1f", Arrays.copyOf(new Object[]{symptom.value}, 1));
                Intrinsics.checkNotNullExpressionValue(scoreText, "format(format, *args)");
                scoreView.setText(scoreText);
            }
            holder.getNumberLayout().setVisibility(View.VISIBLE);
            holder.getMajorIndicatorView().setText(severityLabel(symptom.value));
View thumbParent = holder.getSeekBar();
            // Before layout the seek bar has no usable width. If it is not laid out yet, a
            // one-shot layout listener removes itself and positions the label after the first
            // layout pass.
            if (ViewCompat.isLaidOut(thumbParent) && !thumbParent.isLayoutRequested()) {
                this.positionThumbLabel(holder.getNumberLayout(), holder.getSeekBar());
            } else {
                thumbParent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                        Intrinsics.checkNotNullParameter(view, "view");
                        view.removeOnLayoutChangeListener(this);
                        SymptomAdapter.this.positionThumbLabel(holder.getNumberLayout(), holder.getSeekBar());
                    }
                });
            }

            TextView score = holder.getScoreView();
            // Colour bands are ten-point, so a five-point score is doubled first; for example 3
            // becomes 6 and reads medium.
            float tenPointScore = this.useFivePointScale ? (float)(rawScore * (double)2) : rawScore;
            score.setTextColor(this.colorForScore(tenPointScore));

            // Setting a new listener replaces the one from any earlier binding, so drags on a
            // recycled holder update only the symptom now bound to it.
            holder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    Intrinsics.checkNotNullParameter(seekbar, "seekbar");
                    // Only user drags update the score, so the setProgress call during binding
                    // cannot overwrite a stored value.
                    if (!fromUser) {
                        return;
                    }

                    float value = SymptomAdapter.this.progressToScore(progress);
                    TextView textView = holder.getScoreView();
                    StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
                    String format = String.format("%.1f", Arrays.copyOf(new Object[]{value}, 1));
                    Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
                    textView.setText(format);
                    // The colour is first set from the raw value. On the five-point scale it is
                    // set again from the doubled value, so the visible colour is always the
                    // ten-point band.
                    holder.getScoreView().setTextColor(SymptomAdapter.this.colorForScore(value));
                    if (SymptomAdapter.this.useFivePointScale) {
                        holder.getScoreView().setTextColor(SymptomAdapter.this.colorForScore(2 * value));
                    }

                    // The edit is written into the shared list element, which is what a later bind
                    // and the caller read.
                    symptom.value = value;
                    SymptomAdapter.this.positionThumbLabel(holder.getNumberLayout(), holder.getSeekBar());
                    // The raw value is passed here; severityLabel doubles it itself on the
                    // five-point scale.
                    holder.getMajorIndicatorView().setText(SymptomAdapter.this.severityLabel(value));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.symptoms.size();
    }

    /**
     * Has no state or members besides its two constructors; the public one only delegates to the
     * private one.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
