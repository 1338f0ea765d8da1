/*
 * Binds one row per ChallengeResult of a single challenge and wires two actions on each row. The
 * recalculate button hands the result's challenge_created_on to the RecalculateListener. The chart
 * button loads that challenge's test times from BreathLogRepo and opens SugarChartFragment through
 * MainActivity. Patient mode is read once at construction and hides the score, both gas rises and
 * the recalculate button.
 */
package app.challenge;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.database.BreathLogRepo;
import app.fragments.ResultsFragment;
import app.fragments.SugarChartFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The detailed view of one challenge's results: per result its date, score, the H2 and CH4 rises,
 * a button that opens the result's breath chart and, where allowed, the recalculate button.
 */
public class ChallengeResultDetailAdapter extends RecyclerView.Adapter<ChallengeResultDetailAdapter.DetailViewHolder> {
    private final List<ChallengeResult> results;
    private final String challengeLabel;
    private final AppCompatActivity activity;
    private final ResultsFragment.RecalculateListener listener;
    /**
     * Read once in the constructor, so a later mode change reaches only adapters created
     * afterwards.
     */
    private final boolean patientMode;

    public ChallengeResultDetailAdapter(List<ChallengeResult> results, String challengeLabel, AppCompatActivity activity,
                                        ResultsFragment.RecalculateListener listener) {
        this.results = results;
        this.challengeLabel = challengeLabel;
        this.activity = activity;
        this.listener = listener;
        this.patientMode = AppSettings.isPatientMode();
    }

    @NonNull
    @Override
    public DetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_challenge_result_detail, parent, false);
        return new DetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DetailViewHolder holder, int position) {
        ChallengeResult result = results.get(position);
        // The English locale fixes the day and month names, and the pattern gives weekday,
        // two-digit day, short month name and two-digit year.
        holder.dateText.setText(new SimpleDateFormat("EEEE dd MMM yy", Locale.ENGLISH).format(new Date(result.challenge_created_on)));
        // Patient mode shows no numbers, as in the plain result list.
        holder.scoreText.setVisibility(patientMode ? View.GONE : View.VISIBLE);
        holder.h2Text.setVisibility(patientMode ? View.GONE : View.VISIBLE);
        holder.ch4Text.setVisibility(patientMode ? View.GONE : View.VISIBLE);
        // The stored result is divided by ten and printed with one decimal in English number
        // format.
        holder.scoreText.setText(String.format(Locale.ENGLISH, "%.1f", result.result / 10));
        // The rises are rounded to whole ppm.
        holder.h2Text.setText(String.format(Locale.ENGLISH, "H2 rise: %.0f ppm", result.rise_h2_ppm));
        holder.ch4Text.setText(String.format(Locale.ENGLISH, "CH4 rise: %.0f ppm", result.rise_ch4_ppm));
        holder.recalculateButton.setVisibility(!patientMode && result.can_recalculate ? View.VISIBLE : View.GONE);
        // The listener is given only the challenge's creation time, not the result object.
        holder.recalculateButton.setOnClickListener(v -> listener.onRecalculate(result.challenge_created_on));
        // Listeners are set on every bind, replacing those left from the result that the recycled
        // holder showed before.
        holder.chartButton.setOnClickListener(v -> openChart(result));
    }

    /**
     * Opens the breath curve of the result's challenge, spanning the minutes its tests took.
     */
    private void openChart(ChallengeResult result) {
        BreathLogRepo repo = new BreathLogRepo();
        // Fetches this user's tests of the challenge by its creation time, then the times of those
        // tests in minutes.
        List<Float> minutes = repo.fetchTestTimes(repo.fetchTests(AppSettings.getUserId(), result.challenge_created_on));
        // The last listed time, rounded to whole minutes, becomes the chart's span, so times 0, 30
        // and 90.4 give 90. With no tests the span is 0.
        int totalTime = minutes.isEmpty() ? 0 : Math.round(minutes.get(minutes.size() - 1));
        SugarChartFragment chart = SugarChartFragment.newInstance(challengeLabel, result.challenge_created_on, totalTime, false);
        ((MainActivity) activity).showFragment(chart, "SugarChartFragment", true);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class DetailViewHolder extends RecyclerView.ViewHolder {
        final TextView dateText;
        final TextView scoreText;
        final TextView h2Text;
        final TextView ch4Text;
        final Button chartButton;
        final Button recalculateButton;

        DetailViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.result_detail_date);
            scoreText = itemView.findViewById(R.id.result_detail_score);
            h2Text = itemView.findViewById(R.id.result_detail_h2_rise);
            ch4Text = itemView.findViewById(R.id.result_detail_ch4_rise);
            chartButton = itemView.findViewById(R.id.result_detail_chart_button);
            recalculateButton = itemView.findViewById(R.id.result_detail_recalculate_button);
        }
    }
}
