/*
 * Keeps the database as one JSON tree in the app's files and rewrites the whole file on each
 * write; unlike Firebase, nothing is synced with a server.
 */
package com.google.firebase.database;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database (not served here): a local JSON tree kept in the app's
 * files (firebase_database.json). Values are stored under their paths; objects by their public
 * getters, as Firebase stores them.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final File file;
    private JSONObject root;

    private FirebaseDatabase(File file) {
        this.file = file;
        try {
            root = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (IOException | JSONException e) {
            root = new JSONObject();
        }
    }

    /** The running app's database (a new app, as each test under Robolectric starts one, has its own files). */
    public static synchronized FirebaseDatabase getInstance() {
        File file = new File(application().getFilesDir(), "firebase_database.json");
        if (instance == null || !instance.file.equals(file)) {
            instance = new FirebaseDatabase(file);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Sets (or, for null, removes) the value at a path of keys separated by "/". */
    synchronized void write(String path, Object value) {
        try {
            JSONObject node = root;
            String[] keys = path.split("/");
            String last = "";
            for (String key : keys) {
                if (key.isEmpty()) {
                    continue;
                }
                if (!last.isEmpty()) {
                    JSONObject next = node.optJSONObject(last);
                    if (next == null) {
                        next = new JSONObject();
                        node.put(last, next);
                    }
                    node = next;
                }
                last = key;
            }
            if (last.isEmpty()) {
                root = value == null ? new JSONObject() : (JSONObject) toJson(value);
            } else if (value == null) {
                node.remove(last);
            } else {
                node.put(last, toJson(value));
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException | ReflectiveOperationException | ClassCastException e) {
            // A failed write is only logged here, whereas Firebase's setValue throws a
            // DatabaseException for a value it cannot convert.
            Log.e("FirebaseDatabase", "write " + path, e);
        }
    }

    private static Object toJson(Object value) throws JSONException, ReflectiveOperationException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Only public getters become properties here; Firebase also maps an object's public
        // fields.
        JSONObject object = new JSONObject();
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length > 0
                    || Modifier.isStatic(method.getModifiers()) || name.equals("getClass")) {
                continue;
            }
            Object property = method.invoke(value);
            if (property != null) {
                object.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), toJson(property));
            }
        }
        return object;
    }

    /** The running app: the real library finds it through its own start-up provider. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }
}
