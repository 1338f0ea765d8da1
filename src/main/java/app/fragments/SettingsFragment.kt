/*
 * Builds the settings screen: it inflates the layout, fills in the user's name, email, version
 * label and membership status, and gives each row a click handler. Most rows pass a new fragment
 * to the hosting MainActivity's showFragment. Others open external pages through ACTION_VIEW
 * intents, open a chat helper or show dialogs. The organization name, read when the view is
 * created, sets two study flags; these show the questionnaire row and hide the contact and
 * feedback rows. onCreateView must run first, because it assigns the activity field that the click
 * handlers rely on.
 */
package app.fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.charts.AnalyticsLogger
import app.charts.CrispChatHelper
import app.dialogs.FeedbackDialog
import app.dialogs.SubscriptionStatusDialog
import app.firmware.FirmwareUpdate
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.UserReview
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

class SettingsFragment : Fragment() {

    /**
     * Assigned in onCreateView; any handler reaching it before then throws, since lateinit has no
     * default.
     */
    private lateinit var activity: MainActivity
    private var settingsRoot : RelativeLayout? = null

    /**
     * Both study flags are recomputed on every onCreateView from an exact, case-sensitive match on
     * the organization name.
     */
    private var isClinicalStudy: Boolean = false
    private var isRealWorldStudy: Boolean = false

    /**
     * Counts taps in the current burst; it keeps growing past 5, so only the fifth tap of a burst
     * enables developer mode, not later ones.
     */
    private var tapCount = 0
    /**
     * Starts at -1 so that the first tap sees a huge gap and resets the count.
     */
    private var lastTapTime = -1L

    // Five taps within a second of each other enable developer mode
    private fun handleVersionTap() {
        // Example: taps at 0, 400, 900, 1300 and 1700 ms each follow the previous one by at most
        // 1000 ms, so the count reaches 5; a 1200 ms pause before the fifth tap resets the count
        // to 0 and that tap becomes 1.
        if (System.currentTimeMillis() - lastTapTime > 1000)
            tapCount = 0
        lastTapTime = System.currentTimeMillis()

        tapCount += 1
        if (tapCount == 5)
            AppUtils.enableDeveloperMode(activity)
    }

    private fun getFacebookUrl(): String {
        var facebookUrl: String
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which drops
            // through to the plain web address below.
            val versionCode = context!!.packageManager.getPackageInfo("com.facebook.orca", 0)?.versionCode
            // An installed version code at or above the fixed threshold gets a link that wraps the
            // page's web address; older versions get the direct page URI.
            facebookUrl = if (versionCode!! >= 3002850) {
                "fb://facewebmodal/f?href=https://www.facebook.com/examplebrand"
            } else {
                "fb://page/examplebrand"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            facebookUrl = "https://www.facebook.com/examplebrand"
        }
        return facebookUrl
    }

