/*
 * Sends the app's requests to the web API over Volley. Each public call starts from
 * params(context), which remembers the application context and sets serial_number. The call then
 * adds its own fields and passes them to send. send turns nulls into empty strings, builds the
 * shared queue on first use and posts the form to the configured base URL plus the call name. It
 * records the HTTP status while the answer is parsed and reads it when the answer is delivered.
 */
package utils;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import data.UserActivity;
import models.DbHelper;

/**
 * The calls to the web API. Each posts its inputs as a form to {@code <api_base_url><call>}, with the
 * SmartBox's serial number, which tells the server whose account asks. Calls may start on any thread; the
 * answer arrives on the main thread: onResponse(body, HTTP status, true), or, when no answer came, the answer
 * was an HTTP error or a call that answers JSON got something else, onResponse("Error: ...", status or 0,
 * false). disableSB hands Volley's errors to its ErrorListener instead, and every body to its listener,
 * whose callers check it.
 */
public class RequestManager {

    /**
     * The one queue for every call. It is built by the first send and reused afterwards; send is
     * synchronized, so two threads cannot each build one.
     */
    private static RequestQueue queue;
    /**
     * The application context that params stores from the last non-null context. While it is null,
     * Util.getPreferences returns its defaults: an empty serial number and Constant.BASE_URL.
     */
    private static Context appContext;

    /**
     * With json false, any body counts as success. When errorListener is not null, failures go
     * only to it and never to listener.
     */
    public static void disableSB(Context context, String appVersion, ResponseListener listener, Response.ErrorListener errorListener) {
        Map<String, String> params = params(context);
        params.put("app_version", appVersion);
        send("disableSB", params, false, listener, errorListener);
    }

    public static void getTableData(Context context, String table, String dbName, ResponseListener listener) {
        Map<String, String> params = params(context);
        params.put("table", table);
        params.put("db_name", dbName);
        send("getTableData", params, listener);
    }

