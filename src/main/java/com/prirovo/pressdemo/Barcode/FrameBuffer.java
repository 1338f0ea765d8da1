/*
 * Holds a ByteBuffer together with a CameraSource as a FrameMarker; both references are set once
 * by the constructor.
 */
package com.prirovo.pressdemo.Barcode;

import com.prirovo.pressdemo.Barcode.camera.CameraSource;

import java.nio.ByteBuffer;

public class FrameBuffer implements FrameMarker{
    private final ByteBuffer buffer;
    private final CameraSource camera;

    public FrameBuffer(ByteBuffer buffer, CameraSource camera) {
        this.buffer = buffer;
        this.camera = camera;
    }
}
