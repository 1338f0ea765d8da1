/*
 * Runs a sixteen-page onboarding questionnaire in a ViewPager. The current page index lives in
 * default shared preferences under "current page", and every navigation step reads it back from
 * there. The answer button makes the visible fragment (found by its pager tag) describe its
 * answer, maps the page to a question number and stores it through AnswerTable, then advances.
 * Some indices launch LinkingScreenActivity with a screen name instead of moving the pager. After
 * each move, button text, button style and the progress counter are recomputed from the index, and
 * onFragmentResult can swap the pager out for a fragment in another frame.
 */
package com.prirovo.pressdemo

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager

import com.prirovo.pressdemo.DataTypes.Answer

import app.database.AnswerTable
import app.database.SymptomAdapter
import app.fragments.FragmentCallback
import app.fragments.QuestionFragment

/**
 * Implements both fragment callback interfaces so that question fragments can report answers,
 * change the button, ask for the next page or replace the pager with another fragment.
 */
class QuestionnaireActivity : AppCompatActivity(), QuestionFragment.Callback,
    FragmentCallback {
    private var viewPager: ViewPager? = null
    private var progressLayout : RelativeLayout? = null
    private var progressText: TextView? = null
    private var progressBar : ProgressBar? = null
    private var answerButton: Button? = null
    private var backArrow: ImageView? = null

    /**
     * Written only by setNextButtonActive. On every page except 1, the click handler shows the
     * "valid answer" toast when this is true and advances when it is false.
     */
    private var isAnswerValid: Boolean = true
    private var problemFoods : String? = null
    /**
     * Starts as "" and is assigned only when question 12 is saved. The page-10 branch of
     * onNextRequested compares it with "" to choose the linking screen.
     */
    private var reactiveAnswer: String? = ""
    private var justSignedUp: Boolean = false
    private var activity: AppCompatActivity? = null



    /**
     * Question numbers under which answers are stored. Pager positions do not follow this order,
     * so mapPageToQuestion translates between them.
     */
    private val questionOne = 1
    private val questionTwo = 2
    private val questionThree = 3
    private val questionFour = 4
    private val questionFive = 5
    private val questionTen = 10
    private val questionTwelve = 12
    private val questionThirteen = 13
    private val questionFourteen = 14
    private val questionTwentyOne = 21
    private val questionTwentyTwo = 22
    private val questionTwentyThree = 23
    private val questionTwentyFour = 24
    private val questionTwentyFive = 25
    private val questionTwentySix = 26
    private val questionTwentySeven = 27
    private val questionTwentyEight = 28
    private val questionTwentyNine = 29


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this

        // With no extra present, this defaults to true, so the final linking screen then gets
        // "just signed up".
        justSignedUp = intent.getBooleanExtra("just signed up", true)
        problemFoods = intent.getStringExtra("list of problem foods")
        // A "current page" extra overrides the stored page once. It is written to preferences and
        // the extras are cleared, so getCurrentPage falls back to preferences from then on.
        if (intent.hasExtra("current page")){
            saveCurrentPage(intent.getIntExtra("current page",0))
            intent.replaceExtras(Bundle())
        }

        setContentView(R.layout.activity_questionnaire)
        progressLayout = findViewById(R.id.rl_progress)
        progressText = findViewById(R.id.tv_progress)
        progressBar =  findViewById(R.id.progress_bar)
        progressBar?.progressDrawable?.setColorFilter(
            this.resources.getColor(R.color.colorPrimaryNight), PorterDuff.Mode.SRC_IN
        )
        answerButton = findViewById(R.id.btn_answer)
        backArrow = findViewById(R.id.back_arrow)

        val pagerAdapter = QuestionnairePagerAdapter(supportFragmentManager)

        viewPager = findViewById<View>(R.id.viewPager) as ViewPager?
        viewPager?.adapter = pagerAdapter

        // The stored index is 0-based, while updateButtonForPage expects the 1-based page number,
        // hence the + 1.
        viewPager?.currentItem = getCurrentPage()
        // With sixteen pages, a limit of 15 keeps every page instantiated. findFragmentByTag can
        // then reach any position, as getPageAnswer(1) needs.
        viewPager?.offscreenPageLimit = 15
        updateButtonForPage(getCurrentPage() + 1)

        // Consuming every touch disables swiping, so pages change only through the button, the
        // back arrow and code.
        viewPager?.setOnTouchListener { _, _ -> true }

        // The current page's answer is saved before deciding whether to advance, so it is stored
        // even when a toast blocks the move.
        answerButton?.setOnClickListener{
            onAnswered(getCurrentPage())
            if (getCurrentPage() == 1){
                // An answer that is exactly "6, " stops the user with a prompt for the 'Other'
                // motivation. Any other answer on page 1 advances.
                if (getPageAnswer(1) == "6, "){
                    Toast.makeText(applicationContext, "Please enter 'Other' motivation", Toast.LENGTH_LONG).show()
                } else {
                    onNextRequested()
                }

            }
            else if (isAnswerValid) {
                Toast.makeText(applicationContext, "Please enter a valid answer", Toast.LENGTH_LONG).show()
            } else {
                onNextRequested()
            }
        }

        backArrow?.setOnClickListener{
            onBackPressed()
        }

        viewPager?.addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (position == 12) {
                    // FragmentPagerAdapter tags its fragments
                    // "android:switcher:<viewId>:<itemId>", and the item id defaults to the
                    // position. Position 12 maps to question 10.
                    val fragment =  supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position) as QuestionFragment?
                    if (fragment != null) {
                        fragment.applyPreviousAnswers()
                    }
                }
            }

        })

    }


    /**
     * Each fragment gets the 1-based page number position + 1. Position 10 also gets the
     * problem-food list from the intent, which may be null. A null manager throws at construction.
     */
    inner class QuestionnairePagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {
        override fun getItem(position: Int): Fragment {
            return if (position == 10){
                QuestionFragment.newInstanceWithTest(position + 1, problemFoods)
            } else {
                QuestionFragment.newInstance(position + 1)
            }

        }

        override fun getCount(): Int {
            return 16
        }
    }

    /**
     * Re-selecting the stored page here makes the pager show, on return from
     * LinkingScreenActivity, the index that onNextRequested stored before launching it.
     */
    override fun onResume() {
        super.onResume()
        saveCurrentPage(getCurrentPage())
        viewPager!!.currentItem = getCurrentPage()
        updateButtonForPage(getCurrentPage() + 1)
    }

    /**
     * position is the 0-based pager index. For example, position 9 maps to question 12. If no
     * fragment carries that tag, the !! throws a NullPointerException.
     */
    override fun onAnswered(position: Int) {
        val fragment =  supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position) as QuestionFragment?
        val questionNumber = mapPageToQuestion(position)
        saveAnswer(questionNumber, fragment!!.describeAnswer(position))
    }

    /**
     * Only the label changes here. Style and isAnswerValid stay as setNextButtonActive last left
     * them.
     */
    override fun setContinueEnabled(enabled: Boolean) {
        if(enabled) {
            answerButton!!.setText(R.string.button_next)
        } else {
            answerButton!!.setText(R.string.question_food_intolerance_button)
        }
    }

    /**
     * The stored index is advanced first, and the new value chooses the action. For 2, 8, 10, 11
     * and 15 the pager is not moved here; a linking screen starts, and onResume moves the pager
     * when the user comes back. Every other index scrolls at once.
     */
    override fun onNextRequested() {
        saveCurrentPage(getCurrentPage() + 1)
        saveCurrentPage(getCurrentPage())

        when (getCurrentPage()){
            2 -> {
                val intent = Intent(applicationContext, LinkingScreenActivity::class.java)
                intent.putExtra("linking screen to load", "lets start with some basics")
                startActivity(intent)
            }
            8 -> {
                val intent = Intent(applicationContext, LinkingScreenActivity::class.java)
                intent.putExtra("linking screen to load", "understanding your digestion")
                startActivity(intent)
            }
            // Index 15 is the last page, reached after answering index 14. "just logged in" is
            // always added, while "just signed up" depends on the launching intent.
            15 -> {
                val intent = Intent(applicationContext, LinkingScreenActivity::class.java)
                intent.putExtra("linking screen to load", "setup complete")
                if (justSignedUp) {intent.putExtra("just signed up", true)}
                intent.putExtra("just logged in", true)
                startActivity(intent)
            }
            // Reached after answering index 9, which is question 12. A non-empty answer is passed
            // to the reactive screen under the key "12".
            10 -> {
                val intent = Intent(applicationContext, LinkingScreenActivity::class.java)
                if (reactiveAnswer != "") {
                    intent.putExtra("linking screen to load", "reactive screen")
                    intent.putExtra(questionTwelve.toString(), reactiveAnswer)
                } else {
                    intent.putExtra("linking screen to load", "talking about your symptoms")
                    // When there is no question-12 answer, the pager moves forward one more page, so
                    // this path lands one page further on than the reactive path does.
                    saveCurrentPage(getCurrentPage() + 1)
                    saveCurrentPage(getCurrentPage())
                }
                startActivity(intent)
            }
            11 -> {
                val intent = Intent(applicationContext, LinkingScreenActivity::class.java)
                intent.putExtra("linking screen to load", "talking about your symptoms")
                startActivity(intent)
            }
            else -> {
                viewPager!!.setCurrentItem(getCurrentPage(), true)
                updateButtonForPage(getCurrentPage() + 1)
            }
        }

    }
    /**
     * Questions 25 and 21 are split into two stored answers, and question 23 is stored with an
     * item count. Every other question is stored as one row, and the paired or counted questions
     * skip the question-12 and question-10 handling below.
     */
    private fun saveAnswer(questionNumber: Int, answer: String?){
        if (questionNumber == questionTwentyFive) {
            saveAnswerPairB(answer)

        }
        else if (questionNumber == questionTwentyOne) {
                saveAnswerPairX(answer)
        }
        else if (questionNumber == questionTwentyThree) {
                saveListAnswerWithCount(answer)
        }

        else {


        // Each save builds its own AnswerTable, inserts with the flag false, then calls
        // uploadAnswersQuietly.
        val answerTable = AnswerTable()
        answerTable.insertAnswer(Answer(questionNumber, AppSettings.getUserId(), System.currentTimeMillis(), answer),false)
        answerTable.uploadAnswersQuietly()

        // This is the only place reactiveAnswer changes. A later empty answer resets it to "",
        // which routes index 10 to the symptoms screen.
        if (questionNumber == questionTwelve) {
                reactiveAnswer = answer
            }

        if (questionNumber == questionTen){
            // Splitting on commas with surrounding spaces and dropping trailing empties turns
            // "Bloating, Gas, " into ["Bloating", "Gas"]. A null answer throws at the !!.
            val symptomsPageValues = ArrayList(answer!!.split(Regex("\\s*,\\s*")).dropLastWhile { it.isEmpty() })
            val localSymptomsTable = SymptomAdapter(-1)
            localSymptomsTable.syncSymptomLabels(symptomsPageValues)
        }


        }

    }
    /**
     * Takes the 1-based page number and switches on the 0-based index. Index 0 hides the button,
     * index 15 hides both the button and the progress bar, and index 9 shows the food-intolerance
     * label. An index outside 0..15 only updates the progress.
     */
    private fun updateButtonForPage(nextPage: Int){
        updateProgress(nextPage)
        when (nextPage-1){
            1 -> {
                answerButton!!.visibility = View.VISIBLE
                answerButton!!.text = resources.getString(R.string.button_next)
                progressLayout!!.visibility = View.VISIBLE
                setNextButtonActive(true)
            }
            0 -> {
            answerButton!!.visibility = View.GONE
            progressLayout!!.visibility = View.VISIBLE
            }
            2,3,4,5,6,13,14 -> {
                answerButton!!.visibility = View.VISIBLE
                answerButton!!.text = resources.getString(R.string.button_next)
                setNextButtonActive(true)

            }
            7,8,10,11,12 -> {
                answerButton!!.visibility = View.VISIBLE
                answerButton!!.text = resources.getString(R.string.button_next)
                setNextButtonActive(false)

            }
            9 -> {
                answerButton!!.visibility = View.VISIBLE
                setNextButtonActive(false)
                answerButton!!.text = resources.getString(R.string.question_food_intolerance_button)

            }
            15 -> {
                answerButton!!.visibility = View.GONE
                progressLayout!!.visibility = View.GONE
            }

        }
    }

    /**
     * Active gives the bordered background, primary text colour and isAnswerValid = true. Inactive
     * gives the unselected background, white text and false. The click handler then reads the
     * flag.
     */
    fun setNextButtonActive(active: Boolean){
        if (active) {
            answerButton!!.background = resources.getDrawable(R.drawable.inactive_button_selector_border)
            answerButton!!.setTextColor(resources.getColor(R.color.textPrimary))
            isAnswerValid = true

        } else {
            answerButton!!.background = resources.getDrawable(R.drawable.answer_button_unselected)
            answerButton!!.setTextColor(resources.getColor(R.color.white))
            isAnswerValid = false
        }
    }

    /**
     * An intent extra wins while present, but onCreate clears it after copying it to preferences.
     * With neither an extra nor a stored value, the page is 0.
     */
    private fun getCurrentPage(): Int{
        if (intent.hasExtra("current page")){

            return intent.getIntExtra("current page", 0)
        } else{
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            return preferences.getInt("current page", 0)
        }
    }

    // Maps a pager position to the question number its answer is stored under
    private fun mapPageToQuestion(page:Int): Int{
        // Any unlisted position returns 0. For example, page 7 maps to 21, and saveAnswer splits
        // that answer into questions 21 and 22.
        when (page){
            0 -> return questionThirteen
            1 -> return questionTwentySeven
            2 -> return questionThree
            3 -> return questionTwo
            4 -> return questionOne
            5 -> return questionFive
            6 -> return questionFour
            7 -> return questionTwentyOne
            8 -> return questionTwentyThree
            9 -> return questionTwelve
            10 -> return questionTwentyEight
            11 -> return questionTwentyFive
            12 -> return questionTen
            13 -> return questionTwentyFour
            14 -> return questionTwentyNine
            15 -> return questionFourteen
            else -> return 0
        }
    }

    /**
     * On index 0 the default back behaviour runs. On index 15 nothing happens. On any other index
     * the stored page steps back by one and the pager follows with animation.
     */
    override fun onBackPressed() {
        if(getCurrentPage() == 0) {
            super.onBackPressed()
        }
        else if (getCurrentPage() != 15){
            saveCurrentPage(getCurrentPage() - 1)
            saveCurrentPage(getCurrentPage())
            viewPager!!.setCurrentItem(getCurrentPage(), true)
            updateButtonForPage(getCurrentPage() + 1)
        }
    }

    /**
     * apply() writes to disk asynchronously but updates the in-memory preferences at once. Because
     * of that, the getCurrentPage call right after a save already sees the new value.
     */
    private fun saveCurrentPage(currentPage: Int){
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()
        editor.putInt("current page", currentPage)
        editor.apply()
    }

    /**
     * Committing after the activity's state is saved would throw IllegalStateException, so the
     * swap is skipped then. popBackStack with flags 0 pops down to the "root fragment" entry and
     * keeps it. That name is recorded only when addToBackStack is true.
     */
    override fun onFragmentResult(fragmentToDisplay: Fragment, fragmentTag: String, addToBackStack: Boolean) {
        val fm: FragmentManager = supportFragmentManager

        val hasActivitySaved = fm.isStateSaved()

        if (!hasActivitySaved) {
            fm.popBackStack("root fragment", 0)
            val ft: FragmentTransaction = fm.beginTransaction()
            ft.replace(
                R.id.onboarding_6wp_frame,
                fragmentToDisplay,
                fragmentTag
            )
            hideAllViews()
            if (addToBackStack) ft.addToBackStack("root fragment")
            ft.commit()
        }


    }
    /**
     * Within this class, later page changes make the progress layout and button visible again, but
     * the pager itself is never made visible again.
     */
    private fun hideAllViews(){
        viewPager!!.visibility = View.GONE
        progressLayout!!.visibility = View.GONE
        progressText!!.visibility = View.GONE
        progressBar!!.visibility = View.GONE
        answerButton!!.visibility = View.GONE
    }

    /**
     * Takes the 1-based page number and shows a per-section counter. Pages 1–2 count out of 2, 3–8
     * out of 6, 9–11 out of 3 and 12–15 out of 4, and anything above 15 shows the final string at
     * 100. For example, page 10 shows 2 of 3 with progress 2*100/3 = 66 by integer division.
     */
    private fun updateProgress(nextPage: Int) {
        // Assigned in every branch before use, so lateinit never fails here.
        lateinit var progressString: String
        when {
            nextPage <= 2 -> {
                progressLayout!!.visibility = View.VISIBLE
                progressString = resources.getString(R.string.questionnaire_counter_general, (nextPage).toString(),"2")
                progressBar!!.progress = (nextPage)*100/2
                progressText!!.text = progressString
            }
            nextPage <= 8 -> {
                progressLayout!!.visibility = View.VISIBLE
                progressString = resources.getString(R.string.questionnaire_counter_general, (nextPage-2).toString(),"6")
                progressBar!!.progress = (nextPage-2)*100/6
                progressText!!.text = progressString
            }
            nextPage <= 11 -> {
                progressLayout!!.visibility = View.VISIBLE
                progressString = resources.getString(R.string.questionnaire_counter_general, (nextPage-8).toString(),"3")
                progressBar!!.progress = (nextPage-8)*100/3
                progressText!!.text = progressString
            }
            else ->{
                if (nextPage>15){
                    progressLayout!!.visibility = View.VISIBLE
                    progressString = resources.getString(R.string.questionnaire_counter_6wp)
                    progressBar!!.progress = 100
                    progressText!!.text = progressString
                }
                else{
                    progressLayout!!.visibility = View.VISIBLE
                    progressString = resources.getString(R.string.questionnaire_counter_general, (nextPage-11).toString(),"4")
                    progressBar!!.progress = (nextPage-11)*100/4
                    progressText!!.text = progressString
                }

            }
        }
    }

    /**
     * Splits on plain commas without trimming. For example, "3,Yes," gives ["3", "Yes"], stored as
     * questions 21 and 22, while "3, Yes" keeps the leading space on " Yes". The second answer is
     * stamped 1 ms later. Fewer than two items throws IndexOutOfBoundsException.
     */
    private fun saveAnswerPairX(answer: String?) {
        val answerImproved = answer!!.split(Regex(",")).dropLastWhile { it.isEmpty() }
        val answerTable = AnswerTable()
        val time  = System.currentTimeMillis()

        val firstAnswer = Answer(questionTwentyOne, AppSettings.getUserId(), time, answerImproved[0])
        val secondAnswer = Answer(questionTwentyTwo, AppSettings.getUserId(), time + 1, answerImproved[1])
        answerTable.insertAnswer(firstAnswer, false)
        answerTable.insertAnswer(secondAnswer, false)


        answerTable.uploadAnswersQuietly()
    }
    /**
     * Works like saveAnswerPairX, but stores questions 25 and 26.
     */
    private fun saveAnswerPairB(answer: String?) {
        val answerImproved = answer!!.split(Regex(",")).dropLastWhile { it.isEmpty() }
        val answerTable = AnswerTable()
        val time  = System.currentTimeMillis()

        val firstAnswer = Answer(questionTwentyFive, AppSettings.getUserId(), time, answerImproved[0])
        val secondAnswer = Answer(questionTwentySix, AppSettings.getUserId(), time + 1, answerImproved[1])
        answerTable.insertAnswer(firstAnswer, false)
        answerTable.insertAnswer(secondAnswer, false)

        answerTable.uploadAnswersQuietly()
    }

    /**
     * Stores the raw answer under question 23 and its item count under question 15, both with the
     * same timestamp. For example, "Milk, Eggs, " gives the count "2".
     */
    private fun saveListAnswerWithCount(answer: String?) {

        val time  = System.currentTimeMillis()
        val answerTable = AnswerTable()
        answerTable.insertAnswer(Answer(questionTwentyThree, AppSettings.getUserId(), time, answer), false)
        val itemCount =  answer!!.split(Regex("\\s*,\\s*")).dropLastWhile { it.isEmpty() }.size.toString()
        answerTable.insertAnswer(Answer(15, AppSettings.getUserId(), time, itemCount), false)

        answerTable.uploadAnswersQuietly()
    }
    /**
     * pageNumber is a 0-based pager position. A missing fragment throws at the !!.
     */
    private fun getPageAnswer(pageNumber: Int): String? {

        val fragment =  supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pageNumber) as QuestionFragment?
        return fragment!!.describeAnswer(pageNumber)
    }
}
