/*
 * Shows a list of string options and highlights the selected row through its background tint;
 * tapping a row selects it and redraws every row. setOptions must run before the list is shown. A
 * selection of -1 is replaced by the middle index when the first row view is created, and
 * getSelectedPosition reports the current choice.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class OptionListAdapter extends RecyclerView.Adapter<OptionListAdapter.OptionHolder> {
  /**
   * -1 marks that no option has been chosen yet.
   */
  private final int noSelection = -1;
  private int selectedPosition = noSelection;
  private List<String> optionList;

  public OptionListAdapter() {
  }

  private static final void selectOption(OptionListAdapter adapter, int position, View v) {
    Intrinsics.checkNotNullParameter(adapter, "this$0");
    adapter.selectedPosition = position;
    // Rebinding every row lets the previously highlighted row lose its tint while the new one
    // gains it.
    adapter.notifyDataSetChanged();
  }

  public void onBindViewHolder(final OptionHolder holder, final int position) {
    Intrinsics.checkNotNullParameter(holder, "holder");
    String option = optionList.get(position);
    holder.getLabel().setText(option);
    holder.getRowContainer().setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        selectOption(OptionListAdapter.this, position, v);
      }
    });
    // Both branches set a tint because a recycled row may still carry the other colour.
    if (this.selectedPosition == position) {
      holder.getRowContainer().setBackgroundTintList(
          CustomApplication.getAppContext().getResources().getColorStateList(R.color.backgroundSecondary, null));
    } else {
      holder.getRowContainer().setBackgroundTintList(
          CustomApplication.getAppContext().getResources().getColorStateList(R.color.backgroundPrimary, null));
    }

  }

  public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Intrinsics.checkNotNullParameter(parent, "parent");
    View item_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_list, parent, false);
    // Default to the middle option when nothing was preselected
    if (this.selectedPosition == noSelection) {
      // Integer division picks the middle: 5 options give index 2, 4 give 2, 1 gives 0. Doing this
      // in onCreateViewHolder puts the default in place before the first bind.
      this.selectedPosition = optionList.size() / 2;
    }

    Intrinsics.checkNotNullExpressionValue(item_view, "itemView");
    return new OptionHolder(item_view);
  }

  /**
   * Pass -1 to let the first onCreateViewHolder choose the middle option; any other value is used
   * as given.
   */
  public final void setOptions(List<String> options, int selectedPosition) {
    Intrinsics.checkNotNullParameter(options, "optionList");
    this.optionList = options;
    this.selectedPosition = selectedPosition;
  }

  public int getItemCount() {
    return this.optionList.size();
  }

  /**
   * Still -1 if read after setOptions with -1 but before any row view is created.
   */
  public final int getSelectedPosition() {
    return this.selectedPosition;
  }

  /**
   * Caches the label and row container, each found once per inflated row.
   */
  public static final class OptionHolder extends RecyclerView.ViewHolder {
    private final ConstraintLayout rowContainer;
    private TextView label;

    public final ConstraintLayout getRowContainer() {
      return this.rowContainer;
    }

    public final TextView getLabel() {
      return this.label;
    }

    public OptionHolder(View itemView) {
      super(itemView);
      Intrinsics.checkNotNullParameter(itemView, "itemView");
      View view = itemView.findViewById(R.id.list_text);
      Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.list_text)");
      this.label = (TextView)view;
      view = itemView.findViewById(R.id.list_constraintLayout);
      Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.list_constraintLayout)");
      this.rowContainer = (ConstraintLayout)view;
    }
  }
}
