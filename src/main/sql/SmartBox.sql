-- The database that ships with the app: models.DbHelper (SQLiteAssetHelper, name "SmartBox", version 1)
-- copies assets/databases/SmartBox on first open. The build makes that file from this one:
-- tools/link-resources.sh runs this script with python3's sqlite3 module into
-- target/assets/databases/SmartBox whenever this file is newer, and hands target/assets to aapt (-A) and to
-- Robolectric (android_merged_assets).
--
-- The state is that of a tablet that is not registered yet: smartbox_data, usage_logs, notifications and
-- product_cart are empty; the vehicle and product tables arrive from the server at registration
-- (RequestManager.getTableData over Constant.TABLES, which empties each table first); error_code holds the
-- messages shown for the SmartBox's statuses before that.
--
-- Base shapes: the app brings some tables up to date itself. It counts a table's columns
-- (PRAGMA table_info) and runs ALTER TABLE ... ADD COLUMN when the count is exactly the one below, so these
-- tables ship with exactly that many columns, none of them a column that the ALTERs add:
--   usage_logs 15 (+ chip_code, + qr_code)       immobilizers 8 (+ type)
--   steps 10 (+ image, then + 8 language columns) error_code 8 (+ error_message_pt/_es/_fr/_em)
--   cars 11 (+ notes_pt/_es/_fr/_em)             types 6 (+ type_desc_pt/_es/_fr/_em)
--   notifications 4 (+ note_xx, title_xx)         programming_instruction 9 (+ description_pt/_es/_fr/_em)
-- LoginFragment adds the usage_logs and immobilizers columns; UpdatesFragment and RepairFragment the rest.
-- Tables filled by the server carry sync/updated/deleted, like those the app creates for the server
-- (chip_cars, pi_steps, ...). column1, column2, ... are columns that the app never names (as in
-- unlock_functions); they only make up the counts above.

