/*
 * Downloads the food catalogue on a background thread by posting the given parameters through
 * AppUtils.sendPostRequest, then parses the reply with Gson on the main thread. doInBackground
 * records a network failure in the failed flag instead of throwing, and onPostExecute reads that
 * flag before it decides whether to show a toast or parse the reply. A reply with code 'J' is
 * turned into lists and handed over in one call to the FoodsCallback, while code 'K' is only
 * logged.
 */
package app.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Combo;
import com.prirovo.pressdemo.DataTypes.ComboContent;
import com.prirovo.pressdemo.DataTypes.CustomFood;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.FoodSynonym;
import com.prirovo.pressdemo.DataTypes.JsonResponses;
import com.prirovo.pressdemo.DataTypes.ObfuscatedFood;
import com.prirovo.pressdemo.DataTypes.Recipe;
import com.prirovo.pressdemo.DataTypes.RecipeContent;
import com.prirovo.pressdemo.DataTypes.RecipeStep;
import com.prirovo.pressdemo.DataTypes.RecipeTag;
import com.prirovo.pressdemo.DataTypes.RecipeTagMap;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class FoodDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
	
	/**
	 * Set only by doInBackground on IOException; onPostExecute checks it first, so the response
	 * text is not parsed after a failed request.
	 */
	private boolean failed = false;
	/**
	 * Held through a WeakReference, so this task alone does not keep the callback reachable.
	 */
	private final WeakReference<FoodsCallback> listener;
	private final Context context;

	public FoodDownloadTask(FoodsCallback listener, Context context)
	{
		this.listener = new WeakReference<>(listener);
		this.context = context;
	}

    @Override
    protected String doInBackground(Map<String, String>... postdata) {
    	
        // Only the first map passed to execute is used; any further maps are ignored.
        Map<String, String> postParams = postdata[0];
        // Starts empty so that a failed request returns an empty string rather than null.
        String response = "";
		try {
			response = AppUtils.sendPostRequest(postParams);
		} catch (IOException e) {
			Log.e("FM", " !!! HTTP POST to download foods failed !!!" );
			failed = true;
		}
        return response;
    }
    
    @Override
    protected void onPostExecute(String response) 
    {
		FoodsCallback listener = this.listener.get();
		if (failed) {
			Toast.makeText(context, "Check your connection", Toast.LENGTH_LONG).show();
		} else {
			// An empty body goes to the blank-response log at the bottom without reaching Gson.
			if (response.length() > 0) {
				Gson parser = new Gson();
				JsonResponses.FoodsJSON json;
				try {
					json = parser.fromJson(response, JsonResponses.FoodsJSON.class);
				} catch (JsonSyntaxException e) {
					Log.e("FM", "☻ Invalid JSON from server when downloading foods, indicates server-side error!");
					return;
				}
				// 'J' means data is present and 'K' means there is nothing to insert; any other
				// code falls through with no log and no callback.
				if (json.code == 'J') {
					
					// Detect obfuscated foods and process/convert them
					List<Food> foods;
					// A nonzero fid on the first built-in food marks the plain format; an empty
					// array also takes the second branch.
					if (json.built_in_foods.length != 0 && json.built_in_foods[0].fid != 0) {
						foods = Arrays.asList(json.built_in_foods);
						Log.d("FM", "UnobfuscatedFood");
					}
					else
					{
						foods = Arrays.stream(parser.fromJson(response,
							JsonResponses.ObfuscatedFoodJSON.class).built_in_foods)
							.map(ObfuscatedFood::convertToFood)
							.collect(Collectors.toList());
						Log.d("FM","ObfuscatedFood");
					}
					
					// Every list except foods is a fixed-size view over a parsed array from
					// Arrays.asList, and the server's version is passed along with them.
					listener.onFoodsLoaded(foods,
						Arrays.asList(json.custom_foods),
						Arrays.asList(json.combos),
						Arrays.asList(json.combo_contents),
						Arrays.asList(json.recipes),
						Arrays.asList(json.recipe_contents),
						Arrays.asList(json.recipe_steps),
						Arrays.asList(json.recipe_tags),
						Arrays.asList(json.recipe_tag_map),
						Arrays.asList(json.food_synonyms),
						json.version);
					
					Log.e("FM", "♥ Downloaded foods inserted, version = " + json.version);
				} else if (json.code == 'K') {
					Log.e("FM", "♥ No data to insert, version = " + json.version);
				}
			} else {
				Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading foods, indicates server-side error!");
			}
		}
   }

	/**
	 * Receives the whole downloaded data set in one call, made from onPostExecute on the main
	 * thread.
	 */
	public interface FoodsCallback
	{
		void onFoodsLoaded(List<Food> foods, List<CustomFood> customFoods,
						   List<Combo> combos,
						   List<ComboContent> comboContents,
						   List<Recipe> recipes,
						   List<RecipeContent> recipeContents,
						   List<RecipeStep> recipeSteps,
						   List<RecipeTag> recipeTags,
						   List<RecipeTagMap> recipeTagMap,
						   List<FoodSynonym> foodSynonyms,
						   int version);
	}

}
