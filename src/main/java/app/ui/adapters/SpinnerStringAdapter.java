/*
 * Feeds a list of strings to an adapter-backed widget, inflating one item layout per row and
 * writing the string at that position into it when the row's root view is a TextView.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirovo.pressdemo.R;

import java.util.List;

public class SpinnerStringAdapter extends BaseAdapter {
    private final List<String> items;

    public SpinnerStringAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the end return null instead of throwing, and getView then leaves the row
        // text unchanged. Negative positions still reach List.get.
        if (i >= items.size()) {
            return null;
        }
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the position rather than the string.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // A view passed in for reuse is kept as it is; the item layout is inflated only when none
        // is given.
        if (view == null) {
            view = inflater.inflate(R.layout.item_spinner, viewGroup, false);
        }

        if (view instanceof TextView) {
            Object o = getItem(i);

            if (o != null) {
                ((TextView)view).setText(o.toString());
            }
        }
        return view;
    }
}
