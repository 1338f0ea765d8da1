/*
 * Downloads problem-food records with a background POST. On the UI thread it turns the JSON array
 * into ProblemFood objects through a custom Gson deserializer, stores them through
 * FoodSearchAdapter and tells the activity that the download finished. The activity is held
 * through a WeakReference and is skipped if it has been collected. Every outcome logs an analytics
 * event: download_attempted with the row count, or download_error for an empty reply or
 * unparseable JSON.
 */
package app.database;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.charts.AnalyticsLogger;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.ProblemFood;
import com.prirovo.pressdemo.MainActivity;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

@SuppressLint("StaticFieldLeak")
public class ProblemFoodsDownloadTask extends AsyncTask<Map<String, String>, Void, String>
{
    /**
     * Weak, so a pending task does not keep the activity reachable.
     */
    WeakReference<MainActivity> activityRef;

    public ProblemFoodsDownloadTask(MainActivity mainActivity)
    {
        activityRef = new WeakReference<>(mainActivity);
    }

    @Override
    protected String doInBackground(Map<String, String>... maps)
    {
        Map<String, String> postData = maps[0];
        // Stays empty when the POST throws, which sends onPostExecute to the error branch.
        String responseJSON = "";
        try
        {
            responseJSON = AppUtils.sendPostRequest(postData);
        }
        catch (IOException e)
        {
            Log.e("FM", " !!! HTTP POST to download problem foods data failed !!!");
        }
        return responseJSON;
    }

    @Override
    protected void onPostExecute(String responseJSON)
    {
        if (responseJSON.length() > 0)
        {
            // created_on is read from every record. fid and the three *_created_on ids fall back
            // to -1 when the key is absent.
            JsonDeserializer deserializer = new JsonDeserializer<ProblemFood>()
            {
                @Override
                public ProblemFood deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                        throws JsonParseException
                {
                    JsonObject jsonObject = json.getAsJsonObject();
                    long created_on = jsonObject.get("created_on").getAsLong();
                    int fid = -1;
                    if (jsonObject.has("fid"))
                        fid = jsonObject.get("fid").getAsInt();
                    long meal_created_on = -1;
                    if (jsonObject.has("meal_created_on"))
                        meal_created_on = jsonObject.get("meal_created_on").getAsLong();
                    long combo_created_on = -1;
                    if (jsonObject.has("combo_created_on"))
                        combo_created_on = jsonObject.get("combo_created_on").getAsLong();
                    long custom_food_created_on = -1;
                    if (jsonObject.has("custom_food_created_on"))
                        custom_food_created_on = jsonObject.get("custom_food_created_on").getAsLong();

                    // -1 when JSON null. Otherwise the first character decides: "t" or "true"
                    // gives 1 and any other value gives 0.
                    int is_problem = -1;
                    if (!jsonObject.get("is_problem").isJsonNull())
                        is_problem = jsonObject.get("is_problem").getAsCharacter() == 't' ? 1 : 0;
                    return new ProblemFood(created_on, fid, meal_created_on, combo_created_on, custom_food_created_on, is_problem);
                }
            };
            // Registering the deserializer makes Gson use it for each element of the ProblemFood
            // array.
            Gson gson = new GsonBuilder().registerTypeAdapter(ProblemFood.class, deserializer).create();
            List<ProblemFood> problemFoods;
            try
            {
                // Expects a top-level JSON array. Anything Gson cannot read as one raises
                // JsonParseException, which is logged as a download error.
                problemFoods = Arrays.asList(gson.fromJson(responseJSON, ProblemFood[].class));
            }
            catch (JsonParseException e)
            {
                Log.e("FM", "\u263b Invalid JSON from server when downloading problem foods");
                Bundle params = AppUtils.buildErrorBundle("Failed to download Problem Foods");
                AnalyticsLogger.logEventWithBundle("download_error", params);
                return;
            }
            FoodSearchAdapter searchAdapter = new FoodSearchAdapter(false);
            // The count returned here goes into the log line and the analytics bundle.
            int rowsChanged = searchAdapter.insertProblemFoods(problemFoods);
            Log.e("FM", "\u2665 Downloaded problem foods inserted (" + rowsChanged + ")");
            // the activity may be gone by now
            MainActivity activity = activityRef.get();
            if (activity != null)
                activity.onDownloadFinished(MainActivity.PROBLEM_FOODS_DOWNLOADED);
            Bundle params = AppUtils.buildDownloadBundle("Problem Foods", rowsChanged);
            AnalyticsLogger.logEventWithBundle("download_attempted", params);
        }
        else
        {
            Log.e("FM", "\u263b Blank response or Invalid JSON from server when downloading" +
                    " problem foods, indicates server-side error!");
            Bundle params = AppUtils.buildErrorBundle("Failed to download Problem Foods");
            AnalyticsLogger.logEventWithBundle("download_error", params);
        }
    }
}
