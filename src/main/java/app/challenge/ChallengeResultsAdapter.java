/*
 * Shows one row per challenge, each with a title and a nested list of that challenge's results.
 * The results arrive already grouped in a sorted map. Binding takes the map key at the row's
 * position, finds the challenge through the creation timestamp of its first result, and fills the
 * nested list with a ChallengeResultListAdapter. Tapping the row swaps the nested adapter between
 * that list and a ChallengeResultDetailAdapter, which switches the arrow icon between down and up.
 */
package app.challenge;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import com.prirovo.pressdemo.R;

import app.charts.AnalyticsLogger;
import app.database.ChallengeAdapter;
import app.database.DatabaseHelper;
import app.fragments.ResultsFragment;

import java.util.List;
import java.util.SortedMap;

public class ChallengeResultsAdapter extends RecyclerView.Adapter<ChallengeResultsAdapter.ChallengeResultViewHolder>{
    private final DatabaseHelper prefs;
    /**
     * Row positions follow this map's sorted key order, and each value holds the results of one
     * challenge.
     */
    private final SortedMap<String, List<ChallengeResult>> resultsByChallenge;
    private final ResultsFragment.RecalculateListener expandListener;

    private final AppCompatActivity activity;

    public ChallengeResultsAdapter(AppCompatActivity activity, SortedMap<String, List<ChallengeResult>> resultsByChallenge,
                                   ResultsFragment.RecalculateListener expandListener){
        this.activity = activity;
        this.prefs = AppSettings.getDatabaseHelper();
        this.resultsByChallenge = resultsByChallenge;
        this.expandListener = expandListener;
    }

    @NonNull
    @Override
    public ChallengeResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_in_challenge_results, parent, false);
        return new ChallengeResultViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ChallengeResultViewHolder holder, int position) {
        // The keys are copied into an array so that a row position can be turned into the key with
        // the same index in sorted order.
        Object[] keys = resultsByChallenge.keySet().toArray();
        List<ChallengeResult> results = resultsByChallenge.get((String)keys[position]);

        // Relies on each list having at least one result, because an empty list would fail here.
        // All results in a list are taken to share the first one's challenge.
        Challenge challenge = new ChallengeAdapter().getChallenge(results.get(0).challenge_created_on);
        // When no challenge matches, the row gets no title, nested list or click handler from this
        // bind.
        if(challenge == null){
            Log.e("FM", "Could not find challenge created on " + results.get(0).challenge_created_on);
            return;
        }
        // The lambda captures this bind's results, keys and position, so a tap toggles the
        // challenge that was bound here.
        holder.layout.setOnClickListener(v -> toggleResults(holder, results, keys, position, v));
        holder.titleText.setText(challenge.label);
        // Every bind resets the row to the collapsed list with a down arrow, whatever state the
        // row was in before it was recycled.
        holder.resultsRecycler.setAdapter(new ChallengeResultListAdapter(results, expandListener));
        holder.resultsRecycler.setLayoutManager(new LinearLayoutManager(activity));
        holder.arrowButton.setImageResource(R.drawable.ic_arrow_down);
    }
 
    // Switches the nested list between the plain result list and the detailed view.
    private void toggleResults(ChallengeResultViewHolder holder, List<ChallengeResult> results, Object[] keys, int position, View v) {
        // The tap is logged before the state changes, so it is recorded in both directions.
        AnalyticsLogger.logEvent("pressed_challenge_result");
        // The current adapter's type serves as the expanded flag, so the adapter needs no separate
        // state. The list adapter means collapsed and anything else means expanded.
        if (holder.resultsRecycler.getAdapter() instanceof ChallengeResultListAdapter) {
            // The detail adapter also receives the challenge's map key and the activity.
            holder.resultsRecycler.setAdapter(new ChallengeResultDetailAdapter(results, (String) keys[position], activity, expandListener));
            holder.arrowButton.setImageResource(R.drawable.ic_arrow_up);
        } else {
            holder.arrowButton.setImageResource(R.drawable.ic_arrow_down);
            holder.resultsRecycler.setAdapter(new ChallengeResultListAdapter(results, expandListener));
        }
    }

    @Override
    public int getItemCount() {
        // One row per challenge key; the number of results per challenge does not affect the row
        // count.
        return resultsByChallenge.size();
    }

    public static class ChallengeResultViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout layout;
        public TextView titleText;
        public RecyclerView resultsRecycler;
        public ImageButton arrowButton;

        public ChallengeResultViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.challenge_result_layout);
            titleText = itemView.findViewById(R.id.challenge_result_title);
            resultsRecycler = itemView.findViewById(R.id.challenge_result_rv);
            arrowButton = itemView.findViewById(R.id.challenge_result_arrow);
        }
    }
}
