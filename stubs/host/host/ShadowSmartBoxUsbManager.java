package host;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in (stubs/) for the tablet's USB accessory port under Robolectric: openAccessory opens the pty
 * end that SmartBoxDevice.attachUsb links the box to, so the app reads and writes the box as on a tablet.
 */
@Implements(UsbManager.class)
public class ShadowSmartBoxUsbManager extends ShadowUsbManager {

    static volatile File accessoryEnd;

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        try {
            return accessoryEnd == null ? null : ParcelFileDescriptor.open(accessoryEnd, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
