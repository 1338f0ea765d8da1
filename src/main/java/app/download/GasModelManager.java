/*
 * Decides which gas-sensing model files must be fetched and builds a BreathResult from them.
 * fetchFeatureValues copies the selected model times from the default SharedPreferences into three
 * fields. It then starts a FeatureValuesDownloadTask with this object as its listener, and a
 * MultisplineDownloadTask with an extended copy of the same POST fields. When that task reports
 * completion, onDownloadComplete builds download requests (H2 and CH4 for Gen2, H2 alone
 * otherwise) and hands them to a ModelDownloadTask, whose results reach the GasModelListener
 * through deliverResult. loadModelData reads the same preferences but builds the evaluator
 * synchronously from files in filesDir.
 */
package app.download;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.database.DeviceTable;

import app.model.ModelDownloadTask;

import evaluation.BreathResult;
import evaluation.DownloadRequest;
import evaluation.EvaluatorFactory;

public class GasModelManager implements FeatureValuesDownloadTask.FeatureValuesListener {
    /**
     * Snapshots of the preference model times, taken in fetchFeatureValues. They stay 0 until it
     * runs, so until then any positive preference time marks that model for download.
     */
    private long h2ModelTime;
    private long h2Gen2ModelTime;
    private long ch4Gen2ModelTime;
    private GasModelListener listener;

    public interface GasModelListener {
        void onModelLoaded(BreathResult data);
        void onModelsChanged();
    }

    /** Held here: the download task keeps its listener only weakly. */
    private final ModelDownloadTask.ModelLoadListener modelListener = this::deliverResult;

    public GasModelManager(GasModelListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when no H2 model URL is stored, otherwise one request for that URL. The
     * request's flag is true when filesDir holds no file named after the URL's last path segment,
     * or when the stored time is newer than the snapshot.
     */
    private DownloadRequest[] getLegacyModels() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        long newH2ModelTime = prefs.getLong("h2_gas_sensing_selected_model_time", 0);
        String link_h2 = prefs.getString("h2_gas_sensing_selected_model", "Model h2 not set");
        if("Model h2 not set".equals(link_h2)) return null;

        // Keeps the text after the last '/', e.g. "a/b/h2.bin" gives "h2.bin"; with no '/'
        // lastIndexOf is -1 and the whole string is kept.
        String file_h2 = link_h2.substring(link_h2.lastIndexOf("/")+1);

        File dir = CustomApplication.getAppContext().getFilesDir();
        File [] files = dir.listFiles();

        // True means download: no file of that name in filesDir, or the pref time is larger than
        // the snapshot.
        boolean h2_download = true;

        for (File f : files) {
            if(file_h2.equals(f.getName())) {
                file_h2 = f.getAbsolutePath();
                h2_download = false;
                break;
            }
        }

        // Worked case: with a snapshot of 100 and a preference of 150 the model is downloaded even
        // though the file exists; with equal times only the file check decides.
        h2_download |= h2ModelTime < newH2ModelTime;

        DownloadRequest downloadRequest = new DownloadRequest(link_h2, h2_download);
        return new DownloadRequest[]{downloadRequest};
    }

    /**
     * Applies the legacy rule to H2 and CH4 separately, and returns null only when both URLs are
     * unset. Index 0 is H2 and index 1 is CH4, and loadModelData passes paths to the evaluator in
     * that order.
     */
    private DownloadRequest[] getGen2Models() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        long newH2ModelTime = prefs.getLong("h2_gas_sensing_selected_model_time_gen2", 0);
        String link_h2 = prefs.getString("h2_gas_sensing_selected_model_gen2", "Model gen2 h2 not set");

        long newCH4ModelTime = prefs.getLong("ch4_gas_sensing_selected_model_time_gen2", 0);
        String link_ch4 = prefs.getString("ch4_gas_sensing_selected_model_gen2", "Model gen2 ch4 not set");

        DownloadRequest [] model = new DownloadRequest[2];

        if("Model gen2 h2 not set".equals(link_h2) && "Model gen2 ch4 not set".equals(link_ch4)) return null;

        // Check H2
        String file_h2 = link_h2.substring(link_h2.lastIndexOf("/")+1);

        File dir = CustomApplication.getAppContext().getFilesDir();
        File [] files = dir.listFiles();

        boolean h2_download = true;

