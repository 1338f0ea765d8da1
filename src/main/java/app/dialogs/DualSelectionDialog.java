/*
 * Offers two labelled image choices under a title and reports which side was tapped. newInstance
 * puts the title, labels and drawable ids into the arguments, and onCreate copies them into
 * fields. onCreateView applies them to the layout together with the paddings. The text and image
 * of each side share one click handler. The dialog never dismisses itself on a choice, so closing
 * it is left to the listener or to the user.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

public class DualSelectionDialog extends DialogFragment {

    public interface DualSelectionListener {
        void onLeftSelected();
        void onRightSelected();
    }

    private DualSelectionListener listener;
    private String title;
    private String leftLabel;
    private String rightLabel;
    private int leftResId;
    private int rightResId;
    /**
     * Uniform padding, in pixels, on all four sides of the left image. It is held only in this
     * field and not in the arguments, so set it before the view is created; a recreated dialog
     * falls back to 0.
     */
    public int leftPadding = 0;
    public int rightPadding = 0;

    /**
     * Taps are ignored while no listener is set, and nothing here dismisses the dialog.
     */
    private void onLeftClicked(View view){
        if (listener != null) listener.onLeftSelected();
    }

    private void onRightClicked(View view){
        if (listener != null) listener.onRightSelected();
    }

    public static DualSelectionDialog newInstance(String dialogTitle, String leftLabel, String rightLabel, int leftResId, int rightResId) {
        DualSelectionDialog result = new DualSelectionDialog();
        Bundle data = new Bundle();
        data.putString("label_title", dialogTitle);
        data.putString("label_left", leftLabel);
        data.putString("label_right", rightLabel);
        data.putInt("res_left", leftResId);
        data.putInt("res_right", rightResId);
        result.setArguments(data);
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null strings and 0 for both image ids.
        if (getArguments() == null) return;
        title = getArguments().getString("label_title");
        leftLabel = getArguments().getString("label_left");
        rightLabel = getArguments().getString("label_right");
        leftResId = getArguments().getInt("res_left");
        rightResId = getArguments().getInt("res_right");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_dual_selection, container, false);

        TextView titleText = view.findViewById(R.id.tv_title);
        TextView leftText = view.findViewById(R.id.label_left);
        TextView rightText = view.findViewById(R.id.label_right);

        ImageView leftImage = view.findViewById(R.id.image_left);
        ImageView rightImage = view.findViewById(R.id.image_right);

        leftImage.setPadding(leftPadding, leftPadding, leftPadding, leftPadding);
        rightImage.setPadding(rightPadding, rightPadding, rightPadding, rightPadding);

        titleText.setText(title);
        leftText.setText(leftLabel);
        rightText.setText(rightLabel);
        leftImage.setImageResource(leftResId);
        rightImage.setImageResource(rightResId);

        // One listener object per side, so the text and the image of a side behave the same.
        View.OnClickListener leftListener = (View v) -> {
            this.onLeftClicked(v);
        };
        View.OnClickListener rightListener = (View v) -> {
            this.onRightClicked(v);
        };

        leftText.setOnClickListener(leftListener);
        leftImage.setOnClickListener(leftListener);
        rightText.setOnClickListener(rightListener);
        rightImage.setOnClickListener(rightListener);

        return view;
    }

    /**
     * The listener is not kept in the arguments, so a recreated dialog has none until this is
     * called again.
     */
    public void setListener(DualSelectionListener listener){
        this.listener = listener;
    }

}
