/*
 * Shows a text and an image, with padding on the container view taken from the arguments. The
 * Companion factories write the content, the drawable id and optional paddings; onCreate reads
 * them into fields, and onCreateView binds the views, shows or hides each one and applies the
 * padding. Each show step records a Unit marker, and a null marker leads to the matching hide
 * step.
 */
package app.breath;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovo.pressdemo.R;

import kotlin.Unit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TextImageFragment extends BaseFragment {

    public static final Companion Companion = new Companion(null);

    /**
     * Null when no content string was passed, which later hides the text view.
     */
    private String content;
    /**
     * These boxed fields stay null only when the fragment has no arguments, because getInt yields
     * 0 for each missing key.
     */
    private Integer drawableRes;
    private Integer topPadding;
    private Integer bottomPadding;
    private Integer rightPadding;
    private Integer leftPadding;
    private TextView contentTextView;
    private ImageView contentImageView;
    private ConstraintLayout imageViewContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            content = args.getString("ARG_CONTENT_STRING");
            // Missing padding keys read as 0, so a fragment made with newInstance has no padding.
            drawableRes = args.getInt("ARG_DRAWABLE_STRING");
            topPadding = args.getInt("ARG_TOP_PADDING");
            bottomPadding = args.getInt("ARG_BOTTOM_PADDING");
            rightPadding = args.getInt("ARG_RIGHT_PADDING");
            leftPadding = args.getInt("ARG_LEFT_PADDING");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View v = inflater.inflate(R.layout.fragment_p_f_text_with_image, container, false);
        View textTv = v.findViewById(R.id.text_tv);
        Intrinsics.checkNotNullExpressionValue(textTv, "v.findViewById(R.id.text_tv)");
        this.contentTextView = (TextView) textTv;
        View textIv = v.findViewById(R.id.text_iv);
        Intrinsics.checkNotNullExpressionValue(textIv, "v.findViewById(R.id.text_iv)");
        this.contentImageView = (ImageView) textIv;
        View containerView = v.findViewById(R.id.image_view_container);
        Intrinsics.checkNotNullExpressionValue(containerView, "v.findViewById(R.id.image_view_container)");
        this.imageViewContainer = (ConstraintLayout) containerView;

        Unit textResult;
        if (this.content != null) {
            TextView textView = contentTextView;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentTextView");
                textView = null;
            }
            textView.setText(this.content);
            TextView shownTextView = this.contentTextView;
            if (shownTextView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentTextView");
                shownTextView = null;
            }
            shownTextView.setVisibility(View.VISIBLE);
            textResult = Unit.INSTANCE;
        } else {
            textResult = null;
        }
        // A null marker here means the content branch did not run, so the text view is hidden.
        if (textResult == null) {
            TextView hiddenTextView = contentTextView;
            if (hiddenTextView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentTextView");
                hiddenTextView = null;
            }
            hiddenTextView.setVisibility(View.GONE);
        }

        Unit imageResult;
        Number number = this.drawableRes;
        // With arguments present this is never null, since getInt stores 0 for a missing key; only
        // a fragment without arguments reaches the hide step.
        if (number != null) {
            number.intValue();
            // drawableRes is unboxed here, and a null theme loads the drawable without theme
            // attributes.
            Drawable drawable = getResources().getDrawable(drawableRes, null);
            ImageView imageView = this.contentImageView;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentImageView");
                imageView = null;
            }
            imageView.setImageDrawable(drawable);
            ImageView shownImageView = this.contentImageView;
            if (shownImageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentImageView");
                shownImageView = null;
            }
            // View.GONE below also removes the view from layout.
            shownImageView.setVisibility(View.VISIBLE);
            imageResult = Unit.INSTANCE;
        } else {
            imageResult = null;
        }
        // Reached as null only when drawableRes was null.
        if (imageResult == null) {
            ImageView hiddenImageView = this.contentImageView;
            if (hiddenImageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentImageView");
                hiddenImageView = null;
            }
            hiddenImageView.setVisibility(View.GONE);
        }

        // Padding goes on this container view, not on the text view.
        ConstraintLayout constraintLayout = this.imageViewContainer;
        if (constraintLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("imageViewContainer");
            constraintLayout = null;
        }

        // Unboxing needs the padding fields set, so arguments must exist before the view is built;
        // otherwise this throws a NullPointerException.
        int left = this.leftPadding.intValue();
        int top = this.topPadding.intValue();
        int right = this.rightPadding.intValue();
        int bottom = this.bottomPadding.intValue();
        // setPadding takes left, top, right, bottom in pixels, a different order from the
        // factory's top, bottom, left, right parameters.
        constraintLayout.setPadding(left, top, right, bottom);

        return v;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Writes no padding keys, so all four paddings read as 0.
         */
        public final TextImageFragment newInstance(int drawableRes, String content) {
            TextImageFragment fragment = new TextImageFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_DRAWABLE_STRING", drawableRes);
            args.putString("ARG_CONTENT_STRING", content);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Parameters run top, bottom, left, right, unlike setPadding's order; each value is stored
         * under its own side's key.
         */
        public final TextImageFragment newInstanceWithPadding(int drawableRes, String content, int topPadding, int bottomPadding, int leftPadding, int rightPadding) {
            TextImageFragment fragment = new TextImageFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_DRAWABLE_STRING", drawableRes);
            args.putString("ARG_CONTENT_STRING", content);
            args.putInt("ARG_TOP_PADDING", topPadding);
            args.putInt("ARG_BOTTOM_PADDING", bottomPadding);
            args.putInt("ARG_LEFT_PADDING", leftPadding);
            args.putInt("ARG_RIGHT_PADDING", rightPadding);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Each set mask bit replaces one padding with 0: 4 for top, 8 for bottom, 16 for left, 32
         * for right. Values 1 and 2 are not checked, so drawableRes and content always pass
         * through. Mask 12, for example, zeroes top and bottom and keeps left and right as passed;
         * the marker argument is ignored.
         */
        public static TextImageFragment newInstanceWithPadding$default(Companion companion, int drawableRes, String content, int topPadding, int bottomPadding, int leftPadding, int rightPadding, int mask, Object marker) {
            int top = topPadding;
            int bottom = bottomPadding;
            int left = leftPadding;
            int right = rightPadding;
            if ((mask & 4) != 0) {
                top = 0;
            }
            if ((mask & 8) != 0) {
                bottom = 0;
            }
            if ((mask & 16) != 0) {
                left = 0;
            }
            if ((mask & 32) != 0) {
                right = 0;
            }
            return companion.newInstanceWithPadding(drawableRes, content, top, bottom, left, right);
        }
    }
}
