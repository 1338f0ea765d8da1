/*
 * Lets the user pick one country name from a scrolling list and reports the pick. newInstance
 * keeps the list in a field and in the arguments, and onCreateView reloads it from the arguments
 * when the field is empty. The list is handed to an inner adapter that inflates one row per name.
 * Tapping a row stores the name in selectedCountry, calls the listener registered through
 * setListener if there is one, and dismisses the dialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class CountryListDialog extends DialogFragment {
    /**
     * Holds the last name tapped; it stays null until a row is tapped.
     */
    public String selectedCountry;

    /**
     * Set by newInstance and also kept in the arguments, from which a recreated dialog reads it.
     */
    private ArrayList<String> countries = null;

    public static CountryListDialog newInstance(ArrayList<String> countries) {
        CountryListDialog result = new CountryListDialog();
        result.countries = countries;
        Bundle args = new Bundle();
        args.putStringArrayList("countries", countries);
        result.setArguments(args);
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both checks guard the window calls, because getDialog returns null when the fragment is
        // not shown as a dialog.
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
                getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        View view = inflater.inflate(R.layout.dialog_country_list, container, false);

        RecyclerView countryContainer = view.findViewById(R.id.country_container);
        if (countries == null && getArguments() != null) {
            countries = getArguments().getStringArrayList("countries");
        }
        // The adapter uses this list as is, so it must be non-null here; getItemCount calls size
        // on it.
        countryContainer.setAdapter(new CountryAdapter(countries));
        countryContainer.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    private class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

        /**
         * This is the same list the dialog holds, and row positions index straight into it.
         */
        private final ArrayList<String> countries;

        public CountryAdapter(ArrayList<String> countries) {
            this.countries = countries;
        }

        @NonNull
        @Override
        public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_in_country_list, parent, false);
            return new CountryViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return countries.size();
        }

        private void onCountryClicked(int position, View view) {
            // Writes the outer dialog's field, so the chosen name stays readable on the fragment
            // after it closes.
            selectedCountry = countries.get(position);
            // Listener is null unless setListener was called, as after the system recreates the
            // dialog; the tap then only closes it.
            if (listener != null) listener.onCountrySelected(selectedCountry);
            dismiss();
        }

        @Override
        public void onBindViewHolder(@NonNull @NotNull CountryViewHolder holder, int position) {
            holder.nameText.setText(countries.get(position));
            // The tap target is the whole row hitbox, not only the name text.
            holder.hitbox.setOnClickListener((View v) -> { this.onCountryClicked(position, v); });
        }

        class CountryViewHolder extends RecyclerView.ViewHolder {

            LinearLayout hitbox;
            TextView nameText;

            boolean selected;

            public CountryViewHolder(@NonNull View countryView) {
                super(countryView);

                hitbox = countryView.findViewById(R.id.country_hitbox);
                nameText = countryView.findViewById(R.id.country_name);

                selected = false;
            }
        }
    }
    
    /**
     * A later call replaces any earlier listener.
     */
    public void setListener(CountrySelectionListener listener) {
        this.listener = listener;
    }

    private CountrySelectionListener listener = null;


    public interface CountrySelectionListener {
        void onCountrySelected(String selectedCountry);
    }
}
