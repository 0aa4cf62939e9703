/*
 * Both HTTP servers send every request to handle, which is synchronized, so the in-memory maps and
 * lists serve one exchange at a time. Paths under files/, and app.apk, are served from the bytes
 * made at start; any other path is dispatched by name in answer, with the query and body merged
 * into one form in which a body key overrides the same query key. start keeps its order because
 * base comes from the bound port before loadData puts it in place of {base}, and makeFiles walks
 * the rows that loadData loaded. A null answer or a missing file gives 404, and an
 * IllegalArgumentException or JSONException gives 400.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in (stubs/) for the SmartBox web API, which cannot be had here: an HTTP server on 127.0.0.1 (a free
 * port) with one endpoint per utils.RequestManager call, {@code POST <base><call>} with a form, and
 * {@code GET <base>files/...} for the files that it lists. It keeps its state in memory: the accounts
 * registered with it (one per SmartBox serial number), the boxes locked after failed firmware updates and
 * the user activity that it was sent. Its vehicle, procedure, chip, product and message data are the SQL
 * statements of api-data.sql; its files (version file, program files, a PDF, a firmware image, product and
 * car images) are made in code; on port 80 it serves the app's download, the package that the build's aapt makes
 * (target/resources.ap_), at the addresses that the code names, which the run's hosts file (stubs/host/hosts)
 * points at 127.0.0.1 (binding port 80 needs root). It charges no card and grants no tokens that were not paid for.
 */
public class ApiServer {

    /** The newest SmartBox firmware that this server offers. */
    static final String FIRMWARE_VERSION = "2.8";
    /** The address of the app's download that the code names for a disabled box. */
    static final String DOWNLOAD_URL = "http://downloads.example/app.apk";

    /** The one distributor of this server. Its boxes go to locksmiths, who pay it, not in the app (but see customers and payment). */
    static final String DISTRIBUTOR_ID = "1";
    static final String DISTRIBUTOR_NAME = "SmartBox Direct";
    static final String DISTRIBUTOR_CONTACT = "+1 555 0100";
    static final int PAYMENT_FORM = 0;

    /*
     * The state that its operator sets, by SmartBox serial number; whoever runs this server sets these fields: boxes
     * disabled (serial to the message that they show), boxes whose firmware must be re-configured (until getFiles hands
     * them the firmware), boxes that the distributor sells to customers, not locksmiths (the wizard's coverage pages),
     * boxes whose distributor takes the payment in the app (the wizard's card page); and the newest app version.
     */
    public final Map<String, String> disabled = new ConcurrentHashMap<>();
    public final Set<String> reconfigure = ConcurrentHashMap.newKeySet();
    public final Set<String> customers = ConcurrentHashMap.newKeySet();
    public final Set<String> payment = ConcurrentHashMap.newKeySet();
    public volatile String appVersion = "5.2.7";

    private static final Pattern INSERT = Pattern.compile("INSERT OR REPLACE INTO (\\w+) \\(([^)]*)\\) VALUES \\((.*)\\);");
    private static final Pattern VALUE = Pattern.compile("'(?:[^']|'')*'|[^,\\s]+");
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Map<String, List<String>> statements = new HashMap<>();
    /** getTableData's statements: without the language columns, which the app adds at its update, after registration. */
    private final Map<String, List<String>> withoutLanguages = new HashMap<>();
    private final Map<String, List<Map<String, String>>> rows = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Set<String> lockedSerials = new HashSet<>();
    private final List<JSONObject> userActivity = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server, downloads;
    private String base;

    private static class Account {
        String serialNumber, username, pinCode, email, zipCode, firstName, lastName, dbName, tabletUid;
        boolean complete, bmwFiles;
    }

    /** Starts the server and answers its base URL, http://127.0.0.1:PORT/. */
    public String start() throws IOException {
        downloads = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        downloads.createContext("/app.apk", this::handle);
        downloads.start();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        loadData();
        makeFiles();
        server.createContext("/", this::handle);
        server.start();
        return base;
    }

    public void stop() {
        server.stop(0);
        downloads.stop(0);
    }

