package tools.com.techolabz.www.techolabzbeacon.UTILS;

/**
 * GATT service and characteristics of the beacon. The device's own UUIDs are not known here, so
 * these are distinct ones of this project's.
 */
public class SampleGattAttributes {
    /**
     * A connected device whose service has another UUID is turned away, as
     * rejectsDeviceWithoutBeaconService shows.
     */
    public static final String TECHOLABZ_SERVICE = "9a541b06-c654-452b-a8bc-c6d07a4976e4";
    //Setting record: URL length, interval, broadcast type, power
    public static final String DEFAULT_CONFIG = "1a76ae87-5829-4815-9991-fd02cdcd42fd";
    //Eddystone UID: 10 bytes namespace, 6 bytes instance
    public static final String UUID_CONFIG = "c0fd71a8-235e-4708-aad9-a9fda56da7dd";
    //Eddystone URL: prefix code, characters, suffix code, characters
    public static final String URL_CONFIG = "8cb73f6e-3785-47f6-9197-a0438f6f7b2f";
    //iBeacon: 16 bytes UUID, 2 bytes major, 2 bytes minor
    public static final String iBEACON_SETTING = "d6a8cb45-aa3c-427e-b7d7-788c8f02c6c8";
}
