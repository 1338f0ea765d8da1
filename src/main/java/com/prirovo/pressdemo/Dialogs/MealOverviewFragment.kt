/*
 * Shows one logged meal: its label, time and photo, a ring chart of FODMAP charges by group, one
 * row per charged group, meal and daily percentages, and the ingredient list. onCreate reads the
 * meal and day offset from the arguments and records whether the host is MealLogActivity.
 * onCreateView binds every view, then refreshMealData fills the shared mealItems list and the
 * arcs, and the adapters, eye toggles and photo dialog are wired after that. The ring is drawn
 * only once it has been laid out, and FodmapAdapter calls back through onComplete to redraw it and
 * rename the heading. The host decides what Done does: inside MealLogActivity it finishes logging,
 * elsewhere it returns to the meal list and an edit icon reopens the meal.
 */
package com.prirovo.pressdemo.Dialogs

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.CustomView.PointRingView
import com.prirovo.pressdemo.DataTypes.MealWrapper
import com.prirovo.pressdemo.DataTypes.Units
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.MealLogActivity
import com.prirovo.pressdemo.R

import app.fragments.LogListFragment
import app.fragments.ResourceMappings

import app.charts.FodmapCalculator

import app.database.ChallengeResultStore
import app.database.CompletionListener
import app.database.FodmapAdapter
import app.database.FoodSearchAdapter
import app.database.IngredientAdapter
import app.database.MealDao

import app.dialogs.DualSelectionDialog

import app.ring.ArcSegment

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Objects

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Also serves as the CompletionListener handed to each FodmapAdapter it creates, so row selections
 * come back through onComplete.
 */
class MealOverviewFragment : Fragment(), CompletionListener {

    private lateinit var btnDone: AppCompatButton
    private lateinit var rlMealLogConfirm: RelativeLayout
    private var tvFoodLabel: TextView? = null
    private lateinit var tvMealSubLabel: TextView

    private lateinit var tvTime: TextView
    private lateinit var tvHeader: TextView
    private lateinit var ivEyeHeadingFodmaps: ImageView
    private lateinit var frameLayoutFodmaps: FrameLayout

    private lateinit var pointRingView: PointRingView
    private lateinit var rvFodmapPoints: RecyclerView
    private lateinit var tvNoFodmaps: TextView
    private lateinit var fodmapHeaders: ConstraintLayout
    private lateinit var tvOfRda: TextView
    private lateinit var thisMealRda: TextView
    private lateinit var dayRda: TextView
    private lateinit var ivEyeHeadingIngredients: ImageView
    private lateinit var rvIngredients: RecyclerView

    // FODMAP group ids; each is also the position of the group's name in the list built by onComplete
    private val FODMAP_IDS = intArrayOf(1, 2, 3, 4, 6, 7, 8)
    private lateinit var thisMealOfRda: TextView
    private lateinit var dailyTotalOfRda: TextView
    private lateinit var ivMealImage: ImageView
    private lateinit var imageBubble: ImageView
    private var daysOffset: Int = 0
    private lateinit var thisMealContainer: LinearLayout
    private lateinit var dailyTotalContainer: LinearLayout
    /**
     * One list object is shared with FodmapAdapter, so refreshMealData can clear and refill it in
     * place and then only notify the adapter; it is created in onCreateView before the first
     * refresh.
     */
    private var mealItems: ArrayList<FodmapAdapter.FodmapItem>? = null
    private var fodmapDetailContainer: RelativeLayout? = null
    private lateinit var ofRDAHeader: TextView

    private lateinit var photoDialog: DualSelectionDialog
    private var mealLogActivityField: MealLogActivity? = null

    private lateinit var imageContainer: RelativeLayout

    private var animating: Boolean = true
    private var showingTotal: Boolean = true
    private var originalPhoto: String? = null

    // Data and State
    private val fodmapCounts = IntArray(7)
    /**
     * Sum of all slots of fodmapCounts; it sets how long the ring animations run and is the value
     * shown when the ring displays a single total.
     */
    private var totalPoints = 0
    private var dayRdaPercent = 0

    /**
     * Indexed by FODMAP group id rather than by slot, so the loaded array needs an entry at index
     * 8 for the last id in FODMAP_IDS.
     */
    private var compatibilityColors = intArrayOf()
    /**
     * One segment per group whose rounded charge is positive, kept sorted largest first;
     * animateArcs receives this list as its target.
     */
    private val arcs: ArrayList<ArcSegment> = ArrayList<ArcSegment>()

