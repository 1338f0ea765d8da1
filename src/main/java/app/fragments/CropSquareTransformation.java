/*
 * Crops a bitmap to its largest centred square for Picasso, and recycles the source when a new
 * bitmap was created.
 */
package app.fragments;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class CropSquareTransformation implements Transformation {

    private int cropX;
    private int cropY;

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        // Half the excess on each axis: a 400x300 source gives size 300, cropX 50 and cropY 0.
        cropX = (source.getWidth() - size) / 2;
        cropY = (source.getHeight() - size) / 2;

        Bitmap result = Bitmap.createBitmap(source, cropX, cropY, size, size);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "CropSquareTransformation(width="+cropX+", height="+cropY+")";
    }
}
