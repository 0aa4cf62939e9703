/*
 * Robolectric tests of RequestManager against a local ApiServer, whose address is saved as
 * api_base_url before each test. Each call takes a ResponseListener invoked with (response, code,
 * success). answer idles the main looper until that call arrives. The registration test replays
 * the SQL statements the server returns into DbHelper to fill the local tables. The failure test
 * points the base URL at an HTML page, then at a closed port.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import host.ApiServer;
import host.BoxSecret;
import models.DbHelper;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        // start returns the server's base URL. Saving it under api_base_url sends every
        // RequestManager call in the test to this server.
        Util.savePreferences(context, "api_base_url", server.start());
        Util.savePreferences(context, "serial_number_sb", "12345678");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits on the main looper for what a call hands its listener: {response, code, success}. */
    static Object[] answer(Consumer<ResponseListener> call) throws InterruptedException {
        // A one-slot array, because the lambda can only assign through an effectively final
        // holder.
        Object[][] answer = new Object[1][];
        call.accept((response, code, success) -> answer[0] = new Object[]{response, code, success});
        // At most 1000 rounds of a 10 ms sleep, about 10 s. If nothing arrives, null is returned
        // and the caller's indexing fails.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    @Test
    public void registerPairsTheTabletAndTheTablesFill() throws Exception {
        Object[] reply = answer(l -> RequestManager.register(context, "Ann", "Lee", "", "5550100", "ann@example.org", "ann",
                "Secret12", "2468", "US", "1 Main St", "", "Springfield", "IL", "62701", "1 Main St", "", "Springfield", "IL",
                "62701", "", "", "", "", "", "", "0", l));
        // reply[2] is the success flag. reply[0] is a JSON string holding the queries to replay
        // and the pairing value.
        assertEquals(true, reply[2]);
        JSONObject registered = new JSONObject((String) reply[0]);
        DbHelper db = new DbHelper(context);
        // smartbox_data is emptied first, so only the replayed rows are left for getValue and
        // getPinCode to read.
        db.execSQL("delete from smartbox_data");
        run(db, registered.getJSONArray("queries"));
        String tabletUid = db.getValue("tablet_uid", "SELECT tablet_uid FROM smartbox_data;");
        assertEquals(16, tabletUid.length());
        assertEquals("2468", db.getPinCode(context));
        // The server's excrypted_imei_hax field must equal BoxSecret.pairing of the stored UID and
        // the serial saved in setup.
        assertEquals(BoxSecret.pairing(tabletUid, "12345678"), registered.getString("excrypted_imei_hax"));

        // Each table in Constant.TABLES is fetched, cleared and refilled from the returned
        // queries, so the make count afterwards reflects only server data.
        for (String table : Constant.TABLES) {
            JSONObject data = new JSONObject((String) answer(l -> RequestManager.getTableData(context, table, db.getDbName(), l))[0]);
            db.clearTable(table);
            run(db, data.getJSONArray("queries"));
        }
        assertEquals(3, db.getMakeData().size());
    }

    /**
     * Runs each statement on its own, appending the terminating semicolon the server's strings
     * leave out.
     */
    private static void run(DbHelper db, JSONArray queries) throws Exception {
        for (int i = 0; i < queries.length(); i++) {
            db.execSQL(queries.getString(i) + ";");
        }
    }

    @Test
    public void failuresComeAsErrorTextOrToTheErrorListener() throws Exception {
        // A body that is not hex is refused with HTTP 400. The listener gets the error text, code
        // 400 and success false rather than an exception.
        Object[] refused = answer(l -> RequestManager.getGeneratedBuffer(context, "not hex", l));
        assertEquals("Error: HTTP 400", refused[0]);
        assertEquals(400, refused[1]);
        assertEquals(false, refused[2]);

        // The portal answers every path with an HTML page and status 200, so the request succeeds
        // at the HTTP level but its body is not JSON.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in to the network</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        Util.savePreferences(context, "api_base_url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/");
        Object[] notJson = answer(l -> RequestManager.getDistribution(context, l));
        assertTrue(((String) notJson[0]).startsWith("Error"));
        assertEquals(false, notJson[2]);

        portal.stop(0);
        // With the portal stopped, the port has no listener, and the expected code is 0 because no
        // HTTP status was received.
        Object[] down = answer(l -> RequestManager.getNotifications(context, l));
        assertTrue(((String) down[0]).startsWith("Error"));
        assertEquals(0, down[1]);
        assertEquals(false, down[2]);
        VolleyError[] error = new VolleyError[1];
        // disableSB takes a separate error listener. The success lambda wraps its text in a plain
        // VolleyError only so both paths fill one slot, and the instanceof check tells them apart.
        RequestManager.disableSB(context, "5.2.7", (response, code, success) -> error[0] = new VolleyError(response), e -> error[0] = e);
        for (int i = 0; i < 1000 && error[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(error[0] instanceof NoConnectionError);
    }
}
