/*
 * Creates a new player or edits the current one: a name, an avatar from a fixed list of profile
 * drawables, and a left or right hand. The mode comes from boolean extras in the starting intent.
 * Choices are held in fields until Save, which writes them into MBApplication.gameState, while
 * Cancel finishes without writing. Reset asks for confirmation through ConfirmActionActivity and
 * resets the current player only on RESULT_OK. Listeners, the hand image and the gallery are set
 * up again on each resume, and onPause saves the game state.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

public class PlayerEditActivity extends Activity implements View.OnClickListener{

	private static String TAG = "EditPlayerActivity";

	private static boolean DEBUG;

	/**
	 * NOT_SET is used when neither extra is present. Save then writes nothing and only finishes.
	 */
	enum Mode{NEW,EDIT,NOT_SET};
	private Mode editMode = Mode.NOT_SET;

	/**
	 * The order matters: gallery position, index here and the number passed to
	 * setAvatarDrawableName are the same value. With 18 entries, valid positions run from 0 to 17.
	 */
	static int[] profileIds =
	{
		R.drawable.profile0,
		R.drawable.profile1,
		R.drawable.profile2,
		R.drawable.profile3,
		R.drawable.profile4,
		R.drawable.profile5,
		R.drawable.profile6,
		R.drawable.profile7,
		R.drawable.profile8,
		R.drawable.profile9,
		R.drawable.profile10,
		R.drawable.profile11,
		R.drawable.profile12,
		R.drawable.profile13,
		R.drawable.profile14,
		R.drawable.profile15,
		R.drawable.profile16,
		R.drawable.profile17
	};
	
	/**
	 * Starts at 0 for a new player. In EDIT mode onCreate replaces it with the player's stored
	 * avatar index.
	 */
	int currentSelectedAvatarPosition=0;
	/**
	 * Seeded from the current player in onCreate, even in NEW mode, so a new player starts with
	 * that player's handedness. Taps toggle it, and Save writes it.
	 */
	private boolean currentRHSetting;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTheme(R.style.Theme); //need this because the light theme interferes with the app

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.player_edit);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// setModeFromIntent reads getIntent() itself; here it is handed that same intent.
		setModeFromIntent(this.getIntent());
		currentRHSetting = MBApplication.gameState.getCurrentPlayer().isRH();
		// Only here, so a typed name and a picked avatar survive a pause and resume.
		if(editMode==Mode.EDIT) {
			populateEditTextWithCurrentPlayersName();
			currentSelectedAvatarPosition = MBApplication.gameState.getCurrentPlayer().getAvatarDrawableNameIdx();
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.help_menu_item:
			HelpDialog helpD = new HelpDialog(this, 
					MBApplication.getStr(R.string.player_edit_activity_help_text_title),
					MBApplication.getStr(R.string.player_edit_activity_help_text), 0);
			return true;
		case R.id.website_menu_item:
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.website_address)));
			startActivity(i);
			return true;
		case R.id.quit_menu_item:
			MBApplication.pool.release();
			MBApplication.pool=null;
			finish();
			break;
		case R.id.video_menu_item:
			Intent ii = new Intent(Intent.ACTION_VIEW, Uri
					.parse(MBApplication.getStr(R.string.video_tutorial_address)));
			startActivity(ii);
			return true;

		}
		return false;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (DEBUG)Log.d(TAG, this.getComponentName().getShortClassName() + " onRestoreInstanceState");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (DEBUG)Log.d(TAG, this.getComponentName().getShortClassName() + " onRestart");
	}

	
	@Override
	public void onResume() {
		super.onResume();
		if (DEBUG)Log.d(TAG, this.getComponentName().getShortClassName() + " onResume");
		
		// Listeners are reattached on every resume. The reset button is set to GONE here before
		// its enabled state is chosen by mode below.
		Button b = (Button) findViewById(R.id.buttonSavePlayer);
		b.setOnClickListener(this);
		
		b = (Button) findViewById(R.id.buttonResetPlayer);
		b.setVisibility(View.GONE);
		
		b = (Button) findViewById(R.id.buttonCancelPlayerEdit);
		b.setOnClickListener(this);
		
		ImageView iv = (ImageView) findViewById(R.id.imageViewLeftRightHandedChoice);
		iv.setOnClickListener(this);
		
		updateHandImage();
		
		MBApplication.initialiseViewFont(findViewById(android.R.id.content));
		
		if(editMode==Mode.EDIT) {
			ViewUtils.enableButton(this, R.id.buttonResetPlayer, true);
		}
		
		if(editMode==Mode.NEW)
			ViewUtils.enableButton(this, R.id.buttonResetPlayer, false);
				
		// Decodes all drawables again on each resume and reselects currentSelectedAvatarPosition,
		// so a pick made before a pause is restored.
		displayGallery();
	}
	
	private void displayGallery()
    {
        Gallery g = (Gallery) findViewById(R.id.galleryAvatarSelection);
                
        GalleryAdapter ad = new GalleryAdapter(this);
        
        populateGalleryAdapter(ad);
     
        g.setAdapter(ad);
        g.setSelection(currentSelectedAvatarPosition);
        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				if(DEBUG)Log.d(TAG, "selected poistion now "+position);
				
				// Only the field changes; the player is untouched until Save.
				currentSelectedAvatarPosition = position;
			}
        }); 
    }
	
	private void populateEditTextWithCurrentPlayersName() {
		
			EditText editTextNameEntry = (EditText) findViewById(R.id.editTextNameEntry);
			editTextNameEntry.setText(MBApplication.gameState.getCurrentPlayer().getName());
			// set the position of the cursor to be after the currently defined name
			editTextNameEntry.setSelection(editTextNameEntry.getText().length());
		
	}

	/**
	 * If both extras are true, EDIT wins. If neither is true, the mode is NOT_SET.
	 */
	private void setModeFromIntent(Intent i) {
		
				
		boolean editMode = getIntent().getBooleanExtra(MBApplication.getStr(R.string.keyPlayerEditMode), false);
		boolean newPlayer = getIntent().getBooleanExtra(MBApplication.getStr(R.string.keyPlayerNewMode), false);
		
		if(editMode) this.editMode = Mode.EDIT;
		else if(newPlayer) this.editMode = Mode.NEW;
		else this.editMode = Mode.NOT_SET;
		
	}

	private void populateGalleryAdapter(GalleryAdapter ad) {
    	
    	for(int i = 0; i<profileIds.length;i++)
    		ad.addImage(BitmapFactory.decodeResource(this.getResources(),profileIds[i])); 
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);
		if (DEBUG)Log.d(TAG, this.getComponentName().getShortClassName() + " onSaveInstanceState");
	}

	@Override
	public void onPause() {

		// make sure the state is saved.
		MBApplication.saveGameState();

		super.onPause();
		if (DEBUG)Log.d(TAG, this.getComponentName().getShortClassName() + " onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (DEBUG)Log.d(TAG, this.getComponentName().getShortClassName() + " onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DEBUG)Log.d(TAG, this.getComponentName().getShortClassName() + " onDestroy");
	}
	
	@Override
	public void onClick(View v) {
		if (DEBUG)Log.d(TAG, "onClick");
		
		if(MBApplication.playKeyTones())
			Audio.playKeyTone();

		switch(v.getId()) {
		
		case R.id.buttonSavePlayer:

			// A new Player is built from the typed text, chosen avatar and hand, added to the game
			// state, and made current.
			if(editMode == Mode.NEW)
			{
				if (DEBUG)Log.d(TAG, "saving new player");
				
				EditText editTextNameEntry = (EditText) findViewById(R.id.editTextNameEntry);
				Player p = new Player(editTextNameEntry.getText().toString());
				p.setAvatarDrawableName("profile", currentSelectedAvatarPosition);
				p.setRH(currentRHSetting);
				
				MBApplication.gameState.addPlayer(p);
				
				// Points the shared selection at index count minus one. For example, it is 2 after
				// the list grows to three players.
				MBApplication.gameState.currentSelectedPlayer = MBApplication.gameState.getNosPlayers()-1;
				
			}
			else if(editMode == Mode.EDIT)
			{
				if (DEBUG)Log.d(TAG, "saving current player");
								
				EditText editTextNameEntry = (EditText) findViewById(R.id.editTextNameEntry);
				Player p = MBApplication.gameState.getCurrentPlayer();
				p.setRH(currentRHSetting);
				p.setAvatarDrawableName("profile", currentSelectedAvatarPosition);
				p.setName(editTextNameEntry.getText().toString());
				
				// In debug, the name field doubles as a gesture-threshold input. Text like "0.8"
				// parses and becomes MBApplication.gestureThreshold with a green toast, though the
				// name has already been set to "0.8". Non-numeric text leaves the value at 0, and
				// nothing changes.
				if(DEBUG)
				{
					float newGesThres = 0;
					
					try
					{
						newGesThres=Float.parseFloat(editTextNameEntry.getText().toString());
					}
					catch(NumberFormatException nfe)
					{
						
					}
					
					if(newGesThres!=0)
					{
						MBApplication.gestureThreshold = newGesThres;
						MBApplication.flashMessage(this,"threshold set to "+ newGesThres,Toast.LENGTH_SHORT, Color.GREEN);
					}
				}
			}
			
			// Reached in every mode, including NOT_SET, so Save always closes the screen.
			this.finish();
			
			break;
			
		case R.id.buttonResetPlayer:
			
			Intent i = new Intent(this,ConfirmActionActivity.class);
			i.putExtra(MBApplication.getStr(R.string.keyConfirmationTextToDisplay), 
					MBApplication.getStr(R.string.textViewConfirmResetPlayer));
			// The button id is the request code that onActivityResult checks.
			startActivityForResult(i, R.id.buttonResetPlayer);
						
			break;
		
		case R.id.buttonCancelPlayerEdit:
			
			this.finish();
			
			break;
		case R.id.imageViewLeftRightHandedChoice:
			// Flips only the local setting and its image; the player changes on Save.
			currentRHSetting = !currentRHSetting;
			updateHandImage();
			break;
		}
	}

	private void updateHandImage() {
		ImageView iv = (ImageView) findViewById(R.id.imageViewLeftRightHandedChoice);
		if(currentRHSetting)
			iv.setImageResource(R.drawable.right_hand);
		else
			iv.setImageResource(R.drawable.left_hand);	
		 
	}

	/**
	 * The reset happens as soon as it is confirmed, independent of Save, so Cancel afterwards does
	 * not undo it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == R.id.buttonResetPlayer && resultCode == Activity.RESULT_OK) //only if we confirmed
		{
			MBApplication.gameState.getCurrentPlayer().resetPlayer();
				
		}
		
		
	}

	
	
	
}
