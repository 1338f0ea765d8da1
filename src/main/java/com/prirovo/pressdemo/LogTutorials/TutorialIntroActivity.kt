/*
 * Shows one tutorial step at a time, where each step is a TutorialScreenType value picked from the
 * launching intent's string extra. updateView draws that step into a fixed layout of title,
 * heading, body, image, bottom note and an extra frame: it first hides the shared views and
 * empties the frame, then the step's branch shows only what it needs. updateView runs on every
 * resume and whenever changeScreen moves to a different step. The next button, back key and skip
 * link drive the flow: a few steps hand off to a sibling step inside this activity, and the rest
 * write progress counters to the default shared preferences and start MainActivity. Back on an
 * entry step records where the tutorial was left and opens a skip dialog instead of closing.
 */
package com.prirovo.pressdemo.LogTutorials

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import app.database.PoopRepository
import app.database.SleepScoreTable
import app.database.SymptomLogDao
import app.dialogs.SkipTutorialDialog
import app.fragments.ResourceMappings

class TutorialIntroActivity : AppCompatActivity() {
    /**
     * onCreate matches these names exactly through TutorialScreenType.valueOf, so renaming a value
     * breaks any intent that still sends the old name. updateView and onNextClicked each have a
     * branch for all 17 values, so a new value needs a branch in both.
     */
    enum class TutorialScreenType {
        BreathLogIntro,
        MealLogIntro,
        SymptomLogIntro,
        Day1Complete,
        BaselineDay2Intro,
        SleepLogIntro,
        SleepLogPart2,
        PhotoLoggingIntro,
        PhotoLoggingTryNow,
        StressLogIntro,
        Day2Complete,
        BaselineDay3Intro,
        EditMealsIntro,
        PoopLogIntro,
        PoopLogScale,
        Day3Complete,
        FoodSectionIntro,
    }

    /**
     * Step shown when the intent has no screen-type extra; after onCreate it changes only through
     * changeScreen, which also redraws.
     */
    private var screenType: TutorialScreenType = TutorialScreenType.BreathLogIntro
    private lateinit var tutorialHeadingTextView: TextView
    private lateinit var tutorialBodyTextView: TextView
    private lateinit var tutorialBottomTextView: TextView
    private lateinit var tutorialImageView: ImageView
    private lateinit var tutorialTitleTextView: TextView
    private lateinit var nextBtn: Button
    private lateinit var skipTutorial: TextView
    /**
     * Holder for layouts that a step inflates, such as the daily-goals list or the stool scale;
     * updateView empties and hides it before each step adds its own.
     */
    private lateinit var additionalView: FrameLayout
    private var standalonePlanScreen = false
    /**
     * Only setHeadingText, setBodyText and a few step branches change this, and updateView does
     * not reset it, so a step that passes null for both heading and body keeps the previous step's
     * container visibility.
     */
    private lateinit var tutorialInfoContainer: ConstraintLayout

    /**
     * Default shared preferences, assigned in onCreate; onResume runs after onCreate, so every
     * read in updateView sees it set.
     */
    private lateinit var prefs: SharedPreferences

    companion object

    /**
     * Built when the activity is constructed, before any view exists; it reads screenType only at
     * click time, so one listener serves every step.
     */
    private val nextClickListener = View.OnClickListener { onNextClicked(it) }

