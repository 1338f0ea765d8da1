// Stand-in for ML Kit's Latin-script TextRecognizerOptions (com.google.mlkit.vision.text.latin), written
// for this project (the options are not served by any registry).
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
