package com.prirovo.pressdemo.app.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.prirovo.pressdemo.DataTypes.PredictionResponse;

/**
 * State of a food scan, shared by the scanner screen, its frame tracker and the food search
 * list: the workflow state, the barcode read from a frame or typed in, and the server's answer
 * for it (a Prediction or a PredictionError).
 */
public class FoodSearchViewModel extends ViewModel {

    public enum WorkflowState {
        NOT_STARTED,
        DETECTING,
        CONFIRMING,
        DETECTED,
        SEARCHED
    }

    /**
     * Holds null until the first setWorkflowState.
     */
    public final MutableLiveData<WorkflowState> workflowState = new MutableLiveData<>();
    public final MutableLiveData<String> detectedBarcode = new MutableLiveData<>();
    public final MutableLiveData<PredictionResponse> predictionResponse = new MutableLiveData<>();

    /**
     * A plain flag, not LiveData: changing it notifies no observer.
     */
    private boolean cameraLive = false;

    /**
     * setValue must be called on the main thread; observers get the new state at once.
     */
    public void setWorkflowState(WorkflowState state) {
        workflowState.setValue(state);
    }

    /**
     * True while the camera preview runs and its frames are scanned.
     */
    public boolean isCameraLive() {
        return cameraLive;
    }

    public void markCameraLive() {
        cameraLive = true;
    }

    public void markCameraFrozen() {
        cameraLive = false;
    }
}
