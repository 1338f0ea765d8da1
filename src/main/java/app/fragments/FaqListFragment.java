/*
 * Shows the FAQ as an expandable list plus a button leading to the tutorials. loadFaqItems takes
 * the FaqItems from FaqRepository and gives each one a single TitledText child holding its answer
 * string. onCreateView hands that list to FaqListAdapter with expand-on-click, and
 * onSaveInstanceState passes the bundle to the same adapter. The tutorials button is visible only
 * when PlanManager has a current program; tapping it opens FaqAndTutorialsFragment on its
 * tutorials tab.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.challenge.FaqItem;
import app.challenge.FaqRepository;
import app.challenge.TitledText;
import app.charts.PlanManager;
import app.database.FaqListAdapter;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

public final class FaqListFragment extends Fragment {
    private final MainActivity activity = (MainActivity) this.getActivity();
    private RecyclerView recyclerView;
    private AppCompatButton tutorialsButton;

    /**
     * Each item's child list is replaced with a new one-element list, so calling this again does
     * not pile up duplicate answers. Items keep the repository's order.
     */
    private final List<ParentObject> loadFaqItems() {
        final List answerItems = FaqRepository.getInstance(activity).getItems();
        final List newList = new ArrayList();
        Iterator iterator = answerItems.iterator();
        while (iterator.hasNext()) {
            final app.challenge.FaqItem faqItem = (app.challenge.FaqItem) iterator.next();
            final List answers = new ArrayList<>();
            // getString needs the fragment to be attached; the answer text comes from the item's
            // string resource id.
            answers.add(new TitledText(this.getString(faqItem.getAnswerResId())));
            faqItem.setChildObjectList(answers);
            Intrinsics.checkNotNullExpressionValue(faqItem, "Answer");
            newList.add(faqItem);
        }
        return newList;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        final View view = layoutInflater.inflate(R.layout.rl_faq, viewGroup, false);
        // This local value is read while the view is being created, when the fragment is attached,
        // and it is captured by the button listener below.
        final MainActivity activity = (MainActivity) this.getActivity();
        View child = view.findViewById(R.id.rv);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.rv)");
        this.recyclerView = (RecyclerView) child;
        child = view.findViewById(R.id.tutorials_btn);
        Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.tutorials_btn)");
        this.tutorialsButton = (AppCompatButton) child;
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recycler_view");
            recyclerView = null;
        }
        // The layout manager is set before the adapter so the rows can be laid out as soon as the
        // adapter arrives.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter is created only while an activity is present; otherwise the list stays
        // without an adapter.
        if (this.getActivity() != null) {
            FaqListAdapter mAdapter = new FaqListAdapter(activity, this.loadFaqItems());
            // Parent rows animate with the default duration, and tapping either the row or its
            // icon expands or collapses the answer.
            mAdapter.setParentClickableViewAnimationDefaultDuration();
            mAdapter.setParentAndIconExpandOnClick(true);
            RecyclerView recyclerView2 = this.recyclerView;
            if (recyclerView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("recycler_view");
                recyclerView2 = null;
            }
            recyclerView2.setAdapter(mAdapter);
        }
        // The button shows only when a program is active; GONE also removes its space from the
        // layout.
        if (PlanManager.instance.getCurrentProgram() != null) {
            AppCompatButton appCompatButton = this.tutorialsButton;
            if (appCompatButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorial_button");
                appCompatButton = null;
            }
            appCompatButton.setVisibility(View.VISIBLE);
        } else {
            AppCompatButton appCompatButton = this.tutorialsButton;
            if (appCompatButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tutorial_button");
                appCompatButton = null;
            }
            appCompatButton.setVisibility(View.GONE);
        }
        AppCompatButton appCompatButton = this.tutorialsButton;
        if (appCompatButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tutorial_button");
            appCompatButton = null;
        }
        // The listener is set in both cases, but it can only be tapped while the button is
        // visible.
        appCompatButton.setOnClickListener((v) -> onTutorialsClicked(activity, v));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        super.onSaveInstanceState(outState);
        // Forwarding happens only once the view has been built; the adapter writes its own state
        // into outState.
        if (this.recyclerView != null) {
            RecyclerView recyclerView = this.recyclerView;
            if (recyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("recycler_view");
                recyclerView = null;
            }
            Object adapter = recyclerView.getAdapter();
            Intrinsics.checkNotNull(adapter);
            ((FaqListAdapter) adapter).onSaveInstanceState(outState);
        }

    }


    /**
     * Throws if the captured activity is null. Tab 1 is the Tutorials page of
     * FaqAndTutorialsFragment.
     */
    private static final void onTutorialsClicked(MainActivity activity, View view) {
        Intrinsics.checkNotNull(activity);

        activity.showFragment(FaqAndTutorialsFragment.factory.create(1), "TutorialsFragment", true);
    }
}
