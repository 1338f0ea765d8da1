/*
 * Shows up to ten medications as rows with a log checkbox and a notification toggle, and collects
 * the medications the user checks into logged_items, which getLoggedItems returns. setData
 * supplies the medications and regimens, and setSelectedMedication can mark one medication. Both
 * must run before the first holder is created, because onCreateViewHolder seeds logged_items from
 * the selection and getItemCount dereferences the list. Clicks on a label or checkbox add or
 * remove that row's medication in logged_items and may switch on its notification toggle. Clicks
 * on the toggle open a CustomMedDialog for the medication and the regimen matched to it by
 * med_created_on.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.CustomMedDialog;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.MedRegimen;
import com.prirovo.pressdemo.DataTypes.Medication;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class MedicationAdapter extends RecyclerView.Adapter<MedicationAdapter.MedicationHolder> {
   private List<Medication> medications;
   private List<MedRegimen> regimens;
   /**
    * Medication shown checked on every bind whatever logged_items holds; when preselected is also
    * set, its notification toggle is forced on as well.
    */
   private Medication selectedMedication;
   private boolean preselected;
   /**
    * Null until the first onCreateViewHolder builds it; getLoggedItems and the click handlers
    * throw an uninitialized-property exception if they reach it before then.
    */
   private List<Medication> logged_items;
   private final MainActivity activity;

   public MedicationAdapter(MainActivity activity) {
      super();
      Intrinsics.checkNotNullParameter(activity, "activity");

      this.activity = activity;
   }

   /**
    * Label click handler: it flips the checkbox itself, because a click on the label text does not
    * toggle the box, and then applies the same logging as syncMedication. Checking appends med to
    * logged_items and turns the toggle on when a regimen with the same med_created_on has
    * reg_ended_on exactly 0. Unchecking removes the first occurrence of med and leaves the toggle
    * as it is.
    */
   private static final void toggleMedication(CheckBox checkBox, MedicationAdapter adapter, Medication med, MedicationHolder holder, AppCompatCheckBox notification_clickable, View view) {
      Intrinsics.checkNotNullParameter(checkBox, "$checkBox");
      Intrinsics.checkNotNullParameter(adapter, "this$0");
      Intrinsics.checkNotNullParameter(med, "$med");
      Intrinsics.checkNotNullParameter(holder, "$holder");
      Intrinsics.checkNotNullParameter(notification_clickable, "$notification_clickable");
      // XOR with true negates the current state, so an unchecked box becomes checked before the
      // branch below reads it.
      checkBox.setChecked(checkBox.isChecked() ^ true);
      if (checkBox.isChecked()) {
         List<Medication> loggedItems = adapter.logged_items;
         if (loggedItems == null) {
            Intrinsics.throwUninitializedPropertyAccessException("logged_items");
            loggedItems = null;
         }

         loggedItems.add(med);
         // Once a medication is checked, its notification toggle is shown.
         holder.getNotificationBox().setVisibility(View.VISIBLE);
         List<MedRegimen> regimens = adapter.regimens;
         Intrinsics.checkNotNull(regimens);

         // An active regimen (not ended) turns the notification on
         for (MedRegimen regimen : regimens) {
            if (med.getMed_created_on() == regimen.getMed_created_on()) {
               Long regEndedOn = regimen.getReg_ended_on();
               // Only a reg_ended_on of exactly 0 counts: 0 sets the toggle, while null or 5 skip
               // that regimen.
               if (regEndedOn == null || regEndedOn.longValue() != 0L) {
                  continue;
               }

               notification_clickable.setChecked(true);
            }
         }
      } else {
         List<Medication> loggedItems = adapter.logged_items;
         if (loggedItems == null) {
            Intrinsics.throwUninitializedPropertyAccessException("logged_items");
            loggedItems = null;
         }

         loggedItems.remove(med);
      }
   }

   /**
    * Checkbox click handler: the framework has already flipped the box before this runs, so it
    * only reads the new state and updates logged_items and the toggle as toggleMedication does
    * after its own flip.
    */
   private static final void syncMedication(CheckBox checkBox, MedicationAdapter adapter, Medication med, MedicationHolder holder, AppCompatCheckBox notification_clickable, View view) {
      Intrinsics.checkNotNullParameter(checkBox, "$checkBox");
      Intrinsics.checkNotNullParameter(adapter, "this$0");
      Intrinsics.checkNotNullParameter(med, "$med");
      Intrinsics.checkNotNullParameter(holder, "$holder");
      Intrinsics.checkNotNullParameter(notification_clickable, "$notification_clickable");
      if (checkBox.isChecked()) {
         List<Medication> loggedItems = adapter.logged_items;
         if (loggedItems == null) {
            Intrinsics.throwUninitializedPropertyAccessException("logged_items");
            loggedItems = null;
         }

         loggedItems.add(med);
         holder.getNotificationBox().setVisibility(View.VISIBLE);
         List<MedRegimen> regimens = adapter.regimens;
         Intrinsics.checkNotNull(regimens);

         for (MedRegimen regimen : regimens) {
            if (med.getMed_created_on() == regimen.getMed_created_on()) {
               Long regEndedOn = regimen.getReg_ended_on();
               if (regEndedOn == null || regEndedOn.longValue() != 0L) {
                  continue;
               }

               notification_clickable.setChecked(true);
            }
         }
      } else {
         List<Medication> loggedItems = adapter.logged_items;
         if (loggedItems == null) {
            Intrinsics.throwUninitializedPropertyAccessException("logged_items");
            loggedItems = null;
         }

         loggedItems.remove(med);
      }
   }

   /**
    * Notification toggle click handler; the click has already flipped the toggle when this runs.
    * It finds the regimen for med, passes both to a fresh CustomMedDialog and wires the dialog's
    * delete action to turn the toggle off. If the toggle now reads checked, the dialog is shown
    * non-cancelable. If it reads unchecked, the toggle is set checked again and the dialog opens
    * with setExisting(true).
    */
   private static final void onNotificationClicked(MedicationAdapter adapter, Medication med, final AppCompatCheckBox notification_clickable, View view) {
      Intrinsics.checkNotNullParameter(adapter, "this$0");
      Intrinsics.checkNotNullParameter(med, "$med");
      Intrinsics.checkNotNullParameter(notification_clickable, "$notification_clickable");

      final CustomMedDialog dialog = CustomMedDialog.Factory.create();
      List<MedRegimen> regimens = adapter.regimens;
      Intrinsics.checkNotNull(regimens);

      MedRegimen regimen = null;
      // There is no break, so when several regimens share med_created_on the last one in the list
      // is used; regimen stays null when none match.
      for (MedRegimen candidate : regimens) {
         if (med.getMed_created_on() == candidate.getMed_created_on()) {
            regimen = candidate;
         }
      }

      dialog.setDeleteListener(new CustomMedDialog.DeleteListener() {
         public void onDeleted() {
            notification_clickable.setChecked(false);
         }
      });
      dialog.setMedication(med, regimen);
      if (notification_clickable.isChecked()) {
         dialog.setCancelable(false);
         AppUtils.showDialog(adapter.activity, dialog);
      } else {
         notification_clickable.setChecked(true);
         dialog.setExisting(true);
         AppUtils.showDialog(adapter.activity, dialog);
      }

   }

   /**
    * Binds one row: texts first, then click handlers that capture this row's med and views, then
    * the toggle and checkbox states. Later steps override earlier ones: the toggle is reset, set
    * on for an active regimen, then forced on for a preselected selection.
    */
   public void onBindViewHolder(final MedicationHolder holder, int position) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      List<Medication> medicationList = this.medications;
      Intrinsics.checkNotNull(medicationList);
      final Medication med = medicationList.get(position);
      final CheckBox checkBox = holder.getCheckBox();
      final AppCompatCheckBox notification_clickable = holder.getNotificationBox();
      holder.getLabel().setText(med.getTrade_name());
      holder.getSublabel().setText(med.getDescription());
      // A recycled row shows the sublabel again when there is a description.
      if (med.getDescription().equals("")) {
         holder.getSublabel().setVisibility(View.GONE);
      } else {
         holder.getSublabel().setVisibility(View.VISIBLE);
      }

      holder.getLabel().setOnClickListener(new View.OnClickListener() {
         public final void onClick(View v) {
            toggleMedication(checkBox, MedicationAdapter.this, med, holder, notification_clickable, v);
         }
      });
      checkBox.setOnClickListener(new View.OnClickListener() {
         public final void onClick(View v) {
            syncMedication(checkBox, MedicationAdapter.this, med, holder, notification_clickable, v);
         }
      });
      // Unlike the click handlers, this lookup tolerates a null regimen list and stops at the
      // first match.
      List<MedRegimen> regimenList = this.regimens;
      MedRegimen regimen = null;
      if (regimenList != null) {
         for (MedRegimen candidate : regimenList) {
            if (candidate.getMed_created_on() == med.getMed_created_on()) {
               regimen = candidate;
               break;
            }
         }
      }

      // Reset first because the holder may be recycled from a row whose toggle was on; only a
      // matched regimen with reg_ended_on exactly 0 turns it back on.
      notification_clickable.setChecked(false);
      if (regimen != null) {
         Long regEndedOn = regimen.getReg_ended_on();
         if (regEndedOn != null && regEndedOn.longValue() == 0L) {
            notification_clickable.setChecked(true);
         }
      }

      notification_clickable.setOnClickListener(new View.OnClickListener() {
         public final void onClick(View v) {
            onNotificationClicked(MedicationAdapter.this, med, notification_clickable, v);
         }
      });
      // Other rows take their checked state from logged_items, so a check made by a click persists
      // when the row scrolls away and is bound again.
      if (Intrinsics.areEqual(med, this.selectedMedication)) {
         checkBox.setChecked(true);
         if (this.preselected) {
            notification_clickable.setChecked(true);
         }
      } else {
         checkBox.setChecked(this.logged_items.contains(med));
      }

   }

   public MedicationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      // logged_items is built on the first holder creation, seeded with the preselected
      // medication.
      if (this.logged_items == null) {
         this.logged_items = new ArrayList<>();
         if (this.selectedMedication != null) {
            List<Medication> loggedItems = this.logged_items;
            Medication selected = this.selectedMedication;
            Intrinsics.checkNotNull(selected);
            loggedItems.add(selected);
         }
      }

      // Inflated without attaching to parent, since RecyclerView attaches item views itself.
      View item_view = inflater.inflate(R.layout.item_medication_previously_logged, parent, false);
      Intrinsics.checkNotNullExpressionValue(item_view, "item_view");
      return new MedicationHolder(item_view);
   }

   /**
    * Caps the list at ten rows: with 25 medications only positions 0 to 9 are bound, and with 3
    * all 3 are. setData must have run first, or the null check fails.
    */
   public int getItemCount() {
      List<Medication> medicationList = this.medications;
      Intrinsics.checkNotNull(medicationList);
      return Math.min(medicationList.size(), 10);
   }

   /**
    * Returns the adapter's own list rather than a copy, so later clicks keep changing what the
    * caller holds.
    */
   public final List<Medication> getLoggedItems() {
      List<Medication> loggedItems = this.logged_items;
      if (loggedItems == null) {
         Intrinsics.throwUninitializedPropertyAccessException("logged_items");
         loggedItems = null;
      }

      return loggedItems;
   }

   /**
    * Must run before the first onCreateViewHolder for the medication to be seeded into
    * logged_items; a later call only changes how its row is drawn.
    */
   public final void setSelectedMedication(Medication med_selected, boolean preselected) {
      Intrinsics.checkNotNullParameter(med_selected, "med_selected");
      this.selectedMedication = med_selected;
      this.preselected = preselected;
   }

   /**
    * Stores both lists by reference and sends no change notification; bind, count and the click
    * handlers read them on each call.
    */
   public final void setData(List<Medication> medication, List<MedRegimen> med_regimens) {
      Intrinsics.checkNotNullParameter(medication, "medication");
      Intrinsics.checkNotNullParameter(med_regimens, "med_regimens");
      this.medications = medication;
      this.regimens = med_regimens;
   }

   /**
    * Caches the row's views, each found by ID once per inflated row, so binds do not search the
    * layout again; each lookup is checked non-null, so a layout missing one of these IDs fails
    * when the holder is created.
    */
   public static final class MedicationHolder extends RecyclerView.ViewHolder {
      private LinearLayout rowContainer;
      private TextView label;
      private TextView sublabel;
      private CheckBox checkBox;
      private AppCompatCheckBox notificationBox;

      public final CheckBox getCheckBox() {
         return this.checkBox;
      }

      public final AppCompatCheckBox getNotificationBox() {
         return this.notificationBox;
      }

      public final TextView getSublabel() {
         return this.sublabel;
      }

      public final TextView getLabel() {
         return this.label;
      }

      public MedicationHolder(View itemView) {
         super(itemView);
         Intrinsics.checkNotNullParameter(itemView, "itemView");

         View view = itemView.findViewById(R.id.med_label);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.med_label)");
         this.label = (TextView)view;
         view = itemView.findViewById(R.id.med_checkbox);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.med_checkbox)");
         this.checkBox = (CheckBox)view;
         view = itemView.findViewById(R.id.med_sublabel);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.med_sublabel)");
         this.sublabel = (TextView)view;
         view = itemView.findViewById(R.id.iv_med_notification);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.iv_med_notification)");
         this.notificationBox = (AppCompatCheckBox)view;
         view = itemView.findViewById(R.id.medication_row_container);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.\u2026medication_row_container)");
         this.rowContainer = (LinearLayout)view;
      }
   }
}
