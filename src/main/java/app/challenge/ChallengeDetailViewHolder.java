package app.challenge;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.prirovo.pressdemo.R;

/**
 * Child row of an expanded challenge food: its description, the area that starts the challenge
 * and the button that schedules it.
 */
public class ChallengeDetailViewHolder extends ChildViewHolder {
    public TextView headerText;
    public View startArea;
    public View rescheduleButton;

    public ChallengeDetailViewHolder(@NonNull View itemView) {
        // The child views are looked up once here, so binding a recycled row only sets its text
        // and listeners.
        super(itemView);
        headerText = itemView.findViewById(R.id.tvChallenge_detail);
        startArea = itemView.findViewById(R.id.challenge_start_area);
        rescheduleButton = itemView.findViewById(R.id.btn_challenge_reschedule);
    }
}
