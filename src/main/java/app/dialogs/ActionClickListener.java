package app.dialogs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.Utils.DropDown;
import app.database.MedicationRepository;

/**
 * Holds the views and data from one medication dialog, so a click can forward them all to
 * CustomMedDialog's click handler along with the clicked view.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final AppCompatButton button;
    public final CheckBox checkBox;
    public final ConstraintLayout contentLayout;
    public final DropDown dropDown;
    public final ConstraintLayout headerLayout;
    public final RecyclerView recyclerView;

    /**
     * Passed first to the static handler in place of an instance receiver.
     */
    public final CustomMedDialog handler;
    public final MedicationRepository mealData;
    public final TextView titleView;


    public ActionClickListener(CustomMedDialog handler, AppCompatButton button,
                               DropDown dropDown, CheckBox checkBox, ConstraintLayout headerLayout,
                               ConstraintLayout contentLayout, RecyclerView recyclerView,
                               TextView titleView, MedicationRepository mealData) {
        this.handler = handler;
        this.button = button;
        this.dropDown = dropDown;
        this.checkBox = checkBox;
        this.headerLayout = headerLayout;
        this.contentLayout = contentLayout;
        this.recyclerView = recyclerView;
        this.titleView = titleView;
        this.mealData = mealData;
    }


    /**
     * Forwards the click to the medication dialog's own click handler, with the views in the same order.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        new CustomMedDialog.ActionClickListener(
                this.handler,
                this.button,
                this.dropDown,
                this.checkBox,
                this.headerLayout,
                this.contentLayout,
                this.recyclerView,
                this.titleView,
                this.mealData
        ).onClick(view);
    }
}
