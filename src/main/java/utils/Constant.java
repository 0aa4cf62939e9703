package utils;

public class Constant {

    /** The web API's address when no other is set (RequestManager). */
    public static final String BASE_URL = "https://api.example/main/api/";

    /**
     * The tables the server fills, at registration and repair (emptied first, chip_logs excepted) and at
     * every update. product_distributors comes last: reaching it writes the pairing to the SmartBox.
     */
    public static final String[] TABLES = {
            "make", "model", "cars", "types", "immobilizers", "immo_types", "immos_cars", "steps",
            "programming_instruction", "error_code", "manual", "pi_steps", "chip_logs", "chip_conversion",
            "chip_cars", "chip_related", "chip_created", "dashboard_codes", "unlock_cars", "unlock_functions",
            "smartbox_products", "product_type", "product_distributors"
    };

    public enum DownloadType {
        VERSION, PRO, MDB, PDF, FIRMWARE
    }

    /** The adapter the SmartBox is plugged in with, which chooses the unlock functions offered. */
    public enum AdapterType {
        NEW_ADAPTER, OLD_ADAPTER, NO_ADAPTER
    }
}