    /** The tokens paid for by the owner of the box: none, as no billing service is to be had here. */
    protected int tokensPaid(String serialNumber) {
        return 0;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            if (path.startsWith("files/") || path.equals("app.apk")) {
                body = files.get(path.replaceFirst("^files/", ""));
                type = "application/octet-stream";
            } else {
                Object answer = answer(path, form(exchange));
                body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
                if (answer instanceof String) {
                    type = "text/plain; charset=utf-8";
                }
            }
            if (body == null) {
                status = 404;
                body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            }
        } catch (IllegalArgumentException | JSONException e) {
            status = 400;
            body = ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String call, Map<String, String> form) throws JSONException {
        // as the box reports it, the serial may end in the 0 of its text
        String serial = form.getOrDefault("serial_number", "").trim();
        Account account = accounts.get(serial);
        switch (call) {
            case "disableSB":
                return disableSB(serial, form.getOrDefault("app_version", ""));
            case "isLocksmith":
                boolean exist = account != null && account.complete;
                return new JSONObject().put("success", true).put("exist", exist)
                        .put("message", exist ? "This SmartBox is registered already. Use Repair to pair this tablet with it." : "")
                        .put("is_pair", account != null && !account.complete).put("email", account == null ? "" : account.email)
                        .put("show_payment", payment.contains(serial)).put("is_locksmith", !customers.contains(serial));
            case "checkUsername":
                return new JSONObject().put("username_exist", owner(form.getOrDefault("username", "")) != null);
            case "register":
                return register(serial, account, form);
            case "registerComplete":
                if (account == null) {
                    return reply(false, "This SmartBox is not registered.");
                }
                account.complete = true;
                return reply(true, "");
            case "repair":
                return repair(form);
            case "registerMini":
                return registerMini(serial, account, registered(form));
            case "getTableData":
                Account asking = null;
                for (Account a : accounts.values()) {
                    if (a.dbName.equals(form.get("db_name"))) {
                        asking = a;
                    }
                }
                if (asking == null) {
                    return reply(false, "Unknown database.");
                }
                return reply(true, "").put("queries", new JSONArray(withoutLanguages.getOrDefault(form.get("table"), new ArrayList<>())))
                        .put("excrypted_imei_hax", BoxSecret.pairing(asking.tabletUid, asking.serialNumber));
            case "syncTablet":
                return reply(true, "").put("queries", new JSONArray(statements.getOrDefault(form.get("table"), new ArrayList<>())))
                        .put("updated_date", String.valueOf(System.currentTimeMillis() / 1000));
            case "getPinCodeForgotPassword":
                return account == null ? reply(false, "This tablet is not registered.") : reply(true, "").put("pincode", account.pinCode);
            case "sendUserActivity":
                JSONArray activity = new JSONArray(form.getOrDefault("activity", "[]"));
                for (int i = 0; i < activity.length(); i++) {
                    userActivity.add(activity.getJSONObject(i).put("serial_number", serial));
                }
                return new JSONObject().put("success", true);
            case "getDistribution":
                return new JSONObject().put("success", true).put("payment_form", PAYMENT_FORM).put("app_room", DISTRIBUTOR_ID)
                        .put("distribution_id", DISTRIBUTOR_ID).put("distribution_name", DISTRIBUTOR_NAME)
                        .put("distribution_contact", DISTRIBUTOR_CONTACT).put("bmw_immos", account != null && account.bmwFiles)
                        .put("firmware", false);
            case "getFiles":
                return files(!reconfigure.remove(serial) && FIRMWARE_VERSION.equals(form.get("firmware_version")) ? "" : firmwareUrl());
            case "getAllFiles":
                return files(firmwareUrl());
            case "downloadBMWFiles":
                Account owner = accounts.get(form.getOrDefault("serial_no", "").trim());
                if (owner == null) {
                    return reply(false, "This SmartBox is not registered.");
                }
                owner.bmwFiles = true;
                return new JSONObject().put("success", true).put("bmw_files_no", 2).put("folders", new JSONArray().put("bmw_cas"))
                        .put("file_list", new JSONArray().put(listed("bmw_cas", "cas3", "bin")).put(listed("bmw_cas", "cas4", "bin")));
            case "downloadProductImages":
                JSONArray images = new JSONArray(), cars = new JSONArray(), unlocking = new JSONArray();
                for (Map<String, String> product : rows("smartbox_products")) {
                    images.put(base + "files/sb_images/" + product.get("code") + ".jpg");
                }
                for (Map<String, String> car : rows("cars")) {
                    cars.put(base + "files/car_images/" + car.get("image") + ".png");
                }
                for (String name : unlockingFiles()) {
                    unlocking.put(base + "files/car_images/" + name + ".png");
                }
                return new JSONObject().put("success", true).put("images", images).put("car_images", cars).put("unlocking", unlocking);
            case "lockFirmware":
                lockedSerials.add(form.getOrDefault("serial_no", "").trim());
                return new JSONObject().put("success", true);
            case "getNotifications":
                JSONArray notifications = new JSONArray();
                for (Map<String, String> note : rows("notifications")) {
                    JSONObject json = new JSONObject(note);
                    notifications.put(json.put("id", Integer.parseInt(note.get("id"))));
                }
                return new JSONObject().put("notifications", notifications);
            case "getGeneratedBuffer":
                String challenge = form.getOrDefault("request", "");
                if (!challenge.matches("[0-9A-Fa-f]{32}")) {
                    throw new IllegalArgumentException("the challenge is not 16 bytes of hex");
                }
                byte[] bytes = new byte[16];
                for (int i = 0; i < 16; i++) {
                    bytes[i] = (byte) Integer.parseInt(challenge.substring(2 * i, 2 * i + 2), 16);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : BoxSecret.tokenAnswer(bytes, tokensPaid(serial))) {
                    hex.append(String.format("%02X", b));
                }
                return hex.toString();
            default:
                return null;
        }
    }

