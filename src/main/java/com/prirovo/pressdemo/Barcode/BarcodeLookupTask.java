/*
 * Resolves a scanned barcode into a Prediction or a PredictionError and pushes it to the view
 * model. In the background it first queries the food search service by EAN, using credentials
 * parsed from the "user_details" JSON. If that returns at least one hit, it keeps the first food
 * and returns a marker string. If the call fails, is unsuccessful or returns no hits, it falls
 * back to AppUtils.sendPostRequest with the same params and returns that raw body. On the main
 * thread, onPostExecute builds the result from the kept food, parses the raw body, or reports an
 * error; the upc and food fields carry state between the two steps.
 */
package com.prirovo.pressdemo.Barcode;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.pressdemo.Barcode.dataclasses.UserDetails;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Prediction;
import com.prirovo.pressdemo.DataTypes.PredictionError;
import com.prirovo.pressdemo.FoodSearchAPI.FMFoodSearchAPI;
import com.prirovo.pressdemo.FoodSearchAPI.SearchResult.FMFood;
import com.prirovo.pressdemo.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import com.prirovo.pressdemo.app.viewmodels.FoodSearchViewModel;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import com.prirovo.pressdemo.AppUtils;

/**
 * Barcode Lookup AsyncTask
 * Looks up food details for a barcode, first via the branded food search, then via the barcode details request
 * Returns a success marker or the raw response
 */
