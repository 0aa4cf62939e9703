package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import utils.FT311UARTInterface;

/**
 * Stand-in (stubs/) for the SmartBox box, which cannot be had here: a plain device that answers the app's
 * request frames (the wire format and commands that utils.FT311UARTInterface defines) from its own state.
 * The fields below are its state; whoever runs it sets the transponder in the coil, the remote's frequency,
 * the lock and the battery. It is reached the way the app connects: attachUsb serves one end of a socat
 * pty pair and has ShadowSmartBoxUsbManager report the other end as the USB accessory; attachBluetooth
 * bonds a device named SMB... and serves Robolectric's Bluetooth socket, announcing the link's connection and
 * its end as Android does (ACTION_ACL_CONNECTED, ACTION_ACL_DISCONNECTED). One thread serves each link.
 */
public class SmartBoxDevice {

    public volatile String serialNumber = "12345678";
    /** "M.m"; a firmware image that the box applies sets it. */
    public volatile String firmwareVersion = "2.7";
    public volatile int batteryMillivolts = 3700;
    /** The transponder in the coil as the box reports it (type, status, data in hex); null: none. */
    public volatile String chip;
    /** The frequency of the remote near the antenna in MHz, e.g. "315.00"; null: none. */
    public volatile String frequency;
    public volatile boolean locked;
    public volatile String vin = "";
    /** What the box has received from the vehicle, for User_ReceiveData. */
    public volatile byte[] receivedData = new byte[0];
    public volatile int tokens;
    /** The loaded program's answer to a step's button value; 0 (done) for a value that is not here. */
    public final Map<Byte, Byte> stepAnswers = new ConcurrentHashMap<>();
    /** What Key_write4D last wrote to the transponder: a conversion parameter (modes 1-4) or a whole chip record (mode 0). */
    public volatile String written;
    /** The pairing value written by WriteIMEI. */
    public volatile String paired;
    public final Map<String, byte[]> sdCard = new ConcurrentHashMap<>();
    public final Map<String, byte[]> userLogs = new ConcurrentHashMap<>();

    private final Map<String, Integer> sdSizes = new ConcurrentHashMap<>();
    private final byte[] unlockKey = new SecureRandom().generateSeed(16);
    private final SecureRandom random = new SecureRandom();
    private byte[] tokenChallenge;
    private byte[] unlockChallenge;
    private volatile boolean running = true;
    private Process socat;
    private ShadowUsbManager usb;
    private BluetoothDevice bluetooth;
    private static final AtomicInteger links = new AtomicInteger();

