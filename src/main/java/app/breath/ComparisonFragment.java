/*
 * Shows two numeric results side by side with the signed difference between them, in one of three
 * layouts chosen by ComparisonType. Companion.newInstance packs the type, title, image resource
 * and both results into the argument Bundle, and onCreate unpacks them into fields. onCreateView
 * inflates the layout and binds every view. It then fills the title, image, formatted numbers,
 * ring arcs and difference label before a switch shows either the ring block or the progress-bar
 * block. The view fields are assigned only in onCreateView, so applyProgressTint and
 * applyResultStyle must run after that binding or the null checks throw.
 */
package app.breath;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.CustomView.PointRingView;
import com.prirovo.pressdemo.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;
import java.util.Locale;

public final class ComparisonFragment extends BaseFragment {
   /**
    * Single shared factory instance; fragments built through it carry every argument that onCreate
    * reads.
    */
   public static final ComparisonFragment.Companion Companion = new ComparisonFragment.Companion(null);
   /**
    * Each view reference below is null until onCreateView binds it, and every read checks for null
    * and throws UninitializedPropertyAccessException with a property name.
    */
   private TextView titleTextView;
   private TextView resultTextView;
   private TextView firstResultTextView;
   private TextView secondResultTextView;
   private TextView firstResultPercTextView;
   private TextView secondResultPercTextView;
   private TextView resultMealTextView;
   private ProgressBar firstProgressBar;
   private ProgressBar secondProgressBar;
   private TextView flagView;
   private ImageView imageView;
   private ConstraintLayout rdaRingView;
   private ConstraintLayout progressBarView;
   private PointRingView firstRdaRing;
   private PointRingView secondRdaRing;
   /**
    * Null until onCreate reads the arguments. With no Bundle it stays null; applyResultStyle then
    * treats it as neutral.
    */
   private ComparisonFragment.ComparisonType comparisonType;
   private String comparisonTitle;
   /**
    * Holds 0 rather than null when newInstance got no drawable, because the Bundle stores an int.
    * onCreateView hides the image for 0.
    */
   private Integer comparisonDrawable;
   /**
    * Raw results as passed in. Text and the difference use them rounded to one decimal, while ring
    * arcs and progress bars use them truncated to int.
    */
   private float firstResult;
   private float secondResult;

   /**
    * Picks one tint by matching the title exactly against three localized labels and applies it to
    * both bars. The average-breath label and any unmatched title both get primaryColor, hydrogen
    * gets breathHydrogen and methane gets breathMethane. Titles are compared using the fragment's
    * resources, but colors come from the application context.
    */
   private final void applyProgressTint(String title) {
      ColorStateList colorStateList;
      if (Intrinsics.areEqual(title, this.getResources().getString(R.string.reset_profile_average_breath))) {
         colorStateList = CustomApplication.getAppContext().getResources().getColorStateList(R.color.primaryColor, null);
         Intrinsics.checkNotNullExpressionValue(colorStateList, "getContext().resources.g…       null\n            )");
      } else if (Intrinsics.areEqual(title, this.getResources().getString(R.string.reset_profile_hydrogen))) {
         colorStateList = CustomApplication.getAppContext().getResources().getColorStateList(R.color.breathHydrogen, null);
         Intrinsics.checkNotNullExpressionValue(colorStateList, "getContext().resources.g…       null\n            )");
      } else if (Intrinsics.areEqual(title, this.getResources().getString(R.string.reset_profile_methane))) {
         colorStateList = CustomApplication.getAppContext().getResources().getColorStateList(R.color.breathMethane, null);
         Intrinsics.checkNotNullExpressionValue(colorStateList, "getContext().resources.g…       null\n            )");
      } else {
         colorStateList = CustomApplication.getAppContext().getResources().getColorStateList(R.color.primaryColor, null);
         Intrinsics.checkNotNullExpressionValue(colorStateList, "getContext().resources.g…color.primaryColor, null)");
      }

      // Both bars receive the same ColorStateList, so the pair shares one tint until a later call
      // changes it.
      ProgressBar progressBar = this.firstProgressBar;
      if (progressBar == null) {
         Intrinsics.throwUninitializedPropertyAccessException("comparisonFirstProgressBar");
         progressBar = null;
      }

      progressBar.setProgressTintList(colorStateList);
      progressBar = this.secondProgressBar;
      if (progressBar == null) {
         Intrinsics.throwUninitializedPropertyAccessException("comparisonSecondProgressBar");
         progressBar = null;
      }

      progressBar.setProgressTintList(colorStateList);
   }

