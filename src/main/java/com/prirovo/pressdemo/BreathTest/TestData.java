/*
 * Collects the timed sensor readings of one breath test, finds the point where the breath started,
 * and turns the readings into H2 and CH4 ppm estimates and 0–100 scores. Readings arrive through
 * addReading, and checkTrigger or detectTrigger set triggerReadingId while the test runs. Reading
 * ids are list positions, so triggerReadingId splits the list into the part before the breath
 * (base readings) and the part after it (final readings, rates, saturation). computeResults,
 * reached through buildTestResult, runs several calibration curves whose parameters come from the
 * default SharedPreferences and are used only when stored for this device id. It also runs an
 * optional model pipeline that pulls features back through score(spec), picks one H2 and one CH4
 * value by a fixed priority order, and caches a TestScore. buildTestResult then packages that
 * score with the filtered readings and a MetaData record.
 */
package com.prirovo.pressdemo.BreathTest;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.DataTypes.FeatureValue;
import com.prirovo.pressdemo.DataTypes.JsonResponses.MultisplineJSON.H2A21Response.H2A21WeightResponse;
import com.prirovo.pressdemo.DataTypes.MetaData;
import com.prirovo.pressdemo.DataTypes.Reading;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.DataTypes.TestTrigger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.database.BreathLogRepo;
import app.database.FeatureValueRepository;
import app.model.FeatureBuilder;
import app.model.FeatureSpec;
import evaluation.BreathResult;
import app.fragments.SplineInterpolator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.dmg.pmml.FieldName;
import org.jpmml.evaluator.FieldValue;
import com.prirovo.pressdemo.CustomApplication;

/**
 * Acts as the FeatureBuilder.FeatureScorer for its own test, so the model pipeline reads features
 * through score(spec). Each instance holds mutable state for a single test: the reading list, the
 * trigger position, cached thresholds and the computed score.
 */
public final class TestData implements FeatureBuilder.FeatureScorer {
   /**
    * Filled on the first call to computeCh4Trigger and reused afterwards, so later calibration
    * changes do not affect an instance that has already computed it; h2Trigger below works the
    * same way with computeH2Trigger.
    */
   private Float ch4Trigger;
   /**
    * Both stay null until recordMinMax is called; buildMetaData writes -1 for a null bound.
    */
   private Integer minBreathTime;
   private Integer maxBreathTime;
   /**
    * h2Unavailable and saturated are written by computeResults. cancelled and preExhale only feed
    * the flags in buildTestResult.
    */
   private boolean h2Unavailable;
   private boolean saturated;
   private boolean cancelled;
   private boolean preExhale;
   /**
    * Null until computeResults runs. hasTestScore checks this field so buildTestResult computes
    * the score at most once per instance.
    */
   private TestScore testScore;
   private Float h2Trigger;
   private final int userId;
   private final Device device;
   private final long testCreatedOn;
   private Long challengeCreatedOn;
   /**
    * Subtracted from the stored test count in computeResults to get the count used by the A2.1
    * weights and the model ratio; null counts as 0.
    */
   private Integer testIndex;
   private final boolean practice;
   private final boolean hybridMode;
   private final boolean ensembleMode;
   private final String firmwareVersion;
   /**
    * May be null at construction. runModelPipeline loads it on demand and keeps it in this field
    * for later calls.
    */
   private BreathResult evaluator;
   /**
    * Used only by detectTrigger, where it scales the gap between the 10 and 50 ppm calibration
    * readings of sensor 1.
    */
   private float h2TriggerFactor;
   private Float batteryPercent;
   private final boolean untethered;
   /**
    * Starts true and changes only through setTriggered.
    */
   private boolean triggered;
   /**
    * Per-type base values that take precedence over anything derived from the reading list in
    * getBaseReading; setDeviceBaseReadings replaces the whole map.
    */
   private HashMap<Integer, Float> deviceBaseReadings;
   /**
    * -1 until a trigger is found. Reading ids start at 0, so the "id <= trigger" filters match
    * nothing and the "id >= trigger" filters match every reading until it is set.
    */
   private int triggerReadingId;
   private float initialReadingA;
   private float durationSec;
   private float sensorOnTime;
   private List<TestTrigger> triggers;
   /**
    * In arrival order. Each RawReading's id equals its index here because addReading numbers them
    * by list size.
    */
   private final List<RawReading> readings;
   /**
    * skippedTypes are dropped from buildReadings. minReadingTypes are types whose final value is
    * the lowest reading instead of the highest, in both getFinalReading and getSaturationTime.
    */
   private final List<Integer> skippedTypes;
   private final List<Integer> minReadingTypes;

   /**
    * Stores the caller's settings and puts every derived value in its "not yet known" state: -1
    * for the trigger id and the time values, empty lists and maps, and a null score.
    */
   public TestData(int userId, Device device, long testCreatedOn, Long challengeCreatedOn, Integer testIndex, boolean practice, boolean hybridMode, boolean ensembleMode, String firmwareVersion, BreathResult evaluator, float h2TriggerFactor, Float batteryPercent, boolean untethered) {
      this.userId = userId;
      this.device = device;
      this.testCreatedOn = testCreatedOn;
      this.challengeCreatedOn = challengeCreatedOn;
      this.testIndex = testIndex;
      this.practice = practice;
      this.hybridMode = hybridMode;
      this.ensembleMode = ensembleMode;
      this.firmwareVersion = firmwareVersion;
      this.evaluator = evaluator;
      this.h2TriggerFactor = h2TriggerFactor;
      this.batteryPercent = batteryPercent;
      this.untethered = untethered;
      this.triggered = true;
      this.deviceBaseReadings = new HashMap<>();
      this.triggerReadingId = -1;
      this.initialReadingA = -1.0F;
      this.durationSec = -1.0F;
      this.sensorOnTime = -1.0F;
      this.triggers = new ArrayList<>();
      this.readings = new ArrayList<>();
      // One boxed 23 is shared by both lists, so type 23 is a skipped type and a minimum type at
      // once.
      Integer type23 = 23;
      this.skippedTypes = CollectionsKt.listOf(type23);
      this.minReadingTypes = CollectionsKt.listOf(new Integer[]{5, 6, 24, 21, type23});
   }

   /**
    * Threshold for a CH4 rise in checkTrigger: 5% of the span between the sensor 2 CH4 50
    * calibration reading and its zero-gas reading. For example, 400 and 200 give (400 − 200) ×
    * 0.05 = 10.
    */
   private final float computeCh4Trigger() {
      if (this.ch4Trigger == null) {
         this.ch4Trigger = (this.device.s2_ch4_50 - this.device.s2_zero_gas) * 0.05F;
         Log.d("TestData", "Calculated A2 CH4 Trigger: " + this.ch4Trigger);
      }

      return this.ch4Trigger;
   }

   /**
    * Threshold for checkTrigger on types 1 and 24. In ensemble mode it comes from the stored local
    * calibration; otherwise it is 2% of the sensor 1 span between the H2 50 reading and zero gas.
    * It is cached after the first call.
    */
   private final float computeH2Trigger() {
      if (this.h2Trigger == null) {
         if (this.ensembleMode) {
            // H2 A2.1 local calibration from preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            float lfab = prefs.getFloat("H2 A2.1 lfab_s1", -1.0F);
            // A missing or non-positive stored value falls back to the device zero-gas reading. If
            // that is also non-positive, the next line uses the H2 10 calibration reading as the
            // reference instead.
            if (lfab <= 0.0F) {
               lfab = this.device.s1_zero_gas;
            }

            float reference = lfab <= 0.0F ? this.device.s1_h2_10 : lfab;
            // Without a stored factor the default 0.1 applies, so for example s1_h2_50 = 600 and a
            // reference of 200 give (600 − 200) × 0.1 = 40.
            float factor = prefs.getFloat("H2 A2.1 trigger s1", 0.1F);
            this.h2Trigger = (this.device.s1_h2_50 - reference) * factor;
         } else {
            // For example, s1_h2_50 = 600 and s1_zero_gas = 100 give (600 − 100) × 0.02 = 10.
            this.h2Trigger = (this.device.s1_h2_50 - this.device.s1_zero_gas) * 0.02F;
         }

         Log.d("TestData", "Calculated A2 H2 Trigger: " + this.h2Trigger);
      }

      return this.h2Trigger;
   }

   /**
    * Assembles the per-test metadata from base, final, revA and recent readings. Hybrid mode swaps
    * in its own reading types for several slots and ensemble mode uses type 24 where type 1 is
    * used otherwise. Every value that cannot be found is written as -1, including the breath time
    * bounds.
    */
   private final MetaData buildMetaData() {
      Float value;
      Integer limit;
      return new MetaData(this.userId, this.testCreatedOn, this.device.device_id,
              (value = this.getBaseReading(this.hybridMode ? 7 : 2)) == null ? -1.0F : value,
              (value = this.getBaseReading(this.hybridMode ? 8 : 3)) == null ? -1.0F : value,
              (value = this.getBaseReading(10)) == null ? -1.0F : value,
              (value = this.getBaseReading(this.ensembleMode ? 24 : 1)) == null ? -1.0F : value,
              (value = this.getBaseReading(this.hybridMode ? 11 : 4)) == null ? -1.0F : value,
              (value = this.getBaseReading(this.hybridMode ? 6 : 5)) == null ? -1.0F : value,
              (value = this.getFinalReading(this.hybridMode ? 7 : 2)) == null ? -1.0F : value,
              (value = this.getFinalReading(!this.hybridMode ? 3 : 8)) == null ? -1.0F : value,
              (value = this.getFinalReading(10)) == null ? -1.0F : value,
              (value = this.getFinalReading(this.ensembleMode ? 24 : 1)) == null ? -1.0F : value,
              (value = this.getFinalReading(this.hybridMode ? 11 : 4)) == null ? -1.0F : value,
              (value = this.getFinalReading(this.hybridMode ? 6 : 5)) == null ? -1.0F : value,
              this.initialReadingA, this.sensorOnTime,
              (value = this.getRevA(this.ensembleMode ? 24 : 1)) == null ? -1.0F : value, -1.0F,
              (value = this.getBaseReading(21)) == null ? -1.0F : value,
              (value = this.getFinalReading(21)) == null ? -1.0F : value,
              (value = this.getBaseReading(23)) == null ? -1.0F : value,
              (value = this.getFinalReading(23)) == null ? -1.0F : value,
              (value = this.getRecentReading(!this.ensembleMode ? 1 : 24)) == null ? -1.0F : value,
              (value = this.getRecentReading(this.hybridMode ? 11 : 4)) == null ? -1.0F : value,
              (limit = this.minBreathTime) == null ? -1 : limit,
              (limit = this.maxBreathTime) == null ? -1 : limit);
   }

   /**
    * Returns null unless the lfab value and the 10 and 50 ppm slopes and intercepts are all
    * stored. -666 is the marker for "not stored", so a stored value equal to -666 also counts as
    * missing.
    */
   public final DCLogParams loadDcLogParams(SharedPreferences prefs) {
      float lfab = prefs.getFloat("H2 A2.1 lfab_s1", -666.0F);
      float slope10 = prefs.getFloat("H2 A2.1 dc log slope 10", -666.0F);
      float slope50 = prefs.getFloat("H2 A2.1 dc log slope 50", -666.0F);
      float intercept10 = prefs.getFloat("H2 A2.1 dc log intercept 10", -666.0F);
      float intercept50 = prefs.getFloat("H2 A2.1 dc log intercept 50", -666.0F);
      if (lfab != -666.0F && slope10 != -666.0F && slope50 != -666.0F && intercept10 != -666.0F && intercept50 != -666.0F) {
         Float slope20 = prefs.getFloat("H2 A2.1 dc log slope 20", -666.0F);
         Float intercept20 = prefs.getFloat("H2 A2.1 dc log intercept 20", -666.0F);
         // The 20 ppm slope and intercept are used only as a pair. If either is missing, both
         // become null and calculateDcLogH2 leaves out the 20 ppm knot.
         if (Intrinsics.areEqual(slope20, -666.0F) || Intrinsics.areEqual(intercept20, -666.0F)) {
            intercept20 = null;
            slope20 = null;
         }

         // The 75 ppm knot adjustment is optional and becomes null when absent.
         Float knotAdj = prefs.getFloat("multispline_s1_h2_75_knot_adj", -666.0F);
         Float knotAdjValue = Intrinsics.areEqual(knotAdj, -666.0F) ? null : knotAdj;
         return new DCLogParams(lfab, slope10, intercept10, slope20, intercept20, slope50, intercept50, knotAdjValue);
      }

      return null;
   }

   /**
    * Final reading minus the week-averaged base from getRevA. It is null when either part is
    * missing, and getRevA logs and reads the repository on every call.
    */
   public final Float getNetChange(int readingType) {
      Float revA = this.getRevA(readingType);
      Float finalReading = this.getFinalReading(readingType);
      return revA != null && finalReading != null ? finalReading - revA : null;
   }

   /**
    * Final minus base reading for one type. For example, base 120 and final 180 give 60. It is
    * null, with an error log, when either is missing.
    */
   public final Float getDelta(int readingType) {
      Float baseReading = this.getBaseReading(readingType);
      Float finalReading = this.getFinalReading(readingType);
      if (baseReading != null && finalReading != null) {
         return finalReading - baseReading;
      }

      Log.e("BreathActivity", "Failed to get delta reading of type: " + readingType);
      return null;
   }

