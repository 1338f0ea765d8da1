/*
 * Stacks child BaseFragments inside one LinearLayout and forwards confirm to each of them.
 * onCreateView must run before any add call, because both add methods use containerLayout, which
 * is set only there, and throw UninitializedPropertyAccessException before that. Each add appends
 * a new FrameLayout with a generated id and commits a replace transaction that places the child in
 * it. onConfirm calls onConfirm on every child that is a BaseFragment, then runs its own
 * super.onConfirm.
 */
package app.breath;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.R;

import kotlin.jvm.internal.Intrinsics;

public final class RoundedContainerFragment extends BaseFragment {
    /**
     * Null until onCreateView assigns it.
     */
    private LinearLayout containerLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_p_f_rounded_container, container, false);
        View containerView = view.findViewById(R.id.container_ll);
        Intrinsics.checkNotNullExpressionValue(containerView, "v.findViewById(R.id.container_ll)");
        this.containerLayout = (LinearLayout) containerView;
        return view;
    }

    @Override
    public void onConfirm() {
        // commit() is asynchronous, so a child added just before this call may not be in the list
        // yet.
        Iterable<Fragment> fragments = this.getChildFragmentManager().getFragments();
        Intrinsics.checkNotNullExpressionValue(fragments, "childFragmentManager.fragments");

        // Children are confirmed before this container's own super.onConfirm below.
        for (Fragment child : fragments) {
            if (child instanceof BaseFragment) {
                ((BaseFragment) child).onConfirm();
            }
        }

        super.onConfirm();
    }

    /**
     * Each call appends to the end of the container, so call order is display order.
     */
    public final void addFragment(@NonNull BaseFragment fragment, @NonNull Context context, boolean divider) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(context, "context");
        Log.d("PFRoundedContainerFragment", Intrinsics.stringPlus("adding item ", fragment));
        FrameLayout frameLayout = new FrameLayout(context);
        LinearLayout container = this.containerLayout;
        LinearLayout layout = null;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("containerLayout");
            container = null;
        }
        container.addView(frameLayout);
        // SHOW_DIVIDER_NONE turns dividers off for the whole container, not just this item. A
        // later call with divider true does not turn them back on.
        if (!divider) {
            LinearLayout current = this.containerLayout;
            if (current == null) {
                Intrinsics.throwUninitializedPropertyAccessException("containerLayout");
            } else {
                layout = current;
            }
            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }

        // A unique generated id lets replace find this exact frame, so each child lands in its own
        // slot.
        frameLayout.setId(View.generateViewId());
        this.getChildFragmentManager()
                .beginTransaction()
                .replace(frameLayout.getId(), fragment)
                .commit();
    }

    /**
     * Same steps as addFragment, plus a bottom padding in pixels on the wrapping frame.
     */
    public final void addFragmentWithPadding(@NonNull BaseFragment fragment, @NonNull Context context, boolean divider, int bottomPadding) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(context, "context");
        Log.d("PFRoundedContainerFragment", Intrinsics.stringPlus("adding item ", fragment));
        FrameLayout frameLayout = new FrameLayout(context);
        // Left and top keep the frame's current padding, and the right argument takes
        // getPaddingEnd.
        frameLayout.setPadding(frameLayout.getPaddingLeft(), frameLayout.getPaddingTop(), frameLayout.getPaddingEnd(), bottomPadding);
        LinearLayout container = this.containerLayout;
        LinearLayout layout = null;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("containerLayout");
            container = null;
        }
        container.addView(frameLayout);
        if (!divider) {
            LinearLayout current = this.containerLayout;
            if (current == null) {
                Intrinsics.throwUninitializedPropertyAccessException("containerLayout");
            } else {
                layout = current;
            }
            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        frameLayout.setId(View.generateViewId());
        this.getChildFragmentManager()
                .beginTransaction()
                .replace(frameLayout.getId(), fragment)
                .commit();
    }

    /**
     * Bit 4 of mask means divider was not given, so it defaults to true.
     */
    public static void addFragment$default(RoundedContainerFragment containerFragment, BaseFragment fragment, Context context, boolean divider, int mask, Object object) {
        if ((mask & 4) != 0) {
            divider = true;
        }

        containerFragment.addFragment(fragment, context, divider);
    }

    /**
     * Bit 4 defaults divider to true and bit 8 defaults bottomPadding to 25 pixels; mask 12
     * applies both.
     */
    public static void addFragmentWithPadding$default(RoundedContainerFragment containerFragment, BaseFragment fragment, Context context, boolean divider, int bottomPadding, int mask, Object object) {
        if ((mask & 4) != 0) {
            divider = true;
        }

        if ((mask & 8) != 0) {
            bottomPadding = 25;
        }

        containerFragment.addFragmentWithPadding(fragment, context, divider, bottomPadding);
    }

}