public class BarcodeLookupTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Receives the workflow state and the result or error, always from onPostExecute on the main
     * thread.
     */
    FoodSearchViewModel presenter;

    /**
     * Set only when the search returns at least one hit; read only when the success marker comes
     * back.
     */
    FMFood food;

    String upc;

    public BarcodeLookupTask(FoodSearchViewModel presenter) {
        this.presenter = presenter;
    }

    @Override
    protected String doInBackground(Map<String, String>... maps) {
        // Only the first map is used. It must hold "upc" and "user_details" (JSON for
        // UserDetails), and the whole map is also forwarded unchanged to the fallback POST.
        final Map<String,String> params = maps[0];
        // Stays empty if the fallback POST also throws; onPostExecute treats an empty string as a
        // failure to reach the server.
        String response = "";
        upc = params.get("upc");
        UserDetails ud = new Gson().fromJson(params.get("user_details"), UserDetails.class);

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // requests carry the user's credentials, so they are not logged
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();
        // The base URL comes from a string resource, and the Gson converter turns the search
        // response into a List of FMFood.
        Retrofit rf = new Retrofit.Builder()
                .baseUrl(CustomApplication.getAppContext().getResources().getString(R.string.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        FMFoodSearchAPI foodSearch = rf.create(FMFoodSearchAPI.class);

        // The barcode is sent wrapped in single quotes, so 4006381333931 goes out as
        // '4006381333931'.
        Call<List<FMFood>> getSearchresultOfEAN = foodSearch.getSearchByEan(ud.getPassword(), ud.getEmail(),
                "'"+upc+"'");
        try{
            Response<List<FMFood>> res = getSearchresultOfEAN.execute();
            // A successful response with an empty list still takes the fallback path below.
            if (res.isSuccessful() && res.body().size() > 0){
                food = res.body().get(0);
                // if success, return custom result string and keep the first search result
                response = "get_branded_foods_success";
            }
            else{
                try {
                    response = AppUtils.sendPostRequest(params);
                } catch (IOException e) {
                    Log.e("FM", " !!! HTTP POST to get barcode details failed !!!");
                }
            }
        }
        catch (IOException e) {
            // A network failure on the search also falls back, so the POST can run from either
            // branch.
            Log.e("FM", "!!! Communication with get_branded_foods api failed !!!");
            try {
                response = AppUtils.sendPostRequest(params);
            } catch (IOException e1) {
                Log.e("FM", " !!! HTTP POST to get barcode details failed !!!");
            }
        }

        return response;
    }


    @Override
    protected void onPostExecute(String s) {
        // Exact match against the marker set in doInBackground; any other string is treated as a
        // raw server body.
        if (s.equals("get_branded_foods_success")) {
            // Built locally from the first search hit with fixed filler values for the parts the
            // search does not supply.
            Prediction prediction = new Prediction(
                    new Prediction.FoodDetail(upc, food.getLabel(), food.getFid(), ""),
                    new Prediction.SimilarFoods(null, null, 0.0f, null, null),
                    null,
                    new Prediction.IngredientDetails(0, 0, 0.95f, null, null),
                    food.getFodmapContents());
            // The workflow state is set before the prediction value is posted.
            presenter.setWorkflowState(FoodSearchViewModel.WorkflowState.SEARCHED);
            presenter.predictionResponse.setValue(prediction);
        }
        else
        {
            PredictionFidSerializer fidSerializer = new PredictionFidSerializer();
            PredictionDateTimeSerializer dtSerializer = new PredictionDateTimeSerializer();
            IngredientIDSerializer ingIdSerializer = new IngredientIDSerializer();
            // An empty string means neither request produced a body.
            if (s.length() > 0) {
                // The adapters let "fid" arrive as a single number or an array, and read date
                // fields from strings into DateTimeWrapper.
                Gson jp = new GsonBuilder()
                        .registerTypeAdapter(PredictionFidSerializer.fidType, fidSerializer)
                        .registerTypeAdapter(PredictionDateTimeSerializer.dateTimeType, dtSerializer)
                        .registerTypeAdapter(IngredientIDSerializer.ingredientIdType, ingIdSerializer)
                        .create();
                try {
                    Prediction prediction = jp.fromJson(s, Prediction.class);
                    // Predictions parsed from the server body get a serving size of 100.
                    prediction.setServingSize(100);
                    presenter.setWorkflowState(FoodSearchViewModel.WorkflowState.SEARCHED);
                    presenter.predictionResponse.setValue(prediction);
                } catch (JsonSyntaxException e) {
                    // A body that is not a Prediction is parsed again as a PredictionError.
                    PredictionError pe;
                    try {
                        pe = jp.fromJson(s, PredictionError.class);
                        String message;
                        // The error's upc comes from the view model's detected barcode, not from
                        // the upc field; it falls back to "".
                        if (presenter.detectedBarcode.getValue() != null) {
                            pe.upc = presenter.detectedBarcode.getValue();
                        } else {
                            pe.upc = "";
                        }
                        try {
                            // The first prediction element is expected to be a JSON string with a
                            // message. Any failure while reading it swaps in the default text.
                            PredictionError.PredictionErrorInnerClass inner = jp.fromJson((String) pe.prediction[0], PredictionError.PredictionErrorInnerClass.class);
                            message = inner.message;
                        } catch (Exception ex) {
                            message = "Branded food details not found.";
                        }
                        // The first element is overwritten with plain text so observers can show
                        // it directly.
                        pe.prediction[0] = message;
                        presenter.predictionResponse.setValue(pe);
                    } catch (JsonSyntaxException pe_e) {
                        // The body matches neither shape, so a generic error with code -1 is
                        // reported.
                        String upc = "";
                        if (presenter.detectedBarcode.getValue() != null) upc = presenter.detectedBarcode.getValue();
                        pe = new PredictionError(new Object[]{"Something went wrong during prediction", -1}, upc);
                        presenter.predictionResponse.setValue(pe);
                    } catch (Exception ig) {
                        // Any other failure while building the error is reported with code -2, the
                        // same code as an empty body.
                        String upc = "";
                        if (presenter.detectedBarcode.getValue() != null) upc = presenter.detectedBarcode.getValue();
                        Log.e("FM", "☻ Invalid JSON from server when getting barcode details, indicates server-side error!");
                        pe = new PredictionError(new Object[]{"Error: Failed to reach server", -2}, upc);
                        presenter.predictionResponse.setValue(pe);
                    }
                }
            } else {
                // Empty body: the error is reported with code -2.
                String upc = "";
                if (presenter.detectedBarcode.getValue() != null) upc = presenter.detectedBarcode.getValue();
                Log.e("FM", "☻ Blank response or Invalid JSON from server when getting barcode details, indicates server-side error!");
                PredictionError pe = new PredictionError(new Object[]{"Error: Failed to reach server", -2}, upc);
                presenter.predictionResponse.setValue(pe);
            }
        }
    }
}
