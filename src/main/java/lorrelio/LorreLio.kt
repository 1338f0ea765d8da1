/*
 * Sends a scanned food's details to a server and turns the JSON reply into a Prediction.
 * processIngredients builds the request parameters and posts them on the IO dispatcher while
 * runBlocking holds the calling thread, then passes the reply text to parsePrediction.
 * parsePrediction hands the text to a Gson instance that has custom adapters for fid, date-time
 * and ingredient-ID values.
 */
package lorrelio

import android.content.Context
import android.util.Log
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.Barcode.IngredientIDSerializer
import com.prirovo.pressdemo.Barcode.PredictionDateTimeSerializer
import com.prirovo.pressdemo.Barcode.PredictionFidSerializer
import com.prirovo.pressdemo.DataTypes.Prediction
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * A new Gson with all three adapters is built on every call, so the adapters hold no state from
 * one parse to the next.
 */
private fun parseJson(json: String): Prediction {
    val fidSerializer = PredictionFidSerializer()
    val dateTimeSerializer = PredictionDateTimeSerializer()
    val ingredientIdSerializer = IngredientIDSerializer()
    val gson = GsonBuilder()
        .registerTypeAdapter(PredictionFidSerializer.fidType, fidSerializer)
        .registerTypeAdapter(PredictionDateTimeSerializer.dateTimeType, dateTimeSerializer)
        .registerTypeAdapter(IngredientIDSerializer.ingredientIdType, ingredientIdSerializer)
        .create()
    return gson.fromJson(json, Prediction::class.java)
}

// Blocks the caller while the scanner request runs off the main thread, then parses the response.
fun processIngredients(
    context: Context,
    ingredientsList: MutableList<String>,
    foodName: String,
    itemAmt: Int,
    servingUnit: String,
    barcode: String,
): Prediction = runBlocking {
    // The launched coroutine writes this variable. coroutineScope does not return until that child
    // finishes, so data holds the reply by the time parsePrediction runs.
    var data = ""
    withContext(Dispatchers.IO) {
        coroutineScope {
            launch {

                val paramObject = AppUtils.getScannerParams(
                    context,
                    barcode,
                    foodName,
                    "",
                    ingredientsList,
                    itemAmt,
                    servingUnit
                )
                Log.v("LorreLio", paramObject.toString())
                data = AppUtils.sendPostRequest(paramObject)
                Log.v("LorreLio", data)

            }
        }
    }
    parsePrediction(data)
}

/**
 * This public entry lets callers that already have a reply string parse it without sending a
 * request.
 */
fun parsePrediction(json: String): Prediction {
    return parseJson(json)
}
