/*
 * Checks runtime permissions against the held context and asks only for those not yet granted.
 * requestPermissions casts the context to AppCompatActivity, so a helper built from any other kind
 * of context throws when asked to request.
 */
package app.fragments;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {
    private final Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Keeps the input order. For example, [CAMERA, LOCATION] with CAMERA already granted gives
     * [LOCATION].
     */
    private String[] filterUngranted(String[] permissions) {
        ArrayList<String> ungranted = new ArrayList<>();
        for (String perm : permissions) {
            if (!isGranted(perm)) {
                ungranted.add(perm);
            }
        }
        return ungranted.toArray(new String[ungranted.size()]);
    }

    public boolean isGranted(String perm) {
        return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(String[] permissions, int code) {
        String[] req = filterUngranted(permissions);
        // The request code is passed through unchanged, so the activity's permission-result
        // callback can tell which request is being answered.
        ActivityCompat.requestPermissions((AppCompatActivity) context, req, code);
    }
}
