/*
 * Shows a preparation screen for a challenge: its heading, text, illustrations and tint change
 * with how many days remain, and starting the challenge is blocked until a device is paired and
 * the breath-test tutorial is done. A host calls configure with the day count and challenge index
 * before the view is built. onCreateView inflates the layout and caches its widgets, then
 * onViewCreated picks one of three layouts from daysUntil and tints the images with a color
 * derived from the challenge index. Only the layout for zero or fewer days shows the start button.
 * Its click goes through the companion handler into openChallenge, which either shows a blocking
 * dialog or hands a newly created challenge to the activity.
 */
package app.renvatec

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import app.challenge.ChallengeHelper
import app.charts.FodmapUiUtilsKt.colorForType
import app.charts.FodmapUiUtilsKt.toProblemId
import app.fragments.BeforeYouStartFragment
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.DataTypes.Challenge
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class WhatYouNeedToDoFragment : Fragment() {

    /**
     * Assigned in onCreateView by casting the host activity, so the cast throws if the fragment
     * sits in any other activity; openChallenge uses it to show the next fragment.
     */
    lateinit var mainActivity : MainActivity
    private lateinit var rootView: View
    private lateinit var widgetTitle: TextView
    private lateinit var widgetWhatYouNeedFodmap: TextView
    private lateinit var widgetBodyText1: TextView
    private lateinit var widgetBodyText2: TextView
    private lateinit var widgetBodyText3: TextView
    private lateinit var widgetBodyText4: TextView
    private lateinit var widgetImage1: ImageView
    private lateinit var widgetImage2: ImageView
    private lateinit var widgetImage3: ImageView
    private lateinit var widgetImage4: ImageView
    /**
     * The color image views sit with the matching plain illustrations and are the ones tinted with
     * the challenge color; the checkmarks are tinted only in the zero-day layout.
     */
    private lateinit var widgetImageColor1: ImageView
    private lateinit var widgetImageColor2: ImageView
    private lateinit var widgetImageColor3: ImageView
    private lateinit var widgetImageColor4: ImageView
    private lateinit var widgetCheckMark1: ImageView
    private lateinit var widgetCheckMark2: ImageView
    private lateinit var widgetCheckMark3: ImageView
    private lateinit var widgetCheckMark4: ImageView
    /**
     * The video is hidden in the one-day and zero-day layouts and left as the layout defines it
     * only when daysUntil is above 1.
     */
    private lateinit var widgetVideo: YouTubePlayerView
    private lateinit var widgetWhatYouNeedGroup: Group
    private lateinit var startChallengeBtn: AppCompatButton
    /**
     * Chooses the layout in onViewCreated: above 1 gives the two-day text, exactly 1 gives the
     * one-day text, and 0 or any negative value gives the checklist with the start button; stays 0
     * unless configure is called.
     */
    private var daysUntil = 0
    /**
     * Feeds toProblemId for the tint color, Challenge.getFodmapTitle for the checklist line, and
     * ChallengeHelper when the challenge is started.
     */
    private var challengeIndex = 0

    companion object {
        /**
         * Bound to the start button; it reads challengeIndex at click time, so a later configure
         * call changes which challenge is opened.
         */
        private fun onStartClicked(fragment: WhatYouNeedToDoFragment, view: View) {
            fragment.openChallenge(fragment.challengeIndex)
        }

        /**
         * Dialog button handler that ignores dialog and which and passes a fixed caller tag string
         * to the pairing flow.
         */
        private fun onPairNowClicked(context: Context, dialog: DialogInterface, which: Int) {
            AppUtils.startDevicePairing(context, "ChallengeTabFragment")
        }

        /**
         * Dialog button handler that ignores its dialog arguments and starts the breath test
         * through AppUtils with its flag set to true.
         */
        private fun onTutorialClicked(context: Context, dialog: DialogInterface, which: Int) {
            AppUtils.startBreathTest(context, true)
        }
    }


    /**
     * Only inflates and caches widgets without setting any content, so every lateinit widget is
     * assigned before onViewCreated reads them; attachToRoot is false because the fragment manager
     * attaches the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as MainActivity
        rootView = inflater.inflate(R.layout.item_discovery_what_you_need_to_do, container, false)
        widgetTitle = rootView.findViewById(R.id.widget_title)
        widgetWhatYouNeedFodmap = rootView.findViewById(R.id.what_you_need_2)
        widgetBodyText1 = rootView.findViewById(R.id.widget_body_text1)
        widgetBodyText2 = rootView.findViewById(R.id.widget_body_text2)
        widgetBodyText3 = rootView.findViewById(R.id.widget_body_text3)
        widgetBodyText4 = rootView.findViewById(R.id.widget_body_text4)
        widgetImage1 = rootView.findViewById(R.id.widget_image1)
        widgetImage2 = rootView.findViewById(R.id.widget_image2)
        widgetImage3 = rootView.findViewById(R.id.widget_image3)
        widgetImage4 = rootView.findViewById(R.id.widget_image4)
        widgetImageColor1 = rootView.findViewById(R.id.widget_image1_color)
        widgetImageColor2 = rootView.findViewById(R.id.widget_image2_color)
        widgetImageColor3 = rootView.findViewById(R.id.widget_image3_color)
        widgetImageColor4 = rootView.findViewById(R.id.widget_image4_color)
        widgetVideo = rootView.findViewById(R.id.youtube_player_view)
        widgetWhatYouNeedGroup = rootView.findViewById(R.id.what_you_need_to_do_group)
        widgetCheckMark1 = rootView.findViewById(R.id.iv_what_you_need_1)
        widgetCheckMark2 = rootView.findViewById(R.id.iv_what_you_need_2)
        widgetCheckMark3 = rootView.findViewById(R.id.iv_what_you_need_3)
        widgetCheckMark4 = rootView.findViewById(R.id.iv_what_you_need_4)
        startChallengeBtn = rootView.findViewById(R.id.start_challenge)
        return rootView

    }

    /**
     * Checks run in a fixed order, pairing first, then the tutorial, then the start, so a user
     * missing both sees only the pairing dialog; when the context is not a MainActivity, including
     * a null context after detaching, nothing happens.
     */
    fun openChallenge(index: Int) {
        // A stored device id of -1 counts as no paired device; any other value passes this check.
        val noDevicePaired = AppSettings.getDeviceId() == -1
        if (context is MainActivity) {
            val ctx = context as MainActivity
            if (noDevicePaired) {
                AlertDialog.Builder(ctx)
                    .setTitle("Missing device")
                    .setMessage("Please pair a device bfore starting a challenge")
                    .setPositiveButton("Pair now", { dialog, which ->
                        onPairNowClicked(ctx, dialog, which)
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show()

            } else if (!AppUtils.hasPracticeTest()) {
                // Reached only with a paired device, and shown while AppUtils reports no completed
                // practice test.
                AlertDialog.Builder(ctx)
                    .setTitle("Breath test tutorial")
                    .setMessage("Please complete the breath test tutorial before starting a challenge")
                    .setPositiveButton("Take tutorial", { dialog, which ->
                        onTutorialClicked(ctx, dialog, which)
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show()
            } else {
                // Builds the challenge for the given index and wraps it in a
                // BeforeYouStartFragment that the activity shows under a fixed tag.
                val challenge = ChallengeHelper.INSTANCE.createFodmapChallenge(index)
                if (mainActivity is MainActivity)
                    mainActivity.showFragment(BeforeYouStartFragment.newInstance(challenge),"BeforeYouStartFragmen",true)
            }
        }

    }

    /**
     * Example of the branch choice: configure(2, i) gives the two-day layout, configure(1, i) the
     * one-day layout and configure(0, i) the checklist. The tint is computed once: toProblemId
     * maps the index to a problem id, colorForType turns it into a color resource id, and each
     * view resolves that id through resources.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val color = colorForType(toProblemId(challengeIndex))
        if (daysUntil > 1) {
            widgetTitle.text = resources.getString(R.string.discovery_what_you_need_to_do_two_days_until_heading)
            widgetBodyText1.text = resources.getString(R.string.discovery_what_you_need_to_do_two_days_until_part1)
            widgetBodyText2.text = resources.getString(R.string.discovery_what_you_need_to_do_two_days_until_part2)
            widgetBodyText3.text = resources.getString(R.string.discovery_what_you_need_to_do_two_days_until_part3)
            // The assignment sets paintFlags to exactly the underline flag, which underlines the
            // third body line.
            widgetBodyText3.paintFlags = Paint.UNDERLINE_TEXT_FLAG
            // Only the first two overlays are tinted, over the drawables the layout already
            // defines, because slots 3 and 4 are hidden just below.
            widgetImageColor1.setColorFilter(resources.getColor(color, null))
            widgetImageColor2.setColorFilter(resources.getColor(color, null))
            widgetBodyText4.visibility = View.GONE
            widgetImage3.visibility = View.GONE
            widgetImageColor3.visibility = View.GONE
            widgetImage4.visibility = View.GONE
            widgetImageColor4.visibility = View.GONE
        } else if (daysUntil > 0) {
            // The one-day layout replaces all four illustration pairs and tints every overlay; the
            // start button is not made visible here, so it keeps the visibility the layout gives
            // it.
            widgetVideo.visibility = View.GONE
            widgetTitle.text = resources.getString(R.string.discovery_what_you_need_to_do_one_day_until_heading)
            widgetBodyText1.text = resources.getString(R.string.discovery_what_you_need_to_do_one_day_until_part1)
            widgetBodyText2.text = resources.getString(R.string.discovery_what_you_need_to_do_one_day_until_part2)
            widgetBodyText3.text = resources.getString(R.string.discovery_what_you_need_to_do_one_day_until_part3)
            widgetBodyText4.text = resources.getString(R.string.discovery_what_you_need_to_do_one_day_until_part4)
            widgetImage1.setImageDrawable(resources.getDrawable(R.drawable.ic_meal_illustration_white_vectors, null))
            widgetImageColor1.setImageDrawable(resources.getDrawable(R.drawable.ic_meal_illustration_color_vectors, null))
            widgetImage2.setImageDrawable(resources.getDrawable(R.drawable.clock_illustration_white_vectors, null))
            widgetImageColor2.setImageDrawable(resources.getDrawable(R.drawable.clock_illustration_color_vectors, null))
            widgetImage3.setImageDrawable(resources.getDrawable(R.drawable.ic_breath_illustration_white_vectors, null))
            widgetImageColor3.setImageDrawable(resources.getDrawable(R.drawable.ic_breath_illustration_color_vectors, null))
            widgetImage4.setImageDrawable(resources.getDrawable(R.drawable.battery_illustration_white_vector, null))
            widgetImageColor4.setImageDrawable(resources.getDrawable(R.drawable.battery_illustration_color_vector, null))
            widgetImageColor1.setColorFilter(resources.getColor(color, null))
            widgetImageColor2.setColorFilter(resources.getColor(color, null))
            widgetImageColor3.setColorFilter(resources.getColor(color, null))
            widgetImageColor4.setColorFilter(resources.getColor(color, null))
        } else {
            // Reveals the group that holds the checkmarks and the line naming the challenge, which
            // the other two layouts leave as the layout defines it.
            widgetWhatYouNeedGroup.visibility = View.VISIBLE
            // Fills the placeholder in the format resource with the title for challengeIndex.
            widgetWhatYouNeedFodmap.text = String.format(resources.getString(R.string.discovery_what_you_need_part2),Challenge.getFodmapTitle(challengeIndex))
            // The first line is parsed as HTML in legacy mode so markup in the string resource
            // shows as styling instead of raw tags.
            widgetBodyText1.text = HtmlCompat.fromHtml(resources.getString(R.string.discovery_what_you_need_to_do_part1),HtmlCompat.FROM_HTML_MODE_LEGACY)
            widgetBodyText2.text = resources.getString(R.string.discovery_what_you_need_to_do_part2)
            widgetBodyText3.text = resources.getString(R.string.discovery_what_you_need_to_do_part3)
            widgetTitle.text = resources.getString(R.string.discovery_what_you_need_to_do_heading)
            widgetCheckMark1.setColorFilter(resources.getColor(color, null))
            widgetCheckMark2.setColorFilter(resources.getColor(color, null))
            widgetCheckMark3.setColorFilter(resources.getColor(color, null))
            widgetCheckMark4.setColorFilter(resources.getColor(color, null))
            widgetImage1.setImageDrawable(resources.getDrawable(R.drawable.tooth_brush_white_vector, null))
            widgetImageColor1.setImageDrawable(resources.getDrawable(R.drawable.tooth_brush_color_vector, null))
            widgetImage2.setImageDrawable(resources.getDrawable(R.drawable.ic_water_white_vectors, null))
            widgetImageColor2.setImageDrawable(resources.getDrawable(R.drawable.ic_water_color_vectors, null))
            widgetImage3.setImageDrawable(resources.getDrawable(R.drawable.no_smoke_white_vector, null))
            widgetImageColor3.setImageDrawable(resources.getDrawable(R.drawable.no_smoke_colorful_vector, null))
            // Only three illustration slots are used in the checklist, so the fourth slot and the
            // video are hidden below.
            widgetImageColor1.setColorFilter(resources.getColor(color, null))
            widgetImageColor2.setColorFilter(resources.getColor(color, null))
            widgetImageColor3.setColorFilter(resources.getColor(color, null))
            widgetBodyText4.visibility = View.GONE
            widgetImage4.visibility  = View.GONE
            widgetImageColor4.visibility = View.GONE
            widgetVideo.visibility = View.GONE
            startChallengeBtn.visibility = View.VISIBLE
            // The button takes the same color resource as a color state list, matching the
            // checkmarks and overlays.
            startChallengeBtn.backgroundTintList = resources.getColorStateList(color, null)
            // The click listener is attached only in this layout, so the start button does nothing
            // in the other two.
            startChallengeBtn.setOnClickListener { view -> onStartClicked(this, view) }
        }
        // The base class is called only after every widget has been filled.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Must run before the view is created, since onViewCreated reads both values once. The fields
     * are not saved in a Bundle, so a fragment the system recreates starts with 0 and 0.
     */
    fun configure(daysUntil: Int, challengeIndex: Int) {
        this.daysUntil = daysUntil
        this.challengeIndex = challengeIndex
    }
}
