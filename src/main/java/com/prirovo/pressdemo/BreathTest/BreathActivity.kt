/*
 * Runs one breath test screen: it follows the connected device's state, polls its sensor while a
 * test is active, collects the readings into a TestData and saves the result when the breath ends.
 * State arrives through stateListener, which records currentState and calls stateUpdated; Gen2
 * devices move through the trigger, breathing and scoring states by themselves, while Gen1 tests
 * find the trigger and the five-second end of breath from the readings in onReadingReceived.
 * finishBreath saves through saveTestData and then opens the practice, challenge or explanation
 * screen, and onChallengeBreathCompleted handles challenge progress and result charts. testData,
 * timer and lastReadingTime are shared by the timer task, the listener and the lifecycle methods;
 * onResume re-registers the listener and re-reads the state, and onPause removes it.
 * AbcCorrectionTask posts a baseline reading to a server script and stores the returned correction
 * values in default shared preferences.
 */
package com.prirovo.pressdemo.BreathTest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler
import com.prirovo.pressdemo.BreathArcsView
import com.prirovo.pressdemo.BreathExplanationActivity
import com.prirovo.pressdemo.DataTypes.Challenge
import com.prirovo.pressdemo.DataTypes.JsonResponses
import com.prirovo.pressdemo.DataTypes.Test
import com.prirovo.pressdemo.LinkingScreenActivity
import com.prirovo.pressdemo.LogBreath6WPExplanationActivity
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.ProgramOverview.ProgramFrameActivity
import com.prirovo.pressdemo.R
import com.google.gson.Gson
import com.google.gson.JsonParseException
import app.fragments.ActivityNavigator
import app.fragments.PeriodChangeListener
import app.fragments.SugarChartFragment
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.stream.Collectors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.charts.AnalyticsLogger
import app.charts.PlanManager
import app.ble.ConnectedDevice
import app.firmware.FirmwareUpdate
import app.database.BreathLogRepo
import app.database.ChallengeAssistantAdapter
import app.database.DeviceTable
import app.database.NotificationAdapter
import app.database.ReadingStore
import app.dialogs.CancelledBreathTestDialog
import app.dialogs.CondensationWarningDialog
import app.dialogs.ExhalationEndDialog
import app.dialogs.ExhalationGuideDialog
import app.dialogs.IncorrectCalibrationDialog
import app.download.Session
import app.challenge.ChallengeHelper
import evaluation.BreathResult

/**
 * BreathArcsView.Listener supplies onBreathEnd; the other interfaces let fragments and adapters
 * ask this activity to swap fragments, open or remove the chart, dismiss dialogs or go back to the
 * main screen.
 */
class BreathActivity : AppCompatActivity(), BreathArcsView.Listener, ChallengeAssistantAdapter.OnChallengeUpdatedListener, ActivityNavigator, PeriodChangeListener {

    // Defaults
    private var userId = AppSettings.getUserId()
    // Private, so no getter clashes with Context.getDeviceId() (API 34).
    private var deviceId = AppSettings.getDeviceId()
    /**
     * Compared with a fixed organization name; when it matches, checkCondensation does nothing.
     */
    private var isPartnerOrganization = AppSettings.getOrganizationName() == "Northgate Health"
    private var isAdmin = AppSettings.isAdmin()

    private val maxReadingValue = 65535.0f

    // logger
    var connectStartMs = 0L
        private set

    // test
    var didWarmUp: Boolean = false
    /**
     * Raised by one for each retry chosen in showRetryDialog, and reported only in the
     * cancelled-test analytics event in onDestroy.
     */
    var breathTestFailedCount: Int = 0
    /**
     * Becomes true only after saveTestData succeeds in finishBreath; onDestroy logs a cancelled
     * test while it is false, and the Gen2 score fallback also checks it.
     */
    var testCompleted: Boolean = false
        private set
    /**
     * Set true on the first non-null device update and not reset anywhere in this class; used only
     * for the onDestroy analytics.
     */
    var bluetoothConnected: Boolean = false

    // Gen2 device
    var isGen2Device = false
        private set


    // Fragments
    var breathTestFragment: BreathTestFragment? = null
        private set
    var gen2PracticeFragment: Gen2PracticeOverlayFragment? = null
        private set
    private var sugarChartFragment: SugarChartFragment? = null


    /**
     * Makes the condensation check run once per activity; both startCondensationCheck and the Gen1
     * read-type-3 path in onReadingReceived set it.
     */
    private var warmupStarted = false
    private var firmwareCheckDone = false
    /**
     * Elapsed-realtime mark taken when a Gen1 trigger is detected; while non-null, each reading
     * checks the five-second end of breath, and null means no timeout is running.
     */
    private var lastReadingTime: Long? = null
    /**
     * True while a Gen2 device waits for the user to blow, so a Cancelled state can still save a
     * cancelled, untriggered test.
     */
    var breathPromptActive = false

    var testData: TestData? = null
    var test: Test? = null

    /**
     * Last state and warm-up step seen; the listener compares against them so that only real
     * changes reach stateUpdated.
     */
    var currentState: ConnectedDevice.DeviceState? = null
    var currentDeviceValue: Int? = null

    /**
     * The java.util.Timer runs its task on its own background thread, not on the main thread.
     */
    var timer: java.util.Timer? = null
        private set
    /**
     * -1 means not measured yet, 0 means the device was already connected in onCreate, any other
     * value is whole seconds from connectStartMs to the first device update.
     */
    var timeToConnect: Long = -1

    // flags
    private var isChallenge = false
    var isPractice = false
        private set

    /**
     * -1 when there is no current challenge; createTestData and estimateScoreThreshold check for
     * it.
     */
    private var challengeCreatedOn: Long = -1

    var breathResult: BreathResult? = null
    /**
     * Gates Gen1 trigger detection; cleared while the cancel or retry dialog is open and set again
     * by the dialog's onFailed callback.
     */
    var retryAllowed = true

    private val logTag = "BreathActivity"

    /**
     * Counts timer ticks; its value modulo the sequence length picks the next read type.
     */
    var tickCounter: Int = 0

    /**
     * Makes checkBaseline run at most once per activity, even when it returns early for a
     * challenge.
     */
    private var baseCheckStarted = false

    /**
     * Set before the firmware read starts so repeated state updates don't start another; reset
     * when the read returns null so the next update tries again.
     */
    var firmwareDialogShown = false

    // flag for asking if back has been pressed once yet
    private var backPressArmed = false

    /**
     * Passed into each new TestData; estimateScoreThreshold may change it for Gen1 devices before
     * the first TestData is built.
     */
    private var scoreThreshold: Float = 0.02F // this is adaptive

    var isENS = false
        private set
    private var isMA2 = false

