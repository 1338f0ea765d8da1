package upload.tasks;

import app.database.LoadingListener;
import app.database.UserPrefRepository;

/** Posts the pending user prefs; on code 'G' the local prefs are marked uploaded. */
public class InsertPrefsTask extends UploadTask {

  public InsertPrefsTask(LoadingListener listener) {
    // The repository is created only when the server answers 'G'.
    super(listener, () -> new UserPrefRepository().markAllUploaded());
  }
}
