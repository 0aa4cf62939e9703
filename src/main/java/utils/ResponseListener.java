package utils;

/**
 * Receives the answer of a RequestManager call on the main thread: the body (or a text starting with
 * "Error"), the HTTP status code (0 when there was none) and whether the call succeeded.
 */
public interface ResponseListener {

    void onResponse(String response, int responseCode, boolean success);
}
