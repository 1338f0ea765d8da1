// Stand-in for ML Kit's TextRecognizer (com.google.mlkit.vision.text), written for this project: ML Kit's
// recognizer needs Google Play services and its models. This one reads the text that a picture file
// carries with it: a PNG text chunk (tEXt) or a JPEG comment (COM segment). A picture without one has
// no text.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.charset.StandardCharsets;

public class TextRecognizer {

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        byte[] b = image.getFileBytes();
        return Tasks.forResult(new Text(b == null ? "" : embeddedText(b)));
    }

    public void close() {
    }

    private static String embeddedText(byte[] b) {
        StringBuilder text = new StringBuilder();
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            int at = 8;
            while (at + 8 <= b.length) {
                int len = ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
                String type = new String(b, at + 4, 4, StandardCharsets.US_ASCII);
                if (len < 0 || at + 8 + len > b.length) break;
                if (type.equals("tEXt")) {
                    int sep = at + 8;
                    while (sep < at + 8 + len && b[sep] != 0) sep++;
                    if (text.length() > 0) text.append('\n');
                    text.append(new String(b, sep + 1, at + 8 + len - sep - 1, StandardCharsets.ISO_8859_1));
                }
                at += 12 + len;
            }
        } else if (b.length > 4 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            int at = 2;
            while (at + 4 <= b.length && (b[at] & 0xff) == 0xFF) {
                int marker = b[at + 1] & 0xff;
                int len = ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
                if (marker == 0xDA || len < 2 || at + 2 + len > b.length) break;
                if (marker == 0xFE) {
                    if (text.length() > 0) text.append('\n');
                    text.append(new String(b, at + 4, len - 2, StandardCharsets.UTF_8));
                }
                at += 2 + len;
            }
        }
        return text.toString();
    }
}
