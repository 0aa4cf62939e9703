/*
 * Finds a Bluetooth box by address prefix or name, opens an RFCOMM link to it, and splits its
 * incoming byte stream into length-prefixed frames. The constructor registers a broadcast receiver
 * and then either tries the bonded devices or starts discovery. A match in findDevice starts a
 * ConnectThread, which on success starts a ReadThread. ReadThread publishes mOutputStream for the
 * send methods and copies each whole frame into readBuffer, setting totalBytes and endbyteflag.
 * The static flags mReadEnable and conn_stata are shared with the receiver, which clears them on
 * disconnect or adapter shutdown so that reading ends.
 */
package utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.example.smartboxtesting.R;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BlutoothDriver {
    private final static String TAG = BlutoothDriver.class.getSimpleName();
    private final static String MYUUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Static, so it is shared by all instances. It is set when a link comes up, and cleared when the
     * box disconnects or the adapter turns off, which ends every read loop.
     */
    public static volatile boolean mReadEnable = true;
    /**
     * Static connection state: set on any ACL connect, and cleared on the box's disconnect or when
     * the adapter turns off.
     */
    public static boolean conn_stata = true;
    protected Context mContext;
    public OutputStream mOutputStream;
    private BluetoothAdapter mBluetoothAdapter;
    private KProgressHUD mKProgressHUD;

    /**
     * The box chosen by findDevice; it is reset to null when the socket cannot be made or
     * connected, which lets a later match try again.
     */
    private volatile BluetoothDevice mDevice;
    /**
     * Accumulates raw received bytes, of which readcount at the front are valid; frames are always
     * parsed from index 0.
     */
    private byte[] bldata = new byte[4096];
    public volatile int totalBytes;
    private int readcount;
    private static boolean flag_55 = false;
    private static boolean flag_aa = false;
    /**
     * Set to 1 once a frame is in readBuffer; while it is nonzero no further frame is extracted,
     * and bytes stay in bldata until it is set back to 0.
     */
    public volatile int endbyteflag = 0;
    /**
     * Payload length from the current frame header; a whole frame is this value plus 6 bytes.
     */
    public int datavalidlen = 0;
    final int maxnumbytes = 65536;
    /**
     * Holds the last complete frame, totalBytes long, starting with 0xAA 0x55.
     */
    public byte[] readBuffer;
    String readFrequencyRequest = "55aa000223003019";

    public BlutoothDriver(Context c)
    {
        super();
        totalBytes = 0;
        readBuffer = new byte[4096];

        mContext = c;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mKProgressHUD = Util.getProgressBar(mContext, mContext.getString(R.string.connecting_to_bluetooth_str));
        // The progress indicator is shown only when an adapter exists and is enabled.
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            mKProgressHUD.show();
        }
        IntentFilter mFilter = new IntentFilter();

        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        // The receiver is registered before scanning so that ACTION_FOUND events caused by start()
        // reach findDevice.
        c.registerReceiver(mReceiver, mFilter);
        // When the preference is false (its default is true), bonded devices are tried first and
        // discovery starts only if none matches; when it is true, nothing is scanned and the
        // indicator is hidden.
        if (!Util.getPreferences(mContext, "register_first_time", true)) {
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                // findDevice returns true for any matching device, even while a connection is
                // already under way, so the first match ends this search.
                if (findDevice(device, true)) {
                    return;
                }
            }
            start();
        } else {
            mKProgressHUD.dismiss();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                findDevice(device, false);

            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                mKProgressHUD.dismiss();
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                // nothing to do when discovery starts
            } else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // Any ACL connection, not only the box's, hides the indicator and sets conn_stata.
                mKProgressHUD.dismiss();
                if (!conn_stata) {
                    conn_stata = true;
                }

            }  else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the box's own link ends this driver; another device's disconnect is ignored.
                if (dev != null && dev.equals(mDevice)) {
                    mReadEnable = false;
                    if(conn_stata) {
                        conn_stata = false;
                    }
                    // After this the driver receives no further broadcasts, including a later
                    // reconnect of the box.
                    mContext.unregisterReceiver(this);
                }

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

                intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
            } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        mKProgressHUD.dismiss();

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Clearing the shared flag ends every ReadThread loop at its next check.
                        mReadEnable = false;
                        if(conn_stata) {
                            conn_stata = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Returns true if the device matches the box, whether it starts a new connection or one
     * already exists, and false otherwise. With isBoond set, pairing is also requested through the
     * hidden createBond method by reflection, and any failure there is only logged.
     */
    private boolean findDevice(BluetoothDevice device, boolean isBoond) {
        String BL_Addr_Str = device.getAddress();
        // The address prefix is compared in both letter cases; a null or empty name skips the name
        // test.
        if (BL_Addr_Str.startsWith("73:6D:62:41") ||
                BL_Addr_Str.startsWith("73:6d:62:41") ||
                (!TextUtils.isEmpty(device.getName()) && device.getName().startsWith("SMB"))) {
            // One connection per driver: later matches are ignored while it is made or up.
            if (mDevice != null) {
                return true;
            }
            mDevice = device;
            if (isBoond) {
                try {
                    Method creMethod = BluetoothDevice.class.getMethod("createBond");
                    creMethod.invoke(device);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            // Connecting blocks, so it runs on its own thread.
            new ConnectThread(device).start();

            return true;
        } else
            return false;
    }

    public void open(String action) {

    }

    /**
     * Results arrive as ACTION_FOUND broadcasts, which mReceiver passes to findDevice.
     */
    public void start() {
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Closing and nulling the stream makes later send calls return without writing; the socket and
     * its input stream are not touched.
     */
    public void stop() {
        try {
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently while mOutputStream is null, that is, before a ReadThread has been built or
     * after stop().
     */
    public void send(byte[] data) throws IOException {
        if (mOutputStream == null) {
            return;
        }
        mOutputStream.write(data);
    }

    public void send(byte[] data, int len) throws IOException {
        if (mOutputStream == null) {
            return;
        }
        mOutputStream.write(data, 0, len);
    }

    /**
     * Each char is cast to one byte, keeping only its low 8 bits: 'A' becomes 0x41, and so does
     * U+0141.
     */
    public void send(String data) throws IOException {
        try {
            int len = data.length();
            byte[] buf = new byte[len];
            for (int i = 0; i < len; ++i)
                buf[i] = (byte) data.charAt(i);
            this.send(buf);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Calls the hidden removeBond method on btDevice by reflection and returns its result; any
     * reflection failure is logged and yields false.
     */
    public boolean removeBond(Class btClass, BluetoothDevice btDevice)
    {
        try {
            Method removeBondMethod = btClass.getMethod("removeBond");
            Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
            return returnValue.booleanValue();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;

        /**
         * mmSocket stays null if the RFCOMM socket cannot be created, and run then gives up at
         * once.
         */
        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            try {
                UUID uuid = UUID.fromString(MYUUID);
                tmp = device.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mmSocket = tmp;
        }

        @Override
        public void run() {
            // Discovery is cancelled first because an ongoing scan slows down the connect.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            try {
                if (mmSocket != null) {
                    // Connect the device through the socket. This will block
                    // until it succeeds or throws an exception
                    mmSocket.connect();
                } else {
                    // Clearing mDevice lets findDevice accept the next matching device.
                    mDevice = null;
                    return;
                }
            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out
                mDevice = null;
                cancel();
                interrupt();
                return;
            }
            FT311UARTInterface.interface_mode = 1;
            // The shared flag must be true before ReadThread starts; otherwise, after an earlier
            // disconnect had cleared it, the loop would end at once.
            mReadEnable = true;
            new ReadThread(mmSocket).start();
        }

        /** Will cancel an in-progress connection, and close the socket */
        public void cancel() {
            try {
                if(null != mmSocket){
                    mmSocket.close();
                }
                mmSocket = null;
            } catch (IOException e) {

            }
        }
    }

    private class ReadThread extends Thread {
        private InputStream is;
        private byte[] dataBuf = new byte[1024];

        /**
         * Publishes the socket's output stream on the outer driver, which is what enables the send
         * methods.
         */
        public ReadThread(BluetoothSocket socket) {
            try {
                is = socket.getInputStream();
                mOutputStream = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            while (mReadEnable) {
                // Pauses in 50 ms steps while totalBytes is above 65472.
                while(totalBytes > 65472)
                {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // read is called only when available() reports data, and it takes at most 64
                    // bytes per pass and never goes past the end of bldata.
                    int bytesRead = is.available();
                    if (bytesRead > 0) {
                        int space = Math.min(64, bldata.length - readcount);
                        if (space > 0) {
                            int n = is.read(bldata, readcount, space);
                            if (n > 0) {
                                readcount += n;
                            }
                        }
                    }

                    // With nothing buffered, the loop starts again at once.
                    if(readcount == 0) {
                        continue;
                    }

                    // Bytes are first dropped one at a time, by shifting left, until bldata[0] is
                    // 0xAA; if no 0xAA is present, readcount ends at 0.
                    flag_aa = false;
                    flag_55 = false;
                    while(readcount != 0) {
                        if(bldata[0] == (byte) 0xAA) {
                            flag_aa = true;
                            break;
                        }
                        for(int i = 0; i < readcount - 1; i++) {
                            bldata[i] = bldata[i + 1];
                        }
                        readcount = readcount - 1;
                    }

                    // If the second byte is not 0x55, the first byte is dropped. The search goes
                    // on only while the new first byte is again 0xAA; otherwise, or while 0xAA is
                    // alone, it waits for the next pass.
                    while(readcount > 1) {
                        if(bldata[1] == (byte) 0x55) {
                            flag_55 = true;
                            break;
                        }
                        else {
                            for(int i = 0; i < readcount - 1; i++) {
                                bldata[i] = bldata[i + 1];
                            }
                            readcount = readcount - 1;
                            if(bldata[0] == (byte) 0xAA) {
                                flag_aa = true;
                            }
                            else {
                                flag_aa = false;
                                break;
                            }
                        }
                    }
                    // Both flags mean bldata starts with 0xAA 0x55.
                    if(flag_55 && flag_aa) {
                        // Bytes 2 and 3 hold the payload length, big-endian, and the frame is 2
                        // header bytes, 2 length bytes, the payload and 2 more bytes; an
                        // incomplete frame is left in bldata until more bytes arrive.
                        if((readcount >= 4) && (endbyteflag == 0)) {
                            // The masks undo sign extension: bytes 0x01 and 0x90 give 256 + 144 =
                            // 400, a 406-byte frame; without & 0xFF, the 0x90 would add -112.
                            datavalidlen = ((bldata[2] << 8) & 0x0000FF00) + ((bldata[3] << 0) & 0x000000FF);
                            // A length that cannot fit, e.g. 0xFFFF giving 65541 > 4096, drops the
                            // leading 0xAA so that the next pass resyncs on a later header.
                            if((datavalidlen + 6) > bldata.length || (datavalidlen + 6) > readBuffer.length) {
                                for(int i = 0; i < readcount - 1; i++) {
                                    bldata[i] = bldata[i + 1];
                                }
                                readcount = readcount - 1;
                            } else if(readcount >= (datavalidlen + 6)) {
                                // For example, readcount 12 and datavalidlen 3 copy 9 bytes to
                                // readBuffer, move the 3 bytes left over to the front, and set
                                // totalBytes to 9 and readcount to 3.
                                synchronized (this) {
                                    for(int k = 0; k < (datavalidlen + 6); k++) {
                                        readBuffer[k] = bldata[k];
                                    }
                                    for(int m = (datavalidlen + 6); m < readcount; m++) {
                                        bldata[m - (datavalidlen + 6)] = bldata[m];
                                    }
                                    totalBytes = datavalidlen + 6;
                                    readcount -= (datavalidlen + 6);
                                    endbyteflag = 1;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // the socket is closed or broken: the link has ended
                    break;
                }
            }
        }
    }

}
