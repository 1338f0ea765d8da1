/*
 * Starts a camera source on its own SurfaceView only once two things hold: a caller asked through
 * start and the surface has been created. start records the source and the request, the surface
 * callback records availability, and both call startIfReady, so whichever of the two comes second
 * starts the camera.
 */
package com.prirovo.pressdemo.Barcode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera preview in a SurfaceView. The camera starts once the surface exists.
 */
public class CameraSourcePreview extends FrameLayout {

    private final SurfaceView surfaceView;
    private boolean surfaceAvailable = false;
    /**
     * Cleared once the camera starts, so a surface created again later does not restart it unless
     * start is called again.
     */
    private boolean startRequested = false;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Log.e("CameraSourcePreview", "Could not start the camera", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag changes here; the camera itself is stopped by stop alone.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        // Clearing the request first keeps a surface that appears after stop from starting the
        // camera.
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            // Reached only if start did not throw, so a failed start stays requested and the next
            // surfaceCreated tries again.
            startRequested = false;
        }
    }
}
