package app.challenge;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prirovo.pressdemo.R;

/**
 * Child row of an expandable group that shows answer text.
 */
public class AnswerViewHolder extends app.expandable.viewholders.ExpandableChildViewHolder {
    public TextView answerText;

    public AnswerViewHolder(@NonNull View itemView) {
        super(itemView);
        answerText = itemView.findViewById(R.id.tvAnswer);
    }
}
