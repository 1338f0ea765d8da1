/*
 * RecyclerView adapter that shows itemCount checkbox images: positions below checkedCount get the
 * full_checkbox image, and the rest get back the image their layout started with. setCounts only
 * stores both counts and calls no notify method, so rows already on screen keep their images until
 * the adapter is refreshed.
 */
package app.ui.symptoms;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.R;

/**
 * Shows itemCount checkbox images, of which the first checkedCount positions are set to full.
 */
public final class CheckboxAdapter extends RecyclerView.Adapter<CheckboxAdapter.CheckboxViewHolder> {
    public static final class CheckboxViewHolder extends RecyclerView.ViewHolder {
        private ImageView checkbox;

        private final Drawable emptyImage;

        public CheckboxViewHolder(View itemView) {
            super(itemView);
            this.checkbox = (ImageView) itemView.findViewById(R.id.checkbox_imageview);
            // The layout's starting drawable is kept for each holder so that a recycled holder
            // that showed a full box can be put back to empty when bound at a higher position.
            this.emptyImage = this.checkbox.getDrawable();
        }

        public final ImageView getCheckbox() {
            return this.checkbox;
        }
    }

    private int checkedCount;

    private int animatedCount;

    private int itemCount;

    /**
     * Example: after setCounts(5, 2), positions 0 and 1 bind as full and 2 to 4 as empty; a
     * checkedCount of zero or below leaves every box empty.
     */
    @Override
    public void onBindViewHolder(CheckboxViewHolder holder, int position) {
        // fill the checkboxes at positions below checkedCount, restore the rest
        if (position < this.checkedCount) {
            holder.getCheckbox().setImageResource(R.drawable.full_checkbox);
            this.animatedCount++;
        } else {
            holder.getCheckbox().setImageDrawable(holder.emptyImage);
        }
    }

    @Override
    public CheckboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_checkbox, parent, false);
        return new CheckboxViewHolder(item_view);
    }

    public final void setCounts(int itemCount, int checkedCount) {
        this.itemCount = itemCount;
        this.checkedCount = checkedCount;
    }

    @Override
    public int getItemCount() {
        return this.itemCount;
    }
}
