/*
 * Asks whether to take the tutorial or skip it. Both choices write the same progress-reset
 * preferences, finish the current activity and start MainActivity without animation; starting the
 * tutorial also stores 2 under the open-requested-fragment key first.
 */
package app.dialogs;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.fragments.ResourceMappings;

public class SkipTutorialDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded because getDialog returns null when the fragment is not shown as a dialog.
        if (getDialog()!= null && getDialog().getWindow()!= null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Inflate the fragment
        View rootView = inflater.inflate(R.layout.dialog_skip_tutorial, container, false);

        Button okButton = rootView.findViewById(R.id.ok_button);
        Button tutorialButton = rootView.findViewById(R.id.tutorial_button);

        Drawable background = getResources().getDrawable(R.drawable.button_border);
        tutorialButton.setBackground(background);

        tutorialButton.setOnClickListener(this::onStartTutorialClicked);
        okButton.setOnClickListener(this::onSkipClicked);

        return rootView;
    }

    private void onStartTutorialClicked(View v){

        // Each line opens its own editor and applies it; apply changes the in-memory values at
        // once, so the MainActivity started below reads them even before the disk writes finish.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("open requested fragment", 2).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("User progress", -1).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("6wp walkthrough steps", -1).apply();
        // The key is the string form of ResourceMappings.DISABLED, not a literal.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), false).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("tutorial flow boolean", false).apply();

        // Finishing first removes the current activity from the back stack, so back navigation
        // from the new MainActivity does not return to it.
        getActivity().finish();


        Intent backHome = new Intent(getContext(), MainActivity.class);
        backHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        dismiss();
        startActivity(backHome);
    }

    private void onSkipClicked(View v){

        // Same reset as the tutorial path, except that the open-requested-fragment key keeps
        // whatever value it held before.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("User progress", -1).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("6wp walkthrough steps", -1).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), false).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("tutorial flow boolean", false).apply();

        getActivity().finish();


        Intent backHome = new Intent(getContext(), MainActivity.class);
        backHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        dismiss();
        startActivity(backHome);

    }

}
