/*
 * Shows a meal photo and, when editing is allowed, offers to choose another photo or remove it.
 * newInstance packs the filename and two flags into arguments, onCreate reads them and keeps the
 * host when it is a MealLogActivity, and onCreateView loads the image with Picasso. Both buttons
 * hand the action to the host activity and then dismiss.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.MealLogActivity;
import com.prirovo.pressdemo.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class MealImageDialog extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    public static String ARG_IMAGE_FILENAME = "image_filename";
    public static String ARG_IS_URI = "is_uri";
    public static String ARG_CAN_EDIT = "can_edit";

    /**
     * Null when the host is not a MealLogActivity; the remove and choose handlers call it without
     * a check, so editing needs that host.
     */
    private MealLogActivity mealLogActivity;
    private Picasso picasso;
    private String imageFilename;
    /**
     * These defaults hold when no arguments are set: a name relative to the files directory and no
     * editing.
     */
    private Boolean isUri = false;
    private Boolean canEdit = false;



    public static MealImageDialog newInstance(String imageFilename, boolean isUri, boolean canEdit) {
        MealImageDialog newInstance = new MealImageDialog();

        Bundle args = new Bundle();

        args.putString(ARG_IMAGE_FILENAME, imageFilename);
        args.putBoolean(ARG_IS_URI, isUri);
        args.putBoolean(ARG_CAN_EDIT, canEdit);

        newInstance.setArguments(args);

        return newInstance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof MealLogActivity) {
            this.mealLogActivity = (MealLogActivity) getActivity();
        }

        Bundle args = getArguments();
        if (args != null) {
            imageFilename = args.getString(ARG_IMAGE_FILENAME);
            isUri = args.getBoolean(ARG_IS_URI);
            canEdit = args.getBoolean(ARG_CAN_EDIT);
        }

        picasso = Picasso.get();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.dialog_meal_image, container, false);

        ImageView imageView = rootView.findViewById(R.id.meal_image);
        TextView chooseButton = rootView.findViewById(R.id.choose_photo);
        TextView removeButton = rootView.findViewById(R.id.remove_photo);

        // With isUri the filename is used as a path as it stands; otherwise it is resolved inside
        // the app's private files directory, so meal.jpg becomes filesDir/meal.jpg.
        if (isUri) {
            File file = new File(imageFilename);
            picasso.load(file).into(imageView);
        }
        else {
            File file = new File(getActivity().getFilesDir(), imageFilename);
            picasso.load(file).into(imageView);

        }

        // The hidden buttons keep their listeners below but cannot be tapped while gone.
        if (!canEdit) {
            chooseButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
        }


        removeButton.setOnClickListener(v -> onRemoveClicked(v));
        chooseButton.setOnClickListener(v -> onChooseClicked(v));


        return rootView;
    }

    private void onRemoveClicked(View v){
        // The host resets its picker before the dialog closes.
        mealLogActivity.resetPhotoPicker();
        dismiss();
    }

    private void onChooseClicked(View v){
        mealLogActivity.clearAndChoosePhoto();
        dismiss();
    }

}