   /**
    * Places the final reading on the line between two stored feature values for this device, specs
    * (type, 1, 4) and (type, 1, 5). For example, final 30, low 20 and high 40 give (30 − 20) / (40
    * − 20) = 0.5; values outside the pair give results below 0 or above 1.
    */
   public final Float getInterpolatedRatioHigh(int readingType) {
      Float finalReading = this.getFinalReading(readingType);
      FeatureValueRepository repository = new FeatureValueRepository();
      FeatureValue low = repository.getValue(this.device.device_id, new FeatureSpec(readingType, 1, 4));
      FeatureValue high = repository.getValue(this.device.device_id, new FeatureSpec(readingType, 1, 5));
      Float result;
      if (low != null && high != null && finalReading != null) {
         float lowValue = low.val;
         result = (finalReading - lowValue) / (high.val - lowValue);
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Same as getInterpolatedRatioHigh but against the stored values for specs (type, 1, 2) and
    * (type, 1, 3).
    */
   public final Float getInterpolatedRatioLow(int readingType) {
      Float finalReading = this.getFinalReading(readingType);
      FeatureValueRepository repository = new FeatureValueRepository();
      FeatureValue low = repository.getValue(this.device.device_id, new FeatureSpec(readingType, 1, 2));
      FeatureValue high = repository.getValue(this.device.device_id, new FeatureSpec(readingType, 1, 3));
      Float result;
      if (low != null && high != null && finalReading != null) {
         float lowValue = low.val;
         result = (finalReading - lowValue) / (high.val - lowValue);
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Final reading divided by the stored feature value for spec (type, 1, referenceType); score
    * uses reference types 2 to 5. It is null if either value is missing.
    */
   public final Float getRatioToReference(int readingType, int referenceType) {
      FeatureValue reference = new FeatureValueRepository().getValue(this.device.device_id, new FeatureSpec(readingType, 1, referenceType));
      Float finalReading = this.getFinalReading(readingType);
      if (reference != null && finalReading != null) {
         return finalReading / reference.val;
      }

      return null;
   }

   /**
    * Final reading divided by the week-averaged base; it is null if either is missing.
    */
   public final Float getRatioToRevA(int readingType) {
      Float finalReading = this.getFinalReading(readingType);
      Float revA = this.getRevA(readingType);
      return finalReading != null && revA != null ? finalReading / revA : null;
   }

   /**
    * Scans every reading of the type, whether before or after the trigger. Minimum types yield the
    * lowest value, type 10 the most recent, and all other types the highest. It returns null and
    * logs when the type has no readings, and several callers treat that null as "feature
    * unavailable".
    */
   public final Float getFinalReading(int readingType) {
      List<RawReading> matching = new ArrayList<>();
      for (RawReading reading : this.readings) {
         if (reading.getReadingType() == readingType) {
            matching.add(reading);
         }
      }

      Float result = null;
      if (this.minReadingTypes.contains(readingType)) {
         Iterator<RawReading> iterator = matching.iterator();
         if (iterator.hasNext()) {
            float min = iterator.next().getReadingValue();
            while (iterator.hasNext()) {
               min = Math.min(min, iterator.next().getReadingValue());
            }
            result = min;
         }
      } else if (readingType == 10) {
         RawReading last = CollectionsKt.lastOrNull(matching);
         if (last != null) {
            result = last.getReadingValue();
         }
      } else {
         Iterator<RawReading> iterator = matching.iterator();
         if (iterator.hasNext()) {
            float max = iterator.next().getReadingValue();
            while (iterator.hasNext()) {
               max = Math.max(max, iterator.next().getReadingValue());
            }
            result = max;
         }
      }

      if (result == null) {
         Log.e("BreathActivity", "Failed to get final reading of type: " + readingType);
      }

      return result;
   }

   /**
    * H2 ppm from the stored multispline calibration for this device. The pair holds (version 1,
    * version 2): version 2 returns (0.0, value), version 1 returns (value, null), and missing
    * calibration, readings, or a final reading of exactly -1 return (null, null).
    */
   public final Pair<Double, Double> computeH2Multispline(Device device) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
      long addedOn = prefs.getLong("multispline_h2_added_on", -1L);
      float lfab = prefs.getFloat("multispline_h2_lfab", -1.0F);
      float slope10 = prefs.getFloat("multispline_h2_slope_10", -1.0F);
      float slope50 = prefs.getFloat("multispline_h2_slope_50", -1.0F);
      float intercept10 = prefs.getFloat("multispline_h2_intercept_10", -1.0F);
      float intercept50 = prefs.getFloat("multispline_h2_intercept_50", -1.0F);
      int did = prefs.getInt("multispline_h2_did", -1);
      // All six stored values must differ from their -1 default and the stored device id must
      // equal the device passed in. Otherwise no multispline result is produced.
      if (addedOn != -1L && lfab != -1.0F && slope10 != -1.0F && slope50 != -1.0F && intercept10 != -1.0F && intercept50 != -1.0F && did == device.device_id) {
         Float finalReading = this.getFinalReading(1);
         Float revA = this.getRevA(1);
         if (finalReading != null && revA != null && !Intrinsics.areEqual(finalReading, -1.0F)) {
            float finalS1 = finalReading;
            float rbaS1 = revA;
            // Each calibration point gets a correction factor that is linear in lfab / revA. For
            // example, lfab 200, revA 250, slope 0.5 and intercept 0.7 give 0.5 × 0.8 + 0.7 = 1.1.
            float lfabRatio = lfab / rbaS1;
            float adjFact10 = slope10 * lfabRatio + intercept10;
            float adjFact50 = lfabRatio * slope50 + intercept50;
            float s1H2At10 = device.s1_h2_10;
            float s1H2At50 = device.s1_h2_50;
            float adj10 = prefs.getFloat("multispline_s1_h2_10_adj", -1.0F);
            float adj50 = prefs.getFloat("multispline_s1_h2_50_adj", -1.0F);
            // The stored 10 and 50 ppm scale factors are applied only when both exist; one alone
            // is ignored.
            if (adj10 != -1.0F && adj50 != -1.0F) {
               s1H2At10 *= adj10;
               s1H2At50 *= adj50;
            }

            Log.d("H2 multispline", "s1_h2_10_adjusted:" + s1H2At10);
            Log.d("H2 multispline", "s1_h2_50_adjusted:" + s1H2At50);
            Log.d("H2 multispline", "slope10:" + slope10);
            Log.d("H2 multispline", "slope50:" + slope50);
            Log.d("H2 multispline", "intercept10:" + intercept10);
            Log.d("H2 multispline", "intercept50:" + intercept50);
            Log.d("H2 multispline", "adjFact10:" + adjFact10);
            Log.d("H2 multispline", "adjFact50:" + adjFact50);
            Log.d("H2 multispline", "final_s1:" + finalS1);
            Log.d("H2 multispline", "rba_s1:" + rbaS1);

            // v2 calculation
            float co2Adj = prefs.getFloat("multispline_s1_h2_0_co2_adj", -1.0F);
            float adj20 = prefs.getFloat("multispline_s1_h2_20_adj", -1.0F);
            // Version 2 runs only when both the zero-ppm CO2 factor and the 20 ppm factor are
            // stored; otherwise the code falls through to version 1.
            if (co2Adj != -1.0F && adj20 != -1.0F) {
               float s1H2At10Pp = s1H2At10 * adjFact10;
               float s1H2At50Pp = s1H2At50 * adjFact50;
               // Zero knot: the lower of a straight-line extrapolation from the 10 and 50 ppm
               // points down to 0 ppm and revA scaled by the CO2 factor. For example, 300 at 10
               // ppm and 500 at 50 ppm give 300 − 10 × (200 / 40) = 250.
               float rbaCo2Adj = Math.min(s1H2At10Pp - 10 * ((s1H2At50Pp - s1H2At10Pp) / 40.0F), rbaS1 * co2Adj);
               double[] ppmKnots = {0.0, 10.0, 50.0};
               double[] readingKnots = new double[3];
               double knot0 = readingKnots[0] = rbaCo2Adj;
               double knot10 = readingKnots[1] = s1H2At10Pp;
               double knot50 = readingKnots[2] = s1H2At50Pp;
               // First spline maps ppm to reading through the 0/10/50 knots to estimate the
               // reading at 20 ppm. That estimate is scaled and inserted as a fourth knot, then a
               // second spline maps the test's final reading back to ppm.
               double s1H2At20 = this.interpolateSpline(ppmKnots, readingKnots, 20.0);
               double s1H2At20Pp = adj20 * s1H2At20;
               double[] ppmKnotsWith20 = {0.0, 10.0, 20.0, 50.0};
               double outputPpm = this.interpolateSpline(new double[]{knot0, knot10, s1H2At20Pp, knot50}, ppmKnotsWith20, finalS1);
               Log.d("H2 multispline v2", "s1_h2_0_co2_adj:" + co2Adj);
               Log.d("H2 multispline v2", "s1_h2_20_adj:" + adj20);
               Log.d("H2 multispline v2", "s1_h2_10_pp_adj:" + s1H2At10Pp);
               Log.d("H2 multispline v2", "s1_h2_50_pp_adj:" + s1H2At50Pp);
               Log.d("H2 multispline v2", "rba_s1_co2_adj:" + rbaCo2Adj);
               Log.d("H2 multispline v2", "s1_h2_20:" + s1H2At20);
               Log.d("H2 multispline v2", "s1_h2_20_pp_adj:" + s1H2At20Pp);
               Log.d("H2 multispline v2", "output ppm:" + outputPpm);
               return new Pair<>(0.0, Math.max(0.0, outputPpm));
            }

            // Version 1 works in resistance-ratio form, 1023 / reading − 1 with 1023 as the
            // largest ADC value. The 10 and 50 ppm points are taken relative to lfab, and the
            // test's final reading is taken relative to revA.
            float maxAdc = 1023;
            float one = 1;
            float lfabRsR0 = maxAdc / lfab - one;
            float rsR010 = (maxAdc / s1H2At10 - one) / lfabRsR0;
            float rsR050 = (maxAdc / s1H2At50 - one) / lfabRsR0;
            float rsR010Adj = adjFact10 * rsR010;
            float rsR050Adj = adjFact50 * rsR050;
            float rsR0Rba = (maxAdc / finalS1 - one) / (maxAdc / rbaS1 - one);
            // Knot 1.0 stands for 0 ppm, because a ratio of a reading to itself is 1. The adjusted
            // 10 and 50 ppm ratios follow, and the test ratio is mapped to ppm and floored at 0
            // below.
            double outputPpm = this.interpolateThreePoint(1.0F, rsR010Adj, rsR050Adj, rsR0Rba);
            Log.d("H2 multispline", "rs_r0_10_lfab_s1:" + rsR010);
            Log.d("H2 multispline", "rs_r0_50_lfab_s1:" + rsR050);
            Log.d("H2 multispline", "rs_r0_10_lfab_s1_adj:" + rsR010Adj);
            Log.d("H2 multispline", "rs_r0_50_lfab_s1_adj:" + rsR050Adj);
            Log.d("H2 multispline", "rs_r0_rba_s1:" + rsR0Rba);
            Log.d("H2 multispline", "output ppm:" + outputPpm);
            return new Pair<>(Math.max(0.0, outputPpm), null);
         }

         return new Pair<>(null, null);
      }

      return new Pair<>(null, null);
   }

   /**
    * Pre-trigger value of a type: among readings up to and including the trigger id, it takes the
    * fourth-last in hybrid mode or the third-last otherwise, clamped to the first. For example,
    * with 10 such readings it picks index 6 in hybrid mode and index 7 otherwise.
    */
   public final Float getRecentReading(int readingType) {
      List<RawReading> matching = new ArrayList<>();
      for (RawReading reading : this.readings) {
         if (reading.getReadingType() == readingType && reading.getReadingId() <= this.getTriggerReadingId()) {
            matching.add(reading);
         }
      }

      if (matching.isEmpty()) {
         return null;
      }

      return matching.get(this.hybridMode ? Math.max(0, matching.size() - 4) : Math.max(0, matching.size() - 3)).getReadingValue();
   }

   /**
    * Slope of a type's readings from the trigger onward, used with sensorIndex 2, 4 or 6 by score.
    * It needs at least two readings, otherwise it logs and returns null.
    */
   public final Float getRateOfChange(int sensorIndex, int readingType) {
      List<RawReading> matching = new ArrayList<>();
      for (RawReading reading : this.readings) {
         if (reading.getReadingType() == readingType && reading.getReadingId() >= this.getTriggerReadingId()) {
            matching.add(reading);
         }
      }

      if (matching.size() >= 2) {
         if (this.hybridMode) {
            // In hybrid mode, sensorIndex is turned into seconds: the target is sensorIndex / 2 +
            // 0.1 s after the first post-trigger reading, for example 2.1 s for index 4. The
            // latest reading before that time gives a per-second slope.
            float targetSec = CollectionsKt.first(matching).getSecElapsed() + (sensorIndex / 2.0F + 0.1F);
            ListIterator<RawReading> iterator = matching.listIterator(matching.size());
            RawReading target;
            do {
               if (!iterator.hasPrevious()) {
                  target = null;
                  break;
               }
               target = iterator.previous();
            } while (!(target.getSecElapsed() < targetSec));

            if (target == null) {
               return null;
            }

            return (target.getReadingValue() - CollectionsKt.first(matching).getReadingValue()) / (target.getSecElapsed() - CollectionsKt.first(matching).getSecElapsed());
         }

         // Without hybrid mode, the slope is per sample: (reading at sensorIndex − first) /
         // sensorIndex. For example, index 2 gives (r2 − r0) / 2. When there are too few readings,
         // the last reading and the count minus one are used instead.
         if (matching.size() > sensorIndex + 1) {
            return (matching.get(sensorIndex).getReadingValue() - CollectionsKt.first(matching).getReadingValue()) / sensorIndex;
         }

         return (CollectionsKt.last(matching).getReadingValue() - CollectionsKt.first(matching).getReadingValue()) / (matching.size() - 1);
      }

      Log.e("BreathActivity", "Failed to get roc" + sensorIndex + " of type: " + readingType);
      return null;
   }

   /**
    * Resistance ratio of final to base in the 1023-scale form. For example, base 511.5 gives 1023
    * / 511.5 − 1 = 1, and final 341 gives 1023 / 341 − 1 = 2, so the ratio is 2.
    */
   public final Float getRsR0(int readingType) {
      Float baseReading = this.getBaseReading(readingType);
      Float finalReading = this.getFinalReading(readingType);
      if (baseReading != null && finalReading != null) {
         return (1023.0F / finalReading - 1.0F) / (1023.0F / baseReading - 1.0F);
      }

      Log.e("BreathActivity", "Failed to get rsr0 of type: " + readingType);
      return null;
   }

   /**
    * The same resistance ratio as getRsR0, but with the week-averaged base from getRevA in place
    * of the current base.
    */
   public final Float getRsR0RevA(int readingType) {
      Float finalReading = this.getFinalReading(readingType);
      Float revA = this.getRevA(readingType);
      Float result;
      if (finalReading != null && revA != null) {
         result = (1023.0F / finalReading - 1.0F) / (1023.0F / revA - 1.0F);
      } else {
         result = null;
      }

      return result;
   }

   /**
    * getRevA divided by the stored feature value for spec (type, 12, 1) of this device; it is null
    * if either value is missing.
    */
   public final Float getCh4RatioByRev(int readingType) {
      FeatureValue reference = new FeatureValueRepository().getValue(this.device.device_id, new FeatureSpec(readingType, 12, 1));
      Float revA = this.getRevA(readingType);
      return reference != null && revA != null ? revA / reference.val : null;
   }

   /**
    * Averages the current base reading with stored base readings of the same type and device from
    * the last 7 days (604800000 ms), giving the current base the weight of one stored reading. For
    * example, three stored readings summing to 300 and a base of 100 give (300 + 100) / 4 = 100.
    */
   public final Float getRevA(int readingType) {
      Float baseReading = this.getBaseReading(readingType);
      if (baseReading != null) {
         long now = System.currentTimeMillis();
         // sum and count of base readings over the last week
         android.util.Pair sumAndCount = new BreathLogRepo().getBaseReadingsBetween(readingType, this.device.device_id, now - 604800000, now, 6);
         return (((Number) sumAndCount.second).floatValue() + baseReading) / (((Number) sumAndCount.first).intValue() + 1);
      }

      Log.e("BreathActivity", "Failed to get reva of type: " + readingType);
      return null;
   }

   /**
    * Seconds from the last pre-trigger reading of a type to the first post-trigger reading that
    * comes within 1% of the final value. It returns 5 as a default with an error log when any
    * piece is missing.
    */
   public final float getSaturationTime(int readingType) {
      Float finalReading = this.getFinalReading(readingType);
      RawReading start = null;
      // The start is the newest reading at or before the trigger. If none exists, for example
      // while triggerReadingId is still -1, the first reading of the type is used instead.
      ListIterator<RawReading> iterator = this.readings.listIterator(this.readings.size());
      while (iterator.hasPrevious()) {
         RawReading candidate = iterator.previous();
         if (candidate.getReadingType() == readingType && candidate.getReadingId() <= this.getTriggerReadingId()) {
            start = candidate;
            break;
         }
      }

      if (start == null) {
         for (RawReading candidate : this.readings) {
            if (candidate.getReadingType() == readingType) {
               start = candidate;
               break;
            }
         }
      }

      if (finalReading != null && start != null) {
         // Minimum types saturate when they fall to within 1% above the minimum. For example, a
         // final of 200 gives a threshold of 202. Other types use 99% of the maximum, so a final
         // of 500 gives 495.
         if (this.minReadingTypes.contains(readingType)) {
            float threshold = finalReading * 1.01F;
            RawReading saturation = null;
            for (RawReading candidate : this.readings) {
               if (candidate.getReadingType() == readingType && candidate.getReadingValue() <= threshold && candidate.getReadingId() > this.getTriggerReadingId()) {
                  saturation = candidate;
                  break;
               }
            }

            if (saturation != null) {
               return saturation.getSecElapsed() - start.getSecElapsed();
            }
         } else {
            float threshold = finalReading * 0.99F;
            RawReading saturation = null;
            for (RawReading candidate : this.readings) {
               if (candidate.getReadingType() == readingType && candidate.getReadingValue() >= threshold && candidate.getReadingId() > this.getTriggerReadingId()) {
                  saturation = candidate;
                  break;
               }
            }

            if (saturation != null) {
               return saturation.getSecElapsed() - start.getSecElapsed();
            }
         }
      }

      Log.e("BreathActivity", "Failed to get saturation time of type: " + readingType);
      return 5.0F;
   }

   /**
    * Feature lookup for the model pipeline. A few slots are test-count features and slot 10 is a
    * constant. Every other slot needs fp_id: calibrated specs read a stored value, and the rest
    * map the slot number to one of the reading features above, with fp_id as the reading type.
    * Unknown slots and a null spec give null.
    */
   @Override
   public Float score(FeatureSpec spec) {
      if (spec == null) {
         return null;
      }

      Integer slot = spec.slot;
      if (slot != null) {
         if (slot == 8) {
            return (float) new BreathLogRepo().countTests(this.userId, this.device.device_id);
         }

         // Rounds the test count down to a multiple of the spec threshold with integer division.
         // For example, threshold 10 and 37 tests give 10 × (37 / 10) = 30.
         if (slot == 22) {
            Integer floorBase = spec.threshold;
            float base = floorBase.intValue();
            int count = new BreathLogRepo().countTests(this.userId, this.device.device_id);
            return base * (count / floorBase.intValue());
         }

         // Rounds to the nearest multiple instead. For example, threshold 10 and 37 tests give 10
         // × round(3.7) = 40.
         if (slot == 16) {
            float base = spec.threshold.intValue();
            return base * MathKt.roundToInt(new BreathLogRepo().countTests(this.userId, this.device.device_id) / base);
         }

         if (slot == 10) {
            return 0.0F;
         }

         if (spec.fp_id != null) {
            // Specs that carry calibration data are answered from the stored feature values for
            // this device rather than from the readings of this test.
            if (spec.hasCalibration()) {
               FeatureValue value = new FeatureValueRepository().getValue(this.device.device_id, spec);
               return value != null ? Float.valueOf(value.val) : null;
            }

            Integer stage = spec.fp_id;
            if (stage != null) {
               Integer type = spec.slot;
               if (type != null && type == 1) {
                  return this.getFinalReading(stage);
               }
               if (type != null && type == 11) {
                  return this.getBaseReading(stage);
               }
               if (type != null && type == 2) {
                  return this.getDelta(stage);
               }
               if (type != null && type == 7) {
                  return this.getSaturationTime(stage);
               }
               if (type != null && type == 5) {
                  return this.getRsR0(stage);
               }
               if (type != null && type == 6) {
                  return this.getRsR0RevA(stage);
               }
               // Slots 9, 3 and 4 are the same rate-of-change feature with sensorIndex 2, 4 and 6
               // respectively.
               if (type != null && type == 9) {
                  return this.getRateOfChange(2, stage);
               }
               if (type != null && type == 3) {
                  return this.getRateOfChange(4, stage);
               }
               if (type != null && type == 4) {
                  return this.getRateOfChange(6, stage);
               }
               if (type != null && type == 13) {
                  return this.getRevA(stage);
               }
               if (type != null && type == 14) {
                  return this.getNetChange(stage);
               }
               if (type != null && type == 17) {
                  return this.getInterpolatedRatioLow(stage);
               }
               if (type != null && type == 21) {
                  return this.getInterpolatedRatioHigh(stage);
               }
               if (type != null && type == 18) {
                  return this.getRatioToRevA(stage);
               }
               // Slots 19, 20, 26 and 27 select reference types 2, 3, 4 and 5 for
               // getRatioToReference.
               if (type != null && type == 19) {
                  return this.getRatioToReference(stage, 2);
               }
               if (type != null && type == 20) {
                  return this.getRatioToReference(stage, 3);
               }
               if (type != null && type == 26) {
                  return this.getRatioToReference(stage, 4);
               }
               if (type != null && type == 27) {
                  return this.getRatioToReference(stage, 5);
               }
               if (type != null && type == 25) {
                  return this.getCh4RatioByRev(stage);
               }
            }
         }
      }

      return null;
   }

   /**
    * Evaluates the spline through (x_knots[i], y_knots[i]) at x and accepts knots in ascending or
    * descending x order. Mismatched arrays or fewer than two knots return 0.
    */
   public final double interpolateSpline(double[] x_knots, double[] y_knots, double x) {
      if (x_knots.length == y_knots.length && x_knots.length >= 2) {
         boolean descending = false;
         double xFirst = x_knots[0];
         double xLast = x_knots[x_knots.length - 1];
         double result = y_knots[0];
         double yLast = y_knots[y_knots.length - 1];
         if (xFirst > xLast) {
            descending = true;
         }

         // Before the first knot the first y value is kept; past the last knot the curve is extended linearly
         if ((!descending || !(x > xFirst)) && (descending || !(x < xFirst))) {
            // Past the last knot, the inverse spline (y to x) finds the x where y is 0.2% of the
            // span back from the last y. A line through that point and the last knot is then
            // extended to x. For example, y knots 0, 10 and 50 use y = 50 − 50 × 0.002 = 49.9.
            if (descending && x < xLast || !descending && x > xLast) {
               SplineInterpolator inverse = new SplineInterpolator(y_knots, x_knots);
               double nearLastY = yLast - (yLast - result) * 0.002;
               double nearLastX = inverse.interpolate(nearLastY);
               SimpleRegression regression = new SimpleRegression(true);
               regression.addData(nearLastX, nearLastY);
               regression.addData(xLast, yLast);
               result = regression.predict(x);
            } else {
               result = new SplineInterpolator(x_knots, y_knots).interpolate(x);
            }
         }

         return result;
      }

      return 0.0;
   }

   /**
    * Fallback trigger search over the whole reading list. It first looks at type-1 readings sorted
    * by time, then at type-2 readings. The first rule that fires sets triggerReadingId to the
    * third-last reading's id, records a fired TestTrigger and returns true. If neither fires,
    * nothing is recorded.
    */
   public final boolean detectTrigger() {
      int h2Threshold = MathKt.roundToInt(this.h2TriggerFactor * (this.device.s1_h2_50 - this.device.s1_h2_10));
      List<RawReading> h2Readings = new ArrayList<>();
      for (RawReading reading : this.readings) {
         if (reading.getReadingType() == 1) {
            h2Readings.add(reading);
         }
      }

      List<RawReading> sortedH2 = CollectionsKt.sortedWith(h2Readings, (first, second) -> Float.compare(first.getSecElapsed(), second.getSecElapsed()));
      // Type 1 fires when the newest reading exceeds the one two samples earlier by more than the
      // rounded threshold. For example, a factor of 0.02 and a 500 to 1000 calibration span give
      // round(0.02 × 500) = 10.
      if (sortedH2.size() >= 3) {
         float rise = sortedH2.get(sortedH2.size() - 1).getReadingValue() - sortedH2.get(sortedH2.size() - 3).getReadingValue();
         float threshold = h2Threshold;
         if (rise > threshold) {
            this.triggerReadingId = sortedH2.get(sortedH2.size() - 3).getReadingId();
            TestTrigger trigger = new TestTrigger(this.testCreatedOn, rise, threshold, 1, true);
            this.triggers.add(trigger);
            return true;
         }
      }

      List<RawReading> type2Readings = new ArrayList<>();
      for (RawReading reading : this.readings) {
         if (reading.getReadingType() == 2) {
            type2Readings.add(reading);
         }
      }

      List<RawReading> sortedType2 = CollectionsKt.sortedWith(type2Readings, (first, second) -> Float.compare(first.getSecElapsed(), second.getSecElapsed()));
      // Type 2 fires on two consecutive rises of more than 0.2 each. For example, 1.0, 1.3 and 1.6
      // rise by 0.3 twice and are recorded as a total of 0.6 against 0.4.
      if (sortedType2.size() >= 3) {
         float last = sortedType2.get(sortedType2.size() - 1).getReadingValue();
         float secondLast = sortedType2.get(sortedType2.size() - 2).getReadingValue();
         float thirdLast = sortedType2.get(sortedType2.size() - 3).getReadingValue();
         if (last - secondLast > 0.2F && secondLast - thirdLast > 0.2F) {
            this.triggerReadingId = sortedType2.get(sortedType2.size() - 3).getReadingId();
            TestTrigger trigger = new TestTrigger(this.testCreatedOn, last - thirdLast, 0.2F * 2, 2, true);
            this.triggers.add(trigger);
            return true;
         }
      }

      return false;
   }

   /**
    * Maps a reading to ppm through knots at 0, 10 and 50 ppm. The reading knots are the x values,
    * so readings above the 50 ppm knot extend linearly as in interpolateSpline.
    */
   public final double interpolateThreePoint(float knot0, float knot10, float knot50, float x) {
      return this.interpolateSpline(new double[]{knot0, knot10, knot50}, new double[]{0.0, 10.0, 50.0}, x);
   }

   /**
    * Keeps the smallest and largest breath time seen; the first call sets both.
    */
   public final void recordMinMax(int breathTime) {
      Integer min = this.minBreathTime;
      if (min != null) {
         if (min > breathTime) {
            this.minBreathTime = breathTime;
         }
      } else {
         this.minBreathTime = breathTime;
      }

      Integer max = this.maxBreathTime;
      if (max != null && max >= breathTime) {
         return;
      }

      this.maxBreathTime = breathTime;
   }

   /**
    * Ids come from the list size, so they run 0, 1, 2 in arrival order, which the trigger filters
    * depend on. The duration becomes the elapsed time of the newest reading, whatever its type.
    */
   public final void addReading(int readingType, float readingValue, float secElapsed) {
      this.readings.add(new RawReading(this.readings.size(), readingType, readingValue, secElapsed));
      this.durationSec = secElapsed;
   }

   /**
    * CH4 ppm from the final reading of type 11 (hybrid) or type 4 through the stored lfab and the
    * device CH4 10/50 calibration. It is null unless that calibration belongs to this device and
    * both device points are non-zero.
    */
   public final Double getLocalCh4Estimate() {
      Float finalReading = this.getFinalReading(this.hybridMode ? 11 : 4);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
      long addedOn = prefs.getLong("multispline_ch4_added_on", -1L);
      float lfab = prefs.getFloat("multispline_ch4_lfab", -1.0F);
      int did = prefs.getInt("multispline_ch4_did", -1);
      if (finalReading != null && addedOn != -1L && lfab != -1.0F && this.device.s2_ch4_10 != 0.0F && this.device.s2_ch4_50 != 0.0F && did == this.device.device_id) {
         return this.interpolateThreePoint(lfab, this.device.s2_ch4_10, this.device.s2_ch4_50, finalReading);
      }

      return null;
   }

   /**
    * Ensemble-mode H2 from the three A2.1 methods and their blend. It is null unless the stored
    * A2.1 device id matches and lfab is stored, and in that case calculateResistanceH2 receives a
    * valid lfab.
    */
   public final H2A21Result calculateH2A21(double baseH2Reading, double finalH2Reading, int testCount) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
      int did = prefs.getInt("H2 A2.1 did", -1);
      Double weighted = null;
      if (did == this.device.device_id && prefs.getFloat("H2 A2.1 lfab_s1", -1.0F) != -1.0F) {
         Log.v("TestData A21 input", "s1_h2_10 " + this.device.s1_h2_10);
         Log.v("TestData A21 input", "s1_h2_20 " + this.device.s1_h2_20);
         Log.v("TestData A21 input", "s1_h2_50 " + this.device.s1_h2_50);
         Log.v("TestData A21 input", "testCount " + testCount);
         Log.v("TestData A21 input", "baseH2Reading " + baseH2Reading);
         Log.v("TestData A21 input", "finalH2Reading " + finalH2Reading);
         Double dcLogH2 = this.calculateDcLogH2(prefs, baseH2Reading, finalH2Reading);
         double resistanceH2 = this.calculateResistanceH2(prefs, baseH2Reading, finalH2Reading);
         Double bafH2 = this.calculateBafH2(prefs, baseH2Reading, finalH2Reading);
         // The blend weights are a JSON list stored in preferences and parsed with Gson into
         // H2A21WeightResponse objects. A missing or empty result leaves the blend unset and falls
         // back below.
         String weightsJson = prefs.getString("H2 A2.1 weights", null);
         if (weightsJson != null) {
            int crossoverDuration = prefs.getInt("H2 A2.1 crossover duration", -1);
            Type type = new TypeToken<List<H2A21WeightResponse>>() {
            }.getType();
            List<H2A21WeightResponse> weights = new Gson().fromJson(weightsJson, type);
            if (weights != null) {
               // The ppm used to choose weights is the BAF estimate, except when it is above 200,
               // where the RR estimate is passed instead.
               Double estimate = new WeightedH2Calculator(weights, crossoverDuration)
                       .estimateH2(dcLogH2, resistanceH2, bafH2 != null && !(bafH2 <= 200.0) ? Double.valueOf(resistanceH2) : bafH2, resistanceH2, testCount);
               if (estimate != null) {
                  weighted = RangesKt.coerceAtLeast(estimate.doubleValue(), 0.0);
               }
            }
         }

         // Without weights or a blend result, the resistance-ratio estimate is reported as the
         // blended value.
         if (weighted == null) {
            Log.e("GSM A21", "weights missing");
            weighted = resistanceH2;
         }

         Log.d("GSM output", "DC-Log: " + dcLogH2 + ", RR: " + resistanceH2 + ", BAF: " + bafH2 + ", weighted: " + weighted);
         return new H2A21Result(dcLogH2, resistanceH2, bafH2, weighted);
      }

      return null;
   }

   /**
    * Runs the model evaluator on features built from this test. The result is null when no model
    * name is stored for the mode, no evaluator can be loaded, or no inputs can be built.
    */
   public final H2CH4ModelResult runModelPipeline(Double h2SplineResult, int testCount) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
      // Hybrid mode needs both an H2 and a CH4 model name stored; other modes need only the H2
      // one. A stored name equal to the default text counts as unset.
      boolean modelSelected = this.hybridMode
              ? !Intrinsics.areEqual(prefs.getString("h2_gas_sensing_selected_model_gen2", "Model gen2 h2 not set"), "Model gen2 h2 not set")
                && !Intrinsics.areEqual(prefs.getString("ch4_gas_sensing_selected_model_gen2", "Model gen2 ch4 not set"), "Model gen2 ch4 not set")
              : !Intrinsics.areEqual(prefs.getString("h2_gas_sensing_selected_model", "Model h2 not set"), "Model h2 not set");
      Double hybridH2 = null;
      if (modelSelected) {
         float ratio;
         // Hybrid batch 14 devices with fewer than 100 tests mix in the spline: fully up to 74
         // tests, then fading out linearly. For example, 80 tests gives (99 − 80) / 25 = 0.76. At
         // 99 the ratio is 0.0.
         if (this.hybridMode && this.device.batch == 14 && testCount < 100 && h2SplineResult != null) {
            if (testCount < 75) {
               ratio = 1.0F;
            } else {
               ratio = (99.0F - testCount) / 25.0F;
            }
         } else {
            ratio = 0.0F;
         }

         Log.d("TestData", "Hybrid conv - ratio: " + ratio);
         // A loaded evaluator is kept in the field, so later calls on the same instance skip the
         // load.
         if (this.evaluator == null) {
            Log.d("TestData", "Evaluator pipeline missing, attempt to load it locally");
            this.evaluator = new BreathModelLoader().loadEvaluation();
         }

         BreathResult pipeline = this.evaluator;
         if (pipeline != null) {
            // FeatureBuilder gets this object as its scorer, so building inputs calls score(spec)
            // for each feature and can hit the repositories several times.
            FeatureBuilder modelInputs = new FeatureBuilder(this, pipeline);
            Map<FieldName, FieldValue> inputs = modelInputs.buildInputs(this.getHybridMode());
            if (inputs != null) {
               Map<String, Double> outputs = pipeline.evaluate(inputs, h2SplineResult == null ? 0.0 : h2SplineResult, ratio);
               Double h2PPMModel = outputs.get("h2_ppm");
               Double ch4PPMModel = outputs.get("ch4_ppm");
               // Blends the spline and model H2 by the ratio. For example, ratio 0.76, spline 10
               // and model 20 give 7.6 + 0.2 × 20... more exactly 7.6 + 4.8 = 12.4.
               if (ratio > 0.0F && h2SplineResult != null) {
                  double splinePart = h2SplineResult * ratio;
                  hybridH2 = splinePart + h2PPMModel * (1 - ratio);
               }

               return new H2CH4ModelResult(h2PPMModel, ch4PPMModel, hybridH2, modelInputs);
            }
         }

         Log.d("TestData", "Evaluator pipeline missing");
      }

      return null;
   }

   /**
    * H2 ppm from the DC-log method. Calibration readings and the test's final reading are moved
    * into natural-log space, each calibration knot is scaled by a factor linear in ln(lfab) /
    * ln(base), and the spline maps ln(final) to ppm. The result is not floored at 0.
    */
   public final Double calculateDcLogH2(SharedPreferences prefs, double baseH2Reading, double finalH2Reading) {
      DCLogParams params = this.loadDcLogParams(prefs);
      if (params == null) {
         return null;
      }

      float lfab_s1 = params.getLfab_s1();
      float slope_10 = params.getSlope_10();
      float intercept_10 = params.getIntercept_10();
      Float slope_20 = params.getSlope_20();
      Float intercept_20 = params.getIntercept_20();
      float slope_50 = params.getSlope_50();
      float intercept_50 = params.getIntercept_50();
      Float knot_adj = params.getS1_h2_75_log_knot_adj();
      float lfab_s1_log = (float) Math.log(lfab_s1);
      double base_s1_log = Math.log(baseH2Reading);
      double final_s1_log = Math.log(finalH2Reading);
      double lfab_base_s1_log = lfab_s1_log / base_s1_log;
      float s1_h2_10_log = (float) Math.log(this.getDevice().s1_h2_10);
      double log_ms_10_adj = slope_10 * lfab_base_s1_log + intercept_10;
      double s1_h2_10_log_adj = s1_h2_10_log * log_ms_10_adj;
      float s1_h2_50_log = (float) Math.log(this.getDevice().s1_h2_50);
      double log_ms_50_adj = slope_50 * lfab_base_s1_log + intercept_50;
      double s1_h2_50_log_adj = s1_h2_50_log * log_ms_50_adj;
      // Zero knot: the log-space line through the 10 and 50 ppm knots extended down to 0 ppm, but
      // never below ln(base). For example, knots 5.7 and 6.1 give 5.7 − 10 × (0.4 / 40) = 5.6.
      double s1_h2_0_log_adj = Math.max(s1_h2_10_log_adj - 10 * ((s1_h2_50_log_adj - s1_h2_10_log_adj) / 40), base_s1_log);
      Log.v("TestData A21 DC-Log", "lfab_s1 " + lfab_s1);
      Log.v("TestData A21 DC-Log", "slope10 " + slope_10);
      Log.v("TestData A21 DC-Log", "intercept10 " + intercept_10);
      Log.v("TestData A21 DC-Log", "slope50 " + slope_50);
      Log.v("TestData A21 DC-Log", "intercept50 " + intercept_50);
      Log.v("TestData A21 DC-Log", "lfab_s1_log " + lfab_s1_log);
      Log.v("TestData A21 DC-Log", "base_s1_log " + base_s1_log);
      Log.v("TestData A21 DC-Log", "final_s1_log " + final_s1_log);
      Log.v("TestData A21 DC-Log", "lfab_base_s1_log " + lfab_base_s1_log);
      Log.v("TestData A21 DC-Log", "s1_h2_10_log " + s1_h2_10_log);
      Log.v("TestData A21 DC-Log", "log_ms_10_adj " + log_ms_10_adj);
      Log.v("TestData A21 DC-Log", "s1_h2_10_log_adj " + s1_h2_10_log_adj);
      Log.v("TestData A21 DC-Log", "s1_h2_50_log " + s1_h2_50_log);
      Log.v("TestData A21 DC-Log", "log_ms_50_adj " + log_ms_50_adj);
      Log.v("TestData A21 DC-Log", "s1_h2_50_log_adj " + s1_h2_50_log_adj);
      Log.v("TestData A21 DC-Log", "s1_h2_0_log_adj " + s1_h2_0_log_adj);
      List<Double> log_final = CollectionsKt.mutableListOf(new Double[]{s1_h2_0_log_adj, s1_h2_10_log_adj, s1_h2_50_log_adj});
      List<Double> log_final_ppm = CollectionsKt.mutableListOf(new Double[]{0.0, 10.0, 50.0});
      // The 20 ppm knot is inserted at index 2 so the knots stay ordered. It needs a positive
      // device 20 ppm reading and the stored slope and intercept pair.
      if (this.getDevice().s1_h2_20 > 0.0F && slope_20 != null && intercept_20 != null) {
         float s1_h2_20_log = (float) Math.log(this.getDevice().s1_h2_20);
         double log_ms_20_adj = slope_20 * lfab_base_s1_log + intercept_20;
         double s1_h2_20_log_adj = s1_h2_20_log * log_ms_20_adj;
         Log.v("TestData A21 DC-Log", "slope20 " + slope_20);
         Log.v("TestData A21 DC-Log", "intercept20 " + intercept_20);
         Log.v("TestData A21 DC-Log", "s1_h2_20_log " + s1_h2_20_log);
         Log.v("TestData A21 DC-Log", "log_ms_20_adj " + log_ms_20_adj);
         Log.v("TestData A21 DC-Log", "s1_h2_20_log_adj " + s1_h2_20_log_adj);
         log_final.add(2, s1_h2_20_log_adj);
         log_final_ppm.add(2, 20.0);
      }

      // The 75 ppm knot is appended after 50. It scales the unadjusted log of the 50 ppm reading.
      if (knot_adj != null) {
         double s1_h2_75_log_adj = s1_h2_50_log * knot_adj;
         Log.v("TestData A21 DC-Log", "s1_h2_75_log_adj " + s1_h2_75_log_adj);
         log_final.add(s1_h2_75_log_adj);
         log_final_ppm.add(75.0);
      }

      double final_ppm = this.interpolateSpline(CollectionsKt.toDoubleArray(log_final), CollectionsKt.toDoubleArray(log_final_ppm), final_s1_log);
      Log.d("TestData A21 DC-Log", "h2 ppm " + final_ppm);
      return final_ppm;
   }

   /**
    * H2 ppm from resistance ratios: each calibration reading divided by the stored lfab is a knot,
    * 1.0 is the 0 ppm knot, and the test ratio final / base is mapped through the spline. For
    * example, lfab 200 and s1_h2_10 = 300 give a 10 ppm knot of 1.5.
    */
   public final double calculateResistanceH2(SharedPreferences prefs, double baseH2Reading, double finalH2Reading) {
      float lfab_s1 = prefs.getFloat("H2 A2.1 lfab_s1", -1.0F);
      double s1_h2_10 = this.device.s1_h2_10 / lfab_s1;
      double s1_h2_50 = this.device.s1_h2_50 / lfab_s1;
      double rs_r0_test = finalH2Reading / baseH2Reading;
      Log.v("TestData A21 RR", "lfab_s1 " + lfab_s1);
      Double s1_h2_0 = 1.0;
      Log.v("TestData A21 RR", "s1_h2_0_rs_r0 " + s1_h2_0);
      Log.v("TestData A21 RR", "s1_h2_10_rs_r0 " + s1_h2_10);
      Log.v("TestData A21 RR", "s1_h2_50_rs_r0 " + s1_h2_50);
      Log.v("TestData A21 RR", "rs_r0_test " + rs_r0_test);
      List<Double> rs_r0 = CollectionsKt.mutableListOf(new Double[]{s1_h2_0, s1_h2_10, s1_h2_50});
      List<Double> rs_r0_ppm = CollectionsKt.mutableListOf(new Double[]{0.0, 10.0, 50.0});
      float s1_h2_20_reading = this.device.s1_h2_20;
      // Optional knots follow the same rules as in calculateDcLogH2: 20 ppm is inserted when the
      // device has a positive 20 ppm reading, and 75 ppm is appended from the stored knot factor.
      if (s1_h2_20_reading > 0.0F) {
         double s1_h2_20 = s1_h2_20_reading / lfab_s1;
         Log.v("TestData A21 RR", "s1_h2_20_rs_r0 " + s1_h2_20);
         rs_r0.add(2, s1_h2_20);
         rs_r0_ppm.add(2, 20.0);
      }

      float knot_adj = prefs.getFloat("multispline_s1_h2_75_knot_adj", -1.0F);
      if (knot_adj != -1.0F) {
         float s1_h2_75 = this.device.s1_h2_50 * knot_adj;
         float s1_h2_75_rs_r0 = s1_h2_75 / lfab_s1;
         Log.v("TestData A21 RR", "s1_h2_75 " + s1_h2_75);
         Log.v("TestData A21 RR", "s1_h2_75_rs_r0 " + s1_h2_75_rs_r0);
         rs_r0.add((double) s1_h2_75_rs_r0);
         rs_r0_ppm.add(75.0);
      }

      double final_ppm = this.interpolateSpline(CollectionsKt.toDoubleArray(rs_r0), CollectionsKt.toDoubleArray(rs_r0_ppm), rs_r0_test);
      Log.d("TestData A21 RR", "h2 ppm " + final_ppm);
      return final_ppm;
   }

   /**
    * H2 ppm from BAF factors: each calibration reading is scaled by (base / lfab) / bafN + 1 and
    * the final reading is mapped through those knots. It is null without stored BAF parameters,
    * and the result is floored at 0.
    */
   public final Double calculateBafH2(SharedPreferences prefs, double baseH2Reading, double finalH2Reading) {
      BAFParams params = this.loadBafParams(prefs);
      if (params == null) {
         return null;
      }

      float lfab_s1 = params.getLfab_s1();
      float baf10 = params.getBaf10();
      Float baf20 = params.getBaf20();
      float baf50 = params.getBaf50();
      Float knot_adj = params.getS1_h2_75_knot_adj();
      // For example, base 220 and lfab 200 give a baseline ratio of 1.1, and baf10 = 2 then gives
      // 1.1 / 2 + 1 = 1.55.
      double baseline_ratio = baseH2Reading / lfab_s1;
      double one = 1;
      double baf_10_adj = baseline_ratio / baf10 + one;
      double baf_50_adj = baseline_ratio / baf50 + one;
      double s1_h2_10_baf_adj = this.getDevice().s1_h2_10 * baf_10_adj;
      double s1_h2_50_baf_adj = this.getDevice().s1_h2_50 * baf_50_adj;
      if (baseH2Reading < s1_h2_10_baf_adj) {
         baseH2Reading += s1_h2_10_baf_adj;
      }

      Log.v("TestData A21 BAF", "lfab_s1 " + lfab_s1);
      Log.v("TestData A21 BAF", "baselineRatio " + baseline_ratio);
      Log.v("TestData A21 BAF", "baf_10_adj " + baf_10_adj);
      Log.v("TestData A21 BAF", "baf_50_adj " + baf_50_adj);
      Log.v("TestData A21 BAF", "s1_h2_0_baf_adj " + baseH2Reading);
      Log.v("TestData A21 BAF", "s1_h2_10_baf_adj " + s1_h2_10_baf_adj);
      Log.v("TestData A21 BAF", "s1_h2_50_baf_adj " + s1_h2_50_baf_adj);
      List<Double> baf = CollectionsKt.mutableListOf(new Double[]{baseH2Reading, s1_h2_10_baf_adj, s1_h2_50_baf_adj});
      List<Double> baf_ppm = CollectionsKt.mutableListOf(new Double[]{0.0, 10.0, 50.0});
      // The 20 ppm knot needs a positive device 20 ppm reading and a stored BAF 20; the 75 ppm
      // knot scales the adjusted 50 ppm knot.
      if (this.getDevice().s1_h2_20 > 0.0F && baf20 != null) {
         double baf_20_adj = baseline_ratio / baf20 + one;
         double s1_h2_20_baf_adj = this.getDevice().s1_h2_20 * baf_20_adj;
         Log.v("TestData A21 BAF", "baf_20_adj " + baf_20_adj);
         Log.v("TestData A21 BAF", "s1_h2_20_baf_adj " + s1_h2_20_baf_adj);
         baf.add(2, s1_h2_20_baf_adj);
         baf_ppm.add(2, 20.0);
      }

      if (knot_adj != null) {
         double s1_h2_75_baf_adj = s1_h2_50_baf_adj * knot_adj;
         Log.v("TestData A21 BAF", "s1_h2_75_baf_adj " + s1_h2_75_baf_adj);
         baf.add(s1_h2_75_baf_adj);
         baf_ppm.add(75.0);
      }

      double final_ppm = this.interpolateSpline(CollectionsKt.toDoubleArray(baf), CollectionsKt.toDoubleArray(baf_ppm), finalH2Reading);
      Log.d("TestData A21 BAF", "h2 ppm " + final_ppm);
      return Math.max(0.0, final_ppm);
   }

   /**
    * Basic three-point spline for type 1, plus an optional second estimate using stored ABC
    * constants for this device. The type-1 final reading is unboxed to a float, so type-1 readings
    * must exist.
    */
   public final H2SplineResult calculateH2Spline() {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
      long addedOn = prefs.getLong("multispline_h2_added_on", -1L);
      float lfab = prefs.getFloat("multispline_h2_lfab", -1.0F);
      int did = prefs.getInt("multispline_h2_did", -1);
      Double h2PPMWithABC = null;
      Float localLfab;
      if (lfab != -1.0F && addedOn != -1L && did == this.device.device_id) {
         localLfab = lfab;
      } else {
         localLfab = null;
      }

      float finalReading = this.getFinalReading(1);
      // The zero knot is the stored local lfab when it is stored for this device, and the device
      // zero-gas reading otherwise.
      float zeroKnot = localLfab == null ? this.device.s1_zero_gas : localLfab;
      double h2PPMNoABC = this.interpolateThreePoint(zeroKnot, this.device.s1_h2_10, this.device.s1_h2_50, finalReading);
      boolean abcRequired = prefs.getBoolean("abc_required", false);
      boolean abcDevice = prefs.getInt("abc_did", -1) == this.device.device_id;
      if (abcRequired && abcDevice) {
         float abcZ = prefs.getFloat("abc_z", -1.0F);
         float abcK1 = prefs.getFloat("abc_k1", -1.0F);
         float abcK2 = prefs.getFloat("abc_k2", -1.0F);
         float abcK3 = prefs.getFloat("abc_k3", -1.0F);
         // The ABC estimate runs only when it is required, the stored ABC device id matches, and
         // k1 > k2 > k3. It maps the Rs/R0 of the final reading relative to abc_z through knots
         // k1, k2, k3 at 0, 10 and 50 ppm.
         if (abcK1 > abcK2 && abcK2 > abcK3) {
            float one = 1;
            h2PPMWithABC = this.interpolateThreePoint(abcK1, abcK2, abcK3, (1023.0F / finalReading - one) / (1023.0F / abcZ - one));
         }
      }

      return new H2SplineResult(h2PPMNoABC, h2PPMWithABC);
   }

   /**
    * Produces the TestScore. It computes the candidate H2 values for the mode and picks one,
    * derives CH4 from it, runs the model pipeline, and fills gaps from the model. It then scores,
    * stores model inputs, builds the TestScore and sets the saturation flag.
    */
   public final void computeResults() {
      int breathCount = new BreathLogRepo().countTests(this.userId, this.device.device_id);
      Integer index = this.testIndex;
      // For example, 40 stored tests and a test index of 3 give a count of 37 for the A2.1 weights
      // and the model ratio.
      int testCount = breathCount - (index == null ? 0 : index);
      Double weightedH2 = null;
      Double dcLogH2 = null;
      Double resistanceH2 = null;
      Double bafH2 = null;
      Double splineH2 = null;
      Double multisplineH2 = null;
      Double multisplineV2H2 = null;
      H2SplineResult splineResult = null;
      // Ensemble mode computes only the A2.1 values from type 24; other modes compute only the
      // spline and multispline values. The fields of the other group stay null.
      if (this.ensembleMode) {
         Float baseReading = this.getBaseReading(24);
         Float finalReading = this.getFinalReading(24);
         if (baseReading != null && finalReading != null) {
            H2A21Result a21Result = this.calculateH2A21(baseReading, finalReading, testCount);
            dcLogH2 = a21Result == null ? null : a21Result.getH2MultisplineLog();
            resistanceH2 = a21Result == null ? null : a21Result.getH2ResistanceRatio();
            bafH2 = a21Result == null ? null : a21Result.getH2BAFRatio();
            weightedH2 = a21Result == null ? null : a21Result.getH2MixedWeight();
            Log.d("TestData", "Calculated h2 for ens - dclog:" + dcLogH2 + ", RR: " + resistanceH2 + ", BAF: " + bafH2 + ", weighted: " + weightedH2);
         }
      } else {
         splineResult = this.calculateH2Spline();
         Double withAbc = splineResult.getH2PPMWithABC();
         // The ABC estimate replaces the basic spline whenever it exists.
         splineH2 = withAbc == null ? Double.valueOf(splineResult.getH2PPMNoABC()) : withAbc;
         Log.d("TestData", "Calculated h2 with spline - NoABC:" + splineResult.getH2PPMNoABC() + ", ABC: " + splineResult.getH2PPMWithABC());
         Pair<Double, Double> multispline = this.computeH2Multispline(this.device);
         multisplineH2 = multispline.getFirst();
         multisplineV2H2 = multispline.getSecond();
         Log.d("TestData", "Calculated h2 with multispline - V1:" + multisplineH2 + ", V2: " + multisplineV2H2);
      }

      // within two weeks of the device calibration the basic spline is preferred
      boolean useBasicSpline = this.hybridMode && System.currentTimeMillis() - this.getDeviceCalDate() < 1209600000L;
      Log.d("TestData", "Should use basic spline " + useBasicSpline + ", " + System.currentTimeMillis() + ", " + this.getDeviceCalDate());
      // H2 priority: the spline while the device calibration is recent in hybrid mode, then the
      // A2.1 blend, RR, BAF, DC-log, multispline v2 and v1. -1 marks "none found".
      // getDeviceCalDate returns -1 when nothing is stored, which makes the elapsed time huge and
      // turns the recent-calibration rule off.
      double h2PPMToUse;
      if (useBasicSpline && splineH2 != null) {
         h2PPMToUse = splineH2;
      } else if (weightedH2 != null) {
         h2PPMToUse = weightedH2;
      } else if (resistanceH2 != null) {
         h2PPMToUse = resistanceH2;
      } else if (bafH2 != null) {
         h2PPMToUse = bafH2;
      } else if (dcLogH2 != null) {
         h2PPMToUse = dcLogH2;
      } else if (multisplineV2H2 != null) {
         h2PPMToUse = multisplineV2H2;
      } else if (multisplineH2 != null) {
         h2PPMToUse = multisplineH2;
      } else {
         h2PPMToUse = -1.0;
      }

      double ch4PPMToUse = -1.0;
      Double ch4Multispline;
      Double ch4MultisplineAdj;
      // CH4 multispline values are computed only when an H2 ppm was chosen, because that value is
      // one of its inputs.
      if (h2PPMToUse != -1.0) {
         // Mask 4 sets the CH4 final argument to null, so computeCh4Multispline reads the final
         // value from this test's readings.
         ch4Multispline = computeCh4WithDefaults(this, this.device, h2PPMToUse, null, 4, null);
         Log.d("TestData", "Calculated ch4 with multispline - " + ch4Multispline);
         ch4MultisplineAdj = this.computeCh4Adjusted(this.device, h2PPMToUse, ch4Multispline);
         Log.d("TestData", "Calculated ch4 with multispline adj - " + ch4MultisplineAdj);
      } else {
         Log.d("TestData", "No H2 input, skip calculating ch4 multispline");
         ch4Multispline = null;
         ch4MultisplineAdj = null;
      }

      H2CH4ModelResult modelResult = this.runModelPipeline(splineH2, testCount);
      Double h2PPMModel = modelResult == null ? null : modelResult.getH2PPMModel();
      Double ch4PPMModel = modelResult == null ? null : modelResult.getCh4PPMModel();
      FeatureBuilder modelInputs = modelResult == null ? null : modelResult.getModelInputs();
      Double h2SplineModel = modelResult == null ? null : modelResult.getH2SplineModel();
      Log.d("TestData", "ModelResult: " + h2PPMModel + ", " + ch4PPMModel + ", " + h2SplineModel);
      // When no calibration value was found, the spline-and-model blend is tried first, then the
      // model H2 floored at 0. A model result of exactly -1 is ignored.
      if (h2PPMToUse == -1.0) {
         if (h2SplineModel != null) {
            h2PPMToUse = h2SplineModel;
         } else if (h2PPMModel != null && !Intrinsics.areEqual(h2PPMModel, -1.0)) {
            h2PPMToUse = RangesKt.coerceAtLeast(h2PPMModel.doubleValue(), 0.0);
         }
      }

      // As a last step, a non-hybrid test takes the plain spline. Otherwise the H2 result is
      // flagged unavailable and later counts as 0 in the score.
      if (h2PPMToUse == -1.0) {
         Log.d("TestData", "h2PPMToUse still null: " + h2PPMToUse);
         if (!this.hybridMode && splineH2 != null) {
            h2PPMToUse = splineH2;
         } else {
            this.h2Unavailable = true;
         }
      }

      // CH4 priority: the local CH4 spline when the recent-calibration rule applies and the spline
      // H2 is under 3 ppm, then the adjusted multispline, the plain multispline, and the model. In
      // hybrid mode, finding no CH4 also marks the test as unavailable.
      boolean lowSpline = useBasicSpline && splineH2 != null && splineH2 < 3.0;
      Double localCh4 = this.getLocalCh4Estimate();
      if (lowSpline && localCh4 != null) {
         ch4PPMToUse = localCh4;
      } else if (ch4MultisplineAdj != null) {
         ch4PPMToUse = ch4MultisplineAdj;
      } else if (ch4Multispline != null) {
         ch4PPMToUse = ch4Multispline;
      } else if (ch4PPMModel != null && !Intrinsics.areEqual(ch4PPMModel, -1.0)) {
         ch4PPMToUse = RangesKt.coerceAtLeast(ch4PPMModel.doubleValue(), 0.0);
      } else if (this.hybridMode) {
         this.h2Unavailable = true;
      }

      // Negative and -1 values count as 0 in the scores, while the TestScore keeps the unclamped
      // choices.
      double ch4Clamped = RangesKt.coerceAtLeast(ch4PPMToUse, 0.0);
      double h2Clamped = RangesKt.coerceAtLeast(h2PPMToUse, 0.0);
      float score = this.toFScore(h2Clamped + ch4Clamped);
      float fscore_h2 = this.toFScore(h2Clamped);
      float fscore_ch4 = this.toFScore(ch4Clamped);
      // Model feature values are saved and uploaded only when none are stored yet for this test's
      // timestamp, so calling this again does not duplicate them.
      if (modelInputs != null) {
         List<FeatureValue> scoreData = modelInputs.updateTestValues((float) h2Clamped, this.getTestCreatedOn());
         FeatureValueRepository repo = new FeatureValueRepository();
         if (!repo.hasValueAt(this.getTestCreatedOn())) {
            repo.saveValues(scoreData, false);
            repo.uploadValues(null);
         }
      }

      this.testScore = new TestScore(score, fscore_h2, fscore_ch4, h2PPMToUse, ch4PPMToUse,
              splineResult == null ? null : Double.valueOf(splineResult.getH2PPMNoABC()),
              splineResult == null ? null : splineResult.getH2PPMWithABC(),
              localCh4, h2PPMModel, ch4PPMModel, multisplineH2, multisplineV2H2, h2SplineModel,
              dcLogH2, resistanceH2, bafH2, weightedH2, ch4Multispline, ch4MultisplineAdj);
      this.saturated = this.detectSaturation();
   }

   /**
    * Decides from the type-1 readings at and after the trigger, sorted by time, whether the signal
    * fell back during the breath. Ensemble mode always returns false.
    */
   public final boolean detectSaturation() {
      if (this.ensembleMode) {
         return false;
      }

      // Allowed fall: 2.5% of the span from zero gas to the larger of the 50 and 100 ppm
      // calibration readings. For example, 500 and 100 give 400 × 0.025 = 10.
      double noRiseThreshold = (Math.max(this.device.s1_h2_50, this.device.s1_h2_100) - this.device.s1_zero_gas) * 0.025;
      List<RawReading> h2Readings = new ArrayList<>();
      for (RawReading reading : this.readings) {
         if (reading.getReadingType() == 1 && reading.getReadingId() >= this.getTriggerReadingId()) {
            h2Readings.add(reading);
         }
      }

      List<RawReading> sorted = CollectionsKt.sortedWith(h2Readings, (first, second) -> Float.compare(first.getSecElapsed(), second.getSecElapsed()));
      List<Float> values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));
      for (RawReading reading : sorted) {
         values.add(reading.getReadingValue());
      }

