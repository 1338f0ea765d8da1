/*
 * A dialog fragment that shows one of several subscription-status screens inside a single inflated
 * layout. It switches screens by changing the visibility of shared views and rebinding their texts
 * and button click handlers. The first screen comes from an ordinal that newInstance stores in the
 * arguments. Later screens follow from button clicks and from the server's reply to a six-digit
 * link code. The link form chains six one-character fields with watchers, key listeners and touch
 * listeners, and its button is enabled only when all six are filled. Attempts are gated by a
 * timeout in default shared preferences, which a 429 reply pushes 15 minutes ahead; a successful
 * link stores the expiry in the same preferences.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.database.checkSubscriptionCode
import app.fragments.ResourceMappings
import com.google.gson.Gson
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.JsonResponses
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import im.crisp.client.ChatActivity
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every show method sets the visibility of the same six views (title icon, tick/cross icon,
 * secondary text, code row, email, secondary button), so screens can follow one another in any
 * order without leftovers. Each one also replaces the button click listeners, so only the current
 * screen's handlers respond.
 */
class SubscriptionStatusDialog : DialogFragment() {
    private lateinit var rootView: View
    private lateinit var titleIcon: ImageView
    private lateinit var titleText: TextView
    private lateinit var bodyPrimaryText: TextView
    private lateinit var tickCrossIcon: ImageView
    private lateinit var bodySecondaryText: TextView
    private lateinit var otpLayout: LinearLayout
    private lateinit var otp1: EditText
    private lateinit var otp2: EditText
    private lateinit var otp3: EditText
    private lateinit var otp4: EditText
    private lateinit var otp5: EditText
    private lateinit var otp6: EditText
    private lateinit var emailText: TextView
    private lateinit var primaryButton: Button
    private lateinit var secondaryButton: Button
    var subType: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The window feature must be requested before the dialog window receives content, which is
        // why this runs first in onCreateView, before inflation.
        applyDialogWindow(dialog, resources)

        rootView = inflater.inflate(R.layout.dialog_subscription_status, container, false)

        titleIcon = rootView.findViewById(R.id.iv_title_icon)
        titleText = rootView.findViewById(R.id.tv_title)
        bodyPrimaryText = rootView.findViewById(R.id.tv_body_primary)
        tickCrossIcon = rootView.findViewById(R.id.iv_tick_cross)
        bodySecondaryText = rootView.findViewById(R.id.tv_body_secondary)
        otpLayout = rootView.findViewById(R.id.ll_otp)
        otp1 = rootView.findViewById(R.id.et_otp_1)
        otp2 = rootView.findViewById(R.id.et_otp_2)
        otp3 = rootView.findViewById(R.id.et_otp_3)
        otp4 = rootView.findViewById(R.id.et_otp_4)
        otp5 = rootView.findViewById(R.id.et_otp_5)
        otp6 = rootView.findViewById(R.id.et_otp_6)
        emailText = rootView.findViewById(R.id.tv_email)
        primaryButton = rootView.findViewById(R.id.btn_primary)
        secondaryButton = rootView.findViewById(R.id.btn_secondary)

        rootView.findViewById<ImageView>(R.id.iv_close).setOnClickListener(this::onCloseClick)

