package com.prirovo.pressdemo;

import android.content.DialogInterface;

/**
 * A dialog button listener whose click finishes the meal log activity it was built with, closing
 * that screen rather than only the dialog.
 */
class MealLogFinishListener implements DialogInterface.OnClickListener {
    final MealLogActivity activity;

    MealLogFinishListener(MealLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
