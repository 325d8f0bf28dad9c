/*
 * Stores a sound resource id for each instrument and note, in a table with a row per
 * InstrumentType ordinal and 48 note slots. Entries are filled with addVoicing and read back with
 * getVoicing.
 */
package com.calnofen.magicbattlelite;

import android.util.Log;

public class Voicings {
    private static boolean DEBUG = false;
    private static String TAG = "Voicings";

    int [/*instruments*/][/*notes*/] voicingIndex;

    public Voicings( ) {
        voicingIndex = new int[ InstrumentType.values().length ][ 48 ];
    }

    /**
     * Notes must be 0 to 47, or the lookup throws. Unset slots return 0.
     */
    public Integer getVoicing( int note, InstrumentType instrumentType ) {
        return voicingIndex[ instrumentType.ordinal() ][ note ];
    }

    public void addVoicing(InstrumentType instrumentType, int note, int resourceId) {
        // A later call for the same instrument and note overwrites the earlier id.
        voicingIndex[ instrumentType.ordinal() ][ note ] = resourceId;
        if (DEBUG) Log.d(TAG,"loading note: " + note + " of instrument " + instrumentType.toString() + " with id "+ resourceId);
        if ( resourceId < 0 && DEBUG ) Log.d(TAG, "soundId was < 0 in addVoicing");
    }
}