    private JSONObject disableSB(String serial, String version) throws JSONException {
        boolean locked = lockedSerials.contains(serial);
        String disabledMessage = disabled.get(serial);
        boolean old = compareVersions(version, appVersion) < 0;
        String message = locked ? "This SmartBox is locked after failed firmware updates. Call your distributor, " + DISTRIBUTOR_CONTACT + "."
                : disabledMessage != null ? disabledMessage : old ? "Version " + appVersion + " of the app is available." : "";
        // The accounts here may add boxes (registerMini); they have none of the other optional features. The boxes have Bluetooth.
        return new JSONObject().put("has_qr", false).put("has_passcode", false).put("has_unlock", false)
                .put("has_family_plan", true).put("bluetooth", "1").put("queries", new JSONArray())
                .put("message", message).put("lock", locked).put("disable", disabledMessage != null)
                .put("url", disabledMessage != null ? DOWNLOAD_URL : "").put("firmware", reconfigure.contains(serial)).put("old", old);
    }

    private JSONObject register(String serial, Account account, Map<String, String> form) throws JSONException {
        String username = form.getOrDefault("username", "");
        Account owner = owner(username);
        if (serial.isEmpty()) {
            return reply(false, "The serial number of the SmartBox is missing.");
        } else if (username.isEmpty() || owner != null && owner != account) {
            return reply(false, "Choose another username.");
        } else if (account != null && account.complete) {
            return reply(false, "This SmartBox is registered already. Use Repair to pair this tablet with it.");
        }
        Account created = new Account();
        created.serialNumber = serial;
        created.username = username;
        created.pinCode = form.getOrDefault("pin_code", "");
        created.email = form.getOrDefault("email", "");
        created.zipCode = form.getOrDefault("shipping_zip", "");
        created.firstName = form.getOrDefault("name", "");
        created.lastName = form.getOrDefault("last_name", "");
        created.dbName = "sb_" + serial;
        accounts.put(serial, created);
        // with a card or coverage it is recorded like any other: nothing is charged and the coverage stays unpaid
        boolean paying = !form.getOrDefault("card_number", "").isEmpty() || "1".equals(form.get("coverage"));
        return pair(created).put("message", paying ? "Nothing was charged: this server takes no payment, so the coverage stays unpaid." : "");
    }

