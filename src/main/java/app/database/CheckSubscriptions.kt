/*
 * Two functions post a subscription check using the stored email and password under the same
 * script name. checkSubscription runs the request in a new coroutine on the IO dispatcher and
 * hands the response, or null after an IOException, to a callback. checkSubscriptionCode blocks
 * its caller, adds a code as a JSON field, and returns the response or null.
 */
package app.database

import android.util.Log
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.gson.Gson
import java.io.IOException

fun checkSubscription(callback: (String?) -> Unit) {
    // A fresh scope is built per call and nothing keeps it, so the request cannot be cancelled,
    // and the callback runs on an IO thread rather than the main thread.
    CoroutineScope(Dispatchers.IO).launch {
        val postData = mutableMapOf<String, String>()
        postData["script_name"] = "check_subscription.php"
        postData["user_email"] = AppSettings.getUserEmail()
        postData["user_password"] = AppSettings.getUserPassword()

        // Only IOException is turned into null; any other exception ends the coroutine without
        // invoking the callback.
        val response = try {
            AppUtils.sendPostRequest(postData)
        } catch (e: IOException) {
            Log.e("FM", " !!! HTTP POST to check subscription failed !!!")
            null
        }
        callback(response)
    }
}

/**
 * Runs on the calling thread with no dispatcher switch; only IOException is mapped to a null
 * return.
 */
fun checkSubscriptionCode(code: String): String? {
    val jsonBodyMap: HashMap<String, String> = HashMap()
    jsonBodyMap["code"] = code
    // The code is serialised by Gson and sent in the post_data field alongside the credentials.
    val postDataString = Gson().toJson(jsonBodyMap)

    val postData = mutableMapOf<String, String>()
    postData["script_name"] = "check_subscription.php"
    postData["user_email"] = AppSettings.getUserEmail()
    postData["user_password"] = AppSettings.getUserPassword()
    postData["post_data"] = postDataString


    val response = try {
        AppUtils.sendPostRequest(postData)
    } catch (e: IOException) {
        Log.e("FM", " !!! HTTP POST to check subscription with code failed !!!")
        null
    }
    return response
}
