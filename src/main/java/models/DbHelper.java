/*
 * Opens one SQLite database through SQLiteAssetHelper and turns its rows into the app's data
 * objects. It covers the make, model and car (year) lists for the programming, unlocking and
 * chip-conversion flows, immobilizers with their steps and type buttons, error texts,
 * notifications, products, cart lines, usage logs and chip and scan logs. Methods get the shared
 * database from getReadableDatabase or getWritableDatabase and walk a Cursor from the first row
 * until after the last. Most of them print the stack trace on failure and return whatever they
 * have built so far. Localised text comes from a column named with the language preference as
 * suffix, and falls back to the base column when that value is null, empty or the text "null". The
 * schema is changed at runtime: create, alter and rename methods are paired with checks that count
 * a table's columns, find a column index or look a name up in sqlite_master.
 */
package models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import data.CarNoteImage;
import data.ChipConversion;
import data.ChipCreated;
import data.ChipLog;
import data.DTC;
import data.DailyOffer;
import data.ImmoTypes;
import data.Immos;
import data.Make;
import data.Model;
import data.Notification;
import data.ObpStepInstruction;
import data.ProductCart;
import data.Products;
import data.QrCode;
import data.Step;
import data.Unlocking;
import data.UnlockingFunction;
import data.UsageLog;
import data.UserActivity;
import data.Year;
import data.YoutubeData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import utils.Constant;
import utils.Util;

/**
 * One helper serves the whole asset-backed database. Every method here asks the helper for a
 * database handle, so the methods that call close() only force the next call to open it again.
 */
public class DbHelper extends SQLiteAssetHelper {

    /**
     * Fully qualified class name, used as the tag for the Log calls in this class.
     */
    public static final String TAG = DbHelper.class.getName();
    /**
     * The version number stays at 1, and this class applies its schema changes at runtime through
     * the create, alter and rename methods further down.
     */
    private final static int DATABASE_VERSION = 1;
    /**
     * File name the asset helper opens. SQLiteAssetHelper copies a packaged database of this name
     * from the app's assets when the database does not exist yet.
     */
    private static final String DATABASE_NAME = "SmartBox";

    /**
     * A null CursorFactory gives SQLite's default cursors. The file itself is opened on the first
     * get...Database call, not here.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The inner join with model drops makes that have no model, and DISTINCT collapses a make with
     * several models into one entry. The result is sorted by name.
     */
    public ArrayList<Make> getMakeData() {
        ArrayList<Make> makeList = new ArrayList<>();
        String sql = "SELECT DISTINCT make.* FROM model JOIN make ON make.id = model.make_id ORDER BY make.name ASC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the while
            // test fails at once and an empty list is returned.
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String name = res.getString(res.getColumnIndex("name"));
                int id = res.getInt(res.getColumnIndex("id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                makeList.add(new Make(name, id, sync));
                res.moveToNext();
            }
        } catch (Exception e) {
            // Any exception while reading ends the walk, but the rows added before it are still
            // returned.
            e.printStackTrace();
        }
        return makeList;
    }

