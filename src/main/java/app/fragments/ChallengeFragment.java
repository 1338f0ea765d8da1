/*
 * Shows a list of expandable FODMAP challenge cards, each with one detail child, in a
 * RecyclerView. The card list comes from FodmapChallengeList, and the user's scheduled challenges
 * come from ScheduledChallengeDao for the user id in AppSettings. Both go to ChallengeListAdapter.
 * Whether detail text is shown is fixed when the fragment is constructed. On save, the adapter
 * writes its own expansion state into the outgoing bundle.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.challenge.ChallengeCardViewHolder;
import app.challenge.ChallengeDetailItem;
import app.challenge.ChallengeDetailViewHolder;
import app.challenge.ChallengeItem;
import app.challenge.FodmapChallengeList;
import app.database.ChallengeListAdapter;
import app.database.ScheduledChallengeDao;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.ScheduledChallenge;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

public final class ChallengeFragment extends Fragment {
    /**
     * Assigned in onCreateView. It stays null until then, which is why onSaveInstanceState checks
     * it.
     */
    private RecyclerView recyclerView;
    /**
     * Set once in the constructor and read by buildChallengeItems for every card, so all cards
     * either show their long description or none do.
     */
    private boolean hideFodmapDescriptions;

    /**
     * Builds one parent per challenge food, in the order getFoods returns them, and gives each
     * exactly one ChallengeDetailItem child carrying the same food id.
     */
    private final List<ParentObject> buildChallengeItems() {

        final List<ChallengeItem> challenges = FodmapChallengeList.create(this.requireContext()).getFoods();
        List<ParentObject> items = new ArrayList<>();
        Iterator<ChallengeItem> iterator = challenges.iterator();
        while(iterator.hasNext()) {
            ChallengeItem fodmap = iterator.next();
            List<Object> children = new ArrayList<>();
            int foodId = fodmap.getFoodId();
            // Hidden descriptions still get a child with an empty string, so each card keeps its
            // child and the food id.
            if (this.hideFodmapDescriptions) {
              children.add(new ChallengeDetailItem("", foodId));
            } else {
                // getFodmapLongDescription yields a string resource id, which getString turns into
                // text in the current locale.
                int fodmapLongDescription = Challenge.getFodmapLongDescription(foodId);
                children.add(new ChallengeDetailItem(this.getString(fodmapLongDescription), foodId));
            }

            // Replaces any child list the item already had, so rebuilding the list never piles up
            // duplicate children.
            fodmap.setChildObjectList(children);

            items.add(fodmap);
        }
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenge,
                container, false);
        int uid = AppSettings.getUserId();
        this.recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        Context context = this.requireContext();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is only built while the fragment is attached to an activity. Otherwise the
        // RecyclerView keeps no adapter, and saving state skips it.
        if (this.getActivity() != null) {
            ScheduledChallengeDao challengeDao =  new ScheduledChallengeDao();
            Context adapterContext = this.requireContext();
            List<ParentObject> challengeItems = this.buildChallengeItems();
            // The user's scheduled challenges are fetched once per view creation and handed to the
            // adapter with the cards.
            ArrayList<ScheduledChallenge> scheduledChallenges = challengeDao.getChallengesForUser(uid);
            ExpandableRecyclerAdapter<ChallengeCardViewHolder, ChallengeDetailViewHolder> adapter =
                    new ChallengeListAdapter(adapterContext, challengeItems, scheduledChallenges);
            // Expanding happens on a tap of either the card or its icon, animated with the
            // library's default duration.
            adapter.setParentClickableViewAnimationDefaultDuration();
            adapter.setParentAndIconExpandOnClick(true);
            this.recyclerView.setAdapter(adapter);


        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because onCreateView only ever sets a ChallengeListAdapter. A null
        // adapter means none was set.
        if (this.recyclerView != null) {
            ChallengeListAdapter challengeAdapter = (ChallengeListAdapter)this.recyclerView.getAdapter();
            if (challengeAdapter != null) {
                challengeAdapter.onSaveInstanceState(outState);
            }
        }
    }

    /**
     * Reads the organization name at construction, so changing it later has no effect on an
     * existing fragment instance.
     */
    public ChallengeFragment() {
        // Users of this university see the challenges without FODMAP descriptions
        this.hideFodmapDescriptions = Objects.equals(AppSettings.getOrganizationName(), "McMaster University Medical Centre");
    }

}
