/*
 * Loads a model on a background thread from one or more requests. Requests marked for download are
 * fetched and gunzipped; the rest only name a file of the same name in the app's files directory.
 * All files go to EvaluatorFactory together, the result is tagged with whether any download
 * happened, and only then is the weakly held listener given the model.
 */
package app.model;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import evaluation.BreathResult;
import evaluation.DownloadRequest;
import evaluation.EvaluatorFactory;
import evaluation.ModelFile;

public class ModelDownloadTask extends AsyncTask<DownloadRequest, Void, ModelResult> {
    public interface ModelLoadListener {
        void onModelLoaded(BreathResult model);
    }

    /**
     * Held weakly so the task does not keep the caller or Context alive; either may be cleared
     * before use.
     */
    private WeakReference<ModelLoadListener> listener = null;
    private final WeakReference<Context> contextRef;

    public ModelDownloadTask(Context context, ModelLoadListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected ModelResult doInBackground(DownloadRequest... requests) {
        try {
            List<ModelFile> files = new ArrayList<>();
            for(DownloadRequest requestInfo : requests) {
                String url = requestInfo.url;
                // The target file is named after the URL's last path segment, e.g. a URL ending in
                // "/models/m.gz" maps to "m.gz" in the files directory.
                String filename = url.substring(url.lastIndexOf("/") + 1);
                String target = contextRef.get().getFilesDir().getAbsolutePath() + "/" + filename;
                if (requestInfo.download) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        // The response must be gzip data or GZIPInputStream throws and the task
                        // returns null; the open stream is handed to ModelFile.
                        GZIPInputStream gzip = new GZIPInputStream(input);
                        files.add(new ModelFile(target, gzip));
                } else {
                    // No connection is made; only the target path is passed.
                    files.add(new ModelFile(target, null));
                }
            }

            ModelResult result = EvaluatorFactory.create(files);
            boolean wasDownload = Arrays.stream(requests)
                    .anyMatch(r -> isDownload(r));
            result.results.put("was_download", wasDownload ? 1L : 0L);
            return result;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ModelResult result) {
        // Loads from local files alone set was_download to 0, so no callback fires for them.
        if(result != null && Objects.equals(result.results.getOrDefault("was_download", (long)0), (long)1)) {
            ModelLoadListener l = listener == null ? null : listener.get();
            if(l != null) {
                l.onModelLoaded(result.model);
            }
        }
    }

    private static boolean isDownload(DownloadRequest request) {
        return request.download;
    }
}
