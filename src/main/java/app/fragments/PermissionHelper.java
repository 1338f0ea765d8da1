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
     * Keeps only the permissions not yet granted, in their original order.
     */
    private String[] filterUngranted(String[] todo) {
        ArrayList<String> accum = new ArrayList<>();
        for (String perm : todo) {
            if (!isGranted(perm)) {
                accum.add(perm);
            }
        }
        return accum.toArray(new String[accum.size()]);
    }

    public boolean isGranted(String perm) {
        return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The context must be an AppCompatActivity or the cast throws. An empty request array is still
     * passed to the system.
     */
    public void requestPermissions(String[] todo, int code) {
        String[] req = filterUngranted(todo);
        ActivityCompat.requestPermissions((AppCompatActivity) context, req, code);
    }
}
