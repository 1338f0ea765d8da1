/*
 * Shows a breathing guide pinned to the bottom of the screen at most of its width. The
 * question-mark icon swaps the guide text for a question text and changes the title, and the
 * accept button closes the dialog.
 */
package app.dialogs;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.R;

public class ExhalationGuideDialog extends DialogFragment {




    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the fragment
        View rootView = inflater.inflate(R.layout.dialog_exhalation_guide, container, false);

        // The start state is set here in code: guide text shown, question text hidden.
        RelativeLayout exhalationTextLayout = rootView.findViewById(R.id.exhalation_text);
        exhalationTextLayout.setVisibility(View.VISIBLE);

        TextView questionTextView = rootView.findViewById(R.id.exhalation_question_text);
        questionTextView.setVisibility(View.GONE);

        TextView exhaleHeader = rootView.findViewById(R.id.exhalation_guide_title);

        Button accept = rootView.findViewById(R.id.exhalation_guide_button);

        ImageView questionMark = rootView.findViewById(R.id.question_mark);

        // A one-way switch: nothing in this dialog swaps the texts back.
        questionMark.setOnClickListener(view -> showExtraText(exhalationTextLayout, questionTextView, exhaleHeader, view) );

        accept.setOnClickListener(v -> onGuideButtonClicked(v) );



        return rootView;
    }

    private void showExtraText(RelativeLayout exhalationTextLayout, TextView questionTextView, TextView exhaleHeader, View view) {
        exhalationTextLayout.setVisibility(View.GONE);
        questionTextView.setVisibility(View.VISIBLE);
        exhaleHeader.setText(getResources().getString(R.string.exhalation_guide_extra_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog takes 90% of the screen width and sits at the bottom.
        Window w = getDialog().getWindow();
        Point size = new Point();
        Display dis = w.getWindowManager().getDefaultDisplay();
        dis.getSize(size);
        // On a 1080-pixel-wide display the dialog becomes 972 pixels wide; its height follows the
        // content. This is applied on every resume, after the dialog's window is showing.
        w.setLayout((int)(0.9*size.x), WindowManager.LayoutParams.WRAP_CONTENT);
        w.setGravity(Gravity.BOTTOM);
    }

    private void onGuideButtonClicked(View ignored_v){
        dismiss();
    }


}
