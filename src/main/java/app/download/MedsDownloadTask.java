/*
 * Downloads medications, medication log entries and regimens by HTTP POST on a background thread.
 * Back on the main thread it parses the Gson response and inserts all three lists through
 * MedicationRepository. Each medication is first split into one record per comma-separated trade
 * name. The listener must be a MainActivity, since it is cast to one to report MEDS_DOWNLOADED,
 * and analytics events record either the insert count or a download error.
 */
package app.download;

import android.os.AsyncTask;
import android.util.Log;

import app.charts.AnalyticsLogger;

import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.DataTypes.Medication;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.database.MedicationRepository;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Separate thread to run download of meds, med_entries and med_regimens
 */
public class MedsDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    /**
     * Gets onMedsInserted only when meds or regimens were inserted, and is also used as the
     * MainActivity that gets onDownloadFinished.
     */
    private final MedsDownloadListener listener;

    public interface MedsDownloadListener {
        public void onMedsInserted();
    }

    public MedsDownloadTask(MedsDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Splits each med's comma-separated trade names into separate meds.
     * @param meds list of meds
     * @return expanded list of meds
     */
    private List<Medication> expandTradeNames(List<Medication> meds) {
        List<Medication> expandedMeds = new ArrayList<>();
        for (Medication originalMed : meds) {
            // For each trade_name entry, we need to insert a new med,
            // keeping everything else the same, except the trade name
            String trade_name = originalMed.getTrade_name();
            // Splits only on a comma followed by one space: "A, B" yields two meds named A and B,
            // while "A,B" stays one med named A,B. Every copy keeps the uid and all other fields
            // of the original.
            String[] names = trade_name.split(", ");
            for (String a_trade_name : names) {
                // A null chemical name or description becomes an empty string in each copy; the
                // other fields are passed through unchanged.
                String chemical_name = originalMed.getChemical_name() == null ? "" : originalMed.getChemical_name();
                String description = originalMed.getDescription() == null ? "" : originalMed.getDescription();
                Medication expandedMed = new Medication(
                        originalMed.getUid(),
                        originalMed.getMed_created_on(),
                        a_trade_name,
                        chemical_name,
                        description,
                        originalMed.getDefault_dose(),
                        originalMed.getUnits_id(),
                        originalMed.getInterval_hrs(),
                        originalMed.getDoses_per_interval(),
                        originalMed.getOriginal_med()
                );
                expandedMeds.add(expandedMed);
            }
        }
        return expandedMeds;
    }

    @Override
    protected String doInBackground(Map<String, String>... maps) {
        Map<String, String> postMap = maps[0];
        // Left empty when the POST throws IOException, so onPostExecute takes its error branch.
        String response = "";

        // POST request for medications data
        try { response = AppUtils.sendPostRequest(postMap); } catch (IOException io) {
            Log.e("FM", " !!! HTTP POST to download meds data failed !!!");
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        // A null listener also takes the error branch, so a download error is logged even when a
        // response arrived.
        if (response.length() > 0 && listener != null) {

            Gson gson = new Gson();
            JsonResponses.MedsJSON medsMessage;
            try {
                medsMessage = gson.fromJson(response, JsonResponses.MedsJSON.class);
            } catch (JsonParseException e) {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading medications, indicates server-side error!");
                AnalyticsLogger.logEventWithBundle("download_error", AppUtils.buildErrorBundle("Failed to download Medications"));
                return;
            }
            // Arrays.asList wraps the parsed arrays as fixed-size lists; logs and regimens are
            // passed to the repository without a type parameter.
            List<Medication> meds = Arrays.asList(medsMessage.medications);
            List logs = Arrays.asList(medsMessage.medication_entries);
            List regimens = Arrays.asList(medsMessage.medication_regimens);

            // Short-hand DAO methods
            MedicationRepository mr = new MedicationRepository();

            // Insert the list of downloaded meds
            int totalInserts = mr.insertMedications(expandTradeNames(meds));

            // Insert the list of downloaded med logs
            int logsInserted = mr.insertMedsLogs(logs);

            // Insert regimens for each med
            totalInserts += mr.insertRegimens(regimens);

            // Log inserts only set the downloaded flag. They are kept out of totalInserts, so logs
            // alone never trigger onMedsInserted.
            if (logsInserted > 0) {
                AppSettings.setMedLogsDownloaded(true);
            }

            if (totalInserts > 0){ listener.onMedsInserted(); }

            // After this log, onDownloadFinished is reported for every parsed response, even with
            // zero inserts, and an analytics event carries totalInserts.
            Log.e("FM", "♥ Downloaded meds inserted ("+totalInserts+"), Med logs inserted ("+logsInserted+")");
            ((MainActivity) listener).onDownloadFinished(MainActivity.MEDS_DOWNLOADED);
            AnalyticsLogger.logEventWithBundle("download_attempted", AppUtils.buildDownloadBundle("Meds", totalInserts));
        } else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading medications, indicates server-side error!");
            AnalyticsLogger.logEventWithBundle("download_error", AppUtils.buildErrorBundle("Failed to download Medications"));
        }
    }
}
