package firmware;

import android.content.Context;

import java.io.File;

import app.firmware.FirmwareUpdate;

/** Restores the firmware-update state at start: a firmware file downloaded before is still there to install. */
public class FirmwareUtils {

    public static void init(Context context) {
        // Only the file's presence counts here, not its content.
        FirmwareUpdate.setDownloadComplete(new File(context.getFilesDir(), "update_file.hex").exists());
    }
}
