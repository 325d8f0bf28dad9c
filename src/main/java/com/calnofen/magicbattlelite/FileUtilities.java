/*
 * Writes one object to a named file in the app's external files directory with Java serialization,
 * and reads it back. persistObject writes the whole object graph and reports success as a boolean.
 * loadObject returns the deserialized object, or null when the file is absent or reading fails.
 * Both build the path through MBApplication.ctx, so that context must be set before either is
 * called. Callers cast the loaded result back to the type they stored.
 */
package com.calnofen.magicbattlelite;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtilities {
    private static boolean DEBUG = false;
    private static String TAG    = "FileUtilities";

    /**
     * Returns false for a null name or on any IOException, and true once both streams have been
     * closed after writing.
     */
    public static boolean persistObject(String filename, Object toPersist){
        if (filename == null || filename == ""){
            return false;
        } else {
            FileOutputStream fos = null;
            try{
                if (DEBUG){
                    Log.d(TAG, "persisting object to " +filename);
                }
                // getExternalFilesDir(null) is the app-specific external files root, and the file
                // name is resolved beneath it.
                File file = new File(MBApplication.ctx.getExternalFilesDir(null), filename);
                fos = new FileOutputStream(file.toString());
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(toPersist);
                oos.close();
                fos.close();
            } catch(IOException ex){
                ex.printStackTrace();
                try {
                    // On failure only the file stream is closed here, and an error from that close
                    // is swallowed so that false is still returned.
                    if (fos != null) fos.close();
                } catch(IOException e){
                }
                return false;
            }
            return true;
        }
    }

    public static Object loadObject(String filename){
        Object loadedObject = null;
        FileInputStream fis = null;
        try {
            File file = new File(MBApplication.ctx.getExternalFilesDir(null), filename);
            // A missing file is not treated as an error: loadedObject simply stays null.
            if (file.exists()){
                if (DEBUG) {
                    Log.d(TAG,  "loadig object from: " +file.getName());
                }
                fis = new FileInputStream (new File(MBApplication.ctx.getExternalFilesDir(null), filename));
                ObjectInputStream ois = new ObjectInputStream(fis);
                loadedObject = ois.readObject();
                // If readObject succeeded, the object is still returned even when closing the
                // streams fails.
                try {
                    ois.close();
                    fis.close();
                } catch(IOException ex){
                    Log.d(TAG, "got exception on closing streams " +ex.getMessage());
                }
            }
        } catch(Exception ex){
            // Catching Exception also covers ClassNotFoundException from readObject, so every
            // failure before the object is read leaves the result null.
            Log.d(TAG, "got exception on loading objects " +ex.getMessage());
            try {
                if (fis != null) fis.close();
            } catch(IOException e){
            }
        }
        return loadedObject;
    }
    
}
