/*
 * Pulls the breath tests that a Bluetooth device recorded on its own, turns them into test records
 * and saves them to the local database. Progress is kept in static fields that the singleton and
 * its callback classes share. A device state or battery update calls onBluetoothStateChanged,
 * which, once connected with an empty queue, runs either a setup chain (time cache, sensor
 * boundary, stored-count read) or only the count read, and resets state on disconnect. A nonzero
 * stored count starts loadStoredTests, which reads the count again and then walks each test index,
 * requesting the test and its thirteen parts one Bluetooth request at a time, each reply's
 * callback issuing the next request. Once every test arrives, the tests are converted and saved,
 * their scores are cached, the device copy is cleared and the count is read back, with listeners
 * told through onTestsChanged along the way.
 */
package app.ble;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.challenge.ChallengeHelper;
import app.database.BreathLogRepo;
import app.database.DeviceTable;
import app.database.ReadingStore;
import app.database.UserPrefRepository;
import evaluation.BreathResult;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.BreathTest.BreathData;
import com.prirovo.pressdemo.BreathTest.BreathModelLoader;
import com.prirovo.pressdemo.BreathTest.TestData;
import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.DataTypes.Reading;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.DataTypes.UserPref;


import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;
import kotlin.ranges.IntRange;

/**
 * Reads the tests a device stored while used untethered and saves them into the local database.
 */
public final class UntetheredManager {
    /**
     * Single shared instance; all state lives in static fields, so every caller and every callback
     * class sees the same progress.
     */
    public static final UntetheredManager INSTANCE = new UntetheredManager();
    private UntetheredManager() {}

    /**
     * True while a connection's setup chain is in progress or has finished.
     * onBluetoothStateChanged starts the chain only while this is false, and a failed setup step
     * sets it back to false so that a later state update retries.
     */
    private static boolean running = false;
    /**
     * Set by loadStoredTests and cleared only by reset, so the automatic load after a count check
     * runs at most once per connection.
     */
    private static boolean started = false;
    /**
     * Tests parsed from the device and not yet saved. It is null when no read is under way or
     * after a failed read, and an empty list that fills in index order during a read.
     */
    private static List<BreathData> pendingTests = null;
    /**
     * Counts failed full reads. ReadTestsCallback increments it, and it returns to zero after a
     * successful load or a reset.
     */
    private static int retryCount = 0;
    /**
     * (created time, score) pairs of the tests saved so far. The list survives reset and is
     * emptied only by clearCachedReadings.
     */
    private static List<Pair<Long, Float>> cachedReadings = new ArrayList<>();
    /**
     * Weak references, so registering here does not keep a listener alive; entries whose referent
     * is gone are pruned in notifyListeners.
     */
    private static List<WeakReference<UntetheredTestListener>> listeners = new ArrayList<>();
    /**
     * Number of tests the device reported as stored, or null when it is unknown or the last count
     * read failed.
     */
    private static Integer storedCount = null;
    /**
     * Guards readTestsFromDevice against a second, overlapping read; it is cleared when the count
     * read or the range read ends.
     */
    private static boolean fetching = false;

    public final boolean isBypassed() {
        return false;
    }
    public final boolean isUntetheredSupported() {
        return false;
    }

    public final boolean shouldUseUntethered()
    {
        // True only when support is reported and the stored preference reads as "t"; a missing
        // preference counts as off.
        return isUntetheredSupported() && Boolean.TRUE.equals(readUntetheredPref());
    }

    /**
     * Returns null when the preference with id 27 is not stored for the current user, true when
     * its value is exactly "t", and false for any other stored value.
     */
    private final Boolean readUntetheredPref()
    {
        UserPrefRepository repo = new UserPrefRepository();
        UserPref pref = repo.getPref(AppSettings.getUserId(), 27);
        if (pref == null)
            return null;

        return "t".equals(pref.val);
    }

    //region Untethered state
    public final void addListener(UntetheredTestListener listener) {
        Log.v("UntetheredManager","AddListener");
        // The same listener can be added more than once; each copy gets its own entry and is
        // called once per notification.
        listeners.add(new WeakReference<>(listener));
        Log.d("UntetheredManager","Added UntetheredTestListener, count: " + listeners.size());
    }

    public final void removeListener(UntetheredTestListener listener) {
        // Removes every entry whose referent equals the listener, so duplicates go too; entries
        // whose referent is already gone are left for notifyListeners to prune.
        listeners.removeIf(it -> it.get() != null && Intrinsics.areEqual(it.get(), listener));
    }

    /**
     * Called by the setup callbacks with false so that the next state update can run the chain
     * again.
     */
    public final void setRunning(boolean val)
    {
        running = val;
    }

    public final boolean isStarted() { return started; }

    /**
     * Called after any change to the pending, cached or stored-count state.
     */
    public interface UntetheredTestListener {
        public void onTestsChanged();
    }

