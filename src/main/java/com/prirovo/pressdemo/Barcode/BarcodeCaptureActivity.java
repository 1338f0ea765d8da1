/*
 * Drives a barcode-scanning screen from a shared view model. The camera's frame processor and the
 * manual entry field both feed detected barcodes into it, and the activity observes three of its
 * live values. Workflow state changes show or hide the prompt chip and start or stop the camera
 * preview. A new barcode starts an animated reticle and a lookup request, and the lookup response
 * opens a result, unknown-product or error dialog. The camera source exists only while camera
 * permission is held and is created in onCreate or, after a later grant, in onResume. Pause and
 * resume reset the local state copy so the next state from the view model is not dropped as a
 * duplicate.
 */
package com.prirovo.pressdemo.Barcode;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.Barcode.camera.CameraSource;
import com.prirovo.pressdemo.Barcode.camera.CameraSourcePreview;
import com.prirovo.pressdemo.Barcode.camera.GraphicOverlay;
import com.prirovo.pressdemo.Barcode.dataclasses.QueryDetails;
import com.prirovo.pressdemo.Barcode.dataclasses.ServingDetails;
import com.prirovo.pressdemo.Barcode.dataclasses.UserDetails;
import com.prirovo.pressdemo.DataTypes.Prediction;
import com.prirovo.pressdemo.DataTypes.PredictionError;
import com.prirovo.pressdemo.DataTypes.PredictionResponse;
import com.prirovo.pressdemo.R;
import com.google.android.material.chip.Chip;