    private fun openUrl(url: String?) {
        // Passes the URL to the platform unchanged; callers choose which string resource applies.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Logged each time the view is created, so returning to this screen logs it again.
        AnalyticsLogger.logEvent("view_settings_screen")
        // Cast fails if this fragment is hosted by anything other than MainActivity; the listeners
        // below rely on showFragment.
        activity = getActivity() as MainActivity
        isClinicalStudy = AppSettings.getOrganizationName() == "Johns Hopkins Medicine"
        isRealWorldStudy = AppSettings.getOrganizationName() == "Atrantil - real world study"

        val root: View = inflater.inflate(R.layout.fragment_settings, container, false)
        root.findViewById<TextView>(R.id.tvInputAppVersion).apply {
            // The label is a fixed string, not read from the package info.
            text = "v6.8.5"
            setOnClickListener {
                handleVersionTap()
            }
        }

        settingsRoot = root.findViewById(R.id.rl_fragment_settings)

        root.findViewById<RelativeLayout>(R.id.rlDigestiveProfile).setOnClickListener {
            activity.showFragment(DigestiveProfileFragment(), "DigestiveProfile", true)
        }

        root.findViewById<RelativeLayout>(R.id.rl6WDP).setOnClickListener {
            activity.showFragment(DayPlanFragment(), "UserFragment", true)
        }

        root.findViewById<RelativeLayout>(R.id.rlPersonalSettings).setOnClickListener {
            activity.showFragment(PersonalSettingsFragment(), "UserFragment", true)
        }

        val myDevicesRlLayout: RelativeLayout = root.findViewById(R.id.flMy_Devices)
        val ivNotification = root.findViewById<ImageView>(R.id.iv_firmware_notification)
        val tvNotification = root.findViewById<TextView>(R.id.tv_firmware_notification)

        // Checked once when the view is built; the badge does not change while the screen stays
        // open. INVISIBLE keeps the badge's layout space.
        if (FirmwareUpdate.isDownloadComplete()) {
            ivNotification.visibility = View.VISIBLE
            tvNotification.visibility = View.VISIBLE
        } else {
            ivNotification.visibility = View.INVISIBLE
            tvNotification.visibility = View.INVISIBLE
        }
        val tvUser: TextView = root.findViewById(R.id.tvUser)
        val tvEmail: TextView = root.findViewById(R.id.tvEmail)

        tvUser.text = activity.getUserName()
        tvEmail.text = activity.getUserEmail()

        myDevicesRlLayout.setOnClickListener {
            activity.showFragment(DeviceFragment(), "DeviceFragment", true)
        }

        // For other organizations the questionnaire row and separator keep whatever visibility the
        // layout gives them.
        if (isClinicalStudy || isRealWorldStudy){
            val questionnaireRlLayout: RelativeLayout = root.findViewById(R.id.flQuestionnaire)
            val separator: LinearLayout = root.findViewById(R.id.llMyQuestionnaireSeparator)
            val tvQuestionnaire = root.findViewById<TextView>(R.id.tvQuestionnaire)
            // The clinical study has priority; the other title is used only when the real-world
            // flag alone is set.
            val titleId = if (isClinicalStudy) R.string.settings_JH_questionnaire else R.string.settings_Atrantil_questionnaire
            tvQuestionnaire.text = getString(titleId)

            questionnaireRlLayout.visibility = View.VISIBLE
            separator.visibility = View.VISIBLE
            questionnaireRlLayout.setOnClickListener{

                val uri = if (isClinicalStudy)
                        Uri.parse("https://forms.gle/exampleFormA")
                    else
                        Uri.parse("https://docs.google.com/forms/d/e/exampleFormB/viewform?usp=sf_link")


                val intent = Intent(Intent.ACTION_VIEW, uri)
                context?.startActivity(intent)

                // Both studies write the launch time under the same key. It is recorded after the
                // form is started, whether or not the user completes it.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("last jh questionnaire", System.currentTimeMillis()).apply()
            }
        }




        root.findViewById<RelativeLayout>(R.id.flPrivacy_Policy).setOnClickListener {
            AnalyticsLogger.logEvent("pressed_privacy_policy_button")
            // Patient mode is checked before the locale, so an Italian-language device in patient
            // mode still gets the patient URL. Only the language code is compared, so any Italian
            // region matches.
            val url = if (AppSettings.isPatientMode()) {
                getActivity()?.resources?.getString(R.string.privacy_policy_url_patient)
            } else if (Locale.getDefault().language == Locale.ITALY.language) {
                getActivity()?.resources?.getString(R.string.privacy_policy_url_it)
            } else
                resources?.getString(R.string.privacy_policy_url)
            openUrl(url)

        }

        root.findViewById<RelativeLayout>(R.id.flFAQs).setOnClickListener {
            AnalyticsLogger.logEvent("pressed_faq_button")
            activity.showFragment(FaqAndTutorialsFragment.factory.create(0), "UserFragment", true)
        }

        root.findViewById<RelativeLayout>(R.id.flPreferences).setOnClickListener {
            activity.showFragment(PreferencesTabFragment(), "PreferencesTabFragment", true)
        }

        val contactRl = root.findViewById<RelativeLayout>(R.id.flContact_US)
        contactRl.setOnClickListener {
            AnalyticsLogger.logEvent("pressed_contact_button")
            CrispChatHelper.INSTANCE.openChat(activity)
        }

        // Only the clinical study hides contact; the real-world study keeps it.
        if(isClinicalStudy)
            contactRl.visibility = View.GONE

        val feedbackRl = root.findViewById<RelativeLayout>(R.id.flFeedback)
        feedbackRl.setOnClickListener {
            val dialog = FeedbackDialog()
            // The dialog hands the finished review back to onUserReviewCreated, which sends it and
            // records the prompt counter.
            dialog.setListener { review -> onUserReviewCreated(review) }

            AppUtils.showDialog(activity, dialog)
        }

        if(isClinicalStudy)
            feedbackRl.visibility = View.GONE

        setupSocialLinks(root)

        root.findViewById<Button>(R.id.btn_logout).setOnClickListener {
            activity.showFragment(LogoutFragment(), "Pressed Logout", true)
        }

        // When no expiry is stored the default 0 fails the check below, and the membership row
        // keeps its layout visibility.
        val userSubscriptionExpTime = PreferenceManager.getDefaultSharedPreferences(context)
            .getLong("sub expiry time ms", 0L)

        if (userSubscriptionExpTime > System.currentTimeMillis()) {
            val llSubscription = root.findViewById<LinearLayout>(R.id.ll_sub)
            llSubscription.visibility = View.VISIBLE
            val tvSubStatus = root.findViewById<TextView>(R.id.tv_sub_status)

            // A stored expiry equal to ResourceMappings.CUTOFF_MILLIS marks a legacy membership, so no
            // date is shown and tapping the row opens the legacy status dialog instead.
            if (userSubscriptionExpTime != ResourceMappings.CUTOFF_MILLIS) {
                // Converts the epoch milliseconds to a date in the device's time zone and formats
                // it as a medium-length localized date.
                val expDateFormat = LocalDateTime
                    .ofInstant(Instant.ofEpochMilli(userSubscriptionExpTime), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
                tvSubStatus.text = getString(R.string.active_membership_until, expDateFormat)
            } else {
                tvSubStatus.text = getString(R.string.active_membership_legacy)
                // Only the legacy row is clickable; a dated membership row has no handler.
                llSubscription.setOnClickListener {
                    AppUtils.showDialog(activity, SubscriptionStatusDialog.Companion.newInstance(SubscriptionStatusDialog.Companion.SubType.LEGACY))
                }
            }
        }

        return root
    }


    /**
     * Each icon except LinkedIn first checks whether the matching app is installed and builds an
     * app-specific intent, falling back to a browser URL in the catch. If context is null, the
     * safe call returns null without throwing, so the app branch is taken.
     */
    private fun setupSocialLinks(root: View) {

        val ivTwitter = root.findViewById<ImageView>(R.id.ivTwitter)
        val ivFacebook = root.findViewById<ImageView>(R.id.ivFacebook)
        val ivInstagram = root.findViewById<ImageView>(R.id.ivInstagram)
        val ivLinkedIn = root.findViewById<ImageView>(R.id.ivLinkedIn)

        ivTwitter.setOnClickListener {
            var intent: Intent
            intent = try {
                // get the Twitter app if possible
                context?.packageManager?.getPackageInfo("com.twitter.android", 0)
                Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000001"))
            } catch (e: Exception) {
                // no Twitter app, revert to browser
                Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplebrand"))
            }
            context?.startActivity(intent)
        }

        ivFacebook.setOnClickListener {
            var intent: Intent
            intent = try {
                // get the Facebook app if possible
                context?.packageManager?.getPackageInfo("com.facebook.katana", 0)
                // Facebook chooses between its two app link forms by version code inside
                // getFacebookUrl; that method also falls back to the web address itself.
                val facebookUrl = getFacebookUrl()
                Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl))
            } catch (e: Exception) {
                // no Facebook app, revert to browser
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplebrand"))
            }
            context?.startActivity(intent)
        }

        ivInstagram.setOnClickListener {
            var intent: Intent
            intent = try {
                // get the Instagram app if possible
                context?.packageManager?.getPackageInfo("com.instagram.android", 0)
                // Both branches here use web addresses; the app branch differs only in scheme and
                // host form.
                Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/examplebrand"))
            } catch (e: Exception) {
                // no Instagram app, revert to browser
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplebrand/"))
            }
            context?.startActivity(intent)
        }

        ivLinkedIn.setOnClickListener {
            // No app check is made here; the system resolves the web link.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/company/examplebrand/"))
            context?.startActivity(intent)
        }
    }

    /**
     * Called from the feedback dialog listener with the user's review.
     */
    private fun onUserReviewCreated(review: UserReview) {
        DailyRefresher.getInstance().sendReview(review)
        Toast.makeText(activity, R.string.feedback_thank_user, Toast.LENGTH_LONG).show()

        // Overwrites the stored counter with 3 whatever its previous value was.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putInt("ask for review count", 3)
            .apply()
    }

}
