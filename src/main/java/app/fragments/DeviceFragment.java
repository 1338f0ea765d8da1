/*
 * Builds the device screen once, from stored settings, when its view is created. With no paired
 * device it shows only the not-paired status. Otherwise it shows whether the shared Bluetooth
 * handler is connected, the stored address, firmware version and battery, and a badge when a
 * firmware download has completed. The pair button opens the device intro through the host
 * activity. Nothing here refreshes these values later, so a change shows only when the view is
 * built again.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.dialogs.DeviceIntroFragment;
import app.firmware.FirmwareUpdate;

/** "My devices": the paired breath tester and its state, and the way to pair one. */
public class DeviceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        TextView status = view.findViewById(R.id.device_status_text);
        TextView details = view.findViewById(R.id.device_details_text);
        Button pairButton = view.findViewById(R.id.device_pair_btn);
        TextView firmwareBadge = view.findViewById(R.id.device_firmware_badge);

        // A device id of -1 means no device is paired, so the details line is cleared and no badge
        // is set up.
        if (AppSettings.getDeviceId() == -1) {
            status.setText(R.string.device_not_paired);
            details.setText("");
        } else {
            status.setText(BluetoothConnectionHandler.INSTANCE.isConnected()
                    ? R.string.device_connected : R.string.device_not_connected);
            // The battery is stored as a fraction of 1, and -1 until the device has reported it.
            float battery = AppSettings.getLastBattery();
            // Example: a stored battery of 0.734 gives Math.round(73.4) = 73 in the details text.
            // Any negative value picks the format that has no battery field.
            details.setText(battery < 0
                    ? getString(R.string.device_details_no_battery, AppSettings.getBluetoothAddress(), AppSettings.getFirmwareVersion())
                    : getString(R.string.device_details, AppSettings.getBluetoothAddress(),
                            AppSettings.getFirmwareVersion(), Math.round(battery * 100)));
            // A downloaded firmware update (the badge Settings shows on "My devices") is offered again from here.
            if (FirmwareUpdate.isDownloadComplete()) {
                // This is the only place the badge is made visible.
                firmwareBadge.setVisibility(View.VISIBLE);
                firmwareBadge.setOnClickListener(v -> {
                    // The flag is set before the call, so the dialog check that follows sees an
                    // update to offer.
                    FirmwareUpdate.setUpdateAvailable(true);
                    FirmwareUpdate.showUpdateDialogIfNeeded(requireActivity());
                });
            }
        }
        // The pair button is wired in both states, so it works whether or not a device is already
        // paired.
        pairButton.setOnClickListener(v ->
                ((MainActivity) requireActivity()).showFragment(new DeviceIntroFragment(), "DeviceIntroFragment", true));
        return view;
    }
}
