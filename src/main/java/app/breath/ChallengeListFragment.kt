/*
 * Shows a card for one challenge type, chosen by an integer read from the fragment arguments, and
 * may show a schedule button under it. onCreate copies the type and an optional timestamp out of
 * the arguments, and onCreateView uses both to fill the card's title, subtitle, icon and button
 * text. Tapping anywhere on the card asks the hosting activity to schedule that type. The two
 * factory methods differ only in whether they store a timestamp, and that decides if the button is
 * shown.
 */
package app.breath

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import app.charts.FodmapUiUtilsKt.iconForType
import app.charts.FodmapUiUtilsKt.subtitleRes
import app.charts.FodmapUiUtilsKt.typeName
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.ProgramOverview.ProgramFrameActivity
import com.prirovo.pressdemo.R

class ChallengeListFragment : BaseFragment() {


    private var backFromFodmap:Int = 0
    private var scheduledOn:Long? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
             backFromFodmap = it.getInt(ARG_BACK_FROM_FODMAP)
            // The default of -1 is used when the key is absent, as with newInstanceBackFromFodmap,
            // and -1 keeps the button group hidden.
            scheduledOn = it.getLong(ARG_SCHEDULED_ON, -1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_p_f_challenge_list, container, false)
        val title = v.findViewById<TextView>(R.id.tvCard_title)
        val subTitle = v.findViewById<TextView>(R.id.tvCard_subtext)
        val imageView = v.findViewById<ImageView>(R.id.ivChallengeDrawable)

        val btnGroup = v.findViewById<Group>(R.id.group_btn)
        val btn = v.findViewById<AppCompatButton>(R.id.widget_btn)
        val btnTV = v.findViewById<TextView>(R.id.btn_text)

        // The same type integer picks the title text, the subtitle resource and the icon drawable
        // through the imported helpers.
        title.text = typeName(backFromFodmap)
        subTitle.text = resources.getString(subtitleRes(backFromFodmap))
        imageView.setImageDrawable(
            resources.getDrawable(
                iconForType(backFromFodmap)!!,
                null
            )
        )
        // The listener is on the root view, so the whole card is tappable; the host activity must
        // be a ProgramFrameActivity for the cast to succeed.
        v.setOnClickListener {
            (activity as ProgramFrameActivity).scheduleChallenge(backFromFodmap)
        }
        if (scheduledOn!! > -1) {
            btnGroup.visibility = View.VISIBLE
            // A timestamp of 0 shows "Schedule", so newInstance(3, 0) offers scheduling; a
            // positive value shows that date formatted by AppUtils.
            btnTV.text = if (scheduledOn!! > 0) {
                AppUtils.formatDate(scheduledOn!!)
            } else {
                "Schedule"
            }
        }

        return v
    }

    companion object {
        private const val ARG_BACK_FROM_FODMAP = "ARG_BACK_FROM_FODMAP"
        private const val ARG_SCHEDULED_ON = "ARG_SCHEDULED_ON"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        fun newInstance(backFromFodmap: Int, scheduledOn: Long) =
            ChallengeListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_BACK_FROM_FODMAP, backFromFodmap)
                    putLong(ARG_SCHEDULED_ON, scheduledOn)
                }
            }

        fun newInstanceBackFromFodmap(
            backFromFodmap: Int?
        ) = ChallengeListFragment().apply {
            arguments = Bundle().apply {
                // A null type is stored as 0, and no timestamp is stored, so the card shows no
                // button.
                putInt(ARG_BACK_FROM_FODMAP, backFromFodmap ?: 0)
            }
        }
    }
}
