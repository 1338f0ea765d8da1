/*
 * Downloads model and feature-value data for one device by HTTP POST on a background thread. Back
 * on the main thread it stores model URLs and timestamps in default shared preferences and saves
 * the filtered feature values through FeatureValueRepository. doInBackground reads the device id
 * from the "did" entry of the POST map and keeps it in a field, so onPostExecute can stamp each
 * saved value with it. A listener, when given, hears of success or of a 'D' response code; blank
 * responses and exceptions are only logged.
 */
package app.download;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.FeatureValue;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.database.FeatureValueRepository;

import com.google.gson.Gson;

public class FeatureValuesDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    /**
     * Optional; null when built with the no-argument constructor, in which case results are only
     * logged.
     */
    private FeatureValuesListener listener;
    /**
     * Set in doInBackground from the "did" post parameter and read later in onPostExecute; stays 0
     * if the parameter is missing or not an integer.
     */
    private int deviceId;

    public interface FeatureValuesListener {
        public void onDownloadFailed();
        public void onDownloadComplete();
    }

    public FeatureValuesDownloadTask(FeatureValuesListener listener) {
        this.listener = listener;
        this.deviceId = 0;
    }

    public FeatureValuesDownloadTask() {
        this.listener = null;
        this.deviceId = 0;
    }

    /**
     * Writes the H2 model URL and added_on time under the non-gen2 keys. When the response has no
     * H2 entry, a placeholder text and -1 are stored instead, so an earlier model is overwritten
     * rather than kept.
     */
    private void saveSelectedModel(JsonResponses.ModelFeatureJSON modelFeatureJSON) {
        String h2Model = "Model h2 not set";
        long h2ModelTime = -1;

        if (modelFeatureJSON.H2 != null) {
            h2Model = modelFeatureJSON.H2.url;
            h2ModelTime = modelFeatureJSON.H2.added_on;
        }

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes before returning, and here that happens on the main thread because
        // onPostExecute calls this method.
        editor
                .putString("h2_gas_sensing_selected_model", h2Model)
                .putLong("h2_gas_sensing_selected_model_time", h2ModelTime)
                .commit();
    }

    /**
     * Gen2 counterpart that keeps H2 and CH4 under separate _gen2 keys. Each gas falls back on its
     * own to a placeholder and -1; for example, a response with only CH4 stores the CH4 URL and
     * time plus the H2 placeholder.
     */
    private void saveSelectedModelsGen2(JsonResponses.ModelFeatureJSON modelFeatureJSON) {
        String h2Model = "Model gen2 h2 not set";
        long h2ModelTime = -1;
        if (modelFeatureJSON.H2 != null) {
            h2Model = modelFeatureJSON.H2.url;
            h2ModelTime = modelFeatureJSON.H2.added_on;
        }

        String ch4Model = "Model gen2 ch4 not set";
        long ch4ModelTime = -1;
        if (modelFeatureJSON.CH4 != null) {
            ch4Model = modelFeatureJSON.CH4.url;
            ch4ModelTime = modelFeatureJSON.CH4.added_on;
        }

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor
                .putString("h2_gas_sensing_selected_model_gen2", h2Model)
                .putLong("h2_gas_sensing_selected_model_time_gen2", h2ModelTime)

                .putString("ch4_gas_sensing_selected_model_gen2", ch4Model)
                .putLong("ch4_gas_sensing_selected_model_time_gen2", ch4ModelTime)
                .commit();
    }

    @Override
    protected String doInBackground(Map<String, String>... maps) {
        // Only the first map is used; it is both the POST body and the source of the device id.
        Map<String, String> postMap = maps[0];

        try {
            // parseInt of a missing entry (null) or of non-numeric text throws, and the exception
            // is swallowed, leaving deviceId at 0; for example, did "17" gives 17.
            deviceId = Integer.parseInt(postMap.get("did"));
        } catch (Exception e) {
        }

        // Stays empty when the POST throws IOException, which sends onPostExecute to its
        // blank-response branch with no listener callback.
        String response = "";

        // POST request for feature values data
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
                // Placeholder used when the body does not parse as DefaultJSON, so only an
                // explicit 'D' code reaches onDownloadFailed and anything else goes on to the full
                // parse.
                char responseCode = 'A';
                try {
                    responseCode = gson.fromJson(response, JsonResponses.DefaultJSON.class).code;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (responseCode != 'D') {
                    // The body is parsed a second time into the full model type; a malformed body
                    // throws here and lands in the outer catch.
                    JsonResponses.ModelFeatureJSON modelFeatureJSON = gson.fromJson(response, JsonResponses.ModelFeatureJSON.class);
                    // AppSettings.isGen2 picks which set of preference keys receives the model
                    // info; the feature values below are saved the same way in both cases.
                    if (!AppSettings.isGen2()) {
                        saveSelectedModel(modelFeatureJSON);
                    } else {
                        saveSelectedModelsGen2(modelFeatureJSON);
                    }

                    // DAO for Feature Values
                    int insertCount = 0;
                    FeatureValueRepository fvr = new FeatureValueRepository();

                    if (modelFeatureJSON.H2 != null) {
                        List<FeatureValue> entries = new ArrayList<>();
                        for (FeatureValue value : modelFeatureJSON.H2.features) {
                            // Entries with a null sid or a zero fp_id, sensor_id or val are
                            // dropped; each kept entry is stamped with the device id from the
                            // request.
                            if (value.sid != null && value.fp_id != 0 && value.sensor_id != 0 && value.val != 0) {
                                value.did = deviceId;
                                entries.add(value);
                            }
                        }

                        // Insert into DB
                        insertCount += fvr.saveValues(entries, true);
                    }
                    // CH4 feature values are saved even in non-gen2 mode, where saveSelectedModel
                    // stores no CH4 model.
                    if (modelFeatureJSON.CH4 != null) {
                        List<FeatureValue> entries = new ArrayList<>();
                        for (FeatureValue value : modelFeatureJSON.CH4.features) {
                            if (value.sid != null && value.fp_id != 0 && value.sensor_id != 0 && value.val != 0) {
                                value.did = deviceId;
                                entries.add(value);
                            }
                        }

                        // Insert into DB
                        insertCount += fvr.saveValues(entries, true);
                    }

                    // Called once after both gases are handled, even when no entry passed the
                    // filter and insertCount is 0.
                    if (listener != null) {
                        listener.onDownloadComplete();
                    }
                    Log.e("FM", "♥ Downloaded feature values inserted (" + insertCount + ")");
                } else {
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                }
            } else {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading feature values, indicates server-side error!");
            }
        } catch (Exception e) {
            // Any exception, including a null features array, is only logged, and the listener
            // gets no callback. getMessage can be null, so it is passed through String.valueOf.
            Log.e("FM", String.valueOf(e.getMessage()), e);
        }
    }
}