    private var nutrientMap: LinkedHashMap<Int, Float>? = null

    private var adapter: FodmapAdapter? = null

    private var activity: Activity? = null

    // Meal Data
    private var mealWrapper: MealWrapper? = null

    /**
     * Rebuilds the per-group rows and ring segments from mealWrapper and updates both percentage
     * labels. It writes to pointRingView, thisMealRda and dayRda, so it must run after
     * onCreateView has bound those views.
     */
    private fun refreshMealData() {
        // 1. Initialize/Clear data
        mealItems!!.clear()
        // Arcs accumulate through add calls, so clearing first stops a repeated refresh from
        // doubling every segment.
        arcs.clear()

        // 2. Setup Helpers
        val adapter = FoodSearchAdapter(false)

        val calculator = FodmapCalculator()
        // Computed once and reused for every group in the loop below.
        val mealResult: FodmapCalculator.MealResult = calculator.fromContents(mealWrapper!!.mealContents)
        val daysSinceLogged = getDaysSinceLogged(mealWrapper!!.loggedOn)

        // The same rounded value drives the ring's secondary arc and the "this meal" percentage.
        pointRingView.updatePassedPoints(daysSinceLogged)
        val isPortrait = false
        pointRingView.animateSecondaryArc(daysSinceLogged, isPortrait)
        updateThisMealRda(daysSinceLogged)
        updateDailyRda()

        // 3. Process Data
        val chargeCalculator = FodmapCalculator()
        for (i in FODMAP_IDS.indices) {
            val fodmapId = FODMAP_IDS[i]
            // Slot i always belongs to FODMAP_IDS[i]; resetting it keeps counts from a previous
            // refresh out of the new total.
            fodmapCounts[i] = 0

            val fodmapCharges = chargeCalculator.penalizedByType(mealResult, adapter, fodmapId)

            // Groups with no charge get neither a row nor a segment.
            if (fodmapCharges > 0) {
                // The item starts with the group's amount from the meal result, but when it is
                // kept its points are replaced by the rounded charge two steps later.
                val points = getPointsForGroup(fodmapId)
                val item = FodmapAdapter.FodmapItem(fodmapId, points)

                // Rounding can drop a small positive charge to zero; for example 0.4 rounds to 0,
                // so that group is skipped, while 2.6 rounds to 3 and counts.
                val roundedCharges = fodmapCharges.roundToInt()
                if (roundedCharges > 0) {
                    fodmapCounts[i] += roundedCharges
                }

                if (fodmapCounts[i] > 0) {
                    item.points = fodmapCounts[i].toFloat()
                    mealItems!!.add(item)
                    // Reloaded each time a segment is added, so a theme change in preferences
                    // between refreshes is picked up.
                    compatibilityColors = loadCompatibilityColors()
                    arcs.add(
                        ArcSegment(
                            fodmapCounts[i],
                            compatibilityColors[fodmapId]
                        )
                    )
                }
            }
        }

        // For example, counts of 3, 0, 5, 0, 0, 2 and 0 give a total of 10.
        totalPoints = fodmapCounts.sum()

        // 4. Sort and Update UI
        // Sort mealItems
        mealItems?.sortWith(Comparator { (_, points), (_, points1) -> points1.compareTo(points) })

        // Sort arcs descending by weight/points
        arcs.sortWith(Comparator { (points), (points1) -> points1.compareTo(points) })

        // The first call creates the adapter over mealItems. Later calls only notify, because the
        // adapter already holds the same list that was just refilled.
        if (this.adapter == null) {
            this.adapter = FodmapAdapter(mealItems!!, requireContext(), this)
        } else {
            this.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Switches between the list with its column headers and the "no FODMAPs" text. When the list
     * has no adapter, nothing changes.
     */
    private fun updateFodmapVisibility() {
        if (rvFodmapPoints.adapter != null && (rvFodmapPoints.adapter as FodmapAdapter).fodmaps.isEmpty()) {
            rvFodmapPoints.visibility = View.GONE
            tvNoFodmaps.visibility = View.VISIBLE
            fodmapHeaders.visibility = View.GONE
        } else if (rvFodmapPoints.adapter != null) {
            rvFodmapPoints.visibility = View.VISIBLE
            tvNoFodmaps.visibility = View.GONE
            fodmapHeaders.visibility = View.VISIBLE
        }
    }

    /**
     * Picks what the ring shows. With the FODMAP section hidden it shows one arc for the total.
     * With the section visible and no row selected it shows one arc per group. With a row selected
     * it leaves the ring alone.
     */
    private fun updatePointRing() {
        pointRingView.clearAnimation()

        if (frameLayoutFodmaps.visibility == View.GONE) {
            pointRingView.overrideColors = true
            animatePercent(totalPoints)
            showingTotal = true
        } else if (rvFodmapPoints.adapter != null && (rvFodmapPoints.adapter as FodmapAdapter).selectedFodmapId == -1) {
            // Animates towards the segments built by refreshMealData.
            animateArcs(arcs, totalPoints)
        }
    }


    /**
     * Morphs the ring from its current segments to newArcs through PointRingView.ArcsEvaluator,
     * rebuilding every arc on each frame.
     */
    private fun animateArcs(newArcs: ArrayList<ArcSegment>, points: Int) {
        // A copy is taken so the animation's start list is unaffected when the ring's own list is
        // cleared on each frame.
        val oldArcs = pointRingView.arcs.clone() as ArrayList<ArcSegment?>
        pointRingView.setTextColor(ContextCompat.getColor(requireContext(), R.color.textPrimary))

        // Ensure that the old arcs list has the same size as the new one
        // Missing old arcs take the new arcs' colors with the point values set to 0
        val numNewArcs = newArcs.size - oldArcs.size
        // Pads the start list so both lists are the same length. With 2 old and 4 new segments,
        // two zero-weight segments are added in the colors of new segments 2 and 3, so they grow
        // from nothing. When there are fewer new segments than old ones the loop does not run.
        for (i in 0 until numNewArcs) {
            val currentArc = newArcs[pointRingView.arcs.size + i]
            oldArcs.add(ArcSegment(0, currentArc.color))
        }

        val animator =
            ValueAnimator.ofObject(PointRingView.ArcsEvaluator(), oldArcs, newArcs)
        // Ten milliseconds per point, clamped to 300–1500 ms: 20 points gives 300, 90 gives 900
        // and 200 gives 1500.
        animator.setDuration(max(300L, min(1500L, points * 10L)))
        animator.addUpdateListener { valueAnimator: ValueAnimator ->
            pointRingView.clearArcs()

            for (arc in valueAnimator.animatedValue as ArrayList<ArcSegment?>) {
                pointRingView.addArc(arc!!)
            }
            pointRingView.updateArcs()
            pointRingView.invalidate()
        }

        animator.start()
        animating = true
        showingTotal = false
    }

    /**
     * Grows a single arc from the ring's current totalPercent up to points.
     */
    private fun animatePercent(points: Int) {
        // More than 70 uses resultHigh, more than 40 uses resultMed, and anything else uses
        // mealPrimary. For example, 55 is drawn in resultMed.
        val color = if (points > 70) ContextCompat.getColor(
            requireContext(), R.color.resultHigh
        ) else if (points > 40) ContextCompat.getColor(
            requireContext(), R.color.resultMed
        ) else ContextCompat.getColor(requireContext(), R.color.mealPrimary)

        pointRingView.setTextColor(ContextCompat.getColor(requireContext(), R.color.textPrimary))

        val animator =
            ValueAnimator.ofInt(pointRingView.totalPercent, points)
        animator.setDuration(max(300L, min(1500L, points * 10L)))
        animator.addUpdateListener { valueAnimator: ValueAnimator ->
            pointRingView.clearArcs()

            // The ring is cleared on each frame, so only one arc of the current value is ever
            // drawn.
            pointRingView.addArc(valueAnimator.animatedValue as Int, color)
            pointRingView.updateArcs()
            pointRingView.invalidate()
        }

        animator.start()
        animating = true
    }

    /**
     * Returns the loaded meal's fodmapAdjusted value for the logged time and current user, rounded
     * to the nearest whole number.
     */
    private fun getDaysSinceLogged(mealLoggedOn: Long): Int {
        val result = FodmapCalculator().loadMeal(mealLoggedOn, AppSettings.getUserId())
        return result.fodmapAdjusted.roundToInt()
    }

    /**
     * Builds a fresh MealResult from the meal contents on every call and returns the field for the
     * given group id.
     */
    private fun getPointsForGroup(fodmapId: Int): Float {
        val calculator = FodmapCalculator()
        val mealResult: FodmapCalculator.MealResult = calculator.fromContents(mealWrapper!!.mealContents)

        // Ids 1–4 and 6–8 match FODMAP_IDS; id 5 and any other id give 0.
        return when (fodmapId) {
            1 -> mealResult.fructose
            2 -> mealResult.lactose
            3 -> mealResult.sorbitol
            4 -> mealResult.inulin
            6 -> mealResult.mannitol
            7 -> mealResult.fos
            8 -> mealResult.gos
            else -> 0.0f
        }
    }

    /**
     * Chooses the dark or light FODMAP palette from a stored preference and also caches it in
     * compatibilityColors.
     */
    private fun loadCompatibilityColors(): IntArray {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // When the preference is missing, the default equals the night color, so the dark palette
        // is used.
        val colorTheme = prefs.getInt(
            "Color theme. Dark/Light mode.",
            R.color.colorPrimaryNight
        )

        compatibilityColors = if (colorTheme == R.color.colorPrimaryNight) {
            requireContext().resources.getIntArray(R.array.compatibility_fodmaps)
        } else {
            requireContext().resources.getIntArray(R.array.compatibility_fodmaps_light)
        }

        return compatibilityColors
    }

    /**
     * Stored walkthrough step, or -1 when none has been saved.
     */
    val walkthroughSteps: Int
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getInt("6wp walkthrough steps", -1)
        }

    /**
     * Shows the meal photo from app storage, downloading it first when the file is not there yet.
     * onResume calls it, so a photo that arrives while the screen is away is shown on return.
     */
    fun refreshPhoto() {
        if (mealWrapper!!.photo != null && (mealWrapper!!.photo.length > 0)) {
            // The photo field is a file name relative to the app's files directory.
            val file = File(activity!!.filesDir, mealWrapper!!.photo)
            if (! file.exists()) {
                val listener: TransferListener = object : TransferListener {
                    override fun onStateChanged(id: Int, state: TransferState) {
                        // Only completion matters here; the progress and error callbacks do
                        // nothing.
                        if (state == TransferState.COMPLETED) {
                            showPhoto(file, ivMealImage, mealWrapper!!.photo)
                        }
                    }

                    override fun onProgressChanged(
                        id: Int,
                        bytesCurrent: Long,
                        bytesTotal: Long
                    ) {
                    }

                    override fun onError(id: Int, ex: Exception) {
                    }
                }

                val url = AppSettings.PhotoStore.urlFor(
                    AppSettings.getUserId(),
                    mealWrapper!!.photo
                )
                AppSettings.PhotoStore.DownloadTask(this.activity, file, listener).execute(url)
            } else {
                showPhoto(file, ivMealImage, mealWrapper!!.photo)
            }
        }
    }

    /**
     * Takes the meal, original photo name and day offset from the arguments. A missing
     * "days_offset" reads as 0, which is the case for both factory methods.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mealWrapper = arguments!!.getParcelable("meal_wrapper")
            originalPhoto = arguments!!.getString("original_photo")
            daysOffset = requireArguments().getInt("days_offset")
        }

        activity = getActivity()!!

        // This field selects between the two setup branches in onCreateView: logging inside
        // MealLogActivity or viewing from elsewhere.
        if (activity is MealLogActivity) {
            mealLogActivityField = getActivity()!! as MealLogActivity
        }
    }


    /**
     * Binds views, computes meal data, sets the heading from the walkthrough state, and wires
     * toggles, lists and photo actions according to the host.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View =
            inflater.inflate(R.layout.fragment_meal_log_confirm, container, false)

        btnDone = view.findViewById(R.id.btnDone)
        rlMealLogConfirm = view.findViewById(R.id.rlMealLogConfirm)
        tvFoodLabel = view.findViewById(R.id.tv_food_label)
        tvMealSubLabel = view.findViewById(R.id.tv_food_sublabel)
        tvTime = view.findViewById(R.id.tv_time)
        ivMealImage = view.findViewById(R.id.iv_meal_image)
        tvHeader = view.findViewById(R.id.tv_heading)

        ivEyeHeadingFodmaps = view.findViewById(R.id.iv_eye_heading_fodmaps)
        frameLayoutFodmaps = view.findViewById(R.id.frame_layout_fodmaps)

        pointRingView = view.findViewById(R.id.point_ring_view)
        rvFodmapPoints = view.findViewById(R.id.rv_fodmap_points)
        tvNoFodmaps = view.findViewById(R.id.tv_no_fodmaps)
        fodmapHeaders = view.findViewById(R.id.fodmap_headers)

        tvOfRda = view.findViewById(R.id.tv_of_rda)
        thisMealRda = view.findViewById(R.id.this_meal_rda)
        dayRda = view.findViewById(R.id.day_rda)

        ivEyeHeadingIngredients =
            view.findViewById(R.id.iv_eye_heading_ingredients)
        rvIngredients = view.findViewById(R.id.rv_ingredients)

        totalPoints = fodmapCounts.sum()
        fodmapDetailContainer = view.findViewById(R.id.FODMAP_detail_container)
        imageContainer = view.findViewById(R.id.rl_image_container)
        imageBubble = view.findViewById(R.id.ic_add_photo)

        //RDA tab specific views
        thisMealOfRda = view.findViewById(R.id.this_meal_of_rda)
        dailyTotalOfRda = view.findViewById(R.id.daily_total_of_rda)
        mealItems = ArrayList<FodmapAdapter.FodmapItem>()
        ofRDAHeader = view.findViewById(R.id.RDA_heading)
        thisMealContainer = view.findViewById(R.id.this_meal_container)
        dailyTotalContainer = view.findViewById(R.id.daily_total_container)


        compatibilityColors =
            requireContext().resources.getIntArray(R.array.compatibility_fodmaps)
        // Needs the point ring, RDA labels and containers already bound above, and mealItems
        // already created.
        refreshMealData()

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)


        layoutInflater.inflate(
            R.layout.fodmap_content_container_clean,
            fodmapDetailContainer
        ) // attach it


        // Runs before the heading branch below, so that branch's button text replaces the OK set
        // here.
        bindMealDetails()
        // Unless the walkthrough is at progress 1 or step 8, a plain confirmation is shown and
        // progress is set to -1. Otherwise the congratulation shows, progress moves to 7 and the
        // walkthrough step to 9.
        if (prefs.getInt("User progress", 0) != 1
            && walkthroughSteps != 8) {
            tvHeader.text = "Meal Logged!"
            prefs.edit().putInt("User progress", - 1).apply()
            btnDone.setText(R.string.ok)
        } else {
            // Which congratulation is shown depends on the DISABLED preference from
            // ResourceMappings.
            if (prefs.getBoolean(ResourceMappings.DISABLED.toString(), false)
            ) {
                tvHeader.text = "Congrats on logging a meal!"
            } else {
                tvHeader.text = "Congrats on logging your first meal!"
            }
            btnDone.setText("NEXT")
            prefs.edit().putInt("User progress", 7).apply()
            prefs.edit().putInt("6wp walkthrough steps", 9).apply()
        }


        ivEyeHeadingFodmaps.setOnClickListener(
            object : EyeToggleListener(frameLayoutFodmaps) {
                // The base toggle has already flipped the frame's visibility, so updatePointRing
                // reads the new state: hidden shows the total, visible shows the segments.
                public override fun onClick(ivEye: View) {
                    super.onClick(ivEye)

                    // Clearing the selection here means updatePointRing takes the segment path
                    // whenever the frame is visible.
                    pointRingView.clearArcs()
                    (Objects.requireNonNull(rvFodmapPoints.adapter) as FodmapAdapter).selectedFodmapId =
                        - 1
                    rvFodmapPoints.adapter !!.notifyDataSetChanged()
                    updatePointRing()
                    updateFodmapVisibility()
                }
            })


        ivEyeHeadingIngredients.setOnClickListener(
            EyeToggleListener(
                rvIngredients
            )
        )

        // Vertical scrolling is turned off, so the list never scrolls on its own.
        rvFodmapPoints.layoutManager = object : LinearLayoutManager(activity) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        // Replaces the adapter built during refreshMealData with a new one over the same mealItems
        // list.
        adapter = FodmapAdapter(mealItems !!, requireContext(), this)
        rvFodmapPoints.adapter = adapter
        (rvFodmapPoints.adapter as FodmapAdapter?) !!.selectedFodmapId =
            - 1
        rvFodmapPoints.adapter !!.notifyDataSetChanged()

        updateFodmapVisibility()

        // The ring can only draw after it has been measured. When layout is still pending, drawing
        // waits for the first layout change.
        if (ViewCompat.isLaidOut(pointRingView)
            && ! pointRingView.isLayoutRequested()) {
            pointRingView.clearArcs()
            updatePointRing()
        } else {
            pointRingView.addOnLayoutChangeListener(object :
                View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing itself first makes this a one-time callback, so later relayouts do
                    // not restart the animation.
                    view.removeOnLayoutChangeListener(this)

                    pointRingView.clearArcs()
                    updatePointRing()
                }
            })
        }



        val adapter = FoodSearchAdapter(false)
        // Per-food results passed to the ingredient rows.
        nutrientMap = ChallengeResultStore().foodResults

        rvIngredients.adapter = IngredientAdapter(
            mealWrapper!!.mealContents,
            adapter,
            nutrientMap,
            activity
        )
        rvIngredients.layoutManager = object : LinearLayoutManager(activity) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }


        // Inside MealLogActivity the photo actions and Done go through that activity; otherwise
        // the screen acts as a read-only detail view with an edit entry point.
        if (mealLogActivityField != null) {
            this.photoDialog =
                DualSelectionDialog.newInstance(
                    "Add Photo",
                    "Take Photo",
                    "From Gallery",
                    R.drawable.ic_photo_camera,
                    R.drawable.ic_gallery_1
                )
            val listener: DualSelectionDialog.DualSelectionListener =
                object : DualSelectionDialog.DualSelectionListener {
                    override fun onLeftSelected() {
                        // User chose "Take Photo" button
                        photoDialog.dismiss()
                        // The left button takes a photo and the right button picks from the
                        // gallery, both through the host activity.
                        mealLogActivityField !!.takePhoto(true)
                    }

                    override fun onRightSelected() {
                        // User chose "From Gallery" button
                        photoDialog.dismiss()
                        mealLogActivityField !!.pickFromGallery(true)
                    }
                }
            photoDialog.setListener(listener)

            imageBubble.setOnClickListener { v: View ->
                AppUtils.showDialog(
                    mealLogActivityField, photoDialog
                )
            }
            // Ends the logging flow in the host activity.
            btnDone.setOnClickListener { v: View ->
                mealLogActivityField !!.finishWithFoodLogged()
            }

            // Load the photo (if present)
            loadMealImage(photoDialog)
        } else {
            // Keep a bottom margin below the content
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Bottom margin of 50 dp, converted to pixels for the current display.
            params.setMargins(
                0,
                0,
                0, AppUtils.dpToPx(activity, 50f).toInt()
            )
            rlMealLogConfirm.layoutParams = params

            // Replaces whichever walkthrough heading was set earlier.
            tvHeader.text = "Meal details"
            // The host must be MainActivity here; another host would fail the cast, and a null one
            // would fail the !! check.
            btnDone.setOnClickListener { v: View ->
                val mainActivity = activity as MainActivity?
                mainActivity !!.showFragment(
                    LogListFragment.newInstance(
                        daysOffset,
                        "Meal Chart"
                    ),
                    "BreathMealListFragment", false
                )
            }

            val editMeal = view.findViewById<ImageView>(R.id.ivEditMeal)
            editMeal.visibility = View.VISIBLE
            imageBubble.visibility = View.VISIBLE


            editMeal.setOnClickListener { v: View ->
                val i = Intent(activity, MealLogActivity::class.java)
                // Reopens this meal in MealLogActivity in edit mode, passing the wrapper and its
                // consumed time.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                i.putExtra("is_edit", true)
                i.putExtra("meal_wrapper", mealWrapper)
                i.putExtra("consumed_on", mealWrapper!!.mealConsumedOn)
                startActivity(i)
            }

            this.photoDialog =
                DualSelectionDialog.newInstance(
                    "Add Photo",
                    "Take Photo",
                    "From Gallery",
                    R.drawable.ic_photo_camera,
                    R.drawable.ic_gallery_1
                )

            val listener: DualSelectionDialog.DualSelectionListener =
                object : DualSelectionDialog.DualSelectionListener {
                    override fun onLeftSelected() {
                        // User chose "Take Photo" button
                        photoDialog.dismiss()
                        // Outside MealLogActivity the camera and gallery are opened through
                        // AppSettings instead of the host.
                        AppSettings.openCamera(true)
                    }

                    override fun onRightSelected() {
                        // User chose "From Gallery" button
                        photoDialog.dismiss()
                        AppSettings.openGallery(true)
                    }
                }

            this.photoDialog.setListener(listener)

            imageBubble.setOnClickListener { v: View ->
                val parentActivity =
                    activity as AppCompatActivity?
                AppUtils.showDialog(
                    parentActivity, photoDialog
                )
            }

            // Same photo loading as the other branch; it also hides the image area when the meal
            // has no photo.
            loadMealImage(photoDialog)
        }
        return view
    }


    override fun onResume() {
        super.onResume()
        refreshPhoto()
    }


    /**
     * Called back by FodmapAdapter. It redraws the ring, then titles the percentage heading with
     * the selected group's name, or restores the general heading when no group is selected.
     */
    override fun onComplete() {
        updatePointRing()
        if (rvFodmapPoints.adapter != null && (rvFodmapPoints.adapter as FodmapAdapter).selectedFodmapId != - 1) {
            // Positions follow group ids, so slots 0 and 5 are blank. For example, selected id 6
            // gives the mannitol string.
            val fodmapNames: MutableList<String> =
                mutableListOf(
                    "",
                    getString(R.string.fructose),
                    getString(R.string.lactose),
                    getString(R.string.sorbitol),
                    getString(R.string.inulin),
                    "",
                    getString(R.string.mannitol),
                    getString(R.string.fos),
                    getString(R.string.gos)
                )

            tvOfRda.text =
                fodmapNames[(rvFodmapPoints.adapter as FodmapAdapter).selectedFodmapId]
            showingTotal = true
        } else {
            animating = true
            tvOfRda.text = getString(R.string.compatibility_of_rda)
        }
    }

    /**
     * Like refreshPhoto, but it hides the image area when the meal has no photo. If the download
     * fails, tapping the image area opens the given photo dialog.
     */
    private fun loadMealImage(dual: DualSelectionDialog) {
        // Load the image into the view
        if (mealWrapper!!.photo != null && (mealWrapper!!.photo.length > 0)) {
            // Resolved against the app's files directory, as in refreshPhoto.
            val file = File(activity!!.filesDir, mealWrapper!!.photo)
            if (! file.exists()) {
                val listener: TransferListener = object : TransferListener {
                    override fun onStateChanged(id: Int, state: TransferState) {
                        if (state == TransferState.COMPLETED) {
                            showPhoto(file, ivMealImage, mealWrapper!!.photo)
                        }
                    }

                    override fun onProgressChanged(
                        id: Int,
                        bytesCurrent: Long,
                        bytesTotal: Long
                    ) {
                    }

                    override fun onError(id: Int, ex: Exception) {
                        // After a failed download the empty image area becomes a way to add a
                        // photo.
                        imageContainer.setOnClickListener { v: View ->
                            AppUtils.showDialog(
                                activity as AppCompatActivity?,
                                dual
                            )
                        }
                    }
                }

                val url = AppSettings.PhotoStore.urlFor(
                    AppSettings.getUserId(),
                    mealWrapper!!.photo
                )
                AppSettings.PhotoStore.DownloadTask(this.activity, file, listener).execute(url)
            } else {
                showPhoto(file, ivMealImage, mealWrapper!!.photo)
            }
        } else {
            imageContainer.visibility = View.GONE
        }
    }

    /**
     * Loads the file by its path, or clears the image when the file cannot be read.
     */
    private fun showPhoto(file: File, view: ImageView?, mealPhoto: String) {
        if (file.canRead()) {
            view!!.setImageURI(Uri.parse(file.toString()))
        } else {
            view!!.setImageDrawable(null)
        }
    }

    /**
     * Fills in the label, sub-label and consumed time, and stores that time in preferences under
     * "time of meal log".
     */
    private fun bindMealDetails() {
        tvFoodLabel!!.text = mealWrapper!!.label
        tvMealSubLabel.text = mealWrapper!!.subLabel
        // The sub-label shows only when both labels together are under 20 characters. For example,
        // "Salad" (5) plus "with tuna" (9) is 14, so it shows.
        tvMealSubLabel.visibility =
            if ((mealWrapper!!.label.length + mealWrapper!!.subLabel.length < 20)) View.VISIBLE else View.GONE
        val c = Calendar.getInstance()
        c.timeInMillis = mealWrapper!!.consumed_on
        btnDone.setText(R.string.ok)

        val output: String
        // A meal from today or yesterday shows the relative day and the time; older meals show a
        // full date such as "Mon, 3 Jun 14:05".
        if (AppUtils.isSameDay(c.timeInMillis, System.currentTimeMillis())) {
            output = getString(R.string.today) + " at " + AppUtils.formatTime(
                mealWrapper!!.consumed_on
            )
        } else if (AppUtils.isSameDay(c.timeInMillis, AppUtils.addDays(System.currentTimeMillis(), -1))) {
            output =
                getString(R.string.yesterday) + " at " + AppUtils.formatTime(mealWrapper!!.consumed_on)
        } else {
            // The US locale keeps day and month abbreviations in English whatever the device
            // language.
            val dateFormat = SimpleDateFormat("EEE, d MMM HH:mm", Locale.US)

            output = dateFormat.format(c.time)
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putLong("time of meal log", mealWrapper!!.consumed_on).apply()

        tvTime.text = output

        val amount: String
        if (mealWrapper!!.mealContents.size == 1) {
            val content = mealWrapper!!.mealContents[0]
            val units = Units.LABEL

            if (units.containsKey(content.units_id)) {
                amount = " " + units[content.units_id]
            }
        }
    }

    /**
     * Shows the meal's percentage in a color by band: above 70 resultHigh, above 40 resultMed,
     * otherwise mealPrimary.
     */
    private fun updateThisMealRda(percent: Int) {
        val color = if (percent > 70) ContextCompat.getColor(
            requireContext(),
            R.color.resultHigh
        ) else if (percent > 40) ContextCompat.getColor(
            requireContext(),
            R.color.resultMed
        ) else ContextCompat.getColor(requireContext(), R.color.mealPrimary)

        // When RDA display is turned off the container is hidden, but the text is still filled in
        // below.
        if (AppSettings.isRdaHidden()) {
            thisMealContainer.visibility = View.GONE
            ofRDAHeader.visibility = View.GONE
        }
        thisMealRda.text = "$percent%"
        thisMealRda.setTextColor(color)
    }

    /**
     * Totals the day selected by daysOffset and shows it as a percentage colored by band.
     */
    private fun updateDailyRda() {
        val mealDao =
            MealDao()
        // One day is 86,400,000 ms. With daysOffset -1 the window runs from the start of yesterday
        // to the same clock time yesterday.
        val offset = daysOffset * 86400000L

        dayRdaPercent = mealDao.getCalorieTotal(
            AppUtils.startOfDay(
                System.currentTimeMillis() + offset
            ), System.currentTimeMillis() + offset
        )

        val color: Int
        // Above 200 uses resultHigh, above 150 resultMed, above 100 mealModerateResult, otherwise
        // mealPrimary. For example, 160 is shown in resultMed.
        if (dayRdaPercent > 200) {
            color = ContextCompat.getColor(
                requireContext(),
                R.color.resultHigh
            )
        } else if (dayRdaPercent > 150) {
            color = ContextCompat.getColor(
                requireContext(),
                R.color.resultMed
            )
        } else if (dayRdaPercent > 100) {
            color = ContextCompat.getColor(
                requireContext(),
                R.color.mealModerateResult
            )
        } else {
            color = ContextCompat.getColor(requireContext(), R.color.mealPrimary)
        }

        if (AppSettings.isRdaHidden()) {
            dailyTotalContainer.visibility = View.GONE
            ofRDAHeader.visibility = View.GONE
        }
        dayRda.setText(dayRdaPercent.toString() + "%")
        dayRda.setTextColor(color)
    }

    /**
     * Shows or hides the target view and swaps the eye icon to match. Subclasses can extend
     * onClick, as the FODMAP toggle does.
     */
    open class EyeToggleListener(private val target: View?) :
        View.OnClickListener {
        /**
         * Each listener keeps its own flag starting at false, so the first click always hides the
         * target whatever its current visibility.
         */
        private var hidden = false

        override fun onClick(ivEye: View) {
            hidden = ! hidden
            if (hidden) {
                (ivEye as ImageView).setImageResource(R.drawable.eye_crossed)
                target !!.visibility = View.GONE
            } else {
                (ivEye as ImageView).setImageResource(R.drawable.eye_open)
                target !!.visibility = View.VISIBLE
            }
        }
    }

    companion object {

        /**
         * Passes only the meal, so onCreate sees a null original photo and a day offset of 0.
         */
        fun create(wrapper: MealWrapper?): MealOverviewFragment {
            val fragment = MealOverviewFragment()

            val args = Bundle()
            args.putParcelable("meal_wrapper", wrapper)
            fragment.setArguments(args)
            return fragment
        }

        @JvmStatic
        fun createWithOptions(
            wrapper: MealWrapper?,
            originalPhoto: String?,
            notificationsAreSet: Boolean?
        ): MealOverviewFragment {
            val fragment = MealOverviewFragment()

            val args = Bundle()
            args.putParcelable("meal_wrapper", wrapper)
            args.putString("original_photo", originalPhoto)
            // A null flag fails here with a NullPointerException.
            args.putBoolean("notifications_are_set", notificationsAreSet!!)
            fragment.setArguments(args)
            return fragment
        }
    }
}
