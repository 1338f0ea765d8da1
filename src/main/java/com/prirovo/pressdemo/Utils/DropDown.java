/*
 * A text view that acts as a drop-down list. Each click builds a new popup from the current
 * options and shows it below the view. Picking a row sets the text to that option, stores its
 * index as the view's tag, notifies the optional callback and closes the popup. Options and filter
 * style are read only when the popup is built, so changes to them apply from the next click.
 */
package com.prirovo.pressdemo.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatTextView;

import com.prirovo.pressdemo.R;

import java.util.ArrayList;

public class DropDown extends androidx.appcompat.widget.AppCompatTextView implements View.OnClickListener {
    /**
     * -1 means no filter style. Any other value is used as the row layout resource and switches
     * the popup to the grey background.
     */
    private int filterStyle = -1;
    private ArrayList<String> options = new ArrayList<>();
    private DropDown.OptionSelectedListener callback = null;

    public DropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindClick();
    }

    private void onItemClicked(PopupWindow popup, AdapterView<?> parent, View view, int position, long id) {
        this.setText(options.get(position));
        // The tag holds the chosen index, so callers can read the current selection back from the
        // view.
        this.setTag(position);
        if (callback != null) {
            callback.onOptionSelected(position, options.get(position));
        }
        popup.dismiss();
    }

    private PopupWindow buildPopup(Context context) {
        PopupWindow popup = new PopupWindow(context);
        // The width is read at click time, so the popup matches the view's laid-out width.
        popup.setWidth(this.getWidth());

        ArrayAdapter<String> adapter;

        if (filterStyle != -1) {
            adapter = new ArrayAdapter<String>(context, filterStyle, options);
            popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropdown_menu_item_background_grey));
        } else {
            adapter = new ArrayAdapter<>(context, R.layout.item_drop_down, options);
            popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropdown_menu_item_background));
        }

        ListView lv = new ListView(context);
        lv.setAdapter(adapter);

        // The lambda captures this popup so the click handler can dismiss the same window it came
        // from.
        lv.setOnItemClickListener((parent, view, position, id) -> onItemClicked(popup, parent, view, position, id));

        // Focusable popup with wrap-content height
        popup.setFocusable(true);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        // Set popup window's content
        popup.setContentView(lv);
        return popup;
    }

    @Override
    public void onClick(View view) {
        // Only clicks on this view open the list.
        if (view == this) {
            final PopupWindow popup = buildPopup(view.getContext());
            popup.showAsDropDown(view, 0, 0);
        }
    }

    private void bindClick() {
        this.setOnClickListener(this);
    }

    public void setCallback(OptionSelectedListener callback) {
        this.callback = callback;
    }

    public void setFilterStyle(Integer style) { this.filterStyle = style; }

    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }

    public interface OptionSelectedListener {
        void onOptionSelected(int pos, String text);
    }
}