    /**
     * Added to the handler by registerConnectionListener; battery and device state updates both
     * re-run the same connection check.
     */
    private static final BluetoothConnectionHandler.BluetoothConnectionListener connectionListener = new BluetoothConnectionHandler.BluetoothConnectionListener() {
        @Override
        public void onBatteryLevelUpdated(ConnectedDevice device) {
            UntetheredManager.INSTANCE.onBluetoothStateChanged();
        }
        @Override
        public void onDeviceStateUpdated(ConnectedDevice device) {
            UntetheredManager.INSTANCE.onBluetoothStateChanged();
        }
    };
    //endregion

    //region Untethered test data
    public final List<BreathData> getPendingTests() {
        return pendingTests;
    }

    public final void setPendingTests(List<BreathData> tests) {
        pendingTests = tests;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int count) {
        retryCount = count;
    }

    public final List<Pair<Long, Float>> getCachedReadings() {
        // Returns the live list rather than a copy, so callers see later additions and clears.
        return cachedReadings;
    }

    public final Integer getStoredCount() {
        return storedCount;
    }

    public final void setStoredCount(Integer count) {
        storedCount = count;
    }

    public final boolean isFetching() {
        return fetching;
    }

    public final void setFetching(boolean val) {
        fetching = val;
    }
    //endregion

    //region Untethered states
    public final void reset() {

        // Clears only the per-connection flags, the stored count and the retry count;
        // pendingTests, cachedReadings and fetching keep their values.
        running = false;
        storedCount = null;
        started = false;
        retryCount = 0;

        notifyListeners();
    }

    public final void clearCachedReadings() {
        // Listeners are notified even when the list was already empty.
        cachedReadings.clear();
        notifyListeners();
    }

    public final boolean shouldCheckBoundary() {
        // True only when support is reported, no challenge is active, and the user has never
        // stored the untethered preference; a stored "t" or any other stored value makes it false.
        return (
                isUntetheredSupported() &&
                ChallengeHelper.INSTANCE.hasChallenge() == false &&
                readUntetheredPref() == null
        );
    }

    public final void registerConnectionListener() {
        BluetoothConnectionHandler.INSTANCE.addListener(connectionListener);
    }
    //endregion

    public final void onBluetoothStateChanged() {
        // Setup starts once per connection: running is set before any request, so state updates
        // that arrive during the chain fall through both branches while the device stays
        // connected.
        BluetoothConnectionHandler handler = BluetoothConnectionHandler.INSTANCE;

        if (running == false && handler.isConnected() && handler.isQueueEmpty()) {
            running = true;
            // With untethered use on, the chain runs time cache, then boundary, then count check;
            // in the bypass case only the count is checked. If neither holds, running stays true
            // until disconnect.
            if (shouldUseUntethered()) {
                handler.writeTimeCache(SetTimeCacheCallback.INSTANCE);
            }
            else if (isBypassed()) {
                checkStoredCount(ResetSyncFlagCallback.INSTANCE);
            }
        }
        else if (BluetoothConnectionHandler.INSTANCE.isConnected() == false) {
            // On disconnect the per-connection flags are cleared so the next connection runs setup
            // again; listeners are notified here as well as inside reset.
            reset();
            notifyListeners();
        }
    }

