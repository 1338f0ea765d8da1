package app.fragments;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;

import app.database.LoadingListener;
import app.database.ReminderAdapter;
import upload.tasks.UploadTask;

/** Posts the pending reminders; on code 'G' the local reminders are marked uploaded. */
public class ReminderUploadTask extends UploadTask {

    public ReminderUploadTask() {
        // Without a listener nobody is told when loading starts or ends.
        this(null);
    }

    public ReminderUploadTask(LoadingListener listener) {
        // The user id is read when the callback runs, not when the task is made. Every reminder of
        // that user is marked uploaded.
        super(listener, () -> new ReminderAdapter(CustomApplication.getAppContext(), AppSettings.getUserId()).markAllUploaded());
    }
}
