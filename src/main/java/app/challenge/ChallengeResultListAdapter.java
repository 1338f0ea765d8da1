/*
 * Binds each result of a single challenge to a row showing a score label, date and weekday, plus
 * an optional recalculate button. The constructor reads the patient-mode setting once. Each bind
 * then takes one of two paths: patient mode shows a fixed completed message on a night-coloured
 * background with no number and no button, while the other path shows the score scaled down by
 * ten, tints the background by a threshold, and wires the recalculate button to the listener. Both
 * paths then fill in the creation date and weekday from the same timestamp.
 */
package app.challenge;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import com.prirovo.pressdemo.R;

import app.fragments.ResultsFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChallengeResultListAdapter extends RecyclerView.Adapter<ChallengeResultListAdapter.ResultItemViewHolder> {
    /**
     * Row positions index straight into this list, so the list's order is the display order and
     * its size is the row count.
     */
    public List<ChallengeResult> results;
    /**
     * Fixed when the adapter is built, so a settings change only shows up once a new adapter
     * replaces this one.
     */
    private final boolean patientMode;
    ResultsFragment.RecalculateListener listener;

    static class ResultItemViewHolder extends RecyclerView.ViewHolder{
        public final TextView labelText;
        public final TextView labelNumber;
        public final TextView dayText;
        public final TextView dateText;
        /**
         * Copied from the bound result on every bind, so it always names the challenge of the
         * result the row currently shows.
         */
        public long challengeCreatedOn;
        public final LinearLayout resultLayout;
        public final Button recalculateButton;

        public ResultItemViewHolder(View itemView) {
            super(itemView);
            labelText = itemView.findViewById(R.id.challenge_result_label_text);
            labelNumber = itemView.findViewById(R.id.challenge_result_label_number);
            resultLayout = itemView.findViewById(R.id.ll_challenge_result);
            dayText = itemView.findViewById(R.id.challenge_result_day_text);
            dateText = itemView.findViewById(R.id.challenge_result_date_text);
            recalculateButton = itemView.findViewById(R.id.challenge_result_recalculate_button);
        }
    }

    @NonNull
    @Override
    public ChallengeResultListAdapter.ResultItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_challenge_result, parent, false);
        return new ChallengeResultListAdapter.ResultItemViewHolder(itemView);
    }

    public ChallengeResultListAdapter(List<ChallengeResult> results, ResultsFragment.RecalculateListener listener){
        this.results = results;
        // Read once here rather than on every bind, so every row of one adapter uses the same
        // mode.
        patientMode = AppSettings.isPatientMode();
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ResultItemViewHolder holder, int position) {
        if(patientMode){
            holder.labelText.setText(R.string.food_challenges_results_completed_patient);
            // The number view is cleared and then hidden, so none of the score from a recycled row
            // stays visible.
            holder.labelNumber.setText("");
            holder.resultLayout.getBackground().setColorFilter(holder.itemView.getContext().getResources().getColor(R.color.colorPrimaryNight), PorterDuff.Mode.SRC_IN);
            holder.labelText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            holder.labelNumber.setVisibility(View.GONE);
            holder.recalculateButton.setVisibility(View.GONE);
        }else{
            holder.labelText.setText(R.string.food_challenges_results_complete);

            // The stored value is ten times the shown score: for example, 42 shows as "4.2" and 7
            // shows as "0.7".
            float result = results.get(position).result;
            holder.labelNumber.setText(String.format(Locale.ENGLISH,"%.1f", result/10));
            // The threshold compares the raw value. 41 (shown "4.1") gets the high colour, while
            // exactly 40 (shown "4.0") gets the low colour.
            if(result > 40){
                holder.resultLayout.getBackground().setColorFilter(holder.itemView.getContext().getResources().getColor(R.color.resultHigh), PorterDuff.Mode.SRC_IN);
            }else{
                holder.resultLayout.getBackground().setColorFilter(holder.itemView.getContext().getResources().getColor(R.color.resultLow), PorterDuff.Mode.SRC_IN);
            }

            // Shown only for results flagged as recalculable; otherwise it is removed from the
            // layout.
            holder.recalculateButton.setVisibility(results.get(position).can_recalculate ? View.VISIBLE : View.GONE);

            holder.recalculateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the creation timestamp of the result at this row, and the listener
                    // decides what to recalculate.
                    listener.onRecalculate(results.get(position).challenge_created_on);
                }
            });
        }



        holder.challengeCreatedOn = results.get(position).challenge_created_on;

        // The creation timestamp is read as milliseconds since the epoch, which is what the Date
        // constructor expects.
        Date createdOn = new Date(results.get(position).challenge_created_on);

        // Formats as a two-digit day, an abbreviated English month and a two-digit year. Pinning
        // the English locale keeps month names the same on every device.
        holder.dateText.setText(new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(createdOn));
        // The full English weekday name, upper-cased for display.
        holder.dayText.setText(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(createdOn).toUpperCase());
    }



    @Override
    public int getItemCount() {
        // There is one row per result, so an empty list shows no rows.
        return results.size();
    }

}
