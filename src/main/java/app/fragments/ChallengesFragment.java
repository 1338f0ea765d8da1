/*
 * Builds the challenge screen: three pages (challenge, results, FAQ) in a ViewPager, linked to a
 * TabLayout that opens on a chosen tab. The support action bar is hidden both when the options
 * menu is created and when the view is built. If the context or activity is missing, the fragment
 * records an exception to Crashlytics and returns the inflated layout without setting up any tabs.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.charts.AnalyticsLogger;
import app.database.TabPagerAdapter;

import com.prirovo.pressdemo.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * This class builds the set up of the Challenge info UI
 */
public class ChallengesFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Set once in the constructor and used only in onCreateView to pick the starting page and tab
     * indicator.
     */
    private final int initialTab;

    /**
     * The framework recreates fragments through this constructor, so a recreated instance always
     * starts on tab 0.
     */
    public ChallengesFragment() {
        this(0);
    }

    /**
     * Out-of-range values fall back to the first tab, for example -1 or 7 both become 0, while 0
     * through 3 are kept.
     */
    public ChallengesFragment(int tab) {
        if (tab < 0 || tab > 3) tab = 0;
        this.initialTab = tab;
    }

    /**
     * Hides the support action bar whenever the options menu is built, keeping it hidden if the
     * host rebuilds its menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AnalyticsLogger.logEvent("viewed_challenge_screen");
        View rootView = inflater.inflate(R.layout.fragment_food_challenges, container, false);
        final FragmentActivity fragmentActivity = getActivity();
        final Context context = getContext();
        //Get the default shared preferences
        PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        ActionBar ab = ((AppCompatActivity)requireActivity()).getSupportActionBar();
        // The action bar is looked up again before hiding, and hiding is skipped when the activity
        // has none.
        if (ab != null) {
            ab = ((AppCompatActivity)requireActivity()).getSupportActionBar();
            ab.hide();
        }
        // Both checks run after inflating, so the caller still gets a view; on early return
        // tabLayout and viewPager stay null.
        if (context == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get the context associated with ChallengesFragment"));
            return rootView;
        }
        if (fragmentActivity == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get Activity from the ChallengesFragment."));
            return rootView;
        }
        tabLayout = (TabLayout) rootView.findViewById(R.id.tlTabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.vpPager);
        // The child fragment manager makes the pages owned by this fragment, so they go away with
        // it.
        FragmentManager fragmentManager = getChildFragmentManager();
        final TabPagerAdapter tabPageAdapter = new TabPagerAdapter(fragmentManager);

        //This is where the tabs are populated as seen in the app
        tabPageAdapter.addPage(new ChallengeFragment(), context.getString(R.string.challenge_tab_challenge));
        // viewPager is already assigned above, so ResultsFragment receives the pager that will
        // host it.
        tabPageAdapter.addPage(ResultsFragment.newInstance(viewPager), context.getString(R.string.challenge_tab_results));
        tabPageAdapter.addPage(new FaqListFragment(), context.getString(R.string.challenge_tab_faq));
        viewPager.setAdapter(tabPageAdapter);
        // The page is selected before linking the tabs, and setScrollPosition then moves the tab
        // indicator to the same position.
        viewPager.setCurrentItem(initialTab);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setScrollPosition(initialTab, 0, true);
        return rootView;
    }
}
