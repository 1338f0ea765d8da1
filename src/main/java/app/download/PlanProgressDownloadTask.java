/*
 * Downloads plan progress with one background POST and stores it. onPostExecute parses the reply
 * into a PlanJSON and passes its active days and plan state to PlanRepository.insertAll. It then
 * notifies the listener and reruns the NotificationScheduler setup. Every failure path only logs,
 * with no analytics event.
 */
package app.download;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.AppUtils;

import app.notification.NotificationScheduler;

import app.database.PlanRepository;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class PlanProgressDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    private final PlanProgressDownloadListener listener;

    public interface PlanProgressDownloadListener {
        void onPlanProgressInserted();
    }

    public PlanProgressDownloadTask(PlanProgressDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        Map<String, String> params_map = params[0];
        // Stays empty when the POST throws, which onPostExecute treats as an error.
        String result = "";

        try {
            result = AppUtils.sendPostRequest(params_map);
        } catch (IOException ex) {
            Log.e("FM", " !!! HTTP POST to download user plan progress data failed !!!");
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.length() > 0 && listener != null) {
            // Server response is good.

            Gson json = new Gson();
            JsonResponses.PlanJSON plan_json_response;
            try {
                plan_json_response = json.fromJson(result, JsonResponses.PlanJSON.class);
            } catch (JsonParseException ex) {
                plan_json_response = null;
            }
            // Both arrays must be present; a reply missing either one inserts nothing and skips
            // the notification setup.
            if (plan_json_response == null || plan_json_response.plan_active_days == null
                    || plan_json_response.plan_state == null) {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading user plan progress, indicates server-side error!");
                return;
            }

            List uad_list = Arrays.asList(plan_json_response.plan_active_days);
            List ups_list = Arrays.asList(plan_json_response.plan_state);

            PlanRepository planRepository = new PlanRepository();
            int user_plan_rows_inserted = planRepository.insertAll(uad_list, ups_list, Boolean.TRUE);

            // Called after every successful parse, even when no rows were inserted.
            listener.onPlanProgressInserted();

            Log.e("FM", "♥ Downloaded user plan progress inserted (" + user_plan_rows_inserted + ")");

            // Scheduling runs only after the insert and never on the error paths.
            NotificationScheduler.initAll();
            NotificationScheduler.initDiscoveryGroups();
        } else {
            /** Blank server response indicates server-side error. */
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading user plan progress, indicates server-side error!");
        }
    }
}