   /**
    * Colors the label and sets a left-side arrow from the sign of the difference. MEAL needs the
    * value beyond ±0.4, while BREATH and SYMPTOM count any nonzero value. For example, 0.3 gives
    * textSecondary with no arrow under MEAL but resultHigh with polygon_up under BREATH, and -0.5
    * gives resultLow with polygon_down under either. A null type fails every test and gets the
    * neutral style.
    */
   private final void applyResultStyle(float result, TextView textView) {
      Pair style;
      if ((!(result > 0.4F) || this.comparisonType != ComparisonFragment.ComparisonType.MEAL)
            && (!(result > 0.0F) || this.comparisonType != ComparisonFragment.ComparisonType.BREATH)
            && (!(result > 0.0F) || this.comparisonType != ComparisonFragment.ComparisonType.SYMPTOM)) {
         if ((!(result < -0.4F) || this.comparisonType != ComparisonFragment.ComparisonType.MEAL)
               && (!(result < 0.0F) || this.comparisonType != ComparisonFragment.ComparisonType.BREATH)
               && (!(result < 0.0F) || this.comparisonType != ComparisonFragment.ComparisonType.SYMPTOM)) {
            // Neutral case with no drawable, so the setter below clears any arrow set earlier on
            // this label.
            style = TuplesKt.to(R.color.textSecondary, null);
         } else {
            style = TuplesKt.to(R.color.resultLow, R.drawable.polygon_down);
         }
      } else {
         style = TuplesKt.to(R.color.resultHigh, R.drawable.polygon_up);
      }

      int colorRes = ((Number)style.getFirst()).intValue();
      Integer drawableRes = (Integer)style.getSecond();
      textView.setTextColor(this.getResources().getColor(colorRes, null));
      Drawable drawable;
      if (drawableRes == null) {
         drawable = null;
      } else {
         drawable = this.getResources().getDrawable(drawableRes, null);
      }

      // The drawable goes only in the start/left slot; top, right and bottom are cleared.
      textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // With no Bundle every field keeps its default, so comparisonType stays null and the results
      // stay 0.
      Bundle arguments = this.getArguments();
      if (arguments != null) {
         // Reverses the ordinal stored by newInstance. A missing key reads 0 and selects MEAL, and
         // an index past the enum's size throws ArrayIndexOutOfBoundsException.
         this.comparisonType = ComparisonFragment.ComparisonType.values()[arguments.getInt("ARG_COMPARISON_TYPE")];
         this.comparisonTitle = arguments.getString("ARG_COMPARISON_TITLE");
         // Autoboxed, so once arguments exist this is never null; 0 means no image.
         this.comparisonDrawable = arguments.getInt("ARG_COMPARISON_DRAWABLE");
         this.firstResult = arguments.getFloat("ARG_COMPARISON_FIRST_RESULT");
         this.secondResult = arguments.getFloat("ARG_COMPARISON_SECOND_RESULT");
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // attachToRoot is false: the container only supplies layout parameters, and the returned
      // view is attached by the caller.
      View v = inflater.inflate(R.layout.fragment_p_f_report_comparison, container, false);
      // Every lookup must succeed. A missing id fails the non-null check, and a view of another
      // type fails the cast.
      View titleView = v.findViewById(R.id.comparison_title);
      Intrinsics.checkNotNullExpressionValue(titleView, "v.findViewById(R.id.comparison_title)");
      this.titleTextView = (TextView)titleView;
      View resultView = v.findViewById(R.id.comparison_result);
      Intrinsics.checkNotNullExpressionValue(resultView, "v.findViewById(R.id.comparison_result)");
      this.resultTextView = (TextView)resultView;
      View comparisonImage = v.findViewById(R.id.comparison_image);
      Intrinsics.checkNotNullExpressionValue(comparisonImage, "v.findViewById(R.id.comparison_image)");
      this.imageView = (ImageView)comparisonImage;
      View firstNumber = v.findViewById(R.id.comparison_first_number);
      Intrinsics.checkNotNullExpressionValue(firstNumber, "v.findViewById(R.id.comparison_first_number)");
      this.firstResultTextView = (TextView)firstNumber;
      View resultMeal = v.findViewById(R.id.comparison_result_meal);
      Intrinsics.checkNotNullExpressionValue(resultMeal, "v.findViewById(R.id.comparison_result_meal)");
      this.resultMealTextView = (TextView)resultMeal;
      View secondNumber = v.findViewById(R.id.comparison_second_number);
      Intrinsics.checkNotNullExpressionValue(secondNumber, "v.findViewById(R.id.comparison_second_number)");
      this.secondResultTextView = (TextView)secondNumber;
      View firstNumberPerc = v.findViewById(R.id.comparison_first_number_perc);
      Intrinsics.checkNotNullExpressionValue(firstNumberPerc, "v.findViewById(R.id.comparison_first_number_perc)");
      this.firstResultPercTextView = (TextView)firstNumberPerc;
      View secondNumberPerc = v.findViewById(R.id.comparison_second_number_perc);
      Intrinsics.checkNotNullExpressionValue(secondNumberPerc, "v.findViewById(R.id.comparison_second_number_perc)");
      this.secondResultPercTextView = (TextView)secondNumberPerc;
      View firstProgress = v.findViewById(R.id.comparison_first_progress_bar);
      Intrinsics.checkNotNullExpressionValue(firstProgress, "v.findViewById(R.id.comparison_first_progress_bar)");
      this.firstProgressBar = (ProgressBar)firstProgress;
      View secondProgress = v.findViewById(R.id.comparison_second_progress_bar);
      Intrinsics.checkNotNullExpressionValue(secondProgress, "v.findViewById(R.id.comp…ison_second_progress_bar)");
      this.secondProgressBar = (ProgressBar)secondProgress;
      View flag = v.findViewById(R.id.comparison_flag);
      Intrinsics.checkNotNullExpressionValue(flag, "v.findViewById(R.id.comparison_flag)");
      this.flagView = (TextView)flag;
      View rdaRing = v.findViewById(R.id.rda_ring_view);
      Intrinsics.checkNotNullExpressionValue(rdaRing, "v.findViewById(R.id.rda_ring_view)");
      this.rdaRingView = (ConstraintLayout)rdaRing;
      View progressBars = v.findViewById(R.id.progress_bar_view);
      Intrinsics.checkNotNullExpressionValue(progressBars, "v.findViewById(R.id.progress_bar_view)");
      this.progressBarView = (ConstraintLayout)progressBars;
      View ringView = v.findViewById(R.id.ring_comparison_second_progress_bar);
      Intrinsics.checkNotNullExpressionValue(ringView, "v.findViewById(R.id.ring…ison_second_progress_bar)");
      this.firstRdaRing = (PointRingView)ringView;
      ringView = v.findViewById(R.id.ring_comparison_first_progress_bar);
      Intrinsics.checkNotNullExpressionValue(ringView, "v.findViewById(R.id.ring…rison_first_progress_bar)");
      this.secondRdaRing = (PointRingView)ringView;
      // Stays null unless a switch branch assigns the progress-bar layout to it.
      View targetView = null;
      TextView textView = this.titleTextView;
      if (textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("comparisonTitleTextView");
         textView = null;
      }

      textView.setText(this.comparisonTitle);
      Integer drawableRes = this.comparisonDrawable;
      ImageView image;
      // Null and 0 (what newInstance stores for no drawable) both hide the image with GONE, so it
      // takes no space.
      if (drawableRes == null || drawableRes != null && drawableRes == 0) {
         image = this.imageView;
         if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonImageView");
            image = null;
         }

         image.setVisibility(View.GONE);
      } else {
         Resources resources = this.getResources();
         drawableRes = this.comparisonDrawable;
         Intrinsics.checkNotNull(drawableRes);
         // The id must name a drawable resource, or Resources.NotFoundException is thrown.
         Drawable drawable = resources.getDrawable(drawableRes, null);
         image = this.imageView;
         if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonImageView");
            image = null;
         }

         image.setImageDrawable(drawable);
         image = this.imageView;
         if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonImageView");
            image = null;
         }

