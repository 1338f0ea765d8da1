/*
 * Shows the help topics as a vertical list. The hosting MainActivity is supplied by
 * Companion.create or, failing that, taken from the attached activity in onCreateView. It is
 * needed both to build the adapter and to look up the topics in HelpRepository. The list view is
 * found and stored before the layout manager and the adapter are set on it.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.List;

import app.challenge.HelpRepository;
import app.challenge.HelpTopic;
import app.database.FaqAdapter;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ProfileFaqFragment extends Fragment {

    /**
     * Single holder for the create factory.
     */
    public static final Companion Companion = new Companion(null);

    public MainActivity mainActivity;

    public RecyclerView recyclerView;

    /**
     * Throws through getMainActivity if no MainActivity has been set.
     */
    private final List<HelpTopic> loadFaqItems() {
        return HelpRepository.getInstance(getMainActivity()).getItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws at once, naming the parameter, if inflater is null.
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View v = inflater.inflate(R.layout.fragment_profile_faq, container, false);
        View faqList = v.findViewById(R.id.rv_faq);
        Intrinsics.checkNotNullExpressionValue(faqList, "v.findViewById(R.id.rv_faq)");
        setRecyclerView((RecyclerView) faqList);
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getContext()));
        // Keeps an activity given to create; only when none was given does it take the attached
        // activity, and only if that activity is a MainActivity.
        if (this.mainActivity == null && getActivity() instanceof MainActivity) {
            setMainActivity((MainActivity) getActivity());
        }
        // getMainActivity throws here if the fragment was neither made through create nor attached
        // to a MainActivity.
        FaqAdapter faqAdapter = new FaqAdapter(getMainActivity());
        faqAdapter.setItems(loadFaqItems());
        getRecyclerView().setAdapter(faqAdapter);
        return v;
    }

    public final MainActivity getMainActivity() {
        MainActivity mainActivity = this.mainActivity;
        if (mainActivity != null) {
            return mainActivity;
        }
        // Reached only when the field was never set, as happens when the fragment is made other
        // than through create and is not attached to a MainActivity.
        Intrinsics.throwUninitializedPropertyAccessException("mainActivity");
        return null;
    }

    /**
     * Throws UninitializedPropertyAccessException until onCreateView has stored the list, so the
     * return null after it is never reached.
     */
    public final RecyclerView getRecyclerView() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null) {
            return recyclerView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
        return null;
    }

    public final void setMainActivity(MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "<set-?>");
        this.mainActivity = mainActivity;
    }

    /**
     * Rejects null, so the getter's check can only fail before the first call.
     */
    public final void setRecyclerView(RecyclerView recyclerView) {
        Intrinsics.checkNotNullParameter(recyclerView, "<set-?>");
        this.recyclerView = recyclerView;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Rejects a null activity and presets it so that onCreateView uses it instead of the
         * attached one.
         */
        public final ProfileFaqFragment create(MainActivity mainActivity) {
            Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");
            ProfileFaqFragment profileFaqFragment = new ProfileFaqFragment();
            profileFaqFragment.setMainActivity(mainActivity);
            return profileFaqFragment;
        }
    }
}
