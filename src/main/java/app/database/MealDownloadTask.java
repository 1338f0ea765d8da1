/*
 * Downloads meal data with a background POST. On the UI thread it parses the JSON into meals, meal
 * contents and meal logs, stores them through MealDao, notifies the listener and the activity, and
 * logs an analytics event. An empty reply, a null listener or a JSON syntax error all take the
 * error branch instead.
 */
package app.database;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.charts.AnalyticsLogger;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.MainActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

@SuppressLint("StaticFieldLeak")
public class MealDownloadTask extends AsyncTask<Map<String, String>, Void, String>
{
    /**
     * onPostExecute casts this listener to MainActivity, so only an activity listener gets through
     * a successful download without a ClassCastException.
     */
    private final MealsDownloadListener listener;

    public MealDownloadTask(MealsDownloadListener mealsDownloadListener)
    {
        listener = mealsDownloadListener;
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
            Log.e("FM", " !!! HTTP POST to download meal data failed !!!");
        }
        return responseJSON;
    }

    @Override
    protected void onPostExecute(String responseJSON)
    {
        JsonResponses.MealsJSON jsonResponse = null;
        // Without a listener, parsing is skipped and jsonResponse stays null, so the download is
        // reported as an error.
        if (responseJSON.length() > 0 && listener != null)
        {
            Gson gson = new GsonBuilder().create();
            try
            {
                jsonResponse = gson.fromJson(responseJSON, JsonResponses.MealsJSON.class);
            }
            catch (JsonSyntaxException e)
            {
                jsonResponse = null;
            }
        }
        if (jsonResponse != null)
        {
            List meals = Arrays.asList(jsonResponse.meals);
            List mealContents = Arrays.asList(jsonResponse.meal_contents);
            List mealLogs = Arrays.asList(jsonResponse.meal_logs);
            int rowsChanged = new MealDao().insertAllMealData(meals, mealContents, mealLogs);
            // The listener hears only about downloads that changed rows, but the activity is told
            // below on every successful parse.
            if (rowsChanged > 0)
                listener.onMealsDownloaded();
            Log.e("FM", "\u2665 Downloaded meals inserted (" + rowsChanged + ")");
            // tell the activity that meals were updated
            ((MainActivity) listener).onDownloadFinished(MainActivity.MEALS_DOWNLOADED);
            // Records the attempt along with the number of rows changed.
            Bundle params = AppUtils.buildDownloadBundle("Meals", rowsChanged);
            AnalyticsLogger.logEventWithBundle("download_attempted", params);
        }
        else
        {
            Log.e("FM", "\u263b Blank response or Invalid JSON from server when downloading" +
                    " meals, indicates server-side error!");
            Bundle params = AppUtils.buildErrorBundle("Failed to download Meals");
            AnalyticsLogger.logEventWithBundle("download_error", params);
        }
    }

    public interface MealsDownloadListener
    {
        void onMealsDownloaded();
    }
}
