package app.download;

import evaluation.BreathResult;

/**
 * The gas models for a breath test session: the stored models at once, and a fetch of the
 * device's feature values that downloads newer models and reports them.
 */
public class Session implements GasModelManager.GasModelListener {

    public interface SessionCallback {
        void onResultLoaded(BreathResult result);

        /** The backend refused the feature values, so the device is no longer active. */
        void onDeviceDeactivated();
    }

    private final SessionCallback callback;
    private final GasModelManager modelManager;

    public Session(SessionCallback callback) {
        this.callback = callback;
        // The manager reports to this session, which hands each event on to the callback.
        this.modelManager = new GasModelManager(this);
    }

    /** The models already stored for the device, or null when there are none. */
    public BreathResult getCachedResult() {
        return modelManager.loadModelData();
    }

    /** Asks the backend for the device's feature values and models. */
    public void fetch() {
        modelManager.fetchFeatureValues();
    }

    @Override
    public void onModelLoaded(BreathResult data) {
        callback.onResultLoaded(data);
    }

    @Override
    public void onModelsChanged() {
        // A change in the models is reported to the caller as the device being deactivated.
        callback.onDeviceDeactivated();
    }
}
