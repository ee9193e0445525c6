/*
 * Holds the UUID strings for the app's custom BLE services and characteristics, plus one standard
 * descriptor UUID; other code passes them in when registering services, characteristics and
 * notifications. All fields are static and package-private.
 */
package com.elranix.glamble;

/* -------------------------------------------------------------------------- */
/* -------------- GATT ATTRIBUTE LIST --------------------------------------- */
/* -------------------------------------------------------------------------- */
/* @brief holds all constant strings of our custom uuid, required to aid in    */
/*        registration of services, characteristics and notifications.         */
/* -------------------------------------------------------------------------- */
class GattAttributes {
    /**
     * Each service string is followed by its own characteristic strings. The UUIDs in a group
     * share everything but the first two hex digits, so copying the pattern to add an entry means
     * changing only that prefix.
     */
    static String UUID_NVM_SERVICE = "006b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_NVM_READ_DATA = "016b10d0-1c14-4884-bd04-16266753c952";

    static String UUID_GLINK_SERIVCE = "106b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_GLINK_CONNECTION = "116b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_GLINK_DATA = "126b10d0-1c14-4884-bd04-16266753c952";

    static String UUID_TRANSACTION_SERVICE = "206b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_TRANSACTION_COUNT = "216b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_TRANSACTION_READ = "226b10d0-1c14-4884-bd04-16266753c952";

    static String UUID_LOCK_SERVICE     = "306b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_LOCK_BUTTON = "316b10d0-1c14-4884-bd04-16266753c952";

    static String UUID_DISPLAY_SERVICE = "406b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_DISPLAY_LINE_NUMBER = "416b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_DISPLAY_LINE_COLOR = "426b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_DISPLAY_LINE_STRING = "436b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_DISPLAY_PROGRESS = "446b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_BATTERY_PERCENTAGE = "456b10d0-1c14-4884-bd04-16266753c952";

    static String UUID_GPS_SERVICE = "506b10d0-1c14-4884-bd04-16266753c952";
    static String UUID_GPS = "516b10d0-1c14-4884-bd04-16266753c952";

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor (0x2902) in base-UUID
     * form; a client writes this descriptor to turn notifications on or off.
     */
    static String UUID_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