         image.setVisibility(View.VISIBLE);
      }

      TextView resultText = this.firstResultTextView;
      if (resultText == null) {
         Intrinsics.throwUninitializedPropertyAccessException("comparisonFirstResultTextView");
         resultText = null;
      }

      StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
      // Locale.US keeps '.' as the decimal separator, which Float.parseFloat needs below to read
      // these strings back.
      Locale locale = Locale.US;
      // One-decimal half-up formatting: 12.34 shows as 12.3 and 10.06 as 10.1.
      String formatted = String.format(locale, "%.1f", Arrays.copyOf(new Object[]{this.firstResult}, 1));
      Intrinsics.checkNotNullExpressionValue(formatted, "format(locale, format, *args)");
      resultText.setText(formatted);
      resultText = this.secondResultTextView;
      if (resultText == null) {
         Intrinsics.throwUninitializedPropertyAccessException("comparisonSecondResultTextView");
         resultText = null;
      }

      formatted = String.format(locale, "%.1f", Arrays.copyOf(new Object[]{this.secondResult}, 1));
      Intrinsics.checkNotNullExpressionValue(formatted, "format(locale, format, *args)");
      resultText.setText(formatted);
      // A null title skips both ring colors and the bar tint, leaving the colors set in the
      // layout.
      if (this.comparisonTitle != null) {
         PointRingView ring = this.firstRdaRing;
         if (ring == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressFirstRDARing");
            ring = null;
         }

         ring.setColor(this.comparisonTitle);
         Unit unit = Unit.INSTANCE;
      }

      if (this.comparisonTitle != null) {
         PointRingView ring = this.secondRdaRing;
         if (ring == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressSecondRDARing");
            ring = null;
         }

         ring.setColor(this.comparisonTitle);
         Unit unit = Unit.INSTANCE;
      }

      if (this.comparisonTitle != null) {
         // Tints both bars now. The SYMPTOM branch later replaces this tint, and the BREATH branch
         // applies it again.
         this.applyProgressTint(this.comparisonTitle);
         Unit unit = Unit.INSTANCE;
      }

      PointRingView pointRing = this.firstRdaRing;
      if (pointRing == null) {
         Intrinsics.throwUninitializedPropertyAccessException("progressFirstRDARing");
         pointRing = null;
      }

      // The int cast truncates toward zero, so 7.9 animates as 7 and -2.5 as -2.
      pointRing.animateMealArc((int)this.firstResult);
      pointRing = this.secondRdaRing;
      if (pointRing == null) {
         Intrinsics.throwUninitializedPropertyAccessException("progressSecondRDARing");
         pointRing = null;
      }

      pointRing.animateMealArc((int)this.secondResult);
      // The difference is taken from the one-decimal values shown on screen so it agrees with
      // them: 12.34 and 10.06 become 12.3 and 10.1, giving about 2.2.
      String roundedText = String.format(locale, "%.1f", Arrays.copyOf(new Object[]{this.firstResult}, 1));
      Intrinsics.checkNotNullExpressionValue(roundedText, "format(locale, format, *args)");
      float difference = Float.parseFloat(roundedText);
      roundedText = String.format(locale, "%.1f", Arrays.copyOf(new Object[]{this.secondResult}, 1));
      Intrinsics.checkNotNullExpressionValue(roundedText, "format(locale, format, *args)");
      difference -= Float.parseFloat(roundedText);
      TextView resultLabel;
      // MEAL shows the difference in its own label as a whole percentage. Other types show it with
      // one decimal in the general result label. In each case the unused label is hidden with
      // GONE.
      if (this.comparisonType == ComparisonFragment.ComparisonType.MEAL) {
         resultLabel = this.resultMealTextView;
         if (resultLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonResultMealTextView");
            resultLabel = null;
         }

         resultLabel.setVisibility(View.VISIBLE);
         resultLabel = this.resultTextView;
         if (resultLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonResultTextView");
            resultLabel = null;
         }

         resultLabel.setVisibility(View.GONE);
         resultLabel = this.resultMealTextView;
         if (resultLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonResultMealTextView");
            resultLabel = null;
         }

         textView = resultLabel;
         // Rounds the magnitude to a whole number, so 2.2 shows as "2%" and -7.6 as "8%". The sign
         // is carried only by the color and arrow from applyResultStyle.
         String mealText = String.format(locale, "%.0f", Arrays.copyOf(new Object[]{Math.abs(difference)}, 1));
         Intrinsics.checkNotNullExpressionValue(mealText, "format(locale, format, *args)");
         textView.setText(Intrinsics.stringPlus(mealText, "%"));
         // Rounding again removes float noise from the subtraction (12.3f minus 10.1f can land
         // slightly off 2.2), so the ±0.4 threshold is tested on the value as displayed.
         mealText = String.format(locale, "%.1f", Arrays.copyOf(new Object[]{difference}, 1));
         Intrinsics.checkNotNullExpressionValue(mealText, "format(locale, format, *args)");
         float roundedDifference = Float.parseFloat(mealText);
         resultLabel = this.resultMealTextView;
         if (resultLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonResultMealTextView");
            resultLabel = null;
         }

         this.applyResultStyle(roundedDifference, resultLabel);
      } else {
         resultLabel = this.resultMealTextView;
         if (resultLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonResultMealTextView");
            resultLabel = null;
         }

         resultLabel.setVisibility(View.GONE);
         resultLabel = this.resultTextView;
         if (resultLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonResultTextView");
            resultLabel = null;
         }

         resultLabel.setVisibility(View.VISIBLE);
         resultLabel = this.resultTextView;
         if (resultLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonResultTextView");
            resultLabel = null;
         }

         // Magnitude only, with one decimal; -1.25 shows as 1.3, and the sign again comes from
         // applyResultStyle.
         resultLabel.setText(String.format(locale, "%.1f", Arrays.copyOf(new Object[]{Math.abs(difference)}, 1)));
         roundedText = String.format(locale, "%.1f", Arrays.copyOf(new Object[]{difference}, 1));
         Intrinsics.checkNotNullExpressionValue(roundedText, "format(locale, format, *args)");
         float roundedDifference = Float.parseFloat(roundedText);
         resultLabel = this.resultTextView;
         if (resultLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("comparisonResultTextView");
            resultLabel = null;
         }

         this.applyResultStyle(roundedDifference, resultLabel);
      }

      ComparisonFragment.ComparisonType type = this.comparisonType;
      // A missing type maps to -1, which has no branch and ends in the default throw.
      int typeIndex = type == null ? -1 : WhenMappings.$EnumSwitchMapping$0[type.ordinal()];
      TextView label;
      ProgressBar progressBar;
      ConstraintLayout layout;
      // Branch numbers come from WhenMappings: 1 is MEAL, 2 is BREATH, 3 is SYMPTOM.
      switch (typeIndex) {
         // SYMPTOM uses the same progress-bar layout as BREATH, but both bars take symptomPrimary
         // whatever the title. The percentage labels become INVISIBLE, so they keep their space.
         case 3:
            label = this.flagView;
            if (label == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonFlag");
               label = null;
            }

            label.setVisibility(View.GONE);
            label = this.firstResultPercTextView;
            if (label == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonFirstResultPercTextView");
               label = null;
            }

            label.setVisibility(View.INVISIBLE);
            label = this.secondResultPercTextView;
            if (label == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonSecondResultPercTextView");
               label = null;
            }

            label.setVisibility(View.INVISIBLE);
            progressBar = this.firstProgressBar;
            if (progressBar == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonFirstProgressBar");
               progressBar = null;
            }

            // ProgressBar clamps the value to its range, so a result above the bar's maximum shows
            // as full and a negative one as empty.
            progressBar.setProgress((int)this.firstResult);
            progressBar = this.secondProgressBar;
            if (progressBar == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonSecondProgressBar");
               progressBar = null;
            }

            progressBar.setProgress((int)this.secondResult);
            progressBar = this.firstProgressBar;
            if (progressBar == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonFirstProgressBar");
               progressBar = null;
            }

            progressBar.setProgressTintList(CustomApplication.getAppContext().getResources().getColorStateList(R.color.symptomPrimary, null));
            progressBar = this.secondProgressBar;
            if (progressBar == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonSecondProgressBar");
               progressBar = null;
            }

            progressBar.setProgressTintList(CustomApplication.getAppContext().getResources().getColorStateList(R.color.symptomPrimary, null));
            progressBar = this.secondProgressBar;
            if (progressBar == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonSecondProgressBar");
               progressBar = null;
            }

            // Only the second bar is dimmed to half alpha; the first keeps its own alpha.
            progressBar.setAlpha(0.5F);
            layout = this.rdaRingView;
            if (layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("RDARingView");
               layout = null;
            }

            layout.setVisibility(View.GONE);
            layout = this.progressBarView;
            if (layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("progressBarView");
            } else {
               targetView = layout;
            }

            targetView.setVisibility(View.VISIBLE);
            break;
         // BREATH fills both bars, hides the ring block and applies the title-based tint a second
         // time before dimming the second bar.
         case 2:
            label = this.flagView;
            if (label == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonFlag");
               label = null;
            }

            label.setVisibility(View.GONE);
            label = this.firstResultPercTextView;
            if (label == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonFirstResultPercTextView");
               label = null;
            }

            label.setVisibility(View.INVISIBLE);
            label = this.secondResultPercTextView;
            if (label == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonSecondResultPercTextView");
               label = null;
            }

            label.setVisibility(View.INVISIBLE);
            progressBar = this.firstProgressBar;
            if (progressBar == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonFirstProgressBar");
               progressBar = null;
            }

            progressBar.setProgress((int)this.firstResult);
            progressBar = this.secondProgressBar;
            if (progressBar == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonSecondProgressBar");
               progressBar = null;
            }

            progressBar.setProgress((int)this.secondResult);
            layout = this.rdaRingView;
            if (layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("RDARingView");
               layout = null;
            }

            layout.setVisibility(View.GONE);
            layout = this.progressBarView;
            if (layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("progressBarView");
               layout = null;
            }

            layout.setVisibility(View.VISIBLE);
            if (this.comparisonTitle != null) {
               this.applyProgressTint(this.comparisonTitle);
               Unit unit = Unit.INSTANCE;
            }

            progressBar = this.secondProgressBar;
            if (progressBar == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonSecondProgressBar");
               progressBar = null;
            }

            progressBar.setAlpha(0.5F);
            break;
         // MEAL shows the ring block and hides the progress bars. The bars' progress is not set
         // here, so they keep their layout values.
         case 1:
            label = this.flagView;
            if (label == null) {
               Intrinsics.throwUninitializedPropertyAccessException("comparisonFlag");
               label = null;
            }

            label.setVisibility(View.GONE);
            layout = this.rdaRingView;
            if (layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("RDARingView");
               layout = null;
            }

            layout.setVisibility(View.VISIBLE);
            layout = this.progressBarView;
            if (layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("progressBarView");
            } else {
               targetView = layout;
            }

            targetView.setVisibility(View.GONE);
            break;
         default:
            throw new NoWhenBranchMatchedException();
      }

      return v;
   }

   /**
    * Stored in the Bundle by ordinal, so the declaration order is part of the argument format and
    * reordering changes what stored values select.
    */
   public static enum ComparisonType {
      MEAL,
      BREATH,
      SYMPTOM;

   }

   public static final class Companion {
      /**
       * The type must not be null. A null drawable is stored as 0, and a null title is stored as
       * is, which later skips ring colors and tint.
       */
      public final ComparisonFragment newInstance(ComparisonFragment.ComparisonType comparisonType, Integer comparisonDrawable, String comparisonTitle, float firstResult, float secondResult) {
         Intrinsics.checkNotNullParameter(comparisonType, "comparisonType");
         ComparisonFragment fragment = new ComparisonFragment();
         Bundle args = new Bundle();
         args.putInt("ARG_COMPARISON_DRAWABLE", comparisonDrawable == null ? 0 : comparisonDrawable);
         args.putInt("ARG_COMPARISON_TYPE", comparisonType.ordinal());
         args.putString("ARG_COMPARISON_TITLE", comparisonTitle);
         args.putFloat("ARG_COMPARISON_FIRST_RESULT", firstResult);
         args.putFloat("ARG_COMPARISON_SECOND_RESULT", secondResult);
         fragment.setArguments(args);
         return fragment;
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   // Maps each comparison type to its branch number in onCreateView.
   public static final class WhenMappings {
      /**
       * Filled once when the class loads. Its length equals the number of enum constants, so every
       * ordinal has a slot.
       */
      public static final int[] $EnumSwitchMapping$0;

      static {
         int[] mapping = new int[ComparisonFragment.ComparisonType.values().length];
         mapping[ComparisonFragment.ComparisonType.MEAL.ordinal()] = 1;
         mapping[ComparisonFragment.ComparisonType.BREATH.ordinal()] = 2;
         mapping[ComparisonFragment.ComparisonType.SYMPTOM.ordinal()] = 3;
         $EnumSwitchMapping$0 = mapping;
      }
   }
}
