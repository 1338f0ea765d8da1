package scanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.prirovo.pressdemo.Barcode.FrameMarker;
import com.prirovo.pressdemo.Barcode.camera.GraphicOverlay;

import java.nio.ByteBuffer;

/**
 * Runs a detector on camera frames, one frame at a time: frames that arrive while the last one is
 * still being detected are dropped.
 *
 * @param <T> what the detector finds in a frame
 */
public abstract class FrameProcessorBase<T> {

    private boolean processing = false;

    /**
     * An NV21 frame of width x height, to be turned rotationDegrees to stand upright.
     */
    public void process(ByteBuffer data, int width, int height, int rotationDegrees, FrameMarker frameMarker,
                        GraphicOverlay overlay) {
        // Frames arriving while a detection runs are dropped, not queued.
        if (processing) return;
        processing = true;
        InputImage image = InputImage.fromByteBuffer(data, width, height, rotationDegrees, InputImage.IMAGE_FORMAT_NV21);
        // Both outcomes clear the flag before the callback, so the next frame is accepted even if
        // the callback throws.
        createDetector(image)
                .addOnSuccessListener(results -> {
                    processing = false;
                    onSuccess(frameMarker, results, overlay);
                })
                .addOnFailureListener(e -> {
                    processing = false;
                    onFailure(e);
                });
    }

    /**
     * The task must finish, by success or failure, or every later frame is dropped.
     */
    protected abstract Task<T> createDetector(InputImage frame);

    protected abstract void onSuccess(FrameMarker frameMarker, T results, GraphicOverlay overlay);

    protected abstract void onFailure(Exception e);

    /**
     * Frees the detector; no frames follow.
     */
    public void stop() {
    }
}
