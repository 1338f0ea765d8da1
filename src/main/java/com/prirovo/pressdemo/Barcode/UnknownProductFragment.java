/*
 * Dialog asking the user what to do with a barcode that has no known product. newInstance stores
 * the barcode in the fragment arguments, and onCreate reads it back. onCreateView inflates the
 * layout, removes the dialog title, sets a rounded background and wires both buttons. Yes
 * dismisses the dialog and replaces the scanning container's content with a NameEntryFragment for
 * that barcode. No finishes the whole host activity.
 */
package com.prirovo.pressdemo.Barcode;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.prirovo.pressdemo.R;

import app.servings.NameEntryFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link UnknownProductFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public final class UnknownProductFragment extends DialogFragment {
    /**
     * Shared instance behind the static newInstance.
     */
    public static final Companion companion = new Companion(null);
    /**
     * Argument key written by Companion.newInstance and read back in onCreate.
     */
    private static final String BARCODE = "barcode";
    private static final String TAG = "UnknownProductFragment";
    /**
     * Remains null if the fragment is created without arguments.
     */
    private String barcode;
    private Button noButton;
    private Button yesButton;

    // opens the name entry screen for the unknown barcode
    private static final void onYesClicked(UnknownProductFragment unknownProductFragment, View v) {
        Intrinsics.checkNotNullParameter(unknownProductFragment, "this$0");
        NameEntryFragment fragment = NameEntryFragment.FACTORY.newInstance(unknownProductFragment.barcode);
        Log.v(TAG, unknownProductFragment.barcode);
        // The dialog is dismissed before the parent fragment manager swaps in the name entry
        // screen.
        unknownProductFragment.dismiss();
        FragmentTransaction ft = unknownProductFragment.getParentFragmentManager().beginTransaction();
        // The tag lets the name entry fragment be looked up later through the fragment manager.
        ft.replace(R.id.barcode_scanning_container, fragment, "IngredientScannerNameFragment").setReorderingAllowed(true).commit();
    }

    private static final void onNoClicked(UnknownProductFragment unknownProductFragment, View v) {
        Intrinsics.checkNotNullParameter(unknownProductFragment, "this$0");
        // Ends the host activity rather than only closing the dialog.
        unknownProductFragment.requireActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields "" instead of null.
            String barcodeArg = args.getString(BARCODE, "");
            Intrinsics.checkNotNullExpressionValue(barcodeArg, "it.getString(BARCODE, \"\")");
            this.barcode = barcodeArg;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the dialog framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_unknown_product, container, false);
        View noView = v.findViewById(R.id.unknown_product_no_button);
        Intrinsics.checkNotNullExpressionValue(noView, "v.findViewById(R.id.unknown_product_no_button)");
        this.noButton = (Button) noView;
        View yesView = v.findViewById(R.id.unknown_product_yes_button);
        Intrinsics.checkNotNullExpressionValue(yesView, "v.findViewById(R.id.unknown_product_yes_button)");
        this.yesButton = (Button) yesView;
        Button noButtonView = this.noButton;
        Button button = null;
        if (noButtonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("noButton");
            noButtonView = null;
        }
        noButtonView.setOnClickListener(view -> onNoClicked(this, view));
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and this check throws in
        // that case.
        Intrinsics.checkNotNull(dialog);
        Window window = dialog.getWindow();
        Intrinsics.checkNotNull(window);
        // The feature must be requested before the dialog content is shown.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Passing null as the theme resolves the drawable without theme attributes.
        window.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_transparent_background, null));
        Button yesButtonView = this.yesButton;
        if (yesButtonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("yesButton");
        } else {
            button = yesButtonView;
        }
        button.setOnClickListener(view -> onYesClicked(this, view));
        return v;
    }

    /**
     * Static entry point that delegates to the companion, so callers need not reach the Companion
     * field.
     */
    public static final UnknownProductFragment newInstance(String barcode) {
        return companion.newInstance(barcode);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final UnknownProductFragment newInstance(String barcode) {
            // A null barcode is rejected here, before any fragment is created.
            Intrinsics.checkNotNullParameter(barcode, "barcode");
            UnknownProductFragment fragment = new UnknownProductFragment();
            Bundle args = new Bundle();
            args.putString(UnknownProductFragment.BARCODE, barcode);
            // Arguments are restored when the fragment is recreated, which is why onCreate reads
            // the barcode from them instead of it being passed through a constructor.
            fragment.setArguments(args);
            return fragment;
        }
    }
}
