/*
 * Lets the user switch the app between light and dark theme. onCreateView styles the window,
 * inflates the layout and loads the default shared preferences; onViewCreated wires two buttons to
 * listeners that forward to static handlers. Each handler records the choice in AppSettings and in
 * preferences, clears the system-theme flag, logs an analytics event, applies the night mode
 * app-wide through AppCompatDelegate and dismisses.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.R;

import app.charts.AnalyticsLogger;

public final class ThemeChangeDialog extends DialogFragment {
    /**
     * Static holder for a factory and the window styling used by onCreateView.
     */
    public static final Companion Companion = new Companion();
    private View rootView;
    /**
     * Set in onCreateView; the click handlers read it, so they rely on the view having been
     * created first.
     */
    private SharedPreferences prefs;

    private final View.OnClickListener lightClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ThemeChangeDialog.onLightClicked(ThemeChangeDialog.this, view);
        }
    };
    private final View.OnClickListener darkClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ThemeChangeDialog.onDarkClicked(ThemeChangeDialog.this, view);
        }
    };

    /**
     * The static handlers take the dialog explicitly and reach its prefs through it.
     */
    private static final void onLightClicked(ThemeChangeDialog themeDialog, View view) {
        AppSettings.setUserPref(25, "f");
        // The stored value is the resource id of colorPrimaryLight, not a color value.
        themeDialog.prefs.edit().putInt("Color theme. Dark/Light mode.", R.color.colorPrimaryLight).apply();
        themeDialog.prefs.edit().putBoolean("system theme", false).apply();
        AnalyticsLogger.logEvent("light_theme_selected");
        // setDefaultNightMode applies to the whole app, and AppCompat recreates started activities
        // when the mode changes.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        themeDialog.dismiss();
    }

    private static final void onDarkClicked(ThemeChangeDialog themeDialog, View view) {
        AppSettings.setUserPref(25, "t");
        themeDialog.prefs.edit().putInt("Color theme. Dark/Light mode.", R.color.colorPrimaryNight).apply();
        themeDialog.prefs.edit().putBoolean("system theme", false).apply();
        AnalyticsLogger.logEvent("dark_theme_selected");
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        themeDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Runs before inflation because window features must be requested before content is added.
        Companion.applyWindowStyle(getDialog(), getResources());
        View inflate = layoutInflater.inflate(R.layout.dialog_theme_change, viewGroup, false);
        this.rootView = inflate;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        TextView lightButton = (TextView) view.findViewById(R.id.btn_light);
        TextView darkButton = (TextView) view.findViewById(R.id.btn_dark);
        lightButton.setOnClickListener(this.lightClickListener);
        darkButton.setOnClickListener(this.darkClickListener);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns a new dialog each time it is read.
         */
        public final ThemeChangeDialog getCreate() {
            return new ThemeChangeDialog();
        }

        public final void applyWindowStyle(Dialog dialog, Resources resources) {
            Window window = dialog.getWindow();
            // Removing the title and setting a rounded transparent background leaves the layout's
            // own shape visible.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(resources, R.drawable.rounded_transparent_background, null));
        }
    }
}
