/*
 * Shows a widget for the next FODMAP challenge, with its type colour, title, description and
 * image, and a button that either counts down to an end time or starts the challenge. The owner
 * sets endTimeMillis and fodmapType through setChallengeState before the view is built.
 * onSaveInstanceState keeps both values and onCreateView restores them, so onViewCreated can style
 * the widget from them. Only when the end time has passed does the button get a click handler
 * leading to startChallenge. That method checks for a paired device, then for a completed practice
 * breath test, and only with both opens the pre-challenge screen through
 * MainActivity.showFragment.
 */
package app.renvatec

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import app.challenge.ChallengeHelper
import app.fragments.BeforeYouStartFragment
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.CustomApplication
import com.prirovo.pressdemo.DataTypes.Challenge
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R

class NextChallengeFragment : Fragment() {
    private lateinit var rootView: View
    /**
     * Set in onCreateView by casting the host activity, so this fragment must be attached to a
     * MainActivity or that cast throws.
     */
    lateinit var mainActivity: MainActivity
    private lateinit var widgetUpNext: TextView
    private lateinit var widgetFodmapTitle: TextView
    private lateinit var widgetFodmapDesc: TextView
    private lateinit var widgetFodmapImage: ImageView
    private lateinit var startButton: AppCompatButton

    /**
     * Both start at 0 and change only through setChallengeState or restored state; they are read
     * once when the view is styled.
     */
    private var endTimeMillis: Long = 0
    private var fodmapType: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as MainActivity
        if (savedInstanceState != null) {
            // These keys must match onSaveInstanceState; the current field value is the fallback
            // when a key is missing.
            endTimeMillis = savedInstanceState.getLong("endTimeMillis", endTimeMillis)
            fodmapType = savedInstanceState.getInt("fodmapType", fodmapType)
        }
        rootView = inflater.inflate(R.layout.item_discovery_next_challenge, container, false)
        widgetUpNext = rootView.findViewById(R.id.widget_up_next)
        widgetFodmapTitle = rootView.findViewById(R.id.widget_title)
        widgetFodmapDesc = rootView.findViewById(R.id.widget_body_text)
        widgetFodmapImage = rootView.findViewById(R.id.widget_image)
        startButton = rootView.findViewById(R.id.widget_btn)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Types -6 to -10 each pick a colour resource; -6 also sets the title to "Custom" and
        // hides the image.
        var color = 0
        when (fodmapType) {
            -6 -> {
                color = R.color.colorPrimaryDay
                widgetFodmapTitle.text = "Custom"
                widgetFodmapImage.visibility = View.GONE
            }
            -7 -> color = R.color.inulin
            -8 -> color = R.color.sorbitol
            -9 -> color = R.color.lactose
            -10 -> color = R.color.fructose
        }
        // A future end time means the challenge is still waiting: the button becomes an outline in
        // the type colour showing the time left, and it gets no click listener, so it cannot start
        // anything. A past or zero end time gives a filled "Start now" button.
        if (endTimeMillis > System.currentTimeMillis()) {
            startButton.setTextColor(
                CustomApplication.getAppContext().resources.getColorStateList(
                    color,
                    null
                )
            )
            val bg = startButton.background as GradientDrawable
            // mutate gives this button its own drawable state, so setting the stroke does not
            // change other views that share the same background drawable.
            bg.mutate()
            // The stroke is 3 pixels wide and uses the type colour.
            bg.setStroke(3, resources.getColor(color, null))
            startButton.text = AppUtils.formatTimeUntil(endTimeMillis)
        } else {
            startButton.text = "Start now"
            startButton.backgroundTintList = resources.getColorStateList(color, null)
            startButton.setTextColor(
                CustomApplication.getAppContext().resources.getColorStateList(
                    R.color.white,
                    null
                )
            )
            startButton.setOnClickListener {
                onStartClicked(it)
            }
        }
        widgetUpNext.setTextColor(
            CustomApplication.getAppContext().resources.getColorStateList(
                color,
                null
            )
        )
        // The title, subtitle and image resources all come from Challenge helpers keyed by
        // fodmapType.
        widgetFodmapTitle.text = Challenge.getFodmapTitle(fodmapType)
        widgetFodmapDesc.text = resources.getString(Challenge.getFodmapSubtitle(fodmapType))
        widgetFodmapImage.setImageDrawable(resources.getDrawable(Challenge.getFodmapDrawable(fodmapType)))
        super.onViewCreated(view, savedInstanceState)

    }

    fun startChallenge(challengeId: Int) {
        val pairedDeviceId = AppSettings.getDeviceId()
        // A device id of -1 from AppSettings means no device is paired.
        val missingDevice = pairedDeviceId == -1
        val context = context

        // Everything is skipped unless the fragment's context is a MainActivity, because the
        // dialogs use that context and navigation goes through it.
        if (context is MainActivity) {
            if (missingDevice) {
                AlertDialog.Builder(context)
                    .setTitle("Missing device")
                    .setMessage("Please pair a device bfore starting a challenge")
                    .setPositiveButton("Pair now") { di: DialogInterface?, i: Int ->
                        onPairDeviceClicked(
                            context,
                            di,
                            i
                        )
                    }
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show()
                // Returning right after the pairing prompt means the tutorial check and challenge
                // creation never run without a device.
                return
            } else if (!AppUtils.hasPracticeTest()) {
                // Reached only when a device is paired but no practice test has been done, so the
                // user is offered the breath test tutorial instead.
                val positiveButtonLabel = "Take tutorial"
                val message = "Please complete the breath test tutorial before starting a challenge"
                AlertDialog.Builder(context)
                    .setTitle("Breath test tutorial")
                    .setMessage(message)
                    .setPositiveButton(positiveButtonLabel) { di: DialogInterface?, i: Int ->
                        onTakeTutorialClicked(
                            context,
                            di,
                            i
                        )
                    }
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show()
            } else {
                // With both checks passed, a challenge is created from the given FODMAP type and
                // handed to the before-you-start screen.
                val challenge = ChallengeHelper.INSTANCE.createFodmapChallenge(challengeId)
                if (mainActivity is MainActivity) {
                    mainActivity.showFragment(
                        BeforeYouStartFragment.newInstance(
                            challenge
                        ), "BeforeYouStartFragmen", true
                    )
                }
            }
        }
    }

    /**
     * Only stores the values; call it before the view is created, because the widget reads these
     * fields once in onViewCreated and is not restyled afterwards.
     */
    fun setChallengeState(endTime: Long, fodmapTypeInt: Int) {
        endTimeMillis = endTime
        fodmapType = fodmapTypeInt
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("endTimeMillis", endTimeMillis)
        outState.putInt("fodmapType", fodmapType)
    }

    private fun onStartClicked(view: View) {
        // The clicked view is not used; the stored fodmapType serves as the challenge id.
        startChallenge(fodmapType)
    }

    private fun onPairDeviceClicked(context: Context, di: DialogInterface?, i: Int) {
        // Pairing is started with "ChallengeTabFragment" as its source tag.
        AppUtils.startDevicePairing(context, "ChallengeTabFragment")
    }

    private fun onTakeTutorialClicked(context: Context, di: DialogInterface?, i: Int) {
        AppUtils.startBreathTest(context, true)
    }
}
