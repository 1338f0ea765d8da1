/*
 * Shows FAQ questions as expandable parent rows with their answer text as child rows, built on the
 * expandable RecyclerView library's adapter. The arrow icon lives on each FaqItem. Until the first
 * parent click, every parent bind resets it to the down arrow. After that, each click flips the
 * icon in toggleArrow before the library expands or collapses the row.
 */
package app.database;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.challenge.AnswerViewHolder;
import app.challenge.ChallengeCardViewHolder;
import app.challenge.FaqItem;
import app.challenge.TitledText;

import com.prirovo.pressdemo.R;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.util.List;

public class FaqListAdapter extends ExpandableRecyclerAdapter<ChallengeCardViewHolder, AnswerViewHolder>
{
    LayoutInflater inflater;
    private final Context context;
    /**
     * Stays true until the first parent click. While it is true, each parent bind forces the down
     * arrow.
     */
    private boolean initialArrow = true;

    public FaqListAdapter(@NonNull Context context, @NonNull List<ParentObject> items)
    {
        super(context, items);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onParentItemClickListener(int flatPosition)
    {
        // flatPosition indexes the library's flat list of parents and children. A parent click is
        // expected to land on a FaqItem, which toggleArrow casts to.
        Object item = this.mItemList.get(flatPosition);
        initialArrow = false;
        toggleArrow(item);
        // Redraws before the library handles the click, so the flipped icon is shown.
        notifyDataSetChanged();
        super.onParentItemClickListener(flatPosition);
    }

    public void toggleArrow(Object item)
    {
        FaqItem faqItem = (FaqItem) item;
        faqItem.getIconResId();
        // Any icon other than the down arrow flips to the down arrow.
        if (faqItem.getIconResId() == R.drawable.ic_arrow_down)
            faqItem.setIconResId(R.drawable.ic_arrow_up);
        else
            faqItem.setIconResId(R.drawable.ic_arrow_down);
    }

    @Override
    public void onBindChildViewHolder(@NonNull AnswerViewHolder holder, int flatPosition, Object item)
    {
        TitledText titledText = (TitledText) item;
        holder.answerText.setText(titledText.getText());
    }

    @Override
    public void onBindParentViewHolder(@NonNull ChallengeCardViewHolder holder, int flatPosition, Object item)
    {
        FaqItem questionItem = (FaqItem) item;
        holder.titleText.setText(questionItem.getQuestionResId());
        //sets down arrow as icon on initial render
        if (initialArrow)
            questionItem.setIconResId(R.drawable.ic_arrow_down);
        holder.arrowButton.setImageDrawable((context.getResources().getDrawable(questionItem.getIconResId())));
        // Padding values are in pixels, because setPadding takes pixels.
        holder.arrowButton.setPadding(16, 16, 16, 8);
    }

    @NonNull
    @Override
    public AnswerViewHolder onCreateChildViewHolder(@NonNull ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.card_faqs, parent, false);
        return new AnswerViewHolder(view);
    }

    @NonNull
    @Override
    public ChallengeCardViewHolder onCreateParentViewHolder(@NonNull ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.fragment_challenge_list, parent, false);
        return new ChallengeCardViewHolder(view);
    }
}
