/*
 * Holds app-wide state and helpers as static members of the Application subclass: the application
 * context, sound pool and voicings, font, spell book, game state, network settings and the theme
 * thread. onCreate stores the instance, window manager, vibrator and application context. Most
 * other methods read ctx, so calls made before onCreate either fall back to defaults, such as an
 * empty string or an 800x480 screen, or fail. The settings flags read the stored preferences
 * through SettingsActivity on every call. playSoundIfConfigured uses those flags to route named
 * game events to speech or to spell sounds, and other helpers build flash toasts and scale layout
 * sizes from the screen metrics.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Every member except onCreate and checkAndSetContextIfRequired is static, so callers reach this
 * state through the class name rather than through an instance.
 */
public class MBApplication extends Application {
	
	public static enum ActivityResult {
		NONE, START_BT_FOR_CLIENT, START_BT_FOR_SERVER, MAKE_DISCOVERABLE, WIZARD_LIST_RETURN, BATTLE_CONSOLE_RETURN		
	}
 	 
	private static boolean DEBUG = false;
	private static String TAG = "MBApplication";

	public static String packageName = "com.calnofen.magicbattlelite";	
	
	/**
	 * Passed to SoundPool as its maximum stream count, so at most eight sounds can play at the
	 * same time.
	 */
	private static int concurrentNotes = 8;
	/**
	 * initialiseSoundPool passes this to registerSounds when it first builds the pool.
	 */
	public static InstrumentType currentSelectedInstrument = InstrumentType.MAGIC;
	//setup voicings for generating sound effects
	public static Voicings voicings = null;
	public static DetectionType currentDetectionType = DetectionType.ACCELEROMETER;
	public static WindowManager mWinMgr;
	/**
	 * The application context, not an activity, so holding it in a static field does not keep any
	 * activity alive; it is null until checkAndSetContextIfRequired runs from onCreate.
	 */
	public static Context ctx;
	public static Typeface wizardFont = null;
	/**
	 * playSoundIfConfigured looks spells up by name here when playing spell sounds.
	 */
	public static SpellBook spellBook = new SpellBook();
	//local cache of the server (and thereby current user's) experience points
	public static int serverExperiencePoints = 0; 

	public static GestureRecognition gestureRecognition = new GestureRecognition();
	public static float gestureThreshold = 4.5f;
 
	/**
	 * setMessageHandler replaces this handler; only the most recent handler is kept.
	 */
	public static Handler msgHandler;
	public static String currency;
	
	public static boolean handchoiceTipShown = false;
	
	public static boolean networkHost = false;
	public static String networkName = "";
	public static int maxNetworkPlayer = 5;
	//network uuid the application uses to link up devices
	public static final String networkUUID = "81caa799-db2b-41e5-82b1-7b6debccd8ff"; 
	
	/**
	 * loadGameState replaces this object when a stored copy exists, and saveGameState writes
	 * whichever instance is current at the time.
	 */
	public static GameState gameState = new GameState();
	
	//keep references to theme thread
	private static Thread themeThread = null;
	/**
	 * Null until registerSounds runs; initialiseSoundPool uses the null check to build it only
	 * once.
	 */
	public static SoundPool pool;
	
	/**
	 * Set in onCreate, so getInstance returns null before that point.
	 */
	private static MBApplication singleton;
    private static boolean licenseVerified = false;	
    
    private static Runnable themePractice = null;
	/**
	 * Written by startThemeThread and stopThemeThread and shared with the theme thread; volatile
	 * makes a write on one thread visible to the others.
	 */
	public static volatile Boolean terminateThemeThread = false;   
	private static Vibrator vibrator = null; //cache reference to vibrator
	
	/**
	 * Returns null if it is called before onCreate has stored the instance.
	 */
	public static MBApplication getInstance(){
	      return singleton;
	    }
	    
	 /**
	  * Runs once for the process. The instance and system services are stored first, and ctx is
	  * filled last, so the static helpers can use all of them afterwards.
	  */
	 @Override
	 public final void onCreate(){
	      super.onCreate();
	      singleton = this;
	      mWinMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
	      vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	      this.checkAndSetContextIfRequired();
	    }
	 
