package app.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.prirovo.pressdemo.CustomApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simplifies operations that deal with bitmaps
 */
public class ImageUtils {
    /**
     * Fetch the dimensions of an image so it can be downsampled
     */
    public static BitmapFactory.Options decodeBounds(String imagePath) {
        // Decode with inJustDecodeBounds=true to read only the dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are filled in; decodeFile returns null here and no pixel memory is
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return options;
    }

    /**
     * Returns the bitmap downsampled by the largest power of two that keeps it
     * at least as large as the requested size. Exact dimensions are only reached
     * if the image is a power of two times the requested size.
     * For landscape images the requested width and height are swapped.
     */
    public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = decodeBounds(imagePath);

        // Portrait images use the requested size as given; square and landscape images swap it, so
        // a square image also takes the swapped branch.
        if (options.outWidth < options.outHeight)
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        else
            options.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth);

        // The same options object is reused, so the computed inSampleSize applies to the real
        // decode.
        options.inJustDecodeBounds = false; // decode actual bitmap
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Calculate the maximum factor by which an image can be downsampled without
     * decreasing it below its desired size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size in both dimensions keep a sample size of 1 and
        // are never upscaled.
        if ((height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // Compresses the bitmap in the given format and returns the encoded bytes
    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int compressFactor) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The quality argument is ignored by lossless formats such as PNG.
        bitmap.compress(format, compressFactor, stream);
        return stream.toByteArray();
    }

    /**
     * Create a file to store an image or video in the app's
     * external Pictures directory under FM_PressDemo
     * @param mediaType 1 for an image, 2 for a video
     * @return File object, or null if error
     */
    public static File createOutputMediaFile(int mediaType) {
        // Create a folder in the app's external pictures directory to store images in
        File mediaStorageDir = new File(
                CustomApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "FM_PressDemo");

        // mkdirs also creates missing parent folders; a failure returns null, so callers must
        // check for it.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("FM", "failed to create directory");
                return null;
            }
        }

        // Names are second-resolution timestamps, so two files created within the same second get
        // the same path.
        return new File(mediaStorageDir.getPath() + File.separator +
                createMediaFileName(mediaType));
    }

    /**
     * Create a file URI for saving an image to the External Storage
     */
    public static Uri createOutputMediaUri(int mediaType) {
        File mediaFile = createOutputMediaFile(mediaType);
        // Propagates the null from a failed directory creation instead of building a URI.
        if (mediaFile == null) {
            return null;
        }
        return Uri.fromFile(mediaFile);
    }

    /**
     * Create file name of the picture, at this timestamp
     */
    public static String createMediaFileName(int mediaType) {
        // Uses the device's default locale and time zone.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // 1 = image, 2 = video
        if (mediaType == 1) {
            return "IMG_" + timeStamp + ".jpg";
        } else if (mediaType == 2) {
            return "IMG_" + timeStamp + ".mp4";
        } else {
            // Any media type other than 1 or 2 yields null, and createOutputMediaFile would then
            // build a path ending in "null".
            return null;
        }
    }
}
