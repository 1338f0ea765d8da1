/*
 * Runs a backup upload before letting the user log out. The logout button starts disabled, and
 * onViewCreated asks the activity to upload. The button is enabled when the listener reports back,
 * or by a delayed task after five seconds if success has not been reported. The listener and the
 * delayed task share the backupSucceeded flag and the indicator views.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.charts.AnalyticsLogger;
import app.database.LoadingListener;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

public class LogoutFragment extends Fragment {

    private MainActivity activity;
    private View uploadIndicator;
    private TextView uploadIndicatorText;
    private Button logoutButton;

    /**
     * Set only from the upload listener; the delayed fallback reads it to decide whether to show
     * the failure message.
     */
    private boolean backupSucceeded = false;

    public LogoutFragment() {
        // Required empty public constructor
    }

    private void onLogoutClicked(View v) {
        AnalyticsLogger.logEvent("logout");
        activity.logoutUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logout, container, false);

        activity = (MainActivity) getActivity();

        logoutButton = view.findViewById(R.id.btnLogout);
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        uploadIndicator = view.findViewById(R.id.upload_indicator);
        uploadIndicatorText = view.findViewById(R.id.upload_indicator_text);

        // Kept disabled until the upload reports back or the five-second fallback fires.
        logoutButton.setEnabled(false);
        logoutButton.setOnClickListener(this::onLogoutClicked);
        tvCancel.setOnClickListener(this::onCancelClicked);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.uploadBackup(new LoadingListener() {
            @Override
            public void setLoading(boolean isLoading) {
                uploadIndicator.setVisibility(View.GONE);
                logoutButton.setEnabled(true);

                // The boolean passed to setLoading is read as the success flag: true shows the
                // success text and false the failure text.
                if (isLoading) {
                    uploadIndicatorText.setText(R.string.logout_backup_success);
                } else {
                    uploadIndicatorText.setText(R.string.logout_backup_failed);
                }

                backupSucceeded = isLoading;
            }
        });

        // Fallback in case the backup has not reported success within 5 seconds
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a success report this does nothing. Otherwise, whether the upload reported
                // failure or has not reported at all, it enables logout and shows the failure
                // text.
                if(!backupSucceeded) {
                    logoutButton.setEnabled(true);
                    uploadIndicator.setVisibility(View.GONE);
                    uploadIndicatorText.setText(R.string.logout_backup_failed);
                }
            }
        }, 5000);
    }

    private void onCancelClicked(View v) {
        activity.onBackPressed();
    }
}
