/*
 * Renders one compact home-screen card whose layout and tap targets depend on an integer widget
 * type: 3 is sleep, 4 stress, 6 poop, 7 note, 9 medication and 10 period. The WidgetFactory stores
 * that type in the fragment arguments, onCreate reads it back, and onCreateView inflates one
 * shared layout, caches its views and then calls updateUi, which shows, hides and fills views for
 * the chosen type. Callers push data through the setters, which store a count, score, regimen
 * count or period values in shared fields and redraw only when asked. A setter called before the
 * view exists just stores its data, and the updateUi call at the end of onCreateView shows it.
 */
package app.daldarix;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.CustomView.PeriodTrackingRingView;
import com.prirovo.pressdemo.CustomView.PoopMidpointView;
import com.prirovo.pressdemo.DataTypes.MedRegimen;
import com.prirovo.pressdemo.DataTypes.MedsLog;
import com.prirovo.pressdemo.DataTypes.Note;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;

import app.fragments.PeriodTrackerFragment;
import app.fragments.LogListFragment;

import kotlin.collections.CollectionsKt;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import app.database.PeriodLogDao;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/* 
 * Small widget fragment used by the home grid for compact category summaries.
 * The same class renders sleep, stress, poop, period, notes, and medication cards.
 */
public final class MinorWidgetFragment extends Fragment {

    /**
     * Root of the whole card; updateUi treats a null value here as a sign that the view has not
     * been created yet, and then does nothing.
     */
    private FrameLayout container;
    private ImageView imageView;
    private TextView logCountView;
    private MainActivity activity;
    /**
     * Latest score for the sleep, stress or poop card. The arcs draw it multiplied by ten, and the
     * poop marker draws its integer part. It starts at 0 until setScore or setSleepOrStressScores
     * runs.
     */
    private float score;
    private PeriodTrackingRingView periodRing;
    /**
     * Evaluated each time an instance is constructed, before onCreate, so every new fragment
     * queries the period DAO for the current user's latest period. setPeriod later overwrites this
     * value.
     */
    private long createdOn = new PeriodLogDao().getLatestPeriod(AppSettings.getUserId()).created_on;
    /**
     * Day number handed to the period ring together with createdOn; it stays 0 until setPeriod
     * runs.
     */
    private int periodDay;
    private ProgressBar arcBgProgress;
    private RelativeLayout poopLayout;
    private PoopMidpointView poopMidpoint;
    private TextView poopCountView;
    private TextView titleView;
    private ProgressBar arcProgress;
    /**
     * Shared log count. Depending on which setter ran last, it holds the note count, the poop
     * count or the number of medication logs.
     */
    private int count;
    /**
     * Number of medication regimens; only the medication card reads it, to choose between plain
     * count text and count-of-total text.
     */
    private int regimenCount;
    /**
     * Defaults to 0 when the fragment has no arguments, and 0 matches no case in updateUi.
     */
    private int widgetType;

    /**
     * Shared factory instance; the null argument only selects the public constructor, which
     * delegates to the private one.
     */
    public static final WidgetFactory factory;
    static {
        factory = new WidgetFactory(null);
    }