	 /**
	  * Only reports whether the VIBRATOR_SERVICE lookup in onCreate returned an object; it does
	  * not ask the hardware whether it can vibrate.
	  */
	 public static boolean hasVibrator(){
		 boolean result = false;

		 if(vibrator != null){
			 result = true;
		 }
		 return result;
	 }
	 
	 /**
	  * Returns 0 when the window manager or its default display is unavailable; otherwise returns
	  * the rotation reported by the deprecated Display.getOrientation.
	  */
	 public static int getOrientation(){
		 int result = 0;
		 
		 if(mWinMgr != null){
			 if(mWinMgr.getDefaultDisplay() != null){
				 result = mWinMgr.getDefaultDisplay().getOrientation(); //is the 'old api' method
			 }
		 }
		 
		 return result;
	 }
	 
	 //only initialise the pool if not already created
	 public static void initialiseSoundPool(){
		 // registerSounds can still be called directly to rebuild the pool, for example after the
		 // instrument changes.
		 if(pool == null){
			 registerSounds(currentSelectedInstrument);
		 }
	 }
	    
	 /**
	  * Needs ctx to be set, so it must run after onCreate. Until it runs wizardFont is null, and
	  * initialiseViewFont would then apply the default typeface.
	  */
	 public static void initialiseFonts(){
		 wizardFont =  Typeface.createFromAsset(ctx.getAssets(), "wizardFont.ttf");
	 }

	 //(re)creates the pool which contains the sound resources
	 public static void registerSounds(InstrumentType type){
		 //release any previous pool before creating a new one
		 if (pool != null){
			// The old pool is released before the reference is dropped, so its loaded sounds and
			// streams are freed instead of waiting for collection.
			pool.release();
			pool = null;
			//call Java garbage collection to ensure memory is freed up...
			System.gc();
		 }
		 
		 // A source quality of 0 is the default value for SoundPool.
		 pool = new SoundPool(concurrentNotes, AudioManager.STREAM_MUSIC, 0);	
		 if (pool == null){
			if(DEBUG){
				Log.d(TAG, "couldn't create SoundPool");
			}
			return;
		 }			
		 
		 // A fresh Voicings object, so sound ids that belonged to the released pool are not kept.
		 voicings = new Voicings();
		 
		 //load the raw resource named after each sound and register it as a voicing
		 for(int i = 0;i<Audio.Sound.values().length;i++){
				 // If ctx is still null, nothing is loaded and voicings stays empty.
				 if(ctx != null){
					 // Finds the raw resource whose name equals the enum constant's name, so each
					 // Audio.Sound constant needs a raw file with the same name. The loop index,
					 // which is the constant's ordinal, becomes the voicing key, and the id that
					 // SoundPool.load returns is stored under the MAGIC instrument. Loading
					 // happens in the background.
					 int res = ctx.getResources().getIdentifier(Audio.Sound.values()[i].name(), "raw", "com.calnofen.magicbattlelite");
					 voicings.addVoicing(InstrumentType.MAGIC, i, pool.load(ctx, res, 1));  
				 }
			}
	 }
	 
	 //will recursively 'crawl' views and apply the 'wizardFont' Typeface
	 public static void initialiseViewFont(View v){
	    // Depth-first: every descendant is visited before the view itself gets its typeface.
	    if (v instanceof ViewGroup) { 
	        ViewGroup parent = (ViewGroup) v;
	        for (int i=0; i<parent.getChildCount(); i++){
	          initialiseViewFont(parent.getChildAt(i));
	        }
	    }
	    
	    //make button label use the wizards font
	    if (v instanceof Button){
	    	((Button)v).setTypeface(wizardFont);
	    }
	    
	    // Button is a subclass of TextView, so buttons match this check too and receive the same
	    // typeface a second time.
	    if (v instanceof TextView){
	    	((TextView)v).setTypeface(wizardFont);
	    }
	    
	 }
	 