    /**
     * Null hides the button. updateView never resets this button, so a step that does not call
     * this keeps the previous step's label and visibility, as MealLogIntro does.
     */
    private fun setNextButtonText(text: String?) {
        if (text == null) nextBtn.visibility = View.GONE
        else {
            nextBtn.text = text
            nextBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Besides showing the body, this forces the info container visible. The text goes through
     * String.format with no arguments, so a "%%" in a resource shows as a single "%".
     */
    private fun setBodyText(text: String?) {
        if (text == null) tutorialBodyTextView.visibility = View.GONE
        else {
            tutorialInfoContainer.visibility = View.VISIBLE
            tutorialBodyTextView.text = String.format(text)
            tutorialBodyTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Also forces the info container visible, so a step that wants the container hidden must hide
     * it after calling these setters, as Day1Complete does.
     */
    private fun setHeadingText(text: String?) {
        if (text == null) tutorialHeadingTextView.visibility = View.GONE
        else {
            tutorialInfoContainer.visibility = View.VISIBLE
            tutorialHeadingTextView.text = text
            tutorialHeadingTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Every image set here is tinted with the primary colour; drawables placed inside inflated
     * layouts are not touched by this tint.
     */
    private fun setImageResource(imageRes: Int?) {
        if (imageRes == null) tutorialImageView.visibility = View.GONE
        else {
            tutorialImageView.setImageDrawable(resources.getDrawable(imageRes, null))
            tutorialImageView.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.primaryColor, null))
            tutorialImageView.visibility = View.VISIBLE
        }
    }

    /**
     * Unlike the heading and body setters, this leaves the info container's visibility alone.
     */
    private fun setTitleText(text: String?) {
        if (text == null) tutorialTitleTextView.visibility = View.GONE
        else {
            tutorialTitleTextView.text = text
            tutorialTitleTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the whole screen for the current screenType. It is called from onResume and
     * changeScreen, so returning to the activity redraws the same step from scratch.
     */
    private fun updateView() {
        Log.d("TutorialIntroActivity", "updateView to $screenType")
        // Removes every fragment the manager holds. commit only schedules the transaction, so the
        // removal takes effect after this method returns, not before the views below are set.
        val fm = this.supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        for (fragment in fm.fragments) { //remove any existing fragments
            fragmentTransaction.remove(fragment)
        }
        fragmentTransaction.commit()

        // Resets only these views. The info container, the next button, the skip link and
        // additionalView's layout margins carry over from the previous step.
        tutorialTitleTextView.visibility = View.GONE
        tutorialHeadingTextView.visibility = View.GONE
        tutorialBodyTextView.visibility = View.GONE
        tutorialBottomTextView.visibility = View.GONE
        tutorialImageView.visibility = View.GONE
        additionalView.removeAllViews()
        additionalView.visibility = View.GONE

        when (screenType) {
            TutorialScreenType.MealLogIntro -> {
                setTitleText("Meal Logging Tutorial")
                setHeadingText(resources.getString(R.string.log_meal_screen2_subtitle))
                setBodyText(resources.getString(R.string.log_meal_screen2_txt))
                setImageResource(R.drawable.ic_meal)
            }
            TutorialScreenType.BreathLogIntro -> {
                setTitleText("Breath Logging Tutorial")
                setHeadingText(resources.getString(R.string.breath_log_screen1_subtitle))
                setBodyText(resources.getString(R.string.breath_log_screen1_text))
                setNextButtonText("Next")
            }
            TutorialScreenType.SymptomLogIntro -> {
                setTitleText("Symptom Logging Tutorial")
                setHeadingText(null)
                setBodyText(resources.getString(R.string.log_symptom_6wp_text))
                setImageResource(R.drawable.ic_symptom_goal)
                setNextButtonText("Let's Go")
            }
            TutorialScreenType.Day1Complete -> {
                setTitleText(resources.getString(R.string.summary_day_1_title))
                setHeadingText(null)
                setBodyText(null)
                setImageResource(R.drawable.ic_celebrate)
                setNextButtonText("Next")

                // Comes after the setters because a non-null heading or body would switch the
                // container back on.
                tutorialInfoContainer.visibility = View.GONE
                val additionalInfoView = layoutInflater.inflate(R.layout.view_daily_goals, null)
                val titleTV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_title)
                titleTV.text = resources.getString(R.string.summary_day_1_subtitle)
                val info1TV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body1)
                info1TV.text = resources.getString(R.string.summary_day_1_point_1)
                val info1img = additionalInfoView.findViewById<ImageView>(R.id.tutorial_image1)
                info1img.setImageDrawable(resources.getDrawable(R.drawable.ic_complete_tick))
                val info2TV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body2)
                info2TV.text = resources.getString(R.string.summary_day_1_point_2)
                val info2img = additionalInfoView.findViewById<ImageView>(R.id.tutorial_image2)
                info2img.setImageDrawable(resources.getDrawable(R.drawable.ic_complete_tick))
                val info3TV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body3)
                info3TV.text = resources.getString(R.string.summary_day_1_point_3)
                val info3img = additionalInfoView.findViewById<ImageView>(R.id.tutorial_image3)
                info3img.setImageDrawable(resources.getDrawable(R.drawable.ic_complete_tick))

                additionalView.addView(additionalInfoView)
                additionalView.visibility = View.VISIBLE

                // Falls back to "9:00am" for the time and an empty list of meals when the keys are
                // missing. An empty list fails the Breakfast check, so the bottom note stays
                // hidden.
                val breakfastTime = prefs.getString("breakfast reminder time for 6wp", "9:00am")
                val selectedMeals: String = prefs.getString("Meals user has chosen", "")!!

                // Plain substring test on the stored string, so "Breakfast" anywhere in it counts.
                if (selectedMeals.contains("Breakfast")) {
                    tutorialBottomTextView.visibility = View.VISIBLE
                    val ssb = SpannableStringBuilder(
                        (resources.getString(
                            R.string.summary_day_1_txt,
                            breakfastTime
                        ))
                    )
                    // The colour, bold and underline spans all run from the first place the time
                    // appears to the end of the text. For example, if the text were "Reminder at
                    // 9:00am", the spans would start at index 12 and end at 18.
                    val textString = ssb.toString()
                    val startIndex = textString.indexOf(breakfastTime!!)
                    ssb.setSpan(
                        ForegroundColorSpan(
                            resources.getColor(
                                R.color.textColorOnTertiary1
                            )
                        ), startIndex, ssb.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    ssb.setSpan(
                        StyleSpan(Typeface.BOLD),
                        startIndex,
                        ssb.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    ssb.setSpan(UnderlineSpan(), startIndex, ssb.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                    tutorialBottomTextView.text = ssb
                    // Tapping the styled note leaves the tutorial through openMainForFragment,
                    // rather than the next button's path.
                    tutorialBottomTextView.setOnClickListener { openMainForFragment(it) }
                } else {
                    tutorialBottomTextView.visibility = View.GONE
                }
            }

            TutorialScreenType.BaselineDay2Intro -> {
                setTitleText("Welcome to Day 2 of Baseline")
                setHeadingText(null)
                setBodyText(null)
                setNextButtonText("Let's Go")

                tutorialInfoContainer.visibility = View.GONE
                val additionalInfoView = layoutInflater.inflate(R.layout.view_daily_goals, null)
                additionalView.addView(additionalInfoView)
                additionalView.visibility = View.VISIBLE
            }
            TutorialScreenType.SleepLogIntro -> {
                setTitleText("Sleep Logging Tutorial")
                setHeadingText("Why log sleep?")
                setBodyText(resources.getString(R.string.log_sleep_6wp_screen2_body))
                setImageResource(R.drawable.ic_sleep)
                setNextButtonText("Let's Do This")

                // The skip link is shown when the count returned for the current user id is above
                // zero. Nothing in updateView hides it again.
                if (SleepScoreTable().countScores(AppSettings.getUserId()) > 0) {
                    skipTutorial.visibility = View.VISIBLE
                }
            }
            TutorialScreenType.SleepLogPart2 -> {
                var titleStringId = R.string.log_sleep_6wp_part2_txt1
                // Uses the alternate title when the DISABLED flag is true or the user already has
                // sleep scores; otherwise it keeps the default title.
                if (prefs.getBoolean(ResourceMappings.DISABLED.toString(), false) || SleepScoreTable().countScores(AppSettings.getUserId()) > 0) {
                    titleStringId = R.string.log_sleep_6wp_part2_txt1a
                }
                setTitleText(resources.getString(titleStringId))
                setHeadingText(null)
                setBodyText(resources.getString(R.string.log_sleep_6wp_part2_txt2))
                setImageResource(R.drawable.ic_sleep)
                setNextButtonText("Next")
            }
            TutorialScreenType.PhotoLoggingIntro -> {
                setTitleText("Photo Logging Tutorial")
                setHeadingText(null)
                setBodyText(resources.getString(R.string.meal_log_photo_6wp_screen1_txt1))
                setImageResource(R.drawable.ic_photo_camera)
                setNextButtonText("Next")
            }
            TutorialScreenType.PhotoLoggingTryNow -> {
                setTitleText("Photo Logging Tutorial")
                setHeadingText(null)
                setBodyText(resources.getString(R.string.meal_log_photo_6wp_screen2_txt1))
                setImageResource(R.drawable.ic_photo_camera)
                setNextButtonText("Try Now")
            }
            TutorialScreenType.StressLogIntro -> {
                setTitleText("Stress Logging Tutorial")
                setHeadingText(null)
                setBodyText(resources.getString(R.string.log_stress_6wp_screen1_body))
                setImageResource(R.drawable.ic_da_stress)
                setNextButtonText("Next")

                // Here the skip link depends on whether the poop repository returns any entries
                // for this user.
                val poopLoggingRepository = PoopRepository()
                val poopList = poopLoggingRepository.getScoresByUser(AppSettings.getUserId())
                if (poopList.size > 0) {
                    skipTutorial.visibility = View.VISIBLE
                }
            }
            TutorialScreenType.Day2Complete -> {
                setTitleText("Congrats on completing Day 2 tutorials!")
                setHeadingText(null)
                setBodyText(null)
                setImageResource(R.drawable.ic_celebrate)
                setBottomText(null)
                setNextButtonText("Done")

                // This branch does not change the info container, so it keeps whatever visibility
                // the previous step left.
                val additionalInfoView = layoutInflater.inflate(R.layout.view_daily_goals, null)
                val titleTV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_title)
                titleTV.text = "Here’s what you’ve achieved so far:"
                val info1TV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body1)
                info1TV.text = "Rated last night’s sleep"
                val info1img = additionalInfoView.findViewById<ImageView>(R.id.tutorial_image1)
                info1img.setImageDrawable(resources.getDrawable(R.drawable.ic_complete_tick))
                val info2TV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body2)
                info2TV.text = "Logged a meal using a photo"
                val info2img = additionalInfoView.findViewById<ImageView>(R.id.tutorial_image2)
                info2img.setImageDrawable(resources.getDrawable(R.drawable.ic_complete_tick))
                val info3tv = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body3)
                info3tv.text = "Rated today’s stress levels"
                val info3img = additionalInfoView.findViewById<ImageView>(R.id.tutorial_image3)
                info3img.setImageDrawable(resources.getDrawable(R.drawable.ic_complete_tick))
                additionalView.addView(additionalInfoView)
                additionalView.visibility = View.VISIBLE
            }
            TutorialScreenType.BaselineDay3Intro -> {
                setTitleText("Welcome to Day 3 of Baseline")
                setHeadingText(null)
                setBodyText(null)
                setNextButtonText("Let's Go")

                // INVISIBLE still reserves the container's space in the layout, unlike the GONE
                // used on the day 1 and day 2 intro steps.
                tutorialInfoContainer.visibility = View.INVISIBLE
                val additionalInfoView = layoutInflater.inflate(R.layout.view_daily_goals, null)
                val titleTV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_title)
                titleTV.text = "Nice job yesterday. You were great! " +
                        "\n" +
                        "Today we will learn about:"
                val info1TV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body1)
                info1TV.text = "Faster meal logging"
                val info2TV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body2)
                info2TV.text = "Poop logging"

                val info1img = additionalInfoView.findViewById<ImageView>(R.id.tutorial_image1)
                info1img.setImageDrawable(resources.getDrawable(R.drawable.ic_complete_tick))
                val info2img = additionalInfoView.findViewById<ImageView>(R.id.tutorial_image2)
                info2img.setImageDrawable(resources.getDrawable(R.drawable.ic_complete_tick))
                // Tints the first two ticks with the resultLow colour; the third row is hidden
                // just below.
                info1img.setColorFilter(resources.getColor(R.color.resultLow, null))
                info2img.setColorFilter(resources.getColor(R.color.resultLow, null))
                additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body3).visibility = View.GONE
                additionalInfoView.findViewById<ImageView>(R.id.tutorial_image3).visibility = View.GONE

