package com.prirovo.pressdemo.DfuLibrary.dfu;

import android.app.Activity;

import com.prirovo.pressdemo.DFUActivity;

/**
 * The app's firmware update service: Nordic's DFU service (no.nordicsemi.android:dfu), whose
 * progress notification opens the update screen.
 */
public class DfuBaseService extends no.nordicsemi.android.dfu.DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DFUActivity.class;
    }
}
