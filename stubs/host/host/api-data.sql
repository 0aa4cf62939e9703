-- The sample data of the web-API stand-in (ApiServer): its vehicle, procedure, chip, product and message
-- tables. getTableData and syncTablet answer a table's statements (without the ';'); getNotifications
-- answers the notifications rows as JSON. One statement a line, each naming its columns as the app's
-- schema has them (src/main/sql/SmartBox.sql and the tables that DbHelper creates); INSERT OR REPLACE
-- by primary key, so that a sync that runs them again keeps one row each. {base} stands for the
-- server's own address.

INSERT OR REPLACE INTO make (id, name) VALUES (17, 'Ford');
INSERT OR REPLACE INTO make (id, name) VALUES (26, 'Honda');
INSERT OR REPLACE INTO make (id, name) VALUES (28, 'Toyota');

INSERT OR REPLACE INTO model (id, name, make_id) VALUES (101, 'Camry', 28);
INSERT OR REPLACE INTO model (id, name, make_id) VALUES (102, 'Civic', 26);
INSERT OR REPLACE INTO model (id, name, make_id) VALUES (103, 'F-150', 17);

INSERT OR REPLACE INTO cars (id, model_id, year, active, obp, notes, image) VALUES (1001, 101, '2018', 1, 0, 'All working keys must be present.', 'camry_2018');
INSERT OR REPLACE INTO cars (id, model_id, year, active, obp, notes, image) VALUES (1002, 102, '2016', 1, 1, 'On-board programming needs two working keys.', 'civic_2016');
INSERT OR REPLACE INTO cars (id, model_id, year, active, obp, notes, image) VALUES (1003, 103, '2015', 1, 0, '', 'f150_2015');

INSERT OR REPLACE INTO types (id, type_desc) VALUES (1, 'Add a key');
INSERT OR REPLACE INTO types (id, type_desc) VALUES (2, 'All keys lost');
INSERT OR REPLACE INTO types (id, type_desc) VALUES (27, 'Unlocking');

INSERT OR REPLACE INTO immobilizers (id, name, filename, mdb_file, pro_file, type) VALUES (201, 'Toyota G chip', 'TOY_A01', 'TOY_A01.mdb', 'TOY_A01.pro', 1);
INSERT OR REPLACE INTO immobilizers (id, name, filename, mdb_file, pro_file, type) VALUES (202, 'Honda on-board', 'HON_OBP', 'HON_OBP.mdb', 'HON_OBP.pro', 3);
INSERT OR REPLACE INTO immobilizers (id, name, filename, mdb_file, pro_file, type) VALUES (203, 'Ford 80-bit', 'FRD_K02', 'FRD_K02.mdb', 'FRD_K02.pro', 1);
INSERT OR REPLACE INTO immobilizers (id, name, filename, mdb_file, pro_file, type) VALUES (400, 'OBD-II diagnostics', 'K_SPECAIL_OBDII_DIAG', 'K_SPECAIL_OBDII_DIAG.mdb', 'K_SPECAIL_OBDII_DIAG.pro', 2);
INSERT OR REPLACE INTO immobilizers (id, name, filename, mdb_file, pro_file, type) VALUES (422, 'Unlock, old adapter', 'UNL_OLD', 'UNL_OLD.mdb', 'UNL_OLD.pro', 2);
INSERT OR REPLACE INTO immobilizers (id, name, filename, mdb_file, pro_file, type) VALUES (576, 'Unlock, new adapter', 'UNL_NEW', 'UNL_NEW.mdb', 'UNL_NEW.pro', 2);

INSERT OR REPLACE INTO immo_types (id, immo_id, type_id) VALUES (1, 201, 1);
INSERT OR REPLACE INTO immo_types (id, immo_id, type_id) VALUES (2, 201, 2);
INSERT OR REPLACE INTO immo_types (id, immo_id, type_id) VALUES (3, 202, 1);
INSERT OR REPLACE INTO immo_types (id, immo_id, type_id) VALUES (4, 203, 1);
INSERT OR REPLACE INTO immo_types (id, immo_id, type_id) VALUES (5, 203, 2);
INSERT OR REPLACE INTO immo_types (id, immo_id, type_id) VALUES (6, 422, 27);
INSERT OR REPLACE INTO immo_types (id, immo_id, type_id) VALUES (7, 576, 27);

INSERT OR REPLACE INTO immos_cars (id, immobilizer_id, car_id, points) VALUES (1, 201, 1001, 100);
INSERT OR REPLACE INTO immos_cars (id, immobilizer_id, car_id, points) VALUES (2, 202, 1002, 100);
INSERT OR REPLACE INTO immos_cars (id, immobilizer_id, car_id, points) VALUES (3, 203, 1003, 90);

