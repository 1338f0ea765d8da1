// Stand-in for ML Kit's Text (com.google.mlkit.vision.text), written for this project: the text that the
// text recognition stand-in read.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
