package lorrelio;

import android.util.Log;

import com.prirovo.pressdemo.Barcode.FrameMarker;
import com.prirovo.pressdemo.Barcode.camera.GraphicOverlay;

import scanner.FoodSearchViewModel;
import scanner.FrameProcessorBase;
import scanner.ReticleAnimator;

import java.util.List;

import app.charts.AnalyticsLogger;

import utils.ReticleUtils;

import w9.j_2;

/**
 * Turns each frame's barcode detections into reticle graphics and scan workflow state.
 */
public class GraphicOverlayTracker extends FrameProcessorBase<List<cc.a_2>> {

    private final ac.a_2 detector;
    private final FoodSearchViewModel scanner;
    private final ReticleAnimator searchingReticle;

    public GraphicOverlayTracker(GraphicOverlay overlay, FoodSearchViewModel viewModel) {
        scanner = viewModel;
        searchingReticle = new ReticleAnimator(overlay);
        detector = ac.c_2.a(
                new ac.b_2.a_2()
                        .b(96)
                        .a());
    }

    @Override
    protected void onSuccess(FrameMarker frameMarker, List<cc.a_2> barcodes, GraphicOverlay overlay) {
        // don't process unless the workflow is scanning
        if (!scanner.isScanning()) {
            return;
        }

        // find the barcode covering the center of the overlay
        cc.a_2 targetBarcode = null;
        for (int i = 0; i < barcodes.size(); i++) {
            cc.a_2 barcode = barcodes.get(i);
            // The box is mapped into overlay coordinates before testing the overlay centre. Only
            // the first barcode containing the centre is used.
            if (overlay.translateRect(barcode.a()).contains(
                    overlay.getWidth() / 2.0f, overlay.getHeight() / 2.0f)) {
                targetBarcode = barcode;
                break;
            }
        }

        // remove the graphics drawn for the previous frame
        overlay.clear();

        // With no centred barcode, the ripple keeps running and the workflow stays DETECTING.
        if (targetBarcode == null) {
            searchingReticle.start();
            overlay.add(new RippleReticle(overlay, searchingReticle));
            scanner.setWorkflowState(FoodSearchViewModel.WorkflowState.DETECTING);
        } else {
            searchingReticle.cancel();
            float progress = ReticleUtils.getSizeProgress(overlay, targetBarcode);
            // Below full size, the corner reticle shows progress. At 1.0 or more the scan counts:
            // the event is logged and the barcode value is published. No graphic is added, so the
            // overlay stays empty.
            if (progress < 1.0f) {
                overlay.add(new CornerReticle(overlay, targetBarcode));
                scanner.setWorkflowState(FoodSearchViewModel.WorkflowState.CONFIRMING);
            } else {
                AnalyticsLogger.logEvent("scanned_barcode");
                scanner.setWorkflowState(FoodSearchViewModel.WorkflowState.DETECTED);
                scanner.detectedBarcode.n(targetBarcode.c());
            }
        }

        // Redraws the overlay after the clear and any add.
        overlay.invalidate();
    }

    @Override
    protected j_2<List<cc.a_2>> createDetector(fc.a_2 frame) {
        return detector.f(frame);
    }

    @Override
    protected void onFailure(Exception e) {
        Log.e("BarcodeProcessor", "Barcode detection failed!", e);
    }

    @Override
    public void stop() {
        // Releases the detector built in the constructor.
        detector.close();
    }
}
