// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), written for this project: ML Kit's
// detectors need Google Play services, which these machines lack. It holds a camera frame or a picture
// file for the barcode and text recognition stand-ins beside it.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;
    public static final int IMAGE_FORMAT_BITMAP = -1;

    private final ByteBuffer byteBuffer;
    private final Bitmap bitmap;
    private final byte[] fileBytes;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(ByteBuffer byteBuffer, Bitmap bitmap, byte[] fileBytes, int width, int height,
                       int rotationDegrees, int format) {
        this.byteBuffer = byteBuffer;
        this.bitmap = bitmap;
        this.fileBytes = fileBytes;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    /**
     * A camera frame; for NV21 the first width*height bytes are the luminance plane.
     */
    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        // Neither format nor rotation is checked here, unlike ML Kit, which throws
        // IllegalArgumentException for a format other than NV21 or YV12, or a rotation other than
        // 0, 90, 180 or 270.
        return new InputImage(byteBuffer, null, null, width, height, rotationDegrees, format);
    }

    /**
     * A picture file (camera shot or crop result).
     */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        byte[] bytes;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            bytes = out.toByteArray();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int w = bitmap != null ? bitmap.getWidth() : 0;
        int h = bitmap != null ? bitmap.getHeight() : 0;
        return new InputImage(null, bitmap, bytes, w, h, 0, IMAGE_FORMAT_BITMAP);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    /**
     * The file's bytes as read, for a picture loaded from a file; null for a camera frame.
     */
    public byte[] getFileBytes() {
        return fileBytes;
    }

    /**
     * Luminance 0..255 at (x, y) of the unrotated image.
     */
    public int luminance(int x, int y) {
        if (byteBuffer != null) {
            return byteBuffer.get(y * width + x) & 0xff;
        }
        if (bitmap != null) {
            int c = bitmap.getPixel(x, y);
            return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
        }
        return 0;
    }
}