    public final void loadStoredTests()
    {
        // Marked before the read starts, so CheckStoredCountCallback cannot begin a second load.
        started = true;
        // Mask 1 makes the bridge pass force = false, so the read is refused while an earlier
        // batch is pending or another read is running.
        readTestsFromDevice$default(this, false, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean success) {

                // A refused or failed read leaves nothing to save, but listeners are still told,
                // since the read may have changed the pending list.
                if (success == false || pendingTests == null) {
                    notifyListeners();
                }
                else {
                    // Success means every test the device counted was parsed, so the retry count
                    // starts over.
                    retryCount = 0;
                    List<Pair<Long, Float>> readings = processPendingTests();
                    if (readings != null) {
                        cachedReadings.addAll(readings);
                    }

                    // Pending tests and the count are dropped before the device copy is cleared;
                    // ResetCountCallback reads the count again once clearing ends.
                    pendingTests = null;
                    storedCount = null;
                    notifyListeners();

                    // The clear request is sent only after processPendingTests has returned, so
                    // the device copy is removed after the local save.
                    BluetoothConnectionHandler.INSTANCE.clearStoredTests(ClearStoredCountCallback.INSTANCE);

                    if (readings != null) {
                        Log.d("UntetheredManager", "Process and saved " +  readings.size() + " tests");
                    }
                }
                return Unit.INSTANCE;
            }
        }, 1, null);
    }

    // convert and save all pending tests into the local DB
    public final List<Pair<Long, Float>> processPendingTests() {
        // Returns null only when nothing is pending. Otherwise it returns a list, possibly empty,
        // with one (created time, score) pair for each test that converted.
        List<Pair<Long, Float>> result = null;
        List<BreathData> uTests = pendingTests;

        if (uTests == null)
            return result;

        // User, device and firmware version are read once and used for every test in the batch.
        int userId = AppSettings.getUserId();
        int deviceId = AppSettings.getDeviceId();
        String fwVer = AppSettings.getFirmwareVersion();
        Device device = new DeviceTable().getDevice(deviceId);
        List<Test> tests = new ArrayList<>();
        List<Reading> readings = new ArrayList<>();
        List metadatas = new ArrayList<>();

        result = new ArrayList<>();

        // The evaluation is loaded once and shared by every test's result.
        BreathModelLoader modelLoader = new BreathModelLoader();
        BreathResult eval = modelLoader.loadEvaluation();

        for (BreathData uTest : uTests) {
            // createdOn and gpsId are passed as null; a null TestData means the stored device time
            // was too small, and that test is skipped.
            TestData testData = INSTANCE.buildTestData(uTest, userId, device, null, null, fwVer, eval);
            if (testData == null)
                continue;

            // The triple holds the Test, its readings and its metadata; a null bundle skips the
            // test without saving any of its parts.
            Triple bundle = testData.buildTestResult();
            if (bundle == null)
                continue;

            tests.add((Test) bundle.getFirst());
            readings.addAll((Collection) bundle.getSecond());
            metadatas.add(bundle.getThird());

            // Each result pair takes its created time and its score from the same Test object.
            result.add(new Pair<>(((Test) bundle.getFirst()).test_created_on, ((Test) bundle.getFirst()).f_score)); // created time, score
        }

        // save result
        BreathLogRepo breathRepo = new BreathLogRepo();

        // Saving happens after the loop, in one batch per store, even when no test converted; sync
        // runs once tests, metadata and readings are all stored.
        breathRepo.saveTests(tests, false);
        breathRepo.saveMetaData(metadatas);
        ReadingStore readingsStore = new ReadingStore();
        readingsStore.saveReadings(readings);
        breathRepo.sync();

        return result;
    }

    // create repeated test reading parts from parsed data
    public final TestData buildTestData(BreathData uTestData, int userId, Device device, Long createdOn, Integer gpsId, String fwVersion, BreathResult eval) {
        // The lists must hold twelve sample indices and twelve counts, plus six values in each
        // float list, as parts 1 to 12 fill them; shorter lists make the get calls below throw.
        Intrinsics.checkNotNullParameter(uTestData, "uTestData");
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(fwVersion, "fwVersion");

        // stored times below one hour are skipped
        if (uTestData.getTimestampMs() < 3600)
            return null;

        // The stored time is multiplied by 1000 and given the current clock's millisecond part:
        // 5000, with the clock ending in 437, gives 5000437.
        long timestamp = uTestData.getTimestampMs() * 1000 + System.currentTimeMillis() % 1000;
        // The device's ENS flag is passed here and also picks the sample reading type below.
        TestData testData = new TestData(
                userId,
                device,
                timestamp,
                createdOn,
                gpsId,
                false,
                true,
                device.isENS(),
                fwVersion,
                eval,
                0.0F,
                null,
                true,
                1024,
                null);

        // Add test reading parts
        for (int i = 0; i < 12; i++) {
            // Sample readings are half a minute apart, starting 0.75 minutes before zero: i = 0
            // gives -0.75 and i = 11 gives 4.75.
            float atMins = -0.75f + 0.5f * i;

            // Each sample adds its index reading (type 24 for ENS devices, 1 otherwise), then its
            // count reading 0.005 minutes later, so the two stay ordered by time.
            testData.addReading(device.isENS() ? 24 : 1, uTestData.getSampleIndices().get(i), atMins);
            testData.addReading(11, uTestData.getSampleCounts().get(i), atMins + 0.005f);

            // every second sample also adds the peak, ratio, average and weight values
            if (i % 2 == 0) {
                // Even samples map onto the six derived slots: i = 0 uses slot 0 at -0.5 and i =
                // 10 uses slot 5 at 4.5. Each of the four types is offset a further 0.005 minutes
                // from the one before.
                float midAtMins = -0.5f + ((float)i / 2f);

                testData.addReading(7, uTestData.getPeakValues().get(i / 2), midAtMins);
                testData.addReading(8, uTestData.getRatios().get(i / 2), midAtMins + 0.005f);
                testData.addReading(10, uTestData.getAverages().get(i / 2), midAtMins + 0.01f);
                testData.addReading(6, uTestData.getWeights().get(i / 2), midAtMins + 0.015f);
            }
        }

        // Add device base readings to result

        HashMap<Integer, Float> devBaseVals = new HashMap<>();

        // Base readings take the first element of every list, keyed by the same reading types used
        // above.
        devBaseVals.put(device.isENS() ? 24 : 1, (float)uTestData.getSampleIndices().get(0));
        devBaseVals.put(11, (float)uTestData.getSampleCounts().get(0));
        devBaseVals.put(7, uTestData.getPeakValues().get(0));
        devBaseVals.put(8, uTestData.getRatios().get(0));
        devBaseVals.put(10, uTestData.getAverages().get(0));
        devBaseVals.put(6, uTestData.getWeights().get(0));

        testData.setDeviceBaseReadings(devBaseVals);
        testData.setTriggerReadingId(0);

        return testData;
    }

    public final Pair<Integer, Integer> calculateUntetheredBoundary() {
        // Returns a rounded (low, high) pair, or null when there is no device or no usable past
        // data, or when neither the calibration values nor the bypass preference are set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        // -1 and -999 mark an unset value. The exact comparisons below work because getFloat
        // returns the given default unchanged.
        float multisplineLFAB = prefs.getFloat("multispline_ch4_lfab", -1);
        float multisplineDriftSlope = prefs.getFloat("multispline_ch4_drift_slope", -999);
        DeviceTable deviceTable = new DeviceTable();
        Device device = deviceTable.getDevice(AppSettings.getDeviceId());

        if (device != null && multisplineLFAB != -1 && multisplineDriftSlope != -999)
        {
            long app_time =System.currentTimeMillis();

            BreathLogRepo breathRepo = new BreathLogRepo();
            // Looks back seven days (1000 * 60 * 60 * 24 * 7 = 604800000 ms) for type 11 base
            // readings on this device; first holds the count, and second / first is used as the
            // base value.
            android.util.Pair pastBaseVals = breathRepo.getBaseReadingsBetween(11, device.device_id, app_time - (1000L * 60 * 60 * 24 * 7), app_time, 7);

            Integer count = (Integer) pastBaseVals.first;

            // With no readings in the window, the latest base readings are used regardless of age;
            // a zero count after that fallback returns null.
            if (count != null && count == 0) {
                pastBaseVals = new BreathLogRepo().getLatestBaseReadings(11, device.device_id, 7);
                count = (Integer) pastBaseVals.first;
            }
            if (count != null && count == 0)
            {
                return null; // insufficient past data
            }
            float ch4 = ((Number) pastBaseVals.second).floatValue() / ((Number) pastBaseVals.first).floatValue();
            // Drift of the stored calibration value against the measured base: lfab 200 with a
            // base of 160 gives 200 / 160 - 1 = 0.25.
            float driftAdjust = multisplineLFAB / ch4 - 1;
            // Both calibration points move by slope * lfab * drift; with slope 0.1 and the numbers
            // above, each moves by 0.1 * 200 * 0.25 = 5.
            float h10 = device.s2_h2_10 + multisplineDriftSlope * multisplineLFAB * driftAdjust;
            float h50 = device.s2_h2_50 + multisplineDriftSlope * multisplineLFAB * driftAdjust;

            // The spline passes through the base at 0 and the shifted points at 10 and 50; the
            // boundaries are its values at 14.4 and 31.6.
            double[] x = new double[]{ 0, 10, 50 };
            double[] y = new double[]{ ch4, h10, h50 };

            // This TestData is created only to call interpolateSpline.
            TestData calc = new TestData(-1, device, -1L, null, null, false, true, true, "", null, 0.0F, null, false, 5656, null);
            double lowBoundary = calc.interpolateSpline(x, y, 14.4);
            double highBoundary = calc.interpolateSpline(x, y, 31.6);

            Log.d("UntetheredManager", "Calculated untethered boundary: " + lowBoundary + " - " + highBoundary);

            // Kotlin's roundToInt rounds to the nearest integer and throws for NaN.
            Integer low = MathKt.roundToInt(lowBoundary);
            Integer high = MathKt.roundToInt(highBoundary);

            return new Pair<Integer, Integer>(low, high);
        } else if (device != null && prefs.getBoolean("Bypass UT S2 requirement", false)) {
            float ch4 = device.s2_zero_gas;
            float h50 = device.s2_h2_50;

            double lowBoundary = ch4 + (h50 - ch4) * 14.4 / 50;
            double highBoundary = ch4 + (h50 - ch4) * 31.6 / 50;

            Integer low = MathKt.roundToInt(lowBoundary);
            Integer high = MathKt.roundToInt(highBoundary);

            return new Pair<>(low, high);
        }

        return null;
    }

    public final void notifyListeners() {

        // Entries whose referent is gone are removed first; a referent cleared between pruning and
        // the call is caught by the null check.
        listeners.removeIf(it -> it.get() == null);
        for(WeakReference<UntetheredTestListener> listenerRef : listeners) {
            UntetheredTestListener listener = listenerRef.get();
            if(listener != null) {
                listener.onTestsChanged();
            }
        }
    }

    //region Read tests from device
    public final void checkStoredCount(final Function1<? super Boolean, Unit> completion) {
        // The count reply goes to CheckStoredCountCallback, which reports true whenever a count
        // arrives, zero included.
        BluetoothConnectionHandler.INSTANCE.readUntetheredTestCount(new CheckStoredCountCallback(completion));
    }

    /**
     * Turns the count reply into the Boolean the caller's completion expects, and may start the
     * automatic load.
     */
    private final static class CheckStoredCountCallback extends Lambda<Unit> implements Function1<Integer, Unit> {
        final Function1<? super Boolean, Unit> callback;

        CheckStoredCountCallback(Function1<? super Boolean, Unit> cb){
            super(1);
            callback = cb;
        }

        public void onCountLoaded(Integer count) {
            // A null count means the read failed; the stored count is left unchanged.
            if (count == null) {
                callback.invoke(false);
                Log.e("UntetheredManager","Checking untethered tests stored count failed");
            }
            else {
                // The completion runs before storedCount is set and before any load begins.
                callback.invoke(true);
                Log.d("UntetheredManager","Has " + count + " untethered tests stored on device");

                UntetheredManager.INSTANCE.setStoredCount(count);
                // A load starts only for a nonzero count, and only if none has started since the
                // last reset.
                if (count > 0 && UntetheredManager.INSTANCE.isStarted() == false)
                    UntetheredManager.INSTANCE.loadStoredTests();
            }
        }

        @Override
        public Unit invoke(Integer count) {
            onCountLoaded(count);
            return Unit.INSTANCE;
        }
    }

    // Kotlin default-argument bridge: bit 0 of the mask selects force = false
    public static void readTestsFromDevice$default(UntetheredManager manager, boolean force, Function1 callback, int mask, Object marker) {
        // Mask 1 forces force = false, mask 0 keeps the given value, and marker is ignored.
        manager.readTestsFromDevice((mask & 1) != 0 ? false : force, callback);
    }

    public final void readTestsFromDevice(boolean force, Function1<? super Boolean, Unit> callback) {
        // A read that is already running gets false, and its state is left untouched.
        if (fetching) {
            callback.invoke(false);
            return;
        }
        // Without force, an unsaved batch blocks a new read; with force, the batch is discarded
        // when pendingTests is replaced below.
        if (force == false && pendingTests != null) {
            callback.invoke(false);
            return;
        }
        fetching = true;

        // A fresh empty list marks the read as begun, and listeners are notified before any
        // Bluetooth request is sent.
        pendingTests = new ArrayList<>();
        notifyListeners();

        // The count is read first, so the index range and the expected total are known.
        BluetoothConnectionHandler.INSTANCE.readUntetheredTestCount(new ReadCountCallback(callback));
    }

    /**
     * Starts the per-test reads for indices 0 to count - 1, or ends the read when the count is
     * zero or missing.
     */
    private final static class ReadCountCallback extends Lambda<Unit> implements Function1<Integer, Unit> {
        final Function1<? super Boolean, Unit> callback;

        ReadCountCallback(Function1<? super Boolean, Unit> cb) {
            super(1);
            callback = cb;
        }

        public void onCountRead(Integer count) {
            Unit result = null;

            if (count != null) {
                storedCount = count;

                // A count of 3 reads indices 0, 1 and 2; fetching stays set until
                // ReadTestsCallback runs.
                if (count.intValue() > 0) {
                    UntetheredManager.INSTANCE.readTestRange(0, count.intValue() - 1, new ReadTestsCallback(count, callback));
                } else {
                    // Zero stored tests end the read with false, and pendingTests stays an empty
                    // list.
                    fetching = false;
                    callback.invoke(false);
                }
                result = Unit.INSTANCE;
            }
            if (result == null) {
                // A missing count ends the read and drops the pending list.
                fetching = false;
                pendingTests = null;
                callback.invoke(false);
            }
        }

        @Override
        public Unit invoke(Integer count) {
            onCountRead(count);
            return Unit.INSTANCE;
        }
    }

    /**
     * Checks the whole range once the chained reads finish; a partial batch counts as a failure.
     */
    private final static class ReadTestsCallback extends Lambda<Unit> implements Function1<Boolean, Unit> {
        final Integer expectedCount;
        final Function1<? super Boolean, Unit> callback;

        ReadTestsCallback(Integer cnt, Function1<? super Boolean, Unit> cb) {
            super(1);
            expectedCount = cnt;
            callback = cb;
        }

        public void onTestsRead(boolean success) {
            // fetching is cleared on both outcomes, so the next read can start.
            fetching = false;
            // Success also needs exactly the expected number of tests: 3 counted but 2 parsed
            // fails.
            boolean allRead = success
                    && UntetheredManager.INSTANCE.getPendingTests() != null
                    && expectedCount != null
                    && UntetheredManager.INSTANCE.getPendingTests().size() == expectedCount.intValue();
            if (allRead) {
                Log.d("UntetheredManager", "read tests success, test count: " + expectedCount);
                callback.invoke(true);
            } else {
                // A failed batch is dropped entirely rather than kept in part, and the failure is
                // counted.
                pendingTests = null;
                retryCount++;
                Log.e("UntetheredManager", "read tests failed, fail count: " + retryCount);
                callback.invoke(false);
            }
        }

        @Override
        public Unit invoke(Boolean success) {
            onTestsRead(success);
            return Unit.INSTANCE;
        }
    }

    /**
     * Reads one test per call and recurses through AddTestCallback until startIndex passes
     * endIndex, which reports true. The chain stops with false when the handler has no session or
     * its session is active.
     */
    public final void readTestRange(int startIndex, int endIndex, Function1<? super Boolean, Unit> callback){
        if (startIndex <= endIndex && BluetoothConnectionHandler.INSTANCE.getSession() != null && BluetoothConnectionHandler.INSTANCE.getSession().isSessionActive() == false) {
            INSTANCE.requestTestId(startIndex, new AddTestCallback(startIndex, endIndex, callback));
        }
        else {
            callback.invoke(startIndex > endIndex);
        }
    }

    /**
     * Appends each parsed test in index order and asks for the next index; a null test ends the
     * whole range with false.
     */
    private final static class AddTestCallback extends Lambda<Unit> implements Function1<BreathData, Unit> {
        final int index;
        final int endIndex;
        final Function1<? super Boolean, Unit> callback;

        AddTestCallback(int idx, int end, Function1<? super Boolean, Unit> cb){
            super(1);
            index = idx;
            endIndex = end;
            callback = cb;
        }

        public void onTestAdded(BreathData data) {
            Unit result = null;

            if (data != null) {
                List<BreathData> tests = UntetheredManager.INSTANCE.getPendingTests();
                // If pendingTests was dropped in the meantime, the test is discarded, but the
                // chain still moves on.
                if (tests != null) {
                    tests.add(data);
                }

                UntetheredManager.INSTANCE.readTestRange(index + 1, endIndex, callback);
                result = Unit.INSTANCE;
            }
            if (result == null) {
                callback.invoke(false);
            }
        }

        @Override
        public Unit invoke(BreathData data) {
            onTestAdded(data);
            return Unit.INSTANCE;
        }
    }

    /**
     * After the device's tests are cleared, the count is read again whatever the clear result was.
     */
    private final static class ClearStoredCountCallback extends Lambda<Unit> implements Function1<Boolean, Unit> {
        public static final ClearStoredCountCallback INSTANCE = new ClearStoredCountCallback();

        ClearStoredCountCallback(){
            super(1);
        }

        public void onStoredCountCleared(boolean success) {
            BluetoothConnectionHandler.INSTANCE.readUntetheredTestCount(ResetCountCallback.INSTANCE);
        }

        @Override
        public Unit invoke(Boolean success) {
            onStoredCountCleared(success);
            return Unit.INSTANCE;
        }
    }

    /**
     * Stores the re-read count, or null if that read failed, and notifies listeners.
     */
    private final static class ResetCountCallback extends Lambda<Unit> implements Function1<Integer, Unit> {
        public static final ResetCountCallback INSTANCE = new ResetCountCallback();

        ResetCountCallback(){
            super(1);
        }

        public void onCountReset(Integer count) {
            UntetheredManager.INSTANCE.setStoredCount(count);
            UntetheredManager.INSTANCE.notifyListeners();
        }

        @Override
        public Unit invoke(Integer count) {
            onCountReset(count);
            return Unit.INSTANCE;
        }
    }
    //endregion

    //region Read specific test from device
    public final void requestTestId(int idx, Function1<? super BreathData, Unit> callback) {
        // The test index is sent offset by 64: index 0 sends 64 and index 5 sends 69. The reply
        // must echo this byte.
        byte request = (byte)(idx + 64);
        BluetoothConnectionHandler.INSTANCE.writeUntetheredAndRead(request, new TestIdResponseCallback(request, idx, callback));
    }

    /**
     * Checks the reply and, when the device holds the test, starts reading its parts into a new
     * BreathData.
     */
    private final static class TestIdResponseCallback extends Lambda<Unit> implements Function1<byte[], Unit> {
        final byte request;
        final int index;
        final Function1<? super BreathData, Unit> callback;

        TestIdResponseCallback(byte req, int idx, Function1<? super BreathData, Unit> cb){
            super(1);
            request = req;
            index = idx;
            callback = cb;
        }

        public void onTestIdResponse(byte[] received) {

            // A reply needs at least two bytes and must echo the request. Byte 1 is the status: 1
            // means data is available, 2 means no test is saved, and any other value is an error.
            if (received != null && received.length >= 2 && received[0] == request) {
                int response = received[1];
                if (response != 1) {
                    if (response != 2) {
                        Log.d(BluetoothConnectionHandler.INSTANCE.getTAG(), "set testId success, response: error");
                        callback.invoke(null);
                    } else {
                        Log.d( BluetoothConnectionHandler.INSTANCE.getTAG(), "set testId success, response: no test saved");
                        callback.invoke(null);
                    }
                } else {
                    Log.d( BluetoothConnectionHandler.INSTANCE.getTAG(), "set testId success, response: test data available");
                    // Parts 0 to 12 are requested, with endPart inclusive.
                    UntetheredManager.INSTANCE.readTestParts(index, 0, 12, new BreathData(), callback);
                }
            }
            else {
                Log.e(  BluetoothConnectionHandler.INSTANCE.getTAG(), "set testId failed");
                callback.invoke(null);
            }
        }

        @Override
        public Unit invoke(byte[] received) {
            onTestIdResponse(received);
            return Unit.INSTANCE;
        }
    }

    public final void readTestParts(int index, int startPart, int endPart, BreathData uTestData, Function1<? super BreathData, Unit> callback) {
        // The part number is sent offset by 128 and cast to byte: part 0 sends (byte) 128 = -128
        // and part 12 sends -116. The echo check compares bytes, so the signs match.
        byte request = (byte)(startPart + 128);
        BluetoothConnectionHandler.INSTANCE.writeUntetheredAndRead(request, new ReadTestPartCallback(request, index, startPart, uTestData, endPart, callback));
    }

    /**
     * Parses one part and chains to the next until endPart; the same BreathData collects every
     * part of the test.
     */
    private final static class ReadTestPartCallback extends Lambda<Unit> implements Function1<byte[], Unit> {
        final byte request;
        final int testIndex;
        final int part;
        final BreathData uTestData;
        final int endPart;
        final Function1<? super BreathData, Unit> callback;

        ReadTestPartCallback(byte req, int index, int partNumber, BreathData data, int end, Function1<? super BreathData, Unit> cb) {
            super(1);
            request = req;
            testIndex = index;
            part = partNumber;
            uTestData = data;
            endPart = end;
            callback = cb;
        }

        public void onTestPartRead(byte[] data) {

            // A valid part is exactly 14 bytes, echoes the request in byte 0 and the test index in
            // byte 1; bytes 2 to 13 carry the payload.
            if (data != null && data.length == 14 && data[0] == request && data[1] == testIndex) {
                BluetoothConnectionHandler handler = BluetoothConnectionHandler.INSTANCE;
                Log.d(handler.getTAG(), Intrinsics.stringPlus("Success read from test part: ", handler.formatBytes(data)));
                UntetheredManager.INSTANCE.parseTestPart(part, data, uTestData);
                // With endPart 12, part 12 is the last, so the finished test is handed back after
                // thirteen replies.
                if (part + 1 > endPart) {
                    callback.invoke(uTestData);
                } else {
                    // Reads the next part for the same test.
                    UntetheredManager.INSTANCE.readTestParts(testIndex, part + 1, endPart, uTestData, callback);
                }

            } else {
                BluetoothConnectionHandler handler = BluetoothConnectionHandler.INSTANCE;
                // Any bad part ends the whole test with null; the log shows the first byte that
                // was received.
                Log.e(handler.getTAG(), "Failed read from test part, request sent: " + request + ", received: " + (data == null ? null : data[0]));
                callback.invoke(null);
            }
        }

        @Override
        public Unit invoke(byte[] data) {
            onTestPartRead(data);
            return Unit.INSTANCE;
        }
    }

    /**
     * Values are appended, so each list grows in the order its parts arrive; a part index outside
     * 0 to 12 is ignored.
     */
    public final void parseTestPart(int partIndex, byte[] data, BreathData utestData) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(utestData, "utestData");

        switch (partIndex) {
            case 0: // app_time
                // IntRange is inclusive, so bytes 2 to 5 are read as one big-endian int, which is
                // ByteBuffer's default order.
                utestData.setTimestampMs(ByteBuffer.wrap(ArraysKt.sliceArray(data, new IntRange(2, 5))).getInt());
                return;
            case 1: // sample indices 0-5
            case 2: // sample indices 6-11
            case 3: // sample counts 0-5
            case 4: // sample counts 6-11
                // Each value is an unsigned 16-bit big-endian pair: bytes 0x01, 0x02 give 1 * 256
                // + 2 = 258. Masking with 255 stops sign extension of the bytes.
                int sample0 = ((data[2] & 255) * 256) + (data[3] & 255);
                int sample1 = ((data[4] & 255) * 256) + (data[5] & 255);
                int sample2 = ((data[6] & 255) * 256) + (data[7] & 255);
                int sample3 = ((data[8] & 255) * 256) + (data[9] & 255);
                int sample4 = ((data[10] & 255) * 256) + (data[11] & 255);
                int sample5 = ((data[12] & 255) * 256) + (data[13] & 255);

                if (partIndex == 1 || partIndex == 2) {
                    // Parts 1 and 2 fill the twelve sample indices, and parts 3 and 4 fill the
                    // twelve counts.
                    CollectionsKt.addAll(utestData.getSampleIndices(), new Integer[]{sample0, sample1, sample2, sample3, sample4, sample5});
                }
                else if (partIndex == 3 || partIndex == 4) {
                    CollectionsKt.addAll(utestData.getSampleCounts(), new Integer[]{sample0, sample1, sample2, sample3, sample4, sample5});
                }
                return;
            case 5: // peak 0-2
            case 6: // peak 3-5
            case 7: // ratio 0-2
            case 8: // ratio 3-5
            case 9: // average 0-2
            case 10: // average 3-5
            case 11: // weight 0-2
            case 12: // weight 3-5
                // Three big-endian 4-byte floats fill bytes 2 to 13 exactly.
                float val0 = ByteBuffer.wrap(ArraysKt.sliceArray(data, new IntRange(2, 5))).getFloat();
                float val1 = ByteBuffer.wrap(ArraysKt.sliceArray(data, new IntRange(6, 9))).getFloat();
                float val2 = ByteBuffer.wrap(ArraysKt.sliceArray(data, new IntRange(10, 13))).getFloat();

                switch (partIndex) {
                    case 5:
                    case 6:
                        CollectionsKt.addAll(utestData.getPeakValues(), new Float[]{val0, val1, val2});
                        break;
                    case 7:
                    case 8:
                        CollectionsKt.addAll(utestData.getRatios(), new Float[]{val0, val1, val2});
                        break;
                    case 9:
                    case 10:
                        CollectionsKt.addAll(utestData.getAverages(), new Float[]{val0, val1, val2});
                        break;
                    case 11:
                    case 12:
                        CollectionsKt.addAll(utestData.getWeights(), new Float[]{val0, val1, val2});
                        break;
                }
                return;
            default:
                return;
        }
    }
    //endregion

    //region Device setup after connecting
    private final static class SetTimeCacheCallback extends Lambda<Unit> implements Function1<Boolean, Unit> {
        /**
         * Shared instance that handles the first step of the setup chain.
         */
        public static final SetTimeCacheCallback INSTANCE = new SetTimeCacheCallback();

        SetTimeCacheCallback(){
            super(1);
        }

        public void onTimeCacheSet(boolean timeCacheSuccess) {

            Log.i("UntetheredManager", "Setting untethered time cache success: " + timeCacheSuccess);
            // The boundary is written whether or not the time cache succeeded, and a null boundary
            // is passed on as is; the time-cache result travels forward to the final check.
            BluetoothConnectionHandler.INSTANCE.writeSensorBoundary(UntetheredManager.INSTANCE.calculateUntetheredBoundary(), new SetBoundaryCallback(timeCacheSuccess));
        }

        @Override
        public Unit invoke(Boolean success) {
            onTimeCacheSet(success);
            return Unit.INSTANCE;
        }
    }

    private final static class SetBoundaryCallback extends Lambda<Unit> implements Function1<Boolean, Unit> {
        final boolean timeCacheSet;

        SetBoundaryCallback(boolean timeCache){
            super(1);
            timeCacheSet = timeCache;
        }

        public void onBoundarySet(boolean success) {
            Log.i("UntetheredManager", "Setting untethered sensor boundary success: " + success);

            // The boundary result and the earlier time-cache result go with the count check to the
            // final callback.
            UntetheredManager.INSTANCE.checkStoredCount(new ClearSyncFlagCallback(timeCacheSet, success));
        }

        @Override
        public Unit invoke(Boolean success) {
            onBoundarySet(success);
            return Unit.INSTANCE;
        }
    }

    private final static class ClearSyncFlagCallback extends Lambda<Unit> implements Function1<Boolean, Unit> {
        final boolean timeCacheSet;
        final boolean boundarySet;

        ClearSyncFlagCallback(boolean timeCache, boolean boundary){
            super(1);
            timeCacheSet = timeCache;
            boundarySet = boundary;
        }

        public void onSyncFlagSet(boolean success) {
            // Any failed step clears running, so the next state update retries the whole chain; on
            // full success, running stays set until disconnect.
            if (!timeCacheSet || !boundarySet || !success) {
                UntetheredManager.INSTANCE.setRunning(false);
            }
        }

        @Override
        public Unit invoke(Boolean success) {
            onSyncFlagSet(success);
            return Unit.INSTANCE;
        }
    }

    private final static class ResetSyncFlagCallback extends Lambda<Unit> implements Function1<Boolean, Unit> {
        public static final ResetSyncFlagCallback INSTANCE = new ResetSyncFlagCallback();

        ResetSyncFlagCallback(){
            super(1);
        }

        public void onSyncFlagReset(boolean success)  {
            // Only the count check runs on this path, so its failure alone is enough to allow a
            // retry.
            if (success == false) {
                UntetheredManager.INSTANCE.setRunning(false);
            }
        }

        @Override
        public Unit invoke(Boolean success) {
            onSyncFlagReset(success);
            return Unit.INSTANCE;
        }
    }
    //endregion
}
