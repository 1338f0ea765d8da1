/*
 * Coordinates runtime permission requests and reports each permission's outcome to a
 * PermissionCallback. requestPermissions reports held permissions at once; for the rest, it either
 * asks the system or, when a rationale is due, shows a dialog that leads to the app settings
 * screen or ignores the request. Outcomes that come later are kept in pendingRequests, one entry
 * per permission. onRequestPermissionsResult resolves them from the system answer by permission
 * and request code, and resolvePendingFor resolves those of one activity by checking the current
 * grant state. Callers must forward the activity's results and call resolvePendingFor, or queued
 * entries are never reported.
 */
package im.crisp.client.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import im.crisp.client.R;

import java.util.ArrayList;

public final class PermissionManager {
    public interface PermissionCallback {
        /**
         * GRANTED when held or allowed; DENIED from the system or the ignore button; IGNORED when
         * a rationale was due but neither reason nor suggestion text was given, so no dialog was
         * shown.
         */
        int RESULT_IGNORED = -2;
        int RESULT_DENIED = -1;
        int RESULT_GRANTED = 0;
        void onPermissionResult(@NonNull Context activity, int requestCode, @NonNull String permission, int result);
    }

    @Nullable
    private static PermissionManager instance;

    /**
     * Entries are removed once reported; the same permission and code can be queued more than
     * once, and each copy is notified.
     */
    private ArrayList<PendingPermission> pendingRequests = new ArrayList<>();

    @NonNull
    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    private boolean hasPermission(@NonNull Activity activity, @NonNull String permission) {
        return (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }

    private static final class PendingPermission {
        @NonNull private final Activity activity;
        private final int requestCode;
        @NonNull private final String permission;
        @NonNull private final PermissionCallback callback;

        PendingPermission(@NonNull Activity activity, int requestCode, @NonNull String permission, @NonNull PermissionCallback callback) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.permission = permission;
            this.callback = callback;
        }

        @NonNull
        final Activity getActivity() {
            return activity;
        }

        @NonNull
        final PermissionCallback getCallback() {
            return callback;
        }

        @NonNull
        final String getPermission() {
            return permission;
        }

        final int getRequestCode() {
            return requestCode;
        }
    }

