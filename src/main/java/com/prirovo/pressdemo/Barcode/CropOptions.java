/*
 * Kotlin-style one-argument function that configures cropper options before launch: it turns on
 * crop guidelines and allows only the camera as an image source. A single shared instance is used,
 * and invoke casts its argument and returns Unit as Kotlin callers expect.
 */
package com.prirovo.pressdemo.Barcode;

import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class CropOptions extends Lambda implements Function1 {

    public static final CropOptions INSTANCE = new CropOptions();

    public final void configure(CropImageContractOptions options) {
        Intrinsics.checkNotNullParameter(options, "$this$options");
        CropImageOptions cropImageOptions = options.getCropImageOptions();
        cropImageOptions.guidelines = CropImageView.Guidelines.ON;
        // Camera only: the gallery is not offered as an image source.
        cropImageOptions.imageSourceIncludeGallery = false;
        cropImageOptions.imageSourceIncludeCamera = true;
    }

    CropOptions() {
        // Arity 1 tells the Kotlin lambda base class that this function takes one argument.
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        configure((CropImageContractOptions) o);
        return Unit.INSTANCE;
    }
}
