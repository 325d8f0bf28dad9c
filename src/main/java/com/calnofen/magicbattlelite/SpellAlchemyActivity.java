/*
 * Lets the current player browse three levels of seven spells, see which ones are trained and
 * record a new gesture for the selected spell or restore its default. onResume registers
 * msgHandler with the application, connects gesture recognition, reloads the trained labels and
 * redraws the gallery and the three level summaries; onPause saves the game state and disconnects.
 * Recognition events and the currency balance callback reach the screen as messages to msgHandler,
 * which refreshes the train button, flashes level-ups, plays recognised spells and redraws after a
 * gesture is learned. selectedLevel and selectedSpellPosition pick the spell that every drawing
 * and button method acts on. Training is gated by the player's experience against
 * trainEnablementThreshold.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.Tapjoy;

import java.util.List;

public class SpellAlchemyActivity extends Activity
implements
AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TJGetCurrencyBalanceListener 
{	

	///////////////////////////////////////////////////////////////////////////
	// Class Data
	///////////////////////////////////////////////////////////////////////////
	
	private static String TAG = "SpellAlchemyActivity";
	private static boolean DEBUG;
	private GalleryAdapter imageAdapter;
	/**
	 * Index into the spell book's levels (0 to 2), changed only by tapping one of the three
	 * summary images.
	 */
	private int selectedLevel = 0;
	/**
	 * Gallery position 0 to 6; it is kept when the level changes, so the same slot stays selected
	 * on the new level.
	 */
	private int selectedSpellPosition = 0;
	/**
	 * Experience the player needs before training works; below it the train button reads e.g.
	 * "400XP" and a click opens offers instead.
	 */
	private int trainEnablementThreshold = 400;
	/**
	 * Marked by loadTrainedSpells from the recognition service's active labels and handed to
	 * SpellSummary, so the level images show which gestures are actually trained.
	 */
	private Player trainedSpells = new Player(); // not the real player state - only to hold spells while painting

	public Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (DEBUG) Log.d(TAG, TAG + " Handler received message " + MessageFactory.MessageType.values()[msg.what].name());

			// msg.what must be an ordinal of MessageType; any value outside the enum's range makes
			// values()[msg.what] throw.
			switch(MessageFactory.MessageType.values()[msg.what]) {
			case UPDATE_DISPLAY:
				// Only the train button's label is refreshed here, e.g. after a new currency
				// balance.
				setButtonsForNotLearning();
				break;
			case LEVEL_UP:
				if (DEBUG) Log.d(TAG,"leveling up");
				ExperienceModel.showLevelUpFlash(SpellAlchemyActivity.this,MBApplication.gameState.getCurrentPlayer());
				break;
			case GESTURE_START_RECOGNITION:
				MBApplication.gestureRecognition.startRecognisingForThisPlayer(MBApplication.gameState.getCurrentPlayer());
				break;
			case GESTURE_RECOGNITION_SERVICE_READY:
                loadTrainedSpells();
				break;
			case GESTURE_LEARNED: {
				// A learned gesture is acted on only while learning is active; otherwise it is
				// ignored apart from a debug warning.
				if (!MBApplication.gestureRecognition.isLearning()) {
					if (DEBUG) {
						Log.d(TAG,"GESTURE learned but not recording?");
						MBApplication.flashMessage(SpellAlchemyActivity.this, "gesture learned but not learing?", Toast.LENGTH_LONG, Color.RED); 
					}
				} else {
					String dialogText = MBApplication.getStr(R.string.announceSpellTrained);
					com.calnofen.magicbattlelite.MainActivity.ttsSpeak(dialogText);
					// Id of spell just added/replaced
					String gestureId = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));
					// Learning is stopped before the buttons are reset, so the label goes back to
					// Train; the trained labels are then reloaded so the new gesture shows up as
					// learnt.
					MBApplication.gestureRecognition.stopLearning();
					setButtonsForNotLearning();
					enableResetButtonIfCustom();
					enableTrainButtonIfNotLocked();
					loadTrainedSpells();
					generateSpellGallery();
					generateSpellBook();
				}
				break;
			}
			case LOCAL_GESTURE_RECOGNISED: 
			{
				String gestureId = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));
				// Looks the spell up by its displayed name, ignoring case.
				Spell spell = MBApplication.spellBook.getSpellByName(gestureId);
				int spellLevel = spell.getLevel();
				int playerSpellLevel = MBApplication.gameState.getCurrentPlayer().getLevel();
				// Gestures for spells above the player's level are dropped; e.g. a spell of level
				// 2 recognised for a player of level 1 plays no audio.
				if (spellLevel > playerSpellLevel) {
					
					if (DEBUG) Log.d(TAG,"ignoring higher spell gesture spell level=" + spellLevel + " than player level=" + playerSpellLevel);
				} else {
					String spellPerformanceText = msg.getData().getString(MBApplication.getStr(R.string.keySpellPerformance));
					Audio.gestureRecognised(gestureId,spellPerformanceText);
				}
				break;
			}				
			case FLASH:
				// The flash text, its duration and its colour all come from the message bundle
				// under their string-resource keys.
				MBApplication.flashMessage(SpellAlchemyActivity.this,
						(String)msg.getData().get(MBApplication.getStr(R.string.keyFlashName)),
						msg.getData().getInt(MBApplication.getStr(R.string.keyMessageLength)),
						msg.getData().getInt(MBApplication.getStr(R.string.keyMessageFlashColour))); 
				break;
			default:
				break;
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// Override Activity Methods
	///////////////////////////////////////////////////////////////////////////
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{ 
		super.onCreate(savedInstanceState); 
		// Window features have to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Theme);
		setContentView(R.layout.spell_alchemy);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Listen for train or reset requests
		((Button)findViewById(R.id.buttonTrain)).setOnClickListener(this);
		((Button)findViewById(R.id.buttonResetToDefault)).setOnClickListener(this);
		TapjoyManager.connect(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.help_menu_item:
			@SuppressWarnings({"unused"})
			HelpDialog dialogHelp = new HelpDialog(SpellAlchemyActivity.this,
			MBApplication.getStr(R.string.spell_alchemy_activity_help_text_title),
			MBApplication.getStr(R.string.spell_alchemy_activity_help_text),R.drawable.gesture_picnic_table_right_to_left);
			return true;

		case R.id.quit_menu_item:
			// Releases the shared sound pool and clears the application-wide reference before the
			// activity finishes.
			MBApplication.pool.release();
			MBApplication.pool = null;
			finish();
			return true;
		case R.id.website_menu_item:
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.website_address))));
			return true;
		case R.id.video_menu_item:
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.video_tutorial_address))));
			return true;	
		default: return false;
		}
	}

	@Override
	protected void onPause() {
		// The game state is saved before recognition is disconnected, each time the screen leaves
		// the foreground.
		MBApplication.saveGameState();
		MBApplication.gestureRecognition.disconnect(this);
    	super.onPause();
	}

	@Override
	protected void onResume() {
		// Asynchronous; the result arrives later in onGetCurrencyBalanceResponse or its failure
		// counterpart.
		Tapjoy.getCurrencyBalance(this);
		// The handler is registered before recognition is connected, so messages from the service
		// reach this screen and not a previous one.
		MBApplication.setMessageHandler(msgHandler);
		MBApplication.initialiseSoundPool();
		MBApplication.initialiseViewFont(findViewById(android.R.id.content));
		MBApplication.gestureRecognition.connect(this);
		// Recognition runs while the screen is shown, so gestures drawn here come back as
		// LOCAL_GESTURE_RECOGNISED and play their spell's audio.
		MBApplication.gestureRecognition.startRecognisingForThisPlayer(MBApplication.gameState.getCurrentPlayer());
	    loadTrainedSpells();
		generateSpellGallery();
		generateSpellBook();
		enableResetButtonIfCustom();
		enableTrainButtonIfNotLocked();
		super.onResume();
	}

	///////////////////////////////////////////////////////////////////////////
	// Class Methods
	///////////////////////////////////////////////////////////////////////////

	private void loadTrainedSpells() {
		// Rebuilds trainedSpells from the labels of the recognition service's active set. The
		// labels are lowercased in place, then every level from 0 up to the player's level and all
		// seven positions are checked. If the list holds the lowercased name of the spell at level
		// 0, position 3, that cell is marked learnt. The learnt marks are cleared first, so a
		// gesture that is no longer in the set stops showing.
		Player player = MBApplication.gameState.getCurrentPlayer();
		List<String> trainedSpellNames = MBApplication.gestureRecognition.getActiveSetLabels();
		trainedSpells.setLevel(player.getLevel());
		// Clear the trained spells before updating them
		trainedSpells.clearLearntSpells();

		if (trainedSpellNames != null && trainedSpellNames.size() > 0) {
			setListLowercase(trainedSpellNames);			
			// The loop runs up to and including the player's level; the spell book holds levels 0
			// to 2 only, so a higher level would make lookupSpell throw.
			for (int level = 0;level <= trainedSpells.getLevel();level++) {
				for (int spell = 0; spell< 7;spell++) {
					if (trainedSpellNames.contains(getString(MBApplication.spellBook.lookupSpell(level, spell).getSpellNameStringId()).toLowerCase())) {
						trainedSpells.setSpellLearnt(level, spell);
					} 
				}
			}
		}
		if (DEBUG) {
			String trained = "Trained Spells: ";
			for (String spellName : trainedSpellNames) {
				trained +=  spellName + ", "; 
			}
			Log.d(TAG,trained);
		}
		// Both views are redrawn here, so every caller gets a fresh display once the labels are
		// loaded.
		generateSpellGallery();
		generateSpellBook();
	}

	/**
	 * Changes the list passed in, element by element, so that contains() in loadTrainedSpells
	 * matches regardless of case.
	 */
	private void setListLowercase(List<String> strings) {
		for (int i = 0; i < strings.size();i++) {
			strings.set(i,strings.get(i).toLowerCase());
		}
	}
	
	@Override
	public void onClick(View v) {
		// Handles the three level summaries, the train button and the reset button; after any
		// click the reset and train buttons are recomputed for the current selection.
		if (DEBUG) Log.d(TAG,getComponentName().getShortClassName() + " onClick");
		if (MBApplication.playKeyTones()) {
			Audio.playKeyTone();
		}
		switch (v.getId()) {
		case R.id.imageViewPlayersCurrentSpells1:
			// Redraws only when the level really changes, so tapping the level already shown does
			// nothing.
			if (selectedLevel != 0) { // No implicit change
				selectedLevel = 0;
				generateSpellGallery();
				generateSpellBook();
			}
			break;
		case R.id.imageViewPlayersCurrentSpells2:
			if (selectedLevel != 1) { // No implicit change
				selectedLevel = 1;
				generateSpellGallery();
				generateSpellBook();
			}
			break;
		case R.id.imageViewPlayersCurrentSpells3:
			if (selectedLevel != 2) { // No implicit change
				selectedLevel = 2;
				generateSpellGallery();
				generateSpellBook();
			}
			break;
		case R.id.buttonTrain: {
			// Below the threshold the train button opens offers instead of training.
			if (MBApplication.gameState.getCurrentPlayer().getExperience() < trainEnablementThreshold) {
				TapjoyManager.callShowOffers(this);
			} else {
				// The spell's displayed name is the gesture label stored in the recognition
				// service.
				String gestureId = getString(MBApplication.spellBook.lookupSpell(selectedLevel,selectedSpellPosition).getSpellNameStringId());
				if (DEBUG) Log.d(TAG,"training spell " + gestureId);
				// The same button both starts and cancels learning; while learning, its label
				// reads Done.
				if (!MBApplication.gestureRecognition.isLearning()) {
					setButtonsForLearning(gestureId);
					// Learning is keyed by the player's id and the spell name; when it completes,
					// a GESTURE_LEARNED message arrives at msgHandler.
					MBApplication.gestureRecognition.startLearning(MBApplication.gameState.getCurrentPlayer().getId().toString(), gestureId); 
				} else {
					// cancel training
					MBApplication.gestureRecognition.stopLearning();
					setButtonsForNotLearning();
				}
			} 
			break;
		}
		case R.id.buttonResetToDefault: {
			String gestureId = getString(MBApplication.spellBook.lookupSpell(selectedLevel,selectedSpellPosition).getSpellNameStringId());
			// Brings back the player's default gesture for this spell; the gallery is then redrawn
			// so the card loses its custom look.
			MBApplication.gameState.getCurrentPlayer().restoreDefaultGesture(gestureId);
			ViewUtils.enableButton(this, R.id.buttonResetToDefault, false);
			generateSpellGallery();
			break;
		}
		default:
			break;		
		}
		enableResetButtonIfCustom();
		enableTrainButtonIfNotLocked();
	}

	/**
	 * Resets only the train button's label, either to the threshold text (e.g. "400XP" when the
	 * player has 350) or to Train.
	 */
	private void setButtonsForNotLearning() {
		Button trainButton = (Button)findViewById(R.id.buttonTrain);
		if (MBApplication.gameState.getCurrentPlayer().getExperience() < trainEnablementThreshold) {
			trainButton.setText(trainEnablementThreshold + "XP");			
		} else {
			trainButton.setText(MBApplication.getStr(R.string.buttonTextTrain));
		}
	}

	/**
	 * The status line names the spell being trained, and the train button turns into Done so a
	 * second click cancels.
	 */
	private void setButtonsForLearning(String spellName) {
		TextView selectSpellText = (TextView)findViewById(R.id.textViewSpellAlchemySpellStatus);
		selectSpellText.setText(MBApplication.getStr(R.string.textViewYouAreTraining) + spellName);
		Button trainButton = (Button)findViewById(R.id.buttonTrain);
		trainButton.setText(MBApplication.getStr(R.string.buttonTextDone));
	}


	/**
	 * Draws the volume title for the selected level and the three level summaries from
	 * trainedSpells. On a 480-pixel-wide screen the title is 30 pixels high (480/16) and each
	 * summary is 60 pixels high (480/8), with integer division. Any level outside 0 to 2 leaves
	 * the title text empty.
	 */
	private void generateSpellBook() {
		Player player = MBApplication.gameState.getCurrentPlayer();
		trainedSpells.setLevel(player.getLevel());
		ImageView spellbookTitle = (ImageView)findViewById(R.id.imageViewSpellbookTitle);
		String volumeName = "";
		switch(selectedLevel) {
		case 0:
			volumeName = MBApplication.getStr(R.string.textView_volume_1_spell_book);
			break;
		case 1:
			volumeName = MBApplication.getStr(R.string.textView_volume_2_spell_book);
			break;
		case 2:
			volumeName = MBApplication.getStr(R.string.textView_volume_3_spell_book);
			break;
		default:
			volumeName = "";
		}
		int displayWidth = MBApplication.getScreenWidth();
		spellbookTitle.setImageBitmap(DrawUtils.getSpellbookTitleImage(
				volumeName,
				MBApplication.getScreenWidth(), 
				displayWidth/16,
				5, 5));

		ImageView playersCurrentSpells1 = (ImageView)findViewById(R.id.imageViewPlayersCurrentSpells1);
		playersCurrentSpells1.setImageBitmap(SpellSummary.getSpellLevelSummaryImage(
				trainedSpells,
				0,
				displayWidth,
				displayWidth/8,
				5,
				true, 
				selectedLevel));
		// Click listeners are set again on each redraw, so taps on the summaries always go to
		// onClick.
		playersCurrentSpells1.setOnClickListener(this);

		ImageView playersCurrentSpells2 = (ImageView)findViewById(R.id.imageViewPlayersCurrentSpells2);
		playersCurrentSpells2.setImageBitmap(SpellSummary.getSpellLevelSummaryImage(
				trainedSpells,
				1,
				displayWidth,
				displayWidth/8,
				5,
				true,
				selectedLevel));
		playersCurrentSpells2.setOnClickListener(this);

		ImageView playersCurrentSpells3 = (ImageView)findViewById(R.id.imageViewPlayersCurrentSpells3);
		playersCurrentSpells3.setImageBitmap(SpellSummary.getSpellLevelSummaryImage(
				trainedSpells,
				2,
				displayWidth,
				displayWidth/8,
				5,
				true,
				selectedLevel));
		playersCurrentSpells3.setOnClickListener(this);
	}

	private void generateSpellGallery() {
		// Builds a fresh adapter on each call with the seven cards of selectedLevel. Status N adds
		// the normal card, Y the greyed card and X the locked card, using the custom variant when
		// the player has a custom gesture for that spell.
		Gallery spellGallery = (Gallery) findViewById(R.id.spell_gallery);
		imageAdapter = new GalleryAdapter(this,
				MBApplication.getScaledSpellCardWidth(),
				MBApplication.getScaledSpellCardHeight());
		Player player = MBApplication.gameState.getCurrentPlayer();
		if (DEBUG) Log.d(TAG,player.toString());
		for (int spellPosition = 0; spellPosition< 7;spellPosition++) {
			Spell spell = MBApplication.spellBook.lookupSpell(selectedLevel, spellPosition);
			String gestureId = getString(spell.getSpellNameStringId());
			boolean isCustom = MBApplication.gameState.getCurrentPlayer().isCustom(gestureId);
			switch (player.getSpellStatus(selectedLevel,spellPosition)) {
			case N:
				imageAdapter.addImage(spell.getSpellCard(isCustom));
				break;
			case Y:
				imageAdapter.addImage(MBApplication.spellBook.lookupSpell(selectedLevel, spellPosition).getSpellCardGreyed(isCustom));
				break;
			case X:
				imageAdapter.addImage(MBApplication.spellBook.lookupSpell(selectedLevel, spellPosition).getSpellCardLocked());
				break;
			}
		}
		spellGallery.setAdapter(imageAdapter);
		spellGallery.setOnItemClickListener(this);
		spellGallery.setOnItemLongClickListener(this);
		// The gallery is moved back to the remembered position, and the status text is updated to
		// match.
		spellGallery.setSelection(selectedSpellPosition);
		setSpellSelection();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
	}
	
	/**
	 * The parameter shadows the field of the same name, so the field is set through this.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int selectedSpellPosition,
			long id) {
		// remember the user's spell selection when changing levels
		this.selectedSpellPosition = selectedSpellPosition;
		setSpellSelection();
		enableResetButtonIfCustom();
		enableTrainButtonIfNotLocked();
	}

	private void enableTrainButtonIfNotLocked() {
		// The train button is disabled for locked spells, and below the experience threshold its
		// label is forced to the threshold text.
		boolean enabled = !MBApplication.gameState.getCurrentPlayer().isSpellLocked(selectedLevel,selectedSpellPosition);
		ViewUtils.enableButton(this,R.id.buttonTrain, enabled);
		Button trainButton = (Button)findViewById(R.id.buttonTrain);
		if (MBApplication.gameState.getCurrentPlayer().getExperience() < trainEnablementThreshold) {
			trainButton.setText(trainEnablementThreshold + "XP");			
		}
	}

	private void enableResetButtonIfCustom() {
		// Reset is enabled only when the player has a custom gesture for the selected spell.
		String gestureId = getString(MBApplication.spellBook.lookupSpell(selectedLevel,selectedSpellPosition).getSpellNameStringId());
		boolean isCustom = MBApplication.gameState.getCurrentPlayer().isCustom(gestureId);
		if (DEBUG) Log.d(TAG,"onItemClick " + isCustom + " spell was " + gestureId);

		ViewUtils.enableButton(this,R.id.buttonResetToDefault, isCustom);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only in debug builds does a long press flush the active gesture set back to the default
		// set. Returning false leaves the long press unconsumed.
		if (DEBUG) {
			Log.d(TAG,"flushing the current set to the default");
			MBApplication.flashMessage(this, "flushing the current set to the default", Toast.LENGTH_LONG, Color.GREEN); 
			try {
				MBApplication.gestureRecognition.recognitionService.flushActiveToDefaultSet();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// leave unchanged
	}

	private void setSpellSelection() {
		// The status line shows the displayed name of the spell at the current level and position.
		String gestureId = getString(MBApplication.spellBook.lookupSpell(selectedLevel,selectedSpellPosition).getSpellNameStringId());
		TextView selectSpellText = (TextView)findViewById(R.id.textViewSpellAlchemySpellStatus);
		selectSpellText.setText("You have selected the spell " + gestureId);
	}

	@Override
	public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
		// The balance is stored as the player's server-side experience. UPDATE_DISPLAY is posted
		// so the train label is refreshed by the handler, which runs on the thread that created
		// the activity. Adding zero experience only checks whether the new balance crosses a
		// level; if it does, LEVEL_UP triggers the flash.
		MBApplication.currency = currencyName;
		MBApplication.serverExperiencePoints = balance;
		Message msg = Message.obtain(msgHandler);
		msg.what = MessageFactory.MessageType.UPDATE_DISPLAY.ordinal();
		msg.sendToTarget();		
		Player player = MBApplication.gameState.getCurrentPlayer();
		boolean levelledUp = player.addExperienceAndCheckIfLeveledUp(0);
		if (levelledUp) {
			msg = Message.obtain(msgHandler);
			msg.what = MessageFactory.MessageType.LEVEL_UP.ordinal();
			msg.sendToTarget();
		}
	}

	@Override
	public void onGetCurrencyBalanceResponseFailure(String error) {
		// A failed balance request changes nothing; the last stored balance stays in use.
		if (DEBUG) Log.d(TAG,"error getting currency balance");		
	}

}
