// Stand-in for ML Kit's BarcodeScanning (com.google.mlkit.vision.barcode), written for this project.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
