/*
 * Launches the camera to capture a photo into a newly created media URI, asking for the camera
 * permission first when it is missing, and hands the result to a listener. launchCamera subscribes
 * to the app-wide EventBus on the main thread, then either starts the capture activity with
 * request code 1337 or requests the permission with code 1338. onEvent handles what comes back on
 * the bus: a matching ActivityResult goes to the listener and ends the subscription, and a
 * matching permission result either retries launchCamera or gives up with a toast. The context
 * must be an AppCompatActivity, since it is cast to one to start activities and check rationale.
 */
package app.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.prirovo.pressdemo.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

public class CameraCapture {

	private SelectionListener listener;
	private final Context context;
	/**
	 * Live EventBus subscription while a capture or permission request is pending; replaced by
	 * subscribe and disposed by unsubscribe.
	 */
	private Disposable subscription;

	/**
	 * Output location chosen by the latest launchCamera; null before the first launch or when
	 * creating it failed.
	 */
	private Uri imageUri;

	public CameraCapture(Context context) {
		this.context = context;
	}

	/**
	 * Request code 1337 and count 1338 match the request codes used in launchCamera, so unrelated
	 * events are ignored.
	 */
	private void onEvent(Object o) throws Exception {

		if (o != null && o instanceof ActivityResult) {
			ActivityResult result = (ActivityResult) o;

			if (result.requestCode == 1337) {

				if (listener != null) {
					listener.onSelected(result);
				}
				unsubscribe();
			}
		}
		else if (o != null && o instanceof IndexedTable) {

			IndexedTable permissionResult = (IndexedTable) o;
			if (permissionResult.count == 1338) {

				if (hasCameraPermission()) {
					launchCamera();
				}
				else {
					// Denied with no rationale to show means the user can no longer be asked, so
					// the flow ends here; when a rationale is due, the subscription is kept.
					if (!shouldShowRationale()) {
						Toast.makeText(this.context, R.string.toast_need_camera_permission, Toast.LENGTH_LONG).show();
						unsubscribe();
					}
				}
			}
		}
	}

	private void subscribe() {

		// Disposing the old subscription first keeps at most one live, including when onEvent
		// calls launchCamera again after the permission is granted.
		unsubscribe();
		CameraCapture self = this;
		subscription = EventBus.getInstance().asObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(o -> self.onEvent(o));
	}

	private void unsubscribe() {
		if (subscription != null) {
			subscription.dispose();
		}
	}

	private static final String[] CAMERA_PERMISSIONS = {
			Manifest.permission.CAMERA
	};

	public boolean hasCameraPermission() {

		PermissionHelper helper = new PermissionHelper(this.context);
		return helper.isGranted(Manifest.permission.CAMERA);
	}

	public void launchCamera() {

		subscribe();
		if (hasCameraPermission()) {

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			imageUri = ImageUtils.createOutputMediaUri(1);
			// Without an output location there is nothing to capture into, so the pending
			// subscription is dropped.
			if (imageUri == null) {
				unsubscribe();
				return;
			}

			Context context = this.context.getApplicationContext();
			if (Build.VERSION.SDK_INT < 24) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			}
			else {

				File file = new File(imageUri.getPath());
				takePictureIntent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						FileProvider.getUriForFile(
								context,
								context.getPackageName() + ".provider",
								file)
				);
			}
			// Lets the camera app open the content URI it is given.
			takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// Verify that the intent will resolve to an activity
			if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
				((AppCompatActivity)this.context).startActivityForResult(takePictureIntent, 1337);
			}
		}
		else {
			// The permission is requested even when the rationale snackbar is shown.
			if (shouldShowRationale()) {
				View v = ((AppCompatActivity)this.context).findViewById(android.R.id.content);
				Snackbar.make(v, R.string.toast_need_camera_permission, Snackbar.LENGTH_LONG).show();
			}

            PermissionHelper helper = new PermissionHelper(this.context);
            helper.requestPermissions(CAMERA_PERMISSIONS, 1338);
		}
	}

	private boolean shouldShowRationale() {
		return ActivityCompat.shouldShowRequestPermissionRationale(
				(AppCompatActivity) context,
				Manifest.permission.CAMERA
		);
	}

	public Uri getImageUri() {
		return imageUri;
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
}
