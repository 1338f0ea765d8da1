package app.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.R;

/**
 * A dialog fragment that displays information about a fodmap ingredient
 */
public class FodmapInfoDialog extends DialogFragment {
    /**
     * Screen coordinates, in pixels, that place the dialog and its pointer triangle.
     */
    private int xOffset;
    private int yOffset;
    private String fodmapType;

    /** Used by the framework when it restores the dialog; the values come back from the saved state. */
    public FodmapInfoDialog() {
        this(0, 0, null);
    }

    /**
     * Constructor to later populate the fragment's locations
     * @param xOffset x value the dialog's triangle is lined up with
     * @param yOffset y value to translate the dialog to
     * @param fodmapType the fodmap type whose details are shown
     */
    public FodmapInfoDialog(int xOffset, int yOffset, String fodmapType) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.fodmapType = fodmapType;
    }

    /**
     * Creates a top right aligned dialog and sets the translation of the dialog to its proper location.
     * Inflates the fragments layout and populates details depending on fodmap type
     * @param inflater LayoutInflater object that can be used to inflate any views in the fragment
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to
     * @param savedInstanceState This fragment is being re-constructed from a previous saved state
     *                           as given here
     * @return The fragments inflated view
     */
    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            xOffset = savedInstanceState.getInt("x offset");
            yOffset = savedInstanceState.getInt("y offset");
            fodmapType = savedInstanceState.getString("fodmap type");
        }
        // Inflate the dialog's view
        View view = inflater.inflate(R.layout.dialog_fodmap_info, container, false);
        View rl_triangle = view.findViewById(R.id.rl_triangle);

        // Get the dialog's views
        TextView title_text = view.findViewById(R.id.info_title);
        TextView body_text = view.findViewById(R.id.info_body);
        ImageView info_image = view.findViewById(R.id.info_image);
        RelativeLayout info_layout = view.findViewById(R.id.info_image_container);

        // Position the dialog at the top right, offset vertically
        Window window = getDialog().getWindow();
        // Gravity is set to top right, so params.y is measured down from the top edge and the
        // right edge is the horizontal anchor.
        window.setGravity( Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.y = yOffset;
        window.setAttributes(params);

        // Set a transparent background
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Calculate the triangle's padding so that it lines up with the horizontal offset
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // Right padding pushes the triangle left until it sits over xOffset, with a 25 dp
        // correction. For example, a width of 1080 px, xOffset 900 and 25 dp = 75 px give 105 px
        // of padding. A negative result is possible when xOffset is close to the right edge.
        int padding_width = (int) (displayMetrics.widthPixels - xOffset - AppUtils.dpToPx(getContext(), 25));
        rl_triangle.setPadding(0, 0, padding_width, 0);

        // Update the title, text and image based on the fodmap type
        switch(fodmapType) {
            case "fructose":
                title_text.setText(R.string.fructose);
                body_text.setText(R.string.fructose_info_dialog_text);
                info_image.setImageResource(R.drawable.ic_fructose_discovery);
                break;
            case "lactose":
                title_text.setText(R.string.lactose);
                body_text.setText(R.string.lactose_info_dialog_text);
                info_image.setImageResource(R.drawable.ic_lactose_discovery);
                break;
            case "inulin":
                title_text.setText(R.string.inulin);
                body_text.setText(R.string.inulin_info_dialog_text);
                info_image.setImageResource(R.drawable.ic_inulin_discovery);
                break;
            // FOS, GOS and mannitol have no image, so the whole image container is hidden rather
            // than only the ImageView.
            case "fos":
                title_text.setText(R.string.fos);
                body_text.setText(R.string.fos_info_dialog_text);
                info_layout.setVisibility(View.GONE);   // Hide the image view
                break;
            case "gos":
                title_text.setText(R.string.gos);
                body_text.setText(R.string.gos_info_dialog_text);
                info_layout.setVisibility(View.GONE);   // Hide the image view
                break;
            case "mannitol":
                title_text.setText(R.string.mannitol);
                body_text.setText(R.string.mannitol_info_dialog_text);
                info_layout.setVisibility(View.GONE);   // Hide the image view
                break;
            case "sorbitol":
                title_text.setText(R.string.sorbitol);
                body_text.setText(R.string.sorbitol_info_dialog_text);
                info_image.setImageResource(R.drawable.ic_sorbitol_discovery);
                break;
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("x offset", xOffset);
        outState.putInt("y offset", yOffset);
        outState.putString("fodmap type", fodmapType);
    }

    /**
     * Hides the keyboard when the dialog is dismissed
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hide the keyboard when this dialog is dismissed
        View currentFocus = requireActivity().getCurrentFocus();
        // This hides the keyboard of whichever view in the host activity has focus. Nothing is
        // done when no view has focus.
        if(currentFocus != null)
            AppUtils.hideKeyboard(currentFocus);
        super.onDismiss(dialog);
    }
}
