/*
 * Downloads answers over an HTTP POST on a background thread, parses the reply as a JSON array of
 * Answer, and saves it through AnswerTable. On the main thread it notifies the listener when rows
 * changed, tells MainActivity the answers finished downloading, and logs an analytics event for
 * success or failure. The listener is also cast to MainActivity.
 */
package app.database;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.MainActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.charts.AnalyticsLogger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Worker thread for downloading Answers over HTTP.
 */

public class DownloadAnswersTask extends AsyncTask<Map<String, String>, Void, String> {

    public interface Listener {
        void onAnswersInserted();
    }

    private final Listener listener;

    public DownloadAnswersTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Uses only the first parameter map. An IOException becomes an empty string, which
     * onPostExecute treats as failure.
     */
    @Override
    protected String doInBackground(Map<String, String>... maps) {
        Map<String, String> params = maps[0];
        String result;
        try {
            result = AppUtils.sendPostRequest(params);
        } catch (IOException e) {
            result = "";
            Log.e("FM", " !!! HTTP POST to download answer data failed !!!");
        }
        return result;
    }

    /**
     * Parsing runs only for a non-empty reply with a non-null listener; otherwise, or on a parse
     * error, the error branch runs.
     */
    @Override
    protected void onPostExecute(String json) {
        Answer[] answers = null;
        if (json.length() > 0 && listener != null) {
            try {
                answers = new Gson().fromJson(json, Answer[].class);
            } catch (JsonParseException e) {
                answers = null;
            }
        }
        if (answers != null) {
            List<Answer> answerList = Arrays.asList(answers);
            int rowsModified = new AnswerTable().saveAnswers(answerList);
            // The listener callback fires only when rows changed, but the finished signal and
            // analytics run on every successful parse.
            if (rowsModified > 0) {
                listener.onAnswersInserted();
            }
            Log.e("FM", "\u2665 Downloaded answers inserted (" + rowsModified + ")");

            ((MainActivity) listener).onDownloadFinished(MainActivity.ANSWERS_DOWNLOADED);

            // --- analytics event
            Bundle bundle = AppUtils.buildDownloadBundle("Answers",rowsModified);
            AnalyticsLogger.logEventWithBundle("download_attempted", bundle);
        } else {
            Log.e("FM", "\u263b Blank response or Invalid JSON from server when downloading answers, indicates server-side error!");

            // --- analytics event
            Bundle bundle = AppUtils.buildErrorBundle("Failed to download Answers");
            AnalyticsLogger.logEventWithBundle("download_error", bundle);
        }
    }
}