    /**
     * A null result leaves breathResult alone, so the cached result taken in onCreate stays if the
     * fetch returns nothing.
     */
    private val sessionCallback = object : Session.SessionCallback {
        override fun onResultLoaded(result: BreathResult?) {
            if (result != null) {
                breathResult = result
            }
        }

        override fun onDeviceDeactivated() {
            openMainActivity("Deactivated device identified through feature vals reqeust")
        }
    }

    private val stateListener = object : BluetoothConnectionHandler.BluetoothConnectionListener {
        override fun onDeviceStateUpdated(device: ConnectedDevice?) {
            Log.d(logTag, "deviceStateUpdated ${device?.getState()}")
            // Only real changes are forwarded; a repeated update with the same state and warm-up
            // step skips stateUpdated and the fragments, but the connection bookkeeping below
            // still runs.
            if (currentState != device?.getState() || currentDeviceValue != device?.getWarmUpStep()) {
                currentState = device?.getState()
                currentDeviceValue = device?.getWarmUpStep()
                stateUpdated()
                breathTestFragment?.setDeviceState(device)
                gen2PracticeFragment?.updateDevice(device)
            }

            if (device != null) {
                bluetoothConnected = true
                // Measured once; for example connectStartMs 10 000 and a first update at 13 700
                // give 3700 / 1000 = 3, since Long division drops the fraction.
                if (timeToConnect == -1.toLong()) {
                    timeToConnect = (System.currentTimeMillis() - connectStartMs) / 1000

                    if (AppSettings.isAdmin()) {
                        try {
                            Toast.makeText(
                                this@BreathActivity,
                                "(Admin) Time to connect $timeToConnect",
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (ex: Exception) {
                            Log.d("BreathActivity", ex.toString())
                        }
                    }
                }
            }
            // Remembered for the onDestroy analytics even if the state later changes.
            if (currentState == ConnectedDevice.DeviceState.WarmedUp) {
                didWarmUp = true
            }
        }

        override fun onBatteryLevelUpdated(device: ConnectedDevice?) {
            Log.d(logTag, "batteryLevelUpdated ${device?.getBatteryLevel()}")
            // The battery level is stored only while a test is in progress, because testData is
            // null otherwise.
            if (device?.getBatteryLevel() != null) {
                testData?.setBatteryPercent(device.getBatteryLevel())
            }
        }
    }

    /**
     * Also reached from the Gen2 WaitingForFScore timers; passing false lets a saturated Gen1 test
     * show the retry dialog.
     */
    override fun onBreathEnd() {
        // Fragment calls this function when the end button is pressed
        finishBreath(false)
    }

    /**
     * First press arms exit and shows a toast; a second press within 2000 ms goes back to the main
     * screen and resets both walkthrough progress preferences to -1.
     */
    override fun onBackPressed() {
        if (backPressArmed) {
            returnToMain()
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt("User progress", -1).apply()
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt("6wp walkthrough steps", -1).apply()
        } else {
            backPressArmed = true
            Toast.makeText(this, R.string.toast_back_to_exit, Toast.LENGTH_SHORT).show()
            // Disarms the back press after two seconds, so a slow second press only arms it again.
            Handler().postDelayed({ backPressArmed = false }, 2000);
        }
    }

    /** Loads a fragment into the Activity */
    override fun loadFragment(fragment: Fragment?, tag: String?, cache: Boolean) {
        // Does nothing once state is saved, since committing then would throw. Otherwise pops
        // every entry above the "root fragment" entry, keeping that entry, and replaces the
        // container; with cache the new fragment is pushed under the same name. A null fragment
        // throws at the !! below.
        val fm = supportFragmentManager
        if (!fm.isStateSaved) {
            fm.popBackStack("root fragment", 0)
            val transaction = fm.beginTransaction()
            transaction.replace(R.id.fragment_container, fragment!!, tag)
            if (cache) {
                transaction.addToBackStack("root fragment")
            }
            transaction.commit()
        }
    }

    /** Opens the high baseline screen when the current challenge requires it. */
    private fun redirectIfHighBaseline(): Boolean {
        // Returns true after starting the linking screen and finishing this activity, so a caller
        // must stop its own work when it sees true.
        if (ChallengeHelper.INSTANCE.shouldShowBaselinePrompt()) {
            NotificationAdapter().cancelAllBreathNotifications(this)
            val intent = Intent(this, LinkingScreenActivity::class.java).apply {
                putExtra("linking screen to load", "challenge high baseline reading")
            }
            startActivity(intent)
            finish()
            return true
        }
        return false
    }


    /** Starts the humidity reading used for the condensation check. */
    private fun startCondensationCheck() {
        if (warmupStarted) return

        warmupStarted = true

        // The humidity read type differs between device generations.
        val readType = if (isGen2Device) 8 else 3

        // The callback's map is keyed by read type, so only the humidity entry for this device
        // generation is read; a null map or missing entry skips the check, but warmupStarted stays
        // set.
        BluetoothConnectionHandler
            .readSensorValues(readType, isGen2Device) { readingValue ->
                if (readingValue != null) {
                    val value = readingValue[readType]

                    if (value != null) {
                        val humidity = value

                        Log.d(BluetoothConnectionHandler.TAG, "Condensation check, humidity: $humidity")
                        checkCondensation(humidity)
                    }
                }
            }
    }

    /**
     * Replaces the container without a back-stack entry and keeps the reference so state updates
     * reach the overlay through the listener.
     */
    fun showGen2PracticeFragment() {
        gen2PracticeFragment = Gen2PracticeOverlayFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, gen2PracticeFragment!!)
            .commit()
    }


    fun showBreathTestFragment() {
        breathTestFragment = BreathTestFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, breathTestFragment!!)
            .commit()
    }

    /**
     * Leaves Gen2 practice for a real test; finishBreath then takes the non-practice path.
     */
    fun skipPractice() {
        isPractice = false
        showBreathTestFragment()
    }

    /** Stops polling the device and clears the breath timeout. */
    fun stopReadingTimer() {
        // Can be called repeatedly; with no timer only the fields are cleared, which also ends any
        // Gen1 breath timeout and Gen2 prompt.
        timer?.cancel()
        timer = null
        lastReadingTime = null
        breathPromptActive = false
    }

