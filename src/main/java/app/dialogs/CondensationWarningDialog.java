/*
 * Shows one of three warnings, chosen by a WarningType, in an untitled dialog with a transparent
 * window and a single OK button that closes it. newInstance stores the type both in a field and in
 * the arguments. onCreateView reads the type back from the arguments, so the choice survives when
 * the system recreates the fragment. It then picks the title and body strings, logs one view event
 * and renders the body as HTML.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

import app.charts.AnalyticsLogger;

public class CondensationWarningDialog extends DialogFragment {

    public enum WarningType {
        warning, stop, storage
    }

    /**
     * Used when neither newInstance nor the arguments supply a type; it is handled by the default
     * branch of the switch.
     */
    private WarningType warningType = WarningType.warning;

    private static final String ARG_WARNING_TYPE = "warningType";

    public static CondensationWarningDialog newInstance(WarningType warningType) {
        CondensationWarningDialog result = new CondensationWarningDialog();
        result.warningType = warningType;
        Bundle args = new Bundle();
        args.putSerializable(ARG_WARNING_TYPE, warningType);
        result.setArguments(args);
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog content is set, so it comes
        // first in onCreateView.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View view = inflater.inflate(R.layout.dialog_condensation_warning, container, false);

        TextView titleText = view.findViewById(R.id.condensation_title);
        Button okButton = view.findViewById(R.id.condensation_button_ok);
        TextView bodyText = view.findViewById(R.id.condensation_dialog_text);

        String textString = "";

        Bundle args = getArguments();
        // The arguments override the field because only they are restored after recreation.
        if (args != null && args.getSerializable(ARG_WARNING_TYPE) != null) {
            warningType = (WarningType) args.getSerializable(ARG_WARNING_TYPE);
        }

        // Each branch sets the title and body and logs exactly one analytics event per view
        // creation; the warning type has no case of its own and is served by default.
        switch (warningType) {

            case storage:
                titleText.setText(R.string.storage_dialog_title);
                textString = String.format(getString(R.string.storage_dialog_text));
                AnalyticsLogger.logEvent("viewed_storage_instruction");
                break;

            case stop:
                titleText.setText(R.string.stop_dialog_title);
                textString = getResources().getString(R.string.stop_dialog_text);
                AnalyticsLogger.logEvent("viewed_condensation_stop");
                break;

            default:
                titleText.setText(R.string.condensation_dialog_title);
                textString = getResources().getString(R.string.condensation_dialog_text);
                AnalyticsLogger.logEvent("viewed_condensation_warning");
                break;
        }

        // Html.fromHtml lets the string resources carry markup such as bold text or line breaks.
        bodyText.setText(Html.fromHtml(textString));
        okButton.setOnClickListener(this::onOkClicked);

        return view;
    }

    private void onOkClicked(View view) {
        dismiss();
    }
}
