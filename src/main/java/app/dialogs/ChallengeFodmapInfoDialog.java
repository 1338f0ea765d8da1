/*
 * Shows one of four information layouts chosen by an integer index passed through the fragment
 * arguments, with a done button that reports to the hosting activity. newInstance stores the
 * index, onCreate reads it back and takes the host, and onCreateView picks the layout from the
 * index.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

import app.fragments.PeriodChangeListener;

public class ChallengeFodmapInfoDialog extends DialogFragment {

    /**
     * Stays 0 when no arguments were set, which falls to the inulin layout.
     */
    private int fodmapIndex;
    private PeriodChangeListener host;

    public static ChallengeFodmapInfoDialog newInstance(int index){
        ChallengeFodmapInfoDialog dialog = new ChallengeFodmapInfoDialog();


        Bundle args = new Bundle();
        args.putInt("which_fodmap", index);

        dialog.setArguments(args);

        return dialog;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null){
            fodmapIndex = getArguments().getInt("which_fodmap");
        }

        // The hosting activity must implement PeriodChangeListener; otherwise this cast throws
        // ClassCastException.
        host = (PeriodChangeListener) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requested before inflation, while the dialog has no content yet.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Inflate the fragment; any other index shows the inulin layout
        int dialogLayout;
        switch(fodmapIndex){
            case -8:
                dialogLayout = R.layout.dialog_high_sorbitol;
                break;
            case -9:
                dialogLayout = R.layout.dialog_high_lactose;
                break;
            case -10:
                dialogLayout = R.layout.dialog_high_fructose;
                break;
            default:
                 dialogLayout = R.layout.dialog_high_inulin;

        }
        View rootView = inflater.inflate(dialogLayout, container, false);

        Button button = rootView.findViewById(R.id.fodmap_info_done);
        button.setOnClickListener(v -> onDoneClicked(v));



        return rootView;
    }

    private void onDoneClicked(View v){
        // The done button only notifies the host; this method does not dismiss the dialog itself.
        host.onPeriodChanged();
    }
}