    /**
     * ids is spliced as-is into IN (...), so it must already be a comma-separated list. For
     * example "3,7" returns makes 3 and 7, ordered by name.
     */
    public ArrayList<Make> getMakeDataWithId(String ids) {
        ArrayList<Make> makeList = new ArrayList<>();
        String sql = "SELECT * FROM make WHERE id in (" + ids + ") ORDER BY make.name ASC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String name = res.getString(res.getColumnIndex("name"));
                int id = res.getInt(res.getColumnIndex("id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                makeList.add(new Make(name, id, sync));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return makeList;
    }

    /**
     * Stores one scan and keeps only the first eight characters of serialNumber, so "ABCD1234XYZ"
     * is stored as "ABCD1234". A serial shorter than eight characters makes substring throw; the
     * catch swallows the exception and no row is written.
     */
    public void insertScanCode(int qrCode, String serialNumber, long createdDate, int type) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // sync, updated and deleted are left to their column defaults, which
            // createTableCodeScan sets to 0.
            String sql = "INSERT INTO code_scan (qr_code, serial_no, created_date, type) VALUES (?, ?, ?, ?);";
            db.execSQL(sql, new Object[]{qrCode, serialNumber.substring(0, 8), createdDate, type});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only scans whose sync is still 0. Every column is read as a String, so numeric
     * values come back as text; qr_code 1234 becomes "1234".
     */
    public ArrayList<QrCode> getAllScanCodes() {
        ArrayList<QrCode> list = new ArrayList<>();
        String sql = "SELECT * FROM code_scan WHERE sync=0";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String id = res.getString(res.getColumnIndex("id"));
                String code = res.getString(res.getColumnIndex("qr_code"));
                String serialNumber = res.getString(res.getColumnIndex("serial_no"));
                String createdDate = res.getString(res.getColumnIndex("created_date"));
                String type = res.getString(res.getColumnIndex("type"));
                String sync = res.getString(res.getColumnIndex("sync"));
                String updated = res.getString(res.getColumnIndex("updated"));
                String deleted = res.getString(res.getColumnIndex("deleted"));
                list.add(new QrCode(id, code, serialNumber, createdDate, type, sync, updated, deleted));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * One or more rows with this qr_code gives true. A query error is swallowed and reported as
     * false.
     */
    public boolean checkIfScanCodeExists(int qrCode) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql = "SELECT * FROM code_scan WHERE qr_code=" + qrCode + ";";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks the name up in sqlite_master, which lists every table, so the result shows whether
     * renameTableCodeScan has already moved the old table aside.
     */
    public boolean checkIfScanCode1TableExists() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql =
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = 'code_scan_1';";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same sqlite_master lookup for chip_conversion_1, the name that renameTableChipConversion
     * gives the old chip_conversion table.
     */
    public boolean checkIfChipConversion1TableExists() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql =
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = 'chip_conversion_1';";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True while code_scan exists. After renameTableCodeScan it stays false until
     * createTableCodeScan builds a new table.
     */
    public boolean checkIfScanCodeTableExists() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'code_scan';";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True while chip_conversion exists. After renameTableChipConversion it stays false until
     * createTableChipConversions runs again.
     */
    public boolean checkIfChipConversionTableExists() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql =
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = 'chip_conversion';";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void getColumnsOfCodeScan() {
        String sql = "code_scan;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.query(sql, null, null, null, null, null, null);
        res.getColumnNames();
    }

    public void getScanCodes() {
        String sql = "SELECT * FROM code_scan;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String qrCode = res.getString(res.getColumnIndex("qr_code"));
                String serialNo = res.getString(res.getColumnIndex("serial_no"));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the text for an error code, logs the context to Crashlytics and shows the text
     * followed by the code through Util.showMessage. Codes 190 to 195 are logged but return before
     * anything is shown.
     */
    public void showErrorMessage(Activity context, int errorCodeDecimal, KProgressHUD progressHUD) {
        // The language preference defaults to "en". Any other non-empty value selects the
        // error_message_<value> column, so "es" reads error_message_es.
        String languageInitial = Util.getPreferences(context, "my_language_key", "en");
        String sql = "SELECT * FROM error_code WHERE error_code_dec=" + errorCodeDecimal + ";";
        String fName = "";
        String eMessage = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            // If several rows share the code, the loop keeps the function name and message of the
            // last one.
            while (!res.isAfterLast()) {
                fName = res.getString(res.getColumnIndex("function_name"));
                if (!languageInitial.equals("en") && !languageInitial.isEmpty()) {
                    eMessage = res.getString(res.getColumnIndex("error_message_" + languageInitial));
                    // A localised value that is null, empty or the literal text "null" falls back
                    // to the base error_message column.
                    if (eMessage == null || eMessage.isEmpty() || eMessage.equals("null")) {
                        eMessage = res.getString(res.getColumnIndex("error_message"));
                    }
                } else {
                    eMessage = res.getString(res.getColumnIndex("error_message"));
                }

                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each branch throws an Error and catches it in the same statement, so control always
        // reaches the Crashlytics log call. That call records the serial number, firmware version,
        // function name, code and message.
        if (errorCodeDecimal == 44) {
            try {
                throw new Error("showErrorMessageEx44");
            } catch (Error e) {
                // The preference defaults noSNonFile and noFMonFile mark a missing serial number
                // or firmware version in the log line.
                FirebaseCrashlytics.getInstance().log("DbHelper.showErrorMessage44: SN:"
                        + Util.getPreferences(context,
                        "serial_number_sb", "noSNonFile") + "FM: "
                        + Util.getPreferences(context, "firmware_version",
                        "noFMonFile") + " " + "fName: " + fName
                        + " errorMessage: " + errorCodeDecimal + " eMessage: " + eMessage);
            }
        } else if (errorCodeDecimal >= 190 && errorCodeDecimal <= 195) {
            // The range check is inclusive, so both 190 and 195 take this branch and skip the
            // message display.
            try {
                throw new Error("showErrorMessageEx44");
            } catch (Error e) {
                FirebaseCrashlytics.getInstance().log("DbHelper.showErrorMessage195: SN:"
                        + Util.getPreferences(context,
                        "serial_number_sb", "noSNonFile") + "FM: "
                        + Util.getPreferences(context, "firmware_version",
                        "noFMonFile") + " " + "fName: " + fName
                        + " errorMessage: " + errorCodeDecimal + " eMessage: " + eMessage);
                // Error codes 190-195 are only logged, no message is shown
                return;
            }
        } else {
            try {
                throw new Error("showErrorMessageEx");
            } catch (Error e) {
                FirebaseCrashlytics.getInstance().log("DbHelper.showErrorMessage: SN:"
                        + Util.getPreferences(context,
                        "serial_number_sb", "noSNonFile") + "FM: "
                        + Util.getPreferences(context, "firmware_version",
                        "noFMonFile") + " " + "fName: " + fName
                        + " errorMessage: " + errorCodeDecimal + " eMessage: " + eMessage);
            }
        }
        // The code is appended with no separator: a message "Timeout" with code 12 shows as
        // "Timeout12". With no matching row eMessage stays empty, so only "12" is shown.
        Util.showMessage(context, eMessage + errorCodeDecimal, progressHUD);
    }

    /**
     * Same localised lookup as showErrorMessage, without logging or display. When no row matches,
     * the default "Please try again!" is returned unchanged.
     */
    public String getErrorMessage(Context context, int errorCodeDecimal) {
        String languageInitial = Util.getPreferences(context, "my_language_key", "en");
        String sql = "SELECT * FROM error_code WHERE error_code_dec=" + errorCodeDecimal + ";";
        String eMessage = "Please try again!";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {

                if (!languageInitial.equals("en") && !languageInitial.isEmpty()) {
                    eMessage = res.getString(res.getColumnIndex("error_message_" + languageInitial));
                    if (eMessage == null || eMessage.isEmpty() || eMessage.equals("null")) {
                        eMessage = res.getString(res.getColumnIndex("error_message"));
                    }
                } else {
                    eMessage = res.getString(res.getColumnIndex("error_message"));
                }

                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eMessage;
    }

    /**
     * id is a make id. The join with cars keeps only models that have at least one car with active
     * 1, and DISTINCT removes repeats when a model has several such cars.
     */
    public ArrayList<Model> getModelData(int id) {

        ArrayList<Model> list = new ArrayList<>();
        String sql = "SELECT distinct model.* FROM model JOIN cars ON cars.model_id = model.id WHERE model.make_id=" + id + " AND cars.active = 1 ORDER BY model.name asc";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String name = res.getString(res.getColumnIndex("name"));
                int modelId = res.getInt(res.getColumnIndex("id"));
                int makeId = res.getInt(res.getColumnIndex("make_id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                list.add(new Model(modelId, name, makeId, sync));

                res.moveToNext();
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * id is a model id. Returns one Year per active cars row of that model, newest year first,
     * each carrying the car id that later queries use as car_id.
     */
    public ArrayList<Year> getYearData(int id) {

        ArrayList<Year> list = new ArrayList<>();
        String sql = "SELECT cars.* FROM cars WHERE model_id='" + id + "' AND active=1 ORDER by year DESC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String year = res.getString(res.getColumnIndex("year"));
                int carId = res.getInt(res.getColumnIndex("id"));
                int modelId = res.getInt(res.getColumnIndex("model_id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                int obp = res.getInt(res.getColumnIndex("obp"));
                list.add(new Year(carId, modelId, year, sync, obp));
                res.moveToNext();
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Records one programming attempt in usage_logs. When a decoded chip code is present, it first
     * writes updatePoints into the immos_cars row for this immobilizer and car and sets that row's
     * sync to 1.
     */
    public void updatePoints(String vin, int usesTime, long procedureStarted, int keysToProgram, int updatePoints, int carId, int immoId, int typeId, int success, String qrCode, String decodedChipCode) {
        int paid = 0;
        // A vin that contains "_ul", such as "1ABC_ul", sets the paid column to 1; any other vin
        // gives 0.
        if (vin.contains("_ul")) {
            paid = 1;
        }

        SQLiteDatabase db = getWritableDatabase();

        try {
            // A null decodedChipCode throws here. The catch swallows it, so neither the points
            // update nor the usage log insert happens.
            if (decodedChipCode.length() > 0) {
                // points and sync are written as quoted text. If no immos_cars row matches immoId
                // and carId, the update changes nothing.
                String sql = "UPDATE immos_cars SET points = '" + updatePoints + "', sync = '" + 1 + "' WHERE immobilizer_id=" + immoId + " AND car_id=" + carId + ";";
                db.execSQL(sql);
            } else {
                Log.e(TAG, "updatePoints: NOOTT CALLED UPDATE POINTs");
            }

            // created_date is the current time from Util.getTimeStamp, separate from
            // procedureStarted.
            long dateNow = Util.getTimeStamp();
            String sql = "INSERT INTO usage_logs (vin,car_id,immo_id,created_date,use_times,procedure_start,keys_to_programm, sync, type_id, success, qr_code,chip_code,paid) VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?);";
            // String.valueOf turns a null qrCode into the text "null", so the row stores that word
            // rather than SQL NULL. sync is fixed at 0.
            db.execSQL(sql, new Object[]{vin, carId, immoId, String.valueOf(dateNow), usesTime, procedureStarted,
                    keysToProgram, typeId, success, String.valueOf(qrCode), decodedChipCode, String.valueOf(paid)});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inserts a usage log from supplied values instead of the current time. vin is always the
     * fixed text "sourceFile", and the paid column is not written.
     */
    public void insertUL(int carId, int immoId, long createdDate, String usesTime, long procedureStarted, int keysToProgram, int typeId, int success, String chipCode, String qrCode){
        SQLiteDatabase db = getWritableDatabase();
        String vin = "sourceFile";
        try {

            String sql = "INSERT INTO usage_logs (vin,car_id,immo_id,created_date,use_times,procedure_start,keys_to_programm, sync, type_id, success, chip_code, qr_code) VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ? );";
            // chipCode and qrCode pass through String.valueOf, so null values are stored as the
            // text "null".
            db.execSQL(sql, new Object[]{vin, carId, immoId, String.valueOf(createdDate), usesTime, procedureStarted,
                    keysToProgram, typeId, success, String.valueOf(chipCode), String.valueOf(qrCode)});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a usage log with no chip code, QR code or paid flag, stamped with the current time.
     * sync is fixed at 0, so getAllUsageLogs picks the row up.
     */
    public void usageLogFail(String vin, int usesTime, long procedureStarted, int keysToProgram, int carId, int immoId, int typeId, int success) {

        SQLiteDatabase db = getWritableDatabase();
        try {
            long dateNow = Util.getTimeStamp();
            String sql = "INSERT INTO usage_logs (vin,car_id,immo_id,created_date,use_times,procedure_start,keys_to_programm, sync, type_id, success) VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?, ?);";
            db.execSQL(sql, new Object[]{String.valueOf(vin), carId, immoId, String.valueOf(dateNow), usesTime,
                    procedureStarted, keysToProgram, typeId, success});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a session row in usage_logs with no success value, stamped with the current time.
     * String.valueOf stores a null vin as "null".
     */
    public void startSessionVIN(String vin, int usesTime, long procedureStarted, int keysToProgram, int carId, int immoId, int typeId) {

        SQLiteDatabase db = getWritableDatabase();

        try {
            long dateNow = Util.getTimeStamp();
            String sql = "INSERT INTO usage_logs (vin,car_id,immo_id,created_date,use_times,procedure_start,keys_to_programm, sync, type_id) VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?);";
            db.execSQL(sql, new Object[]{String.valueOf(vin), carId, immoId, String.valueOf(dateNow), usesTime,
                    procedureStarted, keysToProgram, typeId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs any SQL text. An empty string is ignored, and a null argument throws
     * NullPointerException from isEmpty. A failure is not rethrown; it is logged to Crashlytics
     * together with the statement text.
     */
    public void execSQL(String sql) {
        if (!sql.isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("dbHelper.execSQL, sql:" + sql);
            }
        }

    }

    /**
     * With several smartbox_data rows the last db_name wins. With none, the result is the empty
     * string.
     */
    public String getDbName() {
        String dbName = "";
        String sql = "SELECT * FROM smartbox_data;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                dbName = res.getString(res.getColumnIndex("db_name"));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dbName;

    }

    /**
     * Returns the points of the last immos_cars row found for this immobilizer, across all cars,
     * or 0 when there is none. Only column 0 is read because the query selects points alone.
     */
    public int getPoints(int immoId) {
        int point = 0;
        String sql = "SELECT points FROM immos_cars WHERE immobilizer_id='" + immoId + "';";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                point = res.getInt(0);
                res.moveToNext();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return point;
    }

    /**
     * Runs a query supplied by the caller and returns the named column from the last row, or null
     * when the query yields no rows.
     */
    public String getValue(String column, String sql) {
        SQLiteDatabase db = getReadableDatabase();
        String value = null;
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                value = res.getString(res.getColumnIndex(column));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Builds a car's type buttons. A type appears only if some immobilizer linked to the car has
     * points above 0 and links to the type through immo_types. DISTINCT keeps each type once,
     * ordered by id.
     */
    public ArrayList<ImmoTypes> getTypeButtons(Context context, int carid) {
        String languageInitial = Util.getPreferences(context, "my_language_key", "en");
        ArrayList<ImmoTypes> list = new ArrayList<>();
        String sql = "SELECT distinct types.id, types.type_desc, types.type_desc_pt, types.type_desc_es, types.type_desc_fr, types.type_desc_em " +
                "from immos_cars " +
                "JOIN immo_types on immo_types.immo_id = immobilizer_id " +
                "JOIN types on types.id = immo_types.type_id " +
                "WHERE immos_cars.points > 0 AND car_id=" + carid +
                " ORDER BY types.id ASC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String name;
                // Same language fallback as the error texts: type_desc_<lang> is used unless it is
                // null, empty or "null".
                if (!languageInitial.equals("en") && !languageInitial.isEmpty()) {
                    name = res.getString(res.getColumnIndex("type_desc_" + languageInitial));
                    if (name == null || name.isEmpty() || name.equals("null")) {
                        name = res.getString(res.getColumnIndex("type_desc"));
                    }
                } else {
                    name = res.getString(res.getColumnIndex("type_desc"));
                }
                list.add(new ImmoTypes(id, name));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Adds a cart line with sync 0. user_id is filled with the database name that getDbName reads
     * from smartbox_data.
     */
    public void insertOrderBag(String productId, String quantity) {
        String dbName = getDbName();
        SQLiteDatabase db = getWritableDatabase();
        String sql = "INSERT INTO product_cart (product_id,quantity,user_id,created_date,sync) VALUES (?, ?, ?, ?, 0)";

        try {
            // Binding through SQLiteStatement keeps productId and quantity as text values.
            // executeInsert returns the new row id, which is not kept.
            SQLiteStatement insertOrderBagNew = db.compileStatement(sql);
            insertOrderBagNew.bindString(1, productId);
            insertOrderBagNew.bindString(2, quantity);
            insertOrderBagNew.bindString(3, dbName);
            // created_date is bound as a long from Util.getTimeStamp.
            insertOrderBagNew.bindLong(4, Util.getTimeStamp());

            insertOrderBagNew.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists active products for one car that the given distributor sells. product_distributors is
     * left-joined, but the WHERE on its distributor_id drops products without a row for that
     * distributor. distributorId is spliced unquoted, so it is expected as numeric text such as
     * "12".
     */
    public ArrayList<Products> getAllProducts(int carId, String distributorId) {
        ArrayList<Products> list = new ArrayList<>();
        String sql = "select smartbox_products.id, smartbox_products.title, smartbox_products.sb_sku, " +
                "product_distributors.distributor_sku, smartbox_products.description, smartbox_products.fcc, " +
                "smartbox_products.oe, smartbox_products.btn_info, smartbox_products.upc, product_type.name " +
                "as type_name, smartbox_products.code from smartbox_products left join product_distributors on " +
                "product_distributors.product_id = smartbox_products.id left join product_type on " +
                "product_type.id = smartbox_products.type_id where smartbox_products.car_id = " + carId +
                " and smartbox_products.active = 1 and product_distributors.distributor_id = " + distributorId;
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String id = res.getString(res.getColumnIndex("id"));
                String title = res.getString(res.getColumnIndex("title"));
                String sbSku = res.getString(res.getColumnIndex("sb_sku"));
                String distributorSku = res.getString(res.getColumnIndex("distributor_sku"));
                String description = res.getString(res.getColumnIndex("description"));
                String fcc = res.getString(res.getColumnIndex("fcc"));
                String oe = res.getString(res.getColumnIndex("oe"));
                String btnInfo = res.getString(res.getColumnIndex("btn_info"));
                String upc = res.getString(res.getColumnIndex("upc"));
                // type_name is the alias given to product_type.name in the query. A product with
                // no matching type gets null.
                String typeName = res.getString(res.getColumnIndex("type_name"));
                String code = res.getString(res.getColumnIndex("code"));

                list.add(new Products(id, title, description, sbSku, btnInfo, fcc, oe, upc, typeName, distributorSku, code));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns every cart row regardless of sync, with each column read as text.
     */
    public ArrayList<ProductCart> getAllProductCart() {
        ArrayList<ProductCart> list = new ArrayList<>();
        String sql = "SELECT * FROM product_cart;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String id = res.getString(res.getColumnIndex("id"));
                String productId = res.getString(res.getColumnIndex("product_id"));
                String quantity = res.getString(res.getColumnIndex("quantity"));
                String userId = res.getString(res.getColumnIndex("user_id"));
                String createdDate = res.getString(res.getColumnIndex("created_date"));
                String sync = res.getString(res.getColumnIndex("sync"));
                list.add(new ProductCart(id, productId, quantity, userId, createdDate, sync));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public void getTypeQuery() {
        String sql = "SELECT type_id FROM immo_types where immo_id = 422";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String typeId = res.getString(res.getColumnIndex("type_id"));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the immobilizers for one car and one type whose immobilizers.type is 1 or 3, highest
     * points first. The id read below is immos_cars.id from immos_cars.*, because immobilizers.id
     * is aliased to immo_id.
     */
    public ArrayList<Immos> getAllImmos(int carIid, int type) {

        ArrayList<Immos> list = new ArrayList<>();
        String sql = "SELECT immos_cars.*, immobilizers.id as immo_id, immobilizers.name, immobilizers.filename, immobilizers.sync, immobilizers.mdb_file " +
                "FROM immobilizers " +
                "JOIN immo_types on immo_types.immo_id = immobilizers.id " +
                "JOIN immos_cars on immos_cars.immobilizer_id = immobilizers.id " +
                "WHERE immos_cars.car_id = " + carIid +
                " AND immo_types.type_id = " + type +
                " AND immobilizers.type IN (1,3)" +
                " ORDER by points desc";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);

        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String name = res.getString(res.getColumnIndex("name"));
                String filename = res.getString(res.getColumnIndex("filename"));
                int immobilizerId = res.getInt(res.getColumnIndex("immobilizer_id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                int cid = res.getInt(res.getColumnIndex("car_id"));
                int points = res.getInt(res.getColumnIndex("points"));
                String mdbFile = res.getString(res.getColumnIndex("mdb_file"));

                list.add(new Immos(id, immobilizerId, cid, points, sync, name, filename, mdbFile));
                res.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Loads an immobilizer's procedure steps with localised message and button text. It turns the
     * comma-separated actions text into bytes and records in preferences whether speech must use
     * English.
     */
    public ArrayList<Step> getAllSteps(Context context, int immoId) {
        String language = "en";
        String languageInitial = Util.getPreferences(context, "my_language_key", language);
        ArrayList<Step> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM Steps WHERE immobilizer_id=" + immoId;
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int stepId = res.getInt(res.getColumnIndex("step_id"));
                String buttonsName;
                String displayMessage;
                // Any language other than "en" reads display_message_<lang> and
                // buttons_name_<lang>. An empty preference is treated as English.
                if (!languageInitial.equals(language) && !languageInitial.isEmpty()) {
                    displayMessage = res.getString(res.getColumnIndex("display_message_" + languageInitial));
                    buttonsName = res.getString(res.getColumnIndex("buttons_name_" + languageInitial));
                    if (displayMessage == null || displayMessage.isEmpty() || displayMessage.equals("null")) {
                        displayMessage = res.getString(res.getColumnIndex("display_message"));
                        // Only the first row sets the force_use_english_in_speech preference: true
                        // when its localised message was missing, false when it was present. Later
                        // rows never change it.
                        if (res.isFirst()) {
                            Util.savePreferences(context, "force_use_english_in_speech", true);
                        }
                    } else {
                        if (res.isFirst()) {
                            Util.savePreferences(context, "force_use_english_in_speech", false);
                        }
                    }
                    if (buttonsName == null || buttonsName.isEmpty() || buttonsName.equals("null")) {
                        buttonsName = res.getString(res.getColumnIndex("buttons_name"));
                    }
                } else {
                    displayMessage = res.getString(res.getColumnIndex("display_message"));
                    buttonsName = res.getString(res.getColumnIndex("buttons_name"));
                }
                String act = res.getString(res.getColumnIndex("actions"));
                int response = res.getInt(res.getColumnIndex("response"));
                String image = res.getString(res.getColumnIndex("image"));

                // A null actions column leaves the byte array null rather than empty.
                byte[] actions = null;
                if (act != null) {
                    // Each comma-separated entry goes through Byte.decode, which accepts decimal,
                    // 0x or # hex and leading-0 octal in the range -128 to 127. "0x10,,5" gives
                    // {16, 0, 5}, with the empty entry left at 0. "0xFF" (255) throws
                    // NumberFormatException, which ends the loop and returns only the earlier
                    // steps.
                    String[] actionsBytes = act.split(",");
                    actions = new byte[actionsBytes.length];
                    for (int i = 0; i < actions.length; i++) {
                        if (!actionsBytes[i].equals("")) {
                            actions[i] = Byte.decode(actionsBytes[i]);
                        }
                    }
                }

                // Stored text marks line breaks with a literal backslash followed by n, and
                // replace turns each one into a real newline. A null display message throws here
                // and ends the loop.
                Step step = new Step(stepId, displayMessage.replace("\\n", "\n"), buttonsName, actions, response, image);
                list.add(step);
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns usage logs still at sync 0. The constructor's seventh slot gets the constant 0
     * instead of a column value, and qr_code is set afterwards through setQrCode.
     */
    public ArrayList<UsageLog> getAllUsageLogs() {
        ArrayList<UsageLog> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM usage_logs WHERE sync=0";
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String vin = res.getString(res.getColumnIndex("vin"));
                int carId = res.getInt(res.getColumnIndex("car_id"));
                int immoId = res.getInt(res.getColumnIndex("immo_id"));
                String date = res.getString(res.getColumnIndex("created_date"));
                int useTimes = res.getInt(res.getColumnIndex("use_times"));
                String typeId = res.getString(res.getColumnIndex("type_id"));
                String procedureStart = res.getString(res.getColumnIndex("procedure_start"));
                int keysToProgram = res.getInt(res.getColumnIndex("keys_to_programm"));
                int success = res.getInt(res.getColumnIndex("success"));
                int paid = res.getInt(res.getColumnIndex("paid"));
                int rate = res.getInt(res.getColumnIndex("rate"));
                String rateComment = res.getString(res.getColumnIndex("rate_comment"));
                String chipCode = res.getString(res.getColumnIndex("chip_code"));
                String qrCode = res.getString(res.getColumnIndex("qr_code"));

                UsageLog usageLog = new UsageLog(id, vin, carId, immoId, date, useTimes, 0, typeId, procedureStart, keysToProgram, success, paid, rate, rateComment, chipCode);
                usageLog.setQrCode(qrCode);

                list.add(usageLog);
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns daily offers still at sync 0. start_time and end_time are read with getInt and
     * widened to long.
     */
    public ArrayList<DailyOffer> getAllDailyOffers() {
        ArrayList<DailyOffer> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM unlimited_daily WHERE sync=0";
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String serialNumber = res.getString(res.getColumnIndex("serial_no"));
                long startTime = res.getInt(res.getColumnIndex("start_time"));
                long endTime = res.getInt(res.getColumnIndex("end_time"));

                DailyOffer dailyOffer = new DailyOffer();
                dailyOffer.setId(id + "");
                dailyOffer.setSerialNumber(serialNumber);
                dailyOffer.setStartTime(startTime);
                dailyOffer.setEndTime(endTime);

                list.add(dailyOffer);
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads rows from manual whose type is 2, as pairs of title and video URL.
     */
    public ArrayList<YoutubeData> getYoutubeData() {
        ArrayList<YoutubeData> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM manual WHERE type=2";
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String name = res.getString(res.getColumnIndex("title"));
                String videoUrl = res.getString(res.getColumnIndex("video_url"));
                list.add(new YoutubeData(name, videoUrl));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns three strings. Index 0 is the sum of use_times over unsynced usage logs, as text.
     * Indexes 1 and 2 are the first and last name from the last smartbox_data row.
     */
    public String[] getBottomBarData() {
        String[] bottomBarData = new String[3];

        int noOfProgramming = 0;
        String firstName = "";
        String lastName = "";
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT SUM (use_times) FROM usage_logs WHERE sync = 0;";

        Cursor res = db.rawQuery(sql, null);

        // SUM always returns one row, so moveToFirst succeeds even when no logs match. A sum over
        // no rows is NULL, which the cursor reads as 0, so index 0 becomes "0".
        if (res.moveToFirst()) {
            noOfProgramming = res.getInt(0);
        }
        sql = "SELECT * FROM smartbox_data;";
        // The second query reuses res. Both names stay empty strings when smartbox_data has no
        // rows.
        res = db.rawQuery(sql, null);
        res.moveToFirst();
        try {
            while (!res.isAfterLast()) {

                firstName = res.getString(res.getColumnIndex("first_name"));
                lastName = res.getString(res.getColumnIndex("last_name"));

                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bottomBarData[0] = noOfProgramming + "";
        bottomBarData[1] = firstName;
        bottomBarData[2] = lastName;

        return bottomBarData;
    }

    /**
     * Totals use_times for one car and one procedure start. ps is spliced unquoted, so it is
     * expected as numeric text. A null ps produces "procedure_start = null", which matches no row,
     * so the result is 0.
     */
    public int getUsesTimes(int carId, String ps) {
        int usesTimes = 0;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT SUM(use_times) FROM usage_logs where car_id=" + carId + " AND procedure_start = " + ps + " ;";
        Cursor res = db.rawQuery(sql, null);
        try {
            if (res.moveToFirst()) {
                usesTimes = res.getInt(0);
            } else {
                usesTimes = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usesTimes;
    }

    /**
     * Returns the pincode of the last smartbox_data row, or null when the table is empty.
     */
    public String getPinCode(Context context) {

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT pincode FROM smartbox_data;";
        String pincode = null;
        try {
            Cursor res = db.rawQuery(sql, null);
            if (res != null) {
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    pincode = res.getString(res.getColumnIndex("pincode"));
                    res.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pincode;
    }

    /**
     * There is no WHERE clause, so every smartbox_data row gets the new pincode. A null argument
     * is stored as the text "null".
     */
    public void updatePinCode(String pincode) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql = "UPDATE smartbox_data SET pincode = ?;";
            db.execSQL(sql, new Object[]{String.valueOf(pincode)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a notification if its id is new, then overwrites all five text columns for that id.
     * Calling it again with the same id refreshes the texts and keeps the seen flag.
     */
    public void insertNotification(Notification notification) {

        // A notifications table with exactly 4 columns is taken as lacking the language columns,
        // and addLanguageColumnsInNotifications adds eight. Any other column count skips the
        // migration.
        if (! checkIfLanguageColumnsExistForTable("notifications", 4) ) {
            addLanguageColumnsInNotifications();
        }

        SQLiteDatabase db = getWritableDatabase();
        try {

            int id = notification.getId();
            String note = notification.getMessage();
            String notePt = notification.getMessagePt();
            String noteEs = notification.getMessageEs();
            String noteFr = notification.getMessageFr();
            String noteEm = notification.getMessageEm();
            String date = notification.getDate();
            String idValue = String.valueOf(id);
            // INSERT ... SELECT ... WHERE NOT EXISTS inserts nothing when a row with this id
            // already exists, instead of failing on the duplicate. New rows start with seen 0.
            String sql = "INSERT INTO notifications (id,note,note_pt,note_es,note_fr,note_em,created_date,seen)" +
                    " SELECT ?, ?, ?, ?, ?, ?, ?,0 WHERE NOT EXISTS (SELECT * FROM notifications WHERE id=?)";
            String sqlUpdate = "UPDATE notifications SET note = ? WHERE  id=? ;";
            String sqlUpdatePt = "UPDATE notifications SET note_pt = ? WHERE  id=? ;";
            String sqlUpdateEs = "UPDATE notifications SET note_es = ? WHERE  id=? ;";
            String sqlUpdateFr = "UPDATE notifications SET note_fr = ? WHERE  id=? ;";
            String sqlUpdateEm = "UPDATE notifications SET note_em = ? WHERE  id=? ;";
            String sqlArray[] = {sqlUpdate, sqlUpdatePt, sqlUpdateEs, sqlUpdateFr, sqlUpdateEm};
            // String.valueOf stores a missing translation as the text "null", the same marker the
            // language fallbacks in this class check for.
            String valueArray[] = {String.valueOf(note), String.valueOf(notePt), String.valueOf(noteEs),
                    String.valueOf(noteFr), String.valueOf(noteEm)};
            db.execSQL(sql, new Object[]{idValue, valueArray[0], valueArray[1], valueArray[2], valueArray[3],
                    valueArray[4], String.valueOf(date), idValue});
            // The five updates pair by index: sqlArray[i] writes valueArray[i]. For example, index
            // 2 puts noteEs into note_es.
            for (int i = 0; i < sqlArray.length; i++) {
                db.execSQL(sqlArray[i], new Object[]{valueArray[i], idValue});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets seen to '1' for one notification. getUnseenNotifications looks only for seen = '0'.
     */
    public void updateNotification(int id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql = "UPDATE notifications SET seen = '1' WHERE id=" + id + ";";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the rating to every usage_logs row with this procedure_start. There is no try block,
     * so a database error reaches the caller.
     */
    public void submitRate(int rate, String rateComment, String procedureStart) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rate", rate);
        values.put("rate_comment", rateComment);
        db.update("usage_logs", values, "procedure_start=?", new String[]{String.valueOf(procedureStart)});
    }

    /**
     * Returns the newest successful usage log by id, with make, model, year and rating joined in,
     * or null when there is none. The LEFT JOINs keep the log when its car, model, make or type is
     * missing and leave those names null.
     */
    public UsageLog getLastUsageLog() {
        SQLiteDatabase db = getReadableDatabase();

        UsageLog usageLog = null;
        String sql = "SELECT vin, make.name as make_name, model.name as model_name, cars.year as year, types.type_desc as type," +
                " created_date, usage_logs.procedure_start, usage_logs.rate, usage_logs.rate_comment FROM usage_logs" +
                "\nLEFT JOIN cars ON cars.id = usage_logs.car_id" +
                "\nLEFT JOIN model ON model.id = cars.model_id" +
                "\nLEFT JOIN make ON make.id = model.make_id" +
                "\nLEFT JOIN types ON usage_logs.type_id = types.id" +
                " \nWHERE SUCCESS=1\nORDER BY usage_logs.id DESC\nLIMIT 1";
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String make = res.getString(res.getColumnIndex("make_name"));
                String model = res.getString(res.getColumnIndex("model_name"));
                String year = res.getString(res.getColumnIndex("year"));
                String procedureStart = res.getString(res.getColumnIndex("procedure_start"));
                int rate = res.getInt(res.getColumnIndex("rate"));
                String rateComment = res.getString(res.getColumnIndex("rate_comment"));

                usageLog = new UsageLog(make, model, year, procedureStart, rate, rateComment);
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usageLog;
    }

    /**
     * Returns all notifications, newest id first, with every language column and the seen flag
     * read as text.
     */
    public ArrayList<Notification> getNotifications() {
        ArrayList<Notification> notifications = new ArrayList<>();
        String sql = "SELECT * FROM notifications ORDER BY id DESC;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String note = res.getString(res.getColumnIndex("note"));
                String date = res.getString(res.getColumnIndex("created_date"));
                String seen = res.getString(res.getColumnIndex("seen"));
                String notePt = res.getString(res.getColumnIndex("note_pt"));
                String noteEs = res.getString(res.getColumnIndex("note_es"));
                String noteFr = res.getString(res.getColumnIndex("note_fr"));
                String noteEm = res.getString(res.getColumnIndex("note_em"));


                notifications.add(new Notification(id, note, date, seen, notePt, noteEs, noteFr, noteEm));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifications;
    }

    /**
     * Returns true as soon as one row has seen '0', without walking the rest of the cursor.
     */
    public boolean getUnseenNotifications() {
        String sql = "SELECT * FROM notifications where seen = '0';";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            if (!res.isAfterLast()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lists successful logs with use_times exactly 1, newest first, and turns each date into
     * dd-MM-yyyy through getDate.
     */
    public ArrayList<UsageLog> getUsageLogToDisplay() {
        ArrayList<UsageLog> list = new ArrayList<>();
        String sql = "SELECT vin, make.name as make_name, model.name as model_name, cars.year as year, " +
                "types.type_desc as type, created_date FROM usage_logs" +
                "\nLEFT JOIN cars ON cars.id = usage_logs.car_id" +
                "\nLEFT JOIN model ON model.id = cars.model_id" +
                "\nLEFT JOIN make ON make.id = model.make_id" +
                "\nLEFT JOIN types ON usage_logs.type_id = types.id" +
                " WHERE success=1 AND use_times=1 order by usage_logs.id desc";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String vin = res.getString(res.getColumnIndex("vin"));
                String date = res.getString(res.getColumnIndex("created_date"));
                String make = res.getString(res.getColumnIndex("make_name"));
                String model = res.getString(res.getColumnIndex("model_name"));
                String year = res.getString(res.getColumnIndex("year"));
                String type = res.getString(res.getColumnIndex("type"));
                // Long.parseLong needs created_date to be integer text. A null or non-numeric
                // value throws, and the catch ends the list at the rows built so far.
                list.add(new UsageLog(vin, getDate(Long.parseLong(date)), make, model, year, "", type, "", ""));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Formats a timestamp in seconds as a local calendar date: it shifts the instant by the
     * default zone's offset and then prints it in UTC. For 86400 in a zone at +2 hours, the
     * shifted time is 02:00 UTC on 2 January 1970, printed "02-01-1970". At -5 hours it is 19:00
     * on 1 January, printed "01-01-1970".
     */
    private String getDate(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            // Multiplying by 1000 turns seconds into the milliseconds that Calendar expects.
            calendar.setTimeInMillis(timestamp * 1000);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date currenTimeZone = calendar.getTime();
            return sdf.format(currenTimeZone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Deletes every row but keeps the table. table is spliced into the SQL, so it must be a bare
     * table name; a missing table is swallowed by the catch.
     */
    public void clearTable(String table) {
        String sql = "DELETE FROM " + table;
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns procedure_start from the car's newest usage log by id, as text, or null when the car
     * has no logs.
     */
    public String getProcedureStarted(int carSelectedId) {
        String sql = "SELECT procedure_start FROM usage_logs WHERE car_id='" + carSelectedId + "' ORDER BY id DESC LIMIT 1";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        String ps = null;
        try {
            if (res.getCount() != 0) {
                res.moveToFirst();
                ps = res.getString(res.getColumnIndex("procedure_start"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ps;
    }

    /**
     * Sets procedure_start on every usage log of the car to three hours before the given value.
     * 3*60*60 is 10800, so 50000 becomes 39200; that is three hours only when procedureStarted is
     * in seconds. There is no try block, so errors reach the caller.
     */
    public void updateProcedureStarted(int carSelectionId, long procedureStarted) {
        long threeHours = 3 * 60 * 60;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "UPDATE usage_logs SET procedure_start = '" + (procedureStarted - threeHours) + "' WHERE car_id=" + carSelectionId + ";";
        db.execSQL(sql);
    }

    /**
     * Returns at most one note and image pair for the car. moveToNext on a fresh cursor lands on
     * the first row, and an unknown id returns an empty list.
     */
    public ArrayList<CarNoteImage> getData(int carSelectedId, Context context) {

        String languageInitial = Util.getPreferences(context, "my_language_key", "en");
        String notes;
        String sql = "SELECT * FROM cars WHERE id = " + carSelectedId + " ; ";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        ArrayList<CarNoteImage> notesImages = new ArrayList<>();
        try {
            if (res.moveToNext()) {
                if (!languageInitial.equals("en") && !languageInitial.isEmpty()) {
                    // notes_<lang> is used unless it is null, empty or "null". A null base notes
                    // value then throws at the replace below, and the list stays empty.
                    notes = res.getString(res.getColumnIndex("notes_" + languageInitial));
                    if (notes == null || notes.isEmpty() || notes.equals("null")) {
                        notes = res.getString(res.getColumnIndex("notes"));
                    }
                } else {
                    notes = res.getString(res.getColumnIndex("notes"));
                }
                String image = res.getString(res.getColumnIndex("image"));
                // The Java literal "\\\\n" is two backslashes and an n, so only that
                // three-character sequence in the stored text becomes a newline. A single
                // backslash followed by n is left as it is.
                notesImages.add(new CarNoteImage(notes.replace("\\\\n", "\n"), image));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notesImages;
    }

    /**
     * Returns updated_date from the last smartbox_data row, or null when there is none.
     */
    public String getLastUpdateFromDB(Context context) {

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT updated_date FROM smartbox_data;";
        String lastUpdatedDate = null;
        try {
            Cursor res = db.rawQuery(sql, null);
            if (res != null) {
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    lastUpdatedDate = res.getString(res.getColumnIndex("updated_date"));
                    res.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastUpdatedDate;
    }

    /**
     * Updates every smartbox_data row. The value is bound as given, so null is stored as SQL NULL
     * here rather than the text "null".
     */
    public void saveLastUpdateDateToDB(String lastUpdated) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "UPDATE smartbox_data SET updated_date = ?;";
        try {
            db.execSQL(sql, new Object[]{lastUpdated});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates user_activity only if it does not exist, so repeated calls change nothing. Each row
     * holds an option number, an IP address as text and a creation time.
     */
    public void createUserActivityTable() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "CREATE TABLE IF NOT EXISTS `user_activity` (" +
                "`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                "`option` INTEGER, " +
                "`ip_address` TEXT, " +
                "`created_date` INTEGER);";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one offer period. start_time is bound as text and end_time as a number; sync,
     * expired and count take the defaults from createTableUnlimitedDaily.
     */
    public void saveDailyOfferDateToDB(String serialNo, long startTime, long endTime) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "INSERT INTO unlimited_daily (serial_no, start_time, end_time) VALUES (?, ?, ?);";
        try {
            db.execSQL(sql, new Object[]{serialNo, String.valueOf(startTime), endTime});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the newest offer by id. When the table is empty it returns an offer with start and
     * end time 0, so callers always get an object.
     */
    public DailyOffer getDailyOfferDate() {
        DailyOffer dailyOffer = new DailyOffer();
        dailyOffer.setStartTime(0);
        dailyOffer.setEndTime(0);
        String sql = "SELECT * FROM unlimited_daily ORDER BY id DESC LIMIT 1;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String id = res.getString(res.getColumnIndex("id"));
                String serialNumber = res.getString(res.getColumnIndex("serial_no"));
                long startTime = res.getLong(res.getColumnIndex("start_time"));
                long endTime = res.getLong(res.getColumnIndex("end_time"));
                int sync = res.getInt(res.getColumnIndex("sync"));

                dailyOffer.setId(id);
                dailyOffer.setSerialNumber(serialNumber);
                dailyOffer.setStartTime(startTime);
                dailyOffer.setEndTime(endTime);
                dailyOffer.setSync(sync);

                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dailyOffer;
    }

    /**
     * True if any row in tableName has option equal to value. tableName is spliced in, so it must
     * name a table with an option column, such as user_activity.
     */
    public boolean valueExistsInTable(int value, String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + tableName + " WHERE option = " + value + ";";
        boolean exists = false;
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                exists = true;
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Adds a user_activity row without checking for an existing one with the same option.
     * updateIpAddressToDB changes rows whose option already exists, and valueExistsInTable reports
     * whether such a row exists.
     */
    public void saveIpAddressToDB(int option, String ipAddress, long createdDate) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "INSERT INTO user_activity (option, ip_address, created_date) VALUES (?, ?, ?);";
        try {
            db.execSQL(sql, new Object[]{option, String.valueOf(ipAddress), createdDate});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only rows whose option matches, so when there is none nothing is written.
     */
    public void updateIpAddressToDB(int option, String ipAddress, long createdDate) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "UPDATE user_activity SET ip_address = ?, created_date = ? WHERE option = ?;";
        try {
            db.execSQL(sql, new Object[]{String.valueOf(ipAddress), createdDate, option});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the option and creation time of every user_activity row; the IP address column is
     * not read.
     */
    public ArrayList<UserActivity> getAllUserActivity() {
        ArrayList<UserActivity> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM user_activity";
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int option = res.getInt(res.getColumnIndex("option"));
                long created_date = res.getLong(res.getColumnIndex("created_date"));
                list.add(new UserActivity(option, created_date));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public boolean checkIfImageColumnExistsInSteps() {

        SQLiteDatabase db = getReadableDatabase();
        String sqlPragma = "PRAGMA table_info(steps) ;";
        Cursor res = db.rawQuery(sqlPragma, null);
        if (res.getCount() != 10) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the image column to steps and closes the shared handle; the next get...Database call
     * opens it again. If the column already exists, ALTER TABLE throws and the exception reaches
     * the caller.
     */
    public void addImageColumnToSteps() {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String sqlAlter =
                "ALTER TABLE steps ADD COLUMN image 'TEXT' ;";
        dbWrite.execSQL(sqlAlter);
        dbWrite.close();
    }

    /**
     * General form of the column-count check: true when tableName's column count differs from
     * noOfColumns, false when it matches. A missing table counts 0 columns. insertNotification
     * treats an exact match as the signal to add language columns.
     */
    public boolean checkIfLanguageColumnsExistForTable(String tableName, int noOfColumns) {

        SQLiteDatabase db = getReadableDatabase();
        String sqlPragma = "PRAGMA table_info(" + tableName + ") ;";
        Cursor res = db.rawQuery(sqlPragma, null);
        if (res.getCount() != noOfColumns) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds four language variants of error_message. The ALTERs run in order with no catch. If one
     * column already exists, the exception stops the loop, so the later ALTERs and the close() do
     * not run.
     */
    public void addLanguageColumnsInErrorCode() {

        SQLiteDatabase dbWrite = getWritableDatabase();

        String sqlAlter1 =
                "ALTER TABLE error_code ADD COLUMN error_message_pt TEXT; ";
        String sqlAlter2 =
                "ALTER TABLE error_code ADD COLUMN error_message_es TEXT; ";
        String sqlAlter3 =
                "ALTER TABLE error_code ADD COLUMN error_message_fr TEXT; ";
        String sqlAlter4 =
                "ALTER TABLE error_code ADD COLUMN error_message_em TEXT; ";

        String queries[] = {sqlAlter1, sqlAlter2, sqlAlter3, sqlAlter4};
        for (String query : queries) {
            dbWrite.execSQL(query);
        }

        dbWrite.close();

    }

    /**
     * Adds notes_pt, notes_es, notes_fr and notes_em to cars, the columns that getData reads as
     * notes_<lang>. An existing column makes it throw, like the other adders.
     */
    public void addLanguageColumnsInCars() {

        SQLiteDatabase dbWrite = getWritableDatabase();

        String sqlAlter1 =
                "ALTER TABLE cars ADD COLUMN notes_pt TEXT ;";
        String sqlAlter2 =
                "ALTER TABLE cars ADD COLUMN notes_es TEXT ;";
        String sqlAlter3 =
                "ALTER TABLE cars ADD COLUMN notes_fr TEXT ;";
        String sqlAlter4 =
                "ALTER TABLE cars ADD COLUMN notes_em TEXT ;";

        String queries[] = {sqlAlter1, sqlAlter2, sqlAlter3, sqlAlter4};
        for (String query : queries) {
            dbWrite.execSQL(query);
        }

        dbWrite.close();

    }

    /**
     * Adds a title column and a note column for each of pt, es, fr and em, eight in all, taking a
     * 4-column notifications table to 12 columns. insertNotification calls this only when the
     * count is exactly 4.
     */
    public void addLanguageColumnsInNotifications() {

        SQLiteDatabase dbWrite = getWritableDatabase();

        String sqlAlter1 =
                "ALTER TABLE notifications ADD COLUMN title_pt TEXT ;";
        String sqlAlter2 =
                "ALTER TABLE notifications ADD COLUMN note_pt TEXT ;";
        String sqlAlter3 =
                "ALTER TABLE notifications ADD COLUMN title_es TEXT ;";
        String sqlAlter4 =
                "ALTER TABLE notifications ADD COLUMN note_es TEXT ;";
        String sqlAlter5 =
                "ALTER TABLE notifications ADD COLUMN title_fr TEXT ;";
        String sqlAlter6 =
                "ALTER TABLE notifications ADD COLUMN note_fr TEXT ;";
        String sqlAlter7 =
                "ALTER TABLE notifications ADD COLUMN title_em TEXT ;";
        String sqlAlter8 =
                "ALTER TABLE notifications ADD COLUMN note_em TEXT ;";

        String queries[] = {sqlAlter1, sqlAlter2, sqlAlter3, sqlAlter4, sqlAlter5, sqlAlter6,
                sqlAlter7, sqlAlter8};

        for (String query : queries) {
            dbWrite.execSQL(query);
        }

        dbWrite.close();

    }

    /**
     * Adds the description_<lang> columns that getDescriptionFromProgrammingInstruction reads.
     */
    public void addLanguageColumnsInProgrammingInstructions() {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String sqlAlter1 =
                "ALTER TABLE programming_instruction ADD COLUMN description_pt TEXT ;";
        String sqlAlter2 =
                "ALTER TABLE programming_instruction ADD COLUMN description_es TEXT ;";
        String sqlAlter3 =
                "ALTER TABLE programming_instruction ADD COLUMN description_fr TEXT ;";
        String sqlAlter4 =
                "ALTER TABLE programming_instruction ADD COLUMN description_em TEXT ;";

        String queries[] = {sqlAlter1, sqlAlter2, sqlAlter3, sqlAlter4};

        for (String query : queries) {
            dbWrite.execSQL(query);
        }

        dbWrite.close();
    }

    /**
     * Adds the type_desc_<lang> columns that getTypeButtons reads. Like the other adders, it
     * throws on a column that already exists.
     */
    public void addLanguageColumnsInTypes() {

        SQLiteDatabase dbWrite = getWritableDatabase();

        String sqlAlter1 =
                "ALTER TABLE types ADD COLUMN type_desc_pt TEXT ;";
        String sqlAlter2 =
                "ALTER TABLE types ADD COLUMN type_desc_es TEXT ;";
        String sqlAlter3 =
                "ALTER TABLE types ADD COLUMN type_desc_fr TEXT ;";
        String sqlAlter4 =
                "ALTER TABLE types ADD COLUMN type_desc_em TEXT ;";

        String queries[] = {sqlAlter1, sqlAlter2, sqlAlter3, sqlAlter4};
        for (String query : queries) {
            dbWrite.execSQL(query);
        }

        dbWrite.close();

    }

    /**
     * Adds the display_message_<lang> and buttons_name_<lang> pairs that getAllSteps reads, eight
     * columns in the order pt, es, fr, em.
     */
    public void addLanguageColumnsInSteps() {

        SQLiteDatabase dbWrite = getWritableDatabase();

        String sqlAlter1 =
                "ALTER TABLE steps ADD COLUMN display_message_pt TEXT ;";
        String sqlAlter2 =
                "ALTER TABLE steps ADD COLUMN buttons_name_pt TEXT ;";
        String sqlAlter3 =
                "ALTER TABLE steps ADD COLUMN display_message_es TEXT ;";
        String sqlAlter4 =
                "ALTER TABLE steps ADD COLUMN buttons_name_es TEXT ;";
        String sqlAlter5 =
                "ALTER TABLE steps ADD COLUMN display_message_fr TEXT ;";
        String sqlAlter6 =
                "ALTER TABLE steps ADD COLUMN buttons_name_fr TEXT ;";
        String sqlAlter7 =
                "ALTER TABLE steps ADD COLUMN display_message_em TEXT ;";
        String sqlAlter8 =
                "ALTER TABLE steps ADD COLUMN buttons_name_em TEXT ;";

        String queries[] = {sqlAlter1, sqlAlter2, sqlAlter3, sqlAlter4, sqlAlter5, sqlAlter6, sqlAlter7, sqlAlter8};
        for (String query : queries) {
            dbWrite.execSQL(query);
        }

        dbWrite.close();
    }

    public int getNumberOfColumnsForTable(String table) {
        SQLiteDatabase db = getReadableDatabase();
        String sqlPragma = "PRAGMA table_info(" + table + ") ;";
        Cursor res = db.rawQuery(sqlPragma, null);
        int noOfColumns = res.getCount();
        res.close();
        return noOfColumns;
    }

    /**
     * Chooses description_<lang> for a non-English preference and falls back to description row by
     * row. If the car has several instruction rows, the last one's text is returned; with none,
     * the result is null.
     */
    public String getDescriptionFromProgrammingInstruction(Context context, int carSelectedId) {
        String descriptionColumn;
        String languageInitial = Util.getPreferences(context, "my_language_key", "en");
        if (!languageInitial.equals("en") && !languageInitial.isEmpty()) {
            descriptionColumn = "description_" + languageInitial;
        } else {
            descriptionColumn = "description";
        }
        String sql = "SELECT * FROM programming_instruction WHERE car_id=" + carSelectedId;
        String description = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                description = res.getString(res.getColumnIndex(descriptionColumn));
                if (description == null || description.isEmpty() || description.equals("null")) {
                    description = res.getString(res.getColumnIndex("description"));
                }
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return description;
    }

    /**
     * Creates pi_steps only if it does not exist, already including the image column and every
     * language column that steps gets through migrations. step_id autoincrements, while step_index
     * holds the position that getObpPiStepsWithImmoId reads back.
     */
    public void createTablePiSteps(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =
                "CREATE TABLE IF NOT EXISTS `pi_steps` ( " +
                        "`step_id`\t            INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "`step_index`\t        INTEGER NOT NULL, " +
                        "`display_message`\t    TEXT, " +
                        "`buttons_name`\t        TEXT, " +
                        "`actions`\t            TEXT, " +
                        "`immobilizer_id`\t    INTEGER NOT NULL, " +
                        "`response`\t            INTEGER NOT NULL DEFAULT 0, " +
                        "`timer`                 INTEGER NULL, " +
                        "`sync`\t                INTEGER NOT NULL DEFAULT 0, " +
                        "`updated`\t            INTEGER NOT NULL DEFAULT 0, " +
                        "`deleted`\t            INTEGER NOT NULL DEFAULT 0, " +
                        "`image`                 TEXT, " +
                        "\t`display_message_pt`\tTEXT, " +
                        " `buttons_name_pt`\t    TEXT, " +
                        " `display_message_es`\tTEXT, " +
                        " `buttons_name_es`\t    TEXT, " +
                        " `display_message_fr`\tTEXT, " +
                        " `buttons_name_fr`\t\tTEXT, " +
                        " `display_message_em`\tTEXT, " +
                        " `buttons_name_em`\t    TEXT " +
                        " );";
        dbWrite.execSQL(createQuery);
    }

    /**
     * Loads an immobilizer's pi_steps rows as instruction objects and splits actions and button
     * names on commas. It uses the same language fallback and first-row speech preference as
     * getAllSteps.
     */
    public ArrayList<ObpStepInstruction> getObpPiStepsWithImmoId(Context context, int immoId) {

        String languageInitial = Util.getPreferences(context, "my_language_key", "en");
        ArrayList<ObpStepInstruction> list = new ArrayList<>();
        String language = "en";
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM pi_steps WHERE immobilizer_id=" + immoId;
        Cursor res = db.rawQuery(sql, null);

        try {

            res.moveToFirst();
            while (!res.isAfterLast()) {
                int stepIndex = res.getInt(res.getColumnIndex("step_index"));
                String dm;
                String buttons_name;
                if (!languageInitial.equals(language) && !languageInitial.isEmpty()) {
                    dm = res.getString(res.getColumnIndex("display_message_" + languageInitial));
                    buttons_name = res.getString(res.getColumnIndex("buttons_name_" + languageInitial));
                    if (dm == null || dm.isEmpty() || dm.equals("null")) {
                        dm = res.getString(res.getColumnIndex("display_message"));
                        if (res.isFirst()) {
                            Util.savePreferences(context, "force_use_english_in_speech", true);
                        }
                    } else {
                        if (res.isFirst()) {
                            Util.savePreferences(context, "force_use_english_in_speech", false);
                        }
                    }
                    if (buttons_name == null || buttons_name.isEmpty() || buttons_name.equals("null")) {
                        buttons_name = res.getString(res.getColumnIndex("buttons_name"));
                    }

                } else {
                    dm = res.getString(res.getColumnIndex("display_message"));
                    buttons_name = res.getString(res.getColumnIndex("buttons_name"));
                }


                // timer is nullable, and getInt reads a null timer as 0.
                int timer = res.getInt(res.getColumnIndex("timer"));
                String act = res.getString(res.getColumnIndex("actions"));
                int response = res.getInt(res.getColumnIndex("response"));

                String[] actions = null;
                String[] buttons = null;
                // Both splits run only when actions is present. A null buttons_name at that point
                // throws and ends the list.
                if (act != null) {
                    actions = act.split(",");
                    buttons = buttons_name.split(",");
                }

                // Rows with a null actions column are left out entirely rather than added with
                // empty arrays.
                if (actions != null) {
                    ObpStepInstruction objObpStepInstruction = new ObpStepInstruction(stepIndex, dm, timer, actions, buttons, response);
                    list.add(objObpStepInstruction);
                }
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;

    }

    /**
     * Same count test on usage_logs: true when its column count differs from noOfColumns.
     */
    public boolean checkIfChipCodeColumnExistsInTableUsageLogs(int noOfColumns) {

        SQLiteDatabase db = getReadableDatabase();
        String sqlPragma = "PRAGMA table_info(usage_logs) ;";
        Cursor res = db.rawQuery(sqlPragma, null);
        if (res.getCount() != noOfColumns) {
            return true;
        }
        return false;
    }

    /**
     * Runs the same test as checkIfChipCodeColumnExistsInTableUsageLogs; only the noOfColumns the
     * caller passes tells the two apart.
     */
    public boolean checkIfQrCodeColumnsExistForTable(int noOfColumns) {
        SQLiteDatabase db = getReadableDatabase();
        String sqlPragma = "PRAGMA table_info(usage_logs) ;";
        Cursor res = db.rawQuery(sqlPragma, null);
        if (res.getCount() != noOfColumns) {
            return true;
        }
        return false;
    }

    /**
     * Count test on immobilizers: true when its column count differs from noOfColumns.
     */
    public boolean checkIfTypeColumnsExistForTable(int noOfColumns) {
        SQLiteDatabase db = getReadableDatabase();
        String sqlPragma = "PRAGMA table_info(immobilizers) ;";
        Cursor res = db.rawQuery(sqlPragma, null);
        if (res.getCount() != noOfColumns) {
            return true;
        }
        return false;
    }

    /**
     * Returns the position of the type column in immobilizers, or -1 when it is absent. The cursor
     * knows its columns even when there are no rows, so an empty table still gives a real answer.
     */
    public int checkIfTypeColumnExist() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM immobilizers;";

        Cursor res = db.rawQuery(sql, null);
        int index = res.getColumnIndex("type");
        return index;
    }

    /**
     * Returns the index of qr_code in usage_logs, or -1 until addQrCodeColumnInUsageLogs has run.
     */
    public int checkIfQrCodeColumnExist() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM usage_logs;";

        Cursor res = db.rawQuery(sql, null);
        int index = res.getColumnIndex("qr_code");
        return index;
    }

    /**
     * Returns the index of sync in code_scan, or -1 when the table has no such column.
     */
    public int checkIfSyncColumnInCodeScanExist() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM code_scan;";

        Cursor res = db.rawQuery(sql, null);
        int index = res.getColumnIndex("sync");
        return index;
    }

    /**
     * Adds chip_code to usage_logs and throws if the column already exists. The column-count check
     * above reports whether it is needed.
     */
    public void addChipCodeColumnInUsageLogs() {

        SQLiteDatabase dbWrite = getWritableDatabase();

        String sqlAlter1 =
                "ALTER TABLE usage_logs ADD COLUMN chip_code TEXT; ";

        dbWrite.execSQL(sqlAlter1);

    }

    /**
     * Adds qr_code, which updatePoints writes and getAllUsageLogs reads. A -1 from
     * checkIfQrCodeColumnExist means it is still missing.
     */
    public void addQrCodeColumnInUsageLogs() {
        SQLiteDatabase dbWrite = getWritableDatabase();

        String sqlAlter1 =
                "ALTER TABLE usage_logs ADD COLUMN qr_code TEXT; ";

        dbWrite.execSQL(sqlAlter1);
    }

    /**
     * Adds the nullable type column that getAllImmos filters with IN (1,3). Existing immobilizers
     * get NULL and so match neither value until it is set.
     */
    public void addTypeColumnInImmobilizers() {
        SQLiteDatabase dbWrite = getWritableDatabase();

        String sqlAlter1 =
                "ALTER TABLE immobilizers ADD COLUMN type INT NULL; ";

        dbWrite.execSQL(sqlAlter1);
    }

    /**
     * Creates chip_logs if it does not exist. sync, updated and deleted default to 0, which fills
     * the columns that insertCC and insertChipCodeToDb do not bind.
     */
    public void createTableChipLogs(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =

                " CREATE TABLE IF NOT EXISTS `chip_logs` ( " +
                        " `id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        " \t`serial_no`\tTEXT, " +
                        " \t`chip_code`\tTEXT, " +
                        " \t`chip_code_entered`\tTEXT, " +
                        " \t`status`\tINTEGER, " +
                        " \t`created_date`\tINTEGER, " +
                        " \t`sync` INTEGER NOT NULL DEFAULT 0 , " +
                        " \t`updated` INTEGER NOT NULL DEFAULT 0 , " +
                        " \t`deleted` INTEGER NOT NULL DEFAULT 0 " +
                        "  ); ";
        dbWrite.execSQL(createQuery);
    }

    /**
     * Creates chip_conversion if it does not exist. parent defaults to 0, and
     * getChipConversionOptionsByType lists only rows with parent 1.
     */
    public void createTableChipConversions(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =

                " CREATE TABLE IF NOT EXISTS `chip_conversion` ( " +
                        " `id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                        " \t`type`\tTEXT, " +
                        " \t`mode`\tTEXT, " +
                        " \t`action`\tTEXT, " +
                        " \t`name`\tTEXT, " +
                        " \t`desc`\tTEXT, " +
                        " \t`intro`\tTEXT, " +
                        " \t`success_message`\tTEXT, " +
                        " \t`parent` INTEGER NOT NULL DEFAULT 0, " +
                        " \t`sync` INTEGER NOT NULL DEFAULT 0 , " +
                        " \t`updated` INTEGER NOT NULL DEFAULT 0 , " +
                        " \t`deleted` INTEGER NOT NULL DEFAULT 0 " +
                        "  ); ";
        dbWrite.execSQL(createQuery);
    }

    /**
     * Creates chip_cars, which links a car to a chip conversion with a points value. The
     * conversion queries choose rows with points exactly 100 or below 99.
     */
    public void createTableChipCars(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =

                " CREATE TABLE IF NOT EXISTS `chip_cars` ( " +
                        " `id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                        " \t`car_id`\tINTEGER, " +
                        " \t`chip_id`\tINTEGER, " +
                        " \t`points`\tINTEGER, " +
                        " \t`sync` INTEGER NOT NULL DEFAULT 0 , " +
                        " \t`updated` INTEGER NOT NULL DEFAULT 0 , " +
                        " \t`deleted` INTEGER NOT NULL DEFAULT 0 " +
                        "  ); ";
        dbWrite.execSQL(createQuery);
    }

    /**
     * Creates chip_related, pairs of chip_id and related_id that getChipConversionByType follows.
     */
    public void createTableChipRelated(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =

                " CREATE TABLE IF NOT EXISTS `chip_related` ( " +
                        " `id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                        " \t`chip_id`\tINTEGER, " +
                        " \t`related_id`\tINTEGER, " +
                        " \t`sync` INTEGER NOT NULL DEFAULT 0 , " +
                        " \t`updated` INTEGER NOT NULL DEFAULT 0 , " +
                        " \t`deleted` INTEGER NOT NULL DEFAULT 0 " +
                        "  ); ";
        dbWrite.execSQL(createQuery);
    }

    /**
     * Creates unlimited_daily if it does not exist. expired and count default to 0, and
     * saveDailyOfferDateToDB does not write them.
     */
    public void createTableUnlimitedDaily(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =
                " CREATE TABLE IF NOT EXISTS `unlimited_daily` ( " +
                        " `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                        " \t`serial_no`\tTEXT NOT NULL, " +
                        " \t`start_time` INTEGER NOT NULL , " +
                        " \t`end_time` INTEGER NOT NULL , " +
                        " \t`sync` INTEGER NOT NULL DEFAULT 0," +
                        "       `expired` INTEGER NOT NULL DEFAULT 0," +
                        "      `count` INTEGER NOT NULL DEFAULT 0" +
                        "  ); ";
        dbWrite.execSQL(createQuery);
    }

    /**
     * Creates chip_created, which holds five text fields p1 to p5 for each chip conversion id.
     */
    public void createTableChipCreated(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =
                " CREATE TABLE IF NOT EXISTS `chip_created` ( " +
                        " `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                        " \t`p1`\tTEXT , " +
                        " \t`p2`\tTEXT , " +
                        " \t`p3`\tTEXT , " +
                        " \t`p4`\tTEXT , " +
                        " \t`p5`\tTEXT , " +
                        " \t`chip_conversion_id` INTEGER, " +
                        " \t`sync` INTEGER NOT NULL DEFAULT 0," +
                        "       `updated` INTEGER NOT NULL DEFAULT 0," +
                        "      `deleted` INTEGER NOT NULL DEFAULT 0" +
                        "  ); ";
        dbWrite.execSQL(createQuery);
    }

    /**
     * Returns the last chip_created row for the conversion id, or null when none exists. The id is
     * bound as a query parameter.
     */
    public ChipCreated getChipCreated(String id) {

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM chip_created WHERE chip_conversion_id = ?";
        ChipCreated chip = null;
        try {
            Cursor res = db.rawQuery(sql, new String[]{String.valueOf(id)});
            if (res != null) {
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    chip = new ChipCreated();
                    chip.setId(res.getInt(res.getColumnIndex("id")));
                    chip.setP1(res.getString(res.getColumnIndex("p1")));
                    chip.setP2(res.getString(res.getColumnIndex("p2")));
                    chip.setP3(res.getString(res.getColumnIndex("p3")));
                    chip.setP4(res.getString(res.getColumnIndex("p4")));
                    chip.setP5(res.getString(res.getColumnIndex("p5")));
                    res.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chip;
    }

    /**
     * Logs a chip code attempt with the first eight characters of the serial number. Unlike
     * insertScanCode there is no try block, so a serial shorter than eight characters, or a
     * database error, throws to the caller.
     */
    public void insertChipCodeToDb(Context context, String serialNumber, String decodedChipCode, String codeEntered, int status, long createdDate, int sync) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String query =
                "INSERT INTO chip_logs (serial_no,chip_code,chip_code_entered,status,created_date,sync) VALUES ( " +
                        "?, ?, ?, ?, ?, ?);";

        // All values are bound as text through String.valueOf. The sync argument lets the caller
        // store a row that is already marked as synced.
        dbWrite.execSQL(query, new Object[]{
                serialNumber.substring(0, 8),
                String.valueOf(decodedChipCode),
                String.valueOf(codeEntered),
                String.valueOf(status),
                String.valueOf(createdDate),
                String.valueOf(sync)});
    }

    /**
     * Returns chip logs still at sync 0, with every column read as text.
     */
    public ArrayList<ChipLog> getAllChipCodesUsed() {
        ArrayList<ChipLog> list = new ArrayList<>();
        String sql = "SELECT * FROM chip_logs WHERE sync = 0";

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String id = res.getString(res.getColumnIndex("id"));
                String serialNo = res.getString(res.getColumnIndex("serial_no"));
                String chipCode = res.getString(res.getColumnIndex("chip_code"));
                String chipCodeEntered = res.getString(res.getColumnIndex("chip_code_entered"));
                String status = res.getString(res.getColumnIndex("status"));
                String createdDate = res.getString(res.getColumnIndex("created_date"));
                String sync = res.getString(res.getColumnIndex("sync"));
                String updated = res.getString(res.getColumnIndex("updated"));
                String deleted = res.getString(res.getColumnIndex("deleted"));
                list.add(new ChipLog(id, serialNo, chipCode, chipCodeEntered, status, createdDate, sync, updated, deleted));
                res.moveToNext();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("DbHelper.getAllChipCodesUsed");
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns every chip log regardless of sync.
     */
    public ArrayList<ChipLog> getAllChipCodes() {
        ArrayList<ChipLog> list = new ArrayList<>();
        String sql = "SELECT * FROM chip_logs";

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String id = res.getString(res.getColumnIndex("id"));
                String serialNo = res.getString(res.getColumnIndex("serial_no"));
                String chipCode = res.getString(res.getColumnIndex("chip_code"));
                String chipCodeEntered = res.getString(res.getColumnIndex("chip_code_entered"));
                String status = res.getString(res.getColumnIndex("status"));
                String createdDate = res.getString(res.getColumnIndex("created_date"));
                String sync = res.getString(res.getColumnIndex("sync"));
                String updated = res.getString(res.getColumnIndex("updated"));
                String deleted = res.getString(res.getColumnIndex("deleted"));
                list.add(new ChipLog(id, serialNo, chipCode, chipCodeEntered, status, createdDate, sync, updated, deleted));
                res.moveToNext();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("DbHelper.getAllChipCodesUsed");
            e.printStackTrace();
        }

        return list;
    }


    /**
     * True when any chip_logs row has this decoded chip code, whatever its status.
     */
    public boolean checkIfChipCodeIsUsed(String chipCode) {
        boolean codeExists = false;
        String sql = "SELECT * FROM chip_logs WHERE chip_code = ?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, new String[]{String.valueOf(chipCode)});
        if (res.getCount() > 0) {
            codeExists = true;
        }
        return codeExists;
    }

    /**
     * Inserts a chip log from separate values. Only six are bound, so the row gets a new
     * autoincrement id and the default updated and deleted values, not the id, updated and deleted
     * passed in. There is no try block.
     */
    public void insertCC(String id, String serialNo, String chipCode, String chipCodeEntered, String status, String createdDate, String sync, String updated, String deleted) {

        SQLiteDatabase db = getWritableDatabase();
        String sql = "INSERT INTO chip_logs (serial_no,chip_code,chip_code_entered,status,created_date,sync) VALUES ( " +
                "?, ?, ?, ?, ?, ?);";
        db.execSQL(sql, new Object[]{
                String.valueOf(serialNo),
                String.valueOf(chipCode),
                String.valueOf(chipCodeEntered),
                String.valueOf(status),
                String.valueOf(createdDate),
                String.valueOf(sync)});

    }

    /**
     * Looks up the dashboard_codes rows for the code and reports whether the last one has a
     * non-zero make. No match leaves hasMake at 0 and returns false.
     */
    public boolean checkForMake(String dtcCode) {
        String sql = "SELECT * FROM dashboard_codes WHERE code = ? ";

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, new String[]{String.valueOf(dtcCode)});
        int hasMake = 0;
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String code = res.getString(res.getColumnIndex("code"));
                String codeMessage = res.getString(res.getColumnIndex("code_message"));
                hasMake = res.getInt(res.getColumnIndex("make"));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasMake != 0;

    }

    /**
     * Returns code_message for the code from the last matching row, or the empty string when there
     * is none. The make column plays no part here.
     */
    public String getDashboardCodes(String dtcCode) {

        String sql = "SELECT * FROM dashboard_codes WHERE code = ? ";

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, new String[]{String.valueOf(dtcCode)});
        String codeMessage = "";
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String code = res.getString(res.getColumnIndex("code"));
                codeMessage = res.getString(res.getColumnIndex("code_message"));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return codeMessage;

    }

    /**
     * dtcCodes is spliced into IN (...) and must already be quoted and comma-separated, e.g.
     * "'P0100','P0420'". A row matches if its make is 0 or makeId, so with makeId 5 both make-0
     * rows and make-5 rows for those codes come back.
     */
    public ArrayList<DTC> getDashboardCodesWithMakeId(String dtcCodes, int makeId) {

        String sql = "SELECT * FROM dashboard_codes WHERE `code` in (" + dtcCodes + ") and make in (0," + makeId + ")";
        ArrayList<DTC> dashboardCodes = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String code = res.getString(res.getColumnIndex("code"));
                String codeMessage = res.getString(res.getColumnIndex("code_message"));

                dashboardCodes.add(new DTC(code, codeMessage));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dashboardCodes;
    }

    /**
     * Returns the distinct make values for the given codes as strings, including "0" for rows with
     * make 0. codes uses the same quoted list format as getDashboardCodesWithMakeId.
     */
    public ArrayList<String> getMakesForDtcCodes(String codes) {
        String sql = "SELECT distinct make FROM dashboard_codes WHERE `code` in (" + codes + ")";

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        ArrayList<String> makesIds = new ArrayList<>();
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int make = res.getInt(res.getColumnIndex("make"));
                makesIds.add(make + "");
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return makesIds;

    }

    /**
     * Returns the immobilizers linked through immo_types to type_id 27, with their file names.
     * Each matching immo_types row yields one entry.
     */
    public ArrayList<Unlocking> getUnlocking() {
        ArrayList<Unlocking> unlockings = new ArrayList<>();
        String sql = "SELECT immobilizers.* FROM immobilizers JOIN immo_types ON immo_types.immo_id = immobilizers.id WHERE immo_types.type_id = 27";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String name = res.getString(res.getColumnIndex("name"));
                String filename = res.getString(res.getColumnIndex("filename"));
                String proFile = res.getString(res.getColumnIndex("pro_file"));
                unlockings.add(new Unlocking(id, name, filename, proFile));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unlockings;
    }

    /**
     * Creates dashboard_codes if it does not exist, with make defaulting to 0, the value the make
     * filters above accept for any make.
     */
    public void createTableDashboardCodes(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =
                "CREATE TABLE IF NOT EXISTS `dashboard_codes` ( " +
                        "`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "`code` TEXT, " +
                        "`make` INTEGER NOT NULL DEFAULT 0," +
                        "`code_message` TEXT, " +
                        "`code_pt` TEXT, " +
                        "`code_es` TEXT, " +
                        "`code_fr` TEXT, " +
                        "`code_em` TEXT, " +
                        "`code_message_pt` TEXT, " +
                        "`code_message_es` TEXT, " +
                        "`code_message_fr` TEXT, " +
                        "`code_message_em` TEXT, " +
                        "`sync`\tINTEGER NOT NULL DEFAULT 0, " +
                        "`updated`\tINTEGER NOT NULL DEFAULT 0, " +
                        "`deleted`\tINTEGER NOT NULL DEFAULT 0 " +
                        "); ";

        dbWrite.execSQL(createQuery);
    }

    /**
     * Creates unlock_functions if it does not exist, keyed by an explicit id rather than an
     * autoincrement. Its immobilizer_id and column1 drive the unlocking queries below.
     */
    public void createTableUnlockFunctions(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =
                "CREATE TABLE IF NOT EXISTS `unlock_functions` ( " +
                        "`id` INTEGER NOT NULL, " +
                        "`name` TEXT, " +
                        "`long_name` TEXT, " +
                        "`code` TEXT, " +
                        "`immobilizer_id` INTEGER, " +
                        "`fcc` TEXT, " +
                        "`btn` TEXT, " +
                        "`freq` TEXT, " +
                        "`image` TEXT, " +
                        "`notes` TEXT, " +
                        "`column1` TEXT, " +
                        "`sync` INTEGER DEFAULT 0, " +
                        "`updated` INTEGER DEFAULT 0, " +
                        "`deleted` INTEGER DEFAULT 0, " +
                        " PRIMARY KEY(id) " +
                        "); ";

        dbWrite.execSQL(createQuery);
    }

    public void getUnlockFunctionsData() {
        String sql = "SELECT * FROM unlock_functions";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String name = res.getString(res.getColumnIndex("name"));
                String longName = res.getString(res.getColumnIndex("long_name"));
                String code = res.getString(res.getColumnIndex("code"));
                String immobilizerId = res.getString(res.getColumnIndex("immobilizer_id"));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getImmoFromImmos() {
        String sql = "select * from immobilizers;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                Log.e(TAG, "immoo id = " + id);


                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void getUnlockCarsData() {
        String sql = "SELECT * FROM unlock_cars";

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int carId = res.getInt(res.getColumnIndex("car_id"));
                String functionId = res.getString(res.getColumnIndex("function_id"));
                String points = res.getString(res.getColumnIndex("points"));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops unlock_functions together with its data. If the table is missing, the error is
     * swallowed; createTableUnlockFunctions can recreate it empty.
     */
    public void deleteUnlockFunctions() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql = "DROP TABLE unlock_functions;";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates unlock_cars, the link from a car to an unlock function that the unlocking make,
     * model and year queries join through.
     */
    public void createTableUnlockCars(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =
                "CREATE TABLE IF NOT EXISTS `unlock_cars` ( " +
                        "`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "`car_id` INTEGER, " +
                        "`function_id` INTEGER, " +
                        "`points` INTEGER, " +
                        "`sync` INTEGER DEFAULT 0, " +
                        "`updated` INTEGER DEFAULT 0, " +
                        "`deleted` INTEGER DEFAULT 0 " +
                        "); ";

        dbWrite.execSQL(createQuery);
    }

    /**
     * Creates code_scan with sync, updated and deleted defaulting to 0, so rows from
     * insertScanCode show up in getAllScanCodes until their sync changes.
     */
    public void createTableCodeScan(Context context) {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String createQuery =
                "CREATE TABLE IF NOT EXISTS `code_scan` ( " +
                        "`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "`qr_code` INTEGER NOT NULL, " +
                        "`serial_no` INTEGER NOT NULL, " +
                        "`created_date` INTEGER NOT NULL, " +
                        "`type` INTEGER, " +
                        "`sync` INTEGER NOT NULL DEFAULT 0, " +
                        "`updated` INTEGER NOT NULL DEFAULT 0, " +
                        "`deleted` INTEGER NOT NULL DEFAULT 0 " +
                        "); ";

        dbWrite.execSQL(createQuery);
    }

    /**
     * Renames code_scan to code_scan_1 and closes the shared handle. It throws if code_scan_1
     * already exists or code_scan is missing; checkIfScanCode1TableExists and
     * checkIfScanCodeTableExists can report both beforehand.
     */
    public void renameTableCodeScan() {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String renameQuery =
                "ALTER TABLE code_scan RENAME TO code_scan_1;";

        dbWrite.execSQL(renameQuery);
        dbWrite.close();
    }

    /**
     * Same rename for chip_conversion into chip_conversion_1, which also throws on a name clash or
     * a missing source table.
     */
    public void renameTableChipConversion() {
        SQLiteDatabase dbWrite = getWritableDatabase();
        String renameQuery =
                "ALTER TABLE chip_conversion RENAME TO chip_conversion_1;";

        dbWrite.execSQL(renameQuery);
        dbWrite.close();
    }

    /**
     * Lists makes that have unlocking entries, with the adapter type narrowing the join.
     * NEW_ADAPTER keeps unlock functions of immobilizer 576, OLD_ADAPTER those of 422, and
     * NO_ADAPTER make ids 28, 26, 27 and 17; any other value keeps the unfiltered query.
     */
    public ArrayList<Make> getMakeDataForUnlocking(Constant.AdapterType adapterType) {
        Log.d(TAG, "getMakeDataForUnlocking: " + adapterType);
        ArrayList<Make> makeList = new ArrayList<>();
        String sql = "SELECT DISTINCT make.* FROM make JOIN model ON model.make_id = make.id JOIN cars ON cars.model_id = model.id JOIN unlock_cars ON unlock_cars.car_id = cars.id ORDER BY make.name ASC";


        // Switching on a null adapterType throws NullPointerException before any query runs.
        switch (adapterType) {
            case NEW_ADAPTER:
                sql =
                        "SELECT DISTINCT make.* FROM make JOIN model ON model.make_id = make.id JOIN cars ON " +
                                "cars.model_id = model.id JOIN unlock_cars ON unlock_cars.car_id = cars.id join " +
                                "unlock_functions on unlock_functions.id = unlock_cars.function_id where unlock_functions.immobilizer_id = 576 ORDER BY make.name ASC";
                break;
            case OLD_ADAPTER:
                sql =
                        "SELECT DISTINCT make.* FROM make JOIN model ON model.make_id = make.id JOIN cars ON " +
                                "cars.model_id = model.id JOIN unlock_cars ON unlock_cars.car_id = cars.id join " +
                                "unlock_functions on unlock_functions.id = unlock_cars.function_id where unlock_functions.immobilizer_id = 422 ORDER BY make.name ASC";
                break;
            case NO_ADAPTER:
                sql =
                        "SELECT DISTINCT make.* FROM make JOIN model ON model.make_id = make.id JOIN cars ON " +
                                "cars.model_id = model.id JOIN unlock_cars ON unlock_cars.car_id = cars.id " +
                                "WHERE make.id in (28,26,27,17) ORDER BY make.name ASC";
                break;
            default:
                break;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String name = res.getString(res.getColumnIndex("name"));
                int id = res.getInt(res.getColumnIndex("id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                makeList.add(new Make(name, id, sync));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return makeList;
    }


    /**
     * Lists the models of a make that have unlocking entries. NEW_ADAPTER and OLD_ADAPTER add the
     * immobilizer filter; NO_ADAPTER keeps the unfiltered query, whereas in
     * getMakeDataForUnlocking it restricts the makes.
     */
    public ArrayList<Model> getModelDataForUnlocking(int id, Constant.AdapterType adapterType) {
        String sql = "SELECT distinct model.* FROM model JOIN cars ON cars.model_id = model.id JOIN unlock_cars ON unlock_cars.car_id = cars.id " +
                "WHERE model.make_id=" + id + " ORDER BY model.name asc";
        ArrayList<Model> list = new ArrayList<>();

        switch (adapterType) {
            case NEW_ADAPTER:
                sql =
                        "SELECT distinct model.* FROM model JOIN cars ON cars.model_id = model.id JOIN unlock_cars ON unlock_cars.car_id = cars.id " +
                                "join unlock_functions on unlock_functions.id = unlock_cars.function_id " +
                                "WHERE model.make_id=" + id + " and unlock_functions.immobilizer_id = 576 ORDER BY model.name asc";
                break;
            case OLD_ADAPTER:
                sql =
                        "SELECT distinct model.* FROM model JOIN cars ON cars.model_id = model.id JOIN unlock_cars ON unlock_cars.car_id = cars.id " +
                                "join unlock_functions on unlock_functions.id = unlock_cars.function_id " +
                                "WHERE model.make_id=" + id + " and unlock_functions.immobilizer_id = 422 ORDER BY model.name asc";
                break;
            case NO_ADAPTER:
                // do nothing
                break;
            default:
                // do nothing
                break;
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String name = res.getString(res.getColumnIndex("name"));
                int modelId = res.getInt(res.getColumnIndex("id"));
                int makeId = res.getInt(res.getColumnIndex("make_id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                list.add(new Model(modelId, name, makeId, sync));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Lists the cars of a model that have unlocking entries, newest year first. DISTINCT collapses
     * a car linked to several functions into one Year.
     */
    public ArrayList<Year> getYearDataForUnlocking(int id, Constant.AdapterType adapterType) {
        String sql = "SELECT DISTINCT cars.* FROM cars JOIN unlock_cars ON unlock_cars.car_id = cars.id WHERE model_id='" + id + "' ORDER by year desc";
        ArrayList<Year> list = new ArrayList<>();

        switch (adapterType) {
            case NEW_ADAPTER:
                sql =
                        "SELECT DISTINCT cars.* FROM cars JOIN unlock_cars ON unlock_cars.car_id = cars.id " +
                                "JOIN unlock_functions ON unlock_functions.id = unlock_cars.function_id " +
                                "WHERE model_id='" + id + "'AND unlock_functions.immobilizer_id = 576 ORDER by year desc";
                break;
            case OLD_ADAPTER:
                sql =
                        "SELECT DISTINCT cars.* FROM cars JOIN unlock_cars ON unlock_cars.car_id = cars.id " +
                                "JOIN unlock_functions ON unlock_functions.id = unlock_cars.function_id " +
                                "WHERE model_id='" + id + "'AND unlock_functions.immobilizer_id = 422 ORDER by year desc";
                break;
            case NO_ADAPTER:
                // do nothing
                break;
            default:
                // do nothing
                break;
        }
        // Logs the final SQL at error level, so the log shows which branch was chosen.
        Log.e(TAG, "getYearDataForUnlocking: sql = " + sql);
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String year = res.getString(res.getColumnIndex("year"));
                int carId = res.getInt(res.getColumnIndex("id"));
                int modelId = res.getInt(res.getColumnIndex("model_id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                int obp = res.getInt(res.getColumnIndex("obp"));
                list.add(new Year(carId, modelId, year, sync, obp));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Lists unlock functions whose column1 is 1, across all cars. With no DISTINCT, a function
     * yields one entry for each unlock_cars row and each immo_types row of its immobilizer.
     */
    public ArrayList<UnlockingFunction> getUnlockingFunctionsForOther() {
        ArrayList<UnlockingFunction> list = new ArrayList<>();


        // The joins are LEFT, but the WHERE on unlock_functions.column1 still drops unlock_cars
        // rows whose function is missing.
        String sql = "SELECT immobilizers.id, unlock_functions.name, unlock_functions.long_name, unlock_functions.code, immobilizers.filename, " +
                        "unlock_functions.btn, unlock_functions.freq, " +
                        "unlock_functions.notes, unlock_functions.image, " +
                        "unlock_functions.fcc, immo_types.type_id " +
                        "FROM unlock_cars " +
                        " LEFT JOIN unlock_functions on unlock_functions.id = unlock_cars.function_id" +
                        " LEFT JOIN immobilizers on immobilizers.id = unlock_functions.immobilizer_id" +
                        " LEFT JOIN immo_types on immo_types.immo_id = immobilizers.id" +
                        " WHERE unlock_functions.column1=1";

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String immoId = res.getString(res.getColumnIndex("id"));
                String name = res.getString(res.getColumnIndex("name"));
                String longName = res.getString(res.getColumnIndex("long_name"));
                String code = res.getString(res.getColumnIndex("code"));
                String filename = res.getString(res.getColumnIndex("filename"));
                String btn = res.getString(res.getColumnIndex("btn"));
                String freq = res.getString(res.getColumnIndex("freq"));
                String notes = res.getString(res.getColumnIndex("notes"));
                String image = res.getString(res.getColumnIndex("image"));
                String fcc = res.getString(res.getColumnIndex("fcc"));
                String typeId = res.getString(res.getColumnIndex("type_id"));
                list.add(new UnlockingFunction(immoId, typeId, name, longName, filename, code, btn, freq, notes, image, fcc));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Lists the unlock functions for one car; yearId is the car id from the year list and is
     * spliced unquoted. NEW_ADAPTER and OLD_ADAPTER keep only functions of immobilizer 576 or 422,
     * while NO_ADAPTER and other values keep all.
     */
    public ArrayList<UnlockingFunction> getUnlockingFunctions(String yearId, Constant.AdapterType adapterType) {
        ArrayList<UnlockingFunction> list = new ArrayList<>();

        String sql = "SELECT immobilizers.id, unlock_functions.name, unlock_functions.long_name, unlock_functions.code, immobilizers.filename, unlock_functions.btn, unlock_functions.freq, " +
                "unlock_functions.notes, unlock_functions.image, unlock_functions.fcc, immo_types.type_id " +
                "FROM unlock_cars " +
                " LEFT JOIN cars on cars.id = unlock_cars.car_id" +
                " LEFT JOIN unlock_functions on unlock_functions.id = unlock_cars.function_id" +
                " LEFT JOIN immobilizers on immobilizers.id = unlock_functions.immobilizer_id" +
                " LEFT JOIN immo_types on immo_types.immo_id = immobilizers.id " +
                "WHERE car_id = " + yearId;

        switch (adapterType) {
            case NEW_ADAPTER:
                sql =
                        "SELECT immobilizers.id, unlock_functions.name, unlock_functions.long_name, unlock_functions.code, immobilizers.filename, unlock_functions.btn, unlock_functions.freq, " +
                                "unlock_functions.notes, unlock_functions.image, unlock_functions.fcc, immo_types.type_id " +
                                "FROM unlock_cars " +
                                " LEFT JOIN cars on cars.id = unlock_cars.car_id" +
                                " LEFT JOIN unlock_functions on unlock_functions.id = unlock_cars.function_id" +
                                " LEFT JOIN immobilizers on immobilizers.id = unlock_functions.immobilizer_id" +
                                " LEFT JOIN immo_types on immo_types.immo_id = immobilizers.id " +
                                "WHERE car_id = " + yearId + " and unlock_functions.immobilizer_id = 576";
                break;
            case OLD_ADAPTER:
                sql =
                        "SELECT immobilizers.id, unlock_functions.name, unlock_functions.long_name, unlock_functions.code, immobilizers.filename, unlock_functions.btn, unlock_functions.freq, " +
                                "unlock_functions.notes, unlock_functions.image, unlock_functions.fcc, immo_types.type_id " +
                                "FROM unlock_cars " +
                                " LEFT JOIN cars on cars.id = unlock_cars.car_id" +
                                " LEFT JOIN unlock_functions on unlock_functions.id = unlock_cars.function_id" +
                                " LEFT JOIN immobilizers on immobilizers.id = unlock_functions.immobilizer_id" +
                                " LEFT JOIN immo_types on immo_types.immo_id = immobilizers.id " +
                                "WHERE car_id = " + yearId + " and unlock_functions.immobilizer_id = 422";
                break;
            case NO_ADAPTER:
                // do nothing
                break;
            default:
                // do nothing
                break;

        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                // The only id selected is immobilizers.id, which is null when the function's
                // immobilizer is missing.
                String immoId = res.getString(res.getColumnIndex("id"));
                String name = res.getString(res.getColumnIndex("name"));
                String longName = res.getString(res.getColumnIndex("long_name"));
                String code = res.getString(res.getColumnIndex("code"));
                String filename = res.getString(res.getColumnIndex("filename"));
                String btn = res.getString(res.getColumnIndex("btn"));
                String freq = res.getString(res.getColumnIndex("freq"));
                String notes = res.getString(res.getColumnIndex("notes"));
                String image = res.getString(res.getColumnIndex("image"));
                String fcc = res.getString(res.getColumnIndex("fcc"));
                String typeId = res.getString(res.getColumnIndex("type_id"));
                list.add(new UnlockingFunction(immoId, typeId, name, longName, filename, code, btn, freq, notes, image, fcc));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Lists makes that have at least one car in chip_cars, for the chip conversion flow.
     */
    public ArrayList<Make> getMakeDataForConversion() {
        ArrayList<Make> makeList = new ArrayList<>();
        String sql = "SELECT DISTINCT make.* FROM make JOIN model ON model.make_id = make.id " +
                "JOIN cars ON cars.model_id = model.id " +
                "JOIN chip_cars ON chip_cars.car_id = cars.id " +
                "ORDER BY make.name ASC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String name = res.getString(res.getColumnIndex("name"));
                int id = res.getInt(res.getColumnIndex("id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                makeList.add(new Make(name, id, sync));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return makeList;
    }

    /**
     * Lists the models of a make that have a car in chip_cars.
     */
    public ArrayList<Model> getModelDataConversion(int id) {

        ArrayList<Model> list = new ArrayList<>();
        String sql = "SELECT distinct model.* FROM model " +
                "JOIN cars ON cars.model_id = model.id " +
                "JOIN chip_cars ON chip_cars.car_id = cars.id " +
                "WHERE model.make_id= " + id + " ORDER BY model.name asc";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String name = res.getString(res.getColumnIndex("name"));
                int modelId = res.getInt(res.getColumnIndex("id"));
                int makeId = res.getInt(res.getColumnIndex("make_id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                list.add(new Model(modelId, name, makeId, sync));
                res.moveToNext();
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
        return list;

    }

    /**
     * Lists the cars of a model that appear in chip_cars, newest year first.
     */
    public ArrayList<Year> getYearDataForConversion(int id) {

        ArrayList<Year> list = new ArrayList<>();
        String sql = "SELECT DISTINCT cars.* FROM cars JOIN chip_cars ON chip_cars.car_id = cars.id WHERE model_id='" + id + "' ORDER by year desc";
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                String year = res.getString(res.getColumnIndex("year"));
                int carId = res.getInt(res.getColumnIndex("id"));
                int modelId = res.getInt(res.getColumnIndex("model_id"));
                int sync = res.getInt(res.getColumnIndex("sync"));
                int obp = res.getInt(res.getColumnIndex("obp"));
                list.add(new Year(carId, modelId, year, sync, obp));
                res.moveToNext();
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the conversions offered for a car at points exactly 100. Because of the LEFT JOIN, a
     * chip_cars row whose chip has no chip_conversion row yields a ChipConversion with id 0 and
     * null texts.
     */
    public ArrayList<ChipConversion> getChipConversionBtns(String yearId) {
        ArrayList<ChipConversion> list = new ArrayList<>();

        // Points of exactly 100 belong here and points below 99 belong to getChipRelated, so 99
        // and values above 100 match neither query.
        String sql = "SELECT chip_conversion.* FROM chip_cars " +
                "LEFT JOIN cars ON cars.id = chip_cars.car_id " +
                "LEFT JOIN chip_conversion  ON chip_conversion.id = chip_cars.chip_id " +
                "WHERE car_id =" + yearId + " AND points = 100";

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String type = res.getString(res.getColumnIndex("type"));
                String mode = res.getString(res.getColumnIndex("mode"));
                String action = res.getString(res.getColumnIndex("action"));
                String name = res.getString(res.getColumnIndex("name"));
                String desc = res.getString(res.getColumnIndex("desc"));
                String intro = res.getString(res.getColumnIndex("intro"));
                String successMessage = res.getString(res.getColumnIndex("success_message"));
                list.add(new ChipConversion(id, type, mode, action, name, desc, intro, successMessage));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns the conversions related to the given chip id through chip_related. typeId is spliced
     * unquoted.
     */
    public ArrayList<ChipConversion> getChipConversionByType(String typeId) {
        ArrayList<ChipConversion> list = new ArrayList<>();
        String sql = "SELECT chip_conversion.* FROM chip_related " +
                "JOIN chip_conversion ON chip_conversion.id = chip_related.related_id " +
                "WHERE chip_related.chip_id =" + typeId;

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String type = res.getString(res.getColumnIndex("type"));
                String mode = res.getString(res.getColumnIndex("mode"));
                String action = res.getString(res.getColumnIndex("action"));
                String name = res.getString(res.getColumnIndex("name"));
                String desc = res.getString(res.getColumnIndex("desc"));
                String intro = res.getString(res.getColumnIndex("intro"));
                String successMessage = res.getString(res.getColumnIndex("success_message"));
                list.add(new ChipConversion(id, type, mode, action, name, desc, intro, successMessage));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns the top-level conversion options, those with parent 1.
     */
    public ArrayList<ChipConversion> getChipConversionOptionsByType() {
        ArrayList<ChipConversion> list = new ArrayList<>();
        String sql = "SELECT chip_conversion.* FROM chip_conversion WHERE parent =1";

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String type = res.getString(res.getColumnIndex("type"));
                String mode = res.getString(res.getColumnIndex("mode"));
                String action = res.getString(res.getColumnIndex("action"));
                String name = res.getString(res.getColumnIndex("name"));
                String desc = res.getString(res.getColumnIndex("desc"));
                String intro = res.getString(res.getColumnIndex("intro"));
                String successMessage = res.getString(res.getColumnIndex("success_message"));
                list.add(new ChipConversion(id, type, mode, action, name, desc, intro, successMessage));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns the conversions for a car with points below 99, highest points first.
     */
    public ArrayList<ChipConversion> getChipRelated(String yearId) {
        ArrayList<ChipConversion> list = new ArrayList<>();

        String sql = "SELECT chip_conversion.* FROM chip_cars " +
                "LEFT JOIN cars ON cars.id = chip_cars.car_id " +
                "LEFT JOIN chip_conversion ON chip_conversion.id = chip_cars.chip_id " +
                "WHERE car_id  =" + yearId + " AND points < 99 ORDER BY points DESC;";

        SQLiteDatabase db = getReadableDatabase();
        Cursor res = db.rawQuery(sql, null);
        try {
            res.moveToFirst();
            while (!res.isAfterLast()) {
                int id = res.getInt(res.getColumnIndex("id"));
                String type = res.getString(res.getColumnIndex("type"));
                String mode = res.getString(res.getColumnIndex("mode"));
                String action = res.getString(res.getColumnIndex("action"));
                String name = res.getString(res.getColumnIndex("name"));
                String desc = res.getString(res.getColumnIndex("desc"));
                String intro = res.getString(res.getColumnIndex("intro"));
                String successMessage = res.getString(res.getColumnIndex("success_message"));
                list.add(new ChipConversion(id, type, mode, action, name, desc, intro, successMessage));
                res.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public void getImmoColumns() {
        SQLiteDatabase db = getReadableDatabase();

        String sqlPragma = "PRAGMA table_info(immobilizers) ;";
        Cursor res = db.rawQuery(sqlPragma, null);
        for (int i = 0; i < res.getColumnCount(); i++) {
        }


    }

}