        for (File f : files) {
            if(file_h2.equals(f.getName())) {
                h2_download = false;
                break;
            }
        }

        h2_download |= h2Gen2ModelTime < newH2ModelTime;

        model[0] = new DownloadRequest(link_h2, h2_download);

        // Check CH4
        String file_ch4 = link_ch4.substring(link_ch4.lastIndexOf("/")+1);

        dir = CustomApplication.getAppContext().getFilesDir();
        files = dir.listFiles();

        boolean ch4_download = true;

        for (File f : files) {
            if(file_ch4.equals(f.getName())) {
                ch4_download = false;
                break;
            }
        }

        ch4_download |= ch4Gen2ModelTime < newCH4ModelTime;

        model[1] = new DownloadRequest(link_ch4, ch4_download);

        return model;
    }

    /**
     * Target of modelListener: it drops null results and does nothing when no listener is set.
     */
    private void deliverResult(BreathResult res) {
        if (res != null && listener != null) {
            listener.onModelLoaded(res);
        }
    }

    /**
     * When the feature-values download fails, no model download starts and the listener only
     * receives onModelsChanged.
     */
    @Override
    public void onDownloadFailed() {
        if (listener != null) {
            listener.onModelsChanged();
        }
    }

    /**
     * The generation is read when this callback runs. A null request array means no model URL is
     * stored, so no task is started.
     */
    @Override
    public void onDownloadComplete() {
        DownloadRequest[] drs;
        if(AppSettings.isGen2()) {
            drs = getGen2Models();
        } else {
            drs = getLegacyModels();
        }

        if(drs != null) {
            new ModelDownloadTask(CustomApplication.getAppContext(), modelListener).execute(drs);
        }
    }

    /**
     * The time fields are captured before either task starts, so onDownloadComplete compares later
     * preference times against these values.
     */
    public void fetchFeatureValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        h2ModelTime = prefs.getLong("h2_gas_sensing_selected_model_time", 0);
        h2Gen2ModelTime = prefs.getLong("h2_gas_sensing_selected_model_time_gen2", 0);
        ch4Gen2ModelTime = prefs.getLong("ch4_gas_sensing_selected_model_time_gen2", 0);

        Map<String, String> postmap = new LinkedHashMap<>();
        postmap.put("script_name", "get_feature_vals.php");
        postmap.put("user_email", prefs.getString("email", ""));
        postmap.put("user_password", prefs.getString("pwd", ""));
        postmap.put("app_version_code", String.valueOf(685));
        postmap.put("app_namespace", "com.prirovo.pressdemo");
        postmap.put("did", AppSettings.getDeviceId() + "");
        postmap.put("phone_os", "Android");
        new FeatureValuesDownloadTask(this).execute(postmap);

        // A copy, so the multispline fields never reach the map already handed to the first task,
        // which may still be reading it on its background thread.
        Map<String, String> postmap_multispline = new LinkedHashMap<>(postmap);
        postmap_multispline.put("mode", "multispline");
        postmap_multispline.put("return_cal", "t");

        DeviceTable deviceTable = new DeviceTable();
        Device device = deviceTable.getDevice(AppSettings.getDeviceId());
        // device_gen_id is sent only when the device table has a row for the current id.
        if(device != null) {
            postmap_multispline.put("device_gen_id", device.device_gen_id + "");
        }

        new MultisplineDownloadTask().execute(postmap_multispline);
    }

    /**
     * Runs synchronously: it builds filesDir paths from the last segment of each request URL,
     * ignoring the download flag, and returns the evaluator's model. It returns null when no URL
     * is stored or when creating the evaluator throws.
     */
    public BreathResult loadModelData() {
        DownloadRequest[] drs;
        if(AppSettings.isGen2()) {
            drs = getGen2Models();
        } else {
            drs = getLegacyModels();
        }

        if(drs == null) {
            return null;
        }

        try {
            List<String> files = new ArrayList<>();
            String prefixPath = CustomApplication.getAppContext().getFilesDir().getAbsolutePath() + "/";

            for (DownloadRequest dr : drs) {
                String path = dr.url;
                path = path.substring(path.lastIndexOf("/") + 1);
                String storePath = prefixPath + path;
                files.add(storePath);
            }
            return EvaluatorFactory.createEvaluator(files).model;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