    public static void sendUserActivity(Context context, ResponseListener listener) {
        Map<String, String> params = params(context);
        JSONArray activity = new JSONArray();
        try {
            // Reads every stored activity row on the calling thread and turns each one into
            // {"option", "created_date"}. A JSONException ends the loop, but the rows added before
            // it are still sent.
            for (UserActivity userActivity : new DbHelper(context).getAllUserActivity()) {
                activity.put(new JSONObject().put("option", userActivity.getOption()).put("created_date", userActivity.getCreateDate()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole list travels as one form field of JSON text; with no rows it is "[]".
        params.put("activity", activity.toString());
        send("sendUserActivity", params, listener);
    }

    public static void getPinCodeForgotPassword(Context context, ResponseListener listener) {
        send("getPinCodeForgotPassword", params(context), listener);
    }

    public static void isLocksmith(Context context, ResponseListener listener) {
        send("isLocksmith", params(context), listener);
    }

    public static void checkUsername(Context context, String username, ResponseListener listener) {
        Map<String, String> params = params(context);
        params.put("username", username);
        send("checkUsername", params, listener);
    }

    public static void register(Context context, String name, String lastName, String company, String phone, String email,
                                String username, String webPassword, String pinCode, String country, String sAddress,
                                String sAddress2, String sCity, String sState, String sZip, String bAddress, String bAddress2,
                                String bCity, String bState, String bZip, String pCardMethod, String pCardHolder,
                                String pCardNr, String pCardMonth, String pCardYear, String pCardCvv, String coverage,
                                ResponseListener listener) {
        Map<String, String> params = params(context);
        // keys and values are parallel arrays of 26 entries, and keys[i] takes values[i]. A new
        // field must go into both arrays at the same position, or the fields shift; a shorter
        // values array throws in the loop.
        String[] keys = {"name", "last_name", "company", "phone", "email", "username", "web_password", "pin_code", "country",
                "shipping_address", "shipping_address2", "shipping_city", "shipping_state", "shipping_zip", "billing_address",
                "billing_address2", "billing_city", "billing_state", "billing_zip", "card_method", "card_holder", "card_number",
                "card_month", "card_year", "card_cvv", "coverage"};
        String[] values = {name, lastName, company, phone, email, username, webPassword, pinCode, country, sAddress, sAddress2,
                sCity, sState, sZip, bAddress, bAddress2, bCity, bState, bZip, pCardMethod, pCardHolder, pCardNr, pCardMonth,
                pCardYear, pCardCvv, coverage};
        for (int i = 0; i < keys.length; i++) {
            params.put(keys[i], values[i]);
        }
        send("register", params, listener);
    }

    public static void registerComplete(Context context, ResponseListener listener) {
        send("registerComplete", params(context), listener);
    }

    /**
     * Sends the same four fields as registerMini; only the call name differs.
     */
    public static void repair(Context context, String email, String zipCode, String pinCode, String smartBoxCode, ResponseListener listener) {
        Map<String, String> params = params(context);
        params.put("email", email);
        params.put("zip_code", zipCode);
        params.put("pin_code", pinCode);
        params.put("smartbox_code", smartBoxCode);
        send("repair", params, listener);
    }

    /** Adds this SmartBox to the existing account that the e-mail, ZIP code, PIN and the code of a SmartBox on it name. */
    public static void registerMini(Context context, String email, String zipCode, String pinCode, String smartBoxCode, ResponseListener listener) {
        Map<String, String> params = params(context);
        params.put("email", email);
        params.put("zip_code", zipCode);
        params.put("pin_code", pinCode);
        params.put("smartbox_code", smartBoxCode);
        send("registerMini", params, listener);
    }

    public static void getDistribution(Context context, ResponseListener listener) {
        send("getDistribution", params(context), listener);
    }

    public static void getFiles(Context context, ResponseListener listener) {
        Map<String, String> params = params(context);
        // Must come after params(context), which sets appContext. An unsaved version is sent as
        // "".
        params.put("firmware_version", Util.getPreferences(appContext, "firmware_version", ""));
        send("getFiles", params, listener);
    }

    public static void getAllFiles(Context context, ResponseListener listener) {
        send("getAllFiles", params(context), listener);
    }

    /**
     * serial_no is the caller's value, sent beside the serial_number field that params always
     * adds.
     */
    public static void downloadBMWFiles(Context context, String serialNo, ResponseListener listener) {
        Map<String, String> params = params(context);
        params.put("serial_no", serialNo);
        send("downloadBMWFiles", params, listener);
    }

    public static void downloadProductImages(Context context, ResponseListener listener) {
        send("downloadProductImages", params(context), listener);
    }

    public static void syncTablet(Context context, String table, ResponseListener listener) {
        Map<String, String> params = params(context);
        params.put("table", table);
        send("syncTablet", params, listener);
    }

    public static void lockFirmware(Context context, String serialNo, String pinCode, ResponseListener listener) {
        Map<String, String> params = params(context);
        params.put("serial_no", serialNo);
        params.put("pin_code", pinCode);
        send("lockFirmware", params, listener);
    }

    public static void getNotifications(Context context, ResponseListener listener) {
        send("getNotifications", params(context), listener);
    }

    /** Answers the SmartBox's token request (32 hex characters) with the server's answer, as hex text. */
    public static void getGeneratedBuffer(Context context, String requestHex, ResponseListener listener) {
        Map<String, String> params = params(context);
        params.put("request", requestHex);
        // With json false, a hex body that is not JSON still succeeds. The errorListener is null,
        // so failures still reach listener as "Error: ..." texts.
        send("getGeneratedBuffer", params, false, listener, null);
    }

    private static Map<String, String> params(Context context) {
        // A null context keeps the context stored by an earlier call.
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        Map<String, String> params = new HashMap<>();
        // Falls back to "" when the serial_number_sb preference is unset.
        params.put("serial_number", Util.getPreferences(appContext, "serial_number_sb", ""));
        return params;
    }

    private static void send(String call, Map<String, String> params, ResponseListener listener) {
        // These calls require a JSON object as the answer, and their errors go to listener.
        send(call, params, true, listener, null);
    }

    /** json: an answer that is not JSON is an error. errorListener: null, or where errors go instead. */
    private static synchronized void send(String call, final Map<String, String> params, final boolean json,
                                          final ResponseListener listener, final Response.ErrorListener errorListener) {
        // Every field is sent, so a null argument becomes an empty form value.
        params.replaceAll((key, value) -> value == null ? "" : value);
        if (queue == null) {
            // The calls are POSTs, which nothing caches.
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            // Starts the queue's dispatcher threads; requests added before this call would not be
            // processed.
            queue.start();
        }
        // A one-element array lets the anonymous request write the status and its listener read
        // it. parseNetworkResponse runs before the answer is delivered on the main thread.
        final int[] status = {0};
        // The call name is appended as it is. The base must end in "/", or the last path segment
        // and the call name run together.
        String url = Util.getPreferences(appContext, "api_base_url", Constant.BASE_URL) + call;
        queue.add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // isJSONValid accepts only a JSON object, so a body that is a JSON array also
                // counts as an error here.
                if (json && !Util.isJSONValid(response)) {
                    listener.onResponse("Error: the answer is not JSON", status[0], false);
                } else {
                    listener.onResponse(response, status[0], true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A given errorListener takes over, and listener is not called for this failure.
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                } else if (error.networkResponse != null) {
                    // A server answer with an error status, for example 500, gives ("Error: HTTP
                    // 500", 500, false).
                    listener.onResponse("Error: HTTP " + error.networkResponse.statusCode, error.networkResponse.statusCode, false);
                } else {
                    // No answer at all, for example a timeout or no connection, gives the error's
                    // text with status 0.
                    listener.onResponse("Error: " + error, 0, false);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map, already stripped of nulls, as the POST body.
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Records the status on the network thread for each answer Volley parses, before
                // the body is turned into a String.
                status[0] = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        });
    }
}
