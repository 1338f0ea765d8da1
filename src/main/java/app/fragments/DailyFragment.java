package app.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DailyCardAdapter;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

/**
 * The Day page of Trends: one card per day with logs, newest first; older days load as the list is
 * scrolled to its end, until the first day with logs.
 */
public class DailyFragment extends Fragment {

    private RecyclerView cardList;
    private TextView emptyText;
    private DailyCardAdapter adapter;
    private float chartHeightDp;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trends_day, container, false);
        cardList = view.findViewById(R.id.rv_daily_cards);
        emptyText = view.findViewById(R.id.tv_daily_cards_empty);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen height in dp, e.g. 1920 px at density 3 gives 640 dp.
        chartHeightDp = metrics.heightPixels / metrics.density;

        final LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        cardList.setLayoutManager(layoutManager);
        // The hosting activity must be MainActivity, or this cast throws.
        adapter = new DailyCardAdapter((MainActivity) requireActivity());
        cardList.setAdapter(adapter);
        cardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Fires on every scroll event while the last card is visible; isReachedEnd stops
                // the loading once the first day with logs is shown.
                if (!adapter.isReachedEnd()
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    // Posted so the adapter changes after the scroll callback returns, since
                    // RecyclerView forbids changing its data during the callback.
                    recyclerView.post(adapter::loadOlderCards);
                }
            }
        });
        return view;
    }

    /**
     * Builds the cards again from the database, once the page has its view.
     */
    public void reload() {
        // Before onCreateView there is no adapter, so the call does nothing.
        if (adapter != null) adapter.loadInitialCards();
    }

    /**
     * Shows the note that there are no logs yet in place of the cards, or hides it.
     */
    public void setEmptyState(boolean empty) {
        // Before the view exists the call is ignored, and no state is kept for later.
        if (emptyText != null) {
            emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The height the Trends pager gives this page, in dp: one screen.
     */
    public float getChartHeightDp() {
        return chartHeightDp;
    }
}
