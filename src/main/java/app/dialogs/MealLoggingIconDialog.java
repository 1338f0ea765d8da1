/*
 * Explains one meal-logging icon at a time in a dialog, or, when opened with type 0, shows an
 * intro page and then steps through each of six icon types. Companion.newInstance packs the type
 * and a dim flag into the arguments. onCreate reads them and turns on step-through mode for type
 * 0. onCreateView binds the label, explanation, icon and button views and shows the first page.
 * The button handler then either advances the type or closes the dialog, first asking
 * MealLogActivity for a tutorial step at certain progress values. onStart sizes the window and
 * applies dimming, onDismiss clears the dim flag, and the host must be a MealLogActivity.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.MealLogActivity;
import com.prirovo.pressdemo.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class MealLoggingIconDialog extends DialogFragment {
    /**
     * Current page. 0 is the intro page with no icon; 1 to 6 each select one icon with its own
     * heading and body. Any other value leaves the texts empty and the icon as it was.
     */
    private int mealIconType;
    /**
     * The three view fields are bound in onCreateView. showIconForType throws
     * UninitializedPropertyAccessException if it reads one while it is still null.
     */
    private TextView labelView;
    private TextView explanationView;
    private ImageView iconView;
    /**
     * Read from the arguments; when true, the window gets FLAG_DIM_BEHIND in both onCreateView and
     * onStart.
     */
    private boolean dimBackground;
    /**
     * True only when the type read from the arguments is 0; it makes the button advance the type
     * instead of closing the dialog.
     */
    private boolean nextFlow;
    /**
     * Static holder for the factory and the screen-width helper.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Host activity, cast in onCreate. It is read for the screen width in onStart and for tutorial
     * progress when the dialog closes.
     */
    private MealLogActivity mealLogActivity = null;

    /**
     * Static handler that receives the dialog explicitly. The button comes wrapped in a
     * Ref.ObjectRef so the handler can change its text, and both are checked non-null first.
     */
    private static final void onNextClick(
            MealLoggingIconDialog mealLoggingIconDialog,
            Ref.ObjectRef<Button> btn_next_meal_logging_icon,
            View view) {
        Intrinsics.checkNotNullParameter(mealLoggingIconDialog, "this$0");
        Intrinsics.checkNotNullParameter(btn_next_meal_logging_icon, "$btn_next_meal_logging_icon");
        // When opened on the default type, the button steps through every icon type before closing
        if (mealLoggingIconDialog.nextFlow && mealLoggingIconDialog.mealIconType < 6) {
            // Worked example in step-through mode: from 0, taps move to 1 through 5 with the text
            // "Next", and the tap to 6 switches it to "Done". On the next tap 6 is no longer below
            // 6, so the closing branch runs.
            mealLoggingIconDialog.mealIconType++;

            btn_next_meal_logging_icon.element.setText("Next");
            if (mealLoggingIconDialog.mealIconType == 6) {
                btn_next_meal_logging_icon.element.setText("Done");
            }

            mealLoggingIconDialog.showIconForType(mealLoggingIconDialog.mealIconType);
        } else {
            // The tutorial advances only when the activity reports progress 1 or 7; any other
            // value just closes the dialog.
            if (mealLoggingIconDialog.mealLogActivity.getUserProgress() == 1) {
                mealLoggingIconDialog.mealLogActivity.showTutorialStep();
            } else if (mealLoggingIconDialog.mealLogActivity.getUserProgress() == 7) {
                mealLoggingIconDialog.mealLogActivity.showTutorialStep();
            }

            mealLoggingIconDialog.dismiss();
        }
    }

    /**
     * Fills the label and explanation from one pair of string resources per type and sets the
     * matching drawable. Each of cases 1 to 6 makes the icon visible again, because case 0 hides
     * it and the same view is reused as the type advances.
     */
    private final void showIconForType(int mealIconType) {
        String heading = "";
        String body = "";

        switch (mealIconType) {
            case 1:
                heading = getString(R.string.meal_logging_icon_heading_built_in_ing);
                Intrinsics.checkNotNullExpressionValue(heading, "getString(R.string.meal_…con_heading_built_in_ing)");
                body = getString(R.string.meal_logging_icon_body_built_in_ing);
                Intrinsics.checkNotNullExpressionValue(body, "getString(R.string.meal_…g_icon_body_built_in_ing)");
                ImageView imageView = iconView;
                // A null iconView throws UninitializedPropertyAccessException naming the view
                // instead of failing on the method call below.
                if (imageView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView = null;
                }
                imageView.setVisibility(View.VISIBLE);
                ImageView imageView2 = iconView;
                if (imageView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView2 = null;
                }
                imageView2.setImageResource(R.drawable.ic_built_in_ingredient);
                break;
            case 2:
                heading = getString(R.string.meal_logging_icon_heading_built_in_meals);
                Intrinsics.checkNotNullExpressionValue(heading, "getString(R.string.meal_…n_heading_built_in_meals)");
                body = getString(R.string.meal_logging_icon_body_built_in_meals);
                Intrinsics.checkNotNullExpressionValue(body, "getString(R.string.meal_…icon_body_built_in_meals)");
                ImageView imageView3 = iconView;
                if (imageView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView3 = null;
                }
                imageView3.setVisibility(View.VISIBLE);
                ImageView imageView4 = iconView;
                if (imageView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView4 = null;
                }
                imageView4.setImageResource(R.drawable.ic_built_in_meal);
                break;
            case 3:
                heading = getString(R.string.meal_logging_icon_heading_your_meals);
                Intrinsics.checkNotNullExpressionValue(heading, "getString(R.string.meal_…_icon_heading_your_meals)");
                body = getString(R.string.meal_logging_icon_body_your_meals);
                Intrinsics.checkNotNullExpressionValue(body, "getString(R.string.meal_…ing_icon_body_your_meals)");
                ImageView imageView5 = iconView;
                if (imageView5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView5 = null;
                }
                imageView5.setVisibility(View.VISIBLE);
                ImageView imageView6 = iconView;
                if (imageView6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView6 = null;
                }
                imageView6.setImageResource(R.drawable.ic_your_meals);
                break;
            case 4:
                heading = getString(R.string.meal_logging_icon_heading_custom_ing);
                Intrinsics.checkNotNullExpressionValue(heading, "getString(R.string.meal_…_icon_heading_custom_ing)");
                body = getString(R.string.meal_logging_icon_body_custom_ing);
                Intrinsics.checkNotNullExpressionValue(body, "getString(R.string.meal_…ing_icon_body_custom_ing)");
                ImageView imageView7 = iconView;
                if (imageView7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView7 = null;
                }
                imageView7.setVisibility(View.VISIBLE);
                ImageView imageView8 = iconView;
                if (imageView8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView8 = null;
                }
                imageView8.setImageResource(R.drawable.ic_custom_ingredient);
                break;
            case 5:
                heading = getString(R.string.meal_logging_icon_heading_custom_meals);
                Intrinsics.checkNotNullExpressionValue(heading, "getString(R.string.meal_…con_heading_custom_meals)");
                body = getString(R.string.meal_logging_icon_body_custom_meals);
                Intrinsics.checkNotNullExpressionValue(body, "getString(R.string.meal_…g_icon_body_custom_meals)");
                ImageView imageView9 = iconView;
                if (imageView9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView9 = null;
                }
                imageView9.setVisibility(View.VISIBLE);
                ImageView imageView10 = iconView;
                if (imageView10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView10 = null;
                }
                imageView10.setImageResource(R.drawable.ic_your_meals_custom);
                break;
            case 6:
                heading = getString(R.string.meal_logging_icon_heading_branded_foods);
                Intrinsics.checkNotNullExpressionValue(heading, "getString(R.string.meal_…on_heading_branded_foods)");
                body = getString(R.string.meal_logging_icon_body_branded_foods);
                Intrinsics.checkNotNullExpressionValue(body, "getString(R.string.meal_…_icon_body_branded_foods)");
                ImageView imageView11 = iconView;
                if (imageView11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView11 = null;
                }
                imageView11.setVisibility(View.VISIBLE);
                ImageView imageView12 = iconView;
                if (imageView12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView12 = null;
                }
                imageView12.setImageResource(R.drawable.ic_foodscanner);
                break;
            // The intro page has no icon, so the view is hidden here.
            case 0:
                heading = getString(R.string.meal_logging_icon_heading_default);
                Intrinsics.checkNotNullExpressionValue(heading, "getString(R.string.meal_…ing_icon_heading_default)");
                body = getString(R.string.meal_logging_icon_body_default);
                Intrinsics.checkNotNullExpressionValue(body, "getString(R.string.meal_logging_icon_body_default)");
                ImageView imageView13 = iconView;
                if (imageView13 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon");
                    imageView13 = null;
                }
                imageView13.setVisibility(View.GONE);
                break;
            // Any other type leaves heading and body as empty strings, so both texts are cleared
            // and the icon keeps its last state.
            default:
                break;
        }

        // The texts are written after the switch, once for any type.
        TextView label = labelView;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon_label");
            label = null;
        }
        label.setText(heading);

        TextView explanation = explanationView;
        if (explanation == null) {
            Intrinsics.throwUninitializedPropertyAccessException("meal_logging_icon_explanation");
            explanation = null;
        }
        explanation.setText(body);
    }

    /**
     * Runs before onCreateView, so the type, dim flag and step-through mode are ready when the
     * first page is shown. With no arguments the type stays 0 but nextFlow stays false: the intro
     * page appears with a single OK button that closes it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (getArguments() != null) {
            // A missing key reads as 0 for the type and false for the dim flag.
            mealIconType = requireArguments().getInt("meal_icon_type");
            dimBackground = requireArguments().getBoolean("dim_background");

            if (mealIconType == 0) {
                nextFlow = true;
            }
        }

        // The cast throws ClassCastException unless the host activity is a MealLogActivity.
        mealLogActivity = (MealLogActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        // FEATURE_NO_TITLE has to be requested before the dialog sets its content view, which
        // happens after onCreateView returns.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // Adds the dim flag with an amount of 0 at this stage; onStart later sets the amount
            // to 1.
            if (dimBackground) {
                getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getDialog().getWindow().getAttributes().dimAmount = 0;
            }
        }

        View v = inflater.inflate(R.layout.dialog_meal_logging_icon, container, false);
        Intrinsics.checkNotNullExpressionValue(v, "inflater.inflate(R.layou…g_icon, container, false)");
        View label = v.findViewById(R.id.meal_logging_icon_label);
        Intrinsics.checkNotNullExpressionValue(label, "v.findViewById(R.id.meal_logging_icon_label)");
        labelView = (TextView) label;
        View explanation = v.findViewById(R.id.meal_logging_icon_explanation);
        Intrinsics.checkNotNullExpressionValue(explanation, "v.findViewById(R.id.meal_logging_icon_explanation)");
        explanationView = (TextView) explanation;
        View icon = v.findViewById(R.id.meal_logging_icon);
        Intrinsics.checkNotNullExpressionValue(icon, "v.findViewById(R.id.meal_logging_icon)");
        iconView = (ImageView) icon;
        // The Ref.ObjectRef holder lets the static click handler receive the button alongside the
        // dialog.
        Ref.ObjectRef<Button> btn_next_meal_logging_icon = new Ref.ObjectRef<>();
        View nextButton = v.findViewById(R.id.btn_next_meal_logging_icon);
        Intrinsics.checkNotNullExpressionValue(nextButton, "v.findViewById(R.id.btn_next_meal_logging_icon)");
        btn_next_meal_logging_icon.element = (Button) nextButton;

        // The first page is shown before the button text is set.
        showIconForType(mealIconType);

        // Outside step-through mode the single button reads "OK". In step-through mode it keeps
        // the layout's own text until the first tap sets "Next".
        if (!nextFlow) {
            btn_next_meal_logging_icon.element.setText("OK");
        }
        btn_next_meal_logging_icon.element.setOnClickListener((view) -> onNextClick(this, btn_next_meal_logging_icon, view));

        return v;
    }

    /**
     * Clears FLAG_DIM_BEHIND before the base class handles the dismissal; checkNotNull throws if
     * the dialog has no window.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");

        Window window = getDialog().getWindow();
        Intrinsics.checkNotNull(window);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        super.onDismiss(dialogInterface);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // The width is 95% of the activity's display width. For example, a 1080-pixel-wide
            // display gives (int)(1080 * 0.95) = 1026 pixels, and the height wraps the content.
            int width = (int) (Companion.getScreenWidth(mealLogActivity) * 0.95);

            Window window = dialog.getWindow();
            Intrinsics.checkNotNull(window);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

            Window window2 = dialog.getWindow();
            Intrinsics.checkNotNull(window2);
            // The transparent drawable replaces the default window background, so only the
            // layout's own background shows.
            window2.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Adds the dim flag again and sets full dim strength 1 each time the dialog starts.
            if (dimBackground) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().getAttributes().dimAmount = 1;
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Reads the default display size through the activity's WindowManager into a Point and
         * returns its x, the width in pixels. checkNotNull throws if the activity is null.
         */
        public final int getScreenWidth(AppCompatActivity activity) {
            Point size = new Point();

            Intrinsics.checkNotNull(activity);
            activity.getWindowManager().getDefaultDisplay().getSize(size);

            return size.x;
        }

        /**
         * Stores the type under meal_icon_type and the dim flag under dim_background, the keys
         * onCreate reads; passing 0 starts step-through mode.
         */
        public final MealLoggingIconDialog newInstance(int mealIconType, boolean dimBackground) {
            MealLoggingIconDialog mealLoggingIconDialog = new MealLoggingIconDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("meal_icon_type", mealIconType);
            bundle.putBoolean("dim_background", dimBackground);
            mealLoggingIconDialog.setArguments(bundle);
            return mealLoggingIconDialog;
        }
    }
}
