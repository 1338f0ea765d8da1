/*
 * Shows a fixed explanation string with styling applied at set character positions and at the
 * first occurrence of the words "low", "medium" and "high", each coloured with its result colour.
 * The OK button dismisses the dialog.
 */
package app.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

public final class FScoreExplanationDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            //noinspection ConstantConditions
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            //noinspection ConstantConditions
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View view = inflater.inflate(R.layout.dialog_f_score_explanation, container, false);

        AppCompatButton ok_button = view.findViewById(R.id.ok_button);

        TextView f_score_description = view.findViewById(R.id.f_score_description);
        String full_text = getString(R.string.f_score_more_long_explanation);
        SpannableString ss = new SpannableString(full_text);

        // These bold ranges, characters 4 to 22 and 27 to 31, are fixed offsets into the string
        // resource. Rewording or localizing the text shifts what they cover, and an end past the
        // text length makes setSpan throw.
        ss.setSpan(new StyleSpan(Typeface.BOLD),
                4,
                23,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD),
                27,
                32,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // indexOf finds only the first occurrence, even inside a longer word. If the word is
        // absent, indexOf returns -1: for "low" that gives the range -1 to 2, and setSpan throws.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.resultLow)),
                full_text.indexOf("low"),
                full_text.indexOf("low") + "low".length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.resultMed)),
                full_text.indexOf("medium"),
                full_text.indexOf("medium") + "medium".length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.resultHigh)),
                full_text.indexOf("high"),
                full_text.indexOf("high") + "high".length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Bolds the 60 characters before the last one. For example, a 200-character text gets the
        // range 139 to 199, which leaves its final character plain. Text shorter than 61
        // characters gives a negative start and setSpan throws.
        ss.setSpan(new StyleSpan(Typeface.BOLD),
                full_text.length() - 61,
                full_text.length() - 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        f_score_description.setText(ss);

        ok_button.setOnClickListener(v -> dismissDialog(this, v));

        return view;
    }

    /**
     * Static target of the OK button's lambda; it only closes the dialog.
     */
    private static final void dismissDialog(FScoreExplanationDialog dialog, View it) {
        dialog.dismiss();
    }
}
