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
    public static final Companion Companion = new Companion();
    private View rootView;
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

    private static final void onLightClicked(ThemeChangeDialog themeDialog, View view) {
        AppSettings.setUserPref(25, "f");
        themeDialog.prefs.edit().putInt("Color theme. Dark/Light mode.", R.color.colorPrimaryLight).apply();
        themeDialog.prefs.edit().putBoolean("system theme", false).apply();
        AnalyticsLogger.logEvent("light_theme_selected");
        AppCompatDelegate.setDefaultNightMode(1);
        themeDialog.dismiss();
    }

    private static final void onDarkClicked(ThemeChangeDialog themeDialog, View view) {
        AppSettings.setUserPref(25, "t");
        themeDialog.prefs.edit().putInt("Color theme. Dark/Light mode.", R.color.colorPrimaryNight).apply();
        themeDialog.prefs.edit().putBoolean("system theme", false).apply();
        AnalyticsLogger.logEvent("dark_theme_selected");
        AppCompatDelegate.setDefaultNightMode(2);
        themeDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Companion companion = Companion;
        Dialog dialog = getDialog();
        Resources resources = getResources();
        companion.applyWindowStyle(dialog, resources);
        View inflate = layoutInflater.inflate(R.layout.dialog_theme_change, viewGroup, false);
        this.rootView = inflate;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        this.prefs = defaultSharedPreferences;
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        TextView textView = (TextView) view.findViewById(R.id.btn_light);
        TextView textView2 = (TextView) view.findViewById(R.id.btn_dark);
        textView.setOnClickListener(this.lightClickListener);
        textView2.setOnClickListener(this.darkClickListener);
    }

    public static final class Companion {
        private Companion() {
        }

        public final ThemeChangeDialog getCreate() {
            return new ThemeChangeDialog();
        }

        public final void applyWindowStyle(Dialog dialog, Resources resources) {
            Window window = dialog.getWindow();
            window.requestFeature(1);
            Window window2 = dialog.getWindow();
            window2.setBackgroundDrawable(ResourcesCompat.getDrawable(resources, R.drawable.rounded_transparent_background, null));
        }
    }
}
