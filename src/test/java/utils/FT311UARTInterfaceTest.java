/*
 * Robolectric tests of FT311UARTInterface against a SmartBoxDevice, attached over USB through
 * ShadowSmartBoxUsbManager or over Bluetooth through BlutoothDriver. Overriding the device's sent
 * hook lets a test capture each request frame and alter or replace the reply; that is how empty,
 * corrupted and junk-prefixed replies are produced. UpdateFirmware, UpdateSDCard and WriteTokkens
 * run as threads over the same interface and are joined. Their outcome is read from an
 * UpdateListener that records one string per callback. Static driver state (the read flag,
 * bt_interface, interface_mode) outlives a test, so detach resets it after each one.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fragments.StandIns;
import host.ShadowSmartBoxUsbManager;
import host.SmartBoxDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class FT311UARTInterfaceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * box and uart are set by attach or by the Bluetooth test. detach closes them only when box is
     * non-null, so a test that never attached has nothing to tear down.
     */
    private SmartBoxDevice box;
    private FT311UARTInterface uart;

    @After
    public void detach() {
        // Resetting these statics keeps an enabled read loop or an installed Bluetooth interface
        // from one test from steering the next.
        BlutoothDriver.mReadEnable = false;
        FT311UARTInterface.bt_interface = null;
        FT311UARTInterface.interface_mode = 0;
        if (box != null) {
            uart.closeAccessory();
            box.detach();
        }
    }

    /**
     * Stores the device and the interface in fields so detach can close them. The device is
     * attached before the interface is constructed, with the UARTLBPref preferences file passed as
     * its settings store.
     */
    private FT311UARTInterface attach(SmartBoxDevice device) throws Exception {
        box = device.attachUsb(context);
        uart = new FT311UARTInterface(context, context.getSharedPreferences("UARTLBPref", 0));
        return uart;
    }

    @Test
    public void noBoxOrNoReplyGivesAStatusInsteadOfThrowing() throws Exception {
        // sn holds nine chars: the eight serial characters plus a trailing NUL, as the later tests
        // show with 12345678\0. With nothing attached and null preferences, the read returns 0xF1.
        char[] sn = new char[9];
        assertEquals(0xF1, new FT311UARTInterface(context, null).SMB_ReadSN(sn));

        // A one-slot array lets the anonymous subclass hand the captured frame back, since a local
        // used in an inner class must be effectively final.
        byte[][] request = new byte[1][];
        FT311UARTInterface uart = attach(new SmartBoxDevice() {
            @Override
            protected byte[] sent(byte[] frame, byte[] reply) {
                request[0] = frame;
                // An empty reply means the box never answers, and the call is expected to give up
                // with 0xF2.
                return new byte[0];
            }
        });
        // Timing the call bounds the wait for a reply: anything over 5000 ms fails the test.
        long start = System.currentTimeMillis();
        assertEquals(0xF2, uart.SMB_Key_TRF(new char[1024]));
        assertTrue(System.currentTimeMillis() - start < 5000);
        // the request layout of BlutoothDriver's "55aa000223003019"
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 0x00, 0x02, 0x23, 0x00, 0x30, 0x19}, request[0]);
    }

    @Test
    public void replyWithBadCheckBytesIsDamaged() throws Exception {
        FT311UARTInterface uart = attach(new SmartBoxDevice() {
            @Override
            protected byte[] sent(byte[] frame, byte[] reply) {
                // Flipping the low bit of the last byte keeps the frame's length intact but breaks
                // its check. The read returns 0xF3, and sn[0] staying 0 shows that nothing from
                // the damaged reply was copied out.
                reply[reply.length - 1] ^= 1;
                return reply;
            }
        });
        char[] sn = new char[9];
        assertEquals(0xF3, uart.SMB_ReadSN(sn));
        assertEquals(0, sn[0]);
    }

    @Test
    public void resyncsOnTheReplyAfterGarbage() throws Exception {
        FT311UARTInterface uart = attach(new SmartBoxDevice() {
            @Override
            protected byte[] sent(byte[] frame, byte[] reply) {
                // Eight junk bytes precede an intact reply; the read must discard them and still
                // return status 0 with the serial number.
                byte[] garbage = {0x00, (byte) 0xAA, 0x13, (byte) 0xAA, 0x55, (byte) 0xFF, (byte) 0xFF, 0x55};
                // copyOf pads the junk to the combined length, and arraycopy then places the reply
                // after it.
                byte[] all = Arrays.copyOf(garbage, garbage.length + reply.length);
                System.arraycopy(reply, 0, all, garbage.length, reply.length);
                return all;
            }
        });
        char[] sn = new char[9];
        assertEquals(0, uart.SMB_ReadSN(sn));
        // The ninth char is the NUL after the eight-digit serial.
        assertEquals("12345678\0", new String(sn));
    }

    @Test
    public void userLogLargerThanAFrameIsWrittenAndReadBackInChunks() throws Exception {
        FT311UARTInterface uart = attach(new SmartBoxDevice());
        // At 2 * CHUNK + 100 bytes, the log needs two full CHUNK pieces plus a 100-byte remainder,
        // so both the full-piece path and the short tail are exercised on write and on read.
        byte[] log = new byte[2 * FT311UARTInterface.CHUNK + 100];
        Arrays.fill(log, (byte) '7');
        assertEquals(0, uart.SMB_UserLog_CreateFile("android.sys"));
        assertEquals(0, uart.SMB_UserLog_WriteFile("android.sys", log, log.length, (byte) 0));
        // GetFileLength puts the length in len[0]. The same array is then passed to ReadFile, and
        // read is sized from it.
        int[] len = new int[64];
        assertEquals(0, uart.SMB_UserLog_GetFileLength("android.sys", len));
        byte[] read = new byte[len[0]];
        assertEquals(0, uart.SMB_UserLog_ReadFile("android.sys", read, len));
        assertArrayEquals(log, read);
        assertEquals(0, uart.SMB_UserLog_DeleteFile("android.sys"));
        // After deletion, CheckExist answers 0x31 rather than 0, so an absent file shows up as a
        // nonzero status.
        assertEquals(0x31, uart.SMB_UserLog_CheckExist("android.sys"));
    }

    @Test
    public void updateFirmwareAppliesTheImageUploadedToTheSdCard() throws Exception {
        FT311UARTInterface uart = attach(new SmartBoxDevice());
        // The image is a short ASCII header padded with zeros to 3 * CHUNK bytes, so its transfer
        // spans three full pieces.
        byte[] image = Arrays.copyOf("SBFW 2.8\n".getBytes(StandardCharsets.US_ASCII), 3 * FT311UARTInterface.CHUNK);
        File folder = new File(Environment.getExternalStorageDirectory(), "Smartbox/g_firmware");
        folder.mkdirs();
        Files.write(new File(folder, "NewUpdateFile").toPath(), image);
        // The start, file-body and end calls bracket one transfer. The local file under
        // Smartbox/g_firmware goes to the box as 0:g_firmware/NewUpdateFile.
        assertEquals(0, uart.SMB_Process_StartDownlaodSD(new byte[8]));
        assertEquals(0, uart.SMB_DownLoadSDFile("0:g_firmware/NewUpdateFile".toCharArray(), image, image.length));
        assertEquals(0, uart.SMB_Process_EndDownlaodSD(new byte[8]));

        List<String> results = new ArrayList<>();
        UpdateFirmware update = new UpdateFirmware(uart, context, null, noting(results));
        // Calling join after start lets the worker thread finish, so results is complete before
        // the assert.
        update.start();
        update.join();
        assertEquals(List.of("firmware succeeded"), results);
        char[] version = new char[2080];
        assertEquals(0, uart.SMB_Process_Read_FM_VER(version, new byte[8]));
        // The version buffer's first char is skipped. substring(1, 4) takes the three chars
        // expected to read 2.8, matching the header in the uploaded image.
        assertEquals("2.8", new String(version).substring(1, 4));
    }

    @Test
    public void sdCardUploadSkipsAFileBesideTheFoldersAndFailsOnlyOnAFileItCannotRead() throws Exception {
        FT311UARTInterface uart = attach(new SmartBoxDevice());
        File smartbox = new File(Environment.getExternalStorageDirectory(), "Smartbox");
        // All four folders exist, but only g_code holds a file. notes.txt sits directly in
        // Smartbox, outside every folder, and must not make the upload fail.
        for (String folder : new String[]{"g_disp", "g_code", "g_sdata", "pcf79xx_file"}) {
            new File(smartbox, folder).mkdirs();
        }
        Files.write(new File(smartbox, "g_code/a.pro").toPath(), "program".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(smartbox, "notes.txt").toPath(), "beside the folders".getBytes(StandardCharsets.US_ASCII));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        UpdateSDCard upload = new UpdateSDCard(uart, activity, null, noting(results), null, null, false, null, null);
        upload.start();
        upload.join();
        assertEquals(List.of("upload succeeded"), results);
        // The box's SD map is keyed by drive-prefixed path, so the local g_code/a.pro is expected
        // at 0:g_code/a.pro.
        assertArrayEquals("program".getBytes(StandardCharsets.US_ASCII), box.sdCard.get("0:g_code/a.pro"));

        new File(smartbox, "g_code/b").mkdir(); // a folder, which cannot be read as a file
        results.clear();
        // A new UpdateSDCard is built because a Java Thread cannot be started twice.
        upload = new UpdateSDCard(uart, activity, null, noting(results), null, null, false, null, null);
        upload.start();
        upload.join();
        assertEquals(List.of("upload failed"), results);
    }

    @Test
    public void tokenWriteFailsWhenTheServerCannotBeReached() throws Exception {
        FT311UARTInterface uart = attach(new SmartBoxDevice());
        // Binding port 0 picks a free loopback port. Closing it at once leaves that port with no
        // listener, so the request is refused.
        ServerSocket gone = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        gone.close();
        Util.savePreferences(context, "api_base_url", "http://127.0.0.1:" + gone.getLocalPort() + "/");
        List<String> results = new ArrayList<>();
        WriteTokkens write = new WriteTokkens(uart, context, noting(results));
        write.start();
        write.join();
        // results is still polled after join, which allows for a listener call that lands after
        // the thread has ended.
        StandIns.waitFor(() -> !results.isEmpty());
        // A single entry shows that exactly one callback fired, and that it was the failure one.
        assertEquals(List.of("token failed " + FT311UARTInterface.STATUS_TOKEN_REFUSED), results);
    }

    @Test
    public void bluetoothReadsASplitReplyAfterAnEarlierLinkDroppedAndWhileAnotherDeviceLeaves() throws Exception {
        Util.savePreferences(context, "register_first_time", false); // a registered box: the driver connects the bonded one
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        box = new SmartBoxDevice() {
            @Override
            protected void write(OutputStream out, byte[] bytes) throws IOException, InterruptedException {
                super.write(out, Arrays.copyOf(bytes, 1)); // the header's first byte arrives alone
                // The 100 ms pause makes the rest of the reply arrive in a separate read, so the
                // reader must assemble one reply across reads.
                Thread.sleep(100);
                super.write(out, Arrays.copyOfRange(bytes, 1, bytes.length));
            }
        }.attachBluetooth();
        uart = new FT311UARTInterface(context, null);
        BlutoothDriver first = new BlutoothDriver(activity);
        // A non-null output stream is taken as the sign that the background connect has finished.
        assertTrue(StandIns.waitFor(() -> first.mOutputStream != null));
        box.detach(); // the link drops
        StandIns.idle();
        Thread.sleep(100); // the first link's read loop ends
        box.attachBluetooth();
        BlutoothDriver second = new BlutoothDriver(activity);
        // uart was built before either driver existed. The static bt_interface set here is what
        // the read at the end is expected to go through.
        FT311UARTInterface.bt_interface = second;
        assertTrue(StandIns.waitFor(() -> second.mOutputStream != null));
        // Exactly one ACL-disconnect receiver remains, the second driver's. Two would mean the
        // dropped driver still listens for later disconnects.
        assertEquals("the first driver's receiver is released", 1,
                shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)).size());

        // The disconnect is broadcast for a different address. The live driver must ignore it and
        // keep its link for the read that follows.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        StandIns.idle();
        char[] sn = new char[9];
        assertEquals(0, uart.SMB_ReadSN(sn));
        assertEquals("12345678\0", new String(sn));
    }

    /** An update's listener that notes each result it is given. */
    private static UpdateListener noting(List<String> results) {
        // Each string names the callback that fired and, for failures, its status. One list
        // equality then checks both which callback came and that no other one did.
        return new UpdateListener() {
            public void onDownloadComplete() { }
            public void onDownloadProgress(String message) { }
            public void onDownloadFail() { }
            public void onUploadFileSucceed() { results.add("upload succeeded"); }
            public void onUploadProgress(String fileName, String completePercentage) { }
            public void onUploadFileFail(int failStatus) { results.add("upload failed"); }
            public void onUpdateFirmwareSucceed() { results.add("firmware succeeded"); }
            public void onUpdateFirmwareFail(int failStatus) { results.add("firmware failed " + failStatus); }
            public void onSyncComplete() { }
            public void onWriteTokkenComplete() { results.add("token written"); }
            public void onWriteTokkenFail(int failStatus) { results.add("token failed " + failStatus); }
        };
    }
}
