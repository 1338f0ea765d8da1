/*
 * Asks a yes/no question in the shared dialog_template layout, with that layout's title and image
 * hidden. Yes closes the dialog and opens MainActivity; No only closes it.
 */
package app.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

public class FoodChallengeMixtureDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog and its window can both be null, so the title removal and transparent
        // background are applied only when both exist. The transparent window background lets the
        // layout's own shape show through.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow()
                    .setBackgroundDrawableResource(android.R.color.transparent);
        }

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.dialog_template, container, false);

        TextView mTitleTextView = view.findViewById(R.id.dialog_title);
        AppCompatButton mPositiveButton = view.findViewById(R.id.dialog_button_positive);
        AppCompatButton mNegativeButton = view.findViewById(R.id.dialog_button_negative);
        TextView mDialogTextView = view.findViewById(R.id.dialog_text);
        ImageView mImage = view.findViewById(R.id.dialog_image);
        // The template's title and image are hidden, so only the question text and the two buttons
        // show.
        mTitleTextView.setVisibility(View.GONE);
        mDialogTextView.setText(R.string.food_challenge_mixture_question);
        mPositiveButton.setText(R.string.food_challenge_mixture_yes);
        mNegativeButton.setText(R.string.food_challenge_mixture_no);
        mImage.setVisibility(View.GONE);

        mPositiveButton.setOnClickListener(this::onPositiveClicked);
        mNegativeButton.setOnClickListener(this::onNegativeClicked);

        return view;
    }

    private void onNegativeClicked(View theView) {
        dismiss();
    }

    private void onPositiveClicked(View theView) {
        // dismiss schedules the fragment's removal, so getActivity on the next line still returns
        // the host.
        dismiss();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
    }

    /**
     * Takes no arguments, so the question and labels are fixed by onCreateView.
     */
    public static FoodChallengeMixtureDialog newInstance() {
        FoodChallengeMixtureDialog dialog = new FoodChallengeMixtureDialog();
        return dialog;
    }
}
