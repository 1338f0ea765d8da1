/*
 * Drives the home screen: a two-page pager (Today at position 0, Trends at 1) with tabs, a plan
 * timeline header, a device pairing arc and a status button for syncing untethered tests. onCreate
 * makes both page fragments once. onCreateView looks up the views and reads which page to open.
 * onViewCreated then wires the adapter, tabs, click handlers and the UntetheredManager listener,
 * and binds the sync label and the timeline. State comes from singletons (PlanManager for the
 * program, UntetheredManager for the sync state), and each onTestsChanged callback reruns
 * updateUtState; methods touching the lateinit views need onCreateView to have run first.
 */
package app.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.ble.UntetheredManager
import app.daldarix.TodayOverviewFragment
import app.challenge.ChallengeHelper
import app.charts.PlanManager
import app.renvatec.ProgramProgressFragment
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler
import com.prirovo.pressdemo.CustomView.PlanProgressPill
import com.prirovo.pressdemo.DiscoveryDayEndActivity
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class HomeFragment : Fragment() {
    /**
     * Set in onCreateView by casting the host, so hosting this fragment outside MainActivity
     * throws there; used for showFragment calls and as the dialog context.
     */
    lateinit var activity: MainActivity
    lateinit var tabLayout: TabLayout
    lateinit var rlTabLayout: RelativeLayout
    lateinit var todayOverviewFragment: TodayOverviewFragment
    lateinit var trendsFragment: TrendsFragment
    lateinit var v: View
    private lateinit var viewPager: ViewPager2

    private lateinit var testButton: TextView
    private lateinit var utStateButton: View
    private lateinit var utStateLabel: TextView
    private var utSyncImage: ImageView? = null
    private lateinit var deviceStatus: RelativeLayout
    private lateinit var devicePb: ProgressBar
    private lateinit var deviceIv: ImageView
    /**
     * Rebuilt on every bindTimeline call; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var timelineInfo: TimelineInfo
    /**
     * 0 opens Today and 1 opens Trends; read once in onViewCreated after the adapter is set.
     */
    var startPage = 0
    /**
     * Filled by the one-shot layout listener in onViewCreated; this and todayOffset stay 0 until
     * the pager's first layout.
     */
    var rlTabHeight = 0
    var todayOffset = 0
    /**
     * Kept as a field so the same instance passed to addListener can later be handed to
     * removeListener.
     */
    private val untetheredListener = object : UntetheredManager.UntetheredTestListener {
        override fun onTestsChanged() {
            updateUtState()
        }
    }

    /**
     * Wraps the timeline container and fills its header from the current program's latestProgress.
     * It then sets the header text from the week number and routes taps to either the discovery
     * end screen or the program progress screen.
     */
    fun bindTimeline() {
        val applicationContext = activity.applicationContext

        timelineInfo = TimelineInfo(applicationContext, v.findViewById(R.id.timeline_info_container))

        // With no current program there is nothing to show, so the method returns before any text,
        // width or click listener is set.
        val program = PlanManager.instance.currentProgram
        if (program == null) {
            timelineInfo.setVisibility(View.GONE)
            return
        }

        val isPaused = program.planState.is_paused
        timelineInfo.progressPill.setPlanProgressDay(program.latestProgress)
        // For latestProgress 10: (10 - 1) % 7 = 2, so the day label reads Day 3.
        val dayOfWeekZeroBased: Int = (program.latestProgress - 1) % 7
        // Rounds latestProgress up to a whole week and caps it at 3. For progress 10 with day
        // index 2: (10 + 4) / 7 = 2. For progress 7: (7 + 0) / 7 = 1. For progress 30: (30 + 5) /
        // 7 = 5, capped to 3.
        val weekNum: Int = Math.min(3, (program.latestProgress + (6 - dayOfWeekZeroBased))/7)


        val hasAll = ChallengeHelper.INSTANCE.hasAllFodmapResults()
        ChallengeHelper.INSTANCE.hasChallenge()
        if (isPaused) {
            timelineInfo.setVisibility(View.VISIBLE)
        } else {
            timelineInfo.dayHead.setVisibility(View.VISIBLE)
            timelineInfo.progressPill.setVisibility(View.VISIBLE)
            timelineInfo.collapseTimeline.setVisibility(View.GONE)
        }

        // The when below replaces this text for weeks 1 to 3, so Resume or Day N stays only when
        // weekNum falls outside that range.
        timelineInfo.dayHead.text = if (isPaused) "Resume" else "Day " + (dayOfWeekZeroBased + 1)

        when(weekNum) {
            1 -> {
                timelineInfo.dayHead.text = "BASELINE"
            }
            2 -> {
                timelineInfo.dayHead.text = "RESET"
            }
            3 -> {
                timelineInfo.dayHead.text = "DISCOVERY"
                if (!isPaused && hasAll) {
                    timelineInfo.dayHead.text = "Complete now"
                }
                (timelineInfo.progressPill.layoutParams)
                    .apply { this.width = AppUtils.dpToPx(activity, 110f).toInt() }
                    .let { timelineInfo.progressPill.requestLayout() }
            }
        }

        // Uses the same three conditions as the Complete now label, so that label and the
        // discovery end screen always go together.
        timelineInfo.timelineWrapper.setOnClickListener {
            if (weekNum == 3 && !isPaused && hasAll) {
                val intent = Intent(requireActivity(), DiscoveryDayEndActivity::class.java)
                requireActivity().startActivity(intent)
            }
            else {
                activity.showFragment(ProgramProgressFragment(), "ProgramProgress", true)
            }
        }

        v.findViewById<View>(R.id.timeline_info_container).apply {
            if (program.planState.is_paused) {
                setVisibility(View.VISIBLE)
            } else {
                setVisibility(View.VISIBLE)
            }
        }
    }


    /**
     * Going by the code, true hides both the day head and the pill and false shows both. The empty
     * catch swallows the exception thrown when timelineInfo has not been bound yet.
     */
    fun setTimelineVisibility(visible: Boolean) {
       try {
           timelineInfo.dayHead.visibility = if (visible) View.GONE else View.VISIBLE
           timelineInfo.progressPill.visibility = if (!visible) View.VISIBLE else View.GONE

       } catch(ex: Exception) {}
    }

    /**
     * Picks one of three states: fetching (spinning sync icon), pending tests (error or ready
     * text, depending on isStarted) or nothing pending (tick with the synced count). A null
     * storedCount counts as 0.
     */
    fun updateUtState() {
        var pendingCount = if (UntetheredManager.INSTANCE.storedCount != null) UntetheredManager.INSTANCE.storedCount!! else 0

        if (UntetheredManager.INSTANCE.isFetching) {
            if (pendingCount > 0) {
                // For 1 pending test this reads Syncing 1 test, and for 3 it reads Syncing 3
                // tests.
                utStateLabel.text = "Syncing " + pendingCount + if (pendingCount > 1) " tests" else " test"
            } else {
                utStateLabel.text = "Syncing tests"
            }

            // add sync spinning animation
            utSyncImage!!.setImageResource(R.drawable.ic_sync)
            // The spin starts only when no animation is attached, so repeated calls while fetching
            // do not restart it from 0 degrees.
            if (utSyncImage!!.animation == null) {
                // Rotate the sync image indefinitely
                val rotateAnim: Animation = RotateAnimation(
                    0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
               // Each full turn about the image's centre takes 900 ms, and the linear interpolator
               // keeps the speed even across repeats.
               rotateAnim.duration = 900
                rotateAnim.repeatCount = Animation.INFINITE
                rotateAnim.interpolator = LinearInterpolator()
                utSyncImage!!.startAnimation(rotateAnim)
            }
        } else if (pendingCount > 0) {
            utSyncImage!!.clearAnimation()
            // Pending tests while the manager is started are shown as a failed sync; otherwise
            // they are only waiting to be synced.
            if (UntetheredManager.INSTANCE.isStarted) {
                utSyncImage!!.setImageResource(R.drawable.ic_sync_error)
                utStateLabel.text = pendingCount.toString() + (if (pendingCount > 1) " tests" else " test") + " failed to sync"
            } else {
                utSyncImage!!.setImageResource(R.drawable.ic_sync)
                utStateLabel.text = pendingCount.toString() + (if (pendingCount > 1) " tests" else " test") + " ready to sync"
            }
        } else {
            // The synced count comes from cachedReadings, which showSyncDialog empties when its
            // dialog is confirmed.
            if (UntetheredManager.INSTANCE.cachedReadings.size > 0) {
                utSyncImage!!.clearAnimation()
                val size = UntetheredManager.INSTANCE.cachedReadings.size
                utSyncImage!!.setImageResource(R.drawable.ic_complete_tick)
                utStateLabel.text =
                    size.toString() + (if (size > 1) " tests" else " test") + " synced"
            }
            else {
                // With nothing pending or cached, the icon and label keep whatever the previous
                // state set; only the spin is stopped.
                utSyncImage!!.clearAnimation()
            }
        }
    }



    /**
     * Returns early until onCreateView has assigned devicePb; deviceIv is assigned right after it
     * there. When not paired, the arc's tint is left as it was.
     */
    fun updateDeviceProgress(hasPaired: Boolean) {
        if (!this::devicePb.isInitialized) return
        if (hasPaired) {
            devicePb.progress = 100
            devicePb.progressTintList = ColorStateList.valueOf(
                    resources.getColor(R.color.colorPrimaryDay, null));

                deviceIv.imageTintList = ColorStateList.valueOf(
                    resources.getColor(R.color.primaryColor, null));
        } else {
            devicePb.progress = 0
                deviceIv.imageTintList = ColorStateList.valueOf(
                    resources.getColor(R.color.iconGrey, null));
        }

    }

    /**
     * The Trends tab's own view, for hints that point at it.
     */
    val trendsTabView: View
        get() = tabLayout.getTabAt(1)!!.view

    /**
     * Posting defers the page change until after the current pass on the pager's thread;
     * setCurrentItem here animates the scroll.
     */
    fun scrollToTrendsLater() {
        viewPager.post {
            viewPager.setCurrentItem(1)
        }
    }

    /**
     * The pages live as long as this fragment: back from a screen it was replaced by, the pager shows these
     * same pages again, each building its view anew.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        trendsFragment = TrendsFragment()
        todayOverviewFragment = TodayOverviewFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        v = inflater.inflate(R.layout.fragment_home, container, false)
        activity = this.getActivity() as MainActivity

        testButton = v.findViewById(R.id.test_button);


        utStateButton = v.findViewById(R.id.untethered_state_btn);
        utStateLabel = v.findViewById(R.id.ut_state_label);
        utSyncImage = v.findViewById(R.id.ut_sync_image);

        devicePb = v.findViewById(R.id.device_arc)
        deviceIv = v.findViewById(R.id.device_imageview)

        deviceStatus = v.findViewById(R.id.device_status)

        tabLayout = v.findViewById(R.id.tab_layout)
        rlTabLayout = v.findViewById(R.id.rl_tab_layout)
        viewPager = v.findViewById(R.id.view_pager)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext())

        // Only sets startPage; the pager is moved in onViewCreated once it has an adapter.
        if (sharedPref.getBoolean("set the default homepage to trends", false)) {
            startPage = 1
        }

        if (sharedPref.getInt("6wp walkthrough steps", 0) == 9) {
            viewPager.setCurrentItem(0)
        }

        return v;
    }

    /**
     * The listener is removed only here. The sync image is nulled out only if the view was never
     * created, and the catch covers the resulting NullPointerException from the !!.
     */
    override fun onDestroy() {
        UntetheredManager.INSTANCE.removeListener(untetheredListener)
        try {
            utSyncImage!!.clearAnimation()
        } catch (ex: Exception) {

        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        todayOverviewFragment.onDestroy()
        super.onDestroyView()
    }

    /**
     * With no current program this calls setTimelineVisibility(false), which by its code makes the
     * day head and pill visible.
     */
    override fun onResume() {
        super.onResume()
        if (PlanManager.instance.currentProgram == null) {
            setTimelineVisibility(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each tap opens a new DeviceFragment, handled by the activity's showFragment.
        deviceStatus.setOnClickListener{
           activity.showFragment(DeviceFragment(), "DeviceFragment", true)

        }

        // A stored device id of -1 turns the arc into an indeterminate spinner instead of a fixed
        // progress value.
        if (AppSettings.getDeviceId() == -1){
            devicePb.isIndeterminate = true
        }

        // Both page fragments are created once in onCreate and handed back by
        // position, so the adapter always returns the same instances.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 2

            // Any position other than 1 returns the Today page.
            override fun createFragment(position: Int): Fragment {
                return if (position == 1) trendsFragment else todayOverviewFragment
            }


        }

        // Jumps without animation, so the saved start page appears directly.
        viewPager.setCurrentItem(startPage, false)

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = if (position == 1) "Trends" else "Today"
        }.attach()

        // Swiping is off, so pages change only through tab taps handled by the mediator or through
        // scrollToTrendsLater.
        viewPager.setUserInputEnabled(false)

        testButton.visibility = View.GONE

        testButton.setOnClickListener {
           activity.onTestButtonClick();
        }

        utStateButton.setOnClickListener {
            showSyncDialog();
        }

        // Registers for changes first, then calls updateUtState once so the label shows the
        // current state without waiting for a change.
        UntetheredManager.INSTANCE.addListener(untetheredListener);
        updateUtState()
        bindTimeline()

        viewPager.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                // Removes itself on the first call, so the two heights are measured only once per
                // listener.
                view.removeOnLayoutChangeListener(this)

                rlTabHeight = rlTabLayout.height
                todayOffset = todayOverviewFragment.getHeight()
            }
        })

    }

    // show popup for sync ut
    private fun showSyncDialog() {

        // Taps are ignored while a fetch is in progress.
        if (UntetheredManager.INSTANCE.isFetching) return

        // After three or more retries on a started manager, the user chooses between clearing the
        // stored tests and retrying. Otherwise pending tests are loaded right away, or the cached
        // results are shown.
        if (UntetheredManager.INSTANCE.isStarted && UntetheredManager.INSTANCE.getRetryCount() >= 3) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setMessage("Syncing failed multiple times")
                .setPositiveButton("Clear tests on AIRE 2",
                    DialogInterface.OnClickListener { dialog, id ->
                        BluetoothConnectionHandler.clearStoredTests {
                            // Runs only from the clearStoredTests callback, so the manager is
                            // reset after the stored tests have been cleared.
                            UntetheredManager.INSTANCE.reset()
                            UntetheredManager.INSTANCE.onBluetoothStateChanged()
                        }
                    })
                .setNegativeButton("Try sync again",
                    DialogInterface.OnClickListener { dialog, id ->
                        UntetheredManager.INSTANCE.loadStoredTests()
                    })
            builder.show()
        } else {
            // A null storedCount is treated like zero and falls through to the cached readings.
            if (UntetheredManager.INSTANCE.storedCount != null && UntetheredManager.INSTANCE.storedCount!! > 0) {
                UntetheredManager.INSTANCE.loadStoredTests()
                return
            }
            if (UntetheredManager.INSTANCE.cachedReadings.size > 0) {
                var summary = ""
                for ((timestamp, value) in UntetheredManager.INSTANCE.cachedReadings) {
                    val timeLabel = AppUtils.formatTime(timestamp)
                    // Divides the raw value by 10 and keeps one decimal, so 253 becomes 25.3.
                    // String.format uses the default locale, so the decimal separator can be a
                    // comma.
                    val readingLabel = String.format(": %.1f\n", (value / 10.0f))
                    summary += timeLabel + readingLabel
                }
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setTitle("Tests synced")
                    .setMessage(summary)
                    .setPositiveButton("Ok",
                        DialogInterface.OnClickListener { dialog, id ->
                            UntetheredManager.INSTANCE.clearCachedReadings()
                        })
                // Confirming with Ok empties cachedReadings, so the next updateUtState no longer
                // reports those tests as synced.
                builder.show()
            }
        }
    }

    /**
     * Holds the four timeline views found inside the container passed in. bindTimeline creates a
     * new instance on every call.
     */
    class TimelineInfo(context: Context?, itemView: View) : View(context) {

        lateinit var dayHead: TextView
        lateinit var progressPill: PlanProgressPill
        lateinit var collapseTimeline: ImageView
        lateinit var timelineWrapper: RelativeLayout

        init {
            dayHead = itemView.findViewById(R.id.timeline_day_number)
            progressPill = itemView.findViewById(R.id.point_ring_view)
            collapseTimeline= itemView.findViewById(R.id.collapse_timeline)
            timelineWrapper =  itemView.findViewById(R.id.timeline_wrapper)
        }
    }
}
