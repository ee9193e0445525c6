/*
 * Holds, as text, the UUIDs of the device's custom services and characteristics, plus the standard
 * client characteristic configuration descriptor. Every custom UUID shares the same text after its
 * first byte. The first hex digit ties a characteristic to its service, and the second digit is 0
 * for the service itself.
 */
package com.elranix.glamble.BLE;

public class GattAttributes {

    // GLamble Services
    public static String UUID_NVM_SERVICE = "006b10d0-1c14-4884-bd04-16266753c952";
    /**
     * Service UUIDs start with their group digit followed by 0: NVM 00, GLink 10, transaction 20,
     * lock 30, display 40, GPS 50.
     */
    public static String UUID_LOCK_SERVICE = "306b10d0-1c14-4884-bd04-16266753c952";
    public static String UUID_DISPLAY_SERVICE ="406b10d0-1c14-4884-bd04-16266753c952";
    public static String UUID_TRANSACTION_SERVICE = "206b10d0-1c14-4884-bd04-16266753c952";
    public static String UUID_GPS_SERVICE = "506b10d0-1c14-4884-bd04-16266753c952";
    public static String UUID_GLINK_SERIVCE = "106b10d0-1c14-4884-bd04-16266753c952";


    // GLamble
    public static String UUID_NVM_READ_DATA = "016b10d0-1c14-4884-bd04-16266753c952";
    /**
     * The profile characteristics continue the NVM service's 0x numbering after the NVM read
     * characteristic.
     */
    public static String UUID_PROFILE_COUNT = "026b10d0-1c14-4884-bd04-16266753c952";
    public static String UUID_PROFILE_READ = "036b10d0-1c14-4884-bd04-16266753c952";

    // Lock Characteristic Profile
    public static String UUID_LOCK_BUTTON = "316b10d0-1c14-4884-bd04-16266753c952";

    // Display Characteristic Profile
    public static String UUID_DISPLAY_LINE_NUMBER = "416b10d0-1c14-4884-bd04-16266753c952";
    public static String UUID_DISPLAY_LINE_COLOR = "426b10d0-1c14-4884-bd04-16266753c952";
    public static String UUID_DISPLAY_LINE_STRING = "436b10d0-1c14-4884-bd04-16266753c952";
    public static String UUID_DISPLAY_PROGRESS = "446b10d0-1c14-4884-bd04-16266753c952";
    /**
     * Battery percentage sits in the display service's 4x range, not in a service of its own.
     */
    public static String UUID_BATTERY_PERCENTAGE = "456b10d0-1c14-4884-bd04-16266753c952";

    // Transaction Characteristic Profile
    public static String UUID_TRANSACTION_COUNT = "216b10d0-1c14-4884-bd04-16266753c952";
    public static String UUID_TRANSACTION_READ = "226b10d0-1c14-4884-bd04-16266753c952";

    // GPS Characteristic Profile Guid
    public static String UUID_GPS = "516b10d0-1c14-4884-bd04-16266753c952";

    // GLink Characteristic Profile Guid
    public static String UUID_GLINK_CONNECTION = "116b10d0-1c14-4884-bd04-16266753c952";
    public static String UUID_GLINK_DATA = "126b10d0-1c14-4884-bd04-16266753c952";

    // Characteristic Configuration UUID
    public static String UUID_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
