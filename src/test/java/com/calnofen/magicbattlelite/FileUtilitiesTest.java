/*
 * Contains a single method that writes a debug log entry and asserts nothing.
 */
package com.calnofen.magicbattlelite;

import android.util.Log;

public class FileUtilitiesTest {
    private static String TAG    = "FileUtilitiesTest";
    
    public void testDummy(){
        Log.d(TAG, "testDummy");
    }

}