                additionalView.addView(additionalInfoView)
                additionalView.visibility = View.VISIBLE
                // Sets the frame's top margin to zero on the shared view. updateView never
                // restores it, so later steps shown in this activity keep the zero margin.
                val lp = additionalView.layoutParams as ViewGroup.MarginLayoutParams
                lp.topMargin = 0
                additionalView.layoutParams = lp
            }
            TutorialScreenType.Day3Complete -> {
                setTitleText("Congrats on completing Day 3 tutorials!")
                setHeadingText(null)
                setBodyText(null)
                setImageResource(R.drawable.ic_celebrate)
                setBottomText(null)
                setNextButtonText("Next")

                // INVISIBLE keeps the container's space while it stays hidden; only the first two
                // goal rows are used.
                tutorialInfoContainer.visibility = View.INVISIBLE
                val additionalInfoView = layoutInflater.inflate(R.layout.view_daily_goals, null)
                val titleTV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_title)
                titleTV.text = "Here’s what we covered today:"
                val info1TV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body1)
                info1TV.text = "Logging using suggested meals and ingredients"
                val info1img = additionalInfoView.findViewById<ImageView>(R.id.tutorial_image1)
                info1img.setImageDrawable(resources.getDrawable(R.drawable.ic_complete_tick))
                val info2TV = additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body2)
                info2TV.text = "All about Poop logging and the Bristol  Stool Scale"
                val info2img = additionalInfoView.findViewById<ImageView>(R.id.tutorial_image2)
                info2img.setImageDrawable(resources.getDrawable(R.drawable.ic_complete_tick))
                additionalInfoView.findViewById<TextView>(R.id.tutorial_info_body3).visibility =
                    View.GONE
                additionalInfoView.findViewById<ImageView>(R.id.tutorial_image3).visibility =
                    View.GONE

                additionalView.addView(additionalInfoView)
                additionalView.visibility = View.VISIBLE
            }
            TutorialScreenType.EditMealsIntro -> {
                setTitleText("Edit Meals Tutorial")
                setHeadingText("How to edit your meals")
                setBodyText(resources.getString(R.string.suggested_meal_log_6wp_screen2_body))
                setImageResource(R.drawable.ic_meal)
                setNextButtonText("Next")
            }
            TutorialScreenType.PoopLogIntro -> {
                setTitleText("Poop Logging Tutorial")
                setHeadingText("A familiar place")
                setBodyText(resources.getString(R.string.log_poop_6wp_screen1_body))
                setImageResource(R.drawable.ic_poop)
                setNextButtonText("Next")

                // The skip link appears when the symptom log count for this user is above zero.
                val symptoms = SymptomLogDao()
                if (symptoms.countEntriesForUser(AppSettings.getUserId()) > 0) {
                    skipTutorial.visibility = View.VISIBLE
                }
            }
            TutorialScreenType.PoopLogScale -> {
                setTitleText("Poop Logging Tutorial")
                setHeadingText("There's a scale")
                setBodyText(resources.getString(R.string.log_poop_6wp_screen2_body))
                setImageResource(R.drawable.ic_poop)
                setNextButtonText("Next")

                // The stool-scale layout is added under the standard text and image. It is removed
                // at the next updateView, for example when back returns to PoopLogIntro.
                val additionalInfoView = layoutInflater.inflate(R.layout.view_stool_scale, null)
                additionalView.addView(additionalInfoView)
                additionalView.visibility = View.VISIBLE
            }
            TutorialScreenType.FoodSectionIntro -> {
                setTitleText("Food Section Tutorial")
                setHeadingText(null)
                setBodyText(resources.getString(R.string.reset_week_screen3_txt1))
                setImageResource(R.drawable.ic_menu_foods)
                setNextButtonText("Begin")
            }
        }
    }

    /**
     * Sets the "open requested fragment" preference to 1 before starting MainActivity, then
     * finishes. This is the only exit in this file that closes the tutorial activity itself.
     */
    private fun openMainForFragment(view: View) {
        prefs.edit().putInt("open requested fragment", 1).apply()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish() //close this tutorial screen
    }

    /**
     * Each branch either moves to a sibling step in this activity through changeScreen, or saves
     * progress and starts MainActivity. The MainActivity branches do not finish this activity.
     */
    private fun onNextClicked(view: View) {
        when (screenType) {
            TutorialScreenType.MealLogIntro -> {
                // Each setting gets its own edit and apply, so the values are written as separate
                // asynchronous saves rather than one batch.
                prefs.edit().putInt("6wp walkthrough steps", 1).apply() //step 1 of the walkthrough for meal logging
                prefs.edit().putInt("User progress", 1).apply()

                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            TutorialScreenType.BreathLogIntro -> {
                prefs.edit().putInt("User progress", 3).apply()
                // Besides progress 3, this turns off the device intro tutorial flag. The intent's
                // action is set to "BreathActivity" for MainActivity to read.
                prefs.edit().putBoolean("device intro tutorial", false).apply() //don't show device intro tutorial

                val intent = Intent(this, MainActivity::class.java)
                intent.action = "BreathActivity"
                startActivity(intent)
            }
            TutorialScreenType.SymptomLogIntro -> {
                prefs.edit().putInt("User progress", 2).apply()
                prefs.edit().putInt("6wp walkthrough steps", 1).apply() //step 1 of the walkthrough for symptom logging
                prefs.edit().putInt("Tutorial ended", -1).apply() //user has completed tutorial
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            TutorialScreenType.Day1Complete -> {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            // Day 2 goes through two screens in this activity: the day intro, then the sleep
            // tutorial.
            TutorialScreenType.BaselineDay2Intro -> changeScreen(TutorialScreenType.SleepLogIntro)
            TutorialScreenType.SleepLogIntro -> {
                prefs.edit().putInt("6wp walkthrough steps", 1).apply()
                prefs.edit().putInt("User progress", 4).apply()

                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            TutorialScreenType.SleepLogPart2 -> {
                prefs.edit().putInt("User progress", 5).apply()
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            TutorialScreenType.PhotoLoggingIntro -> changeScreen(TutorialScreenType.PhotoLoggingTryNow)
            TutorialScreenType.PhotoLoggingTryNow -> {
                prefs.edit().putInt("6wp walkthrough steps", 1).apply()
                prefs.edit().putInt("User progress", 6).apply()
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            TutorialScreenType.StressLogIntro -> {
                prefs.edit().putInt("6wp walkthrough steps", 1).apply()
                prefs.edit().putInt("User progress", 8).apply()
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            TutorialScreenType.Day2Complete -> {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            TutorialScreenType.BaselineDay3Intro -> changeScreen(TutorialScreenType.EditMealsIntro)
            TutorialScreenType.Day3Complete -> {
                // Both counters are set to -1 here, while every other branch that saves "6wp
                // walkthrough steps" writes 1.
                prefs.edit().putInt("6wp walkthrough steps", -1).apply()
                prefs.edit().putInt("User progress", -1).apply()

                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            TutorialScreenType.EditMealsIntro -> {
                prefs.edit().putInt("6wp walkthrough steps", 1).apply()
                prefs.edit().putInt("User progress", 9).apply()
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            TutorialScreenType.PoopLogIntro -> changeScreen(TutorialScreenType.PoopLogScale)
            TutorialScreenType.PoopLogScale -> {
                // Marks the tutorial as ended (-1) and sets progress to 10 before leaving.
                // SymptomLogIntro is the only other step that writes this -1.
                prefs.edit().putInt("Tutorial ended", -1).apply() //user has completed tutorial
                prefs.edit().putInt("6wp walkthrough steps", 1).apply()
                prefs.edit().putInt("User progress", 10).apply()
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            TutorialScreenType.FoodSectionIntro -> {
                prefs.edit().putInt("6wp walkthrough steps", 1).apply()
                prefs.edit().putInt("User progress", 11).apply()
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Does nothing when asked for the current step, so repeated taps do not redraw or clear
     * fragments again.
     */
    private fun changeScreen(newScreenType: TutorialScreenType) {
        if (screenType != newScreenType) {
            screenType = newScreenType
            updateView()
        }
    }

    /**
     * The text goes through String.format with no arguments, like the body. Unlike the heading and
     * body setters, this leaves the info container's visibility alone.
     */
    private fun setBottomText(text: String?) {
        if (text == null) tutorialBottomTextView.visibility = View.GONE
        else {
            tutorialBottomTextView.text = String.format(text)
            tutorialBottomTextView.visibility = View.VISIBLE
        }
    }

    /**
     * On entry steps, back saves a "Tutorial ended" code for the step and opens SkipTutorialDialog
     * without calling super, so the activity stays open. On the second screen of a pair, back
     * returns to the first. Any other step falls through to the normal back handling.
     */
    override fun onBackPressed() {
        when (screenType) {
            TutorialScreenType.BreathLogIntro -> {
                prefs.edit().putInt("Tutorial ended", 1).apply()
                AppUtils.showDialog(this, SkipTutorialDialog())
            }
            TutorialScreenType.SymptomLogIntro -> {
                prefs.edit().putInt("Tutorial ended", 2).apply()
                // Besides the end code, these entry steps also set the DISABLED flag to false,
                // which is one of the two conditions SleepLogPart2 checks for its alternate title.
                prefs.edit().putBoolean(ResourceMappings.DISABLED.toString(), false).apply()
                AppUtils.showDialog(this, SkipTutorialDialog())
            }
            TutorialScreenType.SleepLogIntro -> {
                prefs.edit().putInt("Tutorial ended", 4).apply()
                prefs.edit().putBoolean(ResourceMappings.DISABLED.toString(), false).apply()
                AppUtils.showDialog(this, SkipTutorialDialog())
            }
            TutorialScreenType.PhotoLoggingIntro -> {
                prefs.edit().putInt("Tutorial ended", 6).apply()
                prefs.edit().putBoolean(ResourceMappings.DISABLED.toString(), false).apply()
                AppUtils.showDialog(this, SkipTutorialDialog())
            }
            // Second screens of a pair step back inside this activity instead of leaving it.
            TutorialScreenType.PhotoLoggingTryNow -> changeScreen(TutorialScreenType.PhotoLoggingIntro)
            TutorialScreenType.StressLogIntro -> {
                prefs.edit().putInt("Tutorial ended", 8).apply()
                prefs.edit().putBoolean(ResourceMappings.DISABLED.toString(), false).apply()
                AppUtils.showDialog(this, SkipTutorialDialog())
            }
            TutorialScreenType.EditMealsIntro -> {
                prefs.edit().putInt("Tutorial ended", 9).apply()
                AppUtils.showDialog(this, SkipTutorialDialog())
            }
            TutorialScreenType.PoopLogIntro -> {
                prefs.edit().putInt("Tutorial ended", 10).apply()
                AppUtils.showDialog(this, SkipTutorialDialog())
            }
            TutorialScreenType.PoopLogScale -> changeScreen(TutorialScreenType.PoopLogIntro)
            else -> super.onBackPressed()
        }
    }

    /**
     * Reads the starting step and options from the intent, binds the views and wires the
     * listeners. Drawing is left to onResume, which always runs after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial_intro)
        if (intent.hasExtra("ARG_TUTORIAL_SCREEN_TYPE")) {
            val screenTypeString = intent.getStringExtra("ARG_TUTORIAL_SCREEN_TYPE")
            // valueOf needs an exact constant name and throws IllegalArgumentException for
            // anything else. A missing or null extra keeps the BreathLogIntro default.
            if (screenTypeString != null) screenType = TutorialScreenType.valueOf(screenTypeString)
        }

        if (intent.hasExtra("ARG_PLAN_SCREEN_STANDALONE")) {
            standalonePlanScreen = intent.getBooleanExtra("ARG_PLAN_SCREEN_STANDALONE", false)
        }

        tutorialTitleTextView = findViewById(R.id.tutorial_heading)
        tutorialHeadingTextView = findViewById(R.id.tutorial_info_title)
        tutorialBodyTextView =
            findViewById(R.id.tutorial_info_body)
        tutorialBottomTextView = findViewById(R.id.bottom_note)
        tutorialImageView = findViewById(R.id.tutorial_image)
        additionalView = findViewById(R.id.additional_view)
        tutorialInfoContainer = findViewById(R.id.tutorial_info_container)
        nextBtn = findViewById(R.id.btn_next)
        skipTutorial = findViewById(R.id.skip_tutorial_button)
        // Only updateView can make the skip link visible, and only on the sleep, stress and poop
        // intro steps. It is hidden again only here.
        skipTutorial.visibility = View.GONE //default to hidden

        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        nextBtn.setOnClickListener(nextClickListener)
        skipTutorial.setOnClickListener { onSkipClicked(it) }
    }

    /**
     * Redraws the current step every time the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        updateView()
    }

    /**
     * The skip link reuses the back handling, so it saves the same end code and opens the same
     * dialog. After a step change it also steps back, for example from PoopLogScale to
     * PoopLogIntro.
     */
    private fun onSkipClicked(view: View) {
        onBackPressed()
    }
}
