/*
 * Shows a full-screen player screen: a gallery of player cards, the selected player's three
 * spell-level images, a stats table, and buttons to edit the player or open the offer wall. Every
 * redraw goes through updateScreen, which rebuilds the gallery, spell images, stats and button
 * states from the shared MBApplication.gameState. Its currentSelectedPlayer index decides which
 * player is shown. On each resume the activity connects to Tapjoy and asks for the currency
 * balance. The reply stores the balance in MBApplication and posts UPDATE_DISPLAY, plus LEVEL_UP
 * when earned, to msgHandler. onPause saves the game state before the screen leaves the
 * foreground.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.Tapjoy;

public class PlayerDetailsActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,TJGetCurrencyBalanceListener{ 

	private static String TAG = "PlayerDetailsActivity";

	/**
	 * Private and never assigned in this class, so it keeps Java's default of false and every
	 * guarded log call is skipped.
	 */
	private static boolean DEBUG;

	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so
	 * handleMessage runs on that thread. msg.what must be a MessageFactory.MessageType ordinal,
	 * because values()[msg.what] throws ArrayIndexOutOfBoundsException for anything outside that
	 * range.
	 */
	public Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			if (DEBUG) Log.d(TAG, "PlayerDetailsActivity Handler received message "+MessageFactory.MessageType.values()[msg.what].name());

            // Message types without a case here are ignored.
            switch (MessageFactory.MessageType.values()[msg.what])
            {

			case UPDATE_DISPLAY:
				updateScreen();
				
				break;

			case LEVEL_UP:
				if(DEBUG) Log.d(TAG, "leveling up");
				ExperienceModel.showLevelUpFlash(PlayerDetailsActivity.this, MBApplication.gameState.getCurrentPlayer());
				break;

			};
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTheme(R.style.Theme); // need this because the light theme
										// interferes with the app

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must come after requestWindowFeature, because Android rejects window features requested
		// once content has been set.
		setContentView(R.layout.player_details);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// First draw. onResume calls updateScreen again, so the screen is built twice on a fresh
		// start.
		updateScreen();
	}
	
	/**
	 * Each call makes a fresh adapter and decodes one card per player. It reselects the shared
	 * current index so the gallery stays on the shown player after a rebuild.
	 */
	private void displayGallery()
    {
        Gallery g = (Gallery) findViewById(R.id.galleryPlayerSelection);
                
        GalleryAdapter ad = new GalleryAdapter(this);
        
        populateGalleryAdapter(ad);
     
        g.setAdapter(ad);
        g.setSelection(MBApplication.gameState.currentSelectedPlayer);
        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				// The editor screen also writes this shared index after adding a player.
				// updateScreen then redraws everything, including this gallery.
				MBApplication.gameState.currentSelectedPlayer = position;
				updateScreen();
			}
        }); 
    }
	
	/**
	 * Sizes are derived from the screen width: title height is width/16 and icon height is
	 * width/8. For example, 800 pixels gives 50 and 100. Levels 0, 1 and 2 go to the three image
	 * views. onClick has no case for their ids, so tapping one only plays the key tone.
	 */
	protected void setCurrentPlayerSpellsImage()
	{
		ImageView spelltitleImageView = (ImageView) findViewById(R.id.imageViewSpellbookTitle);
		Player player = MBApplication.gameState.getCurrentPlayer();

		
		int width = MBApplication.getScreenWidth();
		
		int titleHeight = width/16;
		int topAndBottom = 5;
		int leftOffset = 5;
		
		spelltitleImageView.setImageBitmap(DrawUtils.getSpellbookTitleImage(MBApplication.getStr(R.string.textView_spell_book), MBApplication.getScreenWidth(), titleHeight, topAndBottom, leftOffset));

		ImageView spelllevelImageView = (ImageView) findViewById(R.id.imageViewPlayersCurrentSpells1);
		int scaledIconHeight = width/8;
		int scaledTopAndBottom = 5;

		spelllevelImageView.setImageBitmap(SpellSummary.getSpellLevelSummaryImage(player, 0, width, scaledIconHeight, scaledTopAndBottom, false, 0));
		spelllevelImageView.setOnClickListener(this);

		spelllevelImageView = (ImageView) findViewById(R.id.imageViewPlayersCurrentSpells2);
		spelllevelImageView.setImageBitmap(SpellSummary.getSpellLevelSummaryImage(player, 1, width, scaledIconHeight, scaledTopAndBottom, false, 1));
		spelllevelImageView.setOnClickListener(this);
		
		spelllevelImageView = (ImageView) findViewById(R.id.imageViewPlayersCurrentSpells3);
		spelllevelImageView.setImageBitmap(SpellSummary.getSpellLevelSummaryImage(player, 2, width, scaledIconHeight, scaledTopAndBottom, false, 2));
		spelllevelImageView.setOnClickListener(this);
	}

    /**
     * Adds cards in player-list order, so gallery position i is player index i. The item click
     * listener relies on that when it stores the position.
     */
    private void populateGalleryAdapter(GalleryAdapter ad) {
    	
    	for(int i = 0; i<MBApplication.gameState.getNosPlayers();i++)
    		ad.addImage(DrawUtils.getPlayerCard(MBApplication.gameState.getPlayerList().elementAt(i), MBApplication.getScaledProfileWidth(), MBApplication.getScaledProfileHeight())); 
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	/**
	 * Handled items return true. Quit breaks out of the switch and falls to return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.help_menu_item:
			HelpDialog helpD = new HelpDialog(this, 
					MBApplication.getStr(R.string.player_details_activity_help_text_title),
					MBApplication.getStr(R.string.player_details_activity_help_text), 0);
			return true;
		case R.id.website_menu_item:
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse(MBApplication.getStr(R.string.website_address)));
			startActivity(i);
			return true;
		case R.id.quit_menu_item:
			// Releases the shared pool and clears the static reference before finishing.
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
		if (DEBUG)
			Log.d(TAG, this.getComponentName().getShortClassName()
					+ " onRestoreInstanceState");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (DEBUG)
			Log.d(TAG, this.getComponentName().getShortClassName() + " onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume. The balance arrives later through onGetCurrencyBalanceResponse or
		// its failure callback.
		TapjoyManager.connect(this);
		Tapjoy.getCurrencyBalance(this);
		
		if (DEBUG)
			Log.d(TAG, this.getComponentName().getShortClassName() + " onResume");
		
		if (DEBUG) Log.d(TAG, MBApplication.gameState.toString());

		MBApplication.initialiseViewFont(findViewById(android.R.id.content));

		updateScreen();
		
		// A long press anywhere on the root layout reaches onLongClick, which opens the options
		// menu.
		findViewById(R.id.player_details_relative_layout).setOnLongClickListener(this);

	}


	private void setCurrentPlayerStats() {
		TextView statsTable = (TextView) findViewById(R.id.textViewStats);
		statsTable.setText(DrawUtils.getPlayerStatsTable(MBApplication.gameState.getCurrentPlayer()));
	}

	/**
	 * Enabled only when the player count is not 1. With 3 players it is enabled; with 1 it is
	 * disabled, so the last player cannot be deleted. enableButtons also hides this button, so
	 * only its enabled state changes.
	 */
	private void disableDeleteButtonIfLastPlayer() {
		
		ViewUtils.enableButton(this, R.id.buttonDeletePlayer, MBApplication.gameState.getNosPlayers()!=1);

	}

	/**
	 * Hides the new and delete buttons, so their onClick cases are reached only if something makes
	 * them visible again. Only edit and get-XP get this activity as their listener.
	 */
	private void enableButtons() {

		Button b = (Button) findViewById(R.id.buttonNewPlayer);
		b.setVisibility(View.GONE);
		
		b = (Button) findViewById(R.id.buttonDeletePlayer);
		b.setVisibility(View.GONE);

		b = (Button) findViewById(R.id.buttonEditPlayer);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.buttonGetXP);
		b.setOnClickListener(this);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (DEBUG)
			Log.d(TAG, this.getComponentName().getShortClassName()
					+ " onSaveInstanceState");
	}

	@Override
	public void onPause() {

		// make sure the state is saved.
		MBApplication.saveGameState();

		super.onPause();
		if (DEBUG)
			Log.d(TAG, this.getComponentName().getShortClassName() + " onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (DEBUG)
			Log.d(TAG, this.getComponentName().getShortClassName() + " onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DEBUG)
			Log.d(TAG, this.getComponentName().getShortClassName() + " onDestroy");
	}

	/**
	 * Plays the key tone first when tones are on, then dispatches on the clicked view's id.
	 * Unknown ids do nothing further.
	 */
	@Override
	public void onClick(View v) {
		if (DEBUG)
			Log.d(TAG, "onClick");

		if(MBApplication.playKeyTones())
			Audio.playKeyTone();

		switch (v.getId()) {
		
		case R.id.buttonDeletePlayer:
			
			Intent i = new Intent(this,ConfirmActionActivity.class);
			i.putExtra(MBApplication.getStr(R.string.keyConfirmationTextToDisplay), MBApplication.getStr(R.string.textViewConfirmDeletePlayer));
			// Uses the button id as the request code; onActivityResult matches on that value.
			startActivityForResult(i, R.id.buttonDeletePlayer);
			
			break;

		case R.id.buttonEditPlayer:

			i = new Intent(this,PlayerEditActivity.class);
			// The boolean extra selects edit mode in PlayerEditActivity.setModeFromIntent.
			i.putExtra(MBApplication.getStr(R.string.keyPlayerEditMode), true);
			startActivity(i);
			
			break;
		
		case R.id.buttonNewPlayer:

			i = new Intent(this,PlayerEditActivity.class);
			i.putExtra(MBApplication.getStr(R.string.keyPlayerNewMode), true);
			startActivity(i);
			
			break;
			
		case R.id.buttonGetXP:
			TapjoyManager.callShowOffers(this);
			break;

		}
 
	}

	@Override
	public boolean onLongClick(View view) {

		if(view.getId() == R.id.player_details_relative_layout)
			this.openOptionsMenu();

		// Always returns true, so the long press is consumed even for other views.
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled or other result from the confirm screen leaves the player list unchanged.
		if(requestCode == R.id.buttonDeletePlayer && resultCode == Activity.RESULT_OK) //only if we deleted the player
		{
			MBApplication.gameState.removeCurrentPlayer();
			updateScreen();
		}
		
		
	}
	
	/**
	 * Every caller here (onCreate, onResume, gallery taps, the handler and onActivityResult) runs
	 * on the activity's main thread. The gallery is rebuilt first, spells and stats read the
	 * current player, and the delete state is set after enableButtons so it is not undone.
	 */
	private synchronized void updateScreen()
    {
    	
		displayGallery();
		setCurrentPlayerSpellsImage();
		
		setCurrentPlayerStats();
	
		enableButtons();

		disableDeleteButtonIfLastPlayer();
    }

	/**
	 * Does not touch views directly. It posts UPDATE_DISPLAY to msgHandler so the redraw runs on
	 * the handler's thread.
	 */
	@Override
	public void onGetCurrencyBalanceResponse(String currencyName, int balance) {

		MBApplication.currency = currencyName;
		MBApplication.serverExperiencePoints = balance;
				
		Message m = Message.obtain(msgHandler);
		m.what=MessageFactory.MessageType.UPDATE_DISPLAY.ordinal();
		m.sendToTarget();
		
		Player currentPlayer = MBApplication.gameState.getCurrentPlayer();
		
		// Adds zero experience only to get the boolean result. When it is true, LEVEL_UP is queued
		// after UPDATE_DISPLAY on the same handler, so the screen redraws before the flash shows.
		if(currentPlayer.addExperienceAndCheckIfLeveledUp(0))
		{
			m = Message.obtain(msgHandler);
			m.what=MessageFactory.MessageType.LEVEL_UP.ordinal();
			m.sendToTarget();
		}
	
		
	}

	/**
	 * Ignoring failure leaves MBApplication.currency and serverExperiencePoints at their last
	 * stored values.
	 */
	@Override
	public void onGetCurrencyBalanceResponseFailure(String error) {
		// do nothing.
	}

}