      // In hybrid mode, each run of five readings is checked. It reports saturation when the
      // newest is below the oldest minus the allowed fall, or when at least two of the four steps
      // go down.
      if (this.hybridMode) {
         int lastIndex = values.size() - 1;
         for (int i = 4; i <= lastIndex; i++) {
            double current = values.get(i);
            if (current < values.get(i - 4).doubleValue() - noRiseThreshold) {
               return true;
            }

            // count drops within the last five readings
            int drops = values.get(i) < values.get(i - 1) ? 1 : 0;
            if (values.get(i - 1) < values.get(i - 2)) {
               drops++;
            }
            if (values.get(i - 2) < values.get(i - 3)) {
               drops++;
            }
            if (values.get(i - 3) < values.get(i - 4)) {
               drops++;
            }
            if (drops >= 2) {
               return true;
            }
         }
      } else if (values.size() > 2) {
         // Otherwise each reading is compared with the two before it. Two falls in a row, or a
         // value below the reading two steps back minus the allowed fall, count as saturation.
         float previous = values.get(1);
         float beforePrevious = values.get(0);
         int lastIndex = values.size() - 1;
         for (int i = 2; i <= lastIndex; i++) {
            float current = values.get(i);
            if (current < previous && previous < beforePrevious) {
               return true;
            }
            if (current < beforePrevious - noRiseThreshold) {
               return true;
            }
            beforePrevious = previous;
            previous = current;
         }
      }

