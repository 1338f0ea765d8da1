/*
 * Hosts a two-tab screen, food search then recipes, in a ViewPager under a collapsing toolbar, and
 * hides the activity's action bar while shown. onCreateView builds the pages with the child
 * fragment manager, selects the tab given to the constructor, and registers a back callback bound
 * to this fragment's lifecycle. That callback checks whether the last fragment in the activity's
 * manager is tagged "RecipeDetailFragment". If so, it pops that fragment, and on the first tab
 * also leaves this screen; otherwise it leaves this screen. onDestroy empties the adapter and
 * detaches the pager and tabs so the destroyed views are not held.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirovo.pressdemo.FoodSearchFragment;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import app.database.TabPagerAdapter;

public class FoodScreenFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CollapsingToolbarLayout collapsingToolbar;

    private CoordinatorLayout coordinatorLayout;
    /**
     * Index into the pages in the order added: 0 is food search, 1 is recipes.
     */
    private final int defaultTab;

    public FoodScreenFragment() {
        defaultTab = 0;
    }
    /**
     * The framework recreates fragments with the no-argument constructor, so after recreation the
     * selected tab reverts to 0.
     */
    public FoodScreenFragment(int defaultTab) {
        this.defaultTab = defaultTab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_food_screen, container, false);
        MainActivity mainActivity = (MainActivity) getActivity();
        Context context = getContext();

        // Hide the main toolbar
        if ( ((AppCompatActivity) requireActivity()).getSupportActionBar() != null ) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();
        }
        // These early returns leave the views and back callback unset; onDestroy's null checks
        // allow for that.
        if (context == null) {

            FirebaseCrashlytics.getInstance().recordException( new Exception("Unable to get the context associated with FoodsFragment"));
            return rootView;
        }
        else if (mainActivity == null) {

            FirebaseCrashlytics.getInstance().recordException( new Exception("Unable to get MainActivity from the FoodsFragment."));
            return rootView;
        }

        tabLayout = rootView.findViewById(R.id.food_tab);
        viewPager = rootView.findViewById(R.id.food_view_pager);
        collapsingToolbar = rootView.findViewById(R.id.collapsing_toolbar_layout);
        coordinatorLayout = rootView.findViewById(R.id.fragment_food_lib_layout);

        // The child fragment manager nests the page fragments under this fragment, so they share
        // its lifecycle.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addPage(new FoodSearchFragment(), context.getString(R.string.food_search_tab_name));
        adapter.addPage(new RecipeListFragment(), context.getString(R.string.recipe_tab_name));

        viewPager.setAdapter(adapter);
        // Set before setupWithViewPager so the tab strip starts on the same page.
        viewPager.setCurrentItem(defaultTab);
        tabLayout.setupWithViewPager(viewPager);

        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                Log.e("FM", "Back has been press by fragment");

                // Check whether the top fragment is the recipe details screen
                List<Fragment> fragments = requireActivity().getSupportFragmentManager().getFragments();
                boolean isRecipeDetailShowing = false;
                // Guards the read of the last element, which is treated as the top fragment,
                // against an empty list.
                if ( fragments.size() > 0 ) {
                    isRecipeDetailShowing = "RecipeDetailFragment".equals(fragments.get(fragments.size() - 1).getTag());
                }

                if (isEnabled()) {
                    if ( viewPager.getCurrentItem() == 0 && isRecipeDetailShowing ) {
                        // Remove the Recipe details screen on top, then also remove this Food Screen fragment.
                        setEnabled(false);
                        requireActivity().onBackPressed();
                        requireActivity().onBackPressed(); // Kill the current screen
                    }
                    else if ( isRecipeDetailShowing ) {
                        // Remove the Recipe Details Screen on top, leaving the user on current screen
                        setEnabled(false);
                        requireActivity().onBackPressed();
                        // Re-enabled so later back presses on this screen come here again.
                        setEnabled(true); // Re-enable this callback for the current screen.
                    }
                    else {
                        // Current Fragment is the top of stack, we need it removed from stack, so it exits
                        setEnabled(false);
                        requireActivity().onBackPressed();
                    }
                }
            }
        };
        // Registered with this fragment as LifecycleOwner, so the callback is active only while
        // the fragment is started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (viewPager != null) {

            // The pages are cleared before the adapter is detached, so the adapter drops its page
            // fragments too.
            if (viewPager.getAdapter() != null) {
                ((TabPagerAdapter) viewPager.getAdapter()).clearPages();
            }
            viewPager.setAdapter(null);
            viewPager = null;
        }
        if (tabLayout != null) {
            // Unlinks the tabs from the pager being released.
            tabLayout.setupWithViewPager(null);
            tabLayout = null;
        }
    }
}
