package com.prirovo.pressdemo.Barcode;

/**
 * Marker type for frame holders.
 */
public interface FrameMarker {
    // empty marker interface
}
