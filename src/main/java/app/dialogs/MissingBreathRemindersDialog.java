/*
 * Lists the meals passed to newInstance as tappable rows and lets the user tick any of them. On OK
 * it schedules breath follow-up reminders for each ticked meal, notifies the listener and
 * dismisses. The selection lives in selectedMeals, keyed by each meal's consumed_on. The adapter
 * reads it on every bind, so reused rows show the right tick. With a null or empty meal map the
 * list is hidden, a no-meals message is shown and OK only closes. The meals and the listener are
 * stored as plain fields by newInstance, not as arguments, so they exist only in the instance that
 * newInstance built.
 */
package app.dialogs;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.BreathLogRepo;
import app.database.NotificationAdapter;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MissingBreathRemindersDialog extends DialogFragment {
    private LinkedHashMap<Long, MealLog> meals  = null;
    /**
     * Keyed by consumed_on, so meals sharing that value collapse into one entry and get one
     * schedule. Insertion order follows the order the rows were ticked.
     */
    private final LinkedHashMap<Long, MealLog> selectedMeals = new LinkedHashMap<>();
    /**
     * Held weakly, so the dialog does not keep the listener reachable.
     */
    private WeakReference<RemindersListener> listenerRef;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        View v = inflater.inflate(R.layout.dialog_set_missing_breath_reminders, container, false);
        AppCompatButton btn_ok = v.findViewById(R.id.btn_OK);
        RecyclerView rv = v.findViewById(R.id.missing_meal_container);
        // The adapter copies the meal values once, in the map's iteration order.
        rv.setAdapter(new MealAdapter(meals));
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

//        setup on click listeners
        if (meals == null || (meals != null && meals.size() == 0)) {
            rv.setVisibility(View.GONE);
            v.findViewById(R.id.no_meals_found_text).setVisibility(View.VISIBLE);
            // With nothing to choose, OK acts as a close button.
            btn_ok.setOnClickListener(view -> onCancelClick(view));
        } else {
            btn_ok.setOnClickListener(view -> onConfirmClick(view));
        }
        return v;
    }


    private void onConfirmClick(View __) {
        // schedule follow-ups for each selected meal
        NotificationAdapter adp = new NotificationAdapter();
        long now = System.currentTimeMillis();
        BreathLogRepo repo = new BreathLogRepo();
        // Every selected meal gets the same follow-up count: the number of the current user's logs
        // from the start of today up to now.
        int followUps = repo.getTestsBetween(AppSettings.getUserId(), AppUtils.startOfDay(now), now).size();
        // With no ticked meals, nothing is scheduled, but the listener is still told and the
        // dialog closes.
        for (MealLog meal : selectedMeals.values()) {
            adp.scheduleBreathFollowUps(meal.consumed_on, followUps);
        }
        listenerRef.get().onRemindersUpdated();
        dismiss();
    }


    private void onCancelClick(View __) {
        dismiss();
    }

    private class MealAdapter extends RecyclerView.Adapter<MealAdapter.MealViewHolder> {
        @Override
        public void onBindViewHolder(@NonNull MealViewHolder holder, int position) {
            // The row's text is the meal label, looked up by the bound position.
            holder.nameView.setText(items.get(position).label);
            holder.checked = selectedMeals.containsKey(items.get(position).consumed_on);
            Resources res = MissingBreathRemindersDialog.this.getResources();
            holder.checkbox.setImageDrawable(ResourcesCompat.getDrawable(res, holder.checked ? R.drawable.ic_check_checked : R.drawable.ic_check, null));
            // position is captured when the row is bound. holder.checked belongs to the view
            // holder, so it is reset from the selection on each bind.
            holder.hitbox.setOnClickListener(view -> onItemToggled(holder, position, view));
        }

        /**
         * Flips the holder's flag, swaps the icon and adds or removes the meal under the same
         * consumed_on key that bind checks. The row and the map therefore stay in step.
         */
        private void onItemToggled(MealViewHolder holder, int position, View __) {
            holder.checked = !holder.checked;
            Resources res = MissingBreathRemindersDialog.this.getResources();
            //Setting the image
            Drawable unchecked = ResourcesCompat.getDrawable(res, R.drawable.ic_check, null);
            Drawable checked = ResourcesCompat.getDrawable(res, R.drawable.ic_check_checked, null);
            holder.checkbox.setImageDrawable(holder.checked ? checked : unchecked);
//            record meal entry as selected if it is not selected before
            if (holder.checked) {
                selectedMeals.put(items.get(position).consumed_on, items.get(position));
            } else {
                selectedMeals.remove(items.get(position).consumed_on);
            }
        }

        /**
         * A null map leaves the list empty, so getItemCount returns 0.
         */
        public MealAdapter(LinkedHashMap<Long, MealLog> meals) {
            if (meals != null) {
                items.addAll(meals.values());
            }
        }
        @NonNull
        @Override
        public MealViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view =  layoutInflater.inflate(R.layout.item_in_missing_breath_reminders, parent, false);
            return new MealViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private final List<MealLog> items = new ArrayList<>();
        /**
         * Holds one row's views and its tick flag. The flag starts false and bind overwrites it
         * from selectedMeals.
         */
        class MealViewHolder extends RecyclerView.ViewHolder {
            LinearLayout hitbox;
            TextView nameView;
            ImageView checkbox;
            boolean checked;
            public MealViewHolder(@NonNull View itemView) {
                super(itemView);
                hitbox = itemView.findViewById(R.id.meal_hitbox);
                nameView = itemView.findViewById(R.id.meal_name);
                checkbox = itemView.findViewById(R.id.meal_checkbox);
                checked = false;
            }
        }
    }

    /**
     * Meals and listener are set on the new instance directly; the map is used as given, not
     * copied.
     */
    public static MissingBreathRemindersDialog newInstance(RemindersListener listener, LinkedHashMap<Long, MealLog> meals) {
        MissingBreathRemindersDialog dialog = new MissingBreathRemindersDialog();
        dialog.meals = meals;
        dialog.listenerRef = new WeakReference<>(listener);
        return dialog;
    }

    /**
     * Called after the follow-ups for the selected meals are scheduled, just before the dialog
     * dismisses.
     */
    public interface RemindersListener {
        public void onRemindersUpdated();
    }
}
