/*
 * Lists medications for search; tapping a row opens a CustomMedDialog, and its save result is
 * forwarded to the registered MedicationListener. loadMedications fetches the list from
 * MedicationRepository, hands it to a MedicationFilter that is built on first use, and re-runs any
 * current search text. Bind and count read the medications field, which setMedications replaces.
 * The no-argument constructor leaves both activity and list unset.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.CustomMedDialog;
import app.database.DatabaseHelper;
import app.database.MedicationRepository;
import app.medsearch.MedicationFilter;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Medication;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class MedicationSearchAdapter extends RecyclerView.Adapter<MedicationSearchAdapter.SearchHolder> {
   private List<Medication> medications;
   private MedicationFilter filter;
   private MainActivity activity;
   private MedicationListener listener;
   private DatabaseHelper dataSource;

   public MedicationSearchAdapter() {
   }

   /**
    * With loadNow false the list stays null until loadMedications or setMedications runs, and
    * getItemCount fails before then.
    */
   public MedicationSearchAdapter(MainActivity activity, boolean loadNow) {
      this();
      Intrinsics.checkNotNullParameter(activity, "activity");
      this.dataSource = activity.getDatabaseHelper();
      this.activity = activity;
      if (loadNow) {
         loadMedications();
      }
   }

   /**
    * Row click handler: opens a dialog labelled with the trade name and keyed by med_created_on.
    * The save callback reads the adapter's listener when the save happens, not when the dialog
    * opens, so a listener set in between still gets the saved medication and its existing flag.
    * With no listener set, the result is dropped.
    */
   private static final void showDetails(Medication med, final MedicationSearchAdapter adapter, View v) {
      Intrinsics.checkNotNullParameter(med, "$med");
      Intrinsics.checkNotNullParameter(adapter, "this$0");

      CustomMedDialog.SaveListener saveListener = new CustomMedDialog.SaveListener() {
         public void onSaved(Medication med, boolean existing) {
            Intrinsics.checkNotNullParameter(med, "med");
            MedicationListener current = getListener(adapter);
            if (current != null) {
               current.onSelected(med, existing);
            }

         }
      };
      CustomMedDialog alert = CustomMedDialog.Factory.newInstanceWithLabel(med.getTrade_name(), med.getMed_created_on());
      alert.setSaveListener(saveListener);
      AppUtils.showDialog(adapter.activity, alert);
   }

   /**
    * Built on first use from the medications list as it is at that moment; later calls return the
    * same instance, so new data must reach it through setItems, as loadMedications does.
    */
   public final Filter getFilter() {
      if (this.filter == null) {
         this.filter = new MedicationFilter(this.medications, this);
      }

      return this.filter;
   }

   public void onBindViewHolder(SearchHolder holder, int position) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      List<Medication> medicationList = this.medications;
      Intrinsics.checkNotNull(medicationList);
      final Medication med = medicationList.get(position);
      holder.getNameView().setText(med.getTrade_name());
      holder.getDescriptionView().setText(med.getDescription());
      // Visibility is set on every bind, so a recycled row shows or hides its description
      // according to the current medication.
      if (Intrinsics.areEqual(med.getDescription(), "")) {
         holder.getDescriptionView().setVisibility(View.GONE);
      } else {
         holder.getDescriptionView().setVisibility(View.VISIBLE);
      }

      // The listener captures this row's med, so each rebind replaces it with the medication now
      // at this position.
      holder.getRowContainer().setOnClickListener(new View.OnClickListener() {
         public final void onClick(View v) {
            showDetails(med, MedicationSearchAdapter.this, v);
         }
      });
   }

   public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      View item_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_medication_search, parent, false);
      Intrinsics.checkNotNullExpressionValue(item_view, "itemView");
      return new SearchHolder(item_view);
   }

   /**
    * Counts every medication with no cap, and fails if no list has been set.
    */
   public int getItemCount() {
      List<Medication> medicationList = this.medications;
      Intrinsics.checkNotNull(medicationList);
      return medicationList.size();
   }

   public final void loadMedications() {
      List<Medication> input = new MedicationRepository().getDistinctMedications();
      // getFilter runs before medications is assigned, so on the first load the filter is built
      // with the previous, possibly null, list and then receives the new one through setItems.
      MedicationFilter medicationFilter = (MedicationFilter)this.getFilter();
      Intrinsics.checkNotNull(medicationFilter);
      medicationFilter.setItems(input);
      this.medications = input;
      // Re-apply the current search text to the fresh list
      if (medicationFilter.getFilterText() != null) {
         medicationFilter.filter(medicationFilter.getFilterText());
      }
   }

   /**
    * Static accessor the save callback in showDetails uses to reach the private listener field.
    */
   public static final MedicationListener getListener(MedicationSearchAdapter adapter) {
      return adapter.listener;
   }

   public final void setListener(MedicationListener listener) {
      Intrinsics.checkNotNullParameter(listener, "listener");
      this.listener = listener;
   }

   /**
    * Swaps the list read by bind and count without notifying the RecyclerView, and leaves the
    * filter's own item list unchanged.
    */
   public final void setMedications(List<Medication> medications) {
      Intrinsics.checkNotNullParameter(medications, "a");
      this.medications = medications;
   }

   /**
    * Caches the name, description and clickable row views, each found once per inflated row.
    */
   public static final class SearchHolder extends RecyclerView.ViewHolder {
      private RelativeLayout rowContainer;
      private TextView nameView;
      private TextView descriptionView;

      public final TextView getDescriptionView() {
         return this.descriptionView;
      }

      public final TextView getNameView() {
         return this.nameView;
      }

      public final RelativeLayout getRowContainer() {
         return this.rowContainer;
      }

      public SearchHolder(View itemView) {
         super(itemView);
         Intrinsics.checkNotNullParameter(itemView, "itemView");

         View view = itemView.findViewById(R.id.med_label);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.med_label)");
         this.nameView = (TextView)view;
         view = itemView.findViewById(R.id.med_sublabel);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.med_sublabel)");
         this.descriptionView = (TextView)view;
         view = itemView.findViewById(R.id.medication_row_container);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.\u2026medication_row_container)");
         this.rowContainer = (RelativeLayout)view;
      }
   }

   /**
    * Receives a medication saved from the details dialog along with the existing flag the dialog
    * reports.
    */
   public interface MedicationListener {
      void onSelected(Medication med, boolean existing);
   }
}