    /**
     * Positive dialog button: queues every missing permission and opens this package's app details
     * in Settings; the outcome comes only through a later resolvePendingFor.
     */
    private void openSettingsAndQueue(
      @NonNull final ArrayList<String> missingPermissions,
      @NonNull final Activity activity,
      final int requestCode,
      @NonNull final PermissionCallback onResult,
      DialogInterface dialog,
      int which
    ) {
        for (String permission : missingPermissions) {
            pendingRequests.add(new PendingPermission(activity, requestCode, permission, onResult));
        }
        activity.startActivity(new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + activity.getPackageName())
        ));
    }

    /**
     * Negative dialog button: reports each missing permission as DENIED at once and queues
     * nothing.
     */
    private static void denyPermissions(
      @NonNull final ArrayList<String> missingPermissions,
      @NonNull final PermissionCallback onResult,
      @NonNull final Activity activity,
      int requestCode,
      DialogInterface dialog,
      int which
    ) {
        for (String permission : missingPermissions) {
            onResult.onPermissionResult(activity, requestCode, permission, PermissionCallback.RESULT_DENIED);
        }
    }

    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For each permission in the answer, every pending entry with the same name and request
        // code is notified and removed; entries with other codes stay queued.
        for (int i = 0, permissionsL = permissions.length; i < permissionsL; i++) {
            String p = permissions[i];
            // Matches are collected and removed after the loop, because removing from the list
            // inside the for-each loop would throw ConcurrentModificationException.
            ArrayList<PendingPermission> notifiedRequests = new ArrayList<>();
            for (PendingPermission pending : this.pendingRequests) {
                if (
                  pending.getPermission().equals(p) &&
                    pending.getRequestCode() == requestCode
                ) {
                    switch (grantResults[i]) {
                        case PackageManager.PERMISSION_GRANTED:
                            pending.getCallback().onPermissionResult(pending.getActivity(), requestCode, p, PermissionCallback.RESULT_GRANTED);
                            break;
                        case PackageManager.PERMISSION_DENIED:
                            pending.getCallback().onPermissionResult(pending.getActivity(), requestCode, p, PermissionCallback.RESULT_DENIED);
                            break;
                        // Other grant values notify nobody, but the entry is still removed below.
                        default:
                            break;
                    }
                    notifiedRequests.add(pending);
                }
            }
            this.pendingRequests.removeAll(notifiedRequests);
        }
    }

    public final void resolvePendingFor(@NonNull final Activity activity) {
        ArrayList<PendingPermission> notifiedRequests = new ArrayList<>();
        for (PendingPermission pending : this.pendingRequests) {
            // Only this activity's entries are resolved; the callback receives the activity passed
            // in here.
            if (activity.equals(pending.getActivity())) {
                String p = pending.getPermission();
                // Checks the grant state now rather than using any stored answer, so settings
                // changed outside the app are taken into account.
                if (hasPermission(activity, p)) {
                    pending.getCallback().onPermissionResult(activity, pending.getRequestCode(), p, PermissionCallback.RESULT_GRANTED);
                } else {
                    pending.getCallback().onPermissionResult(activity, pending.getRequestCode(), p, PermissionCallback.RESULT_DENIED);
                }
                notifiedRequests.add(pending);
            }
        }
        this.pendingRequests.removeAll(notifiedRequests);
    }

    public final void requestPermissions(
      @NonNull final Activity activity,
      final int requestCode,
      @NonNull final String[] permissions,
      @Nullable final String reason,
      @Nullable final String suggestion,
      @NonNull final PermissionCallback onResult
    ) {
        // Sized for the case where every permission is missing.
        ArrayList<String> missingPermissions = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            if (hasPermission(activity, permission)) {
                // Held permissions are reported at once, before any dialog or system prompt.
                onResult.onPermissionResult(activity, requestCode, permission, PermissionCallback.RESULT_GRANTED);
            } else {
                missingPermissions.add(permission);
            }
        }
        if (missingPermissions.size() > 0) {
            boolean shouldShowRationale = false;
            // The dialog is used as soon as a rationale should be shown for any missing permission
            for (String permission : missingPermissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    shouldShowRationale = true;
                    break;
                }
            }
            if (shouldShowRationale) {
                // Titled with the reason and showing the suggestion as its message; either may be
                // null. The dialog cannot be cancelled, so one of the two buttons always decides.
                if ((reason != null) || (suggestion != null)) {
                    Resources resources = activity.getResources();
                    new AlertDialog.Builder(activity)
                      .setTitle(reason)
                      .setMessage(suggestion)
                      .setPositiveButton(resources.getString(R.string.crisp_permission_button_settings), (dialog, which) -> this.openSettingsAndQueue(missingPermissions, activity, requestCode, onResult, dialog, which))
                      .setNegativeButton(resources.getString(R.string.crisp_permission_button_ignore), (dialog, which) -> denyPermissions(missingPermissions, onResult, activity, requestCode, dialog, which))
                      .setCancelable(false)
                      .show();
                } else {
                    for (String permission : missingPermissions) {
                        onResult.onPermissionResult(activity, requestCode, permission, PermissionCallback.RESULT_IGNORED);
                    }
                }
            } else {
                // Defers the result
                for (String permission : missingPermissions) {
                    // Queued before the system prompt so onRequestPermissionsResult finds the
                    // entries when the answer arrives.
                    this.pendingRequests.add(new PendingPermission(activity, requestCode, permission, onResult));
                }
                String[] missingPermissionsArray = new String[missingPermissions.size()];
                missingPermissions.toArray(missingPermissionsArray);
                // The answer is delivered to the activity's onRequestPermissionsResult, which has
                // to pass it on to the method above with the same request code.
                ActivityCompat.requestPermissions(activity, missingPermissionsArray, requestCode);
            }
        }
    }
}
