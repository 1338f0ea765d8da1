/*
 * Caches the views of one expandable parent card row so binding code can set them directly instead
 * of searching the layout on every bind. The holder finds each view once in its constructor, and
 * the card's code then reads and writes these public fields. It covers the title, subtext and
 * icon, the card layout, the scheduled text with its schedule and delete-schedule icons, and the
 * arrow button.
 */
package app.challenge;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prirovo.pressdemo.R;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

public class ChallengeCardViewHolder extends ParentViewHolder {
    public TextView titleText;
    public TextView subtextText;
    public ImageView iconImage;
    public RelativeLayout cardLayout;
    public TextView scheduledText;
    public ImageView scheduleIcon;
    public ImageView deleteScheduleIcon;
    public ImageButton arrowButton;

    public ChallengeCardViewHolder(@NonNull View itemView) {
        // The parent constructor must run first so the expandable list's own setup of the row is
        // done before the card's views are looked up.
        super(itemView);
        titleText = itemView.findViewById(R.id.tvCard_title);
        subtextText = itemView.findViewById(R.id.tvCard_subtext);
        iconImage = itemView.findViewById(R.id.ivChallengeDrawable);
        cardLayout = itemView.findViewById(R.id.rlChallenge);
        scheduledText = itemView.findViewById(R.id.tvCard_scheduled);
        scheduleIcon = itemView.findViewById(R.id.ivSchedule);
        deleteScheduleIcon = itemView.findViewById(R.id.ivDeleteSchedule);
        arrowButton = itemView.findViewById(R.id.ibArrow);
    }
}
