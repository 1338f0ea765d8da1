/*
 * Shows two point totals, one for other meals and one for this meal, both as numbers and on an
 * animated ring. The totals arrive as fragment arguments set by Companion.newInstance and are read
 * in onCreate. A total above 100 is drawn in the resultHigh color. When the two together exceed
 * 100, a line shows the excess. The ring animates 100 ms after the view is created.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.CustomView.PointRingView;
import com.prirovo.pressdemo.R;

/* dialog that compares the points of this meal with the points of other meals */
public final class PointsBreakdownDialog extends DialogFragment {

    /**
     * Static entry point, used because newInstance lives on Companion rather than on the dialog
     * class.
     */
    public static final Companion companion = new Companion();
    private int otherMealsPoints;
    private int thisMealPoints;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Missing arguments or a missing key both give 0, so the dialog can still show with empty
        // totals.
        otherMealsPoints = bundle == null ? 0 : bundle.getInt("other_meals", 0);
        bundle = getArguments();
        thisMealPoints = bundle == null ? 0 : bundle.getInt("this_meal", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TextView thisMealSignView;
        TextView exceededView;
        TextView otherMealsPointsView;
        TextView otherSignView;
        TextView thisMealPointsView;
        View v;
        // Assumes the fragment is shown as a dialog, so getDialog and its window are non-null
        // here.
        Dialog dialog = this.getDialog();
        Window dialogWind = dialog.getWindow();
        // The title feature has to be requested before the content is added, which is why it comes
        // before inflating.
        dialogWind.requestFeature(Window.FEATURE_NO_TITLE);

        this.getDialog().getWindow().setBackgroundDrawable(
                ResourcesCompat.getDrawable(
                        this.getResources(),
                        R.drawable.rounded_transparent_background, null)
        );
        v = inflater.inflate(R.layout.dialog_points_breakdown, container, false);

        otherMealsPointsView = (TextView) v.findViewById(R.id.tv_other_meals_percent);
        otherSignView = (TextView) v.findViewById(R.id.tv_other_meals_percent_sign);
        thisMealPointsView = (TextView) v.findViewById(R.id.tv_this_meal_percent);
        thisMealSignView = (TextView) v.findViewById(R.id.tv_this_meal_percent_sign);
        exceededView = (TextView) v.findViewById(R.id.tv_exceeded);

        otherMealsPointsView.setText(String.valueOf(this.otherMealsPoints));
        thisMealPointsView.setText(String.valueOf(this.thisMealPoints));
        // Each total is checked on its own. For example, 80 and 40 recolor neither number, but
        // their sum of 120 still shows "You have exceeded the RDA by 20%".
        if (this.otherMealsPoints > 100) {
            otherMealsPointsView.setTextColor(getResources().getColor(R.color.resultHigh));
            otherSignView.setTextColor(getResources().getColor(R.color.resultHigh));
        }
        if (this.thisMealPoints > 100) {
            thisMealPointsView.setTextColor(getResources().getColor(R.color.resultHigh));
            thisMealSignView.setTextColor(getResources().getColor(R.color.resultHigh));
        }


        // Strictly greater than 100, so a sum of exactly 100 keeps the line hidden.
        if (this.otherMealsPoints + this.thisMealPoints > 100) {
            exceededView.setVisibility(View.VISIBLE);

            exceededView.setText("You have exceeded the RDA by " +
                    (this.otherMealsPoints + this.thisMealPoints - 100) + "%");
        }
        return v;
    }

    /**
     * The other-meals total drives the main arc and this meal's total drives the secondary arc.
     * invalidate requests a redraw with the new values.
     */
    private  static void refreshPointRing(PointRingView pointRingView, PointsBreakdownDialog dialog) {
        pointRingView.animateMealArc(dialog.otherMealsPoints);
        pointRingView.animateSecondaryArc(dialog.thisMealPoints, true);
        pointRingView.invalidate();
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        PointRingView pointRingView = view.findViewById(R.id.points_ring_view);
        // The Handler is bound to the current thread's looper, so the animation runs on the UI
        // thread. The 100 ms delay lets the ring lay out before it animates.
        new Handler().postDelayed(() -> refreshPointRing(pointRingView, this), 100);
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The keys set here must match the ones onCreate reads.
         */
        public PointsBreakdownDialog newInstance(int otherMealsPoints, int thisMealPoints) {
            PointsBreakdownDialog fragment = new PointsBreakdownDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("other_meals", otherMealsPoints);
            bundle.putInt("this_meal", thisMealPoints);
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
