/*
 * Shows a small index card with an optional title, subtitle and image, each taken from the
 * fragment arguments and hidden when absent. The Companion factory writes the arguments, onCreate
 * copies them into fields, and onCreateView binds the three views and sets their content and
 * visibility. An image resource id of 0 means no image, so callers pass null or 0 to hide it.
 */
package app.breath;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovo.pressdemo.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MiniIndexFragment extends BaseFragment {

    public static final Companion Companion = new Companion(null);
    /**
     * newInstance repeats these keys as literals, so both places must change together.
     */
    private static final String ARG_PFINDEX_TITLE = "ARG_PFINDEX_TITLE";
    private static final String ARG_PFINDEX_SUBTITLE = "ARG_PFINDEX_SUBTITLE";
    private static final String ARG_PFINDEX_IMG = "ARG_PFINDEX_IMG";

    private String title;
    private String subtitle;
    /**
     * Null only when the fragment has no arguments; otherwise 0 means no image.
     */
    private Integer imageRes;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // getString gives null for a missing key, which later hides that text view with GONE.
            title = args.getString(ARG_PFINDEX_TITLE);
            subtitle = args.getString(ARG_PFINDEX_SUBTITLE);
            // getInt gives 0 for a missing key, so once arguments exist the image field is never
            // null.
            imageRes = args.getInt(ARG_PFINDEX_IMG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View v = inflater.inflate(R.layout.fragment_p_f_index_mini, container, false);
        View titleTv = v.findViewById(R.id.pfindex_title_tv);
        Intrinsics.checkNotNullExpressionValue(titleTv, "v.findViewById(R.id.pfindex_title_tv)");
        titleView = (TextView) titleTv;
        View subtitleTv = v.findViewById(R.id.pfindex_subtitle_tv);
        Intrinsics.checkNotNullExpressionValue(subtitleTv, "v.findViewById(R.id.pfindex_subtitle_tv)");
        subtitleView = (TextView) subtitleTv;
        View imageIv = v.findViewById(R.id.pfindex_image_view);
        Intrinsics.checkNotNullExpressionValue(imageIv, "v.findViewById(R.id.pfindex_image_view)");
        imageView = (ImageView) imageIv;
        // A null title hides the view with GONE; any non-null title, even empty, is shown.
        if (title != null) {
            TextView titleTextView = titleView;
            if (titleTextView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textView");
                titleTextView = null;
            }
            titleTextView.setText(title);
            TextView shownTitleView = titleView;
            if (shownTitleView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textView");
                shownTitleView = null;
            }
            shownTitleView.setVisibility(View.VISIBLE);
        } else {
            TextView hiddenTitleView = titleView;
            if (hiddenTitleView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textView");
                hiddenTitleView = null;
            }
            hiddenTitleView.setVisibility(View.GONE);
        }
        // The subtitle follows the title rule: null hides it with GONE, and any non-null string is
        // shown.
        if (subtitle != null) {
            TextView subtitleTextView = subtitleView;
            if (subtitleTextView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("subTextView");
                subtitleTextView = null;
            }
            subtitleTextView.setText(subtitle);
            TextView shownSubtitleView = subtitleView;
            if (shownSubtitleView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("subTextView");
                shownSubtitleView = null;
            }
            shownSubtitleView.setVisibility(View.VISIBLE);
        } else {
            TextView hiddenSubtitleView = subtitleView;
            if (hiddenSubtitleView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("subTextView");
                hiddenSubtitleView = null;
            }
            hiddenSubtitleView.setVisibility(View.GONE);
        }

        // Both null and 0 hide the image; 0 is what newInstance stores for a null image.
        if (imageRes == null || imageRes.intValue() == 0) {
            ImageView hiddenImageView = imageView;
            if (hiddenImageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("imageView");
                hiddenImageView = null;
            }
            hiddenImageView.setVisibility(View.GONE);
        } else {
            ImageView targetImageView = imageView;
            if (targetImageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("imageView");
                targetImageView = null;
            }
            // If getActivity returns null, a null drawable is set, but the view is still made
            // visible.
            Context context = getActivity();
            targetImageView.setImageDrawable(context == null ? null : context.getDrawable(imageRes));
            ImageView shownImageView = imageView;
            if (shownImageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("imageView");
                shownImageView = null;
            }
            shownImageView.setVisibility(View.VISIBLE);
        }
        return v;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Title and subtitle may be null; a null image is stored as 0, which onCreateView reads as
         * no image.
         */
        public final MiniIndexFragment newInstance(String title, String subtitle, Integer image) {
            MiniIndexFragment fragment = new MiniIndexFragment();
            Bundle args = new Bundle();
            args.putString("ARG_PFINDEX_TITLE", title);
            args.putString("ARG_PFINDEX_SUBTITLE", subtitle);
            args.putInt("ARG_PFINDEX_IMG", image == null ? 0 : image.intValue());
            fragment.setArguments(args);
            return fragment;
        }
    }
}
