/*
 * Opens the camera with Camera.open(), which gives the first back-facing camera. It picks the
 * supported preview size closest to 1280x720, sets NV21 frames and continuous focus where the
 * device offers it, and turns the display to portrait. Each preview frame is wrapped and passed,
 * with the overlay, to whichever frame processor is set at that moment. start has to run before
 * any frames arrive. stop releases only the camera, while release also stops the processor. All
 * shared state is guarded by this object's lock.
 */
package com.prirovo.pressdemo.Barcode.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.prirovo.pressdemo.Barcode.FrameBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import scanner.FrameProcessorBase;

/**
 * The back camera: runs its preview into a surface and hands each preview frame (NV21) to the
 * frame processor, which draws what it finds on the overlay.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final int WANTED_WIDTH = 1280;
    private static final int WANTED_HEIGHT = 720;
    /**
     * The preview is shown in portrait, so frames are turned a quarter to the right.
     */
    private static final int ROTATION_DEGREES = 90;

    private final GraphicOverlay graphicOverlay;
    private Camera camera;
    private FrameProcessorBase<?> frameProcessor;
    /**
     * The frame size as the camera delivers it, set by start.
     */
    private int frameWidth;
    private int frameHeight;

    public CameraSource(GraphicOverlay graphicOverlay) {
        this.graphicOverlay = graphicOverlay;
    }

    public synchronized void setFrameProcessor(FrameProcessorBase<?> processor) {
        // Setting the same processor again leaves it running; a different one replaces the old one
        // and stops it.
        if (frameProcessor != null && frameProcessor != processor) {
            frameProcessor.stop();
        }
        frameProcessor = processor;
    }

    synchronized void start(SurfaceHolder holder) throws IOException {
        // A second start while the camera is open does nothing.
        if (camera != null) return;
        camera = Camera.open();
        if (camera == null) throw new IOException("No back camera on this device");

        Camera.Parameters parameters = camera.getParameters();
        // The score is the sum of both size differences. For example, 640x480 scores 640+240=880
        // and beats 1920x1080 at 640+360=1000. On a tie the earlier size wins.
        Camera.Size size = pickPreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            frameWidth = size.width;
            frameHeight = size.height;
        } else {
            // If no sizes are listed, the current preview size is kept, or 1280x720 when even that
            // is missing.
            Camera.Size current = parameters.getPreviewSize();
            frameWidth = current != null ? current.width : WANTED_WIDTH;
            frameHeight = current != null ? current.height : WANTED_HEIGHT;
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(ROTATION_DEGREES);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(this::onFrame);
        camera.startPreview();
        // Width and height are swapped because the display is turned 90 degrees, so 1280x720
        // frames appear 720 wide and 1280 tall.
        graphicOverlay.setImageSize(frameHeight, frameWidth);
    }

    private static Camera.Size pickPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) return null;
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            if (best == null || Math.abs(s.width - WANTED_WIDTH) + Math.abs(s.height - WANTED_HEIGHT)
                    < Math.abs(best.width - WANTED_WIDTH) + Math.abs(best.height - WANTED_HEIGHT)) {
                best = s;
            }
        }
        return best;
    }

    private void onFrame(byte[] data, Camera cam) {
        FrameProcessorBase<?> processor;
        // Only reading the field holds the lock. Processing runs outside it, so a slow frame does
        // not block stop or setFrameProcessor.
        synchronized (this) {
            processor = frameProcessor;
        }
        if (processor == null || data == null) return;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The frame keeps its camera orientation; the rotation is passed along so the processor
        // can turn it.
        processor.process(buffer, frameWidth, frameHeight, ROTATION_DEGREES, new FrameBuffer(buffer, this), graphicOverlay);
    }

    synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            // The callback is cleared before release so no frame is handed over for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.release();
            // Clearing the field lets a later start open the camera again.
            camera = null;
        }
    }

    public synchronized void release() {
        stop();
        if (frameProcessor != null) {
            frameProcessor.stop();
            frameProcessor = null;
        }
    }

    public synchronized void setFlashMode(String mode) {
        // This does nothing before start or after stop, and modes the camera does not list are
        // ignored.
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
