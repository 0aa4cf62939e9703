/*
 * Robolectric tests of Util.download and Util.downloadDynamic against a local HttpServer. The
 * server answers each path with the body file <path>, delays paths starting with /slow by 300 ms,
 * and returns 404 for paths containing missing. The listener counts only completions and failures.
 * await idles the main looper until the expected number of callbacks has come, then keeps idling
 * to catch extra ones.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UtilDownloadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * These counters change only inside listener callbacks, which await drives by idling the main
     * looper from the test thread.
     */
    private int completed, failed;

    private final UpdateListener listener = new UpdateListener() {
        @Override public void onDownloadComplete() { completed++; }
        @Override public void onDownloadProgress(String message) { }
        @Override public void onDownloadFail() { failed++; }
        @Override public void onUploadFileSucceed() { }
        @Override public void onUploadProgress(String fileName, String completePercentage) { }
        @Override public void onUploadFileFail(int failStatus) { }
        @Override public void onUpdateFirmwareSucceed() { }
        @Override public void onUpdateFirmwareFail(int failStatus) { }
        @Override public void onSyncComplete() { }
        @Override public void onWriteTokkenComplete() { }
        @Override public void onWriteTokkenFail(int failStatus) { }
    };

    @Before
    public void serve() throws Exception {
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each body names its own request path, so a file's content shows which URL filled it.
            byte[] body = ("file " + path).getBytes(StandardCharsets.US_ASCII);
            if (path.startsWith("/slow")) {
                Util.sleep(300);
            }
            // Headers go out only after the delay, so a slow download finishes after a fast one
            // started later.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void firmwareCompletesOnceAfterTheFolderFilesAndFailuresLeaveNoFile() throws Exception {
        Util.createFolderIfNotExist();
        File smartbox = new File(Environment.getExternalStorageDirectory(), "Smartbox");
        // The slow folder download starts first and the firmware download second. completed being
        // 0 right after both calls shows neither finishes synchronously. Exactly 1 after waiting,
        // with both files written, shows the folder download reports no completion of its own.
        Util.downloadDynamic(context, base + "/slow/a.bin", "", "a", "bin", "bmw_x", listener);
        Util.download(context, base + "/fw", "", "NewUpdateFile", Constant.DownloadType.FIRMWARE, listener);
        assertEquals(0, completed);
        await(1);
        assertEquals(1, completed);
        assertEquals("file /fw", FileUtils.readFileToString(new File(smartbox, "g_firmware/NewUpdateFile"), StandardCharsets.US_ASCII));
        assertEquals("file /slow/a.bin", FileUtils.readFileToString(new File(smartbox, "bmw_x/a.bin"), StandardCharsets.US_ASCII));

        // The 404 adds one failure and no completion, and no version.txt is left in g_firmware.
        Util.download(context, base + "/missing", "", "version", Constant.DownloadType.VERSION, listener);
        await(2);
        assertEquals(1, failed);
        assertEquals(1, completed);
        assertFalse(new File(smartbox, "g_firmware/version.txt").exists());
    }

    /** Runs the main looper until `calls` callbacks came, then a little longer to catch extra ones. */
    private void await(int calls) throws InterruptedException {
        // The 10 s cap makes a missing callback fail the asserts instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (completed + failed < calls && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Twenty more rounds of 20 ms, about 400 ms, give a duplicate callback time to show up as
        // an extra count.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
