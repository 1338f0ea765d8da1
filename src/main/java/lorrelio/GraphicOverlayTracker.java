/*
 * Runs ML Kit barcode scanning on camera frames and turns the results into reticle graphics and
 * workflow states on FoodSearchViewModel. createDetector hands each frame to a scanner limited to
 * EAN-13 and EAN-8, and onSuccess receives the barcodes found with the overlay to draw on. The
 * barcode covering the overlay centre is chosen: with none, a ripple reticle and DETECTING;
 * smaller than full size, a corner reticle and CONFIRMING; at full size, an analytics event,
 * DETECTED and the raw value. stop closes the scanner.
 */
package lorrelio;

import android.util.Log;

import com.prirovo.pressdemo.Barcode.FrameMarker;
import com.prirovo.pressdemo.Barcode.camera.GraphicOverlay;

import com.prirovo.pressdemo.app.viewmodels.FoodSearchViewModel;
import scanner.FrameProcessorBase;
import scanner.ReticleAnimator;

import java.util.List;

import app.charts.AnalyticsLogger;

import utils.ReticleUtils;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

public class GraphicOverlayTracker extends FrameProcessorBase<List<Barcode>> {

    /**
     * Built once and reused for every frame until stop closes it.
     */
    private final BarcodeScanner detector;
    private final FoodSearchViewModel scanner;
    /**
     * One animator shared across frames, so each new RippleReticle reads the same running
     * animation after the overlay is cleared.
     */
    private final ReticleAnimator searchingReticle;

    public GraphicOverlayTracker(GraphicOverlay overlay, FoodSearchViewModel viewModel) {
        scanner = viewModel;
        searchingReticle = new ReticleAnimator(overlay);
        // Format flags are combined with bitwise OR so only these two formats are reported.
        detector = BarcodeScanning.getClient(
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_EAN_13 | Barcode.FORMAT_EAN_8)
                        .build());
    }

    @Override
    protected void onSuccess(FrameMarker frameMarker, List<Barcode> barcodes, GraphicOverlay overlay) {
        // don't process unless the workflow is scanning
        if (!scanner.isCameraLive()) {
            // Returning before overlay.clear() leaves the previous frame's graphics on screen.
            return;
        }

        // find the barcode covering the center of the overlay
        Barcode targetBarcode = null;
        // First match in list order wins; on a 1080x1920 overlay the test point is (540, 960),
        // after translateRect maps the box into overlay coordinates.
        for (int i = 0; i < barcodes.size(); i++) {
            Barcode barcode = barcodes.get(i);
            if (overlay.translateRect(barcode.getBoundingBox()).contains(
                    overlay.getWidth() / 2.0f, overlay.getHeight() / 2.0f)) {
                targetBarcode = barcode;
                break;
            }
        }

        // remove the graphics drawn for the previous frame
        overlay.clear();

        if (targetBarcode == null) {
            // start and cancel run on every frame of their branch, not only when the state
            // changes.
            searchingReticle.start();
            overlay.add(new RippleReticle(overlay, searchingReticle));
            scanner.setWorkflowState(FoodSearchViewModel.WorkflowState.DETECTING);
        } else {
            searchingReticle.cancel();
            float progress = ReticleUtils.getSizeProgress(overlay, targetBarcode);
            // Below 1.0 the barcode is still too small; the same progress drives CornerReticle's
            // 0.95 outline threshold.
            if (progress < 1.0f) {
                overlay.add(new CornerReticle(overlay, targetBarcode));
                scanner.setWorkflowState(FoodSearchViewModel.WorkflowState.CONFIRMING);
            } else {
                // No graphic is added here, so after clear() the overlay is empty once detected.
                AnalyticsLogger.logEvent("scanned_barcode");
                scanner.setWorkflowState(FoodSearchViewModel.WorkflowState.DETECTED);
                scanner.detectedBarcode.setValue(targetBarcode.getRawValue());
            }
        }

        // Redraws only after the graphics for this frame are in place.
        overlay.invalidate();
    }

    @Override
    protected Task<List<Barcode>> createDetector(InputImage frame) {
        return detector.process(frame);
    }

    @Override
    protected void onFailure(Exception e) {
        // Failures are only logged; overlay and workflow state stay as they were.
        Log.e("BarcodeProcessor", "Barcode detection failed!", e);
    }

    @Override
    public void stop() {
        // After this the scanner cannot process further frames.
        detector.close();
    }
}