      return false;
   }

   /**
    * Maps ppm to a 0–100 score. Values at or below 0 give 0 and values of 200 or more give 100. In
    * between, a spline through (0, 0), (50, 85), (100, 95) and (200, 100) is used, so 50 ppm gives
    * 85.
    */
   public final float toFScore(double ppm) {
      if (ppm <= 0.0) {
         return 0.0F;
      }

      if (ppm >= 200.0) {
         return 100.0F;
      }

      double[] ppmKnots = {0.0, 50.0, 100.0, 200.0};
      return (float) new SplineInterpolator(ppmKnots, new double[]{0.0, 85.0, 95.0, 100.0}).interpolate(ppm);
   }

   /**
    * Computes the score if needed and returns the test row, the filtered readings and the
    * metadata. It is null only when no score exists after computeResults.
    */
   public final Triple<Test, List<Reading>, MetaData> buildTestResult() {
      if (!this.hasTestScore()) {
         this.computeResults();
      }

      TestScore score = this.testScore;
      if (score == null) {
         return null;
      }

      Log.d("TestData", "Test score calculated: " + score);
      Long session;
      Integer index;
      Double value;
      Float initial;
      // Missing optional values are written as -1, and booleans are stored as 1 or 0.
      Test test = new Test(this.getUserId(), (session = this.getChallengeCreatedOn()) == null ? -1L : session, this.getTestCreatedOn(),
              this.getDurationSec(), (index = this.getTestIndex()) == null ? -1 : index, this.getDevice().device_id,
              "Android", "v6.8.5", this.getFirmwareVersion(), "", "",
              score.getFScore(), score.getFScoreH2(), score.getFScoreCH4(),
              this.getPractice() ? 1 : 0, this.getH2Unavailable() ? 1 : 0, this.getSaturated() ? 1 : 0, this.getCancelled() ? 1 : 0,
              (value = score.getH2PPMNoABC()) == null ? -1.0 : value,
              (value = score.getH2PPMWithABC()) == null ? -1.0 : value,
              (value = score.getCh4SplinePPM()) == null ? -1.0 : value,
              (value = score.getH2PPMModel()) == null ? -1.0 : value,
              (value = score.getCh4PPMModel()) == null ? -1.0 : value,
              (value = score.getH2Multispline()) == null ? -1.0 : value,
              (value = score.getH2MultisplineV2()) == null ? -1.0 : value,
              (value = score.getH2SplineModel()) == null ? -1.0 : value,
              (value = score.getH2MultisplineLog()) == null ? -1.0 : value,
              (value = score.getH2ResistanceRatio()) == null ? -1.0 : value,
              (value = score.getH2BAFRatio()) == null ? -1.0 : value,
              (value = score.getH2MixedWeight()) == null ? -1.0 : value,
              (value = score.getCh4Multispline()) == null ? -1.0 : value,
              (value = score.getCh4MultisplineAdj()) == null ? -1.0 : value,
              3, this.getDevice().device_gen_id, score.getH2PPM(),
              (value = score.getCh4PPM()) != null ? value : -1.0,
              (initial = this.getBatteryPercent()) == null ? -1.0F : initial,
              this.getUntethered() ? 1 : 0, this.getPreExhale() ? 1 : 0, this.getTriggered() ? 1 : 0);
      List<Reading> readingList = this.buildReadings();
      MetaData metaData = this.buildMetaData();
      return new Triple<>(test, readingList, metaData);
   }

   /**
    * Live trigger check for one type against the newest reading and the latest reading at least
    * one second older. Types 1, 11 and 24 record a TestTrigger with the change, the threshold and
    * whether it fired. Other types record nothing.
    */
   public final void checkTrigger(int readingType) {
      boolean alreadyChecked = false;
      for (TestTrigger trigger : this.triggers) {
         if (trigger.reading_type == readingType) {
            alreadyChecked = true;
            break;
         }
      }

      // Any existing record for the type ends the check, so each of types 1, 11 and 24 is
      // evaluated once. This happens as soon as a reading one second older exists, whether or not
      // it fired.
      if (alreadyChecked) {
         return;
      }

      List<RawReading> matching = new ArrayList<>();
      for (RawReading reading : this.readings) {
         if (reading.getReadingType() == readingType) {
            matching.add(reading);
         }
      }

      RawReading latest = CollectionsKt.lastOrNull(matching);
      if (latest == null) {
         return;
      }

      // latest reading at least one second before the newest one
      RawReading previous = null;
      ListIterator<RawReading> iterator = matching.listIterator(matching.size());
      while (iterator.hasPrevious()) {
         RawReading candidate = iterator.previous();
         // For example, a newest reading at 5.4 s pairs with the latest reading at or before 4.4
         // s.
         if (candidate.getSecElapsed() <= latest.getSecElapsed() - 1) {
            previous = candidate;
            break;
         }
      }

      if (previous == null) {
         return;
      }

      float rise = latest.getReadingValue() - previous.getReadingValue();
      boolean triggered = false;
      if (readingType == 1) {
         float threshold = this.computeH2Trigger();
         if (rise > threshold) {
            triggered = true;
         }

         this.triggers.add(new TestTrigger(this.testCreatedOn, rise, threshold, 1, triggered));
         if (triggered) {
            Log.d("TestData", "A2 triggered by H2: " + rise + "/" + threshold);
         }
      } else if (readingType == 11) {
         float threshold = this.computeCh4Trigger();
         if (rise > threshold) {
            triggered = true;
         }

         this.triggers.add(new TestTrigger(this.testCreatedOn, rise, threshold, 11, triggered));
         if (triggered) {
            Log.d("TestData", "A2 triggered by CH4: " + rise + "/" + threshold);
         }
      } else if (readingType == 24) {
         float threshold = this.computeH2Trigger();
         // Type 24 fires when the change is below the threshold rather than above it.
         if (rise < threshold) {
            triggered = true;
         }

         this.triggers.add(new TestTrigger(this.testCreatedOn, rise, threshold, 24, triggered));
         if (triggered) {
            Log.d("TestData", "A2 triggered by H2(ENS): " + rise + "/" + threshold);
         }
      }
   }

   /**
    * Converts readings into stored Reading rows. Each timestamp is testCreatedOn plus elapsed
    * seconds in milliseconds, and each row's index is its position in the output, not its original
    * id.
    */
   public final List<Reading> buildReadings() {
      List<Reading> output = new ArrayList<>();
      for (RawReading reading : this.readings) {
         // Outside hybrid mode, readings more than 50 ids before the trigger are dropped; for
         // example, trigger 120 drops ids up to 70. Skipped types are always dropped.
         if (!this.hybridMode && reading.getReadingId() <= this.triggerReadingId - 50 || this.skippedTypes.contains(reading.getReadingType())) {
            continue;
         }

         Long session = this.challengeCreatedOn;
         Integer index = this.testIndex;
         Reading localReading = new Reading(this.userId, session == null ? -1L : session, this.testCreatedOn,
                 (long) (1000 * reading.getSecElapsed()) + this.testCreatedOn, index == null ? -1 : index, output.size(),
                 reading.getSecElapsed(), reading.getReadingType(), reading.getReadingValue());
         output.add(localReading);
      }

      return output;
   }

   /**
    * Returns null unless lfab and the 10 and 50 ppm BAF factors are stored, with -1 marking "not
    * stored". The 20 ppm factor and the 75 ppm knot adjustment are optional and become null when
    * absent.
    */
   public final BAFParams loadBafParams(SharedPreferences prefs) {
      float lfab = prefs.getFloat("H2 A2.1 lfab_s1", -1.0F);
      float baf10 = prefs.getFloat("H2 A2.1 BAF 10", -1.0F);
      float baf50 = prefs.getFloat("H2 A2.1 BAF 50", -1.0F);
      if (lfab != -1.0F && baf10 != -1.0F && baf50 != -1.0F) {
         Float baf20 = prefs.getFloat("H2 A2.1 BAF 20", -1.0F);
         Float baf20Value = Intrinsics.areEqual(baf20, -1.0F) ? null : baf20;
         Float knotAdj = prefs.getFloat("multispline_s1_h2_75_knot_adj", -1.0F);
         Float knotAdjValue = !Intrinsics.areEqual(knotAdj, -1.0F) ? knotAdj : null;
         return new BAFParams(lfab, baf10, baf20Value, baf50, knotAdjValue);
      }

      return null;
   }

   /**
    * Base value for a type: an entry in deviceBaseReadings wins. Otherwise it is the newest
    * reading at or before the trigger, or, when there is none (for example, before a trigger), the
    * first reading of the type. It is null only if the type has no readings at all.
    */
   public final Float getBaseReading(int readingType) {
      if (this.deviceBaseReadings.get(readingType) != null) {
         return this.deviceBaseReadings.get(readingType);
      }

      RawReading lastReading = null;
      ListIterator<RawReading> iterator = this.readings.listIterator(this.readings.size());
      while (iterator.hasPrevious()) {
         RawReading candidate = iterator.previous();
         if (candidate.getReadingType() == readingType && candidate.getReadingId() <= this.getTriggerReadingId()) {
            lastReading = candidate;
            break;
         }
      }

      if (lastReading == null) {
         RawReading firstReading = null;
         for (RawReading candidate : this.readings) {
            if (candidate.getReadingType() == readingType) {
               firstReading = candidate;
               break;
            }
         }

         if (firstReading != null) {
            return firstReading.getReadingValue();
         }

         Log.e("TestData", "Failed to get base reading of type: " + readingType);
         return null;
      }

      return lastReading.getReadingValue();
   }

   /**
    * Hybrid-only CH4 correction for drift on type 11. It recomputes the multispline with the drift
    * removed when the recent pre-trigger value rose more than 10% over the starting value. The
    * result is kept between 90% of the last test's CH4 and the uncorrected value.
    */
   public final Double computeCh4Adjusted(Device device, double h2Multispline, Double ch4Multispline) {
      if (!this.hybridMode) {
         return null;
      }

      if (ch4Multispline == null) {
         return null;
      }

      Float ch4Base = this.getBaseReading(11);
      Float ch4Final = this.getFinalReading(11);
      Float ch4RecentPeak = this.getRecentReading(11);
      if (ch4Base != null && ch4Final != null && ch4RecentPeak != null) {
         Test lastTest = new BreathLogRepo().getLatestTest(device.device_id, true);
         Float initialCh4Reading;
         // only a test from the last 30 minutes is taken into account
         if (lastTest != null && lastTest.test_created_on > System.currentTimeMillis() - 1800000) {
            initialCh4Reading = new BreathLogRepo().getReadingAt(lastTest.test_created_on);
         } else {
            initialCh4Reading = null;
         }

         // Without a recent earlier test or a reading at its time, the current base is the
         // reference.
         if (initialCh4Reading == null) {
            initialCh4Reading = ch4Base;
         }

         // A zero reference would divide by zero in the next check, so no correction is made.
         if (Intrinsics.areEqual(initialCh4Reading, 0.0F)) {
            return null;
         }

         // For example, a reference of 100 and a recent value of 115 give 0.15 > 0.1. The drift is
         // recent minus base, and it is taken off the final reading before recalculating.
         if ((ch4RecentPeak - initialCh4Reading) / initialCh4Reading > 0.1) {
            float drift = ch4RecentPeak - ch4Base;
            Double recalculated = this.computeCh4Multispline(device, h2Multispline, ch4Final - drift);
            if (recalculated == null) {
               return null;
            }

            double result = recalculated;
            // The floor of 90% of the last test's CH4 applies only when a last test exists; the
            // cap at the uncorrected value applies in every case.
            if (lastTest != null) {
               double lastCh4 = lastTest.ch4_ppm;
               if (result < lastCh4 * 0.9) {
                  result = lastCh4 * 0.9;
               }
            }

            return result > ch4Multispline ? ch4Multispline.doubleValue() : result;
         }
      }

      return null;
   }

   /**
    * CH4 ppm for a given H2 ppm. It finds the sensor 2 reading expected for that H2 level,
    * corrects the final reading for baseline drift, and inverts a linear CH4 calibration whose
    * slope and intercept are adjusted by splines over H2 ppm. The result is floored at 0.
    */
   public final Double computeCh4Multispline(Device device, double h2Multispline, Float ch4Final) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
      long addedOn = prefs.getLong("multispline_ch4_added_on", -1L);
      float lfab = prefs.getFloat("multispline_ch4_lfab", -1.0F);
      float driftSlope = prefs.getFloat("multispline_ch4_drift_slope", -999.0F);
      float slope0 = prefs.getFloat("multispline_ch4_slope_0", -1.0F);
      float slope10 = prefs.getFloat("multispline_ch4_slope_10", -1.0F);
      float slope50 = prefs.getFloat("multispline_ch4_slope_50", -1.0F);
      float intercept0 = prefs.getFloat("multispline_ch4_intercept_0", -1.0F);
      float intercept10 = prefs.getFloat("multispline_ch4_intercept_10", -1.0F);
      float intercept50 = prefs.getFloat("multispline_ch4_intercept_50", -1.0F);
      int did = prefs.getInt("multispline_ch4_did", -1);
      // Every stored value must exist, the stored device id must match, and all four device sensor
      // 2 calibration points must be non-zero. The drift slope uses -999 as its "not stored"
      // marker, since -1 can be a real value.
      if (addedOn != -1L && lfab != -1.0F && driftSlope != -999.0F && slope0 != -1.0F && slope10 != -1.0F && slope50 != -1.0F
              && intercept0 != -1.0F && intercept10 != -1.0F && intercept50 != -1.0F && did == device.device_id
              && device.s2_h2_10 != 0.0F && device.s2_h2_50 != 0.0F && device.s2_ch4_10 != 0.0F && device.s2_ch4_50 != 0.0F) {
         Float finalReading;
         // An explicit final value replaces the measured one; computeCh4Adjusted passes its
         // drift-corrected value here.
         if (ch4Final == null) {
            finalReading = this.getFinalReading(this.hybridMode ? 11 : 4);
         } else {
            finalReading = ch4Final;
         }

         Float baseReading = this.getBaseReading(this.hybridMode ? 11 : 4);
         if (finalReading != null && baseReading != null && !Intrinsics.areEqual(finalReading, -1.0F) && !Intrinsics.areEqual(baseReading, -1.0F)) {
            float final_s2 = finalReading;
            float base_s2 = baseReading;
            float s2_ch4_10 = device.s2_ch4_10;
            float s2_ch4_50 = device.s2_ch4_50;
            float slopeAdj = prefs.getFloat("multispline_s2_ch4_slope_adj", -1.0F);
            // The optional slope factor moves both CH4 points by a per-ppm shift of (c50 − lfab) ×
            // factor / 50. For example, c50 = 300, lfab = 200 and factor 0.5 give shift 1, so c50
            // becomes 350 and c10 rises by 10.
            if (slopeAdj != -1.0F) {
               float calibrated50 = device.s2_ch4_50;
               float fifty = 50;
               float shift = (calibrated50 - lfab) / (fifty / slopeAdj);
               float calibrated10 = device.s2_ch4_10;
               s2_ch4_50 = calibrated50 + fifty * shift;
               s2_ch4_10 = calibrated10 + 10 * shift;
            }

            double[] ppmKnots = {0.0, 10.0, 50.0};
            double[] h2Knots = new double[3];
            h2Knots[0] = lfab;
            h2Knots[1] = device.s2_h2_10;
            h2Knots[2] = device.s2_h2_50;
            // Here ppm is the x axis, so this is the sensor 2 reading expected at the given H2
            // ppm.
            double cal_final_xh2_s2 = this.interpolateSpline(ppmKnots, h2Knots, h2Multispline);
            double final__cal_xh2_s2 = final_s2 / cal_final_xh2_s2;
            double lfab__base_s2 = lfab / base_s2;
            // Drift correction: the final / expected ratio is shifted by driftSlope × (1 − lfab /
            // base) and then scaled back by the expected reading.
            double drift_adjusted_final = ((1 - lfab__base_s2) * driftSlope + final__cal_xh2_s2) * cal_final_xh2_s2;
            double s2_ch4_50_adjusted = s2_ch4_50;
            double s2_ch4_10_adjusted = s2_ch4_10;
            // Straight line through the 10 and 50 ppm CH4 points. For example, 240 and 400 give
            // slope 4 per ppm and intercept 400 − 200 = 200.
            double cal_slope = (s2_ch4_50_adjusted - s2_ch4_10_adjusted) / 40.0;
            double cal_intercept = s2_ch4_50_adjusted - 50.0 * cal_slope;
            double[] interceptKnots = {intercept0, intercept10, intercept50};
            double[] slopeKnots = new double[3];
            slopeKnots[0] = slope0;
            slopeKnots[1] = slope10;
            slopeKnots[2] = slope50;
            // The intercept and slope are each scaled by 1 plus a correction interpolated over H2
            // ppm from the stored 0/10/50 values.
            double intercept_adjustment = this.interpolateSpline(ppmKnots, interceptKnots, h2Multispline);
            double slope_adjustment = this.interpolateSpline(ppmKnots, slopeKnots, h2Multispline);
            double drift_adjusted_slope = cal_slope + cal_slope * slope_adjustment;
            double drift_adjusted_intercept = cal_intercept + cal_intercept * intercept_adjustment;
            double output = (drift_adjusted_final - drift_adjusted_intercept) / drift_adjusted_slope;
            Log.d("CH4 multispline", "h2_ppm" + h2Multispline);
            Log.d("CH4 multispline", "base_s2" + base_s2);
            Log.d("CH4 multispline", "final_s2" + final_s2);
            Log.d("CH4 multispline", "lfab_s2" + lfab);
            Log.d("CH4 multispline", "drift_slope" + driftSlope);
            Log.d("CH4 multispline", "s2_h2_10" + device.s2_h2_10);
            Log.d("CH4 multispline", "s2_h2_50" + device.s2_h2_50);
            Log.d("CH4 multispline", "s2_ch4_10_adjusted" + s2_ch4_10_adjusted);
            Log.d("CH4 multispline", "s2_ch4_50_adjusted" + s2_ch4_50_adjusted);
            Log.d("CH4 multispline", "cal_final_xh2_s2" + cal_final_xh2_s2);
            Log.d("CH4 multispline", "final__cal_xh2_s2" + final__cal_xh2_s2);
            Log.d("CH4 multispline", "lfab__base_s2" + lfab__base_s2);
            Log.d("CH4 multispline", "drift_adjusted_final" + drift_adjusted_final);
            Log.d("CH4 multispline", "cal_slope" + cal_slope);
            Log.d("CH4 multispline", "cal_intercept" + cal_intercept);
            Log.d("CH4 multispline", "intercept0" + intercept0);
            Log.d("CH4 multispline", "intercept10" + intercept10);
            Log.d("CH4 multispline", "intercept50" + intercept50);
            Log.d("CH4 multispline", "slope0" + slope0);
            Log.d("CH4 multispline", "slope10" + slope10);
            Log.d("CH4 multispline", "slope50" + slope50);
            Log.d("CH4 multispline", "intercept_adjustment" + intercept_adjustment);
            Log.d("CH4 multispline", "slope_adjustment" + slope_adjustment);
            Log.d("CH4 multispline", "drift_adjusted_slope" + drift_adjusted_slope);
            Log.d("CH4 multispline", "drift_adjusted_intercept" + drift_adjusted_intercept);
            Log.d("CH4 multispline", "output" + output);
            return Math.max(0.0, output);
         }

         return null;
      }

      return null;
   }

   /**
    * Calibration timestamp stored for this device, or -1 when the stored device id differs or
    * nothing is stored.
    */
   public final long getDeviceCalDate() {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
      if (prefs.getInt("device_cal_date_did", -1) == this.device.device_id) {
         return prefs.getLong("device_cal_date", -1L);
      }

      return -1L;
   }

   /**
    * Default-argument constructor. Mask bits 8, 0x10, 0x200, 0x400 and 0x1000 replace the
    * challengeCreatedOn, testIndex, evaluator, trigger factor (with 0.02) and untethered with their
    * defaults.
    */
   public TestData(int userId, Device device, long testCreatedOn, Long challengeCreatedOn, Integer testIndex, boolean practice, boolean hybridMode, boolean ensembleMode, String firmwareVersion, BreathResult evaluator, float h2TriggerFactor, Float batteryPercent, boolean untethered, int mask, DefaultConstructorMarker marker) {
      this(userId, device, testCreatedOn, (mask & 8) != 0 ? null : challengeCreatedOn, (mask & 0x10) != 0 ? null : testIndex, practice, hybridMode, ensembleMode, firmwareVersion,
              (mask & 0x200) != 0 ? null : evaluator, (mask & 0x400) != 0 ? 0.02F : h2TriggerFactor, batteryPercent, (mask & 0x1000) != 0 ? false : untethered);
   }

   /**
    * Static form with optional arguments: bit 4 of the mask replaces ch4Final with null. The
    * marker is not used.
    */
   public static Double computeCh4WithDefaults(TestData data, Device device, double h2Multispline, Float ch4Final, int mask, Object marker) {
      return data.computeCh4Multispline(device, h2Multispline, (mask & 4) != 0 ? null : ch4Final);
   }

   public final Integer getTestIndex() {
      return this.testIndex;
   }

   public final Device getDevice() {
      return this.device;
   }

   public final float getInitialReadingA() {
      return this.initialReadingA;
   }

   public final float getDurationSec() {
      return this.durationSec;
   }

   public final String getFirmwareVersion() {
      return this.firmwareVersion;
   }

   public final int getTriggerReadingId() {
      return this.triggerReadingId;
   }

   public final List<RawReading> getReadings() {
      return this.readings;
   }

   public final long getTestCreatedOn() {
      return this.testCreatedOn;
   }

   public final List<TestTrigger> getTriggers() {
      return this.triggers;
   }

   public final int getUserId() {
      return this.userId;
   }

   public final boolean getCancelled() {
      return this.cancelled;
   }

   public final boolean getH2Unavailable() {
      return this.h2Unavailable;
   }

   public final boolean getHybridMode() {
      return this.hybridMode;
   }

   public final boolean getPractice() {
      return this.practice;
   }

   public final boolean getPreExhale() {
      return this.preExhale;
   }

   public final boolean getSaturated() {
      return this.saturated;
   }

   public final boolean getTriggered() {
      return this.triggered;
   }

   public final boolean getUntethered() {
      return this.untethered;
   }

   /**
    * True when no per-type base overrides are set.
    */
   public final boolean isBaseReadingsEmpty() {
      return this.deviceBaseReadings.isEmpty();
   }

   public final void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }

   /**
    * Replaces the override map, so later getBaseReading calls return these values for the types
    * they contain.
    */
   public final void setDeviceBaseReadings(HashMap<Integer, Float> deviceBaseReading) {
      this.deviceBaseReadings = deviceBaseReading;
   }

   public final void setInitialReadingA(float initialReadingA) {
      this.initialReadingA = initialReadingA;
   }

   public final void setH2Unavailable(boolean h2Unavailable) {
      this.h2Unavailable = h2Unavailable;
   }

   public final void setTriggerReadingId(int triggerReadingId) {
      this.triggerReadingId = triggerReadingId;
   }

   public final void setSensorOnTime(float sensorOnTime) {
      this.sensorOnTime = sensorOnTime;
   }

   public final void setTriggered(boolean triggered) {
      this.triggered = triggered;
   }

   public final Float getBatteryPercent() {
      return this.batteryPercent;
   }

   /** The device's battery level, stored with the test. */
   public final void setBatteryPercent(Float batteryPercent) {
      this.batteryPercent = batteryPercent;
   }

   public final boolean hasTestScore() {
      return this.testScore != null;
   }

   public final Long getChallengeCreatedOn() {
      return this.challengeCreatedOn;
   }

   /**
    * Immutable value for one sample: id (position in the test's list), reading type, value, and
    * seconds since the test started. Equality and hashing use all four fields.
    */
   public static final class RawReading {
      private final int readingId;
      private final int readingType;
      private final float readingValue;
      private final float secElapsed;

      public RawReading(int readingId, int readingType, float readingValue, float secElapsed) {
         this.readingId = readingId;
         this.readingType = readingType;
         this.readingValue = readingValue;
         this.secElapsed = secElapsed;
      }

      public final int getReadingId() {
         return this.readingId;
      }

      public final int getReadingType() {
         return this.readingType;
      }

      public final float getReadingValue() {
         return this.readingValue;
      }

      public final float getSecElapsed() {
         return this.secElapsed;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof RawReading)) {
            return false;
         }
         RawReading reading = (RawReading) other;
         if (this.readingId != reading.readingId) {
            return false;
         }
         if (this.readingType != reading.readingType) {
            return false;
         }
         if (Float.compare(this.readingValue, reading.readingValue) != 0) {
            return false;
         }
         if (Float.compare(this.secElapsed, reading.secElapsed) != 0) {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode() {
         return ((this.readingId * 31 + this.readingType) * 31 + Float.floatToIntBits(this.readingValue)) * 31 + Float.floatToIntBits(this.secElapsed);
      }

      @Override
      public String toString() {
         return "RawReading(readingId=" + this.readingId + ", readingType=" + this.readingType + ", readingValue=" + this.readingValue + ", secElapsed=" + this.secElapsed + ")";
      }
   }

   /**
    * Immutable result of computeResults: the combined, H2 and CH4 scores, the chosen ppm values,
    * and each candidate estimate, where null means that method produced nothing. h2PPM is
    * primitive and can hold -1 when no H2 was found.
    */
   public static final class TestScore {
      private final float fScore;
      private final float fScoreH2;
      private final float fScoreCH4;
      private final double h2PPM;
      private final Double ch4PPM;
      private final Double h2PPMNoABC;
      private final Double h2PPMWithABC;
      private final Double ch4SplinePPM;
      private final Double h2PPMModel;
      private final Double ch4PPMModel;
      private final Double h2Multispline;
      private final Double h2MultisplineV2;
      private final Double h2SplineModel;
      private final Double h2MultisplineLog;
      private final Double h2ResistanceRatio;
      private final Double h2BAFRatio;
      private final Double h2MixedWeight;
      private final Double ch4Multispline;
      private final Double ch4MultisplineAdj;

      public TestScore(float fScore, float fScoreH2, float fScoreCH4, double h2PPM, Double ch4PPM, Double h2PPMNoABC, Double h2PPMWithABC, Double ch4SplinePPM, Double h2PPMModel,
                       Double ch4PPMModel, Double h2Multispline, Double h2MultisplineV2, Double h2SplineModel, Double h2MultisplineLog, Double h2ResistanceRatio, Double h2BAFRatio,
                       Double h2MixedWeight, Double ch4Multispline, Double ch4MultisplineAdj) {
         this.fScore = fScore;
         this.fScoreH2 = fScoreH2;
         this.fScoreCH4 = fScoreCH4;
         this.h2PPM = h2PPM;
         this.ch4PPM = ch4PPM;
         this.h2PPMNoABC = h2PPMNoABC;
         this.h2PPMWithABC = h2PPMWithABC;
         this.ch4SplinePPM = ch4SplinePPM;
         this.h2PPMModel = h2PPMModel;
         this.ch4PPMModel = ch4PPMModel;
         this.h2Multispline = h2Multispline;
         this.h2MultisplineV2 = h2MultisplineV2;
         this.h2SplineModel = h2SplineModel;
         this.h2MultisplineLog = h2MultisplineLog;
         this.h2ResistanceRatio = h2ResistanceRatio;
         this.h2BAFRatio = h2BAFRatio;
         this.h2MixedWeight = h2MixedWeight;
         this.ch4Multispline = ch4Multispline;
         this.ch4MultisplineAdj = ch4MultisplineAdj;
      }

      public final Double getCh4Multispline() {
         return this.ch4Multispline;
      }

      public final Double getCh4MultisplineAdj() {
         return this.ch4MultisplineAdj;
      }

      public final Double getCh4PPM() {
         return this.ch4PPM;
      }

      public final Double getCh4PPMModel() {
         return this.ch4PPMModel;
      }

      public final Double getCh4SplinePPM() {
         return this.ch4SplinePPM;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof TestScore)) {
            return false;
         }
         TestScore score = (TestScore) other;
         if (Float.compare(this.fScore, score.fScore) != 0) {
            return false;
         }
         if (Float.compare(this.fScoreH2, score.fScoreH2) != 0) {
            return false;
         }
         if (Float.compare(this.fScoreCH4, score.fScoreCH4) != 0) {
            return false;
         }
         if (Double.compare(this.h2PPM, score.h2PPM) != 0) {
            return false;
         }
         if (!Objects.equals(this.ch4PPM, score.ch4PPM)) {
            return false;
         }
         if (!Objects.equals(this.h2PPMNoABC, score.h2PPMNoABC)) {
            return false;
         }
         if (!Objects.equals(this.h2PPMWithABC, score.h2PPMWithABC)) {
            return false;
         }
         if (!Objects.equals(this.ch4SplinePPM, score.ch4SplinePPM)) {
            return false;
         }
         if (!Objects.equals(this.h2PPMModel, score.h2PPMModel)) {
            return false;
         }
         if (!Objects.equals(this.ch4PPMModel, score.ch4PPMModel)) {
            return false;
         }
         if (!Objects.equals(this.h2Multispline, score.h2Multispline)) {
            return false;
         }
         if (!Objects.equals(this.h2MultisplineV2, score.h2MultisplineV2)) {
            return false;
         }
         if (!Objects.equals(this.h2SplineModel, score.h2SplineModel)) {
            return false;
         }
         if (!Objects.equals(this.h2MultisplineLog, score.h2MultisplineLog)) {
            return false;
         }
         if (!Objects.equals(this.h2ResistanceRatio, score.h2ResistanceRatio)) {
            return false;
         }
         if (!Objects.equals(this.h2BAFRatio, score.h2BAFRatio)) {
            return false;
         }
         if (!Objects.equals(this.h2MixedWeight, score.h2MixedWeight)) {
            return false;
         }
         if (!Objects.equals(this.ch4Multispline, score.ch4Multispline)) {
            return false;
         }
         if (!Objects.equals(this.ch4MultisplineAdj, score.ch4MultisplineAdj)) {
            return false;
         }
         return true;
      }

      public final float getFScore() {
         return this.fScore;
      }

      public final float getFScoreCH4() {
         return this.fScoreCH4;
      }

      public final float getFScoreH2() {
         return this.fScoreH2;
      }

      @Override
      public int hashCode() {
         int result = (((Float.floatToIntBits(this.fScore) * 31 + Float.floatToIntBits(this.fScoreH2)) * 31 + Float.floatToIntBits(this.fScoreCH4)) * 31
                 + Double.hashCode(this.h2PPM)) * 31;
         result = (result + (this.ch4PPM == null ? 0 : this.ch4PPM.hashCode())) * 31;
         result = (result + (this.h2PPMNoABC == null ? 0 : this.h2PPMNoABC.hashCode())) * 31;
         result = (result + (this.h2PPMWithABC == null ? 0 : this.h2PPMWithABC.hashCode())) * 31;
         result = (result + (this.ch4SplinePPM == null ? 0 : this.ch4SplinePPM.hashCode())) * 31;
         result = (result + (this.h2PPMModel == null ? 0 : this.h2PPMModel.hashCode())) * 31;
         result = (result + (this.ch4PPMModel == null ? 0 : this.ch4PPMModel.hashCode())) * 31;
         result = (result + (this.h2Multispline == null ? 0 : this.h2Multispline.hashCode())) * 31;
         result = (result + (this.h2MultisplineV2 == null ? 0 : this.h2MultisplineV2.hashCode())) * 31;
         result = (result + (this.h2SplineModel == null ? 0 : this.h2SplineModel.hashCode())) * 31;
         result = (result + (this.h2MultisplineLog == null ? 0 : this.h2MultisplineLog.hashCode())) * 31;
         result = (result + (this.h2ResistanceRatio == null ? 0 : this.h2ResistanceRatio.hashCode())) * 31;
         result = (result + (this.h2BAFRatio == null ? 0 : this.h2BAFRatio.hashCode())) * 31;
         result = (result + (this.h2MixedWeight == null ? 0 : this.h2MixedWeight.hashCode())) * 31;
         result = (result + (this.ch4Multispline == null ? 0 : this.ch4Multispline.hashCode())) * 31;
         return result + (this.ch4MultisplineAdj != null ? this.ch4MultisplineAdj.hashCode() : 0);
      }

      public final Double getH2BAFRatio() {
         return this.h2BAFRatio;
      }

      public final Double getH2MixedWeight() {
         return this.h2MixedWeight;
      }

      public final Double getH2Multispline() {
         return this.h2Multispline;
      }

      public final Double getH2MultisplineLog() {
         return this.h2MultisplineLog;
      }

      public final Double getH2MultisplineV2() {
         return this.h2MultisplineV2;
      }

      public final double getH2PPM() {
         return this.h2PPM;
      }

      public final Double getH2PPMModel() {
         return this.h2PPMModel;
      }

      public final Double getH2PPMNoABC() {
         return this.h2PPMNoABC;
      }

      public final Double getH2PPMWithABC() {
         return this.h2PPMWithABC;
      }

      public final Double getH2ResistanceRatio() {
         return this.h2ResistanceRatio;
      }

      public final Double getH2SplineModel() {
         return this.h2SplineModel;
      }

      @Override
      public String toString() {
         return "TestScore(fScore=" + this.fScore + ", fScoreH2=" + this.fScoreH2 + ", fScoreCH4=" + this.fScoreCH4 + ", h2PPM=" + this.h2PPM + ", ch4PPM=" + this.ch4PPM
                 + ", h2PPMNoABC=" + this.h2PPMNoABC + ", h2PPMWithABC=" + this.h2PPMWithABC + ", ch4SplinePPM=" + this.ch4SplinePPM + ", h2PPMModel=" + this.h2PPMModel
                 + ", ch4PPMModel=" + this.ch4PPMModel + ", h2Multispline=" + this.h2Multispline + ", h2MultisplineV2=" + this.h2MultisplineV2 + ", h2SplineModel=" + this.h2SplineModel
                 + ", h2MultisplineLog=" + this.h2MultisplineLog + ", h2ResistanceRatio=" + this.h2ResistanceRatio + ", h2BAFRatio=" + this.h2BAFRatio + ", h2MixedWeight="
                 + this.h2MixedWeight + ", ch4Multispline=" + this.ch4Multispline + ", ch4MultisplineAdj=" + this.ch4MultisplineAdj + ")";
      }
   }

   /**
    * Model pipeline output: the model's H2 and CH4, the spline-and-model blend (null when the
    * ratio is 0), and the FeatureBuilder that produced the inputs, so computeResults can store the
    * test's feature values.
    */
   public static final class H2CH4ModelResult {
      private final Double h2PPMModel;
      private final Double ch4PPMModel;
      private final Double h2SplineModel;
      private final FeatureBuilder modelInputs;

      public H2CH4ModelResult(Double h2PPMModel, Double ch4PPMModel, Double h2SplineModel, FeatureBuilder modelInputs) {
         this.h2PPMModel = h2PPMModel;
         this.ch4PPMModel = ch4PPMModel;
         this.h2SplineModel = h2SplineModel;
         this.modelInputs = modelInputs;
      }

      public final Double getCh4PPMModel() {
         return this.ch4PPMModel;
      }

      public final Double getH2PPMModel() {
         return this.h2PPMModel;
      }

      public final Double getH2SplineModel() {
         return this.h2SplineModel;
      }

      public final FeatureBuilder getModelInputs() {
         return this.modelInputs;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof H2CH4ModelResult)) {
            return false;
         }
         H2CH4ModelResult result = (H2CH4ModelResult) other;
         if (!Objects.equals(this.h2PPMModel, result.h2PPMModel)) {
            return false;
         }
         if (!Objects.equals(this.ch4PPMModel, result.ch4PPMModel)) {
            return false;
         }
         if (!Objects.equals(this.h2SplineModel, result.h2SplineModel)) {
            return false;
         }
         if (!Objects.equals(this.modelInputs, result.modelInputs)) {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode() {
         int result = (this.h2PPMModel == null ? 0 : this.h2PPMModel.hashCode()) * 31;
         result = (result + (this.ch4PPMModel == null ? 0 : this.ch4PPMModel.hashCode())) * 31;
         result = (result + (this.h2SplineModel == null ? 0 : this.h2SplineModel.hashCode())) * 31;
         return result + (this.modelInputs != null ? this.modelInputs.hashCode() : 0);
      }

      @Override
      public String toString() {
         return "H2CH4ModelResult(h2PPMModel=" + this.h2PPMModel + ", ch4PPMModel=" + this.ch4PPMModel + ", h2SplineModel=" + this.h2SplineModel + ", modelInputs="
                 + this.modelInputs + ")";
      }
   }

   /**
    * Basic spline H2 without ABC, and the ABC value, which is null when ABC constants do not
    * apply.
    */
   public static final class H2SplineResult {
      private final double h2PPMNoABC;
      private final Double h2PPMWithABC;

      public H2SplineResult(double h2PPMNoABC, Double h2PPMWithABC) {
         this.h2PPMNoABC = h2PPMNoABC;
         this.h2PPMWithABC = h2PPMWithABC;
      }

      public final double getH2PPMNoABC() {
         return this.h2PPMNoABC;
      }

      public final Double getH2PPMWithABC() {
         return this.h2PPMWithABC;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof H2SplineResult)) {
            return false;
         }
         H2SplineResult result = (H2SplineResult) other;
         if (Double.compare(this.h2PPMNoABC, result.h2PPMNoABC) != 0) {
            return false;
         }
         if (!Objects.equals(this.h2PPMWithABC, result.h2PPMWithABC)) {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode() {
         int result = Double.hashCode(this.h2PPMNoABC) * 31;
         return result + (this.h2PPMWithABC == null ? 0 : this.h2PPMWithABC.hashCode());
      }

      @Override
      public String toString() {
         return "H2SplineResult(h2PPMNoABC=" + this.h2PPMNoABC + ", h2PPMWithABC=" + this.h2PPMWithABC + ")";
      }
   }

   /**
    * Blends the three A2.1 estimates using weight rows grouped by the test count they start from
    * and by H2 level. Near a group boundary, the result moves gradually from the previous group's
    * weights to the next.
    */
   public static final class WeightedH2Calculator {
      private final List<H2A21WeightResponse> weights;
      private final int crossoverDuration;
      private final int crossoverWindow;
      private List<Pair<Integer, List<H2A21WeightResponse>>> groupedWeights;

      public WeightedH2Calculator(List<? extends H2A21WeightResponse> weightResponses, int crossoverDuration) {
         this.weights = (List<H2A21WeightResponse>) weightResponses;
         this.crossoverDuration = crossoverDuration;
         // A non-positive duration falls back to a 10-test crossover.
         this.crossoverWindow = crossoverDuration <= 0 ? 10 : crossoverDuration;
         this.groupedWeights = new ArrayList<>();
      }

      /**
       * Weights for one test group at the given H2 ppm. One row gives its method the full weight.
       * Otherwise the rows are grouped by h2_ppm, and either the nearest group is used or the two
       * groups around the ppm are blended linearly.
       */
      public final Map<String, Float> interpolateWeights(List<? extends H2A21WeightResponse> weightGroup, double h2Ppm) {
         if (weightGroup.size() == 1) {
            return MapsKt.mapOf(new Pair<>(CollectionsKt.first(weightGroup).conv, 1.0F));
         }

         // group the weights by their h2 ppm level
         List<Pair<Integer, List<H2A21WeightResponse>>> groups = new ArrayList<>();
         for (H2A21WeightResponse response : weightGroup) {
            int groupIndex = 0;
            Iterator<Pair<Integer, List<H2A21WeightResponse>>> iterator = groups.iterator();
            while (true) {
               if (!iterator.hasNext()) {
                  groupIndex = -1;
                  break;
               }
               if (iterator.next().getFirst().intValue() == response.h2_ppm) {
                  break;
               }
               groupIndex++;
            }

            if (groupIndex == -1) {
               groups.add(new Pair<Integer, List<H2A21WeightResponse>>(response.h2_ppm, CollectionsKt.mutableListOf(new H2A21WeightResponse[]{response})));
               continue;
            }

            groups.get(groupIndex).getSecond().add(response);
         }

         // Groups are sorted by h2_ppm ascending.
         if (groups.size() > 1) {
            CollectionsKt.sortWith(groups, (first, second) -> Integer.compare(first.getFirst(), second.getFirst()));
         }

         // upperIndex ends at the first group whose ppm is above h2Ppm, or at the group count when
         // none is.
         int upperIndex = 0;
         Iterator<Pair<Integer, List<H2A21WeightResponse>>> iterator = groups.iterator();
         while (iterator.hasNext() && !(iterator.next().getFirst().intValue() > h2Ppm)) {
            upperIndex++;
         }

         // Below every group level the lowest group is used, and at or above the highest level the
         // highest group is used, each normalized.
         if (upperIndex == 0) {
            return this.normalizeWeights(CollectionsKt.first(groups).getSecond());
         }

         if (upperIndex >= groups.size()) {
            return this.normalizeWeights(CollectionsKt.last(groups).getSecond());
         }

         // For example, groups at 10 and 50 with h2Ppm 20 give an upper share of (20 − 10) / 40 =
         // 0.25, so the lower group gets 0.75.
         Pair<Integer, List<H2A21WeightResponse>> lower = groups.get(upperIndex - 1);
         Pair<Integer, List<H2A21WeightResponse>> upper = groups.get(upperIndex);
         int h2Range = upper.getFirst() - lower.getFirst();
         float upperShare = ((float) h2Ppm - lower.getFirst().floatValue()) / h2Range;
         return this.mergeWeights(lower.getSecond(), 1 - upperShare, upper.getSecond(), upperShare);
      }

      /**
       * Weighted mean of the available estimates for the "DC-log", "RR" and "BAF" keys. Keys whose
       * estimate is null, and unknown keys, are left out together with their weight. For example,
       * DC-log 10 and RR 20 at 0.5 each give 15.
       */
      public final Double blendEstimates(Double dcLogH2, Double rrH2, Double bafH2, Map<String, Float> ratio) {
         double totalWeight = 0.0;
         double weightedSum = 0.0;
         for (Map.Entry<String, Float> entry : ratio.entrySet()) {
            String method = entry.getKey();
            double estimate;
            switch (method) {
               case "DC-log":
                  if (dcLogH2 == null) {
                     continue;
                  }
                  estimate = dcLogH2;
                  break;
               case "RR":
                  if (rrH2 == null) {
                     continue;
                  }
                  estimate = rrH2;
                  break;
               case "BAF":
                  if (bafH2 == null) {
                     continue;
                  }
                  estimate = bafH2;
                  break;
               default:
                  continue;
            }

            totalWeight += entry.getValue().doubleValue();
            weightedSum += estimate * entry.getValue().doubleValue();
         }

         // If no weighted estimate is available, the RR estimate is returned.
         if (totalWeight == 0.0) {
            return rrH2;
         }

         return weightedSum / totalWeight;
      }

      /**
       * Divides each weight by the list total, adding together rows of the same method. The
       * LinkedHashMap keeps the methods in first-seen order.
       */
      public final Map<String, Float> normalizeWeights(List<H2A21WeightResponse> weights) {
         float totalWeight = 0.0F;
         for (H2A21WeightResponse weight : weights) {
            totalWeight += weight.weight;
         }

         Map<String, Float> normalizedWeights = new LinkedHashMap<>();
         for (H2A21WeightResponse weight : weights) {
            if (normalizedWeights.containsKey(weight.conv)) {
               normalizedWeights.put(weight.conv, normalizedWeights.get(weight.conv) + weight.weight / totalWeight);
               continue;
            }

            normalizedWeights.put(weight.conv, weight.weight / totalWeight);
         }

         return normalizedWeights;
      }

      /**
       * Scales each group's rows by its share, then normalizes the combined list.
       */
      public final Map<String, Float> mergeWeights(List<? extends H2A21WeightResponse> weights1, float share1, List<? extends H2A21WeightResponse> weights2, float share2) {
         List<H2A21WeightResponse> merged = new ArrayList<>();
         for (H2A21WeightResponse weight : weights1) {
            weight.weight *= share1;
            merged.add(weight);
         }

         for (H2A21WeightResponse weight : weights2) {
            weight.weight *= share2;
            merged.add(weight);
         }

         return this.normalizeWeights(merged);
      }

      /**
       * Rebuilds groupedWeights from scratch on each call: rows without a method are skipped, the
       * rest are grouped by test_from and sorted ascending.
       */
      public final void groupWeightsByTest() {
         this.groupedWeights = new ArrayList<>();
         for (H2A21WeightResponse response : this.weights) {
            if (response.conv != null) {
               Iterator<Pair<Integer, List<H2A21WeightResponse>>> iterator = this.groupedWeights.iterator();
               int groupIndex = 0;
               while (true) {
                  if (!iterator.hasNext()) {
                     groupIndex = -1;
                     break;
                  }
                  if (iterator.next().getFirst().intValue() == response.test_from) {
                     break;
                  }
                  groupIndex++;
               }

               if (groupIndex == -1) {
                  this.groupedWeights.add(new Pair<Integer, List<H2A21WeightResponse>>(response.test_from, CollectionsKt.mutableListOf(new H2A21WeightResponse[]{response})));
               } else {
                  this.groupedWeights.get(groupIndex).getSecond().add(response);
               }
            }
         }

         List<Pair<Integer, List<H2A21WeightResponse>>> groups = this.groupedWeights;
         if (groups.size() > 1) {
            CollectionsKt.sortWith(groups, (first, second) -> Integer.compare(first.getFirst(), second.getFirst()));
         }
      }

      /**
       * Chooses the weight group by test count and blends the estimates. No groups gives RR, one
       * group is used at any count, and several groups pick the last one whose start has been
       * reached, or the first if none has.
       */
      public final Double estimateH2(Double dcLogH2, Double rrH2, Double bafH2, double h2Ppm, int testCount) {
         this.groupWeightsByTest();
         if (this.groupedWeights.size() == 0) {
            return rrH2;
         }

         if (this.groupedWeights.size() == 1) {
            return this.blendEstimates(dcLogH2, rrH2, bafH2, this.interpolateWeights(CollectionsKt.first(this.groupedWeights).getSecond(), h2Ppm));
         }

         // last weight group whose starting test count has been reached
         int size = this.groupedWeights.size();
         int current = 0;
         for (int i = 0; i < size; i++) {
            if (this.groupedWeights.get(i).getFirst() > testCount) {
               break;
            }
            current = i;
         }

         Pair<Integer, List<H2A21WeightResponse>> test_weight = this.groupedWeights.get(current);
         Log.v("TestData A21 crossover duration", String.valueOf(this.crossoverWindow));
         // During the crossover window after a group's start, the new and previous group estimates
         // are mixed. For example, a start of 50, window 10 and count 53 give 0.3 of the new
         // result and 0.7 of the previous one.
         if (current != 0 && testCount <= test_weight.getFirst() + this.crossoverWindow) {
            Map<String, Float> next_weights_interpolated = this.interpolateWeights(test_weight.getSecond(), h2Ppm);
            Double next_estimate = this.blendEstimates(dcLogH2, rrH2, bafH2, next_weights_interpolated);
            Map<String, Float> prev_weights_interpolated = this.interpolateWeights(this.groupedWeights.get(current - 1).getSecond(), h2Ppm);
            Double prev_estimate = this.blendEstimates(dcLogH2, rrH2, bafH2, prev_weights_interpolated);
            Log.v("TestData A21 selected weight", String.valueOf(next_weights_interpolated));
            Log.v("TestData A21 preceeding weight", String.valueOf(prev_weights_interpolated));
            if (next_estimate != null && prev_estimate != null) {
               double ratio = (double) (testCount - test_weight.getFirst()) / this.crossoverWindow;
               Log.v("TestData A21 selected-preceeding ratio", String.valueOf(ratio));
               return next_estimate * ratio + prev_estimate * (1 - ratio);
            }

            // If either side of the crossover has no estimate, RR is returned.
            return rrH2;
         }

         Map<String, Float> estimate_weight = this.interpolateWeights(test_weight.getSecond(), h2Ppm);
         Log.v("TestData A21 weight", String.valueOf(estimate_weight));
         return this.blendEstimates(dcLogH2, rrH2, bafH2, estimate_weight);
      }
   }

   /**
    * The three A2.1 estimates and the blended H2 value, as returned by calculateH2A21; a null
    * field means that method was unavailable.
    */
   public static final class H2A21Result {
      private final Double h2MultisplineLog;
      private final Double h2ResistanceRatio;
      private final Double h2BAFRatio;
      private final Double h2MixedWeight;

      public H2A21Result(Double h2MultisplineLog, Double h2ResistanceRatio, Double h2BAFRatio, Double h2MixedWeight) {
         this.h2MultisplineLog = h2MultisplineLog;
         this.h2ResistanceRatio = h2ResistanceRatio;
         this.h2BAFRatio = h2BAFRatio;
         this.h2MixedWeight = h2MixedWeight;
      }

      public final Double getH2BAFRatio() {
         return this.h2BAFRatio;
      }

      public final Double getH2MixedWeight() {
         return this.h2MixedWeight;
      }

      public final Double getH2MultisplineLog() {
         return this.h2MultisplineLog;
      }

      public final Double getH2ResistanceRatio() {
         return this.h2ResistanceRatio;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof H2A21Result)) {
            return false;
         }
         H2A21Result result = (H2A21Result) other;
         if (!Objects.equals(this.h2MultisplineLog, result.h2MultisplineLog)) {
            return false;
         }
         if (!Objects.equals(this.h2ResistanceRatio, result.h2ResistanceRatio)) {
            return false;
         }
         if (!Objects.equals(this.h2BAFRatio, result.h2BAFRatio)) {
            return false;
         }
         if (!Objects.equals(this.h2MixedWeight, result.h2MixedWeight)) {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode() {
         int result = (this.h2MultisplineLog == null ? 0 : this.h2MultisplineLog.hashCode()) * 31;
         result = (result + (this.h2ResistanceRatio == null ? 0 : this.h2ResistanceRatio.hashCode())) * 31;
         result = (result + (this.h2BAFRatio == null ? 0 : this.h2BAFRatio.hashCode())) * 31;
         return result + (this.h2MixedWeight != null ? this.h2MixedWeight.hashCode() : 0);
      }

      @Override
      public String toString() {
         return "H2A21Result(h2MultisplineLog=" + this.h2MultisplineLog + ", h2ResistanceRatio=" + this.h2ResistanceRatio + ", h2BAFRatio=" + this.h2BAFRatio
                 + ", h2MixedWeight=" + this.h2MixedWeight + ")";
      }
   }

   /**
    * Stored DC-log calibration from loadDcLogParams. The 20 ppm pair and the 75 ppm knot factor
    * are null when they are not stored.
    */
   public static final class DCLogParams {
      private final float lfab_s1;
      private final float slope_10;
      private final float intercept_10;
      private final Float slope_20;
      private final Float intercept_20;
      private final float slope_50;
      private final float intercept_50;
      private final Float s1_h2_75_log_knot_adj;

      public DCLogParams(float lfab_s1, float slope_10, float intercept_10, Float slope_20, Float intercept_20, float slope_50, float intercept_50, Float s1_h2_75_log_knot_adj) {
         this.lfab_s1 = lfab_s1;
         this.slope_10 = slope_10;
         this.intercept_10 = intercept_10;
         this.slope_20 = slope_20;
         this.intercept_20 = intercept_20;
         this.slope_50 = slope_50;
         this.intercept_50 = intercept_50;
         this.s1_h2_75_log_knot_adj = s1_h2_75_log_knot_adj;
      }

      public final float getLfab_s1() {
         return this.lfab_s1;
      }

      public final float getSlope_10() {
         return this.slope_10;
      }

      public final float getIntercept_10() {
         return this.intercept_10;
      }

      public final Float getSlope_20() {
         return this.slope_20;
      }

      public final Float getIntercept_20() {
         return this.intercept_20;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof DCLogParams)) {
            return false;
         }
         DCLogParams params = (DCLogParams) other;
         if (Float.compare(this.lfab_s1, params.lfab_s1) != 0) {
            return false;
         }
         if (Float.compare(this.slope_10, params.slope_10) != 0) {
            return false;
         }
         if (Float.compare(this.intercept_10, params.intercept_10) != 0) {
            return false;
         }
         if (!Objects.equals(this.slope_20, params.slope_20)) {
            return false;
         }
         if (!Objects.equals(this.intercept_20, params.intercept_20)) {
            return false;
         }
         if (Float.compare(this.slope_50, params.slope_50) != 0) {
            return false;
         }
         if (Float.compare(this.intercept_50, params.intercept_50) != 0) {
            return false;
         }
         if (!Objects.equals(this.s1_h2_75_log_knot_adj, params.s1_h2_75_log_knot_adj)) {
            return false;
         }
         return true;
      }

      public final float getSlope_50() {
         return this.slope_50;
      }

      public final float getIntercept_50() {
         return this.intercept_50;
      }

      public final Float getS1_h2_75_log_knot_adj() {
         return this.s1_h2_75_log_knot_adj;
      }

      @Override
      public int hashCode() {
         int result = ((Float.floatToIntBits(this.lfab_s1) * 31 + Float.floatToIntBits(this.slope_10)) * 31 + Float.floatToIntBits(this.intercept_10)) * 31;
         result = (result + (this.slope_20 == null ? 0 : this.slope_20.hashCode())) * 31;
         result = (((result + (this.intercept_20 == null ? 0 : this.intercept_20.hashCode())) * 31 + Float.floatToIntBits(this.slope_50)) * 31
                 + Float.floatToIntBits(this.intercept_50)) * 31;
         return result + (this.s1_h2_75_log_knot_adj != null ? this.s1_h2_75_log_knot_adj.hashCode() : 0);
      }

      @Override
      public String toString() {
         return "DCLogParams(lfab_s1=" + this.lfab_s1 + ", slope_10=" + this.slope_10 + ", intercept_10=" + this.intercept_10 + ", slope_20=" + this.slope_20
                 + ", intercept_20=" + this.intercept_20 + ", slope_50=" + this.slope_50 + ", intercept_50=" + this.intercept_50 + ", s1_h2_75_log_knot_adj="
                 + this.s1_h2_75_log_knot_adj + ")";
      }
   }

   /**
    * Stored BAF calibration from loadBafParams. baf20 and the 75 ppm knot factor are null when
    * they are not stored.
    */
   public static final class BAFParams {
      private final float lfab_s1;
      private final float baf10;
      private final Float baf20;
      private final float baf50;
      private final Float s1_h2_75_knot_adj;

      public BAFParams(float lfab_s1, float baf10, Float baf20, float baf50, Float s1_h2_75_knot_adj) {
         this.lfab_s1 = lfab_s1;
         this.baf10 = baf10;
         this.baf20 = baf20;
         this.baf50 = baf50;
         this.s1_h2_75_knot_adj = s1_h2_75_knot_adj;
      }

      public final float getLfab_s1() {
         return this.lfab_s1;
      }

      public final float getBaf10() {
         return this.baf10;
      }

      public final Float getBaf20() {
         return this.baf20;
      }

      public final float getBaf50() {
         return this.baf50;
      }

      public final Float getS1_h2_75_knot_adj() {
         return this.s1_h2_75_knot_adj;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof BAFParams)) {
            return false;
         }
         BAFParams params = (BAFParams) other;
         if (Float.compare(this.lfab_s1, params.lfab_s1) != 0) {
            return false;
         }
         if (Float.compare(this.baf10, params.baf10) != 0) {
            return false;
         }
         if (!Objects.equals(this.baf20, params.baf20)) {
            return false;
         }
         if (Float.compare(this.baf50, params.baf50) != 0) {
            return false;
         }
         if (!Objects.equals(this.s1_h2_75_knot_adj, params.s1_h2_75_knot_adj)) {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode() {
         int result = (Float.floatToIntBits(this.lfab_s1) * 31 + Float.floatToIntBits(this.baf10)) * 31;
         result = ((result + (this.baf20 == null ? 0 : this.baf20.hashCode())) * 31 + Float.floatToIntBits(this.baf50)) * 31;
         return result + (this.s1_h2_75_knot_adj != null ? this.s1_h2_75_knot_adj.hashCode() : 0);
      }

      @Override
      public String toString() {
         return "BAFParams(lfab_s1=" + this.lfab_s1 + ", baf10=" + this.baf10 + ", baf20=" + this.baf20 + ", baf50=" + this.baf50 + ", s1_h2_75_knot_adj="
                 + this.s1_h2_75_knot_adj + ")";
      }
   }
}
