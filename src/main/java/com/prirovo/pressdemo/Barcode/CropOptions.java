package com.prirovo.pressdemo.Barcode;

import com.canhub.cropper.CropImageView;

import cropper.CropImageContractOptions;
import functions.Function1;
import jvminternal.Intrinsics;
import jvminternal.Lambda;
import runtime.Unit;

final class CropOptions extends Lambda implements Function1 {

    public static final CropOptions INSTANCE = new CropOptions();

    public final void configure(CropImageContractOptions options) {
        Intrinsics.h(options, "$this$options");
        options.setGuidelines(CropImageView.Guidelines.ON);
        options.d(false, true);
    }

    CropOptions() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        configure((CropImageContractOptions) o);
        return Unit.INSTANCE;
    }
}