import app.charts.AnalyticsLogger;
import lorrelio.MarchingReticle;
import lorrelio.ErrorDialog;
import lorrelio.GraphicOverlayTracker;
import com.google.gson.Gson;
import app.servings.PredictionResultDialog;
import com.prirovo.pressdemo.app.viewmodels.FoodSearchViewModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Scans barcodes with the camera (or takes one typed in by hand) and shows the food found for it.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements View.OnClickListener {

    private CameraSource cameraSource;
    private GraphicOverlay graphicOverlay;
    private CameraSourcePreview preview;
    private View flashButton;
    /**
     * Last state applied to the UI, used to ignore repeated deliveries of the same state.
     */
    private FoodSearchViewModel.WorkflowState workflowState;
    private Chip bottomPromptChip;
    private AnimatorSet promptAnimator;
    private FoodSearchViewModel viewModel;
    private EditText manualBarcodeInput;


    /**
     * Only forces a redraw; the animator argument is not read, so the drawing code must take any
     * animation progress from the animator itself.
     */
    private static void invalidateOverlay(GraphicOverlay overlay, final ValueAnimator anim) {
        overlay.invalidate();
    }

    /**
     * Typing a code and pressing Done stores it as the detected barcode, which the detectedBarcode
     * observer passes to searchBarcode just as it does a camera scan. Returning false leaves the
     * event unconsumed, so the default Done handling still runs.
     */
    private boolean handleManualEntry(@NonNull TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String barcode = this.manualBarcodeInput.getText().toString();
            AnalyticsLogger.logEvent("manually_entered_barcode");
            this.viewModel.detectedBarcode.setValue(barcode);
            this.manualBarcodeInput.setText("");
        }
        return false;
    }

    private void updateUiForState(FoodSearchViewModel.WorkflowState state) {
        if ((state == null) || state.equals(this.workflowState)) {
            // Same state change was received twice in a row. No action needed.
            return;
        }

        this.workflowState = state;
        Log.d("LiveBarcodeActivity", "Current workflow state: " + this.workflowState.name());

        // Recorded before the switch so the entering animation plays only on a change from hidden
        // to shown, not when the chip merely changes text.
        boolean wasPromptChipGone = (this.bottomPromptChip.getVisibility() == View.GONE);

        // DETECTING and CONFIRMING keep the preview running, DETECTED and SEARCHED freeze it, and
        // any other state only hides the chip.
        switch (state) {
            case DETECTING:
                this.bottomPromptChip.setVisibility(View.VISIBLE);
                this.bottomPromptChip.setText("Point your camera at a barcode");
                startCameraPreview();
                break;
            case CONFIRMING:
                this.bottomPromptChip.setVisibility(View.VISIBLE);
                this.bottomPromptChip.setText("Move closer to search");
                startCameraPreview();
                break;
            case DETECTED:
                this.bottomPromptChip.setVisibility(View.VISIBLE);
                this.bottomPromptChip.setText("Finding Food...");
                stopCameraPreview();
                break;
            case SEARCHED:
                this.bottomPromptChip.setVisibility(View.GONE);
                stopCameraPreview();
                break;
            default:
                this.bottomPromptChip.setVisibility(View.GONE);
                break;
        }

        boolean shouldPlayPromptChipEnteringAnimation = wasPromptChipGone && (this.bottomPromptChip.getVisibility() == View.VISIBLE);
        if (shouldPlayPromptChipEnteringAnimation && !this.promptAnimator.isRunning()) {
            this.promptAnimator.start();
        }
    }

    private ValueAnimator createScanAnimator(GraphicOverlay overlay) {
        // Runs from 0 to 1.1 over 5000 ms, redrawing the overlay on every frame.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1.1f);
        valueAnimator.setDuration(5000);
        valueAnimator.addUpdateListener(animation -> invalidateOverlay(overlay, animation));
        return valueAnimator;
    }

    private void searchBarcode(String barcode) {

        // A null value can arrive through the observer, and then no search starts.
        if (barcode != null) {
            try {
                ValueAnimator scanAnimator = createScanAnimator(graphicOverlay);
                scanAnimator.start();
                // The reticle gets the animator that is already running so it can draw its
                // progress over the overlay.
                graphicOverlay.add(new MarchingReticle(graphicOverlay, scanAnimator));

                // Request parameters: the script name, the scanned code, user and query details as
                // JSON, and the database name from a string resource.
                Map<String, String> params = new HashMap<>();
                params.put("script_name", "get_barcode_details.php");
                params.put("upc", barcode);
                params.put("user_details", getUserDetailsJson());
                params.put("fm_db", getString(R.string.FOODSCANNER_DB));
                params.put("query_details", getQueryDetailsJson());

                // The lookup runs as a separate task holding the view model; the response is shown
                // when predictionResponse changes.
                new BarcodeLookupTask(viewModel).execute(params);
            } catch (Exception e) {
                Log.e("FM", "Exception when fetching scanned foods: " + e.getLocalizedMessage());
            }
        }
    }


    private void showPredictionResult(PredictionResponse predictionResponse) {

        if (predictionResponse != null) {
            // Clears the reticle added by searchBarcode before any dialog appears.
            graphicOverlay.clear();
            if (predictionResponse instanceof Prediction) {
                Prediction prediction = (Prediction) predictionResponse;

                // A prediction with no food name means the code is unknown, so the user gets the
                // unknown-product dialog keyed by its UPC and no event is logged.
                if (prediction.food_details.food_name == null) {
                    UnknownProductFragment upf = UnknownProductFragment.newInstance(prediction.food_details.upc);
                    upf.show(getSupportFragmentManager(), "UnknownProduct");
                    return;
                }
                AnalyticsLogger.logEvent("obtained_barcode");
                // Response types 2 and 1 log separate events; other types log only the generic
                // one.
                if (prediction.getResponseType() == 2)
                    AnalyticsLogger.logEvent("name_response_barcode");
                else if (prediction.getResponseType() == 1)
                    AnalyticsLogger.logEvent("ingredient_response_barcode");

                PredictionResultDialog.show(getSupportFragmentManager(), prediction);
            } else {
                // Any response that is not a Prediction is expected to be a PredictionError; this
                // cast relies on it.
                PredictionError predictionError = (PredictionError) predictionResponse;
                ErrorDialog.showError(getSupportFragmentManager(), predictionError);
            }
        }
    }

    private void observeViewModel() {
        // The view model is scoped to this activity, so it survives configuration changes; the
        // observers are bound to the activity lifecycle.
        viewModel = ViewModelProviders.of(this).get(FoodSearchViewModel.class);
        viewModel.workflowState.observe(this, this::updateUiForState);
        viewModel.detectedBarcode.observe(this, this::searchBarcode);
        viewModel.predictionResponse.observe(this, this::showPredictionResult);
    }

    private void startCameraPreview() {
        // The view model's live flag prevents a second start. A failed start releases the source
        // and nulls it, so later calls skip it until onResume creates a new one.
        if (!this.viewModel.isCameraLive() && this.cameraSource != null) {
            try {
                this.viewModel.markCameraLive();
                this.preview.start(this.cameraSource);
            } catch (IOException e) {
                Log.e("LiveBarcodeActivity", "Failed to start camera preview!", e);
                this.cameraSource.release();
                this.cameraSource = null;
            }
        }
    }

    private void stopCameraPreview() {
        // Freezing also deselects the flash button, so the next tap turns the flash on again.
        if (this.viewModel.isCameraLive()) {
            this.viewModel.markCameraFrozen();
            this.flashButton.setSelected(false);
            this.preview.stop();
        }
    }

    /**
     * Query details with empty fields and a zero serving, serialized by Gson for the lookup
     * request.
     */
    public String getQueryDetailsJson() {
        Gson gson = new Gson();
        return gson.toJson(new QueryDetails("", "", "", new ServingDetails(0, "")));
    }

    /**
     * User details combine the stored email with the "pwd" preference; a missing preference yields
     * an empty password.
     */
    public String getUserDetailsJson() {
        Gson gson = new Gson();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String userId = AppSettings.getUserEmail();
        String userPwd = preferences.getString("pwd", "");

        return gson.toJson(new UserDetails(userId, userPwd));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_button) {
            this.onBackPressed();
        }
        // The flash button's selected state tracks the flash mode, with selected meaning torch on;
        // taps are ignored while no camera source exists.
        if (id == R.id.flash_button && this.cameraSource != null) {
            if (this.flashButton.isSelected()) {
                // Turn off flash
                this.flashButton.setSelected(false);
                flashButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.flash_off, null));
                this.cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                // Turn on flash
                this.flashButton.setSelected(true);
                flashButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.flash_on, null));
                this.cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
    }

    /**
     * Initializes the UI and creates the camera source.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.logEvent("viewed_foodscanner_camera_screen");
        // Permission is requested here, but the camera source below is created only if permission
        // is already granted; after a later grant, onResume creates it.
        if (!AppUtils.hasCameraPermission(this))
            AppUtils.requestCameraPermission(this);

        setContentView(R.layout.activity_barcode_capture);

        this.preview = findViewById(R.id.camera_preview);
        this.graphicOverlay = findViewById(R.id.camera_preview_graphic_overlay);
        this.graphicOverlay.setOnClickListener(this);

        if (AppUtils.hasCameraPermission(this)) {
            this.cameraSource = new CameraSource(graphicOverlay);
        }

        this.bottomPromptChip = findViewById(R.id.bottom_prompt_chip);
        // The prompt's entering animation is loaded once and bound to the chip; updateUiForState
        // starts it.
        this.promptAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.anim.scanner_bottom_prompt_chip_enter);
        this.promptAnimator.setTarget(this.bottomPromptChip);

        findViewById(R.id.close_button).setOnClickListener(this);
        this.flashButton = findViewById(R.id.flash_button);
        this.flashButton.setOnClickListener(this);

        this.manualBarcodeInput = findViewById(R.id.manually_entered_barcode);
        this.manualBarcodeInput.setOnEditorActionListener(this::handleManualEntry);

        // Observers are registered last, after every view they touch has been looked up.
        this.observeViewModel();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Releases the camera source.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releasing and nulling makes later calls see no camera source.
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the local copy makes the DETECTING state sent on resume count as a change.
        workflowState = FoodSearchViewModel.WorkflowState.NOT_STARTED;
        stopCameraPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("FM", "In On Request Permissions Result");
        // Only the request code used for the camera permission request is handled.
        if (requestCode != 1343) {
            return;
        }

        // Defaults to index 0 when CAMERA is not among the returned permissions.
        int cameraIndex = 0;
        for (int index = 0; index < permissions.length; index++) {
            if (Manifest.permission.CAMERA.equals(permissions[index])) {
                cameraIndex = index;
            }
        }

        // an interrupted request delivers empty arrays
        if (grantResults.length == 0 || grantResults[cameraIndex] != PackageManager.PERMISSION_GRANTED) {
            // A denied or interrupted permission request closes the screen.
            this.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the camera as not live so the DETECTING state set below restarts the preview.
        viewModel.markCameraFrozen();
        workflowState = FoodSearchViewModel.WorkflowState.NOT_STARTED;

        // A fresh frame processor is attached on each resume. If the source was never created, or
        // was released after a failed start, it is created now when permission allows.
        if (this.cameraSource != null) {

            this.cameraSource.setFrameProcessor(new GraphicOverlayTracker(graphicOverlay, viewModel));
        } else if (AppUtils.hasCameraPermission(this)) {
            this.cameraSource = new CameraSource(this.graphicOverlay);
            this.cameraSource.setFrameProcessor(new GraphicOverlayTracker(graphicOverlay, viewModel));
        }
        // DETECTING set through the view model reaches updateUiForState, which shows the prompt
        // and starts the preview.
        this.viewModel.setWorkflowState(FoodSearchViewModel.WorkflowState.DETECTING);

    }
}
