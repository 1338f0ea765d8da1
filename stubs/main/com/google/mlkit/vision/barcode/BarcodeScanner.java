// Stand-in for ML Kit's BarcodeScanner (com.google.mlkit.vision.barcode), written for this project: ML
// Kit's detector needs Google Play services. This one reads EAN-13 (and so UPC-A) codes itself: it scans
// lines of the image's luminance across and down and decodes the bars of the first code it finds.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner {
    /** Widths (in modules) of the four elements of each digit, left-hand odd parity (L) codes. */
    private static final int[][] L_CODES = {
            {3, 2, 1, 1}, {2, 2, 2, 1}, {2, 1, 2, 2}, {1, 4, 1, 1}, {1, 1, 3, 2},
            {1, 2, 3, 1}, {1, 1, 1, 4}, {1, 3, 1, 2}, {1, 2, 1, 3}, {3, 1, 1, 2}};
    /** First digit of the code from the parity (0 = L, 1 = G) of the six left digits. */
    private static final String[] FIRST_DIGIT_PARITY = {
            "000000", "001011", "001101", "001110", "010011", "011001", "011100", "010101", "010110", "011010"};
    private static final int RUNS = 59;

    private final BarcodeScannerOptions options;
    private boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("BarcodeScanner is closed"));
        List<Barcode> found = new ArrayList<>();
        int formats = options.getBarcodeFormats();
        // Only EAN-13 is looked for: when the options name only other formats the list is empty,
        // whereas ML Kit detects every format the options allow.
        if (formats == 0 || (formats & Barcode.FORMAT_EAN_13) != 0) {
            // At most one code is returned, the first one found; ML Kit returns every barcode it
            // detects in the image.
            Barcode code = findEan13(image);
            if (code != null) found.add(code);
        }
        // The task is already complete when it is returned, unlike ML Kit, whose detection runs
        // asynchronously.
        return Tasks.forResult(found);
    }

    public void close() {
        closed = true;
    }

    private static Barcode findEan13(InputImage image) {
        int w = image.getWidth(), h = image.getHeight();
        if (w <= 0 || h <= 0) return null;
        for (int pass = 0; pass < 2; pass++) {
            boolean across = pass == 0;
            int lines = across ? h : w;
            int length = across ? w : h;
            for (int step = 1; step < 10; step++) {
                int line = lines * (step % 2 == 1 ? 5 + step / 2 : 5 - step / 2) / 10;
                if (line >= lines) continue;
                int[] lum = new int[length];
                for (int i = 0; i < length; i++) {
                    lum[i] = across ? image.luminance(i, line) : image.luminance(line, i);
                }
                int[] span = new int[2];
                String value = decodeLine(lum, span);
                if (value == null) continue;
                int half = Math.max(1, (span[1] - span[0]) / 3);
                Rect box = across
                        ? new Rect(span[0], Math.max(0, line - half), span[1], Math.min(h, line + half))
                        : new Rect(Math.max(0, line - half), span[0], Math.min(w, line + half), span[1]);
                return new Barcode(value, upright(box, w, h, image.getRotationDegrees()), Barcode.FORMAT_EAN_13);
            }
        }
        return null;
    }

    /** The box in the coordinates of the image turned upright by its rotation. */
    private static Rect upright(Rect r, int w, int h, int rotation) {
        switch (rotation) {
            case 90: return new Rect(h - r.bottom, r.left, h - r.top, r.right);
            case 180: return new Rect(w - r.right, h - r.bottom, w - r.left, h - r.top);
            case 270: return new Rect(r.top, w - r.right, r.bottom, w - r.left);
            default: return r;
        }
    }

    /** Decodes an EAN-13 code on one line of luminance; span gets its first and last pixel. */
    private static String decodeLine(int[] lum, int[] span) {
        int min = 255, max = 0;
        for (int v : lum) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (max - min < 40) return null;
        int threshold = (min + max) / 2;
        List<Integer> runs = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        boolean dark = lum[0] < threshold;
        boolean firstDark = dark;
        int start = 0;
        for (int i = 1; i <= lum.length; i++) {
            boolean d = i < lum.length && lum[i] < threshold;
            if (i == lum.length || d != dark) {
                runs.add(i - start);
                starts.add(start);
                start = i;
                dark = d;
            }
        }
        // runs alternate colour; bars are the dark runs
        for (int i = firstDark ? 2 : 1; i + RUNS <= runs.size(); i += 2) {
            String value = decodeAt(runs, i);
            if (value != null) {
                span[0] = starts.get(i);
                span[1] = starts.get(i + RUNS - 1) + runs.get(i + RUNS - 1);
                return value;
            }
        }
        return null;
    }

    private static String decodeAt(List<Integer> runs, int i) {
        float module = (runs.get(i) + runs.get(i + 1) + runs.get(i + 2)) / 3f;
        if (runs.get(i - 1) < 3 * module) return null; // quiet zone before the start guard
        if (!guard(runs, i, 3, module) || !guard(runs, i + 27, 5, module) || !guard(runs, i + 56, 3, module)) return null;
        StringBuilder digits = new StringBuilder();
        StringBuilder parity = new StringBuilder();
        for (int d = 0; d < 12; d++) {
            int at = d < 6 ? i + 3 + 4 * d : i + 32 + 4 * (d - 6);
            int[] widths = new int[4];
            int total = 0;
            for (int k = 0; k < 4; k++) total += runs.get(at + k);
            for (int k = 0; k < 4; k++) widths[k] = Math.max(1, Math.round(runs.get(at + k) * 7f / total));
            int match = -1;
            boolean g = false;
            for (int digit = 0; digit < 10 && match < 0; digit++) {
                int[] l = L_CODES[digit];
                if (widths[0] == l[0] && widths[1] == l[1] && widths[2] == l[2] && widths[3] == l[3]) {
                    match = digit;
                } else if (d < 6 && widths[0] == l[3] && widths[1] == l[2] && widths[2] == l[1] && widths[3] == l[0]) {
                    match = digit;
                    g = true;
                }
            }
            if (match < 0) return null;
            digits.append(match);
            if (d < 6) parity.append(g ? '1' : '0');
        }
        int first = -1;
        for (int k = 0; k < 10; k++) if (FIRST_DIGIT_PARITY[k].contentEquals(parity)) first = k;
        if (first < 0) return null;
        String code = first + digits.toString();
        int sum = 0;
        for (int k = 0; k < 12; k++) sum += (code.charAt(k) - '0') * (k % 2 == 0 ? 1 : 3);
        if ((10 - sum % 10) % 10 != code.charAt(12) - '0') return null;
        return code;
    }

    private static boolean guard(List<Integer> runs, int at, int count, float module) {
        for (int k = 0; k < count; k++) {
            float r = runs.get(at + k) / module;
            if (r < 0.5f || r > 1.5f) return false;
        }
        return true;
    }
}
