package com.calnofen.magicbattlelite;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Encapsulates theme music, which is played in the background.
 * 
 */

public class ThemeThread extends Thread 
{
    private static boolean DEBUG = false;
    private static String TAG = "ThemeThread";
	
    //Theme music player
    private MediaPlayer mediaPlayer = null;
    
    /**
     * Thread main code, creates looped media player
     */
    @Override
    public void run()
    {
    	// MediaPlayer.create returns null on failure; the resulting NullPointerException is caught
    	// below and ends the thread.
    	if (DEBUG) Log.d(TAG, "creating theme thread");
    	
    	//Create the media player
	    mediaPlayer = MediaPlayer.create(MBApplication.ctx, R.raw.theme);
	    	    
	    try {
	    	//Set looping
		    mediaPlayer.setLooping(true);
		    	    
		    //Start the media player
		    mediaPlayer.start();		    
	    
		    //Wait for a quit signal
		    while (!MBApplication.terminateThemeThread)
	    	{
	    		// wait needs this object's lock; the flag is polled once a second, and a notify on
	    		// this thread wakes it sooner.
	    		synchronized(this)
	    		{
	    			wait(1000);
	    		}
	    	}     
	    
		    //Stop the media player
		    mediaPlayer.stop();
		    mediaPlayer.release();
	    } catch (Exception exception) {
	    	if (DEBUG) Log.d(TAG, exception.getMessage() + "");
	    	
	    	// Setting the flag on any failure, including an interrupt during wait, lets other code
	    	// see the theme as stopped.
	    	MBApplication.terminateThemeThread = true;
	    }
		      
		if (DEBUG) Log.d(TAG, "stopping theme thread");		
    }    
}
