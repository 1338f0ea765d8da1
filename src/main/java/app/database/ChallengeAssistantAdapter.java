package app.database;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.List;

import app.fragments.SugarChartFragment;

/**
 * The challenge assistant in the challenge chart: messages about the tests still to take. Tapping
 * a message hides the assistant and shows the chart again without it.
 */
public class ChallengeAssistantAdapter extends RecyclerView.Adapter<ChallengeAssistantAdapter.MessageHolder> {

    /** Implemented by the activity that shows the challenge chart. */
    public interface OnChallengeUpdatedListener {
        void openSugarChart(SugarChartFragment fragment);

        void removeSugarChart();

        void dismissDialog();
    }

    private final Context context;
    private final SugarChartFragment chart;
    private final OnChallengeUpdatedListener listener;
    private final List<String> messages = new ArrayList<>();

    /**
     * @param remainingTests tests still to take in the challenge
     * @param fullView       all messages, rather than only the first
     */
    public ChallengeAssistantAdapter(Context context, String challengeLabel, int remainingTests, SugarChartFragment chart,
                                     int userId, OnChallengeUpdatedListener listener, boolean fullView) {
        this.context = context;
        this.chart = chart;
        this.listener = listener;
        // The count is clamped so a negative remainder reads as 0 tests. This first message is
        // always added, so the list never has fewer than one row.
        messages.add(context.getString(R.string.challenge_assistant_tests_remaining, Math.max(0, remainingTests), challengeLabel));
        if (fullView) {
            messages.add(context.getString(R.string.challenge_assistant_keep_going));
        }
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_digestive_assistant_body, parent, false);
        return new MessageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        holder.text.setText(messages.get(position));
        // Every message row gets the same handler, so tapping any of them dismisses the whole
        // assistant.
        holder.itemView.setOnClickListener(v -> dismiss());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /** The chart hides the assistant the next time it is drawn. */
    private void dismiss() {
        // The flag is stored before the chart is removed and reopened, so the redraw below sees
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("challenge assistant dismiss", false).apply();
        // The chart is removed before it is opened again. With a null chart the assistant is only
        // removed and nothing is shown in its place.
        listener.removeSugarChart();
        if (chart != null) {
            listener.openSugarChart(chart);
        }
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView text;

        MessageHolder(View view) {
            super(view);
            text = view.findViewById(R.id.digestive_assistant_paragraph);
        }
    }
}
