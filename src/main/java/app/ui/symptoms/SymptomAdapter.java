/*
 * Turns a collection of symptom entries into one row per label, each with a trend arrow.
 * setTodaysSymptoms fills symptomCounts, a LinkedHashMap from each chosen entry to its trend code,
 * whose insertion order is the row order. onBindViewHolder reads the key and value at the same
 * position to draw the wrapped label, an icon or first letter, a coloured progress bar and the
 * arrow. Colours and drawables come from itemView, the view most recently inflated in
 * onCreateViewHolder, so binding needs at least one holder to have been created first.
 */
package app.ui.symptoms;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.R;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class SymptomAdapter extends RecyclerView.Adapter<SymptomAdapter.SymptomViewHolder> {
    public static final class SymptomViewHolder extends RecyclerView.ViewHolder {
        private TextView labelText;

        private ImageView labelImage;

        private ImageView symptomImage;

        private TextView symptomImageText;

        private ProgressBar progressBar;

        public SymptomViewHolder(View itemView) {
            super(itemView);
            this.labelText = (TextView) itemView.findViewById(R.id.symptom_label_text);
            this.labelImage = (ImageView) itemView.findViewById(R.id.symptom_label_image);
            this.symptomImage = (ImageView) itemView.findViewById(R.id.symptom_image);
            this.symptomImageText = (TextView) itemView.findViewById(R.id.symptom_image_text);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.symptom_progress);
        }

        public final TextView getSymptomImageText() {
            return this.symptomImageText;
        }

        public final ImageView getSymptomImage() {
            return this.symptomImage;
        }

        public final ImageView getLabelImage() {
            return this.labelImage;
        }

        public final TextView getLabelText() {
            return this.labelText;
        }

        public final ProgressBar getProgressBar() {
            return this.progressBar;
        }
    }

    private Collection<Symptom> todaysSymptoms;

    private Map<Symptom, Integer> symptomCounts;

    private View itemView;

    private final int trendUp;

    /**
     * trendFlat is never assigned and keeps the default 0, so the three trend codes are 0 flat, 1
     * up and 2 down.
     */
    private int trendFlat;

    private final int trendDown;

    public SymptomAdapter() {
        this.trendUp = 1;
        this.trendDown = 2;
        this.symptomCounts = new LinkedHashMap();
    }

    // Breaks the label into lines of roughly eight characters.
    private String wrapLabel(String label) {
        // Words are split on single spaces with no limit; count tracks the current line's length,
        // including one trailing space per word.
        List dataList = StringsKt.split(label, new String[]{" "}, false, 0);
        StringBuilder formattedLabel = new StringBuilder();
        int count = 0;
        for (String data : (List<String>) dataList) {
            // The check comes before appending, so a line ends only once it already exceeds eight
            // characters, and long words are never split: "Lower back pain" reaches 6 after
            // "Lower" and 11 after "back", then breaks, giving "Lower back \npain " with a
            // trailing space.
            if (count > 8) {
                formattedLabel.append("\n");
                count = 0;
            }
            count += data.length() + 1;
            formattedLabel.append(data);
            formattedLabel.append(" ");
        }
        return formattedLabel.toString();
    }

    // Picks trendUp, trendFlat or trendDown for the entries of one symptom.
    private int computeTrend(List<? extends Symptom> symptoms) {
        // Sorts a copy of the list by pertains_to ascending; the caller's list is not reordered.
        symptoms = CollectionsKt.sortedWith(symptoms, new PertainsToComparator());
        // A label with one entry has nothing to compare and counts as flat; the list always holds
        // at least the entry the row was built from.
        if (symptoms.size() == 1) {
            return this.trendFlat;
        }
        // Only the two latest entries by pertains_to are compared: values 4 then 7 give up, 7 then
        // 7 flat, and 7 then 4 down; earlier entries have no effect.
        if (CollectionsKt.last(symptoms).value > CollectionsKt.last(CollectionsKt.dropLast(symptoms, 1)).value) {
            return this.trendUp;
        }
        boolean sameValue;
        if (CollectionsKt.last(symptoms).value == CollectionsKt.last(CollectionsKt.dropLast(symptoms, 1)).value) {
            sameValue = true;
        } else {
            sameValue = false;
        }
        if (sameValue) {
            return this.trendFlat;
        } else {
            return this.trendDown;
        }
    }

    @Override
    public void onBindViewHolder(SymptomViewHolder holder, int position) {
        // elementAt walks the map on each call; a LinkedHashMap iterates keys and values in the
        // same insertion order, so the same position pairs an entry with its own trend.
        Symptom symptom = CollectionsKt.elementAt(this.symptomCounts.keySet(), position);
        int trend = CollectionsKt.elementAt(this.symptomCounts.values(), position).intValue();
        holder.getLabelText().setText(wrapLabel(symptom.getLabel()));
        setSymptomDrawable(symptom.getLabel(), holder.getSymptomImage(), holder.getSymptomImageText());
        // Progress is value times ten, truncated, so a value of 4.56 gives 45.
        holder.getProgressBar().setProgress((int) (symptom.value * 10));
        float value = symptom.value;
        // Bands: 5.0 falls in resultMed and 7.2 in resultHigh.
        if (value < 3.3) {
            holder.getProgressBar().setProgressTintList(ColorStateList.valueOf(this.itemView.getResources().getColor(R.color.resultLow)));
        } else if (value < 6.6) {
            holder.getProgressBar().setProgressTintList(ColorStateList.valueOf(this.itemView.getResources().getColor(R.color.resultMed)));
        } else {
            holder.getProgressBar().setProgressTintList(ColorStateList.valueOf(this.itemView.getResources().getColor(R.color.resultHigh)));
        }
        // Any code other than trendDown and trendFlat, including trendUp, draws the up arrow.
        if (trend == this.trendDown) {
            holder.getLabelImage().setImageDrawable(this.itemView.getResources().getDrawable(R.drawable.polygon_down));
        } else if (trend == this.trendFlat) {
            holder.getLabelImage().setImageDrawable(this.itemView.getResources().getDrawable(R.drawable.symptom_unchanged));
        } else {
            holder.getLabelImage().setImageDrawable(this.itemView.getResources().getDrawable(R.drawable.polygon_up));
        }
    }

    @Override
    public SymptomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_symptom_recent, parent, false);
        this.itemView = inflate;
        return new SymptomViewHolder(this.itemView);
    }

    // Keeps one entry per label (the one with the greatest pertains_to),
    // ordered by value, highest first, each with its trend.
    public final void setTodaysSymptoms(Collection<Symptom> todaysSymptoms) {
        this.todaysSymptoms = todaysSymptoms;
        // An empty collection changes nothing: symptomCounts keeps its previous rows and no change
        // is notified.
        if (!todaysSymptoms.isEmpty()) {
            Iterable sortedSymptoms = CollectionsKt.sortedWith(todaysSymptoms, new PertainsToDescComparator());
            HashSet set = new HashSet();
            Collection uniqueSymptoms = new ArrayList();
            for (Object first : sortedSymptoms) {
                // HashSet.add returns false for a label already seen; since entries arrive in
                // descending pertains_to order, the first one kept for each label is its latest.
                if (set.add(((Symptom) first).label)) {
                    uniqueSymptoms.add(first);
                }
            }
            Collection collection = CollectionsKt.sortedWith(uniqueSymptoms, new ValueComparator());
            // Old rows are cleared only after the unique list is built, and new ones are put in
            // descending value order, which the map keeps as display order.
            this.symptomCounts.clear();
            for (Symptom symptom : (List<Symptom>) CollectionsKt.sortedWith(collection, new ValueDescComparator())) {
                String mainSymptom = symptom.label;
                List matchingSymptoms = new ArrayList();
                // Trend input is every entry in the original collection with the same label,
                // compared with Objects.equals so that null labels match each other.
                for (Symptom entry : todaysSymptoms) {
                    if (Objects.equals(entry.label, mainSymptom)) {
                        matchingSymptoms.add(entry);
                    }
                }
                this.symptomCounts.put(symptom, Integer.valueOf(computeTrend(matchingSymptoms)));
            }
            notifyDataSetChanged();
        }
    }

    public final void setSymptomDrawable(String label, ImageView imageView, TextView textView) {
        Drawable drawable = null;
        // Matching is exact and case-sensitive, hence both capitalisations of abdominal pain; a
        // null label makes the String switch throw NullPointerException.
        switch (label) {
            case "Diarrhea":
                drawable = this.itemView.getResources().getDrawable(R.drawable.diarrhea_icon, null);
                break;
            case "Abdominal pain":
                drawable = this.itemView.getResources().getDrawable(R.drawable.abdominal_pain_icon, null);
                break;
            case "Bloating":
                drawable = this.itemView.getResources().getDrawable(R.drawable.bloating_icon, null);
                break;
            case "Fatigue":
                drawable = this.itemView.getResources().getDrawable(R.drawable.fatigue_icon, null);
                break;
            case "Nausea":
                drawable = this.itemView.getResources().getDrawable(R.drawable.nausea_icon, null);
                break;
            case "Constipation":
                drawable = this.itemView.getResources().getDrawable(R.drawable.constipation_icon, null);
                break;
            case "Heartburn":
                drawable = this.itemView.getResources().getDrawable(R.drawable.heartburn_icon, null);
                break;
            case "Abdominal Pain":
                drawable = this.itemView.getResources().getDrawable(R.drawable.abdominal_pain_icon, null);
                break;
            case "Flatulence":
                drawable = this.itemView.getResources().getDrawable(R.drawable.flatulence_icon, null);
                break;
            case "Cramps":
                drawable = this.itemView.getResources().getDrawable(R.drawable.cramps_icon, null);
                break;
            default:
                break;
        }
        
        // A found icon hides the letter view and the fallback below hides the image, so each row
        // shows exactly one of the two.
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            return;
        }
        
        // no icon for this label: show its first letter instead
        imageView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        // An empty label makes charAt(0) throw; the exception is caught and logged, and the text
        // view's text is left unchanged.
        try {
            textView.setText(String.valueOf(label.charAt(0)));
        } catch (Exception e) {
            Log.e("Empty Symptom Name", "setSymptomDrawable: No symptom name ");
        }
    }

    @Override
    public int getItemCount() {
        return this.symptomCounts.size();
    }
}