    /** Attaches the box as the USB accessory: the app's openAccessory opens end A of a socat pty pair. */
    public SmartBoxDevice attachUsb(Context context) throws IOException, InterruptedException {
        running = true; // also after detach
        File a = new File("target/smartbox-usb-" + ProcessHandle.current().pid() + "-" + links.incrementAndGet() + "-A").getAbsoluteFile();
        File b = new File(a.getPath().replace("-A", "-B"));
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++) {
            Thread.sleep(20);
        }
        serve(new FileInputStream(b), new FileOutputStream(b));
        ShadowSmartBoxUsbManager.accessoryEnd = a;
        UsbAccessory accessory = new UsbAccessory("SmartBox", "SmartBox", "SmartBox", "1.0", null, serialNumber);
        usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(accessory);
        usb.grantPermission(accessory);
        return this;
    }

    /** Bonds the box as a Bluetooth device named SMB... and serves the socket that the app connects. */
    public SmartBoxDevice attachBluetooth() throws IOException {
        running = true; // also after detach
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("SMB" + serialNumber);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        bluetooth = device;
        Thread announce = new Thread(() -> {
            try {
                while (running && !socket.isConnected()) {
                    Thread.sleep(2);
                }
                if (running) {
                    announce(BluetoothDevice.ACTION_ACL_CONNECTED, device);
                }
            } catch (InterruptedException e) {
                // no connection to announce
            }
        }, "SmartBoxDevice ACL");
        announce.setDaemon(true);
        announce.start();
        return this;
    }

    private static void announce(String action, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public void detach() {
        running = false;
        ShadowSmartBoxUsbManager.accessoryEnd = null;
        if (usb != null) {
            usb.setAttachedUsbAccessory(null); // the cable is unplugged
        }
        if (socat != null) {
            socat.destroy();
        }
        if (bluetooth != null) {
            announce(BluetoothDevice.ACTION_ACL_DISCONNECTED, bluetooth);
            bluetooth = null;
        }
    }

    /** Reads request frames from in and writes each reply to out, from one thread, until detached. */
    private void serve(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            byte[] rx = new byte[16384];
            int count = 0;
            try {
                while (running) {
                    int available = in.available();
                    if (available == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    count += in.read(rx, count, Math.min(available, rx.length - count));
                    while (count >= 4) {
                        int length = ((rx[2] & 0xFF) << 8) | (rx[3] & 0xFF);
                        if (rx[0] != 0x55 || rx[1] != (byte) 0xAA || length == 0 || length + 6 > rx.length) {
                            System.arraycopy(rx, 1, rx, 0, --count);
                            continue;
                        }
                        if (count < length + 6) {
                            break;
                        }
                        byte[] body = Arrays.copyOfRange(rx, 4, 4 + length);
                        // a request with bad check bytes gets no answer
                        if ((((rx[length + 4] & 0xFF) << 8) | (rx[length + 5] & 0xFF)) == crc16(body)) {
                            write(out, sent(Arrays.copyOf(rx, length + 6), reply(body[0], answer(body[0], ByteBuffer.wrap(body, 1, length - 1).slice()))));
                        }
                        count -= length + 6;
                        System.arraycopy(rx, length + 6, rx, 0, count);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone
            }
        }, "SmartBoxDevice");
        thread.setDaemon(true);
        thread.start();
    }

    /** The bytes the box sends back for a request frame: its reply frame (a test may garble them). */
    protected byte[] sent(byte[] request, byte[] reply) {
        return reply;
    }

    /** Sends those bytes over the link (a test may split them over several writes). */
    protected void write(OutputStream out, byte[] bytes) throws IOException, InterruptedException {
        out.write(bytes);
        out.flush();
    }

    /** The status, then the data of the reply to one command. */
    private byte[] answer(byte command, ByteBuffer args) throws InterruptedException {
        try {
            return answerOrThrow(command, args);
        } catch (RuntimeException e) {
            return status(FT311UARTInterface.STATUS_REFUSED);
        }
    }

    private byte[] answerOrThrow(byte command, ByteBuffer args) throws InterruptedException {
        switch (command) {
            case FT311UARTInterface.CMD_READ_FM_VER:
                return ok("V" + firmwareVersion);
            case FT311UARTInterface.CMD_READ_SN:
                return ok(serialNumber);
            case FT311UARTInterface.CMD_READ_BATTERY:
                return ByteBuffer.allocate(3).put((byte) 0).putShort((short) batteryMillivolts).array();
            case FT311UARTInterface.CMD_ENTER_POSITION:
            case FT311UARTInterface.CMD_START_COPY:
            case FT311UARTInterface.CMD_START_READ_FQZ:
            case FT311UARTInterface.CMD_START_WRITE_IMEI:
            case FT311UARTInterface.CMD_START_WRITE_TOKEN:
            case FT311UARTInterface.CMD_START_ON_PROGRAM:
                return ok("");
            case FT311UARTInterface.CMD_KEY_INFO:
                return chip == null ? status(FT311UARTInterface.STATUS_CHIP_NOT_IDENTIFIED) : ok(chip);
            case FT311UARTInterface.CMD_KEY_WRITE_4D: {
                byte mode = args.get();
                String data = text(args);
                if (chip == null) {
                    return status(FT311UARTInterface.STATUS_CHIP_NOT_IDENTIFIED);
                }
                if (data.isEmpty()) {
                    return status(FT311UARTInterface.STATUS_REFUSED);
                }
                written = data;
                if (mode == 0) {
                    chip = data; // a whole record: the chip becomes a copy of the one it was read from
                }
                return ok("");
            }
            case FT311UARTInterface.CMD_READ_FQZ:
                if (args.get() == 1) {
                    Thread.sleep(250); // one measurement
                }
                return frequency == null ? status(FT311UARTInterface.STATUS_CHIP_NOT_IDENTIFIED) : ok("FRQ" + frequency + " MHZ");
            case FT311UARTInterface.CMD_WRITE_IMEI:
                paired = text(args);
                return paired.isEmpty() ? status(FT311UARTInterface.STATUS_REFUSED) : ok("");
            case FT311UARTInterface.CMD_CHECK_IMEI:
                return BoxSecret.pairing(text(args), serialNumber).equalsIgnoreCase(paired) ? ok("")
                        : status(FT311UARTInterface.STATUS_NOT_PAIRED);
            case FT311UARTInterface.CMD_TOKEN_REQ:
                tokenChallenge = challenge();
                return concat(new byte[1], tokenChallenge);
            case FT311UARTInterface.CMD_TOKEN_ANS:
                int granted = tokenChallenge == null ? -1 : BoxSecret.tokensGranted(tokenChallenge, bytes(args));
                tokenChallenge = null;
                if (granted < 0) {
                    return status(FT311UARTInterface.STATUS_TOKEN_REFUSED);
                }
                tokens += granted;
                return ok("");
            case FT311UARTInterface.CMD_UNLOCK_REQ:
                unlockChallenge = challenge();
                return concat(new byte[1], unlockChallenge);
            case FT311UARTInterface.CMD_UNLOCK_ANS:
                if (unlockChallenge == null || !Arrays.equals(bytes(args), unlockCode(unlockChallenge))) {
                    return status(FT311UARTInterface.STATUS_UNLOCK_REFUSED);
                }
                locked = false;
                return ok("");
            case FT311UARTInterface.CMD_LOAD_VEHICLE:
                String vehicle = name(args);
                if (locked) {
                    return status(FT311UARTInterface.STATUS_LOCKED);
                }
                return sdCard.keySet().stream().anyMatch(p -> p.endsWith("/" + vehicle + ".pro")) ? ok(vin)
                        : status(FT311UARTInterface.STATUS_FILE_NOT_FOUND);
            case FT311UARTInterface.CMD_STEP_VALUE:
                return new byte[]{0, stepAnswers.getOrDefault(args.get(), (byte) 0)};
            case FT311UARTInterface.CMD_RECEIVE_DATA:
                return concat(new byte[1], receivedData);
            case FT311UARTInterface.CMD_SD_START:
                sdSizes.clear();
                return ok("");
            case FT311UARTInterface.CMD_SD_WRITE: {
                int offset = args.getInt();
                int size = args.getInt();
                String path = name(args);
                byte[] old = offset == 0 ? new byte[0] : sdCard.get(path);
                if (old == null || old.length != offset) {
                    return status(FT311UARTInterface.STATUS_REFUSED);
                }
                sdCard.put(path, concat(old, bytes(args)));
                sdSizes.put(path, size);
                return ok("");
            }
            case FT311UARTInterface.CMD_SD_END:
                boolean whole = sdSizes.entrySet().stream().allMatch(e -> sdCard.get(e.getKey()).length == e.getValue());
                return whole ? ok("") : status(FT311UARTInterface.STATUS_REFUSED);
            case FT311UARTInterface.CMD_FIRMWARE_APPLY: {
                byte[] image = sdCard.get(name(args));
                if (image == null) {
                    return status(FT311UARTInterface.STATUS_FILE_NOT_FOUND);
                }
                String header = new String(image, 0, Math.min(image.length, 64), StandardCharsets.ISO_8859_1);
                if (!header.startsWith("SBFW ") || header.indexOf('\n') < 0) {
                    return status(FT311UARTInterface.STATUS_REFUSED);
                }
                firmwareVersion = header.substring(5, header.indexOf('\n')).trim();
                return ok("");
            }
            case FT311UARTInterface.CMD_LOG_CREATE:
                userLogs.putIfAbsent(name(args), new byte[0]);
                return ok("");
            case FT311UARTInterface.CMD_LOG_WRITE: {
                byte mode = args.get();
                int offset = args.getInt();
                String name = name(args);
                byte[] old = userLogs.get(name);
                if (old == null) {
                    return status(FT311UARTInterface.STATUS_FILE_NOT_FOUND);
                }
                // mode 0 writes from the offset, replacing what follows; other modes append
                userLogs.put(name, concat(mode == 0 ? Arrays.copyOf(old, Math.min(offset, old.length)) : old, bytes(args)));
                return ok("");
            }
            case FT311UARTInterface.CMD_LOG_EXIST:
                return userLogs.containsKey(name(args)) ? ok("") : status(FT311UARTInterface.STATUS_FILE_NOT_FOUND);
            case FT311UARTInterface.CMD_LOG_LENGTH: {
                byte[] log = userLogs.get(name(args));
                return log == null ? status(FT311UARTInterface.STATUS_FILE_NOT_FOUND)
                        : ByteBuffer.allocate(5).put((byte) 0).putInt(log.length).array();
            }
            case FT311UARTInterface.CMD_LOG_READ: {
                int offset = args.getInt();
                int n = args.getShort() & 0xFFFF;
                byte[] log = userLogs.get(name(args));
                if (log == null) {
                    return status(FT311UARTInterface.STATUS_FILE_NOT_FOUND);
                }
                return concat(new byte[1], Arrays.copyOfRange(log, Math.min(offset, log.length), Math.min(offset + n, log.length)));
            }
            case FT311UARTInterface.CMD_LOG_DELETE:
                return userLogs.remove(name(args)) != null ? ok("") : status(FT311UARTInterface.STATUS_FILE_NOT_FOUND);
            default:
                return status(FT311UARTInterface.STATUS_REFUSED);
        }
    }

    /** The code that unlocks the box for a challenge: only the box knows its key. */
    private byte[] unlockCode(byte[] challenge) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(concat(unlockKey, challenge)), 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] challenge() {
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        return challenge;
    }

    private static byte[] reply(byte command, byte[] statusAndData) {
        byte[] body = concat(new byte[]{command}, statusAndData);
        return ByteBuffer.allocate(body.length + 6).put((byte) 0xAA).put((byte) 0x55).putShort((short) body.length)
                .put(body).putShort((short) crc16(body)).array();
    }

    private static byte[] ok(String text) {
        return concat(new byte[1], text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static byte[] status(int status) {
        return new byte[]{(byte) status};
    }

    private static byte[] bytes(ByteBuffer args) {
        byte[] rest = new byte[args.remaining()];
        args.get(rest);
        return rest;
    }

    private static String text(ByteBuffer args) {
        return new String(bytes(args), StandardCharsets.ISO_8859_1);
    }

    /** A name ending in 0. */
    private static String name(ByteBuffer args) {
        StringBuilder name = new StringBuilder();
        for (byte c = args.get(); c != 0; c = args.get()) {
            name.append((char) (c & 0xFF));
        }
        return name.toString();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** CRC-16/ARC (polynomial 0xA001 reflected, initial value 0), as the box computes it. */
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
