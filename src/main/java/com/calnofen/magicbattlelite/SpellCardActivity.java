/*
 * Shows one spell's card and lets the player practise its gesture until the spell is learnt.
 * onCreate reads the spell's level, position and learnt flag from the launching intent. onResume
 * draws the card, registers eventHandler as the application-wide message handler, connects gesture
 * recognition and re-enables the button. Pressing the button starts recognition and greys the
 * button, and eventHandler marks the spell learnt for the current player on a perfect or very good
 * performance. onPause stops recognition and disconnects, so each onResume must reconnect.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * SpellCardActivity provides an interface for learning how to cast a spell.
 *
 */

public class SpellCardActivity extends Activity implements View.OnClickListener{
	/**
	 * While this is false, every log call in this class is skipped.
	 */
	private static boolean DEBUG = false;
	private static String TAG = "SpellCardActivity";
	
	/**
	 * Position and level index the spell in spellBook and in the player's learnt state; both are
	 * set once in onCreate.
	 */
	int position = 0;
	int level = 0;
	/**
	 * Only chooses the button label in onResume; the handler checks learnt state on the player
	 * instead.
	 */
	boolean learnt = false;
	
	//custom event handler
	public Handler eventHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (DEBUG) Log.d(TAG, "SpellCardActivity Handler received message " + msg.what);
			// msg.what is used as an ordinal of MessageType, so a value outside its range throws
			// ArrayIndexOutOfBoundsException.
			switch(MessageFactory.MessageType.values()[msg.what])
			{
				case FLASH:
					// The flash text, duration and colour all come from the message bundle under
					// keys read from string resources.
					MBApplication.flashMessage(SpellCardActivity.this, 
							(String) msg.getData().get(MBApplication.getStr(R.string.keyFlashName)), 
							msg.getData().getInt(MBApplication.getStr(R.string.keyMessageLength)), 
							msg.getData().getInt(MBApplication.getStr(R.string.keyMessageFlashColour)));
					break;
				case LOCAL_GESTURE_RECOGNISED:
					String spellName = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));
					String spellPerformance = msg.getData().getString(MBApplication.getStr(R.string.keySpellPerformance));
										
					// Looked up again for each message from the level and position fixed in
					// onCreate.
					Spell spell = MBApplication.spellBook.lookupSpell(level, position);

					//Check this is the spell we're trying to learn
					if (spellName.equalsIgnoreCase(SpellCardActivity.this.getString(spell.getSpellNameStringId())))
					{
						Audio.gestureRecognised(spellName, spellPerformance);
						
						MBApplication.displaySpellPerformance(SpellCardActivity.this, spellPerformance);
						
						// A spell that is already learnt still gets sound and performance
						// feedback, but no learnt or not-learnt message.
						if (!MBApplication.gameState.getCurrentPlayer().isSpellLearnt(level, position))
						{
							// Both comparisons ignore case; any other grade leaves the spell
							// unlearnt and shows the not-learnt flash.
							if (spellPerformance.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformancePerfect)) || spellPerformance.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformanceVeryGood)))
							{
								MBApplication.flashMessage(SpellCardActivity.this, MBApplication.getStr(R.string.announcementSpellLearnt) + " " + spellName, Toast.LENGTH_LONG, Color.GREEN);
							
								// Stored on the current player, so later matches skip this branch
								// through the check above.
								MBApplication.gameState.getCurrentPlayer().setSpellLearnt(level, position);
							}
							else
							{
								MBApplication.flashMessage(SpellCardActivity.this, MBApplication.getStr(R.string.announcementSpellNotLearnt) + " ", Toast.LENGTH_LONG, Color.YELLOW);
							}
						}
					}
					break;
				default:
					break;
			}			
		}
	};		
 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);    
        // The theme and window feature are set before setContentView, because requesting a feature
        // after content is added throws.
        setTheme(R.style.Theme);        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spellcard);
        
        //Make the window translucent
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        //Make the window full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		//Get Custom Intent Parameters
		position = getIntent().getIntExtra(MBApplication.getStr(R.string.intentTextPosition), 0);
		// Missing extras fall back to level 0, position 0 and not learnt.
		level = getIntent().getIntExtra(MBApplication.getStr(R.string.intentTextLevel), 0);
		learnt = getIntent().getBooleanExtra(MBApplication.getStr(R.string.intentTextLearnt), false);
    }
    
	@Override
	public void onClick(View v) 
	{
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onClick");
	    
		// The key tone plays for every click, before the view id is checked.
		if (MBApplication.playKeyTones())
			Audio.playKeyTone();
		
		if (v.getId() == R.id.buttonLearnAction)
		{
			// The button stays disabled until onStopRecognising runs, which only onResume calls.
			onStartRecognising();
		}
	}
	
	//Menu Options
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.options_menu, menu);
		return true;
	}

	//Menu Option Items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Handle item selection
		switch (item.getItemId())
		{
			case R.id.quit_menu_item:
			{
				// The shared pool is released and cleared before the activity finishes.
				MBApplication.pool.release();
				MBApplication.pool = null;
				finish();
				break;
			}
			case R.id.help_menu_item:
			{
				// The dialog is constructed with a title, text and gesture image, and is not kept
				// in a variable.
				new HelpDialog(SpellCardActivity.this,
						MBApplication.getStr(R.string.spell_card_activity_help_text_title),
						MBApplication.getStr(R.string.spell_card_activity_help_text),
						R.drawable.gesture_wiggles_left_to_right
				);
				return true;
			}
			case R.id.website_menu_item:
			{
				// startActivity throws ActivityNotFoundException if no app can open the address.
				startActivity(
					new Intent(Intent.ACTION_VIEW, 
							Uri.parse(MBApplication.getStr(R.string.website_address))));
				return true;
			}
			case R.id.video_menu_item:
			{
				// Like the website item, this opens an external viewer for an address taken from
				// resources.
				startActivity(
					new Intent(Intent.ACTION_VIEW, 
							Uri.parse(MBApplication.getStr(R.string.video_tutorial_address))));
				return true;
			}
		}
		
		// Unmatched items end here and report the item as not handled, as does quit, which breaks
		// instead of returning.
		return false;
	}
	
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onRestoreInstanceState");
    }
    
    @Override
    public void onRestart() 
    {
    	super.onRestart();
    	if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onRestart");
    }
    
    @Override
    public void onResume() 
    {
    	if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onResume");
    	    	   	    	
    	//Set application-wide message handler
    	MBApplication.setMessageHandler(eventHandler);

        //Open spell
        ImageView image = (ImageView)findViewById(R.id.imageViewSpellcard);
                
        // This is the same lookup as in the handler, so the card shown matches the spell being
        // tested.
        Spell spell = MBApplication.spellBook.lookupSpell(level, position);
        
        Player player = MBApplication.gameState.getCurrentPlayer();
        
        String spellName = getString(spell.getSpellNameStringId());
        // Whether the current player has this spell as custom picks which card bitmap is drawn.
        boolean isCustom = player.isCustom(spellName);
        
        image.setImageBitmap(spell.getSpellCard(isCustom));
        
        //Connect to gesture recognition service
        MBApplication.gestureRecognition.connect(this);
        
		//Set Up the Learn/Practice Button
		Button button = (Button)findViewById(R.id.buttonLearnAction);
        button.setOnClickListener(this);
		// The label depends only on the intent flag read in onCreate.
		if (learnt)
			button.setText(R.string.buttonTextPracticeSpell);
		else
			button.setText(R.string.buttonTextLearnSpell);

		//Set all fonts
		MBApplication.initialiseViewFont(findViewById(android.R.id.content));
		
		//Reset learn button
		onStopRecognising();
		
    	// super.onResume is called last, after handler registration, connection and button reset.
    	super.onResume();
    }
 
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onSaveInstanceState");    	    	    	 
     }

    @Override
    public void onPause() 
    {
    	if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onPause");
    	
        //Stop recognising gestures and disconnect from Gesture recognition service
        MBApplication.gestureRecognition.stopRecognising();
        // Recognition is stopped while still connected, then the service is released; onResume
        // reconnects.
        MBApplication.gestureRecognition.disconnect(this);
    	
    	super.onPause();
    }
    
    @Override 
    public void onStop()
    {
    	super.onStop();
    	if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onStop");
    }
    
    @Override 
    public void onDestroy()
    {
    	super.onDestroy();
    	if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() +  " onDestroy");
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() +  " onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Recognition runs for the current player, the same player whose learnt state eventHandler
	 * updates.
	 */
	private void onStartRecognising()
	{
        //Switch on gesture recognition
        MBApplication.gestureRecognition.startRecognisingForThisPlayer(MBApplication.gameState.getCurrentPlayer());

        //Disable learn button
        ViewUtils.enableButton(this, R.id.buttonLearnAction, false);
	}
	
	/**
	 * Called from onResume so the screen returns with recognition off and the button usable.
	 */
	private void onStopRecognising()
	{
        //Stop recognising gestures
        MBApplication.gestureRecognition.stopRecognising();

        //Enable learn button
        ViewUtils.enableButton(this, R.id.buttonLearnAction, true);
	}
}
