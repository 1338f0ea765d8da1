/*
 * Shows an optional title and body text inside a padded container. The Factory writes the title,
 * the content and, optionally, four paddings into the fragment's arguments, and onCreate copies
 * them into fields. onCreateView binds the three views, shows each text view only when its string
 * is non-null, and applies the paddings. The newInstance$default helper lets a caller leave out
 * paddings by bit mask, and each one left out becomes zero.
 */
package app.breath;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirovo.pressdemo.R;

import kotlin.Unit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TextFragment#factory#newInstance} factory method to
 * create an instance of this fragment.
 */
public final class TextFragment extends BaseFragment {
	public static final Factory factory = new Factory(null);

	public static final class Factory {
		private Factory() {
		}

		public Factory(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * No padding keys are stored, so onCreate reads each padding as 0, getInt's default for a
		 * missing key.
		 */
		public final TextFragment newInstance(String title, String content) {
			TextFragment fragment = new TextFragment();
			Bundle args = new Bundle();
			args.putString("ARG_TITLE_STRING", title);
			args.putString("ARG_CONTENT_STRING", content);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * The padding values go straight to setPadding, so they are in pixels.
		 */
		public final TextFragment newInstance(
			String title, String content, int topPadding,
			int bottomPadding, int leftPadding, int rightPadding
		) {
			TextFragment fragment = new TextFragment();
			Bundle args = new Bundle();
			args.putString("ARG_TITLE_STRING", title);
			args.putString("ARG_CONTENT_STRING", content);
			args.putInt("ARG_TOP_PADDING", topPadding);
			args.putInt("ARG_BOTTOM_PADDING", bottomPadding);
			args.putInt("ARG_LEFT_PADDING", leftPadding);
			args.putInt("ARG_RIGHT_PADDING", rightPadding);
			fragment.setArguments(args);
			return fragment;
		}

		// Uses zero for every padding whose bit is set in mask
		public static TextFragment newInstance$default(
			TextFragment.Factory instance,
			String title,
			String content,
			int topPadding, int bottomPadding, int leftPadding, int rightPadding,
			int mask,
			Object marker
		) {
			// Bits 4, 8, 16 and 32 zero top, bottom, left and right padding in turn, and no bit
			// affects title or content. For example, mask 48 (16 + 32) zeroes left and right and
			// keeps top and bottom.
			if ((mask & 4) != 0) {
				topPadding = 0;
			}
			if ((mask & 8) != 0) {
				bottomPadding = 0;
			}
			if ((mask & 16) != 0) {
				leftPadding = 0;
			}
			if ((mask & 32) != 0) {
				rightPadding = 0;
			}
			// The marker argument is never read.
			return instance.newInstance(title, content, topPadding, bottomPadding, leftPadding, rightPadding);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		// Without arguments, title and content stay null and all four paddings stay null as well.
		if (bundle != null) {
			// getString returns null for a missing key, and onCreateView then hides the matching
			// view.
			this.title = bundle.getString("ARG_TITLE_STRING");
			this.content = bundle.getString("ARG_CONTENT_STRING");
			this.topPadding = bundle.getInt("ARG_TOP_PADDING");
			this.bottomPadding = bundle.getInt("ARG_BOTTOM_PADDING");
			this.rightPadding = bundle.getInt("ARG_RIGHT_PADDING");
			this.leftPadding = bundle.getInt("ARG_LEFT_PADDING");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(inflater, "inflater");
		View v = inflater.inflate(R.layout.fragment_p_f_text, container, false);

		View viewById = v.findViewById(R.id.title_tv);
		Intrinsics.checkNotNullExpressionValue(viewById, "v.findViewById(R.id.title_tv)");
		this.titleTextView = (TextView) viewById;

		viewById = v.findViewById(R.id.text_tv);
		Intrinsics.checkNotNullExpressionValue(viewById, "v.findViewById(R.id.text_tv)");
		this.contentTextView = (TextView) viewById;

		viewById = v.findViewById(R.id.text_fragment_container);
		Intrinsics.checkNotNullExpressionValue(viewById, "v.findViewById(R.id.text_fragment_container)");
		this.textContainer = (LinearLayout) viewById;

		// set texts
		Unit setTitleText = null;
		// setTitleText becomes non-null only in this branch, so the check below hides the title
		// exactly when title is null.
		if (title != null) {
			TextView titleTextViewRef = this.titleTextView;
			if (titleTextViewRef == null) {
				Intrinsics.throwUninitializedPropertyAccessException("titleTextView");
				titleTextViewRef = null;
			}

			String titleText = this.title;
			titleTextViewRef.setText(titleText);
			titleTextViewRef = this.titleTextView;
			if (titleTextViewRef == null) {
				Intrinsics.throwUninitializedPropertyAccessException("titleTextView");
				titleTextViewRef = null;
			}
			// Visibility is set in both branches, so the result does not depend on the layout's
			// default.
			titleTextViewRef.setVisibility(View.VISIBLE);

			setTitleText = Unit.INSTANCE;
		}

		if (setTitleText == null) {
			TextView titleTextViewRef = this.titleTextView;
			if (titleTextViewRef == null) {
				Intrinsics.throwUninitializedPropertyAccessException("titleTextView");
				titleTextViewRef = null;
			}
			titleTextViewRef.setVisibility(View.GONE);
		}

		// If no content text is provided, always hide the content text view
		// (even if a title exists).

		Unit setContentText = null;
		// An empty string is still non-null, so it leaves the content view visible with no text.
		if (content != null) {
			TextView contentTextViewRef = this.contentTextView;
			if (contentTextViewRef == null) {
				Intrinsics.throwUninitializedPropertyAccessException("contentTextView");
				contentTextViewRef = null;
			}

			String contentText = this.content;
			contentTextViewRef.setText(contentText);
			contentTextViewRef = this.contentTextView;
			if (contentTextViewRef == null) {
				Intrinsics.throwUninitializedPropertyAccessException("contentTextView");
				contentTextViewRef = null;
			}
			contentTextViewRef.setVisibility(View.VISIBLE);

			setContentText = Unit.INSTANCE;
		}

		if (setContentText == null) {
			TextView contentTextViewRef = this.contentTextView;
			if (contentTextViewRef == null) {
				Intrinsics.throwUninitializedPropertyAccessException("contentTextView");
				contentTextViewRef = null;
			}
			contentTextViewRef.setVisibility(View.GONE);
		}

		LinearLayout textContainerRef = this.textContainer;
		if (textContainerRef == null) {
			Intrinsics.throwUninitializedPropertyAccessException("textContainer");
			textContainerRef = null;
		}

		// The boxed paddings are unboxed here, so they must be non-null, which holds whenever
		// onCreate found arguments, because getInt returns 0 for a missing key.
		int left = this.leftPadding;
		int top = this.topPadding;
		int right = this.rightPadding;
		int bottom = this.bottomPadding;
		// setPadding takes left, top, right, bottom, which is why the stored fields are read in
		// this order.
		textContainerRef.setPadding(left, top, right, bottom);

		return v;
	}

	/**
	 * Filled from the arguments in onCreate; the paddings are boxed and stay null when there are
	 * no arguments.
	 */
	private String title;
	private String content;
	private Integer topPadding;
	private Integer bottomPadding;
	private Integer rightPadding;
	private Integer leftPadding;
	/**
	 * Bound in onCreateView; the guards there throw if a view is read before it is assigned.
	 */
	private TextView titleTextView;
	private TextView contentTextView;
	private LinearLayout textContainer;
}
