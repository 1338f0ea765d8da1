/*
 * Shows the FAQ and the tutorials as two tabs in a ViewPager linked to a TabLayout.
 * Factory.create, which newInstance wraps, builds the fragment and sets the tab field through
 * setTab before the view exists; onCreateView then adds the pages and selects that tab. The FAQ
 * page is built through ProfileFaqFragment.Companion.create with the host cast to MainActivity, so
 * the host must be one.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.TabPagerAdapter;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.google.android.material.tabs.TabLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the FAQ and the tutorials in two tabs.
 */
public final class FaqAndTutorialsFragment extends Fragment {
    @NotNull
    public static final Factory factory = new Factory(null);
    /**
     * Page to open: 0 is FAQ and 1 is Tutorials, following the addPage order. It is kept only in
     * this field, not in arguments, so a fragment the framework recreates opens on 0.
     */
    private int tab;
    /**
     * pager and tabLayout are set in onCreateView; each later read is guarded and throws an
     * uninitialized-property exception naming the field if it is still null.
     */
    private ViewPager pager;
    private TabLayout tabLayout;

    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View v = inflater.inflate(R.layout.fragment_faq_and_tutorial, container, false);
        View child = v.findViewById(R.id.pager);
        // Throws if the layout has no view with this id, rather than failing later on a null
        // pager.
        Intrinsics.checkNotNullExpressionValue(child, "v.findViewById(R.id.pager)");
        this.pager = (ViewPager)child;
        child = v.findViewById(R.id.tab_layout);
        Intrinsics.checkNotNullExpressionValue(child, "v.findViewById(R.id.tab_layout)");
        this.tabLayout = (TabLayout)child;
        // The child fragment manager makes both pages owned by this fragment.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this.getChildFragmentManager());
        tabPagerAdapter.addPage(ProfileFaqFragment.Companion.create((MainActivity)this.requireActivity()), "FAQ");
        tabPagerAdapter.addPage(new TutorialsFragment(), "Tutorials");
        ViewPager viewPager = this.pager;
        if (viewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pager");
            viewPager = null;
        }

        viewPager.setAdapter(tabPagerAdapter);
        viewPager = this.pager;
        if (viewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pager");
            viewPager = null;
        }

        // Selects the page before linking the tabs, then moves the tab indicator to match.
        viewPager.setCurrentItem(this.tab);
        TabLayout tabLayout = this.tabLayout;
        if (tabLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
            tabLayout = null;
        }

        ViewPager viewPager2 = this.pager;
        if (viewPager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pager");
            viewPager2 = null;
        }

        tabLayout.setupWithViewPager(viewPager2);
        tabLayout = this.tabLayout;
        if (tabLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
            tabLayout = null;
        }

        tabLayout.setScrollPosition(this.tab, 0.0F, true);
        return v;
    }

    public FaqAndTutorialsFragment() {
    }

    /**
     * Static setter that lets Factory set the private tab field on a new instance.
     */
    public static final void setTab(FaqAndTutorialsFragment fragment, int tab) {
        fragment.tab = tab;
    }

    @NotNull
    public static final FaqAndTutorialsFragment newInstance(int tab) {
        return factory.create(tab);
    }

    public static final class Factory {
        @NotNull
        public final FaqAndTutorialsFragment create(int tab) {
            FaqAndTutorialsFragment fragment = new app.fragments.FaqAndTutorialsFragment();
            FaqAndTutorialsFragment.setTab(fragment, tab);
            return fragment;
        }

        private Factory() {
        }

        public Factory(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
