package com.calnofen.magicbattlelite;

import java.util.HashMap;

/**
 *
 * StringCache maintains a map of values for accessing strings
 * quickly.
 *
 */

public class StringCache {
    private static HashMap<Integer, String> store = new HashMap<Integer, String>();

    public static void addString(Integer key, String value)
    {
        // The first value stored for a key is kept; later adds with the same key are ignored
        // unless the stored value is null.
        if (getString(key) == null)
        {
            store.put(key, value);
        }
    }
    
    public static String getString(int key)
    {
        return store.get(key);
    }
}