	 //return a localised string for the supplied resource identifier
	 public static String getStr(int rId){
		 // The result starts as the cached value, or an empty string if nothing is cached. When
		 // ctx and its resources are available, the resource value replaces it and refreshes the
		 // cache. Before onCreate, a string that has never been cached comes back as "".
		 String result = "";
		 result = (StringCache.getString(rId) != null) ? StringCache.getString(rId) : result;
		 if(ctx != null && ctx.getResources() != null){
			 result = ctx.getResources().getString(rId);
			 StringCache.addString(rId, result);
		 }
		 
		 return result;
	 }
	 
	 //return a localised string but also converted to lowercase
	 public static String getStrLower(int rId){
		 String result = "";
		 
		 // toLowerCase uses the default locale.
		 result = getStr(rId).toLowerCase();
		 return result;
	 }
	 
	 public static void setMessageHandler(Handler customHandler){
		 msgHandler = customHandler;		 
	 }
	 
	 public static void saveGameState(){				
		 // The file name is itself a string resource, so it depends on ctx or on a value already
		 // in StringCache.
		 String fileName = getStr(R.string.objStorageGamesState_gameState);				
		 FileUtilities.persistObject(fileName, gameState);														
	 }
	 
	 public static void loadGameState(){
		 String fileName = getStr(R.string.objStorageGamesState_gameState);		
		 // A null result, meaning nothing was loaded, keeps the current gameState. A non-null
		 // object is cast to GameState.
		 Object obj = FileUtilities.loadObject(fileName);
		 if(obj != null){				
				gameState = (GameState)obj;					
			}
	 }
	 
	 /**
	  * bgColor must be Color.GREEN, Color.YELLOW or Color.RED, and YELLOW selects the orange
	  * layout. duration goes straight to Toast.setDuration, which takes Toast.LENGTH_SHORT or
	  * Toast.LENGTH_LONG.
	  */
	 public static void flashMessage(Activity activity, String message, int duration, int bgColor){
				
		 	LayoutInflater inflator = activity.getLayoutInflater();
		 	View view = null;
		 	
		 	switch(bgColor){
		 		case Color.GREEN:
		 			view = inflator.inflate(R.layout.flash_green, (ViewGroup)activity.findViewById(R.id.toast_layout_root));
		 			break;
		 		case Color.YELLOW:
		 			view = inflator.inflate(R.layout.flash_orange, (ViewGroup)activity.findViewById(R.id.toast_layout_root));
		 			break;
		 		case Color.RED:
		 			view = inflator.inflate(R.layout.flash_red, (ViewGroup)activity.findViewById(R.id.toast_layout_root));
		 			break;
		 	}
		 	// Every flash layout used here has to contain a TextView with the id flash_text_view.
		 	TextView text = (TextView) view.findViewById(R.id.flash_text_view);
	        text.setTypeface(MBApplication.wizardFont);
	        
	        text.setText(message);
	        
	        Toast toast = new Toast(activity);
	        // The toast is centred vertically, with no horizontal or vertical offset.
	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	        toast.setDuration(duration);
	        toast.setView(view);
	        toast.show();		 
	 }
	
	 /**
	  * A new thread is created only when none exists or the last one has finished, so repeated
	  * calls while it runs start nothing. A Thread cannot be started twice, which is why a
	  * finished thread is replaced rather than restarted.
	  */
	 public static void startThemeThread(){
		 if(MBApplication.themeThread == null || (MBApplication.themeThread!=null && !MBApplication.themeThread.isAlive())){			
			 MBApplication.themeThread = new ThemeThread();
			 if(DEBUG){
				 Log.d(TAG, "calling theme thread");
			 }
			 // The flag is cleared before start, so a stop request left over from an earlier run
			 // does not carry into the new thread.
			 terminateThemeThread = false;
			 MBApplication.themeThread.start();
		 }
	 }
	 
	 public static void stopThemeThread(){		 		 
		 // Only sets the shared flag; it neither joins nor interrupts the thread, so it returns at
		 // once.
		 terminateThemeThread = true;		 
	 }
	 