        // A missing key reads as 0, which selects EXPIRED. With no arguments at all the value is
        // null, no branch matches, and the layout keeps its default texts. For example,
        // newInstance(NEW_SUB) stores 1, so showNewUserState runs.
        when (arguments?.getInt("SubType")) {
            SubType.EXPIRED.ordinal -> showExpiredState()
            SubType.NEW_SUB.ordinal -> showNewUserState()
            SubType.LEGACY.ordinal -> showLegacyGift()
            SubType.NO_CUST_DATA.ordinal -> showLinkAccountForm()
        }
        return rootView
    }

    private fun onCloseClick(v: View) {
        dismiss()
    }

    /**
     * Shown after the server answers 429. Its OK button leads back to the link form, where the
     * stored timeout still blocks new attempts.
     */
    fun showTooManyAttempts() {
        titleIcon.visibility = View.GONE
        tickCrossIcon.visibility = View.VISIBLE
        bodySecondaryText.visibility = View.GONE
        otpLayout.visibility = View.GONE
        emailText.visibility = View.GONE
        secondaryButton.visibility = View.GONE

        titleText.text = getString(R.string.too_many_attempts)
        bodyPrimaryText.text = getString(R.string.sub_status_body_too_many_attempts)
        tickCrossIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_link_failed))
        primaryButton.text = getString(R.string.ok)
        primaryButton.setOnClickListener(this::onTooManyOkClick)
    }

    private fun onTooManyOkClick(v: View) {
        showLinkAccountForm()
    }

    /**
     * The user's email from AppSettings is shown with the new-membership message.
     */
    private fun showNewUserState() {
        titleIcon.visibility = View.VISIBLE
        tickCrossIcon.visibility = View.GONE
        bodySecondaryText.visibility = View.VISIBLE
        otpLayout.visibility = View.GONE
        emailText.visibility = View.VISIBLE
        secondaryButton.visibility = View.VISIBLE

        titleIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_tick_low, null))
        titleText.text = getString(R.string.membership_enabled)
        bodyPrimaryText.text = getString(R.string.sub_status_body_primary_new_user)
        emailText.text = AppSettings.getUserEmail()
        bodySecondaryText.text = getString(R.string.sub_status_body_secondary_new_user)
        primaryButton.setText(R.string.button_continue)
        primaryButton.setOnClickListener(this::onContinueClick)
        secondaryButton.text = getString(R.string.contact_us)
        secondaryButton.setOnClickListener(this::onContactClick)
    }

    /**
     * The host must be MainActivity or the cast throws. If subscriptionIntent is null, the dialog
     * only dismisses.
     */
    private fun onContinueClick(view: View?) {
        val mainActivity = activity as MainActivity
        mainActivity.subscriptionIntent?.let { activity?.startActivity(it) }
        dismiss()
    }

    private fun onContactClick(view: View?) {
        startActivity(Intent(activity, ChatActivity::class.java))
    }

    /**
     * Clears nothing in the six code fields; any characters they still hold stay, but the button
     * starts disabled until a watcher sees all six filled.
     */
    private fun showLinkAccountForm() {
        titleIcon.visibility = View.GONE
        tickCrossIcon.visibility = View.GONE
        bodySecondaryText.visibility = View.GONE
        otpLayout.visibility = View.VISIBLE
        emailText.visibility = View.GONE
        secondaryButton.visibility = View.VISIBLE

        titleText.text = getText(R.string.link_account)
        bodyPrimaryText.setText(R.string.sub_status_body_enter_link_token)

        setupOtpFields()

        primaryButton.text = getText(R.string.create_link)
        primaryButton.setOnClickListener(this::onCreateLinkClick)
        // Starts disabled and grey; OtpTextWatcher.afterTextChanged flips both the enabled state
        // and the tint each time any field changes.
        primaryButton.isEnabled = false
        // Resources.getColorStateList with a theme argument exists only from API 23, so older
        // devices get a single-colour tint built from getColor.
        if (Build.VERSION.SDK_INT >= 23) {
            primaryButton.backgroundTintList = resources.getColorStateList(R.color.iconGrey, activity?.theme)
        } else {
            primaryButton.backgroundTintList =
                ColorStateList.valueOf(resources.getColor(R.color.iconGrey))
        }

        secondaryButton.text = getString(R.string.contact_us)
        secondaryButton.setOnClickListener(this::onContactSupportClick)
    }

    private fun onCreateLinkClick(v: View) {
        // Joins the six fields in order; after the watchers trim each field to one character,
        // fields holding 1,2,3,4,5,6 give the token "123456".
        val token = StringBuilder().append(otp1.text, otp2.text, otp3.text, otp4.text, otp5.text, otp6.text)

        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard before the request so the result screen is not covered.
        inputManager.hideSoftInputFromWindow(rootView.windowToken, 0)
        // The stored timeout defaults to 0, so any current time passes until a 429 reply writes a
        // future value.
        val canAttempt = System.currentTimeMillis() > PreferenceManager.getDefaultSharedPreferences(requireContext()).getLong("link code timeout", 0L)
        if (canAttempt) {
            // The request runs on the IO dispatcher and the reply is handled on Main, since
            // onLinkCodeResponse touches views and preferences.
            lifecycleScope.launch {
                // Carries the result from the IO block to the main-thread block, so the response is
                // handled only after the request returns, and only while lifecycleScope is active.
                val respHolder = Ref.ObjectRef<String?>()
                withContext(Dispatchers.IO) {
                    respHolder.element = checkSubscriptionCode(token.toString())
                }
                withContext(Dispatchers.Main) {
                    onLinkCodeResponse(respHolder.element)
                }
            }
        } else {
            // Reached while the timeout from an earlier 429 is still in the future; no request is
            // sent.
            Toast.makeText(requireContext(), "Too many attempts", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 'E' links the account: the expiry is stored and shown. HTTP 429 means too many attempts, and further
     * attempts wait 15 minutes. Anything else, or no answer, is a failed link.
     */
    private fun onLinkCodeResponse(response: String?) {
        // A null or empty response is treated as a failed link without parsing.
        val reply = if (response.isNullOrEmpty()) null
            else Gson().fromJson(response, JsonResponses.CheckSubsResponse::class.java)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The 'E' code is checked before the HTTP status, so a reply carrying 'E' counts as linked
        // whatever its status code.
        when {
            reply == null -> showLinkingFailed()
            reply.code == 'E' -> {
                // A missing expiry becomes 0, which showActiveSubscription shows as "no active
                // subscription".
                val expires = reply.expires_epoch_ms ?: 0L
                prefs.edit().putLong("sub expiry time ms", expires).apply()
                showActiveSubscription(expires)
            }
            reply.http_response_code == 429 -> {
                // 15 * 60 * 1000 = 900000 ms, so onCreateLinkClick refuses attempts until 15
                // minutes after this reply.
                prefs.edit().putLong("link code timeout", System.currentTimeMillis() + 15 * 60 * 1000L).apply()
                showTooManyAttempts()
            }
            else -> showLinkingFailed()
        }
    }

    private fun setupOtpFields() {
        // Each watcher moves focus to the next field when one character is typed; the last field
        // has no next, so focus stays there.
        otp1.addTextChangedListener(OtpTextWatcher(otp1, otp2))
        otp2.addTextChangedListener(OtpTextWatcher(otp2, otp3))
        otp3.addTextChangedListener(OtpTextWatcher(otp3, otp4))
        otp4.addTextChangedListener(OtpTextWatcher(otp4, otp5))
        otp5.addTextChangedListener(OtpTextWatcher(otp5, otp6))
        otp6.addTextChangedListener(OtpTextWatcher(otp6, null))

        // Delete in an empty field clears and focuses the field before it; the first field has no
        // predecessor, so it handles delete normally.
        otp1.setOnKeyListener(OtpKeyListener(null, otp1))
        otp2.setOnKeyListener(OtpKeyListener(otp1, otp2))
        otp3.setOnKeyListener(OtpKeyListener(otp2, otp3))
        otp4.setOnKeyListener(OtpKeyListener(otp3, otp4))
        otp5.setOnKeyListener(OtpKeyListener(otp4, otp5))
        otp6.setOnKeyListener(OtpKeyListener(otp5, otp6))

        // Touching a later field moves focus back to the first empty one
        otp2.setOnTouchListener(this::onOtp2Touch)
        otp3.setOnTouchListener(this::onOtp3Touch)
        otp4.setOnTouchListener(this::onOtp4Touch)
        otp5.setOnTouchListener(this::onOtp5Touch)
        otp6.setOnTouchListener(this::onOtp6Touch)

        // A six-character code pasted into the first field is spread over all fields
        otp1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // NOP
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // NOP
            }

            override fun afterTextChanged(s: Editable?) {
                // Only an exact length of 6 triggers the spread; shorter or longer input is left
                // to OtpTextWatcher, which keeps the first character.
                if (s?.length == 6) {
                    // Each one-character setText fires that field's own watcher, which moves focus
                    // forward and rechecks whether all fields are filled.
                    otp2.setText(s[1].toString())
                    otp3.setText(s[2].toString())
                    otp4.setText(s[3].toString())
                    otp5.setText(s[4].toString())
                    otp6.setText(s[5].toString())

                    // otp1 is written last. Setting it to one character re-enters this watcher
                    // with length 1, so the spread does not repeat.
                    otp1.setText(s[0].toString())
                    // Explicit final focus on the last field, whatever focus the chained watchers
                    // left behind.
                    otp6.requestFocus()
                }
            }
        })
    }

    /**
     * For the second field, focus is redirected only when all six fields are empty; otherwise the
     * touch is handled normally.
     */
    private fun onOtp2Touch(v: View, e: MotionEvent): Boolean {
        // Calling performClick keeps the field's click behaviour and accessibility events when a
        // touch listener is attached.
        v.performClick()
        if (otp1.text.isEmpty() && otp2.text.isEmpty() && otp3.text.isEmpty() && otp4.text.isEmpty() && otp5.text.isEmpty() && otp6.text.isEmpty()) {
            otp1.requestFocus()
            return true
        }
        return false
    }

    private fun onOtp3Touch(v: View, e: MotionEvent): Boolean {
        v.performClick()
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(otp1, 0)
        // The redirect applies only when fields 2 to 6 are empty. For example, with otp1 = "4" and
        // the rest empty, touching otp3 focuses otp2; with otp1 also empty it focuses otp1.
        if (otp2.text.isEmpty() && otp3.text.isEmpty() && otp4.text.isEmpty() && otp5.text.isEmpty() && otp6.text.isEmpty()) {
            if (otp1.text.isEmpty()) {
                otp1.requestFocus()
                inputManager.showSoftInput(otp1, 0)
            } else {
                otp2.requestFocus()
                inputManager.showSoftInput(otp2, 0)
            }
            return true
        }
        return false
    }

    private fun onOtp4Touch(v: View, e: MotionEvent): Boolean {
        v.performClick()
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(otp1, 0)
        // The redirect applies when fields 3 to 6 are empty. Focus goes to otp1 if both earlier
        // fields are empty, to otp2 if only otp2 is empty, else to otp3; with otp1 and otp2
        // filled, touching otp4 lands on otp3.
        if (otp3.text.isEmpty() && otp4.text.isEmpty() && otp5.text.isEmpty() && otp6.text.isEmpty()) {
            if (otp1.text.isEmpty() && otp2.text.isEmpty()) {
                otp1.requestFocus()
                inputManager.showSoftInput(otp1, 0)
            } else if (otp2.text.isEmpty()) {
                otp2.requestFocus()
                inputManager.showSoftInput(otp2, 0)
            } else {
                otp3.requestFocus()
                inputManager.showSoftInput(otp3, 0)
            }
            return true
        }
        return false
    }

    private fun onOtp5Touch(v: View, e: MotionEvent): Boolean {
        v.performClick()
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(otp1, 0)
        // The redirect applies when fields 4 to 6 are empty. It picks the earliest field from
        // which every field up to otp3 is empty; with only otp1 filled, otp2 is focused.
        if (otp4.text.isEmpty() && otp5.text.isEmpty() && otp6.text.isEmpty()) {
            if (otp1.text.isEmpty() && otp2.text.isEmpty() && otp3.text.isEmpty()) {
                otp1.requestFocus()
                inputManager.showSoftInput(otp1, 0)
            } else if (otp2.text.isEmpty() && otp3.text.isEmpty()) {
                otp2.requestFocus()
                inputManager.showSoftInput(otp2, 0)
            } else if (otp3.text.isEmpty()) {
                otp3.requestFocus()
                inputManager.showSoftInput(otp3, 0)
            } else {
                otp4.requestFocus()
                inputManager.showSoftInput(otp4, 0)
            }
            return true
        }
        return false
    }

    private fun onOtp6Touch(v: View, e: MotionEvent): Boolean {
        v.performClick()
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(otp1, 0)
        // The redirect applies when fields 5 and 6 are empty. For example, with otp1 to otp3
        // filled and otp4 empty, touching otp6 focuses otp4; with otp1 to otp4 filled it focuses
        // otp5.
        if (otp5.text.isEmpty() && otp6.text.isEmpty()) {
            if (otp1.text.isEmpty() && otp2.text.isEmpty() && otp3.text.isEmpty() && otp4.text.isEmpty()) {
                otp1.requestFocus()
                inputManager.showSoftInput(otp1, 0)
            } else if (otp2.text.isEmpty() && otp3.text.isEmpty() && otp4.text.isEmpty()) {
                otp2.requestFocus()
                inputManager.showSoftInput(otp2, 0)
            } else if (otp3.text.isEmpty() && otp4.text.isEmpty()) {
                otp3.requestFocus()
                inputManager.showSoftInput(otp3, 0)
            } else if (otp4.text.isEmpty()) {
                otp4.requestFocus()
                inputManager.showSoftInput(otp4, 0)
            } else {
                otp5.requestFocus()
                inputManager.showSoftInput(otp5, 0)
            }
            return true
        }
        return false
    }

    /**
     * Used by every OtpTextWatcher to decide whether the link button is enabled; one character in
     * each field is enough.
     */
    private fun areAllOtpFilled(): Boolean {
        return otp1.text.isNotEmpty() &&
                otp2.text.isNotEmpty() &&
                otp3.text.isNotEmpty() &&
                otp4.text.isNotEmpty() &&
                otp5.text.isNotEmpty() &&
                otp6.text.isNotEmpty()
    }

    private fun onContactSupportClick(v: View) {
        startActivity(Intent(activity, ChatActivity::class.java))
    }

    /**
     * An inner class so that it can reach primaryButton, resources and areAllOtpFilled of the
     * fragment.
     */
    private inner class OtpTextWatcher(private val current: EditText, private val next: EditText?) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // count is the number of characters inserted; deletions insert 0, so only typing one
            // character advances focus.
            if (count == 1) {
                next?.requestFocus()
            }
        }

        override fun afterTextChanged(s: Editable?) {
            // A field that ends up with two or more characters keeps only its first. Setting that
            // text re-enters this watcher with length 1, which stops the recursion.
            s?.let { if (it.length > 1) current.setText(it[0].toString()) }
            if (areAllOtpFilled()) {
                primaryButton.isEnabled = true
                primaryButton.backgroundTintList = resources.getColorStateList(R.color.colorPrimaryDay, activity?.theme)
            } else {
                primaryButton.isEnabled = false
                primaryButton.backgroundTintList = resources.getColorStateList(R.color.iconGrey, activity?.theme)
            }
        }
    }

    /**
     * Public; onLinkCodeResponse calls it with the stored expiry after an 'E' reply.
     */
    fun showActiveSubscription(endTime: Long) {
        titleIcon.visibility = View.GONE
        tickCrossIcon.visibility = View.VISIBLE
        bodySecondaryText.visibility = View.VISIBLE
        otpLayout.visibility = View.GONE
        emailText.visibility = View.GONE
        secondaryButton.visibility = View.GONE

        titleText.text = getString(R.string.account_linked)
        bodyPrimaryText.text = getString(R.string.great_job_your_account_is_linked)
        tickCrossIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_tick_low, activity?.theme))

        // Resets the secondary text colour, since this view is shared with other screens.
        bodySecondaryText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary))
        // An end time of 0 means no subscription. ResourceMappings.CUTOFF_MILLIS gets the message
        // without a date, and any other value is shown as a medium-style date in the device's time
        // zone.
        if (endTime != 0L) {
            val subEnd = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(endTime),
                ZoneId.systemDefault())
            bodySecondaryText.text = when (endTime) {
                ResourceMappings.CUTOFF_MILLIS -> getString(R.string.you_have_an_active_subscription)
                else -> getString(R.string.you_have_an_active_subscription_until, subEnd.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)))
            }
        } else {
            bodySecondaryText.text = getString(R.string.you_do_not_have_an_active_subscription)
        }

        primaryButton.text = getString(R.string.ok)
        primaryButton.setOnClickListener(this::onActiveConfirmClick)
    }

    private fun onActiveConfirmClick(v: View) {
        // The same behaviour as onContinueClick, so the host must again be MainActivity.
        val mainActivity = activity as MainActivity
        mainActivity.subscriptionIntent?.let { activity?.startActivity(it) }
        dismiss()
    }

    /**
     * Shown for an empty response and for any reply that is neither 'E' nor 429; Retry returns to
     * the link form.
     */
    fun showLinkingFailed() {
        titleIcon.visibility = View.GONE
        tickCrossIcon.visibility = View.VISIBLE
        bodySecondaryText.visibility = View.GONE
        otpLayout.visibility = View.GONE
        emailText.visibility = View.GONE
        secondaryButton.visibility = View.GONE

        titleText.text = getString(R.string.account_linking_failed)
        bodyPrimaryText.text = getString(R.string.sub_status_body_linking_failed)
        tickCrossIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_link_failed))
        primaryButton.text = getString(R.string.retry)
        primaryButton.setOnClickListener(this::onRetryClick)
    }

    private fun onRetryClick(v: View) {
        showLinkAccountForm()
    }

    private fun onGiftDismissClick(v: View) {
        dismiss()
    }

    /**
     * The primary button's text is not set here, so it keeps whatever text the layout or an
     * earlier screen gave it.
     */
    private fun showLegacyGift() {
        titleIcon.visibility = View.VISIBLE
        tickCrossIcon.visibility = View.GONE
        bodySecondaryText.visibility = View.GONE
        otpLayout.visibility = View.GONE
        emailText.visibility = View.GONE
        secondaryButton.visibility = View.GONE

        titleIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.gift, null))
        titleText.text = getString(R.string.a_gift_for_you)
        bodyPrimaryText.setText(R.string.sub_status_body_legacy_user)
        primaryButton.setOnClickListener(this::onGiftDismissClick)
    }

    /**
     * The texts are given as resource IDs directly; both buttons are rebound, and either choice
     * ends in dismiss.
     */
    private fun showExpiredState() {
        titleIcon.visibility = View.GONE
        tickCrossIcon.visibility = View.GONE
        bodySecondaryText.visibility = View.GONE
        otpLayout.visibility = View.GONE
        emailText.visibility = View.GONE
        secondaryButton.visibility = View.VISIBLE

        titleText.setText(R.string.membership_expired)
        bodyPrimaryText.setText(R.string.sub_status_body_expired)
        primaryButton.setText(R.string.renew_my_membership)
        secondaryButton.setText(R.string.not_now)
        primaryButton.setOnClickListener(this::onRenewClick)
        secondaryButton.setOnClickListener(this::onNotNowClick)
    }

    private fun onRenewClick(v: View) {
        // Hands a web address to whatever app handles ACTION_VIEW, then closes the dialog.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://www.vendor.example")
        startActivity(intent)
        dismiss()
    }

    private fun onNotNowClick(v: View) {
        dismiss()
    }

    /**
     * Not an inner class, since it needs only the two fields passed in and not the fragment.
     */
    private class OtpKeyListener(private val previous: EditText?, private val current: EditText) : View.OnKeyListener {
        override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
            // Only the key-down half of a press is acted on, so one delete press clears at most
            // one earlier field.
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (previous != null) {
                        if (current.text.isEmpty()) {
                            // Clears the earlier field before focusing it, so one delete in an
                            // empty field removes the last entered character.
                            previous.setText(null)
                            previous.requestFocus()
                            return true
                        } else {
                            return false
                        }
                    } else {
                        return false
                    }
                } else {
                    return false
                }
            }
            return false
        }
    }

    companion object {
        /**
         * newInstance stores an ordinal and onCreateView compares against ordinals, so the order
         * of these entries is what connects the two.
         */
        enum class SubType {
            EXPIRED,
            NEW_SUB,
            LEGACY,
            NO_CUST_DATA
        }

        fun applyDialogWindow(dialog: Dialog?, resources: Resources) {
            // Requires a dialog that already has a window; the non-null assertions throw when the
            // fragment is used without one.
            dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.rounded_transparent_background,
                    null
                )
            )
        }

        /**
         * Creates the fragment through arguments rather than a constructor parameter, which keeps
         * the chosen screen in the argument bundle that onCreateView reads.
         */
        fun newInstance(subType: SubType): SubscriptionStatusDialog {
            val result = SubscriptionStatusDialog()
            val args = Bundle()
            args.putInt("SubType", subType.ordinal)
            result.arguments = args
            return result
        }
    }
}
