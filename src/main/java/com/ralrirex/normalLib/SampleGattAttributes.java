/*
 * Maps full lower-case UUID strings to readable names, filled once in a static block.
 */
package com.ralrirex.normalLib;

import java.util.HashMap;

/**
 * Names of the GATT services and characteristics the lamps use, for the logs.
 */
public class SampleGattAttributes {
    public static final String NOTIFY_CHARACTERISTIC = "0000ffa3-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private static final HashMap<String, String> attributes = new HashMap<>();

    static {
        attributes.put(NOTIFY_CHARACTERISTIC, "Notify");
        attributes.put("0000ffb2-0000-1000-8000-00805f9b34fb", "Write");
        attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
    }

    /**
     * Matching is exact string equality, so an upper-case or short-form UUID falls back to
     * defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