    private JSONObject repair(Map<String, String> form) throws JSONException {
        Account account = registered(form);
        return account == null ? reply(false, "No registration has this e-mail, ZIP code, PIN and SmartBox code.") : pair(account);
    }

    /** The registration that the form's e-mail, ZIP code, PIN and SmartBox code name, or null. */
    private Account registered(Map<String, String> form) {
        for (Account account : accounts.values()) {
            if (account.serialNumber.equalsIgnoreCase(form.getOrDefault("smartbox_code", "").trim())
                    && account.email.equalsIgnoreCase(form.getOrDefault("email", "").trim())
                    && account.zipCode.equals(form.getOrDefault("zip_code", "").trim())
                    && account.pinCode.equals(form.get("pin_code"))) {
                return account;
            }
        }
        return null;
    }

    /** The family plan: the owner of a registered SmartBox adds this one (serial) to the account. */
    private JSONObject registerMini(String serial, Account account, Account owner) throws JSONException {
        if (owner == null) {
            return reply(false, "No registration has this e-mail, ZIP code, PIN and SmartBox code.");
        } else if (serial.isEmpty() || account != null && account.complete) {
            return reply(false, "This SmartBox is registered already. Use Repair to pair this tablet with it.");
        }
        Account added = new Account();
        added.serialNumber = serial;
        added.username = owner.username;
        added.pinCode = owner.pinCode;
        added.email = owner.email;
        added.zipCode = owner.zipCode;
        added.firstName = owner.firstName;
        added.lastName = owner.lastName;
        added.dbName = "sb_" + serial;
        added.complete = true;
        accounts.put(serial, added);
        return pair(added);
    }

    /** Gives the account a new tablet and answers the row of smartbox_data and the pairing value. */
    private JSONObject pair(Account account) throws JSONException {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            uid.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        account.tabletUid = uid.toString();
        String row = "INSERT INTO smartbox_data (tablet_uid, pincode, db_name, updated_date, first_name, last_name) VALUES ("
                + quote(account.tabletUid) + ", " + quote(account.pinCode) + ", " + quote(account.dbName) + ", "
                + quote(String.valueOf(System.currentTimeMillis() / 1000)) + ", " + quote(account.firstName) + ", "
                + quote(account.lastName) + ")";
        return reply(true, "").put("queries", new JSONArray().put(row))
                .put("excrypted_imei_hax", BoxSecret.pairing(account.tabletUid, account.serialNumber));
    }

