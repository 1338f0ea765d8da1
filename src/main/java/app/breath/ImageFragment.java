/*
 * Displays one drawable resource enlarged by an integer factor, or hides the image view when no
 * resource is given. newInstance stores the resource id (0 for none) and the factor in the
 * arguments. onCreate reads them back into fields. onCreateView draws the drawable into a bitmap
 * of the scaled size before showing it.
 */
package app.breath;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirovo.pressdemo.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ImageFragment extends BaseFragment {
   public static final ImageFragment.Companion Companion = new ImageFragment.Companion(null);
   private Integer pfIndexImage;
   private ImageView imageView;
   /**
    * Set to 1 in the constructor so a fragment with no arguments draws at natural size.
    */
   private int imageScaling;

   public ImageFragment() {
      this.imageScaling = 1;
   }

   /**
    * Rasterizes the drawable at its intrinsic size times scaleFactor; for example, 24x24 with
    * factor 3 gives a 72x72 ARGB_8888 bitmap. A null drawable throws. A zero or negative size,
    * from factor 0 or a drawable without intrinsic size, makes createBitmap throw
    * IllegalArgumentException. An attached context is required for the resources.
    */
   private final Drawable scaleDrawable(Drawable drawable, int scaleFactor) {
      Intrinsics.checkNotNull(drawable);
      int scaledWidth = drawable.getIntrinsicWidth() * scaleFactor;
      int scaledHeight = drawable.getIntrinsicHeight() * scaleFactor;
      Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
      Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(scaledWidth… Bitmap.Config.ARGB_8888)");
      Canvas canvas = new Canvas(bitmap);
      // Bounds cover the whole canvas, so the drawable is stretched to the scaled size.
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
      Context context = this.getContext();
      Intrinsics.checkNotNull(context);
      Resources resources = context.getResources();
      return new BitmapDrawable(resources, bitmap);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle arguments = this.getArguments();
      if (arguments != null) {
         // Both keys read 0 when absent. An image id of 0 hides the view, but a scaling of 0 would
         // make scaleDrawable fail.
         this.pfIndexImage = arguments.getInt("ARG_PFINDEX_IMG");
         this.imageScaling = arguments.getInt("ARG_IMG_SCALING");
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      View v = inflater.inflate(R.layout.fragment_p_f_image, container, false);
      View imageFound = v.findViewById(R.id.pfindex_image_view);
      Intrinsics.checkNotNullExpressionValue(imageFound, "v.findViewById(R.id.pfindex_image_view)");
      this.imageView = (ImageView)imageFound;
      Integer imageRes = this.pfIndexImage;
      if (imageRes != null) {
         if (imageRes == null || imageRes != 0) {
            Context activity = this.getActivity();
            // Without an attached activity the drawable is null, and scaleDrawable then throws.
            Drawable drawable = activity == null ? null : activity.getDrawable(this.pfIndexImage);
            drawable = this.scaleDrawable(drawable, this.imageScaling);
            ImageView image = this.imageView;
            if (image == null) {
               Intrinsics.throwUninitializedPropertyAccessException("imageView");
               image = null;
            }

            image.setImageDrawable(drawable);
            image = this.imageView;
            if (image == null) {
               Intrinsics.throwUninitializedPropertyAccessException("imageView");
               image = null;
            }

            image.setVisibility(View.VISIBLE);
            return v;
         }
      }

      // Reached when no image id was stored or the stored id is 0.
      ImageView image = this.imageView;
      if (image == null) {
         Intrinsics.throwUninitializedPropertyAccessException("imageView");
         image = null;
      }

      image.setVisibility(View.GONE);
      return v;
   }

   public static final class Companion {
      /**
       * A null image is stored as 0, which onCreateView treats as no image.
       */
      public final ImageFragment newInstance(Integer pfIndexImage, int imageScaling) {
         ImageFragment fragment = new ImageFragment();
         Bundle args = new Bundle();
         args.putInt("ARG_PFINDEX_IMG", pfIndexImage == null ? 0 : pfIndexImage);
         args.putInt("ARG_IMG_SCALING", imageScaling);
         fragment.setArguments(args);
         return fragment;
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      // Falls back to a scaling of 1 when bit 2 of the mask is set.
      public static ImageFragment newInstance$default(ImageFragment.Companion companion, Integer pfIndexImage, int imageScaling, int mask, Object marker) {
         if ((mask & 2) != 0) {
            imageScaling = 1;
         }

         return companion.newInstance(pfIndexImage, imageScaling);
      }
   }
}
