package start;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.BluetoothUtilities.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of Bluetooth under Robolectric, as Android gives it to the app: a phone with Bluetooth LE and
 * location on, the Bluetooth permissions granted, the app's BLE service bound when the app binds it, and the
 * process lifecycle (started on a phone by the lifecycle-process library's manifest entry, which this build
 * does not merge) telling the connection handler that the process was created and came to the foreground.
 */
public class PhoneBluetooth {

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this feature flag the phone would report no Bluetooth LE support.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service is created and bound once, and its binder is registered so that any
        // bindService for this component gets this same binder.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
        // The same order the process lifecycle gives: created first, then in the foreground.
        BluetoothConnectionHandler.INSTANCE.onCreate(ProcessLifecycleOwner.get());
        BluetoothConnectionHandler.INSTANCE.onResume(ProcessLifecycleOwner.get());
    }

    /** The process goes to the background and ends. */
    public static void tearDown() {
        // The reverse of setUp: to the background first, then ended.
        BluetoothConnectionHandler.INSTANCE.onPause(ProcessLifecycleOwner.get());
        BluetoothConnectionHandler.INSTANCE.onDestroy(ProcessLifecycleOwner.get());
    }
}