    /* 
     * Reads the widget type argument that decides which card layout to show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the type stays 0, so the card keeps only the title underline and the
        // card-level tap.
        if (getArguments() != null) {
            // Widget type drives which category-specific UI is shown.
            this.widgetType = requireArguments().getInt("widget type");
        }
    }

    /* 
     * Inflates the shared widget layout and captures the views reused across
     * all widget variants.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The host must be MainActivity, or the cast throws. The tap handlers and both tint
        // methods reuse this reference later.
        this.activity = (MainActivity) getActivity();
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View inflate = inflater.inflate(R.layout.item_home_minor_widget, container, false);

        View container2 = inflate.findViewById(R.id.widget_container);
        // Each lookup is checked right away, so a layout without one of these ids fails here
        // rather than later inside updateUi.
        Intrinsics.checkNotNullExpressionValue(container2, "view.findViewById(R.id.widget_container)");
        this.container = (FrameLayout) container2;

        View title = inflate.findViewById(R.id.widget_title);
        Intrinsics.checkNotNullExpressionValue(title, "view.findViewById(R.id.widget_title)");
        this.titleView = (TextView) title;

        View image = inflate.findViewById(R.id.widget_image);
        Intrinsics.checkNotNullExpressionValue(image, "view.findViewById(R.id.widget_image)");
        this.imageView = (ImageView) image;

        View logCount = inflate.findViewById(R.id.widget_log_count);
        Intrinsics.checkNotNullExpressionValue(logCount, "view.findViewById(R.id.widget_log_count)");
        this.logCountView = (TextView) logCount;

        View poopCount = inflate.findViewById(R.id.widget_poop_count);
        Intrinsics.checkNotNullExpressionValue(poopCount, "view.findViewById(R.id.widget_poop_count)");
        this.poopCountView = (TextView) poopCount;

        View arc = inflate.findViewById(R.id.widget_arc);
        Intrinsics.checkNotNullExpressionValue(arc, "view.findViewById(R.id.widget_arc)");
        this.arcProgress = (ProgressBar) arc;

        View arcBg = inflate.findViewById(R.id.widget_arc_bg);
        Intrinsics.checkNotNullExpressionValue(arcBg, "view.findViewById(R.id.widget_arc_bg)");
        this.arcBgProgress = (ProgressBar) arcBg;

        View ring = inflate.findViewById(R.id.widget_period_tracking_ring);
        Intrinsics.checkNotNullExpressionValue(ring, "view.findViewById(R.id.w\u2026get_period_tracking_ring)");
        this.periodRing = (PeriodTrackingRingView) ring;

        View poopLayout = inflate.findViewById(R.id.poop_layout);
        Intrinsics.checkNotNullExpressionValue(poopLayout, "view.findViewById(R.id.poop_layout)");
        this.poopLayout = (RelativeLayout) poopLayout;

        View poopMidpoint = inflate.findViewById(R.id.poop_midpoint_view);
        Intrinsics.checkNotNullExpressionValue(poopMidpoint, "view.findViewById(R.id.poop_midpoint_view)");
        this.poopMidpoint = (PoopMidpointView) poopMidpoint;

        // All widget content is updated after references are wired.
        updateUi();
        return inflate;
    }

    /* 
     * Applies the data that belongs to the widget variant currently hosted by
     * this fragment instance. The widget type is fixed per fragment instance.
     */
    private final void updateUi() {
        View view = null;
        // Setters may call updateUi before onCreateView has run. This check skips every view
        // change in that case, leaving the stored values for the call at the end of onCreateView.
        if (this.container != null) {
            FrameLayout frameLayout = this.container;
            if (frameLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("widgetContainer");
                frameLayout = null;
            }
            // Default tap for every type: it opens the log screen for this widget type. The period
            // case later replaces it, because a view keeps only one click listener.
            frameLayout.setOnClickListener(v ->
                    onContainerClick(this, v));

            TextView textView = this.titleView;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("title");
                textView = null;
            }
            // Underlines the title, which every variant makes tappable.
            textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            // Types without a case, such as the default 0, keep the layout as inflated apart from
            // the underline and the card tap set above.
            switch (this.widgetType) {
                case 3:
                    // Sleep uses the score arc and the destination chart listener.
                    TextView sleepTitle = this.titleView;
                    if (sleepTitle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                        sleepTitle = null;
                    }
                    sleepTitle.setText("Sleep");
                    View sleepRing = this.periodRing;
                    if (sleepRing == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetPeriodRing");
                        sleepRing = null;
                    }
                    sleepRing.setVisibility(View.GONE);
                    View sleepLogCount = this.logCountView;
                    if (sleepLogCount == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetLogCount");
                        sleepLogCount = null;
                    }
                    sleepLogCount.setVisibility(View.INVISIBLE);

                    ProgressBar sleepArc = this.arcProgress;
                    if (sleepArc == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetArc");
                        sleepArc = null;
                    }
                    // The cast truncates, so a score of 7.25 gives progress 72, and 7.29 also
                    // gives 72.
                    sleepArc.setProgress((int) (this.score * 10));

                    ProgressBar sleepArcToTint = this.arcProgress;
                    if (sleepArcToTint == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetArc");
                        sleepArcToTint = null;
                    }
                    // The colour is picked from the same unscaled score, not from the progress
                    // value; see applySleepTint for the bands.
                    applySleepTint(sleepArcToTint, this.score);

                    View sleepArcBg = this.arcBgProgress;
                    if (sleepArcBg == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetArcBg");
                        sleepArcBg = null;
                    }
                    sleepArcBg.setVisibility(View.VISIBLE);

                    TextView sleepTapTarget = this.titleView;
                    if (sleepTapTarget == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                    } else {
                        view = sleepTapTarget;
                    }
                    // The title gets its own listener, which opens the sleep chart list. Taps
                    // elsewhere on the card still go to the log screen.
                    view.setOnClickListener(v ->
                            onSleepClick(this, v));
                    break;
                case 4:
                    // Stress shares the arc but switches to stress scoring and tint rules.
                    TextView stressTitle = this.titleView;
                    if (stressTitle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                        stressTitle = null;
                    }
                    stressTitle.setText("Stress");
                    View logCountView = this.logCountView;
                    if (logCountView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetLogCount");
                        logCountView = null;
                    }
                    logCountView.setVisibility(View.INVISIBLE);

                    ImageView imageView = this.imageView;
                    if (imageView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetImage");
                        imageView = null;
                    }
                    // Stress swaps in its own icon; the sleep case leaves whatever image the
                    // layout inflated.
                    imageView.setImageResource(R.drawable.ic_da_stress);

                    ProgressBar stressArc = this.arcProgress;
                    if (stressArc == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetArc");
                        stressArc = null;
                    }
                    stressArc.setProgress((int) (this.score * 10));

                    ProgressBar stressArcToTint = this.arcProgress;
                    if (stressArcToTint == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetArc");
                        stressArcToTint = null;
                    }
                    // Uses the same 3.3 and 6.6 bounds as sleep, but with the colours in the
                    // opposite order.
                    applyStressTint(stressArcToTint, this.score);

                    View stressArcBg = this.arcBgProgress;
                    if (stressArcBg == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetArcBg");
                        stressArcBg = null;
                    }
                    stressArcBg.setVisibility(View.VISIBLE);

                    View pv = this.periodRing;
                    if (pv == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetPeriodRing");
                        pv = null;
                    }
                    pv.setVisibility(View.GONE);

                    TextView tv = this.titleView;
                    if (tv == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                    } else {
                        view = tv;
                    }
                    view.setOnClickListener(v ->
                            onStressClick(this, v));
                    break;
                case 6:
                    // Poop combines a count display with the shared visual midpoint marker.
                    TextView poopTitle = this.titleView;
                    if (poopTitle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                        poopTitle = null;
                    }
                    poopTitle.setText("Poop");
                    ImageView poopImage = this.imageView;
                    if (poopImage == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetImage");
                        poopImage = null;
                    }
                    poopImage.setVisibility(View.GONE);
                    View poopLogCount = this.logCountView;
                    if (poopLogCount == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetLogCount");
                        poopLogCount = null;
                    }
                    // GONE takes the shared log count out of the layout entirely. The other cards
                    // use INVISIBLE, which keeps its space.
                    poopLogCount.setVisibility(View.GONE);

                    View poopCount = this.poopCountView;
                    if (poopCount == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetPoopCount");
                        poopCount = null;
                    }
                    poopCount.setVisibility(View.VISIBLE);

                    TextView poopCountText = this.poopCountView;
                    if (poopCountText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetPoopCount");
                        poopCountText = null;
                    }
                    // Poop shows its count in a separate text view rather than the shared log
                    // count view.
                    poopCountText.setText(String.valueOf(this.count));

                    View poopRing = this.periodRing;
                    if (poopRing == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetPeriodRing");
                        poopRing = null;
                    }
                    poopRing.setVisibility(View.GONE);

                    View poopLayoutView = this.poopLayout;
                    if (poopLayoutView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("poopRelativeLayout");
                        poopLayoutView = null;
                    }
                    poopLayoutView.setVisibility(View.VISIBLE);

                    View poopMarker = this.poopMidpoint;
                    if (poopMarker == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("poopMidpointView");
                        poopMarker = null;
                    }
                    poopMarker.setVisibility(View.VISIBLE);

                    PoopMidpointView poopMidpointView = this.poopMidpoint;
                    if (poopMidpointView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("poopMidpointView");
                        poopMidpointView = null;
                    }
                    // The marker receives the integer part of the score, so 4.8 becomes 4.
                    poopMidpointView.setScore((int) this.score);

                    TextView tvPoop = this.titleView;
                    if (tvPoop == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                        tvPoop = null;
                    }
                    tvPoop.setOnClickListener(v ->
                            onPoopClick(this, v));

                    // With no poop logs the marker is forced back to 0, overriding the value set
                    // just above. For example, a stored score of 5.0 with a count of 0 still draws
                    // 0.
                    if (this.count == 0) {
                        PoopMidpointView resetMarker = this.poopMidpoint;
                        if (resetMarker == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("poopMidpointView");
                            resetMarker = null;
                        }
                        resetMarker.setScore(0);
                        break;
                    }
                    break;
                case 7:
                    // Notes only need a count and a destination to the note log screen.
                    TextView noteTitle = this.titleView;
                    if (noteTitle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                        noteTitle = null;
                    }
                    noteTitle.setText("Note");
                    View noteArc = this.arcProgress;
                    if (noteArc == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetArc");
                        noteArc = null;
                    }
                    // INVISIBLE hides the arc but keeps its space in the layout.
                    noteArc.setVisibility(View.INVISIBLE);
                    ImageView noteImage = this.imageView;
                    if (noteImage == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetImage");
                        noteImage = null;
                    }
                    noteImage.setImageResource(R.drawable.ic_notes);
                    TextView noteLogCount = this.logCountView;
                    if (noteLogCount == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetLogCount");
                        noteLogCount = null;
                    }
                    // The count here is the number of note entries, as stored by setNotes.
                    noteLogCount.setText(String.valueOf(this.count));
                    View noteRing = this.periodRing;
                    if (noteRing == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetPeriodRing");
                        noteRing = null;
                    }
                    noteRing.setVisibility(View.GONE);
                    View noteTapTarget = this.titleView;
                    if (noteTapTarget == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                    } else {
                        view = noteTapTarget;
                    }
                    view.setOnClickListener(v ->
                            onNoteClick(this, v));
                    break;
                case 9:
                    // Medication uses a dedicated icon and a count-vs-regimen summary.
                    TextView medTitle = this.titleView;
                    if (medTitle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                        medTitle = null;
                    }
                    medTitle.setText("Medication");
                    View medArc = this.arcProgress;
                    if (medArc == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetArc");
                        medArc = null;
                    }
                    // Like the note card, medication hides the arc and shows the shared log count
                    // instead.
                    medArc.setVisibility(View.INVISIBLE);
                    ImageView medImage = this.imageView;
                    if (medImage == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetImage");
                        medImage = null;
                    }
                    medImage.setImageResource(R.drawable.ic_med_supplement);
                    View medRing = this.periodRing;
                    if (medRing == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetPeriodRing");
                        medRing = null;
                    }
                    medRing.setVisibility(View.GONE);
                    View medTapTarget = this.titleView;
                    if (medTapTarget == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                        medTapTarget = null;
                    }
                    medTapTarget.setOnClickListener(v ->
                            onMedicationClick(this, v));

                    // With 2 logs and 3 regimens, the text joins the count, "of" and the regimen
                    // count exactly as written, giving "2of3". With no regimens, only "2" is
                    // shown.
                    if (this.regimenCount > 0) {
                        TextView medLogCount = this.logCountView;
                        if (medLogCount == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("widgetLogCount");
                            medLogCount = null;
                        }
                        medLogCount.setText(this.count + "of" + this.regimenCount);
                        break;
                    } else {
                        TextView medLogCount = this.logCountView;
                        if (medLogCount == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("widgetLogCount");
                            medLogCount = null;
                        }
                        medLogCount.setText(String.valueOf(this.count));
                        break;
                    }
                case 10:
                    TextView periodTitle = this.titleView;
                    if (periodTitle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("title");
                        periodTitle = null;
                    }
                    periodTitle.setText("Period");
                    View lc = this.logCountView;
                    if (lc == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetLogCount");
                        lc = null;
                    }
                    lc.setVisibility(View.INVISIBLE);
                    ImageView iv = this.imageView;
                    if (iv == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetImage");
                        iv = null;
                    }
                    // The period card hides the icon, the count and the arc, and shows only the
                    // ring.
                    iv.setVisibility(View.INVISIBLE);
                    View arc = this.arcProgress;
                    if (arc == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetArc");
                        arc = null;
                    }
                    arc.setVisibility(View.INVISIBLE);
                    View pr = this.periodRing;
                    if (pr == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetPeriodRing");
                        pr = null;
                    }
                    pr.setVisibility(View.VISIBLE);
                    PeriodTrackingRingView ring = this.periodRing;
                    if (ring == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetPeriodRing");
                        ring = null;
                    }
                    // The ring receives periodDay and createdOn, which come either from the DAO
                    // query at construction or from setPeriod.
                    ring.setPeriodData(this.periodDay, this.createdOn);
                    FrameLayout p = this.container;
                    if (p == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("widgetContainer");
                    } else {
                        view = p;
                    }
                    // This replaces the card-level listener set at the top, so a tap anywhere on
                    // the period card opens the period tracker instead of the log screen.
                    view.setOnClickListener(v ->
                            onPeriodClick(this, v));
                    break;
            }
        }
    }

    /* 
     * Opens the widget's log screen when the whole card is tapped.
     */
    private static final void onContainerClick(MinorWidgetFragment mw, View view) {
        Intrinsics.checkNotNullParameter(mw, "this$0");
        // Passes the widget type and 0 to the shared log-screen opener, so the opener learns which
        // card was tapped. The activity may be null if getActivity returned null in onCreateView.
        AppUtils.openLogScreen(mw.activity, mw.widgetType, 0);
    }

    /* 
     * Opens the note chart list when the note card title is tapped.
     */
    private static final void onNoteClick(MinorWidgetFragment mw, View view) {
        Intrinsics.checkNotNullParameter(mw, "this$0");
        MainActivity mainActivity = mw.activity;
        // Does nothing if no activity was captured in onCreateView.
        if (mainActivity != null) {
            LogListFragment.Companion companion = LogListFragment.companion;
            // Each chart handler passes the same fragment tag, so only the title string tells the
            // list screens apart.
            mainActivity.showFragment(companion.newInstance(0, "Note Chart"), "BreathMealListFragment", true);
        }
    }

    /* 
     * Opens the period tracking screen from the period widget.
     */
    private static final void onPeriodClick(MinorWidgetFragment mw, View view) {
        Intrinsics.checkNotNullParameter(mw, "this$0");
        MainActivity mainActivity = mw.activity;
        if (mainActivity != null) {
            // Unlike the chart handlers, this opens the period tracker directly, with 0 and its
            // own tag.
            mainActivity.showFragment(PeriodTrackerFragment.newInstance(0), "PeriodTrackingFragment", true);
        }
    }

    /* 
     * Opens the poop chart list when the poop widget title is tapped.
     */
    private static final void onPoopClick(MinorWidgetFragment mw, View view) {
        Intrinsics.checkNotNullParameter(mw, "this$0");
        MainActivity mainActivity = mw.activity;
        if (mainActivity != null) {
            LogListFragment.Companion companion = LogListFragment.companion;
            // Uses the same list screen and tag as the note handler; only the chart title differs.
            mainActivity.showFragment(companion.newInstance(0, "Poop Chart"), "BreathMealListFragment", true);
        }
    }

    /* 
     * Opens the sleep chart list when the sleep widget title is tapped.
     */
    private static final void onSleepClick(MinorWidgetFragment mw, View view) {
        Intrinsics.checkNotNullParameter(mw, "this$0");
        MainActivity mainActivity = mw.activity;
        if (mainActivity != null) {
            LogListFragment.Companion companion = LogListFragment.companion;
            // Shown only through the title listener on the sleep card.
            mainActivity.showFragment(companion.newInstance(0, "Sleep Chart"), "BreathMealListFragment", true);
        }
    }

    /* 
     * Opens the stress chart list when the stress widget title is tapped.
     */
    private static final void onStressClick(MinorWidgetFragment mw, View view) {
        Intrinsics.checkNotNullParameter(mw, "this$0");
        MainActivity mainActivity = mw.activity;
        if (mainActivity != null) {
            LogListFragment.Companion companion = LogListFragment.companion;
            // Shown only through the title listener on the stress card.
            mainActivity.showFragment(companion.newInstance(0, "Stress Chart"), "BreathMealListFragment", true);
        }
    }

    /* 
     * Opens the medication chart list when the medication widget title is tapped.
     */
    private static final void onMedicationClick(MinorWidgetFragment mw, View view) {
        Intrinsics.checkNotNullParameter(mw, "this$0");
        MainActivity mainActivity = mw.activity;
        if (mainActivity != null) {
            LogListFragment.Companion companion = LogListFragment.companion;
            // Shown only through the title listener on the medication card.
            mainActivity.showFragment(companion.newInstance(0, "Medication Chart"), "BreathMealListFragment", true);
        }
    }

    /* 
     * Stores medication logs and optionally refreshes the medication card count.
     */
    public final void setMedications(List<MedRegimen> medRegimens, List<MedsLog> medLogs, boolean update) {
        Intrinsics.checkNotNullParameter(medRegimens, "medRegimens");
        Intrinsics.checkNotNullParameter(medLogs, "medLogs");
        // Both counts are list sizes, so duplicate entries each count. For example, 2 logs and 3
        // regimens later show as "2of3" on the medication card.
        this.count = medLogs.size();
        this.regimenCount = medRegimens.size();

        // Without update, the values are only stored. The next updateUi call, whether from any
        // setter or from onCreateView, shows them.
        if (update) {
            updateUi();
        }
    }

    // Stores a log count and, when given, a score, then optionally refreshes the UI.
    public final void setScore(int count, Float score, boolean updateUi) {
        // The count is always overwritten, even when the score is null.
        this.count = count;
        // A null score keeps the previous one, so a count-only update does not reset the arc or
        // the poop marker.
        if (score != null) {
            this.score = score;
        }
        if (updateUi) {
            updateUi();
        }
    }

    // Uses the latest sleep or stress score from the supplied history when available.
    public final void setSleepOrStressScores(LinkedHashMap<Date, Float> scores, boolean updateUi) {
        Intrinsics.checkNotNullParameter(scores, "sleepOrstressScores");
        // Takes the last value in the map's iteration order. For a LinkedHashMap that is insertion
        // order, so it is the latest score only when dates were inserted oldest first.
        Collection<Float> values = scores.values();
        Intrinsics.checkNotNullExpressionValue(values, "sleepOrstressScores.values");
        // An empty map, or a null last value, leaves the score at 0.
        float value = 0.0f;
        if (CollectionsKt.lastOrNull(values) != null) {
            Collection<Float> values2 = scores.values();
            Intrinsics.checkNotNullExpressionValue(values2, "sleepOrstressScores.values");
            Float score = CollectionsKt.lastOrNull(values2);
            // The second lookup returns the same element as the first one, so this check holds
            // while the map does not change between the two calls.
            Intrinsics.checkNotNull(score);
            value = score.floatValue();
        }
        // Only the score changes; the count keeps whatever was last set.
        this.score = value;
        if (updateUi) {
            updateUi();
        }
    }

    // Stores the number of notes and optionally refreshes the UI.
    public final void setNotes(LinkedHashMap<Long, Note> noteLogs, boolean updateUi) {
        Intrinsics.checkNotNullParameter(noteLogs, "noteLogs");
        // Map keys are unique, so entries stored under the same key count once.
        this.count = noteLogs.size();
        if (updateUi) {
            updateUi();
        }
    }

    // Updates the period snapshot used by the widget ring when the caller supplies new data.
    public final void setPeriod(int periodDay, long createdOn, boolean updateUi) {
        this.periodDay = periodDay;
        // Overwrites the value the field initializer loaded from the DAO at construction.
        this.createdOn = createdOn;
        if (updateUi) {
            updateUi();
        }
    }

    // Chooses the sleep arc color ranges that distinguish low, medium, and high sleep scores.
    private final void applySleepTint(ProgressBar arc, float score) {
        // The float score is widened to double before the comparison, and 3.3f widens to about
        // 3.2999999523. A score of exactly 3.3f therefore still lands in this lowest band, and the
        // same holds for 6.6f at the next bound.
        if (score < 3.3d) {
            AppCompatActivity activity = this.activity;
            // Throws if the fragment has no activity reference, because the colour is read from
            // the activity's resources.
            Intrinsics.checkNotNull(activity);
            // The lowest sleep band gets resultHigh, the middle band resultMed and scores of 6.6
            // and above resultLow. For example, a sleep score of 8 is tinted resultLow.
            ColorStateList colorStateList = ColorStateList.valueOf(activity.getResources().getColor(R.color.resultHigh, null));
            arc.setProgressTintList(colorStateList);
            return;
        }
        if (score < 6.6d) {
            AppCompatActivity activity = this.activity;
            Intrinsics.checkNotNull(activity);
            ColorStateList colorStateList = ColorStateList.valueOf(activity.getResources().getColor(R.color.resultMed, null));
            arc.setProgressTintList(colorStateList);
            return;
        }
        AppCompatActivity activity = this.activity;
        Intrinsics.checkNotNull(activity);
        ColorStateList colorStateList = ColorStateList.valueOf(activity.getResources().getColor(R.color.resultLow, null));
        arc.setProgressTintList(colorStateList);
    }

    // Chooses the stress arc color for low, medium, and high stress scores.
    private final void applyStressTint(ProgressBar arc, float score) {
        // The bounds are the same as in applySleepTint, but the colours rise with the score: below
        // 3.3 gets resultLow, below 6.6 resultMed, and anything higher resultHigh. For example, a
        // stress score of 7 is tinted resultHigh.
        if (score < 3.3d) {
            AppCompatActivity activity = this.activity;
            Intrinsics.checkNotNull(activity);
            // This uses the one-argument getColor, while the sleep method passes a null theme to
            // the two-argument form.
            ColorStateList colorStateList = ColorStateList.valueOf(activity.getResources().getColor(R.color.resultLow));
            arc.setProgressTintList(colorStateList);
            return;
        }
        if (score < 6.6d) {
            AppCompatActivity activity = this.activity;
            Intrinsics.checkNotNull(activity);
            ColorStateList colorStateList = ColorStateList.valueOf(activity.getResources().getColor(R.color.resultMed));
            arc.setProgressTintList(colorStateList);
            return;
        }
        AppCompatActivity activity = this.activity;
        Intrinsics.checkNotNull(activity);
        ColorStateList colorStateList = ColorStateList.valueOf(activity.getResources().getColor(R.color.resultHigh));
        arc.setProgressTintList(colorStateList);
    }

    /* 
     * Creates widget fragments for each compact card variant.
     */
    public static final class WidgetFactory {

        /* 
         * Builds one widget fragment and stores the widget type in its arguments.
         */
        public final MinorWidgetFragment create(int widgetType) {
            // Each call returns a new fragment, so every card on the home grid has its own fields
            // and view references.
            MinorWidgetFragment fragment = new MinorWidgetFragment();
            Bundle args = new Bundle();
            // The key must match the one onCreate reads; otherwise the fragment falls back to type
            // 0 and shows no category content.
            args.putInt("widget type", widgetType);
            fragment.setArguments(args);
            return fragment;
        }

        /* 
         * Private constructor for the static factory holder.
         */
        private WidgetFactory() {
        }

        /**
         * Only the static field calls this public constructor, with a null marker; it just
         * delegates to the private constructor.
         */
        public WidgetFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
