/*
 * Holds the answer text view for one expandable child row, looked up once from the inflated row
 * when the holder is created.
 */
package app.challenge;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prirovo.pressdemo.R;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;

public class AnswerViewHolder extends ChildViewHolder {
    public TextView answerText;

    public AnswerViewHolder(@NonNull View itemView) {
        super(itemView);
        // Looked up once here so each later bind can reuse the view without searching the layout
        // again.
        answerText = itemView.findViewById(R.id.tvAnswer);
    }
}