    private JSONObject reply(boolean success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message).put("queries", new JSONArray())
                .put("excrypted_imei_hax", "");
    }

    private JSONObject files(String firmware) throws JSONException {
        JSONArray pro = new JSONArray(), mdb = new JSONArray();
        for (Map<String, String> immobilizer : rows("immobilizers")) {
            pro.put(file("g_code/", immobilizer.get("name"), immobilizer.get("pro_file")));
            mdb.put(file("g_sdata/", immobilizer.get("name"), immobilizer.get("mdb_file")));
        }
        return new JSONObject().put("version", base + "files/g_firmware/version.txt").put("pro", pro).put("mdb", mdb)
                .put("pdf", new JSONArray().put(file("training_pdf/", "SmartBox guide", "SmartBox_Guide.pdf")))
                .put("firmware", firmware).put("file_list", new JSONArray().put(listed("g_disp", "menu", "dsp")));
    }

    private JSONObject file(String folder, String name, String filename) throws JSONException {
        return new JSONObject().put("url", base + "files/" + folder + filename).put("name", name).put("filename", filename);
    }

    private JSONObject listed(String folder, String name, String ext) throws JSONException {
        return new JSONObject().put("url", base + "files/" + folder + "/" + name + "." + ext).put("name", name).put("ext", ext)
                .put("folder", folder);
    }

    private String firmwareUrl() {
        return base + "files/g_firmware/SmartBox_" + FIRMWARE_VERSION + ".bin";
    }

    private Account owner(String username) {
        for (Account account : accounts.values()) {
            if (account.username.equalsIgnoreCase(username)) {
                return account;
            }
        }
        return null;
    }

    private List<String> unlockingFiles() {
        List<String> names = new ArrayList<>();
        for (Map<String, String> immoType : rows("immo_types")) {
            for (Map<String, String> immobilizer : rows("immobilizers")) {
                if (immoType.get("type_id").equals("27") && immobilizer.get("id").equals(immoType.get("immo_id"))) {
                    names.add(immobilizer.get("filename"));
                }
            }
        }
        return names;
    }

    private List<Map<String, String>> rows(String table) {
        return rows.getOrDefault(table, new ArrayList<>());
    }

    /** Reads api-data.sql: each table's statements (without the ';'), also without language columns, and its rows as column → value. */
    private void loadData() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ApiServer.class.getResourceAsStream("api-data.sql"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                Matcher m = INSERT.matcher(line.replace("{base}", base));
                if (m.matches()) {
                    statements.computeIfAbsent(m.group(1), t -> new ArrayList<>()).add(m.group(0).substring(0, m.group(0).length() - 1));
                    String[] named = m.group(2).split(", ");
                    String[] columns = m.group(2).replace("`", "").split(", ");
                    List<String> values = values(m.group(3));
                    Map<String, String> row = new LinkedHashMap<>();
                    List<String> names = new ArrayList<>(), texts = new ArrayList<>();
                    Matcher value = VALUE.matcher(m.group(3));
                    for (int i = 0; i < columns.length; i++) {
                        row.put(columns[i], values.get(i));
                        value.find();
                        if (!columns[i].matches("\\w+_(pt|es|fr|em)")) {
                            names.add(named[i]);
                            texts.add(value.group());
                        }
                    }
                    withoutLanguages.computeIfAbsent(m.group(1), t -> new ArrayList<>()).add("INSERT OR REPLACE INTO " + m.group(1)
                            + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", texts) + ")");
                    rows.computeIfAbsent(m.group(1), t -> new ArrayList<>()).add(row);
                }
            }
        }
    }

    /** The values of a VALUES list: numbers as written, texts unquoted. */
    private static List<String> values(String list) {
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'' && quoted && i + 1 < list.length() && list.charAt(i + 1) == '\'') {
                value.append(c);
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                values.add(value.toString().trim());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        values.add(value.toString().trim());
        return values;
    }

    private void makeFiles() throws IOException {
        files.put("app.apk", Files.readAllBytes(Paths.get("target", "resources.ap_")));
        files.put("g_firmware/version.txt", (FIRMWARE_VERSION + "\n").getBytes(StandardCharsets.US_ASCII));
        files.put("g_firmware/SmartBox_" + FIRMWARE_VERSION + ".bin", ("SBFW " + FIRMWARE_VERSION + "\nSmartBox firmware image\n").getBytes(StandardCharsets.US_ASCII));
        for (Map<String, String> immobilizer : rows("immobilizers")) {
            files.put("g_code/" + immobilizer.get("pro_file"), ("PRO " + immobilizer.get("filename") + "\n").getBytes(StandardCharsets.US_ASCII));
            files.put("g_sdata/" + immobilizer.get("mdb_file"), ("MDB " + immobilizer.get("filename") + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        files.put("g_disp/menu.dsp", "DSP menu\n".getBytes(StandardCharsets.US_ASCII));
        files.put("bmw_cas/cas3.bin", "BMW CAS3\n".getBytes(StandardCharsets.US_ASCII));
        files.put("bmw_cas/cas4.bin", "BMW CAS4\n".getBytes(StandardCharsets.US_ASCII));
        files.put("training_pdf/SmartBox_Guide.pdf", ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        for (Map<String, String> video : rows("manual")) {
            files.put(video.get("video_url").substring(base.length() + 6), ("Video: " + video.get("title") + "\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Map<String, String> product : rows("smartbox_products")) {
            files.put("sb_images/" + product.get("code") + ".jpg", image("jpg", product.get("code")));
        }
        for (Map<String, String> car : rows("cars")) {
            files.put("car_images/" + car.get("image") + ".png", image("png", car.get("image")));
        }
        for (String name : unlockingFiles()) {
            files.put("car_images/" + name + ".png", image("png", name));
        }
    }

    /** A small picture of one colour, which the name chooses. */
    private static byte[] image(String format, String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xFF) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
