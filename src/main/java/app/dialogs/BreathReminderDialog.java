/*
 * Lets the user choose how hourly breath reminders after meals are handled: always on, never, or
 * ask each time. onCreateView derives the starting choice from two default shared preferences,
 * shows it with checkmarks, and routes taps on three hit areas through onOptionClicked, which
 * updates selectedOption and redraws. Only the OK button writes the choice back, through
 * saveAndDismiss, as a boolean and a rejection count.
 */
package app.dialogs;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

public class BreathReminderDialog extends DialogFragment {

    /**
     * The three choices; each maps to one pair of stored values in saveAndDismiss.
     */
    enum Option { AlwaysSet, NeverSet, AlwaysAsk }

    /**
     * The current choice; overwritten from preferences in onCreateView before the first redraw.
     */
    Option selectedOption = Option.AlwaysAsk;

    /**
     * Each option has a tappable hit area and a separate image that shows its check state.
     */
    View alwaysSetHitbox;
    ImageView alwaysSetCheckbox;
    View neverSetHitbox;
    ImageView neverSetCheckbox;
    View alwaysAskHitbox;
    ImageView alwaysAskCheckbox;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the fragment
        View rootView = inflater.inflate(R.layout.dialog_manage_breath_reminder, container, false);

        alwaysSetHitbox = rootView.findViewById(R.id.always_set_hitbox);
        alwaysSetCheckbox = rootView.findViewById(R.id.always_set_checkbox);
        neverSetHitbox = rootView.findViewById(R.id.never_set_hitbox);
        neverSetCheckbox = rootView.findViewById(R.id.never_set_checkbox);
        alwaysAskHitbox = rootView.findViewById(R.id.always_ask_hitbox);
        alwaysAskCheckbox = rootView.findViewById(R.id.always_ask_checkbox);



        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int rejCount = prefs.getInt("hourly breath reminders rejection count", 0);
        // A rejection count of 3 or more wins over the boolean: with count 5 and the boolean true
        // the dialog still opens on NeverSet. Below 3, the boolean alone picks AlwaysSet or
        // AlwaysAsk.
        if (rejCount >=3) {
            selectedOption = Option.NeverSet;
        }
        else{
            boolean enabled = prefs.getBoolean("show hourly breath reminders after meals", false);
            if (enabled) selectedOption = Option.AlwaysSet;
            else selectedOption = Option.AlwaysAsk;
        }

        // Needs the checkbox views found above and an attached activity, since the drawables are
        // loaded through getActivity.
        updateCheckmarks();

        View.OnClickListener listener = v -> onOptionClicked(v);
        alwaysSetHitbox.setOnClickListener(listener);
        // Tags 1, 2 and 3 are what onOptionClicked switches on; changing a tag here means changing
        // its case there.
        alwaysSetHitbox.setTag(1);
        neverSetHitbox.setOnClickListener(listener);
        neverSetHitbox.setTag(2);
        alwaysAskHitbox.setOnClickListener(listener);
        alwaysAskHitbox.setTag(3);

        rootView.findViewById(R.id.btn_OK).setOnClickListener(v -> saveAndDismiss(prefs, v) );


        return rootView;
    }


    private void onOptionClicked(View v){
        int tag = (int) v.getTag();
        // An unknown tag leaves the choice as it was but still redraws; a view without an Integer
        // tag fails the cast.
        switch(tag){
            case 1:
                selectedOption = Option.AlwaysSet;
                break;
            case 2:
                selectedOption = Option.NeverSet;
                break;
            case 3:
                selectedOption = Option.AlwaysAsk;
                break;
        }
        updateCheckmarks();
    }

    void updateCheckmarks(){
        // Each call loads the drawables again; an image gets the checked one only when its option
        // equals selectedOption, so exactly one shows as checked.
        Drawable checked = getActivity().getResources().getDrawable(R.drawable.ic_check_checked);
        Drawable unchecked = getActivity().getResources().getDrawable(R.drawable.ic_check);

        alwaysSetCheckbox.setImageDrawable(selectedOption == Option.AlwaysSet ? checked : unchecked);
        neverSetCheckbox.setImageDrawable(selectedOption == Option.NeverSet ? checked : unchecked);
        alwaysAskCheckbox.setImageDrawable(selectedOption == Option.AlwaysAsk ? checked : unchecked);
    }

    private void saveAndDismiss(SharedPreferences prefs, View v){
        SharedPreferences.Editor edit = prefs.edit();

        // NeverSet stores count 3, the threshold onCreateView tests with >= 3, so reopening shows
        // NeverSet again; the other two choices reset the count to 0 and differ only in the
        // boolean.
        switch(selectedOption){
            case NeverSet:
                edit.putBoolean("show hourly breath reminders after meals",false).putInt("hourly breath reminders rejection count", 3);
                break;
            case AlwaysSet:
                edit.putBoolean("show hourly breath reminders after meals", true).putInt("hourly breath reminders rejection count", 0);
                break;
            case AlwaysAsk:
                edit.putBoolean("show hourly breath reminders after meals",false).putInt("hourly breath reminders rejection count", 0);
        }

        // apply writes to disk asynchronously, so the dialog closes without waiting for the write.
        edit.apply();
        
        dismiss();
    }
}
