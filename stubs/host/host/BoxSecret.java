package host;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in (stubs/) for the secret that a SmartBox shares with its maker's server; neither exists here.
 * The web-API stand-in (ApiServer) and the SmartBox stand-in both use it for the pairing value that the
 * server issues at registration and the box checks at login, and for the token answer that the server
 * computes for the box's challenge.
 */
public final class BoxSecret {

    private static final byte[] KEY = "SmartBox stand-in shared key".getBytes(StandardCharsets.US_ASCII);

    private BoxSecret() {
    }

    /** The pairing value (excrypted_imei_hax) of a tablet and a box: 32 upper-case hex characters. */
    public static String pairing(String tabletUid, String serialNumber) {
        return hex(Arrays.copyOf(mac(("IMEI" + tabletUid + "/" + serialNumber).getBytes(StandardCharsets.US_ASCII)), 16));
    }

    /** The answer to a token challenge: 4 bytes of the token count granted, then 12 bytes of MAC. */
    public static byte[] tokenAnswer(byte[] challenge, int tokens) {
        byte[] count = ByteBuffer.allocate(4).putInt(tokens).array();
        return ByteBuffer.allocate(16).put(count).put(tokenMac(challenge, count)).array();
    }

    /** The tokens that an answer grants for the challenge, or -1 when the answer is not the server's. */
    public static int tokensGranted(byte[] challenge, byte[] answer) {
        if (answer == null || answer.length != 16) {
            return -1;
        }
        byte[] count = Arrays.copyOf(answer, 4);
        boolean valid = MessageDigest.isEqual(tokenMac(challenge, count), Arrays.copyOfRange(answer, 4, 16));
        return valid ? ByteBuffer.wrap(count).getInt() : -1;
    }

    private static byte[] tokenMac(byte[] challenge, byte[] count) {
        return Arrays.copyOf(mac(ByteBuffer.allocate(5 + challenge.length + 4).put("TOKEN".getBytes(StandardCharsets.US_ASCII))
                .put(challenge).put(count).array()), 12);
    }

    private static byte[] mac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
