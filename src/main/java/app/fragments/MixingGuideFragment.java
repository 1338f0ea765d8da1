/*
 * Shows a mixing guide for one food challenge and then opens the mixture dialog. The id travels
 * from newInstance through the arguments bundle to onCreate, which stores it for onCreateView.
 * onCreateView uses the same id test twice: first to pick the hot or cold layout, then to fill
 * that layout's text views. Those texts are formatted with the challenge title. Which texts appear
 * depends on PG mode and, for one challenge, on the configured organization name. The button opens
 * a dialog that cannot be cancelled.
 */
package app.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialogs.FoodChallengeMixtureDialog;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.R;

public class MixingGuideFragment extends Fragment
{
    /**
     * Set only in onCreate from the "food_id" argument. Without arguments it stays 0, which is not
     * in the cold list, so the hot guide is shown.
     */
    private int foodId;
    /**
     * Kept empty because the framework recreates fragments through a no-argument constructor; the
     * id survives only through the arguments bundle.
     */
    public MixingGuideFragment() {}

    /**
     * Stores the id under "food_id", the key onCreate reads back. Arguments are restored when the
     * fragment is recreated, unlike plain fields.
     */
    public static MixingGuideFragment newInstance(int foodId)
    {
        Bundle args = new Bundle();
        args.putInt("food_id", foodId);
        MixingGuideFragment fragment = new MixingGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            foodId = getArguments().getInt("food_id");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        int layoutId;
        // Challenges -10, -8, -12, -11 and -13 are mixed cold; all others use the hot guide
        if (foodId != -10 && foodId != -8 && foodId != -12 && foodId != -11 && foodId != -13)
        {
            layoutId = R.layout.fragment_mixing_guide_hot;
        }
        else
        {
            layoutId = R.layout.fragment_mixing_guide_cold;
        }

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(layoutId, container, false);
        // Captured as final so the click listener below can pass it to AppUtils.showDialog; the
        // cast requires an AppCompatActivity host.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        // The title keeps its casing for headings, while the lower-cased copy is inserted into
        // running sentences.
        final String foodTitle = Challenge.getFodmapTitle(foodId);
        String eatingTermLC = foodTitle.toLowerCase();

        // This must match the layout test above exactly. Otherwise the view ids looked up here
        // would belong to the layout that was not inflated.
        if (foodId != -10 && foodId != -8 && foodId != -12 && foodId != -11 && foodId != -13)
        {
            TextView title = (TextView) viewGroup.findViewById(R.id.mixing_guide_hot_title);
            TextView subtitle = (TextView) viewGroup.findViewById(R.id.mixing_guide_hot_subtitle);
            TextView caution = (TextView) viewGroup.findViewById(R.id.mixing_guide_caution_text);
            TextView heating = (TextView) viewGroup.findViewById(R.id.mixing_guide_hot_step3);

            String titleText = getResources().getString(R.string.hot_mixing_guide_title, foodTitle);
            // PG mode changes only the subtitle wording; the title, caution and heating texts are
            // the same either way.
            String subtitleText = AppSettings.isPgMode()
                    ? getResources().getString(R.string.PG_hot_mixing_guide_subtitle, eatingTermLC)
                    : getResources().getString(R.string.hot_mixing_guide_subtitle, eatingTermLC);

            // The caution and step 3 strings are parsed as HTML, so markup in those resources is
            // rendered rather than shown literally.
            Spanned cautionText = Html.fromHtml(getResources().getString(R.string.hot_mixing_guide_caution, eatingTermLC));
            Spanned heatingText = Html.fromHtml(getResources().getString(R.string.hot_mixing_guide_step3, eatingTermLC));

            title.setText(titleText);
            subtitle.setText(subtitleText);
            caution.setText(cautionText);
            heating.setText(heatingText);
        }
        else
        {
            TextView coldTitle = (TextView) viewGroup.findViewById(R.id.mixing_guide_cold_title);
            TextView coldSubtitle = (TextView) viewGroup.findViewById(R.id.mixing_guide_cold_subtitle);
            TextView coldStep1 = (TextView) viewGroup.findViewById(R.id.mixing_guide_cold_step1);
            TextView coldStep2 = (TextView) viewGroup.findViewById(R.id.mixing_guide_cold_step2);
            TextView coldStep3 = (TextView) viewGroup.findViewById(R.id.mixing_guide_cold_step3);
            TextView coldStep4 = (TextView) viewGroup.findViewById(R.id.mixing_guide_cold_step4);
            TextView coldStep5 = (TextView) viewGroup.findViewById(R.id.mixing_guide_cold_step5);

            // -12 is the lactulose challenge
            if(foodId == -12) {
                // An exact match on the organization name reduces the guide to two enlarged steps.
                // It also hides the title and steps 3 to 5.
                if(AppSettings.getOrganizationName().equals("Johns Hopkins Medicine") ) {
                    coldTitle.setVisibility(View.GONE);
                    coldStep1.setText(R.string.JHM_lactulose_mixing_guide_step1);
                    coldStep2.setText(R.string.JHM_lactulose_mixing_guide_step2);
                    coldStep1.setTextSize(24);
                    coldStep2.setTextSize(24);

                    coldStep3.setVisibility(View.GONE);
                    coldStep4.setVisibility(View.GONE);
                    coldStep5.setVisibility(View.GONE);
                } else {
                    coldStep1.setText(R.string.lactulose_mixing_guide_step1);
                    coldStep2.setText(R.string.lactulose_mixing_guide_step2);
                    coldStep3.setText(R.string.lactulose_mixing_guide_step3);
                    coldStep4.setText(R.string.lactulose_mixing_guide_step4);

                    // This branch always uses the PG subtitle, whatever isPgMode returns.
                    coldSubtitle.setText(getResources().getString(R.string.PG_mixing_guide_subtitle, eatingTermLC));
                    coldStep5.setVisibility(View.GONE);
                }
            } else {
                // Cold challenges other than -12 keep the layout's own steps 1 and 4. Step 3 is
                // replaced only in PG mode.
                coldStep2.setText(Html.fromHtml(getResources().getString(R.string.cold_mixing_guide_step2, eatingTermLC)));
                if (AppSettings.isPgMode()) {
                    coldSubtitle.setText(getResources().getString(R.string.PG_mixing_guide_subtitle, eatingTermLC));
                    coldStep3.setText(R.string.glucose_mixing_guide_step3);
                } else {
                    coldSubtitle.setText(getResources().getString(R.string.cold_mixing_guide_subtitle, eatingTermLC));
                }

                // Step 5 is shown explicitly here, while both lactulose branches hide it.
                coldStep5.setVisibility(View.VISIBLE);
            }
            // Runs for every cold challenge, including the case where the title was hidden above.
            coldTitle.setText(getResources().getString(R.string.cold_mixing_guide_title, foodTitle));
        }
        Button nextButton = (Button) viewGroup.findViewById(R.id.return_to_testing_overview_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-cancelable dialog cannot be dismissed with the back button or an outside
                // tap, so the user must answer it.
                DialogFragment fragment = FoodChallengeMixtureDialog.newInstance();
                fragment.setCancelable(false);
                AppUtils.showDialog(activity, fragment);
            }
        });

        return viewGroup;
    }
}
