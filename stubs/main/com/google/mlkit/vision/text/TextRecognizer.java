// Stand-in for ML Kit's TextRecognizer (com.google.mlkit.vision.text), written for this project: ML Kit's
// recognizer needs Google Play services and its models. This one hands the picture file to Tesseract, the OCR
// of Debian's package tesseract-ocr (its `tesseract` command), and gives back the text that it reads.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextRecognizer {

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        byte[] b = image.getFileBytes();
        // A camera frame gives empty text here, unlike ML Kit, which reads any image.
        if (b == null) return Tasks.forResult(new Text(""));
        try {
            File picture = File.createTempFile("ocr", ".img");
            try {
                Files.write(picture.toPath(), b);
                Process tesseract = new ProcessBuilder("tesseract", picture.getPath(), "stdout")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (tesseract.waitFor() != 0) throw new IOException("tesseract failed on " + picture);
                return Tasks.forResult(new Text(text.trim()));
            } finally {
                picture.delete();
            }
        } catch (IOException | InterruptedException e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
    }
}
