/*
 * Shows the current user's medication logs for one day in a RecyclerView, earliest first. The
 * constructor loads the logs between the start and end of the day containing dayMillis from
 * MedicationRepository. It copies them and sorts the copy by consumed time through
 * MedConsumedOnAccessor. Each row reuses the meal group layout. Binding a row fills its time and
 * the medication's trade name, which is looked up in the repository on every bind.
 */
package app.database;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.DataTypes.Medication;
import com.prirovo.pressdemo.DataTypes.MedsLog;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;

import kotlin.reflect.KProperty1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MedicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final MedicationRepository medRepo;
    private final List<MedsLog> logs;
    private final int userId;

    /**
     * Holds the three TextViews of the reused meal-group layout, found once for each inflated
     * view.
     */
    public final class MedsViewHolder extends RecyclerView.ViewHolder {
        private TextView timeView;

        private TextView titleView;
        private TextView tagView;

        public MedsViewHolder(View itemView) {
            super(itemView);
            this.timeView = (TextView) itemView.findViewById(R.id.tv_meal_time);
            this.titleView = (TextView) itemView.findViewById(R.id.tv_meal_title);
            this.tagView = (TextView) itemView.findViewById(R.id.tv_meal_tag);
        }

        public final TextView getTitleView() {
            return this.titleView;
        }

        public final TextView getTagView() {
            return this.tagView;
        }

        public final TextView getTimeView() {
            return this.timeView;
        }
    }

    public MedicationAdapter(final long dayMillis) {

        this.userId = AppSettings.getUserId();
        MedicationRepository medicationRepository = new MedicationRepository();
        this.medRepo = medicationRepository;

        List<MedsLog> medsLogsBetween = medicationRepository.getMedsLogsBetween(userId, AppUtils.startOfDay(dayMillis), AppUtils.endOfDay(dayMillis));
        // Sorting this copy leaves the list returned by the repository unchanged.
        ArrayList<MedsLog> sortedLogs = new ArrayList<>(medsLogsBetween);
        this.logs = sortedLogs;
        // The comparator reads the consumed time through the property reference. Collections.sort
        // is stable, so logs with equal times keep their loaded order.
        KProperty1 consumedOnKey = MedConsumedOnAccessor.INSTANCE;
        // Sort the logs by consumption time, earliest first
        Collections.sort(sortedLogs, Comparator.comparingLong(log -> keyOf(consumedOnKey, log)));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        MedsViewHolder medsViewHolder = (MedsViewHolder) viewHolder;
        MedsLog medsLog = logs.get(i);

        // These positional accessors of MedsLog are used here as the medication id and the
        // consumed time in epoch milliseconds.
        long medicationId = medsLog.component2();
        long consumedOn = medsLog.component4();

        String formattedTime = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(consumedOn));
        // A repository lookup runs for every row that is bound.
        Medication medicationById = this.medRepo.getMedication(medicationId);
        medsViewHolder.getTimeView().setText(formattedTime);
        medsViewHolder.getTitleView().setText(medicationById.getTrade_name());
        medsViewHolder.getTagView().setVisibility(View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The meal group layout is inflated, which is why the holder looks up the tv_meal_* ids.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_breath_explanation_meal_group,
                viewGroup, false);
        return new MedsViewHolder(itemView);
    }

    private static final long keyOf(KProperty1 keySelector, MedsLog log) {
        // invoke runs the reference's get, which returns a Long, and the Number cast unboxes it.
        return ((Number) keySelector.invoke(log)).longValue();
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }
}
