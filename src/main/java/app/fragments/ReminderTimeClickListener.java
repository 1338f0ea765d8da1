/*
 * Stores everything the preferences screen's wake-up time picker needs and, on each click, passes
 * it on together with the clicked view. The target field and answer are fixed when the listener is
 * built.
 */
package app.fragments;

import android.view.View;
import android.widget.EditText;

import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.MainActivity;

/**
 * Opens the wake-up time picker of the preferences screen for the field it is set on.
 */
public class ReminderTimeClickListener implements View.OnClickListener {
    private final PreferencesTabFragment fragment;
    private final MainActivity activity;
    private final boolean isBackup;
    private final Answer answer;
    private final EditText editText;
    private final boolean is24Hour;

    public ReminderTimeClickListener(PreferencesTabFragment fragment, MainActivity activity, boolean isBackup,
                                     Answer answer, EditText editText, boolean is24Hour) {
        this.fragment = fragment;
        this.activity = activity;
        this.isBackup = isBackup;
        this.answer = answer;
        this.editText = editText;
        this.is24Hour = is24Hour;
    }

    @Override
    public void onClick(View v) {
        // Every click opens a new picker with the same stored answer, field and 24-hour setting.
        PreferencesTabFragment.startWakeTimePicker(fragment, activity, isBackup, answer, editText, is24Hour, v);
    }
}
