/*
 * Shows the closing screen of one tutorial section, chosen by an OutroScreen name in the launching
 * intent, and routes the Next button onward. onCreate reads the screen type, binds the title,
 * subheading, icon and button views, and loads the default shared preferences. It then works out
 * whether the screen was reached inside the guided tutorial flow and stores the inverse in the
 * tutorialTabInitiated delegate. onResume calls updateView, which clears fragments, hides the
 * content views and refills them for the current screen. A click runs onNextClicked, which either
 * opens the next tutorial step or resets "User progress" to -1 and opens MainActivity.
 */
package com.prirovo.pressdemo.LogTutorials;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.ProgramOverview.ProgramFrameActivity;
import com.prirovo.pressdemo.R;

import app.fragments.ResourceMappings;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

/**
 * The view and preference fields start null and are assigned in onCreate. Each access checks for
 * null and throws UninitializedPropertyAccessException if it runs before they are bound.
 */
public final class TutorialOutroActivity extends AppCompatActivity {
    /**
     * Property reference for tutorialTabInitiated, passed to the delegate on every get and set.
     * Index 0 is the only entry, and the notNull delegate uses its name in the error it throws
     * when read before being set.
     */
    static final KProperty<?>[] delegatedProperties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(TutorialOutroActivity.class, "tutorialTabInitiated", "getTutorialTabInitiated()Z", 0))};
    public static final Companion Companion = new Companion(null);
    /**
     * Copied from the ARG_PLAN_SCREEN_STANDALONE extra in onCreate, and stays false when that
     * extra is absent.
     */
    private boolean standalone;
    private TextView titleTextView;
    private TextView subheadingTextView;
    private ImageView imageView;
    private Button nextButton;
    private SharedPreferences preferences;
    /**
     * Default screen when the intent has no ARG_TUTORIAL_SCREEN_TYPE extra or its value is null.
     * onCreate replaces it only when a name is present.
     */
    private OutroScreen outroScreen = OutroScreen.BreathLogOutro;
    /**
     * notNull delegate behind tutorialTabInitiated. Reading it before onCreate calls
     * setTutorialTabInitiated throws IllegalStateException, so onResume and clicks depend on
     * onCreate having run first.
     */
    private final ReadWriteProperty<Object, Boolean> tabInitiatedDelegate = Delegates.INSTANCE.notNull();
    /**
     * Built once per instance and attached to the button at the end of onCreate. It forwards to
     * the static onNextClicked with this activity as the explicit receiver.
     */
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            onNextClicked(TutorialOutroActivity.this, view);
        }
    };

    /**
     * A non-null title is set and made VISIBLE, and a null title makes the view GONE. The Unit
     * local only records which branch ran.
     */
    private final void showTitle(String title) {
        View view = null;
        Unit unit = null;
        if (title != null) {
            TextView textView = this.titleTextView;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorialTitleTextView");
                textView = null;
            }
            textView.setText(title);
            View view2 = this.titleTextView;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorialTitleTextView");
                view2 = null;
            }
            view2.setVisibility(View.VISIBLE);
            unit = Unit.INSTANCE;
        }
        // unit stays null only when title was null, so this branch is the null case.
        if (unit == null) {
            View view3 = this.titleTextView;
            if (view3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorialTitleTextView");
            } else {
                view = view3;
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every onResume. It first removes fragments and hides the title, subheading and icon,
     * and only then lets the switch show the views it fills, so nothing shown for an earlier
     * screen stays visible.
     */
    private final void updateView() {
        Log.d("TutorialOutroActivity", Intrinsics.stringPlus("updateView to ", this.outroScreen));
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "supportFragmentManager.beginTransaction()");
        // Each fragment removal is chained onto the same transaction, so a single commit below
        // removes them all. With no fragments, an empty transaction is committed.
        Iterator<Fragment> it = getSupportFragmentManager().getFragments().iterator();
        while (it.hasNext()) {
            FragmentTransaction afterRemove = fragmentTransaction.remove(it.next());
            Intrinsics.checkNotNullExpressionValue(afterRemove, "fragmentTransaction.remove(it)");
            fragmentTransaction = afterRemove;
        }
        // commit schedules the transaction instead of running it at once, so the fragments may
        // still be attached while the views below are updated.
        fragmentTransaction.commit();
        Resources resources = getResources();
        View view = this.titleTextView;
        View view2 = null;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tutorialTitleTextView");
            view = null;
        }
        view.setVisibility(View.GONE);
        View view3 = this.subheadingTextView;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tutorialSubheadingTextView");
            view3 = null;
        }
        view3.setVisibility(View.GONE);
        View view4 = this.imageView;
        if (view4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tutorialImageView");
        } else {
            view2 = view4;
        }
        view2.setVisibility(View.GONE);
        // All nine OutroScreen values have a case here. A constant added later would fall to
        // default and leave the title, subheading and icon hidden, with the button label
        // unchanged.
        switch (this.outroScreen) {
            case BreathLogOutro:
                showTitle(resources.getString(R.string.breath_tutorial_end_title));
                // The second argument hides the subheading when tutorialTabInitiated is true.
                // Outside the guided flow, this screen shows only the title, icon and button.
                setSubheading(resources.getString(R.string.breath_tutorial_end_subtitle), getTutorialTabInitiated());
                setIconResource(Integer.valueOf(R.drawable.gen_2_device));
                // setNextButton shows this label only in the guided flow. When
                // tutorialTabInitiated is true, the label becomes "Done" instead.
                setNextButton("Let's Go");
                return;
            case PoopLogOutro:
                showTitle(resources.getString(R.string.poop_tutorial_end_title));
                setSubheading(resources.getString(R.string.poop_tutorial_end_subtitle), getTutorialTabInitiated());
                setIconResource(Integer.valueOf(R.drawable.ic_poop));
                setNextButton("Done");
                return;
            case MealLogOutro:
                showTitle(resources.getString(R.string.meal_tutorial_end_title));
                setSubheading(resources.getString(R.string.meal_tutorial_end_subtitle), getTutorialTabInitiated());
                setIconResource(Integer.valueOf(R.drawable.ic_da_meal));
                setNextButton("Let's Go");
                return;
            case SymptomLogOutro:
                showTitle(resources.getString(R.string.symptom_tutorial_end_title));
                // Symptom passes false, so its subheading shows whatever the flag is. Stress does
                // the same below.
                setSubheading(resources.getString(R.string.symptom_tutorial_end_subtitle), false);
                setIconResource(Integer.valueOf(R.drawable.ic_symptom_goal));
                setNextButton("Done");
                return;
            case SleepLogOutro:
                showTitle(resources.getString(R.string.sleep_tutorial_end_title));
                setSubheading(resources.getString(R.string.sleep_tutorial_end_subtitle), getTutorialTabInitiated());
                setIconResource(Integer.valueOf(R.drawable.ic_da_sleep));
                setNextButton("Let's Go");
                return;
            case PhotoLoggingOutro:
                showTitle(resources.getString(R.string.photo_tutorial_end_title));
                setSubheading(resources.getString(R.string.photo_tutorial_end_subtitle), getTutorialTabInitiated());
                setIconResource(Integer.valueOf(R.drawable.ic_photo_camera));
                setNextButton("Let's Go");
                return;
            case SuggestedLogOutro:
                showTitle(resources.getString(R.string.suggested_meal_tutorial_end_title));
                setSubheading(resources.getString(R.string.suggested_meal_tutorial_end_subtitle), getTutorialTabInitiated());
                setIconResource(Integer.valueOf(R.drawable.ic_da_meal));
                setNextButton("Let's Go");
                return;
            case FoodSectionOutro:
                showTitle(resources.getString(R.string.food_tutorial_end_title));
                setSubheading(resources.getString(R.string.food_tutorial_end_subtitle), getTutorialTabInitiated());
                setIconResource(Integer.valueOf(R.drawable.ic_food));
                setNextButton("Done");
                return;
            case StressLogOutro:
                showTitle(resources.getString(R.string.stress_tutorial_end_title));
                setSubheading(resources.getString(R.string.stress_tutorial_end_subtitle), false);
                setIconResource(Integer.valueOf(R.drawable.ic_da_stress));
                setNextButton("Done");
                return;
            default:
                return;
        }
    }

    /**
     * In the guided flow, where tutorialTabInitiated is false, each screen opens the next step:
     * Meal leads to SymptomLogIntro, Symptom to Day1Complete, Sleep to PhotoLoggingIntro, Photo to
     * StressLogIntro, Stress to Day2Complete, Suggested to PoopLogIntro and Poop to Day3Complete.
     * Breath instead opens the program screen. Otherwise each screen writes -1 to "User progress"
     * and opens MainActivity.
     */
    private static final void onNextClicked(TutorialOutroActivity tutorialOutroActivity, View view) {
        Intrinsics.checkNotNullParameter(tutorialOutroActivity, "this$0");
        Log.d("TutorialOutroActivity", "button click 1");
        // This activity is never finished here, so any screen started below is pushed on top of
        // it.
        switch (tutorialOutroActivity.outroScreen) {
            case BreathLogOutro:
                // Breath is the only guided branch that leaves for ProgramFrameActivity rather
                // than TutorialIntroActivity. It opens the BaselineWhatIs screen, not standalone,
                // with the stage-change extra set, and it adds no NO_ANIMATION flag.
                if (!tutorialOutroActivity.getTutorialTabInitiated()) {
                    Intent intent = new Intent(tutorialOutroActivity, ProgramFrameActivity.class);
                    // Screen enums travel as their name() strings, both here and in the
                    // TutorialIntroActivity extras below.
                    intent.putExtra("ARG_PLAN_SCREEN_TYPE", ProgramFrameActivity.ProgramScreen.BaselineWhatIs.name());
                    intent.putExtra("ARG_PLAN_SCREEN_STANDALONE", false);
                    intent.putExtra("ARG_PLAN_STAGE_CHANGE", true);
                    tutorialOutroActivity.startActivity(intent);
                    return;
                }
                SharedPreferences sharedPreferences = tutorialOutroActivity.preferences;
                if (sharedPreferences == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences = null;
                }
                // apply updates the in-memory preferences at once and writes to disk later, so
                // MainActivity, started on the next line, can already read -1.
                sharedPreferences.edit().putInt("User progress", -1).apply();
                Intent intent2 = new Intent(tutorialOutroActivity, MainActivity.class);
                // NO_ANIMATION suppresses the window transition for this start. Every MainActivity
                // and TutorialIntroActivity start in this method uses it.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                tutorialOutroActivity.startActivity(intent2);
                return;
            case PoopLogOutro:
                if (!tutorialOutroActivity.getTutorialTabInitiated()) {
                    Intent intent3 = new Intent(tutorialOutroActivity, TutorialIntroActivity.class);
                    intent3.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.Day3Complete.name());
                    intent3.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    tutorialOutroActivity.startActivity(intent3);
                    return;
                }
                SharedPreferences sharedPreferences2 = tutorialOutroActivity.preferences;
                if (sharedPreferences2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences2 = null;
                }
                sharedPreferences2.edit().putInt("User progress", -1).apply();
                Intent intent4 = new Intent(tutorialOutroActivity, MainActivity.class);
                intent4.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                tutorialOutroActivity.startActivity(intent4);
                return;
            case MealLogOutro:
                if (!tutorialOutroActivity.getTutorialTabInitiated()) {
                    SharedPreferences sharedPreferences3 = tutorialOutroActivity.preferences;
                    if (sharedPreferences3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        sharedPreferences3 = null;
                    }
                    // Meal is the only guided branch that writes progress, storing 2 before
                    // opening SymptomLogIntro. All the other writes in this method store -1.
                    sharedPreferences3.edit().putInt("User progress", 2).apply();
                    Intent intent5 = new Intent(tutorialOutroActivity, TutorialIntroActivity.class);
                    intent5.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.SymptomLogIntro.name());
                    intent5.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    tutorialOutroActivity.startActivity(intent5);
                    return;
                }
                SharedPreferences sharedPreferences4 = tutorialOutroActivity.preferences;
                if (sharedPreferences4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences4 = null;
                }
                sharedPreferences4.edit().putInt("User progress", -1).apply();
                Intent intent6 = new Intent(tutorialOutroActivity, MainActivity.class);
                intent6.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                tutorialOutroActivity.startActivity(intent6);
                return;
            case SymptomLogOutro:
                if (!tutorialOutroActivity.getTutorialTabInitiated()) {
                    Intent intent7 = new Intent(tutorialOutroActivity, TutorialIntroActivity.class);
                    intent7.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.Day1Complete.name());
                    intent7.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    tutorialOutroActivity.startActivity(intent7);
                    return;
                }
                SharedPreferences sharedPreferences5 = tutorialOutroActivity.preferences;
                if (sharedPreferences5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences5 = null;
                }
                sharedPreferences5.edit().putInt("User progress", -1).apply();
                Intent intent8 = new Intent(tutorialOutroActivity, MainActivity.class);
                intent8.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                tutorialOutroActivity.startActivity(intent8);
                return;
            case SleepLogOutro:
                if (!tutorialOutroActivity.getTutorialTabInitiated()) {
                    Intent intent9 = new Intent(tutorialOutroActivity, TutorialIntroActivity.class);
                    intent9.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.PhotoLoggingIntro.name());
                    intent9.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    tutorialOutroActivity.startActivity(intent9);
                    return;
                }
                SharedPreferences sharedPreferences6 = tutorialOutroActivity.preferences;
                if (sharedPreferences6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences6 = null;
                }
                sharedPreferences6.edit().putInt("User progress", -1).apply();
                Intent intent10 = new Intent(tutorialOutroActivity, MainActivity.class);
                intent10.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                tutorialOutroActivity.startActivity(intent10);
                return;
            case PhotoLoggingOutro:
                if (!tutorialOutroActivity.getTutorialTabInitiated()) {
                    Intent intent11 = new Intent(tutorialOutroActivity, TutorialIntroActivity.class);
                    intent11.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.StressLogIntro.name());
                    intent11.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    tutorialOutroActivity.startActivity(intent11);
                    return;
                }
                SharedPreferences sharedPreferences7 = tutorialOutroActivity.preferences;
                if (sharedPreferences7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences7 = null;
                }
                sharedPreferences7.edit().putInt("User progress", -1).apply();
                Intent intent12 = new Intent(tutorialOutroActivity, MainActivity.class);
                intent12.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                tutorialOutroActivity.startActivity(intent12);
                return;
            case SuggestedLogOutro:
                if (!tutorialOutroActivity.getTutorialTabInitiated()) {
                    Intent intent13 = new Intent(tutorialOutroActivity, TutorialIntroActivity.class);
                    intent13.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.PoopLogIntro.name());
                    intent13.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    tutorialOutroActivity.startActivity(intent13);
                    return;
                }
                SharedPreferences sharedPreferences8 = tutorialOutroActivity.preferences;
                if (sharedPreferences8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences8 = null;
                }
                sharedPreferences8.edit().putInt("User progress", -1).apply();
                // Suggested is the only branch that also resets "6wp walkthrough steps" to -1. It
                // does so in a second edit and apply after the "User progress" write.
                SharedPreferences sharedPreferences9 = tutorialOutroActivity.preferences;
                if (sharedPreferences9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences9 = null;
                }
                sharedPreferences9.edit().putInt("6wp walkthrough steps", -1).apply();
                Intent intent14 = new Intent(tutorialOutroActivity, MainActivity.class);
                intent14.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                tutorialOutroActivity.startActivity(intent14);
                return;
            case FoodSectionOutro:
                // Food ignores the flag, so it always resets progress and opens MainActivity, even
                // in the guided flow.
                SharedPreferences sharedPreferences10 = tutorialOutroActivity.preferences;
                if (sharedPreferences10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences10 = null;
                }
                sharedPreferences10.edit().putInt("User progress", -1).apply();
                Intent intent15 = new Intent(tutorialOutroActivity, MainActivity.class);
                intent15.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                tutorialOutroActivity.startActivity(intent15);
                return;
            case StressLogOutro:
                if (!tutorialOutroActivity.getTutorialTabInitiated()) {
                    Intent intent16 = new Intent(tutorialOutroActivity, TutorialIntroActivity.class);
                    intent16.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.Day2Complete.name());
                    intent16.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    tutorialOutroActivity.startActivity(intent16);
                    return;
                }
                SharedPreferences sharedPreferences11 = tutorialOutroActivity.preferences;
                if (sharedPreferences11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    sharedPreferences11 = null;
                }
                sharedPreferences11.edit().putInt("User progress", -1).apply();
                Intent intent17 = new Intent(tutorialOutroActivity, MainActivity.class);
                intent17.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                tutorialOutroActivity.startActivity(intent17);
                return;
            default:
                return;
        }
    }

    /**
     * A non-null label makes the button VISIBLE, showing "Done" when tutorialTabInitiated is true
     * and the label otherwise. A null label makes it GONE. Every call in updateView passes a
     * non-null label, so the button always shows.
     */
    private final void setNextButton(String label) {
        View view = null;
        Unit unit = null;
        if (label != null) {
            TextView textView = this.nextButton;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("nextBtn");
                textView = null;
            }
            textView.setText(getTutorialTabInitiated() ? "Done" : label);
            View view2 = this.nextButton;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("nextBtn");
                view2 = null;
            }
            view2.setVisibility(View.VISIBLE);
            unit = Unit.INSTANCE;
        }
        if (unit == null) {
            View view3 = this.nextButton;
            if (view3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("nextBtn");
            } else {
                view = view3;
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A non-null resource id sets the drawable, tints it and makes the icon VISIBLE. A null id
     * makes it GONE. Every call in updateView passes an id.
     */
    private final void setIconResource(Integer num) {
        View view = null;
        Unit unit = null;
        if (num != null) {
            num.intValue();
            ImageView imageView = this.imageView;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorialImageView");
                imageView = null;
            }
            imageView.setImageResource(num.intValue());
            ImageView imageView2 = this.imageView;
            if (imageView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorialImageView");
                imageView2 = null;
            }
            // MULTIPLY combines each icon pixel with primaryColor, so the same drawables take the
            // theme colour. The filter stays on the ImageView for later images too.
            imageView2.setColorFilter(getResources().getColor(R.color.primaryColor), PorterDuff.Mode.MULTIPLY);
            ImageView imageView3 = this.imageView;
            if (imageView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorialImageView");
                imageView3 = null;
            }
            imageView3.setVisibility(View.VISIBLE);
            unit = Unit.INSTANCE;
        }
        if (unit == null) {
            ImageView imageView4 = this.imageView;
            if (imageView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorialImageView");
            } else {
                view = imageView4;
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the subheading text. A true hidden flag hides it even when text is given, and a null text
     * always hides it.
     */
    private final void setSubheading(String text, boolean hidden) {
        View view = null;
        Unit unit = null;
        if (text != null) {
            TextView textView = this.subheadingTextView;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorialSubheadingTextView");
                textView = null;
            }
            // The text is replaced even when hidden is true, so the view always holds the latest
            // subheading string.
            textView.setText(text);
            View view2 = this.subheadingTextView;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorialSubheadingTextView");
                view2 = null;
            }
            view2.setVisibility(hidden ? View.GONE : View.VISIBLE);
            unit = Unit.INSTANCE;
        }
        if (unit == null) {
            View view3 = this.subheadingTextView;
            if (view3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorialSubheadingTextView");
            } else {
                view = view3;
            }
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // setContentView must come before the findViewById calls below, or they find nothing.
        super.onCreate(bundle);
        setContentView(R.layout.activity_tutorial_outro);
        // A missing or null extra keeps the default BreathLogOutro. For example, the extra
        // "SleepLogOutro" becomes SleepLogOutro. valueOf throws IllegalArgumentException for any
        // string that is not an exact constant name, which ends onCreate.
        if (getIntent().hasExtra("ARG_TUTORIAL_SCREEN_TYPE")) {
            String screenTypeName = getIntent().getStringExtra("ARG_TUTORIAL_SCREEN_TYPE");
            if (screenTypeName != null) {
                this.outroScreen = OutroScreen.valueOf(screenTypeName);
            }
        }
        if (getIntent().hasExtra("ARG_PLAN_SCREEN_STANDALONE")) {
            this.standalone = getIntent().getBooleanExtra("ARG_PLAN_SCREEN_STANDALONE", false);
        }
        // Each lookup must find a view in activity_tutorial_outro. checkNotNullExpressionValue
        // throws if one is missing, before any field after it is bound.
        View titleView = findViewById(R.id.tutorial_info_title);
        Intrinsics.checkNotNullExpressionValue(titleView, "findViewById(R.id.tutorial_info_title)");
        this.titleTextView = (TextView) titleView;
        View subheadingView = findViewById(R.id.tutorial_info_body);
        Intrinsics.checkNotNullExpressionValue(subheadingView, "findViewById(R.id.tutorial_info_body)");
        this.subheadingTextView = (TextView) subheadingView;
        View iconView = findViewById(R.id.tutorial_icon);
        Intrinsics.checkNotNullExpressionValue(iconView, "findViewById(R.id.tutorial_icon)");
        this.imageView = (ImageView) iconView;
        View buttonView = findViewById(R.id.btn_next);
        Intrinsics.checkNotNullExpressionValue(buttonView, "findViewById(R.id.btn_next)");
        this.nextButton = (Button) buttonView;
        // This is the same default preferences file that onNextClicked writes "User progress" to.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intrinsics.checkNotNullExpressionValue(defaultSharedPreferences, "getDefaultSharedPreferences(this)");
        this.preferences = defaultSharedPreferences;
        SharedPreferences sharedPreferences = null;
        if (defaultSharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            defaultSharedPreferences = null;
        }
        // Initiated when the flag key is set, or when not inside the tutorial flow
        boolean initiated = true;
        // The key is the string form of ResourceMappings.DISABLED, not a literal. When that preference is
        // true, initiated stays true and the tutorial flow flag is not consulted at all.
        if (!defaultSharedPreferences.getBoolean(String.valueOf(ResourceMappings.DISABLED), false)) {
            SharedPreferences sharedPreferences2 = this.preferences;
            if (sharedPreferences2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
            } else {
                sharedPreferences = sharedPreferences2;
            }
            // initiated ends up false only when DISABLED is false and "tutorial flow boolean" is true,
            // which is the only case where Next continues the guided tutorial.
            if (sharedPreferences.getBoolean("tutorial flow boolean", false)) {
                initiated = false;
            }
        }
        // The flag is computed once per creation, before onResume's updateView and any click read
        // it. A preference change while this activity is alive is not seen until it is recreated.
        setTutorialTabInitiated(initiated);
        View view = this.nextButton;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nextBtn");
            view = null;
        }
        // The listener is attached last, after the flag is set, so a click can always read
        // tutorialTabInitiated.
        view.setOnClickListener(this.nextClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, returning to this activity from a screen it launched
        // rebuilds the same outro screen.
        updateView();
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }

    /**
     * Unboxes the stored Boolean. It throws IllegalStateException if setTutorialTabInitiated has
     * not run yet.
     */
    private final boolean getTutorialTabInitiated() {
        return this.tabInitiatedDelegate.getValue(this, delegatedProperties[0]).booleanValue();
    }

    /**
     * Boxes the value into the notNull delegate. After the first call, getTutorialTabInitiated can
     * be read freely.
     */
    private final void setTutorialTabInitiated(boolean initiated) {
        this.tabInitiatedDelegate.setValue(this, delegatedProperties[0], Boolean.valueOf(initiated));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * onCreate maps the intent extra to these constants by exact name. Renaming a constant changes
     * which extra strings it accepts, and adding one needs a new case in both switches.
     */
    public enum OutroScreen {
        MealLogOutro,
        BreathLogOutro,
        SymptomLogOutro,
        SleepLogOutro,
        PhotoLoggingOutro,
        StressLogOutro,
        SuggestedLogOutro,
        PoopLogOutro,
        FoodSectionOutro
    }
}
