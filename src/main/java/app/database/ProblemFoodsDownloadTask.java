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

import ob.f_2;
import ob.g_2;
import ob.j_2;
import ob.k_2;
import ob.l_2;
import ob.n_2;

@SuppressLint("StaticFieldLeak")
public class ProblemFoodsDownloadTask extends AsyncTask<Map<String, String>, Void, String>
{
    WeakReference<MainActivity> activityRef;

    public ProblemFoodsDownloadTask(MainActivity mainActivity)
    {
        activityRef = new WeakReference<>(mainActivity);
    }

    @Override
    protected String doInBackground(Map<String, String>... maps)
    {
        Map<String, String> postData = maps[0];
        String responseJSON = "";
        try
        {
            responseJSON = AppUtils.postForm(postData);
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
            k_2 deserializer = new k_2<ProblemFood>()
            {
                @Override
                public ProblemFood deserialize(l_2 json, Type typeOfT, j_2 context)
                        throws JsonParseException
                {
                    n_2 jsonObject = json.o();
                    long created_on = jsonObject.S("created_on").r();
                    int fid = -1;
                    if (jsonObject.Z("fid"))
                        fid = jsonObject.S("fid").m();
                    long meal_created_on = -1;
                    if (jsonObject.Z("meal_created_on"))
                        meal_created_on = jsonObject.S("meal_created_on").r();
                    long combo_created_on = -1;
                    if (jsonObject.Z("combo_created_on"))
                        combo_created_on = jsonObject.S("combo_created_on").r();
                    long custom_food_created_on = -1;
                    if (jsonObject.Z("custom_food_created_on"))
                        custom_food_created_on = jsonObject.S("custom_food_created_on").r();

                    int is_problem = -1;
                    if (!jsonObject.S("is_problem").w())
                        is_problem = jsonObject.S("is_problem").j() == 't' ? 1 : 0;
                    return new ProblemFood(created_on, fid, meal_created_on, combo_created_on, custom_food_created_on, is_problem);
                }
            };
            f_2 gson = new g_2().d(ProblemFood.class, deserializer).b();
            List<ProblemFood> problemFoods = Arrays.asList(gson.h(responseJSON, ProblemFood[].class));
            FoodSearchAdapter searchAdapter = new FoodSearchAdapter(false);
            int rowsChanged = searchAdapter.insertProblemFoods(problemFoods);
            Log.e("FM", "\u2665 Downloaded problem foods inserted (" + rowsChanged + ")");
            // the activity may be gone by now
            MainActivity activity = activityRef.get();
            if (activity != null)
                activity.requestUpdate(8192);
            Bundle params = AppUtils.buildCountParams("Problem Foods", rowsChanged);
            AnalyticsLogger.logEventWithBundle("download_attempted", params);
        }
        else
        {
            Log.e("FM", "\u263b Blank response or Invalid JSON from server when downloading" +
                    " problem foods, indicates server-side error!");
            Bundle params = AppUtils.buildErrorParams("Failed to download Problem Foods");
            AnalyticsLogger.logEventWithBundle("download_error", params);
        }
    }
}
