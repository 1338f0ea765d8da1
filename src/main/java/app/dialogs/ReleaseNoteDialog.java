/*
 * Shows a release-note dialog whose title, text, button label and image are chosen by an integer
 * id passed in the fragment arguments. Companion.newInstance stores the id, onCreate reads it
 * back, and onCreateView styles the window, logs an analytics event, inflates the layout and calls
 * bindViews to fill it. Id 1 has its own texts and a lightbulb image; any other id gives empty
 * texts, a "Done" button and no image. The dismiss button closes the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

import kotlin.jvm.internal.Intrinsics;

import app.charts.AnalyticsLogger;

public final class ReleaseNoteDialog extends DialogFragment {

    /**
     * Single shared instance of the static helper, used to build instances and to style the
     * window.
     */
    public static final Companion factory = new Companion();

    private Drawable lightbulbIcon;
    /**
     * Set in onCreateView before bindViews reads it.
     */
    private View rootView;
    /**
     * Read from the arguments in onCreate; defaults to 0 when the key is absent.
     */
    private int releaseNoteId;

    /**
     * Created once per instance; bindViews attaches it to the dismiss button.
     */
    private final View.OnClickListener dismissListener = (dismissClick) -> {this.onDismissClicked(this, dismissClick);};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are asserted non-null, so onCreate throws unless the dialog was built through
        // newInstance or given arguments some other way.
        Intrinsics.checkNotNull(args);
        releaseNoteId = args.getInt("release_note_id", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        AnalyticsLogger.logEvent("scanned_food_addded_to_meal");
        Companion companion = factory;
        Dialog dialog = this.getDialog();
        Resources resources = this.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        // Styling runs before inflation because the no-title feature has to be requested before
        // the dialog's content is set.
        companion.styleDialog(dialog, resources);
        this.rootView = inflater.inflate(R.layout.dialog_release_note, container, false);
        View root = this.rootView;
        // Throws if rootView is still null; the inflate call just above normally sets it.
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }

        this.bindViews(root);
        root = this.rootView;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        }

        return root;
    }

    private final void bindViews(View view) {
        TextView title = view.findViewById(R.id.tv_title);
        TextView explanation = view.findViewById(R.id.tv_explanation);
        ImageView featureImage = view.findViewById(R.id.feature_image);
        View root = this.rootView;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            root = null;
        }

        // The button is looked up from rootView, not from the view parameter. onCreateView passes
        // rootView in, so both refer to the same view.
        TextView dismissButton = root.findViewById(R.id.btn_dismiss_dialog);
        dismissButton.setOnClickListener(this.dismissListener);
        String text;
        // Three switches on the same id pick the title, body and button label. Adding a note means
        // adding a case to each switch and to the image choice below.
        switch(this.releaseNoteId) {
            case 1:
                text = "Light Mode";
                break;
            default:
                text = "";
        }

        title.setText(text);
        switch(this.releaseNoteId) {
            case 1:
                text = "We have now introduced light mode to the GutTrack App. You can change your app theme by going to Settings > Preferences > Colour Theme. \n\nYou can also set trends as your default home page in Settings > Preferences > Home Screen. ";
                break;
            default:
                text = "";
        }

        explanation.setText(text);
        switch(this.releaseNoteId) {
            case 1:
                text = "OK";
                break;
            default:
                text = "Done";
        }

        dismissButton.setText(text);
        // Only id 1 gets an image. For any other id the ImageView is set to GONE, so it takes no
        // space in the layout.
        this.lightbulbIcon = this.releaseNoteId == 1 ? getContext().getResources().getDrawable(R.drawable.ic_discovery_lightbulb, null) : null;
        if (this.lightbulbIcon != null) {
            featureImage.setImageDrawable(this.lightbulbIcon);
        } else {
            featureImage.setVisibility(View.GONE);
        }

    }

    public static final class Companion {
        public final ReleaseNoteDialog newInstance(int releaseNoteId) {
            ReleaseNoteDialog dialog = new ReleaseNoteDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("release_note_id", releaseNoteId);
            dialog.setArguments(bundle);
            return dialog;
        }

        private Companion() {
        }

        /**
         * Asserts that both the dialog and its window are non-null. Because getDialog can return
         * null, call this only while the fragment is shown as a dialog.
         */
        public final void styleDialog(Dialog dialog, Resources resources) {
            Intrinsics.checkNotNullParameter(resources, "resources");
            Intrinsics.checkNotNull(dialog);
            Window window = dialog.getWindow();
            Intrinsics.checkNotNull(window);
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window = dialog.getWindow();
            Intrinsics.checkNotNull(window);
            window.setBackgroundDrawable(ResourcesCompat.getDrawable(resources, R.drawable.rounded_transparent_background, null));
        }
    }

    /**
     * Closes the dialog; no listener or result is reported.
     */
    private static final void onDismissClicked(ReleaseNoteDialog dialog, View theView) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        int currentReleaseNoteId = dialog.releaseNoteId;
        dialog.dismiss();
    }
}
