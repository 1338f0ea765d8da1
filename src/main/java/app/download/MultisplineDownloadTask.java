/*
 * Downloads calibration data for one device by HTTP POST and, on the main thread, writes the parts
 * that pass validation to default shared preferences and to the device table.
 * saveMultisplineValues stages H2 and CH4 line parameters, adjusters, A2.1 parameters and a
 * calibration date in one editor and applies them together at the end. saveDeviceCalibration then
 * checks the device's sensor readings before updating DeviceTable. doInBackground takes the device
 * id from the "did" POST entry, and that id is written beside each saved group.
 */
package app.download;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.database.DeviceTable;

import com.google.gson.Gson;

public class MultisplineDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Reuses the callback interface of FeatureValuesDownloadTask.
     */
    private FeatureValuesDownloadTask.FeatureValuesListener listener = null;
    /**
     * Filled from the "did" entry in doInBackground, or left at 0 if that entry is missing or
     * unparsable, and stored under each group's did key.
     */
    private int deviceId = 0;

    private void saveMultisplineValues(JsonResponses.MultisplineJSON multisplineJSON) throws ParseException {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        // Every put and remove below is staged in this one editor and written only by apply at the
        // end, so an exception partway leaves preferences unchanged.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JsonResponses.MultisplineJSON.H2MutltisplineResponse h2 = multisplineJSON.h2;
        // H2 values are saved only with a nonzero added_on, a nonzero lfab_s1 and a lines array;
        // otherwise the earlier H2 keys keep their values and are not removed.
        if (h2 != null && h2.added_on != 0
            && h2.lfab_s1 != 0
            && h2.lines != null)
        {
            // findFirst keeps the first line with h2_ppm 10 (and, below, the first with 50); later
            // duplicates are ignored.
            JsonResponses.MultisplineJSON.MultisplineLine tenH2Line = Arrays.stream(h2.lines)
                    .filter(MultisplineDownloadTask::isH2TenPpmLine)
                    .findFirst().orElse(null);
            JsonResponses.MultisplineJSON.MultisplineLine fiftyH2Line = Arrays.stream(multisplineJSON.h2.lines)
                    .filter(MultisplineDownloadTask::isH2FiftyPpmLine)
                    .findFirst().orElse(null);

            // Both the 10 and 50 ppm lines must exist with nonzero slope and intercept; a single
            // zero field skips every H2 key, added_on and lfab included.
            if (tenH2Line != null && fiftyH2Line != null
                && tenH2Line.intrcpt != 0
                && tenH2Line.slope != 0
                && fiftyH2Line.intrcpt != 0
                && fiftyH2Line.slope != 0)
            {
                // Save valid H2 multispline values
                editor
                        .putLong("multispline_h2_added_on", multisplineJSON.h2.added_on)
                        .putFloat("multispline_h2_lfab", multisplineJSON.h2.lfab_s1)
                        .putFloat("multispline_h2_slope_10", tenH2Line.slope)
                        .putFloat("multispline_h2_slope_50", fiftyH2Line.slope)
                        .putFloat("multispline_h2_intercept_10", tenH2Line.intrcpt)
                        .putFloat("multispline_h2_intercept_50", fiftyH2Line.intrcpt)
                        .putInt("multispline_h2_did", deviceId);
                Log.d("DownloadMultispline", "Saved H2 Multispline vals");
            }
        }

        JsonResponses.MultisplineJSON.CH4MultisplineResponse ch4 = multisplineJSON.ch4;
        // CH4 needs a nonzero added_on, lfab_s2 and drift_slope; the lines themselves are checked
        // below for distinct values rather than for nonzero ones.
        if (ch4 != null && ch4.added_on != 0
            && ch4.lfab_s2 != 0
            && ch4.drift_slope != 0
            && ch4.lines != null)
        {
            // The CH4 lines are selected by their h2_ppm field at 0, 10 and 50, the same field the
            // H2 filters use.
            JsonResponses.MultisplineJSON.MultisplineLine zeroCh4Line = Arrays.stream(ch4.lines)
                    .filter(MultisplineDownloadTask::isCh4ZeroPpmLine)
                    .findFirst().orElse(null);
            // Example: if the 0 and 10 ppm lines share a slope of 1.5, the distinctness check
            // below fails and no CH4 key is written, even though every value is nonzero.
            JsonResponses.MultisplineJSON.MultisplineLine tenCh4Line = Arrays.stream(multisplineJSON.ch4.lines)
                    .filter(MultisplineDownloadTask::isCh4TenPpmLine)
                    .findFirst().orElse(null);
            JsonResponses.MultisplineJSON.MultisplineLine fiftyCh4Line = Arrays.stream(multisplineJSON.ch4.lines)
                    .filter(MultisplineDownloadTask::isCh4FiftyPpmLine)
                    .findFirst().orElse(null);

            // The three lines must not share any slope or intercept
            if (zeroCh4Line != null && tenCh4Line != null && fiftyCh4Line != null
                && zeroCh4Line.slope != tenCh4Line.slope
                && zeroCh4Line.slope != fiftyCh4Line.slope
                && tenCh4Line.slope != fiftyCh4Line.slope
                && zeroCh4Line.intrcpt != tenCh4Line.intrcpt
                && zeroCh4Line.intrcpt != fiftyCh4Line.intrcpt
                && tenCh4Line.intrcpt != fiftyCh4Line.intrcpt
            ) {
                // Save valid CH4 multispline values
                editor
                        .putLong("multispline_ch4_added_on", multisplineJSON.ch4.added_on)
                        .putFloat("multispline_ch4_lfab", multisplineJSON.ch4.lfab_s2)
                        .putFloat("multispline_ch4_drift_slope", multisplineJSON.ch4.drift_slope)
                        .putFloat("multispline_ch4_slope_0", zeroCh4Line.slope)
                        .putFloat("multispline_ch4_slope_10", tenCh4Line.slope)
                        .putFloat("multispline_ch4_slope_50", fiftyCh4Line.slope)
                        .putFloat("multispline_ch4_intercept_0", zeroCh4Line.intrcpt)
                        .putFloat("multispline_ch4_intercept_10", tenCh4Line.intrcpt)
                        .putFloat("multispline_ch4_intercept_50", fiftyCh4Line.intrcpt)
                        .putInt("multispline_ch4_did", deviceId);
                Log.d("DownloadMultispline", "Saved CH4 Multispline vals");
            }
        }

        // Unlike the H2 and CH4 groups, adjusters are fully replaced on every download: each is
        // stored when nonzero and removed when zero, and all seven are removed when the adjusters
        // object is absent.
        if (multisplineJSON.adjusters != null) {
            Log.d("DownloadMultispline", "Saving multispline adjuster vals");
            List<Pair<String, Float>> valuesToCheckEmpty = new ArrayList<>();
            valuesToCheckEmpty.add(new Pair<>("multispline_s1_h2_0_co2_adj", multisplineJSON.adjusters.s1_h2_0_co2_adj));
            valuesToCheckEmpty.add(new Pair<>("multispline_s1_h2_10_adj", multisplineJSON.adjusters.s1_h2_10_adj));
            valuesToCheckEmpty.add(new Pair<>("multispline_s1_h2_20_adj", multisplineJSON.adjusters.s1_h2_20_adj));
            valuesToCheckEmpty.add(new Pair<>("multispline_s1_h2_50_adj", multisplineJSON.adjusters.s1_h2_50_adj));
            valuesToCheckEmpty.add(new Pair<>("multispline_s2_ch4_slope_adj", multisplineJSON.adjusters.s2_ch4_slope_adj));
            valuesToCheckEmpty.add(new Pair<>("multispline_s1_h2_75_knot_adj", multisplineJSON.adjusters.s1_h2_75_knot_adj));
            valuesToCheckEmpty.add(new Pair<>("multispline_s1_h2_75_log_knot_adj", multisplineJSON.adjusters.s1_h2_75_log_knot_adj));
            for (Pair<String, Float> valueToCheck : valuesToCheckEmpty) {
                // Example: an s1_h2_10_adj of 0.0 deletes multispline_s1_h2_10_adj instead of
                // storing zero.
                if (valueToCheck.second != 0.0f) {
                    editor.putFloat(valueToCheck.first, valueToCheck.second);
                } else {
                    editor.remove(valueToCheck.first);
                }
            }
        } else {
            // Remove all values
            editor.remove("multispline_s1_h2_0_co2_adj");
            editor.remove("multispline_s1_h2_10_adj");
            editor.remove("multispline_s1_h2_20_adj");
            editor.remove("multispline_s1_h2_50_adj");
            editor.remove("multispline_s2_ch4_slope_adj");
            editor.remove("multispline_s1_h2_75_knot_adj");
            editor.remove("multispline_s1_h2_75_log_knot_adj");
        }
        // A2.1 keys change only when h2_2_1 is present; without it, every earlier A2.1 key keeps
        // its stored value.
        if (multisplineJSON.h2_2_1 != null) {
            Log.d("DownloadMultispline", "Saving A2.1 params");
            JsonResponses.MultisplineJSON.H2A21Response h2_2_1 = multisplineJSON.h2_2_1;
            // Requires a nonzero lfab_s1, DCLog knots at 10 and 50, and at least two BAF knots. If
            // any of these fails, all A2.1 keys are left untouched, trigger s1 included.
            if (h2_2_1.lfab_s1 != 0
                && h2_2_1.DCLog != null
                && h2_2_1.DCLog.knot_10 != null
                && h2_2_1.DCLog.knot_50 != null
                && h2_2_1.BAF != null
                && h2_2_1.BAF.length >= 2)
            {
                Float ten_baf = null;
                Float twenty_baf = null;
                Float fifty_baf = null;

                // Knots are matched by h2_ppm. A repeated ppm overwrites the earlier ratio, so the
                // last one wins, and knots at any other ppm are ignored.
                for (JsonResponses.MultisplineJSON.H2A21Response.H2A21BAFKnotResponse knot : h2_2_1.BAF) {
                    if (knot.h2_ppm == 10) {
                        ten_baf = knot.ratio;
                    } else if (knot.h2_ppm == 20) {
                        twenty_baf = knot.ratio;
                    } else if (knot.h2_ppm == 50) {
                        fifty_baf = knot.ratio;
                    }
                }

                // The 10 and 50 ppm ratios are required and must be nonzero. The 20 ppm ratio, the
                // 20 knot, the weights and the crossover duration are optional, and their keys are
                // removed when absent, zero or, for the duration, not positive.
                if (ten_baf != null && fifty_baf != null
                    && ten_baf != 0
                    && fifty_baf != 0)
                {
                    Log.d("DownloadMultispline", "A2.1 params valid");
                    editor
                            .putFloat("H2 A2.1 lfab_s1", h2_2_1.lfab_s1)
                            .putInt("H2 A2.1 did", deviceId)
                            .putFloat("H2 A2.1 dc log slope 10", h2_2_1.DCLog.knot_10.slope)
                            .putFloat("H2 A2.1 dc log slope 50", h2_2_1.DCLog.knot_50.slope)
                            .putFloat("H2 A2.1 dc log intercept 10", h2_2_1.DCLog.knot_10.intercept)
                            .putFloat("H2 A2.1 dc log intercept 50", h2_2_1.DCLog.knot_50.intercept)
                            .putFloat("H2 A2.1 BAF 10", ten_baf)
                            .putFloat("H2 A2.1 BAF 50", fifty_baf);

                    if (twenty_baf != null && twenty_baf != 0.0f) {
                        editor.putFloat("H2 A2.1 BAF 20", twenty_baf);
                    } else {
                        editor.remove("H2 A2.1 BAF 20");
                    }

                    JsonResponses.MultisplineJSON.H2A21Response.H2A21DCLogResponse.H2A21DCLogKnotResponse knotTwenty = h2_2_1.DCLog.knot_20;
                    if (knotTwenty != null) {
                        editor.putFloat("H2 A2.1 dc log slope 20", knotTwenty.slope);
                        editor.putFloat("H2 A2.1 dc log intercept 20", h2_2_1.DCLog.knot_20.intercept);
                    } else {
                        editor.remove("H2 A2.1 dc log slope 20");
                        editor.remove("H2 A2.1 dc log intercept 20");
                    }

                    if (h2_2_1.weights != null) {
                        // Weights are stored as a JSON string made by Gson.toJson.
                        editor.putString("H2 A2.1 weights", new Gson().toJson(h2_2_1.weights));
                    } else {
                        editor.remove("H2 A2.1 weights");
                    }

                    // Example: a crossover_duration of 0 or -5 removes the stored duration, while
                    // 30 stores 30.
                    int crossoverDuration = h2_2_1.crossover_duration;
                    if (crossoverDuration > 0) {
                        editor.putInt("H2 A2.1 crossover duration", crossoverDuration);
                    } else {
                        editor.remove("H2 A2.1 crossover duration");
                    }
                }

                // Sits outside the BAF check, so trigger s1 is stored or removed whenever the
                // outer A2.1 check passes, even if the 10 or 50 ppm ratio is missing.
                float triggerS1 = h2_2_1.trigger_s1;
                if (triggerS1 != 0) {
                    editor.putFloat("H2 A2.1 trigger s1", triggerS1);
                } else {
                    editor.remove("H2 A2.1 trigger s1");
                }
            }
        }

        // cal_date is parsed as yyyy-MM-dd in the default time zone and stored as the epoch
        // milliseconds of that local midnight, together with the device id. parse reads from the
        // start and accepts trailing text after the date; text that does not begin with the
        // pattern logs an error and stores nothing.
        if (multisplineJSON.cal_date != null) {
            Log.d("DownloadMultispline", "cal_date:" + multisplineJSON.cal_date);

            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = formatter.parse(multisplineJSON.cal_date);
                if (date != null) {
                    editor.putLong("device_cal_date", date.toInstant().toEpochMilli());
                    editor.putInt("device_cal_date_did", deviceId);
                }
            } catch (ParseException e) {
                Log.e("DownloadMultispline", "Invalid cal_date format");
            }
        }

        // apply writes the staged changes asynchronously without reporting failure, and is reached
        // only if nothing above threw.
        editor.apply();
    }

    /**
     * Predicates for the Arrays.stream filters; each of them compares the h2_ppm field, the CH4
     * ones included.
     */
    private static boolean isH2TenPpmLine(JsonResponses.MultisplineJSON.MultisplineLine line) {
        return line.h2_ppm == 10;
    }

    private static boolean isH2FiftyPpmLine(JsonResponses.MultisplineJSON.MultisplineLine line) {
        return line.h2_ppm == 50;
    }

    private static boolean isCh4ZeroPpmLine(JsonResponses.MultisplineJSON.MultisplineLine line) {
        return line.h2_ppm == 0;
    }

    private static boolean isCh4TenPpmLine(JsonResponses.MultisplineJSON.MultisplineLine line) {
        return line.h2_ppm == 10;
    }

    private static boolean isCh4FiftyPpmLine(JsonResponses.MultisplineJSON.MultisplineLine line) {
        return line.h2_ppm == 50;
    }

    /**
     * Replaces the device id from the response with AppSettings.getDeviceId rather than the "did"
     * request value, then saves only if the readings pass the checks for the device kind.
     */
    private void saveDeviceCalibration(Device device) {
        DeviceTable dt = new DeviceTable();
        device.device_id = AppSettings.getDeviceId();

        // ENS devices need s1_h2_10 above s1_h2_50 (for example 800 over 500) and a strictly
        // rising, positive s2 sequence such as 100, 200, 300 for zero gas, CH4 10 and CH4 50.
        // Other devices need all ten readings nonzero, s1 rising over zero gas, H2 10 and H2 50,
        // and s2 rising over zero gas, CH4 10 and CH4 50, both from a positive start. Failing
        // readings are skipped without a log.
        if (device.isENS()) {
            // validate
            if ((device.s1_h2_10 > device.s1_h2_50) && (0 < device.s2_zero_gas) && (device.s2_zero_gas < device.s2_ch4_10) && (device.s2_ch4_10 < device.s2_ch4_50)) {
                // save
                dt.updateCalibration(device);
            }
        } else {
            // validate
            if ( (device.s1_zero_gas != 0) && (device.s2_zero_gas != 0) &&
                    (device.s1_h2_10 != 0) && (device.s2_h2_10 != 0) &&
                    (device.s1_h2_50 != 0) && (device.s2_h2_50 != 0) &&
                    (device.s1_ch4_10 != 0) && (device.s2_ch4_10 != 0) &&
                    (device.s1_ch4_50 != 0) && (device.s2_ch4_50 != 0) &&
                    (0 < device.s1_zero_gas) && (device.s1_zero_gas < device.s1_h2_10) && (device.s1_h2_10 < device.s1_h2_50) &&
                    (0 < device.s2_zero_gas) && (device.s2_zero_gas < device.s2_ch4_10) && (device.s2_ch4_10 < device.s2_ch4_50) ) {
                // save
                dt.updateCalibration(device);
            }
        }
    }

    @Override
    protected String doInBackground(Map<String, String>... maps) {
        Map<String, String> postMap = maps[0];

        try {
            // A missing or non-numeric "did" throws inside parseInt, and the exception is
            // swallowed, leaving deviceId at 0.
            deviceId = Integer.parseInt(postMap.get("did"));
        } catch (Exception e) {
        }

        // Stays empty on IOException, which sends onPostExecute to the blank-response branch.
        String response = "";
        // POST request for multispline data
        try { response = AppUtils.sendPostRequest(postMap); } catch (IOException io) {
            Log.e("FM", " !!! HTTP POST to download Feature Values data failed !!!");
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {

        try {
            if (response != null && response.length() > 0) {

                // Check if the response from server is valid JSON and not just a string with 'false'
                Gson gson = new Gson();
                // Stays 'A' if the body does not parse as DefaultJSON, so only an explicit 'D'
                // counts as failure and other bodies go on to the full parse.
                char responseCode = 'A';
                try {
                    responseCode = gson.fromJson(response, JsonResponses.DefaultJSON.class).code;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (responseCode != 'D') {
                    JsonResponses.MultisplineJSON modelFeatureJSON = gson.fromJson(response, JsonResponses.MultisplineJSON.class);

                    // Preferences are written before the device table; if that step throws, the
                    // outer catch logs the error and the device calibration is skipped.
                    saveMultisplineValues(modelFeatureJSON);

                    // Device calibration is optional in the response; when it is absent, only the
                    // preference values change.
                    if( modelFeatureJSON.device != null ) {
                        saveDeviceCalibration(modelFeatureJSON.device);
                    }

                    if (listener != null) {
                        listener.onDownloadComplete();
                    }
                    Log.e("FM", "♥ Downloaded multisplie values)");
                } else {
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                }
            } else {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading feature values, indicates server-side error!");
            }
        } catch (Exception e) {
            // getMessage can be null, so it is passed through String.valueOf before Log.e.
            Log.e("FM", String.valueOf(e.getMessage()), e);
        }
    }
}