CREATE TABLE make (
    id INTEGER PRIMARY KEY,
    name TEXT,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE model (
    id INTEGER PRIMARY KEY,
    name TEXT,
    make_id INTEGER,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

-- A model year. obp: on-board programming offered; active: listed.
CREATE TABLE cars (
    id INTEGER PRIMARY KEY,
    model_id INTEGER,
    year TEXT,
    active INTEGER DEFAULT 1,
    obp INTEGER DEFAULT 0,
    notes TEXT,
    image TEXT,
    column1 TEXT,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

-- filename: the SmartBox file of the immobilizer; mdb_file and pro_file: the files downloaded for it.
CREATE TABLE immobilizers (
    id INTEGER PRIMARY KEY,
    name TEXT,
    filename TEXT,
    mdb_file TEXT,
    pro_file TEXT,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

-- What an immobilizer procedure does (types.id; 27 = unlocking).
CREATE TABLE types (
    id INTEGER PRIMARY KEY,
    type_desc TEXT,
    column1 TEXT,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE immo_types (
    id INTEGER PRIMARY KEY,
    immo_id INTEGER,
    type_id INTEGER,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

-- The immobilizers offered for a car; points order them.
CREATE TABLE immos_cars (
    id INTEGER PRIMARY KEY,
    immobilizer_id INTEGER,
    car_id INTEGER,
    points INTEGER DEFAULT 0,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

-- The steps of an immobilizer procedure; actions: comma-separated bytes such as 0x1F,0x02.
CREATE TABLE steps (
    step_id INTEGER PRIMARY KEY,
    step_index INTEGER,
    display_message TEXT,
    buttons_name TEXT,
    actions TEXT,
    immobilizer_id INTEGER,
    response INTEGER DEFAULT 0,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE programming_instruction (
    id INTEGER PRIMARY KEY,
    car_id INTEGER,
    description TEXT,
    column1 TEXT,
    column2 TEXT,
    column3 TEXT,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

-- Looked up by error_code_dec, the status that a SmartBox call returned.
CREATE TABLE error_code (
    id INTEGER PRIMARY KEY,
    error_code_hex TEXT,
    error_code_dec INTEGER,
    function_name TEXT,
    error_message TEXT,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

-- Training material; type 2 = video.
CREATE TABLE manual (
    id INTEGER PRIMARY KEY,
    title TEXT,
    video_url TEXT,
    type INTEGER,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE smartbox_products (
    id INTEGER PRIMARY KEY,
    title TEXT,
    sb_sku TEXT,
    description TEXT,
    fcc TEXT,
    oe TEXT,
    btn_info TEXT,
    upc TEXT,
    code TEXT,
    car_id INTEGER,
    type_id INTEGER,
    active INTEGER DEFAULT 1,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE product_distributors (
    id INTEGER PRIMARY KEY,
    product_id INTEGER,
    distributor_id INTEGER,
    distributor_sku TEXT,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE product_type (
    id INTEGER PRIMARY KEY,
    name TEXT,
    sync INTEGER DEFAULT 0,
    updated INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

-- The registered tablet (one row, written by the server's SQL at registration and repair).
CREATE TABLE smartbox_data (
    db_name TEXT,
    first_name TEXT,
    last_name TEXT,
    pincode TEXT,
    tablet_uid TEXT,
    updated_date TEXT
);

-- Times are epoch seconds.
CREATE TABLE usage_logs (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    vin TEXT,
    car_id INTEGER,
    immo_id INTEGER,
    type_id INTEGER,
    created_date INTEGER,
    procedure_start INTEGER,
    use_times INTEGER DEFAULT 0,
    keys_to_programm INTEGER DEFAULT 0,
    success INTEGER DEFAULT 0,
    paid INTEGER DEFAULT 0,
    rate INTEGER DEFAULT 0,
    rate_comment TEXT,
    column1 TEXT,
    sync INTEGER DEFAULT 0
);

CREATE TABLE notifications (
    id INTEGER PRIMARY KEY,
    note TEXT,
    created_date TEXT,
    seen TEXT DEFAULT '0'
);

CREATE TABLE product_cart (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    product_id TEXT,
    quantity TEXT,
    user_id TEXT,
    created_date INTEGER,
    sync INTEGER DEFAULT 0
);

-- Created by the app too (DbHelper.createTableChipConversions). It ships so that the first login moves it
-- aside to chip_conversion_1 (LoginFragment) before registration fills the new one.
CREATE TABLE chip_conversion (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
    type TEXT,
    mode TEXT,
    action TEXT,
    name TEXT,
    `desc` TEXT,
    intro TEXT,
    success_message TEXT,
    parent INTEGER NOT NULL DEFAULT 0,
    sync INTEGER NOT NULL DEFAULT 0,
    updated INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0
);

-- Created by the app too (DbHelper.createTableChipLogs, createTableDashboardCodes), at the update and at
-- Repair's pairing. They ship empty: Repair restores the box's chip logs (android2.sys) into chip_logs before
-- that, and registration fills dashboard_codes from the server.
CREATE TABLE chip_logs (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    serial_no TEXT,
    chip_code TEXT,
    chip_code_entered TEXT,
    status INTEGER,
    created_date INTEGER,
    sync INTEGER NOT NULL DEFAULT 0,
    updated INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE dashboard_codes (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    code TEXT,
    make INTEGER NOT NULL DEFAULT 0,
    code_message TEXT,
    code_pt TEXT,
    code_es TEXT,
    code_fr TEXT,
    code_em TEXT,
    code_message_pt TEXT,
    code_message_es TEXT,
    code_message_fr TEXT,
    code_message_em TEXT,
    sync INTEGER NOT NULL DEFAULT 0,
    updated INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0
);

-- The statuses of the SmartBox's calls (FT311UARTInterface). showErrorMessage shows error_message
-- followed by the status, hence the trailing space.
INSERT INTO error_code (error_code_hex, error_code_dec, function_name, error_message) VALUES
    ('0x00', 0, 'OK', 'Done. '),
    ('0x24', 36, 'Key_GetInfro', 'The chip of the key was not identified. Put the key in the right position and try again. '),
    ('0x2C', 44, 'SmartBox', 'The SmartBox reported an error. Try again. '),
    ('0x30', 48, 'CheckIMEI', 'This tablet is not paired with this SmartBox. Register or repair it. '),
    ('0x31', 49, 'LoadFile', 'File not found on the SmartBox. Update the SmartBox and try again. '),
    ('0x32', 50, 'WriteTokenAns', 'The SmartBox refused the token answer. '),
    ('0x33', 51, 'UnLockDeviceAns', 'The SmartBox refused the unlock code. '),
    ('0x34', 52, 'Command', 'The SmartBox refused the command. '),
    ('0x41', 65, 'Locked', 'The SmartBox is locked. Unlock it in Updates. '),
    ('0xF1', 241, 'Connection', 'The SmartBox is not connected. Connect it and try again. '),
    ('0xF2', 242, 'Connection', 'No reply from the SmartBox. Try again. '),
    ('0xF3', 243, 'Connection', 'Damaged reply from the SmartBox. Try again. ');