    /**
     * Starts polling the device for readings every 100 ms.
     */
    fun startReadingTimer() {
        // Each test starts with the first read type of its sequence.
        tickCounter = 0
        timer?.cancel() // Makes sure there is not accidentally 2 timers running.

        timer = Timer()

        // ENS is checked first, so an ENS device uses the deep sequence whatever its generation.
        val readTypeList: List<Int> = when {
            isENS -> BreathSequences.getDeepSequence()
            isGen2Device -> BreathSequences.getStandardSequence()
            else -> BreathSequences.getDefaultSequence()
        }

        // Runs at once and then every 100 ms; with a three-type sequence, ticks 0, 1, 2 and 3 read
        // indexes 0, 1, 2 and 0, so each type is read every 300 ms.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // For example tickCounter 7 with a sequence of 3 gives index 1.
                val readTypeIdx = tickCounter % readTypeList.size
                val readType = readTypeList[readTypeIdx]

                // Read from the device and record the reading in testData.
                BluetoothConnectionHandler.readSensorValues(readType, isGen2Device) { readingValue ->
                    if (readingValue == null) {
                        Log.e(logTag, "Read failed from read type: $readType")
                    } else {
                        onReadingReceived(readType, readingValue)
                        Log.v(logTag, "Read success from read type: $readType")
                    }
                }
                // Advances when the request is sent, not when its answer comes back, so a slow
                // read doesn't hold up the sequence.
                tickCounter = tickCounter + 1
            }
        }, 0, 100)
    }

    /**
     * Null arguments leave the matching flag as it is. buildTestResult gives a triple of test,
     * readings and metadata; nothing is saved and false is returned when it gives null or testData
     * is already null.
     */
    fun saveTestData(retried: Boolean? = null, cancelled: Boolean? = null, triggered: Boolean? = null): Boolean {
        // TestData keeps the test's is_failed, is_cancelled and is_triggered flags in these fields.
        if (retried != null) {
            testData?.setH2Unavailable(retried)
        }
        if (cancelled != null) {
            testData?.setCancelled(cancelled)
        }
        if (triggered != null) {
            testData?.setTriggered(triggered)
        }

        var isSuccess = false

        testData?.buildTestResult()?.let { result ->
            val triple = result

            // Only a test that neither failed nor was cancelled becomes the shown result, so the
            // score screens read a passing test.
            if (triple.first.is_failed == 0 && triple.first.is_cancelled == 0) {
                test = triple.first
            }

            val breathRepo = BreathLogRepo()

            breathRepo.saveTest(triple.first)
            breathRepo.saveMetaData(triple.third)
            // Each trigger is stamped with the test's created time before saving so it links to
            // the saved test; the readings follow, then the repo syncs.
            val triggers = testData!!.getTriggers()
            for (trigger in triggers) {
                trigger.test_created_on = triple.first.test_created_on
                breathRepo.saveTrigger(trigger)
            }
            ReadingStore().saveReadings(triple.second)
            breathRepo.sync()


            // Gen2 success needs a test that did not fail; for Gen1 a retried test also counts, so
            // saveTestData(true) from the retry dialog returns true even when the test failed.
            isSuccess =
                when {
                    isGen2Device -> result.first.is_failed == 0
                    else -> result.first.is_failed == 0 || retried == true
                }
        }
        // Always cleared, so a second call for the same test finds no data and returns false.
        testData = null
        return isSuccess
    }

    /**
     * The order matters: the device is looked up first and the activity closes without one, the
     * device generation is known before a fragment is chosen, and the score threshold is set
     * before any TestData can be built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_breath)

        // Keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // deviceId -1 or no stored device for it closes the activity before any Bluetooth work
        // starts.
        val connectedDevice = DeviceTable().getDevice(deviceId)

        // Close if no current device found
        if (deviceId == -1 || connectedDevice == null) {
            finish()
            return
        }

        connectStartMs = System.currentTimeMillis()

        // If device is already connected, record 0 as the time to connect
        if (BluetoothConnectionHandler.isConnected) {
            // An existing connection records 0, so the listener's first update doesn't measure a
            // time.
            timeToConnect = 0
        }

        // Get challenge information
        isChallenge = ChallengeHelper.INSTANCE.hasChallenge()
        val currentChallenge = ChallengeHelper.INSTANCE.getChallenge()
        challengeCreatedOn = currentChallenge?.challenge_created_on ?: -1

        AnalyticsLogger.logEvent(if (isChallenge) "started_breath_test_challenge" else "started_breath_test")

        // Practice comes only from the launching intent's extra and defaults to false.
        if (intent.getBooleanExtra("is_practice", false)) {
            isPractice = true
        }
        isGen2Device = connectedDevice.isGen2()
        isMA2 = connectedDevice.isMA2()
        isENS = connectedDevice.isENS()

        // Only a Gen2 practice gets the overlay; a Gen1 practice uses the normal test screen plus
        // the exhalation guide dialog.
        if (isGen2Device && isPractice) {
            showGen2PracticeFragment()
        } else {
            showBreathTestFragment() // setup breath test screen.
        }

        if (!isGen2Device && isPractice) {
            AppUtils.showDialog(this, ExhalationGuideDialog())
        }

        // Initialize device
        val deviceHandler = BluetoothConnectionHandler
        deviceHandler.addListener(stateListener)
        // Clears leftover breathing state from the handler; when no state has arrived yet, the
        // stateUpdated call only stops the timer.
        deviceHandler.clearBreathingState()
        stateUpdated()

        estimateScoreThreshold() // estimate scorethreshold for gen1.

        // Log when opened from a notification
        logNotificationOpened()

        // The cached result is used at once and the fetch may replace it later through
        // sessionCallback, so tests built before it returns carry the cached one.
        val session = Session(sessionCallback)
        breathResult = session.getCachedResult()
        session.fetch()

        // Runs last and its result is ignored, so the setup above has already happened when it
        // redirects.
        redirectIfHighBaseline()
    }


    /** Estimates the breath score threshold for Gen1 tests. */
    private fun estimateScoreThreshold() {
        // Gen2 tests keep the default 0.02 threshold.
        if (isGen2Device) return

        val logRepo = BreathLogRepo()
        val now = System.currentTimeMillis()

        // For a challenge with an admin or a set organization, the threshold grows with the last
        // challenge test's score: f_score 50 gives 50 × 0.03 / 100 + 0.02 = 0.035, and 100 gives
        // 0.05.
        if ((isChallenge) && (isAdmin || AppSettings.getOrganizationName() == "Harbor View Hospital")) {
            val challengeTests = logRepo.fetchTests(userId, challengeCreatedOn)
            if (challengeTests.isNotEmpty()) {
                scoreThreshold = challengeTests[challengeTests.size - 1].f_score * 0.03f / 100 + 0.02f
            }
        } else {
            // Outside that case, any test in the last 90 minutes scoring 90 or more raises the
            // threshold to 0.05; otherwise it stays 0.02.
            val fromTime = now - 5400000 // 1h30m in milliseconds
            val recentTests = logRepo.getTestsBetween(userId, fromTime, now)
            if (recentTests.size > 0) {
                val testScores = logRepo.getTestsBetween(userId, fromTime, now)
                        .stream()
                        .map { savedTest -> savedTest.getFScore() }
                        .collect(Collectors.toList())
                // Collections.max needs a non-empty list, which the size check above ensures.
                val maxScore = Collections.max(testScores)
                if (maxScore >= 90f) {
                    scoreThreshold = 0.05f
                }
            }
        }
    }


    fun onReadingReceived(readType: Int, readingValue: Map<Int, Float>) {
        var timeInBreathSec = 0f
        // Seconds since the test was created, for example 2500 ms gives 2.5; readings with no
        // testData use 0 and are dropped by the null-safe calls.
        if (testData != null) {
            // createdOn 1000 ms ago gives 1.0.
            timeInBreathSec = ((System.currentTimeMillis() - testData!!.getTestCreatedOn()) / 1000.0f)
        }

        // A Gen2 read gives several values in one map; each is stored under its own key and spaced
        // 5 ms apart, so three entries at 2.0 s are stored at 2.0, 2.005 and 2.01.
        if (isGen2Device) {
            for (entry in readingValue) {
                // Once the device is scoring, the whole call returns at once, so readings still in
                // the map are dropped as well.
                if (currentState == ConnectedDevice.DeviceState.WaitingForFScore ||
                        currentState == ConnectedDevice.DeviceState.DisplayFScore) {
                    return
                }
                testData?.addReading(entry.key, entry.value, timeInBreathSec)
                timeInBreathSec += 0.005f
                if ((readType == 1 || readType == 11 || readType == 24) &&
                        currentState == ConnectedDevice.DeviceState.Breathing) {
                    // With no testData the trigger check is skipped for this entry and the loop
                    // goes on.
                    testData ?: continue
                    testData!!.checkTrigger(readType)
                }
            }
        } else {
            // Gen1 returns one value per read; the !! expects the map to hold the requested read
            // type.
            testData?.addReading(readType, readingValue[readType]!!, timeInBreathSec)

            // this does two checks, humidity and did the user blow.
            when (readType) {
                // The first type-3 reading runs the condensation check once, unless
                // startCondensationCheck already did it.
                3 -> if (!warmupStarted) {
                    warmupStarted = true
                    val humidity = readingValue[readType]!!
                    checkCondensation(humidity)
                }

                // Trigger detection runs on type-1 readings only while no dialog has turned it off
                // and the device is not already breathing or scoring.
                1 -> if (retryAllowed) {

                    val state = currentState
                    if (state != ConnectedDevice.DeviceState.Breathing &&
                            state != ConnectedDevice.DeviceState.WaitingForFScore) {
                        // A detected trigger moves the device to breathing and starts the
                        // five-second end-of-breath clock.
                        if (testData?.detectTrigger() == true) {
                            BluetoothConnectionHandler.session?.markBreathing()
                            // Set reset the timeout timer
                            lastReadingTime = SystemClock.elapsedRealtime()
                        }
                    }
                 }

                else -> {
                    // do nothing
                }
            }

            // End the breath once 5 seconds have passed since it was detected
            val timeOfLastReading = lastReadingTime

            if (timeOfLastReading != null) {
                // Math.max keeps the gap from going negative. For example a trigger at 20 000 and
                // a reading at 25 100 give 5100 ≥ 5000, so results are computed and polling stops.
                val timeSinceLastReading = Math.max(0, SystemClock.elapsedRealtime() - timeOfLastReading)

                // stopReadingTimer clears lastReadingTime, so this end step runs once per trigger.
                if (timeSinceLastReading >= 5000 && currentState != ConnectedDevice.DeviceState.WaitingForFScore) {
                    testData?.computeResults()
                    stopReadingTimer()

                    BluetoothConnectionHandler.session?.markWaitingForFScore()
                }
            }
        }
    }

    private fun checkFirmware() {
        // Set before the async read, so state updates that arrive meanwhile don't start another
        // check.
        firmwareDialogShown = true

        BluetoothConnectionHandler.readFirmwareRevision { value ->
            if (value != null) {
                if (isGen2Device) {
                    val currentDevice = BluetoothConnectionHandler.session
                    val firmwareVersion = currentDevice?.getFirmwareVersion() ?: -1f

                    // A missing version counts as -1, so it also meets this check and gets the
                    // non-cancelable update dialog, whose button marks an update as required and
                    // returns to the main screen.
                    if (firmwareVersion <= 2.8f) {
                        FirmwareUpdate.setUpdateRequired(true)

                        AlertDialog.Builder(this)
                                .setTitle("Important firmware update needed!")
                                .setMessage("This should not take longer than a minute.")
                                .setPositiveButton("Update") { _, _ ->
                                    AnalyticsLogger.logEvent("pressed_settings_update_device_button")
                                    FirmwareUpdate.setUpdateRequired(true)
                                    returnToMain()
                                }
                                .setCancelable(false)
                                .show()
                    }
                }
                checkFirmwareUpdate()
            } else {
                // A failed read lets the next state update run the firmware check again.
                firmwareDialogShown = false
            }
        }
    }

    /** Reacts to the current state of the device. */
    fun stateUpdated() {
        // A null state stops polling and nothing else runs.
        val deviceState = currentState ?: run {
            stopReadingTimer()
            return
        }

        // The firmware check waits for any state other than Off.
        if (!firmwareDialogShown && deviceState != ConnectedDevice.DeviceState.Off)  {
            checkFirmware()
        }

        if (isGen2Device) {
            when (deviceState) {
                ConnectedDevice.DeviceState.Cancelled -> {
                    if (testData != null) {
                        // A cancelled test is saved if a trigger reading was recorded, or, with no
                        // trigger, only while the prompt was shown; otherwise the data is dropped.
                        if (testData!!.getTriggerReadingId() > -1) {
                            saveTestData(cancelled = true)
                        } else {
                            if (breathPromptActive) {
                                saveTestData(cancelled = true, triggered = false)
                            }
                        }
                    }
                    testData = null // no more test data
                    stopReadingTimer()
                }

                // still warming up
                ConnectedDevice.DeviceState.WarmingUp -> stopReadingTimer()
                // warm up complete
                ConnectedDevice.DeviceState.WarmedUp -> {
                    startCondensationCheck()
                    stopReadingTimer()
                }

                // Each countdown starts a fresh TestData and polling, and the prompt stays off
                // until the device waits for a trigger.
                ConnectedDevice.DeviceState.Countdown -> {
                    testData = createTestData()
                    startReadingTimer()
                    breathPromptActive = false
                }

                // Creates data if the countdown was missed, for example after resuming in this
                // state.
                ConnectedDevice.DeviceState.WaitingForTrigger -> {
                    if (testData == null) {
                        testData = createTestData()
                        startReadingTimer()
                    }

                    breathPromptActive = true

                    // != false also covers null testData; the baseline is then still read but the
                    // null-safe setter ignores it.
                    if (testData?.isBaseReadingsEmpty() != false) {
                        BluetoothConnectionHandler.readBaseline(isENS) { values ->
                            if (values != null) {
                                testData?.setDeviceBaseReadings(values)
                            }
                        }
                    }
                }

                ConnectedDevice.DeviceState.Breathing -> {
                    if (testData == null) {
                        testData = createTestData()
                        startReadingTimer()
                    }

                    // -1 marks the first sensor value as unset, so it is taken once, on the first
                    // breathing update.
                    if (testData?.getInitialReadingA() == -1.0f) {
                        testData?.setInitialReadingA(BluetoothConnectionHandler.session?.getSensorValue()?.toFloat() ?: -1.0f)
                    }

                    // Start data collection
                    BluetoothConnectionHandler.readSensorOnTime { value ->
                        testData?.setSensorOnTime(value ?: -1.0f)
                    }

                    if (testData?.getTriggerReadingId() == -1) {
                        // The trigger is the last reading so far: 40 readings give id 39, and none
                        // gives 0.
                        val startIndex = Math.max(0, testData!!.getReadings().size - 1)
                        testData?.setTriggerReadingId(startIndex)
                    }
                }

                // Wait for the device to send the score.
                ConnectedDevice.DeviceState.WaitingForFScore -> {
                    stopReadingTimer() // stop getting read Signals

                    // Results are computed before the end calls below save the test.
                    testData?.computeResults()

                    // Ends the test after 3 seconds
                    Handler(Looper.getMainLooper()).postDelayed({ onBreathEnd() }, 3000)

                    // Fallback after 4 s: if the 3 s end did not complete the test and testData
                    // still exists, the breath is ended again. A save in the first call clears
                    // testData, so this then does nothing.
                    lifecycleScope.launch {
                        delay(4000)
                        if (!testCompleted && testData != null) {
                            AnalyticsLogger.logEvent("breath_retried_ending")
                            onBreathEnd()
                        }
                    }
                }

                ConnectedDevice.DeviceState.DisplayFScore -> {
                    // do nothing
                }

                // Off and Idle stop polling but keep testData.
                ConnectedDevice.DeviceState.Off,
                ConnectedDevice.DeviceState.Idle -> stopReadingTimer()
            }
        } else {
            when (deviceState) {
                // still warming up
                ConnectedDevice.DeviceState.WarmingUp -> stopReadingTimer()
                // warm up complete
                ConnectedDevice.DeviceState.WarmedUp -> {
                    // Gen1 turns on auto-off when warm, and starts a test unless a timer and data
                    // both exist, so repeated WarmedUp updates don't restart a running test.
                    startCondensationCheck()
                    BluetoothConnectionHandler.setAutoOffG1(true)
                    if (timer == null || testData == null) {
                        testData = createTestData()
                        startReadingTimer()
                    }
                    Log.d(logTag, "Gen 1 device warmed up")
                }

                ConnectedDevice.DeviceState.Breathing -> {
                    if (testData != null) {
                        // The baseline check starts on the first breathing update, since
                        // checkBaseline runs only once.
                        checkBaseline(testData!!)


                        if (testData?.getInitialReadingA() == -1.0f) {
                            testData?.setInitialReadingA(BluetoothConnectionHandler.session?.getSensorValue()?.toFloat()
                                    ?: -1.0f)
                        }
                    } else {
                        Log.e(logTag, "Error: test data is null in breathing state")
                    }

                    // Start data collection
                    BluetoothConnectionHandler.readSensorOnTime { value ->
                        testData?.setSensorOnTime(value ?: -1.0f)
                    }
                }

                // Wait for the device to send the score.
                ConnectedDevice.DeviceState.WaitingForFScore -> {
                    // do nothing
                }

                else -> {
                    // Any other state drops the test and stops polling.
                    testData = null // no more test data
                    stopReadingTimer()
                }
            }
        }
    }

    /** Sends the baseline reading to the server to check whether the device needs a drift correction. */
    private fun checkBaseline(data: TestData) {
        if (!baseCheckStarted) {
            baseCheckStarted = true
            // A challenge skips the check but keeps baseCheckStarted set, so no later call posts.
            if (isChallenge) {
                return
            }
            // Uses the type-1 base reading; with none, nothing is posted, and because the flag
            // stays set no later try is made.
            val baseValue = data.getBaseReading(1)
            if (baseValue != null) {
                val task = AbcCorrectionTask(this, deviceId)
                val map = HashMap<String, String>()
                map["script_name"] = "check_base.php"
                map["user_email"] = AppSettings.getUserEmail()
                map["user_password"] = AppSettings.getUserPassword()
                map["device_id"] = deviceId.toString()
                map["base_value"] = baseValue.toString()
                map["test_created_on"] = data.getTestCreatedOn().toString()
                task.execute(map.toMap())
            }
        }
    }

    private fun checkCondensation(humidity: Float) {
        // Runs only outside challenges and the matching organization, for users with more than
        // three saved tests.
        if (!isChallenge && !isPartnerOrganization && BreathLogRepo().countTests(userId) > 3) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val editor = prefs.edit()

            Log.d(logTag, "Base condensation check: $humidity")

            // Humidity under 90 resets the consecutive high count and clears all three dialog
            // flags.
            if (humidity < 90) {
                editor
                    .putInt("Number of high humidity test", 0)
                    .putBoolean("Should show condensation dialog", false)
                    .putBoolean("Should show stop test dialog", false)
                    .putBoolean("Should show storage dialog", false)
                    .apply()
                return
            }

            // High humidity always shows the prompt and adds one to a count kept in preferences
            // across tests.
            breathTestFragment?.showCondensationPrompt()

            val numHigh = prefs.getInt("Number of high humidity test", 0) + 1
            editor.putInt("Number of high humidity test", numHigh).apply()

            val logRepo = BreathLogRepo()
            val currentTime = System.currentTimeMillis()
            // With no tests in the last 6 hours (21 600 000 ms), the storage dialog flag is set at
            // most once a week: the stored end time starts at -1, so the first high reading always
            // sets it and moves the end time a week ahead.
            val nextShowTime = currentTime + 604800000L // one week

            // user has no successful tests in the past 6 hours
            if (logRepo.getTestsBetween(userId, currentTime - 21600000, currentTime).size == 0) {
                // checks if the storage dialog should be shown or not
                if (currentTime >= prefs.getLong("Storage end time ms", -1)) {

                    // shows the dialog + sets a trigger to show the dialog again
                    editor
                        .putBoolean("Should show storage dialog", true)
                        .putLong("Storage end time ms", nextShowTime)
                        .apply()
                } else {
                    // waits longer before showing dialog again
                    editor.putBoolean("Should show storage dialog", false).apply()
                }

            } else {
                // the user has had successful breath tests in the past 6 hours, warn them
                // that this might be condensation, and should try again

                if (numHigh == 1 && !prefs.getBoolean("Show condensation warning once", false)) {
                    // first time for this device
                    editor.putBoolean("Should show condensation dialog", true).apply()
                    // ensure that it doesn't show for this device again
                    editor.putBoolean("Show condensation warning once", true).apply()
                } else if (numHigh >= 4) {

                    // From the fourth consecutive high reading on, the stop-test warning shows
                    // when there are three or more tests in the last 3 hours (10 800 000 ms);
                    // counts 2 and 3 only show the prompt.
                    val recentTestsWithHH =
                        logRepo.getTestsBetween(userId, currentTime - 10800000, currentTime)

                    if (recentTestsWithHH.size >= 3) {
                        // user has had 3+ tests in the past 3 hours
                        AppUtils.showDialog(
                            this,
                            CondensationWarningDialog.newInstance(
                                CondensationWarningDialog.WarningType.stop
                            )
                        )
                    }
                }
            }
        }
    }

    private fun createTestData(): TestData {
        val device = DeviceTable().getDevice(deviceId)
        var challengeId: Long? = null
        var challengeSessionId: Int? = null

        // The challenge session id is the number of tests already saved for the challenge, so with
        // 2 saved the new test gets 2.
        if (isChallenge && challengeCreatedOn != -1L) {
            challengeId = challengeCreatedOn
            challengeSessionId = BreathLogRepo().fetchTests(userId,
                    challengeCreatedOn, false)
                    .size
        }

        // The device, firmware version, battery level, threshold and cached result are taken when
        // the test is created, not when it is saved.
        return TestData(
            userId,
            device,
            System.currentTimeMillis(),
            challengeId,
            challengeSessionId,
            isPractice,
            isGen2Device,
            isENS,
            BluetoothConnectionHandler.session?.getFirmwareVersion().toString(),
            breathResult,
            scoreThreshold,
            BluetoothConnectionHandler.session?.getBatteryLevel(),
            false
        )
    }

    private fun showChallengeResults(title: String, cacheFrag: Boolean = false) {
        // The chart is added above the current fragment, not in its place, and pushed on the back
        // stack under its own tag.
        sugarChartFragment = SugarChartFragment.newInstance(
            title,
            challengeCreatedOn,
            ChallengeHelper.INSTANCE.getDurationMinutes(),
            !cacheFrag
        )

        // Nothing happens after state is saved, so the chart is not shown in that case.
        supportFragmentManager
            .takeIf { !it.isStateSaved }
            ?.apply {
                popBackStack("root fragment", 0)
                beginTransaction().apply {
                    add(R.id.fragment_container, sugarChartFragment!!, "SugarChartFragment")
                    addToBackStack("SugarChartFragment")
                }.commit()
            }
    }

    override fun openSugarChart(fragment: SugarChartFragment) {
        // Removes any chart already shown so two charts don't stack.
        removeSugarChart()
        sugarChartFragment = fragment

        supportFragmentManager
            .takeIf { !it.isStateSaved }
            ?.apply {
                popBackStack("root fragment", 0)
                beginTransaction().apply {
                    add(R.id.fragment_container, sugarChartFragment!!, "SugarChartFragment")
                    addToBackStack("SugarChartFragment")
                }.commit()
            }
    }

    private fun openDiscoveryChallengeSuccess(challengeId: Long) {
        val intent = Intent(this, ProgramFrameActivity::class.java)
            .apply {
                putExtra("ARG_PLAN_SCREEN_TYPE",
                        ProgramFrameActivity.ProgramScreen.DiscoveryChallengeSuccess.name)
                putExtra("ARG_PLAN_SCREEN_STANDALONE", false)
                putExtra("ARG_CHALLENGE_CREATED_ON", challengeId)
            }
        ContextCompat.startActivity(this, intent, null)
    }

    private fun logNotificationOpened() {
        // Only launches that carry a notification id log the opened event, typed by whether a
        // challenge is active.
        if (intent.hasExtra("notification id")) {
            val bundle = Bundle()
            bundle.putString("type", if (isChallenge) "FODMAP" else "VITALS")
            bundle.putString("title", if (isChallenge) "FODMAP breath reading reminder" else "Breath reading reminder")
            AnalyticsLogger.logEventWithBundle("pressed_notification", bundle)
        }
    }

    /** The FODMAP info dialog's done button closes the dialog. */
    override fun onPeriodChanged() = dismissDialog()

    override fun dismissDialog() {
        // Finds the dialog only if it was shown with the "dialog" tag; with none, nothing happens.
        val existingDialog = supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?
        existingDialog?.dismiss()
    }

    override fun onDestroy() {
        Log.d(logTag, "onDestroy")
        // Stopping the timer first ends polling before the breathing state is cleared.
        stopReadingTimer() // stop timer
        BluetoothConnectionHandler.clearBreathingState()

        // Without a completed test the close counts as a cancelled test, with the connection,
        // warm-up and retry counts.
        if (!testCompleted) {
            val bundle = Bundle()
            bundle.putInt("bluetooth_connected", if (bluetoothConnected) 1 else 0)
            bundle.putInt("did_warm_up", if (didWarmUp) 1 else 0)
            bundle.putInt("breath_test_failed_count", breathTestFailedCount)

            // Time to connect is sent only when measured, so -1 never reaches analytics.
            if (timeToConnect != -1.toLong()) {
                bundle.putLong("time_used_to_connect", timeToConnect)
            }
            AnalyticsLogger.logEventWithBundle("cancelled_breath_test", bundle)
        }

        super.onDestroy()
    }

    override fun returnToMain() = openMainActivity(null)
    fun openMainActivity(action: String?) {
        // A non-null action is set on the intent, where the main screen can read it.
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

            if (action != null) {
                this.action = action
            }
        }

        startActivity(intent)
        finish()
    }

    override fun onPause() {
        // While paused no state updates arrive, so onResume reads the state directly instead.
        BluetoothConnectionHandler.removeListener(stateListener)
        Log.d(logTag, "onPause")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Log.d(logTag, "onResume")
        val deviceHandler = BluetoothConnectionHandler
        deviceHandler.addListener(stateListener)
        // Pulls the current state because updates were missed while paused, then runs stateUpdated
        // on it.
        currentState = deviceHandler.session?.getState()
        currentDeviceValue = deviceHandler.session?.getWarmUpStep()

        stateUpdated()

        breathTestFragment?.updateStateUi()

        // Without a connection a reconnect is tried; the result is only logged.
        if (!deviceHandler.isConnected) {
            val couldConnect = deviceHandler.connectToDevice(true)
            Log.d(logTag, "Device not connected, attempt to connect: $couldConnect")
        }

        deviceHandler.requestSensorState { }
    }

    override fun onStop() {
        super.onStop()

        // Gen1 auto-off is left on only during a challenge when the screen stops.
        if (!isGen2Device) {
            BluetoothConnectionHandler.setAutoOffG1(isChallenge)
        }
    }

    private fun onChallengeBreathCompleted() {
        NotificationAdapter().cancelAllBreathNotifications(this)

        // The count includes the test just saved, so 1 means this was the first challenge result.
        val testsInChallenge = BreathLogRepo().fetchTests(userId,
                challengeCreatedOn, false).size

        val firstResult = testsInChallenge == 1

        // The first result of a challenge may lead to the high baseline screen
        if (firstResult) {
            ChallengeHelper.INSTANCE.updateStartTime()
            if (redirectIfHighBaseline()) return
        }

        // Reached only when no redirect took place, so the high baseline check counts as passed.
        ChallengeHelper.INSTANCE.setPassedHighBaselineCheck(true)

        // Show end dialog for the first result only.
        if (firstResult) {
            AppUtils.showDialog(this, ExhalationEndDialog.newInstance().apply {
                isCancelable = false
            })
        }

        val currentChallenge = ChallengeHelper.INSTANCE.getChallenge()
        // An inulin challenge (food id -7) checks whether the gas has risen yet.
        if (currentChallenge?.food_id == Challenge.INULIN_FOOD_ID) {
            ChallengeHelper.INSTANCE.checkInulinRise()
        }

        // No next warning time means the challenge may be over, so ending it is tried; a time
        // means a reminder and the next breath are scheduled.
        when (val nextChallenge = ChallengeHelper.INSTANCE.getWarningTime()?.toLong()) {
            null -> {
                Log.d(logTag, "No next breath time, try to end.")
                ChallengeHelper.INSTANCE.checkEndOfChallenge(this) { success, challenge ->
                    Log.d(logTag, "Try to end success: $success")
                    // On success the sensor is turned off for Gen2 or the session ended for Gen1;
                    // on failure the activity just closes.
                    if (success) {
                        if (isGen2Device) {
                            BluetoothConnectionHandler.turnOffSensor()
                        } else {
                            BluetoothConnectionHandler.endSession { }
                        }

                        if (challenge != null) {
                            // A discovery-stage program with a non-custom challenge opens the
                            // success screen; other cases show the chart.
                            if (PlanManager.instance.getCurrentProgram()?.getProgramStage() ==
                                    PlanManager.Stage.DISCOVERY && !challenge.isCustom) {
                                openDiscoveryChallengeSuccess(challenge.challenge_created_on)
                            } else {
                                // success is always true here, so the chart is shown in its cached
                                // form.
                                showChallengeResults(challenge.label ?: "", success)
                            }
                        } else {
                            showChallengeResults("", success)
                        }
                    } else {
                        finish()
                    }
                }
            }

            else -> {
                Log.d(logTag, "Next breath time: ${AppUtils.formatDateTime(nextChallenge)}")


                ChallengeHelper.INSTANCE.scheduleTestReminder(this, nextChallenge)
                if (isGen2Device) {
                    BluetoothConnectionHandler.scheduleBreaths(ChallengeHelper.INSTANCE.getCurrentInterval())
                } else {
                    BluetoothConnectionHandler.setAutoOffG1(true)
                }

                // If not first result, show all results.
                if (!firstResult) {
                    // From the second result on, the chart is shown as well; the first result only
                    // gets the end dialog.
                    showChallengeResults(ChallengeHelper.INSTANCE.getChallenge()?.label ?: "")
                }
            }
        }
    }

    override fun removeSugarChart() {
        sugarChartFragment?.let {

            // Removes without checking saved state, unlike the add paths.
            supportFragmentManager.beginTransaction().remove(it)
                    .commit()
        }
    }

    fun finishBreath(silenced: Boolean) {
        Log.d(logTag, "breath end")
        // A saturated Gen1 real test asks for a retry first; the dialog's cancel path calls back
        // with silenced true so the test is saved anyway.
        if (!isGen2Device && !isPractice && testData?.getSaturated() == true && !silenced) {
            showRetryDialog()
        } else {
            if (testData == null) {
                AnalyticsLogger.logEvent("breath_test_data_is_null")
            } else if (saveTestData()) {
                testCompleted = true

                if (isPractice) {
                    Log.d(logTag, "is practice")

                    AnalyticsLogger.logEvent("completed_breath_test")

                    if (isGen2Device) {
                        // Gen2 practice ends only when the overlay is missing or reports it is
                        // done, so several practice breaths can run.
                        if (gen2PracticeFragment == null || gen2PracticeFragment!!.isPracticeFinished()) {
                            isPractice = false
                        }

                        BluetoothConnectionHandler.setSensorState { }
                        // After one second the sensor state is set again if the device has not
                        // returned to WarmedUp.
                        Handler(Looper.getMainLooper()).postDelayed(
                                {
                                    val device = BluetoothConnectionHandler.session
                                    if (device?.getState() != ConnectedDevice.DeviceState.WarmedUp) {
                                        BluetoothConnectionHandler.setSensorState { }
                                    }
                                }, 1000)
                    } else {
                        // Gen1 practice ends after one breath, resets the screen and device state,
                        // and opens the linking screen without finishing this activity.
                        isPractice = false
                        breathTestFragment?.stopBreathArc()
                        resumeBreathTest()
                        BluetoothConnectionHandler.clearBreathingState()
                        val intent = Intent(this, LinkingScreenActivity::class.java).apply {
                            putExtra("linking screen to load", "practice breath complete")
                        }
                        startActivity(intent)
                    }
                } else {
                    if (isGen2Device) {
                        breathTestFragment?.getDeviceStateGen2()
                                ?.setScoreCache(test?.getFScore())

                        // The score is shown on the Gen2 device; with no shown test it sends 0.
                        BluetoothConnectionHandler.showScore(test?.getFScore()?.toInt() ?: 0) { }
                    } else if (!isChallenge) {
                        BluetoothConnectionHandler.endSession { }
                    }

                    Log.d(logTag, "is not practice")

                    if (isChallenge) {
                        onChallengeBreathCompleted()
                        AnalyticsLogger.logEvent("completed_breath_test_challenge")
                    } else {
                        val steps = PreferenceManager
                                .getDefaultSharedPreferences(applicationContext)
                                .getInt("User progress", 0)

                        AnalyticsLogger.logEvent("completed_breath_test")

                        // When user progress is 3 the score goes to the walkthrough explanation
                        // screen, otherwise to the normal explanation screen with hydrogen and
                        // methane scores.
                        if (steps == 3) {
                            val intent = Intent(this, LogBreath6WPExplanationActivity::class.java)

                            intent.putExtra("breath score", test?.getFScore() ?: 0F)

                            startActivity(intent)
                            finish()
                        } else {
                            val intent = Intent(this, BreathExplanationActivity::class.java)

                            intent.putExtra("breath score", test?.getFScore() ?: 0F)
                            intent.putExtra("hydrogen score", test?.f_score_h2 ?: 0F)
                            intent.putExtra("methane score", test?.f_score_ch4 ?: 0F)
                            intent.putExtra("device is gen2", isGen2Device)
                            intent.putExtra("Previous destination", "BreathActivity")

                            startActivity(intent)
                            finish()
                        }
                    }
                }
            } else {
                val dialog = IncorrectCalibrationDialog.newInstance()
                dialog.isCancelable = false
                AppUtils.showDialog(this, dialog)

                AnalyticsLogger.logEvent("breath_ic_dialog_shown")
            }
        }
    }

    /** Cancels the current breath test and shows the cancelled dialog. */
    fun cancelBreathTest() {
        // Turns off trigger detection until the dialog's onFailed sets it back.
        retryAllowed = false
        stopReadingTimer()
        // Saved as cancelled before resumeBreathTest, so the state update that follows starts
        // clean.
        saveTestData(cancelled = true)
        resumeBreathTest()
        breathTestFragment?.getDeviceStateGen1()?.getGen1BreathArc()?.reset()

        // This dialog only handles onFailed, which allows retries again and clears the breathing
        // state.
        val cancelDialog = CancelledBreathTestDialog(
            false,
            object : CancelledBreathTestDialog.BreathTestCallback {
                override fun onFailed() {
                    retryAllowed = true
                    BluetoothConnectionHandler.clearBreathingState()
                }
            }
        )
        cancelDialog.isCancelable = false
        AppUtils.showDialog(this, cancelDialog)
    }

    /** Clears the breath timeout and re-evaluates the device state. */
    fun resumeBreathTest() {
        // Without this a stale trigger time could end the next breath early.
        lastReadingTime = null
        stateUpdated()
    }

    fun checkFirmwareUpdate() {
        if (firmwareCheckDone) return

        // An update already known is marked as required; otherwise the firmware version is
        // requested for this device.
        if (FirmwareUpdate.isUpdateAvailable()) {
            FirmwareUpdate.setUpdateRequired(true)
        } else {
            FirmwareUpdate.requestFirmwareVersion(this, deviceId)
        }
    }

    fun showRetryDialog() {
        // Trigger detection and polling stop while the dialog is open.
        retryAllowed = false
        stopReadingTimer()
        val cancelDialog = CancelledBreathTestDialog(
            true,
            object : CancelledBreathTestDialog.BreathTestCallback {
                override fun onFailed() {
                    retryAllowed = true
                    BluetoothConnectionHandler.clearBreathingState()
                }

                // Cancelling saves the saturated test with silenced true so the dialog is not
                // shown again.
                override fun onCancelled() {
                    finishBreath(true)
                }

                override fun onRetryRequested() {
                    // Saved with retried true, which counts as success for Gen1, then the screen
                    // resets and the retry is counted.
                    saveTestData(true)
                    resumeBreathTest()
                    breathTestFragment?.getDeviceStateGen1()?.getGen1BreathArc()?.reset()
                    breathTestFailedCount = breathTestFailedCount + 1
                }
            }
        )
        cancelDialog.isCancelable = false
        AppUtils.showDialog(this, cancelDialog)
    }

    companion object

    class AbcCorrectionTask constructor(
        context: Activity,
        private val deviceId: Int,
    ) : AsyncTask<Map<String, String>, Void, String>() {
        /**
         * A weak reference, so the task doesn't keep a closed activity alive.
         */
        private val activityRef = WeakReference(context)

        override fun doInBackground(vararg params: Map<String, String>): String {
            val data = params[0]
            // An IO failure leaves an empty response, which onPostExecute ignores.
            var response = ""
            try {
                response = AppUtils.sendPostRequest(data)
            } catch (e: IOException) {
                Log.e("FM", "IO Exception when retrieving check_base.php response")
                e.printStackTrace()
            }

            return response
        }

        private fun saveCorrection(
            context: Context,
            correctionNeeded: Boolean,
            deviceId: Int,
            z: Float,
            k1: Float,
            k2: Float,
            k3: Float,
            serverConversionId: Int,
        ) {
            PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("abc_required", correctionNeeded)
                .putInt("abc_did", deviceId)
                .putFloat("abc_z", z)
                .putFloat("abc_k1", k1)
                .putFloat("abc_k2", k2)
                .putFloat("abc_k3", k3)
                .putInt("conv_id", serverConversionId)
                .apply()
        }

        override fun onPostExecute(response: String) {
            val activity = activityRef.get()
            // Results for a closed or finishing activity are dropped.
            if (activity == null || activity.isFinishing) return

            if (response.isNotEmpty()) {
                // Unparseable or null JSON ends here with nothing saved.
                val scriptResponse = try {
                    Gson().fromJson(response, JsonResponses.ABCCorrectionJSON::class.java)
                } catch (e: JsonParseException) {
                    Log.e("FM", "Unreadable check_base.php response")
                    null
                } ?: return

                if (scriptResponse.code == 'A') {
                    Log.d("FM", "Bad Request. Credentials or Device ID is not sent with the request.")
                }

                // This code stores correction as not required with -1 for all four values and the
                // server's conversion id.
                if (scriptResponse.code == 'F') {
                    Log.d("FM", "Device is well calibrated already. Nothing to be done.")
                    AnalyticsLogger.logEvent("drift_correction_no_change")
                    saveCorrection(
                            activity.applicationContext,
                            false,
                            deviceId,
                            -1f,
                            -1f,
                            -1f,
                            -1f,
                            scriptResponse.sensor_conv_id
                    )
                }

                // This code stores correction as required with the server's values; codes other
                // than F and E save nothing.
                if (scriptResponse.code == 'E') {
                    Log.d("FM", "Device needs abc correction")
                    AnalyticsLogger.logEvent("drift_correction_new_param")
                    saveCorrection(
                            activity.applicationContext,
                            true,
                            deviceId,
                            scriptResponse.z,
                            scriptResponse.k1,
                            scriptResponse.k2,
                            scriptResponse.k3,
                            scriptResponse.sensor_conv_id
                    )
                }
            }
        }
    }
}
