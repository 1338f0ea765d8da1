/*
 * Lists meal logs as rows of time and name. setMealLogs copies the given logs into the adapter's
 * own list and redraws every row; binding formats consumed_on and, when a log has no label, looks
 * up its meal by created_on and uid.
 */
package app.zalmera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.database.MealDao;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Meal;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The meals logged on the day the programme sheet shows: the time each was eaten and its name.
 */
public class MealLogAdapter extends RecyclerView.Adapter<MealLogAdapter.MealLogViewHolder> {

    private final List<MealLog> mealLogs = new ArrayList<>();

    public void setMealLogs(List<MealLog> mealLogs) {
        // The logs are copied, so later changes to the caller's list show only after another
        // setMealLogs call.
        this.mealLogs.clear();
        this.mealLogs.addAll(mealLogs);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MealLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sheet_meal_log, parent, false);
        return new MealLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MealLogViewHolder holder, int position) {
        MealLog log = mealLogs.get(position);
        holder.time.setText(AppUtils.formatTime(log.consumed_on));
        String label = log.label;
        if (label == null) {
            // A log names its meal only through the meal it was made from.
            Meal meal = new MealDao().getMealByCreatedOn(log.created_on, log.uid);
            // Uses an empty name when no meal matches; rows are reused, so every bind must set the
            // text.
            label = meal != null ? meal.label : "";
        }
        holder.label.setText(label);
    }

    @Override
    public int getItemCount() {
        return mealLogs.size();
    }

    /**
     * Holds the two text views found once per inflated row, so binding does not search the layout
     * again.
     */
    static class MealLogViewHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView label;

        MealLogViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.tv_sheet_meal_time);
            label = view.findViewById(R.id.tv_sheet_meal_label);
        }
    }
}