INSERT OR REPLACE INTO steps (step_id, step_index, display_message, buttons_name, actions, immobilizer_id, response) VALUES (1, 1, 'Put the new key in the SmartBox and press NEXT.', 'NEXT', '0x01', 201, 0);
INSERT OR REPLACE INTO steps (step_id, step_index, display_message, buttons_name, actions, immobilizer_id, response) VALUES (2, 2, 'Turn the ignition ON with a working key, then press NEXT.', 'NEXT', '0x02', 201, 0);
INSERT OR REPLACE INTO steps (step_id, step_index, display_message, buttons_name, actions, immobilizer_id, response) VALUES (3, 1, 'Put the new key in the SmartBox and press NEXT.', 'NEXT', '0x01', 203, 0);
INSERT OR REPLACE INTO steps (step_id, step_index, display_message, buttons_name, actions, immobilizer_id, response) VALUES (4, 2, 'Plug the SmartBox into the OBD port and press START.', 'START', '0x03', 203, 0);
INSERT OR REPLACE INTO steps (step_id, step_index, display_message, buttons_name, actions, immobilizer_id, response) VALUES (5, 1, 'Plug the key into the old adapter and press START.', 'START', '0x05', 422, 0);
INSERT OR REPLACE INTO steps (step_id, step_index, display_message, buttons_name, actions, immobilizer_id, response) VALUES (6, 1, 'Plug the key into the new adapter and press START.', 'START', '0x06', 576, 0);
INSERT OR REPLACE INTO steps (step_id, step_index, display_message, buttons_name, actions, immobilizer_id, response) VALUES (7, 1, 'Plug the SmartBox into the OBD-II port, turn the ignition ON and press READ.', 'READ', '0x40', 400, 0);

INSERT OR REPLACE INTO pi_steps (step_id, step_index, display_message, buttons_name, actions, immobilizer_id, response, timer) VALUES (1, 1, 'Sit in the car and close all the doors.', 'NEXT', '', 202, 0, 0);
INSERT OR REPLACE INTO pi_steps (step_id, step_index, display_message, buttons_name, actions, immobilizer_id, response, timer) VALUES (2, 2, 'Turn the ignition ON and OFF three times.', 'NEXT', '', 202, 0, 10);
INSERT OR REPLACE INTO pi_steps (step_id, step_index, display_message, buttons_name, actions, immobilizer_id, response, timer) VALUES (3, 3, 'Press any button of the new remote.', 'DONE', '', 202, 0, 5);

INSERT OR REPLACE INTO programming_instruction (id, car_id, description) VALUES (1, 1002, 'Two working keys are needed to add a key on board.');

INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (1, '0x00', 0, 'OK', 'Done. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (2, '0x24', 36, 'Key_GetInfro', 'The chip of the key was not identified. Put the key in the right position and try again. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (3, '0x2C', 44, 'SmartBox', 'The SmartBox reported an error. Try again. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (4, '0x30', 48, 'CheckIMEI', 'This tablet is not paired with this SmartBox. Register or repair it. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (5, '0x31', 49, 'LoadFile', 'File not found on the SmartBox. Update the SmartBox and try again. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (6, '0x32', 50, 'WriteTokenAns', 'The SmartBox refused the token answer. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (7, '0x33', 51, 'UnLockDeviceAns', 'The SmartBox refused the unlock code. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (8, '0x34', 52, 'Command', 'The SmartBox refused the command. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (9, '0x41', 65, 'Locked', 'The SmartBox is locked. Unlock it in Updates. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (10, '0xF1', 241, 'Connection', 'The SmartBox is not connected. Connect it and try again. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (11, '0xF2', 242, 'Connection', 'No reply from the SmartBox. Try again. ');
INSERT OR REPLACE INTO error_code (id, error_code_hex, error_code_dec, function_name, error_message) VALUES (12, '0xF3', 243, 'Connection', 'Damaged reply from the SmartBox. Try again. ');

INSERT OR REPLACE INTO manual (id, title, video_url, type) VALUES (1, 'Getting started', '{base}files/training_video/getting_started.mp4', 2);
INSERT OR REPLACE INTO manual (id, title, video_url, type) VALUES (2, 'Updating the SmartBox', '{base}files/training_video/updating.mp4', 2);

INSERT OR REPLACE INTO chip_conversion (id, type, mode, action, name, `desc`, intro, success_message, parent) VALUES (1, '46', '1', '0x01', '46 to Toyota G', 'Makes a Toyota G key of a 46 chip.', 'Put a blank 46 chip in the SmartBox.', 'The chip is now a Toyota G key.', 1);
INSERT OR REPLACE INTO chip_conversion (id, type, mode, action, name, `desc`, intro, success_message, parent) VALUES (2, '4D', '2', '0x02', '4D to Ford 80-bit', 'Makes a Ford 80-bit key of a 4D chip.', 'Put a blank 4D chip in the SmartBox.', 'The chip is now a Ford 80-bit key.', 1);
INSERT OR REPLACE INTO chip_conversion (id, type, mode, action, name, `desc`, intro, success_message, parent) VALUES (3, '48', '1', '0x03', '48 to Toyota G', 'Makes a Toyota G key of a 48 chip.', 'Put a blank 48 chip in the SmartBox.', 'The chip is now a Toyota G key.', 0);

INSERT OR REPLACE INTO chip_cars (id, car_id, chip_id, points) VALUES (1, 1001, 1, 100);
INSERT OR REPLACE INTO chip_cars (id, car_id, chip_id, points) VALUES (2, 1003, 2, 100);
INSERT OR REPLACE INTO chip_cars (id, car_id, chip_id, points) VALUES (3, 1001, 3, 60);

INSERT OR REPLACE INTO chip_related (id, chip_id, related_id) VALUES (1, 1, 3);

INSERT OR REPLACE INTO chip_created (id, p1, p2, p3, p4, p5, chip_conversion_id) VALUES (1, '01', '02', '0011223344556677', '', '', 1);
INSERT OR REPLACE INTO chip_created (id, p1, p2, p3, p4, p5, chip_conversion_id) VALUES (2, '03', '04', '8899AABBCCDDEEFF', '', '', 2);

INSERT OR REPLACE INTO dashboard_codes (id, code, make, code_message) VALUES (1, 'P0300', 0, 'Random or multiple cylinder misfire detected.');
INSERT OR REPLACE INTO dashboard_codes (id, code, make, code_message) VALUES (2, 'P0420', 0, 'Catalyst efficiency below threshold.');
INSERT OR REPLACE INTO dashboard_codes (id, code, make, code_message) VALUES (3, 'B1600', 17, 'Immobilizer: no key code received.');

INSERT OR REPLACE INTO unlock_functions (id, name, long_name, code, immobilizer_id, fcc, btn, freq, image, notes, column1) VALUES (1, 'Smart key', 'Unlock a used smart key', 'SK01', 576, 'HYQ14FBA', '4', '315', 'UNL_NEW', 'Use the new adapter.', '0');
INSERT OR REPLACE INTO unlock_functions (id, name, long_name, code, immobilizer_id, fcc, btn, freq, image, notes, column1) VALUES (2, 'Remote', 'Unlock a used remote', 'RM01', 422, 'GQ43VT20T', '3', '315', 'UNL_OLD', 'Use the old adapter.', '0');
INSERT OR REPLACE INTO unlock_functions (id, name, long_name, code, immobilizer_id, fcc, btn, freq, image, notes, column1) VALUES (3, 'Other remote', 'Unlock another remote', 'OT01', 422, '', '3', '433', 'UNL_OLD', '', '1');

INSERT OR REPLACE INTO unlock_cars (id, car_id, function_id, points) VALUES (1, 1001, 1, 100);
INSERT OR REPLACE INTO unlock_cars (id, car_id, function_id, points) VALUES (2, 1003, 2, 100);
INSERT OR REPLACE INTO unlock_cars (id, car_id, function_id, points) VALUES (3, 1003, 3, 50);

INSERT OR REPLACE INTO product_type (id, name) VALUES (1, 'Remote');
INSERT OR REPLACE INTO product_type (id, name) VALUES (2, 'Key');

INSERT OR REPLACE INTO smartbox_products (id, title, sb_sku, description, fcc, oe, btn_info, upc, code, car_id, type_id, active) VALUES (1, 'Toyota 4-button remote', 'SB-TOY-4B', 'Remote for the Camry 2018', 'HYQ12BFB', '89070-06790', '4 buttons', '000000000017', 'TOY4B', 1001, 1, 1);
INSERT OR REPLACE INTO smartbox_products (id, title, sb_sku, description, fcc, oe, btn_info, upc, code, car_id, type_id, active) VALUES (2, 'Ford 3-button key', 'SB-FRD-3B', 'Key for the F-150 2015', 'GQ43VT20T', '164-R8073', '3 buttons', '000000000024', 'FRD3B', 1003, 2, 1);

INSERT OR REPLACE INTO product_distributors (id, product_id, distributor_id, distributor_sku) VALUES (1, 1, 1, 'D1-TOY4B');
INSERT OR REPLACE INTO product_distributors (id, product_id, distributor_id, distributor_sku) VALUES (2, 2, 1, 'D1-FRD3B');

INSERT OR REPLACE INTO notifications (id, note, created_date, seen, note_pt, note_es, note_fr, note_em) VALUES (1, 'Welcome to SmartBox. Update your SmartBox every 30 days.', '2025-01-15', '0', 'Bem-vindo ao SmartBox. Atualize o seu SmartBox a cada 30 dias.', 'Bienvenido a SmartBox. Actualice su SmartBox cada 30 dias.', 'Bienvenue dans SmartBox. Mettez votre SmartBox a jour tous les 30 jours.', 'Welcome to SmartBox. Update your SmartBox every 30 days.');
INSERT OR REPLACE INTO notifications (id, note, created_date, seen, note_pt, note_es, note_fr, note_em) VALUES (2, 'New: unlocking of used Toyota smart keys.', '2025-02-01', '0', 'Novo: desbloqueio de chaves inteligentes Toyota usadas.', 'Nuevo: desbloqueo de llaves inteligentes Toyota usadas.', 'Nouveau : deverrouillage des cles intelligentes Toyota usagees.', 'New: unlocking of used Toyota smart keys.');