	 /**
	  * Like the other preference flags below, this reads the stored boolean keyed by a string
	  * resource on every call. The initial true is always overwritten by the preference value.
	  */
	 public static boolean playBackgroundMusic(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayBackgroundMusic);
		 return result;
	 }
	 
	 public static boolean playSpellSounds(){
		 boolean result = true;
		 
		 result = (SettingsActivity.getBooleanPreference(ctx, R.string.buttonTextPlaySpellSounds));
		 
		 return result;
	 }
	 
	 public static boolean announceCastSpells(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayersCastSpells);
		 
		 return result;
	 }
	 
	 public static boolean announceOpponentCastSpells(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextOpponentsCastSpells);
		 
		 return result;
	 }
	 
	 public static boolean playOpponentSpellSounds(){
		 // Reads its own preference key, separate from the player's spell-sound key used by
		 // playSpellSounds.
		 boolean result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextOpponentSpellSounds);		 		 
		 return result;
	 }
	 
	 public static boolean announceDamageReceived(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextDamageReceived);
		 
		 return result;
	 }
	 
	 public static boolean announceLowHealth(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextLowHealth);
		 
		 return result;
	 }
	 
	 public static boolean announceLowMagic(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextLowMagic);
		 
		 return result;
	 }
	 
	 public static boolean announceSpellPerformance(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextSpellPerformance);
		 
		 return result;
	 }
	 
	 public static boolean playKeyTones(){
		 boolean result = true;		 
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayKeyTones);		 
		 
		 return result;
	 }
	 
	 public static boolean vibrateOnDamageReceived(){
		 boolean result = true;		 
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextVibrateonDamage);		 
		 
		 return result;
	 }
	 
	 public static boolean showEULA(){
		 boolean result = true;		 
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.showEULA);		 
		 
		 return result;
	 }	 
	 
	 /**
	  * Writes the same preference key that showEULA reads.
	  */
	 public static void setShowEULA(boolean showEULA){		 		 
		 SettingsActivity.setBooleanPreference(MBApplication.ctx, R.string.showEULA, showEULA);		 
	 }
	 
	 /**
	  * Kept only in a static field, so the value resets to false whenever the process starts
	  * again.
	  */
	 public static boolean isLicenseVerified() { return licenseVerified; }
	 	
	 public static void setLicenseVerificationState(boolean verified) { licenseVerified = verified; }
	 
	 /**
	  * Vibrates for 1000 milliseconds when the vibrator service was obtained in onCreate.
	  */
	 public static void vibrate(){		 		 		 
		 if(MBApplication.hasVibrator() && vibrator != null){
			 vibrator.vibrate(1000); //for 1 second
		 }
	 }
	 
	 public static boolean announceCancelledSpells(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextCancelledSpells);
		 
		 return result;
	 }		 
	 
	 public static boolean announceCannotCast(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayerCannotCast);
		 
		 return result;
	 }

	 public static boolean announcePlayerNoLongerSilenced(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayerSilenceRemoved);
		 
		 return result;
	 }
	 
	 public static boolean announceOpponentNoLongerSilenced(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextOpponentSilenceRemoved);
		 
		 return result;
	 }
	 
	 public static boolean announcePlayerSilenced(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayerSilenced);
		 
		 return result;
	 }
	 
	 public static boolean announceOpponentSilenced(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextOpponentSilenced);
		 
		 return result;
	 }	 
	
	 public static boolean announcePlayerReflectedSpell(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayerReflectedSpell);
		 
		 return result;
	 }
	 
	 public static boolean announceOpponentReflectedSpell(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextOpponentReflectedSpell);
		 
		 return result;
	 }
	 
	 /**
	  * Reads the same key, buttonTextOpponentShellUsed, as announceOpponentShellSpellUsed, so one
	  * setting controls both.
	  */
	 public static boolean announceOpponentShellSpellUsedDamageGiven(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextOpponentShellUsed);
		 
		 return result;
	 }
	 
	 public static boolean announcePlayerProtectSpellUsed(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayerProtectUsed);
		 
		 return result;
	 }
	 
	 public static boolean announcePlayerShellSpellUsed(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayerShellUsed);
		 
		 return result;
	 }
	 
	 public static boolean announceOpponentProtectSpellUsed(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextOpponentProtectUsed);
		 
		 return result;
	 }
	 
	 public static boolean announceOpponentShellSpellUsed(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextOpponentShellUsed);
		 
		 return result;
	 }
	 
	 /**
	  * Shares its key with announcePlayerProtectSpellUsed.
	  */
	 public static boolean announcePlayerProtectSpellUsedDamageReceived(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayerProtectUsed);
		 
		 return result;
	 }
	 
	 /**
	  * Shares its key with announceOpponentProtectSpellUsed.
	  */
	 public static boolean announceOpponentProtectSpellUsedDamageGiven(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextOpponentProtectUsed);
		 
		 return result;
	 }
	 
	 /**
	  * Shares its key with announcePlayerShellSpellUsed.
	  */
	 public static boolean announcePlayerShellSpellUsedDamageReceived(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlayerShellUsed);
		 
		 return result;	 
	 }
	 
	 public static boolean announceDamageGiven(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextDamageGiven);
		 
		 return result;	 
	 }
	 
	 public static boolean announceMatching(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextMatchedSpells);
		 
		 return result;	 
	 }
	 
	 public static boolean announceInsufficientMagic(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextInsufficientMagic);
		 
		 return result;	 
	 }
	 
	 public static boolean playSoundEffects(){
		 boolean result = true;
		 
		 result = SettingsActivity.getBooleanPreference(MBApplication.ctx, R.string.buttonTextPlaySoundEffects);
		 
		 return result;
	 }
	 
	 //dims any windows underneath the current window based on the amount given
	 public static void dimWindowBeneath(Activity currentActivity, double dimAmount){
		 
		//Dim the background, standard for modal dialogs
	    WindowManager.LayoutParams lp = currentActivity.getWindow().getAttributes();
	    lp.dimAmount=(float)dimAmount; // dimAmount ranges 0.0 - 1.0, 0.0 = no dim, 1.0 = fully dimmed
	    currentActivity.getWindow().setAttributes(lp);
	    // The flag is added after dimAmount is written, and the flag is what makes the window
	    // manager apply that amount.
	    currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
		
	 /**
	  * viewId must name an ImageView, and drawableId must be an animation drawable, because
	  * getBackground is cast to AnimationDrawable.
	  */
	 public static void playAnimationOnView(final Activity currentActivity, int viewId, int drawableId){
			ImageView animView;
			
			// Clears any earlier background first, so the new animation replaces it instead of
			// sitting on top of it.
			stopAnimationOnView(currentActivity, viewId);
			animView = (ImageView)currentActivity.findViewById(viewId);
			animView.setBackgroundResource(drawableId);
			final AnimationDrawable animDrawable = (AnimationDrawable) animView.getBackground();
			
			// start is posted to the view's message queue so it runs after this call returns, once
			// the view can draw its frames.
			animView.post(new Runnable() {    
	            @Override
	            public void run() {    
	                animDrawable.start();        
	            }    
	        }); 		
	}
	 
	public static void stopAnimationOnView(Activity currentActivity, int viewId){
		ImageView animView;
					
		animView = (ImageView)currentActivity.findViewById(viewId);
		// Removing the background detaches the animation drawable; stop is not called on it.
		animView.setBackgroundDrawable(null);				
	}	
	
	/**
	 * Each check matches a whole event name, ignoring case, and every name is different, so at
	 * most one branch runs for a given event and unknown names do nothing. Most branches speak the
	 * message through MainActivity.ttsSpeak when their preference is on.
	 */
	public static void playSoundIfConfigured(String eventType, String message){
		
		if(eventType.equalsIgnoreCase("createCancellingSpellSoundEventMessage")){
			 if(announceCancelledSpells()){
				 MainActivity.ttsSpeak(message);
			 }	      
		}	
		
		if(eventType.equalsIgnoreCase("createCancelledSpellSoundEventMessage")){
			 if(announceCancelledSpells()){
				 MainActivity.ttsSpeak(message);
			 }	      
		}	
      
	  // Both the cannot-cast event and the queue-full event use the same announceCannotCast
	  // setting.
	  if(eventType.equalsIgnoreCase("createCannotCastSoundEventMessage") ||
		 eventType.equalsIgnoreCase("createQueueFullSoundEventMessage")){  
		  if(announceCannotCast()){
			  MainActivity.ttsSpeak(message);
		  }
	  }
	  if(eventType.equalsIgnoreCase("createNoLongerSilencedSoundEventMessage")){  
		  if(announcePlayerNoLongerSilenced()){
			  MainActivity.ttsSpeak(message);
		  }
	  }
	  if(eventType.equalsIgnoreCase("createSpellReflectedSoundEventMessage") ){  
		  if(announcePlayerReflectedSpell()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	  
	  if(eventType.equalsIgnoreCase("createOpponentReflectedSpellSoundEventMessage") ){  
		  if(announceOpponentReflectedSpell()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	  	  
	  if(eventType.equalsIgnoreCase("createPlayerSilencedSoundEventMessage")){  
		  if(announcePlayerSilenced()){
			  MainActivity.ttsSpeak(message);
		  }
	  }
	  if(eventType.equalsIgnoreCase("createPlayerHasSilencedSoundEventMessage")){  
		  if(announceOpponentSilenced()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	  
	  if(eventType.equalsIgnoreCase("createDamageGivenSoundEventMessage")){  
		  if(announceDamageGiven()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	 
	  // The opponent-damage-received event is gated by announceDamageReceived.
	  if(eventType.equalsIgnoreCase("createOpponentDamageReceivedSoundEventMessage")){  
		  if(announceDamageReceived()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	  	  
	  if(eventType.equalsIgnoreCase("createOpponentShellSpellUsedDamageGivenSoundEventMessage")){  
		  if(announceOpponentShellSpellUsedDamageGiven()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	 
	  if(eventType.equalsIgnoreCase("createShellSpellUsedDamageReceivedSoundEventMessage")){  
		  if(announcePlayerShellSpellUsedDamageReceived()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	 	  	  
	  if(eventType.equalsIgnoreCase("createOpponentShellSpellUsedSoundEventMessage")){  
		  if(announceOpponentShellSpellUsed()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	 
	  if(eventType.equalsIgnoreCase("createShellSpellUsedSoundEventMessage")){  
		  if(announcePlayerShellSpellUsed()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	 	  	  
	  
	  if(eventType.equalsIgnoreCase("createOpponentProtectSpellUsedSoundEventMessage")){  
		  if(announceOpponentProtectSpellUsed()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	 
	  if(eventType.equalsIgnoreCase("createProtectSpellUsedSoundEventMessage")){  
		  if(announcePlayerProtectSpellUsed()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	 
	  
	  if(eventType.equalsIgnoreCase("createOpponentProtectSpellUsedDamageGivenSoundEventMessage")){  
		  if(announceOpponentProtectSpellUsedDamageGiven()){
			  MainActivity.ttsSpeak(message);
		  }
	  }	 
	  if(eventType.equalsIgnoreCase("createProtectSpellUsedDamageReceivedSoundEventMessage")){  
		  if(announcePlayerProtectSpellUsedDamageReceived()){
			  MainActivity.ttsSpeak(message);
		  }
	  }
	  if(eventType.equalsIgnoreCase("createLowMPAlertSoundEventMessage")){  
		  if(MBApplication.announceLowMagic()){
			  MainActivity.ttsSpeak(message);
		  }	      
	 }	
	  if(eventType.equalsIgnoreCase("createLowHPAlertSoundEventMessage")){  
		  if(MBApplication.announceLowHealth()){
			  MainActivity.ttsSpeak(message);
		  }	      
	 }	
	 if(eventType.equalsIgnoreCase("createSpellMatchedSoundEventMessage")){  
		  if(MBApplication.announceMatching()){
			  MainActivity.ttsSpeak(message);
		  }	      
	 }	
	 
	 // Matched and not-matched spells share the single announceMatching setting.
	 if(eventType.equalsIgnoreCase("createSpellNotMatchedSoundEventMessage")){  
		  if(MBApplication.announceMatching()){
			  MainActivity.ttsSpeak(message);
		  }	      
	 }	
	 if(eventType.equalsIgnoreCase("createInsufficientMagicSoundEventMessage")){  
		  if(MBApplication.announceInsufficientMagic()){
			  MainActivity.ttsSpeak(message);
		  }	      
	 }	
	
	 if(eventType.equalsIgnoreCase("createGestureRecognisedSoundEventMessage")){
		 if(announceCastSpells()){
			 MainActivity.ttsSpeak(message);
		 }		 
	 }
	 
	 if(eventType.equalsIgnoreCase("createGestureRecognisedPerformanceSoundEventMessage")){
			 if(announceSpellPerformance()){
				 MainActivity.ttsSpeak(message);
			 }			 
	 }	
	
	 //for spell sound events the message holds the spell name
	 if(eventType.equalsIgnoreCase("createGestureRecognisedSpellSoundEventMessage")){
		 if(playSpellSounds()){
		 	// The message is resolved to a Spell through spellBook, and that spell's sound is
		 	// played instead of being spoken.
		 	Audio.playSpellSound(spellBook.getSpellByName(message)); 
		 }
	 }
	 
	 // Opponent spell sounds have their own setting, separate from playSpellSounds.
	 if(eventType.equalsIgnoreCase("createGestureRecognisedOpponentSpellSoundEventMessage")){
		 if(playOpponentSpellSounds()){
		 	Audio.playSpellSound(spellBook.getSpellByName(message));   
		 }
	 }	
	 
     // This branch and the static-spell branch below both use announceOpponentCastSpells.
     if(eventType.equalsIgnoreCase("createOpponentGestureRecognisedProjectableSoundEventMessage")){
			 if(announceOpponentCastSpells()){
				 MainActivity.ttsSpeak(message);
			 }		 
	 }		 
	
     if(eventType.equalsIgnoreCase("createOpponentGestureRecognisedStaticSoundEventMessage")){
     	 if(announceOpponentCastSpells()){
				 MainActivity.ttsSpeak(message);
		}	     	 
	 }			 	 		
}
	 
	 /**
	  * Maps the message to a star count by comparing it, ignoring case, with the localised
	  * performance strings. For example, a message equal to spellPerformanceGood gives 3 stars,
	  * and a message that matches none of them gives 0. The text and the star bitmap are shown in
	  * a short green flash.
	  */
	 public static void displaySpellPerformance(Activity act, String message){
		 
		 int stars = 0;
		 
		 if(message.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformancePerfect))){
			 stars = 5;
		 }else if(message.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformanceVeryGood))){  
			 stars = 4;
		 }else if(message.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformanceGood))){  
			 stars = 3;
		 }else if(message.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformancePoor))){
			 stars = 2;
		 }else if(message.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformanceVeryPoor))){
			 stars = 1;
		 }
		 LayoutInflater inflator = act.getLayoutInflater();
		 View view = inflator.inflate(R.layout.flash_green, (ViewGroup)act.findViewById(R.id.toast_layout_root));
		 TextView text = (TextView) view.findViewById(R.id.flash_text_view);
	     text.setTypeface(MBApplication.wizardFont);
	        
	     text.setText(message);
	        
	     Toast toast = new Toast(act);
	     toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	     toast.setDuration(Toast.LENGTH_SHORT);
	     toast.setView(view);
	            
	     //show the star rating above the message
	     text.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(ctx.getResources(), DrawUtils.getStarPerformanceBitmap(stars)), null, null);	     
	     
	     // The star drawable is set on the same TextView that the toast already holds, so it
	     // appears when the toast is shown.
	     toast.show(); 		 		 
	 } 		 
	 
	
		/**
		 * bgColor must be Color.RED, Color.MAGENTA or Color.YELLOW. YELLOW uses the gold layout
		 * with black text, and the other two use white text. gravity and yOffset position the
		 * toast, which always shows for LENGTH_LONG.
		 */
		public static void displayStarFlash(Activity act, String message, int gravity, int yOffset, int bgColor){
			
        	LayoutInflater inflator = act.getLayoutInflater();
        	View view = null;
        	int textColor = Color.WHITE;
        	
        	switch(bgColor){
        		case Color.RED:
        			view = inflator.inflate(R.layout.flash_star_red, (ViewGroup)act.findViewById(R.id.toast_layout_root));
        			break;
        		case Color.MAGENTA:
        			view = inflator.inflate(R.layout.flash_star_magenta, (ViewGroup)act.findViewById(R.id.toast_layout_root));
        			break;
        		case Color.YELLOW:
        			view = inflator.inflate(R.layout.flash_star_gold, (ViewGroup)act.findViewById(R.id.toast_layout_root));
        			textColor = Color.BLACK;
        			break;    			
        	}
        	TextView text = (TextView) view.findViewById(R.id.flash_text_view);
        	text.setTypeface(MBApplication.wizardFont);
	        text.setTextSize(yOffset); 	        
	        
	        text.setText(message);
	        text.setTextColor(textColor);
	        
	        Toast toast = new Toast(act);
	        toast.setGravity(gravity, 0, yOffset);
	        toast.setDuration(Toast.LENGTH_LONG);
	        toast.setView(view);
	        toast.show();
	        
	        if(MBApplication.playSoundEffects()){
	        	// The notification sound is played only when sound effects are enabled in the
	        	// settings.
	        	Audio.playSound(Audio.Sound.notification, 0);
	        }	        	        	        
		}		 
	
	 /**
	  * Returns "" if looking up the package fails for any reason, including when ctx is still
	  * null, because every exception is caught.
	  */
	 public static String getAppVersion(){
		String result = "";
		
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			result = pInfo.versionName;
		} catch (Exception e) {
			if(DEBUG){
				Log.d(TAG, "got exception on getting version number: " + e.getMessage());	
			}
			
		}			
		
		return result;
	 }
	
	 /**
	  * Uses the resource display metrics when ctx and its resources exist; otherwise, or when the
	  * width is 0, returns 800. On a 1080-pixel-wide screen it returns 1080.
	  */
	 @SuppressWarnings("deprecation")
	public static int getScreenWidth(){
		 int result = 0;
		 
		 DisplayMetrics metrics = new DisplayMetrics();
		 if(ctx != null){
			 if(ctx.getResources() != null){
				 metrics = ctx.getResources().getDisplayMetrics();
			 }
		 }
	   	 result = ((metrics!=null) && (metrics.widthPixels != 0)) ? metrics.widthPixels: 800; //just default in case
	   	 if(DEBUG){
	   		Log.d(TAG, "determing screen width as " + result);
	   	 }
	   	 
	   	 return result;
		 
	 }
	 
	 @SuppressWarnings("deprecation")
	public static int getScreenHeight(){
		 int result = 0;		 
		 
		 DisplayMetrics metrics = new DisplayMetrics();
		 if(ctx != null){
			 if(ctx.getResources() != null){
				 metrics = ctx.getResources().getDisplayMetrics();
			 }
		 }
	   	 // The fallback works the same way as in getScreenWidth, with 480 as the default height.
	   	 result = ((metrics!=null) && (metrics.heightPixels != 0)) ? metrics.heightPixels: 480; //just default in case;
	   	 
	   	 if(DEBUG){
	   		 Log.d(TAG, "determing screen height as " + result);
	   	 }
	   	 
	   	 return result;		 
	 }
	 
	 /**
	  * Half the screen width: 1080 gives 540, and the 800 fallback gives 400.
	  */
	 public static int getScaledProfileWidth(){
		 int result = 0;
		 
		 result = MBApplication.getScreenWidth() / 2;		 		
		 
		 return result;
	 }
	 
	 /**
	  * A quarter of the screen height: 1920 gives 480, and the 480 fallback gives 120.
	  */
	 public static int getScaledProfileHeight(){
		 int result = 0;
		 
		 result = MBApplication.getScreenHeight() / 4;
		 
		 return result;
	 }	 
	
	 public static int getScaledSpellCardWidth(){
		 int result = 0;
		 
		 // Divides by 2.5 in double arithmetic and then truncates: 1080 gives 432, and 800 gives
		 // 320.
		 result = (int)(MBApplication.getScreenWidth() / 2.5); 
		 
		 return result;
	 }
	 
	 public static int getScaledSpellCardHeight(){
		 int result = 0;
		 
		 // Integer division by 3: 1920 gives 640, and 480 gives 160.
		 result = MBApplication.getScreenHeight() / 3;
		 
		 return result;
	 }
	 
	 /**
	  * Sets ctx only when it is null, so a context stored earlier is never replaced.
	  */
	 public void checkAndSetContextIfRequired(){
		//save application context if its currently not
		 if(ctx == null){
			ctx = this.getApplicationContext();
		 }
	 }
	
}
