/*
 * Shows the user's digestive profile as a variable-radius pie chart built from stored food results
 * and the user's scheduled challenges, and can mark one challenge on it. The creation time given
 * to newInstance travels through the arguments bundle into challengeCreatedOn in onCreate.
 * onCreateView binds the chart and text views. onViewCreated fills the chart and, when the
 * creation time is nonzero, highlights that challenge's food and changes the message. Taps on
 * chart sections come back through the listener from createSectionListener and can open the FODMAP
 * scheduling screen.
 */
package app.renvatec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.breath.BaseFragment
import app.challenge.ChallengeHelper
import app.database.ChallengeAdapter
import app.database.ChallengeResultStore
import app.database.ScheduledChallengeDao
import app.fragments.ScheduleFodmapFragment
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.CustomView.VariableRadiusPieChartView
import com.prirovo.pressdemo.CustomView.VariableRadiusPieChartView.Section
import com.prirovo.pressdemo.CustomView.VariableRadiusPieChartView.SectionListener
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R

/**
 * Bundle key shared by newInstance and onCreate, so the creation time only arrives if both use it.
 */
private const val ARG_CHALLENGE_CREATED_ON = "ARG_CHALLENGE_CREATED_ON"

class DigestiveProfileFragment : BaseFragment() {
    /**
     * Stays 0 when there are no arguments or the key is absent, because getLong then returns 0; 0
     * means there is no challenge to highlight.
     */
    private var challengeCreatedOn: Long = 0
    private lateinit var rootView: View
    private lateinit var digestiveProfile: VariableRadiusPieChartView
    private lateinit var widgetText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { challengeCreatedOn = it.getLong(ARG_CHALLENGE_CREATED_ON) }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.item_discovery_discovery_profile, container, false)
        widgetText = rootView.findViewById(R.id.widget_body_text)
        digestiveProfile = rootView.findViewById(R.id.variable_radius_pie_chart)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val adapter = ChallengeResultStore()
        val foodResults = adapter.getFoodResults()
        val foodMapAdapter = ScheduledChallengeDao()
        // The scheduled map is fetched for the current user id from AppSettings.
        val foodMap = foodMapAdapter.getScheduledOnMap(AppSettings.getUserId())

        // The section listener is attached here together with the data, before any section is
        // highlighted in the same pass.
        digestiveProfile.setData(foodResults, foodMap, createSectionListener())
        if (challengeCreatedOn != 0L) {
            adapter.getResult(challengeCreatedOn)
            val challengeAdapter = ChallengeAdapter()
            val challenge = challengeAdapter.getChallenge(challengeCreatedOn)
            // The !! throws if no challenge is stored for this creation time, so callers must pass
            // the time of an existing challenge.
            digestiveProfile.setChartSectionToHighlight(challenge!!.food_id)
        }
        if (challengeCreatedOn != 0L) {
            widgetText.text = "We added your challenge result to your digestive profile."
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun createSectionListener() : SectionListener {
        return SectionListener { section ->
            onChartSectionTapped(
                this,
                section
            )
        }
    }

    private fun onChartSectionTapped(
        fragment: DigestiveProfileFragment,
        section: Section
    ) {
        // Only sections whose value is exactly -1f go on; any other value, such as 2.5f, returns
        // without doing anything.
        if (section.getValue() != -1f) {
            return
        }
        // Outside MainActivity the tap is ignored, since navigation goes through its
        // showFragment.
        if (activity is MainActivity) {
            // The section's categoryId becomes the FODMAP type of a new challenge, which goes to
            // the scheduling fragment with "DigestiveProfile" as its source tag.
            val challenge = ChallengeHelper.INSTANCE.createFodmapChallenge(section.categoryId)
            (activity as MainActivity).showFragment(
                ScheduleFodmapFragment.newInstance(challenge, "DigestiveProfile"),
                "DigestiveProfile", true
            )
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param createdOn challenge created on id.
         * @return A new instance of fragment DigestiveProfileFragment.
         */
        fun newInstance(createdOn: Long): DigestiveProfileFragment {
            // The time is carried in arguments rather than a constructor parameter, so onCreate
            // can read it back after the system recreates the fragment.
            val fragment = DigestiveProfileFragment()
            val args = Bundle()
            args.putLong(ARG_CHALLENGE_CREATED_ON, createdOn)
            fragment.arguments = args
            return fragment
        }
    }
}
