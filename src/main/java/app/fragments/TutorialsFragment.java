package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.DataTypes.TutorialSummary;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Tutorials" tab of FAQ & Tutorials: the logging tutorials, each started by its button
 * ({@link TutorialHistoryAdapter} opens the tutorial whose title the row shows).
 */
public class TutorialsFragment extends Fragment {
    /**
     * The rows follow this order. The adapter opens a tutorial by the title in its row, so each
     * title has to be one it knows.
     */
    private static final int[] TUTORIAL_TITLES = {R.string.meal_tutorial, R.string.breath_tutorial,
            R.string.symptom_tutorial, R.string.sleep_tutorial, R.string.photo_tutorial, R.string.stress_tutorial,
            R.string.edit_meal_tutorial, R.string.poop_tutorial, R.string.food_tutorial};

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorials, container, false);
        List<TutorialSummary> tutorials = new ArrayList<>();
        for (int title : TUTORIAL_TITLES) {
            // Every tutorial shows in this list, so none has another place to appear on.
            tutorials.add(new TutorialSummary(getString(title), 0));
        }
        RecyclerView list = view.findViewById(R.id.rv_tutorials);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter gets a list made fresh for each view.
        list.setAdapter(new TutorialHistoryAdapter(tutorials));
        return view;
    }
}
