/*
 * A dialog button listener whose click only dismisses the dialog, leaving the meal log activity
 * open.
 */
package com.prirovo.pressdemo;

import android.content.DialogInterface;

class MealLogDismissListener implements DialogInterface.OnClickListener {
    final MealLogActivity activity;

    MealLogDismissListener(MealLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
