/*
 * This activity lists the spell cards of one of three spellbook levels in a gallery, lets the
 * player pick a card and practise its gesture, and marks the spell learnt when a recognised
 * gesture scores Perfect or Very Good. onResume registers msgHandler with the application,
 * rebuilds the gallery and level images, and connects gesture recognition. Recognition results
 * then come back as messages to msgHandler. selectedLevel and currentPosition together index the
 * current spell in the spell book and are shared by the click handlers, the handler and the
 * display helpers. A Tapjoy balance response stores the server experience and can post LEVEL_UP to
 * the same handler, and onPause saves the game state and disconnects recognition.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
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
import android.widget.Toast;

import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.Tapjoy;

import java.util.Calendar;

public class MagicAcademyActivity extends Activity implements
		View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, TJGetCurrencyBalanceListener {

	private static String TAG = "MagicAcademyActivity";
	private static boolean DEBUG;
	private int selectedLevel = 0;  // selectedLevel can be 0,1,2 0 is level one, 1 is level two, and 2 is level three
	/**
	 * Gallery index of the chosen card within selectedLevel, 0 to 6. Only onItemClick changes it,
	 * so switching level keeps the same slot selected.
	 */
	private int currentPosition = 0;
	private GalleryAdapter imageAdapter;

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds the activity. Every message's what must be a MessageFactory.MessageType ordinal.
	 */
	public Handler msgHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (DEBUG)
				Log.d(TAG, "MagicAcademyActivity Handler received message "
						+ msg.what);

			// msg.what indexes values() directly, so a value outside the enum's ordinals throws
			// ArrayIndexOutOfBoundsException. Message types without a case here are ignored.
			switch (MessageFactory.MessageType.values()[msg.what]) {

			case LEVEL_UP:
				if (DEBUG)
					Log.d(TAG, "leveling up");
				ExperienceModel.showLevelUpFlash(MagicAcademyActivity.this,
						MBApplication.gameState.getCurrentPlayer());
				break;

			case FLASH:
				// Text, display length and colour are read from the message bundle under keys that
				// come from string resources, so sender and receiver must use the same resource
				// keys.
				MBApplication.flashMessage(
						MagicAcademyActivity.this,
						(String) msg.getData().get(
								MBApplication.getStr(R.string.keyFlashName)),
						msg.getData().getInt(
								MBApplication.getStr(R.string.keyMessageLength)),
						msg.getData().getInt(
								MBApplication
										.getStr(R.string.keyMessageFlashColour)));

				break;

			case LOCAL_GESTURE_RECOGNISED:

				// this MUST match the name of the spell being practiced
				String spellName = msg.getData().getString(
						MBApplication.getStr(R.string.keySpellName));

				String spellPerformanceText = msg.getData().getString(
						MBApplication.getStr(R.string.keySpellPerformance));

				// Feedback is given only when the recognised name matches the card at
				// selectedLevel and currentPosition, ignoring case. A gesture recognised as any
				// other spell is silently dropped.
				if (spellName
						.equalsIgnoreCase(getString(MBApplication.spellBook.lookupSpell(
								selectedLevel, currentPosition)
								.getSpellNameStringId()))) {

					Audio.gestureRecognised(spellName, spellPerformanceText);

					MBApplication.displaySpellPerformance(
							MagicAcademyActivity.this, spellPerformanceText);

					// if the spell has not been learnt yet and the performance
					// is Perfect or Very Good then the player learns the spell

					if (!MBApplication.gameState.getCurrentPlayer()
							.isSpellLearnt(selectedLevel, currentPosition)) {

						// Only the exact Perfect or Very Good texts, ignoring case, teach the
						// spell. Any other grade shows the yellow not-learnt message and leaves
						// the status unchanged.
						if (spellPerformanceText
								.equalsIgnoreCase(MBApplication
										.getStr(R.string.spellPerformancePerfect))
								|| spellPerformanceText
										.equalsIgnoreCase(MBApplication
												.getStr(R.string.spellPerformanceVeryGood))) {
							
							if (MBApplication.playSoundEffects())
						    Audio.playSound(Audio.Sound.happy_fantasia_riff, 0); 
							
							MBApplication.flashMessage(
									MagicAcademyActivity.this,
									MBApplication
											.getStr(R.string.announcementSpellLearnt)
											+ " " + spellName, Toast.LENGTH_LONG,
									Color.GREEN);

							// The spell must be marked learnt before updateDisplayAndButtons so
							// that the rebuilt gallery and button read the new status. That
							// refresh also stops recognition and re-enables the learn button.
							MBApplication.gameState.getCurrentPlayer()
									.setSpellLearnt(selectedLevel,
											currentPosition);

							// now update the gallery with the spell learnt...
							updateDisplayAndButtons();

							setSpellTitleTextBasedOnSelection(currentPosition);
						} else {
							MBApplication
									.flashMessage(
											MagicAcademyActivity.this,
											MBApplication
													.getStr(R.string.announcementSpellNotLearnt)
													+ " ", Toast.LENGTH_LONG, Color.YELLOW);
						}

					}

				}

				break;
			}
		} // handleMessage
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws an
		// AndroidRuntimeException. The theme is also set before the layout is inflated.
		setTheme(R.style.Theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.magic_academy);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * A key tone plays for every click before dispatch. Each level image rebuilds the display only
	 * when it selects a level different from the current one.
	 */
	public void onClick(final View v) {

		if (DEBUG)
			Log.d(TAG, getComponentName().getShortClassName() + " onClick");

		if (MBApplication.playKeyTones())
			Audio.playKeyTone();

		switch (v.getId()) {

		case R.id.buttonGetXP:
			// Any experience earned from offers shows up later through the balance request made in
			// onResume.
			TapjoyManager.callShowOffers(this);

			break;

		case R.id.buttonLearnAction:
			onStartRecognising();
			break;

		case R.id.imageViewPlayersCurrentSpells1:
			if (selectedLevel != 0) {
				selectedLevel = 0;
				updateDisplayAndButtons();
			}
			break;

		case R.id.imageViewPlayersCurrentSpells2:
			if (selectedLevel != 1) {
				selectedLevel = 1;
				updateDisplayAndButtons();
			}

			break;

		case R.id.imageViewPlayersCurrentSpells3:
			if (selectedLevel != 2) {
				selectedLevel = 2;
				updateDisplayAndButtons();
			}

			break;
		}
	}

	public boolean onLongClick(View view) {
		if (view.getId() == R.id.magic_academy_background) {
			openOptionsMenu();
		}
		// Returns true for every view, so long clicks on this listener are always consumed.
		return true;
	}

	private void onStartRecognising() {

		MBApplication.gestureRecognition
				.startRecognisingForThisPlayer(MBApplication.gameState
						.getCurrentPlayer());

		// Disabling the button stops recognition from being started twice. Only onStopRecognising
		// enables it again, reached through updateDisplayAndButtons on resume, on a level change
		// or after a spell is learnt.
		ViewUtils.enableButton(this, R.id.buttonLearnAction, false);
	}

	private void onStopRecognising() {

		MBApplication.gestureRecognition.stopRecognising();

		ViewUtils.enableButton(this, R.id.buttonLearnAction, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.help_menu_item:
			@SuppressWarnings("unused")
			HelpDialog helpDialog = new HelpDialog(this,
					MBApplication
							.getStr(R.string.magic_academy_activity_help_text_title),
					MBApplication
							.getStr(R.string.magic_academy_activity_help_text),
					0);

			return true;

		case R.id.quit_menu_item:
			// The shared sound pool is released and cleared before finishing. onResume calls
			// MBApplication.initialiseSoundPool before the activity plays sound again.
			MBApplication.pool.release();
			MBApplication.pool = null;

			finish();
			return true;

		case R.id.video_menu_item:
			this.startActivity(new Intent(Intent.ACTION_VIEW,
					android.net.Uri.parse(MBApplication
							.getStr(R.string.video_tutorial_address))));
			return true;

		case R.id.website_menu_item:
			this.startActivity(new Intent(Intent.ACTION_VIEW,
					android.net.Uri.parse(MBApplication
							.getStr(R.string.website_address))));
			return true;

		default:
			return false;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		if (DEBUG)
			Log.d(TAG, getComponentName().getShortClassName()
					+ " onRestoreInstanceState");
	}

	@Override
	public void onRestart() {
		super.onRestart();

		if (DEBUG)
			Log.d(TAG, getComponentName().getShortClassName() + " onRestart");

	}

	@Override
	public void onResume() {
		// The activity has become visible (it is now "resumed").

		if (DEBUG)
			Log.d(TAG, getComponentName().getShortClassName() + " onResume");

		// The activity itself is the balance listener, so the answer arrives in
		// onGetCurrencyBalanceResponse or onGetCurrencyBalanceResponseFailure.
		TapjoyManager.connect(this);
		// Used for making currency related calls
		Tapjoy.getCurrencyBalance(this);

		MBApplication.initialiseSoundPool();

		MBApplication.initialiseViewFont(this.findViewById(android.R.id.content));

		// The handler is registered before recognition connects, so gesture results reach this
		// activity while it is shown.
		MBApplication.setMessageHandler(msgHandler);

		// The gallery rebuild already refreshes the button and the title for currentPosition. The
		// two calls after setPlayerName repeat that step.
		updateDisplayAndButtons();
		setPlayerName();
		setSpellActionButtonBasedOnSelection(currentPosition);
		setSpellTitleTextBasedOnSelection(currentPosition);

		// Paired with the disconnect in onPause.
		MBApplication.gestureRecognition.connect(this);

		findViewById(R.id.buttonLearnAction).setOnClickListener(this);
		findViewById(R.id.magic_academy_background)
				.setOnLongClickListener(this);
		((Button) findViewById(R.id.buttonGetXP)).setOnClickListener(this);

		super.onResume();
	}

	/**
	 * Whenever the level or the learnt state changes, the gallery and the level images are rebuilt
	 * and any running recognition is stopped, which re-enables the learn button.
	 */
	private void updateDisplayAndButtons() {
		generateSpellGallery();
		generateSpellBook();
		onStopRecognising();		
	}

	private void setPlayerName() {
		TextView label = (TextView) findViewById(R.id.textViewMagicAcademyIntroduction);
		label.setText(MBApplication
				.getStr(R.string.textViewMagicAcademyIntroduction));
	}

	private void generateSpellBook() {

		String title = "";

		ImageView titleView = (ImageView) findViewById(R.id.imageViewSpellbookTitle);

		// A selectedLevel outside 0 to 2 leaves the title empty.
		switch (selectedLevel) {
		case 0:
			title = MBApplication
					.getStr(R.string.textView_volume_1_spell_book);
			break;

		case 1:
			title = MBApplication
					.getStr(R.string.textView_volume_2_spell_book);
			break;

		case 2:
			title = MBApplication
					.getStr(R.string.textView_volume_3_spell_book);
			break;
		}

		Player currentPlayer = MBApplication.gameState.getCurrentPlayer();
		int width = MBApplication.getScreenWidth();
		int offset = 5;
		int textYAdjust = 5;
		// The title band is width/16 high and the level images are width/8. On a screen 480 pixels
		// wide that gives 30 and 60 pixels.
		int height = width / 16;
		titleView.setImageBitmap(DrawUtils.getSpellbookTitleImage(title,
				MBApplication.getScreenWidth(), height, offset, textYAdjust));

		// generate the imageview for spellbook level one:
		ImageView iv1 = (ImageView) findViewById(R.id.imageViewPlayersCurrentSpells1);

		// Each of the three summary images gets the same fade settings plus selectedLevel,
		// alongside its own level number.
		int fadeSpeed = 5;
		boolean alpha = true;

		height = width / 8;
		iv1.setImageBitmap(SpellSummary.getSpellLevelSummaryImage(currentPlayer,
				0, width, height, fadeSpeed, alpha,
				selectedLevel));

		iv1.setOnClickListener(this);

		// generate the imageview for spellbook level two:
		ImageView iv2 = (ImageView) findViewById(R.id.imageViewPlayersCurrentSpells2);
		iv2.setImageBitmap(SpellSummary.getSpellLevelSummaryImage(currentPlayer,
				1, width, height, fadeSpeed, alpha,
				selectedLevel));

		iv2.setOnClickListener(this);

		// generate the imageview for spellbook level three:
		ImageView iv3 = (ImageView) findViewById(R.id.imageViewPlayersCurrentSpells3);
		iv3.setImageBitmap(SpellSummary.getSpellLevelSummaryImage(currentPlayer,
				2, width, height, fadeSpeed, alpha,
				selectedLevel));

		iv3.setOnClickListener(this);

	}

	/**
	 * A new adapter is built on every call, so a stale card image never survives a status change.
	 */
	private void generateSpellGallery() {
		Gallery g = (Gallery) findViewById(R.id.spell_gallery);

		imageAdapter = new GalleryAdapter(this,
				MBApplication.getScaledSpellCardWidth(),
				MBApplication.getScaledSpellCardHeight());

		Player currentPlayer = MBApplication.gameState.getCurrentPlayer();

		// Seven cards per level are assumed, so the spell book must resolve positions 0 to 6 for
		// every level.
		for (int position = 0; position < 7; position++) {

			if (DEBUG)
				Log.d(TAG, currentPlayer.toString());

			Spell spell = MBApplication.spellBook
					.lookupSpell(selectedLevel, position);

			String spellName = (getString(spell.getSpellNameStringId()));
			boolean additionalSpell = MBApplication.gameState
					.getCurrentPlayer().isCustom(spellName);

			// Status N shows the full card, Y the greyed card and X the locked card.
			// additionalSpell comes from the player's isCustom check on the spell's name.
			switch (currentPlayer.getSpellStatus(selectedLevel, position)) {

			case N:
				imageAdapter.addImage(spell.getSpellCard(additionalSpell));
				break;

			case Y:
				imageAdapter.addImage(MBApplication.spellBook.lookupSpell(
						selectedLevel, position).getSpellCardGreyed(
						additionalSpell));
				break;

			case X:
				imageAdapter.addImage(MBApplication.spellBook.lookupSpell(
						selectedLevel, position).getSpellCardLocked());
				break;

			}

		}

		g.setAdapter(imageAdapter);
		g.setOnItemClickListener(this);
		g.setOnItemLongClickListener(this);

		setSpellActionButtonBasedOnSelection(currentPosition);
		setSpellTitleTextBasedOnSelection(currentPosition);
		// The previously chosen slot is restored after the adapter is replaced.
		g.setSelection(currentPosition);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (DEBUG)
			Log.d(TAG, getComponentName().getShortClassName()
					+ " onSaveInstanceState");
	}

	@Override
	public void onPause() {

		// The game state is saved before recognition disconnects and before super.onPause.
		MBApplication.saveGameState();

		if (DEBUG)
			Log.d(TAG, getComponentName().getShortClassName() + " onPause");

		MBApplication.gestureRecognition.disconnect(this);

		// Another activity is taking focus (this activity is about to be
		// "paused").
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (DEBUG)
			Log.d(TAG, getComponentName().getShortClassName() + " onStop");
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		if (DEBUG)
			Log.d(TAG, getComponentName().getShortClassName() + " onDestroy");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (DEBUG)
			Log.d(TAG, getComponentName().getShortClassName()
					+ " onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	private void playNote(InstrumentType instrument, int delay, float rate) {
		Calendar now = Calendar.getInstance();
		long time = now.getTimeInMillis();
	}

	private void setViewText(String text) {
		TextView t = (TextView) findViewById(R.id.textViewMagicAcademySpellStatus);
		t.setText(text);

	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * A tap only selects the card and updates the texts. Recognition starts only from the learn
	 * button.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		setSpellActionButtonBasedOnSelection(position);
		setSpellTitleTextBasedOnSelection(position);

		currentPosition = position;
	}

	private void setSpellTitleTextBasedOnSelection(int position) {

		TextView t = (TextView) findViewById(R.id.textViewMagicAcademySpellStatus);
		Player currentPlayer = MBApplication.gameState.getCurrentPlayer();

		String statusString = "";

		// N gives the not-learnt prefix plus the spell name, Y the learnt prefix plus the name,
		// and X just the locked text with no name.
		switch (currentPlayer.getSpellStatus(selectedLevel, position)) {

		case N:
			statusString = MBApplication.getStr(R.string.textView_not_learnt)
					+ " ";
			statusString += getString(MBApplication.spellBook.lookupSpell(
					selectedLevel, position).getSpellNameStringId());
			break;

		case Y:
			statusString = MBApplication.getStr(R.string.textView_learnt) + " ";
			statusString += getString(MBApplication.spellBook.lookupSpell(
					selectedLevel, position).getSpellNameStringId());
			break;

		case X:
			statusString = "" + MBApplication.getStr(R.string.textView_locked);
			break;

		}

		t.setText(statusString);
	}

	private void setSpellActionButtonBasedOnSelection(int position) {

		Player currentPlayer = MBApplication.gameState.getCurrentPlayer();

		Button spellActionButton = (Button) findViewById(R.id.buttonLearnAction);
		spellActionButton.setOnClickListener(this);

		// The learnt check comes before the locked check, so a spell reported as both is labelled
		// Practice.
		if (currentPlayer.isSpellLearnt(selectedLevel, position)) {
			spellActionButton.setText(R.string.buttonTextPracticeSpell);
		} else if (currentPlayer.isSpellLocked(selectedLevel, position)) {
			spellActionButton.setText(R.string.buttonTextLockedSpell);
		} else {
			spellActionButton.setText(R.string.buttonTextLearnSpell);
		}

	}

	/**
	 * Builds two lines: the class-name text followed directly by the spell name, a closing bracket
	 * and a newline, then the description and a newline.
	 */
	public String getSpellHighlightText(Spell spell) {

		String highlight = getString(spell.getSpellClassNameResId())
				+ getString(spell.getSpellNameStringId()) + ")\n";
		highlight += getString(spell.getSpellDescriptionId()) + "\n";

		return highlight;
	}

	/**
	 * Locked cards do nothing. Other cards open SpellCardActivity with the learnt flag, the level
	 * and the position. false is returned, so the long click is not reported as consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {

		if (!MBApplication.gameState.getCurrentPlayer().isSpellLocked(
				selectedLevel, pos)) {

			Intent intent = new Intent(this, SpellCardActivity.class);
			intent.putExtra(
					MBApplication.getStr(R.string.intentTextLearnt),
					MBApplication.gameState.getCurrentPlayer().isSpellLearnt(
							selectedLevel, pos));

			intent.putExtra(MBApplication.getStr(R.string.intentTextLevel),
					selectedLevel);
			intent.putExtra(MBApplication.getStr(R.string.intentTextPosition),
					pos);
			startActivity(intent);

		}

		return false;
	}

	public void onGetCurrencyBalanceResponseFailure(String error) {
	}

	/**
	 * Callback for successful retrieving of currency balance.
	 * 
	 * @param currencyName
	 *            The name of the currency you're requesting the balance for.
	 * @param balance
	 *            The currency balance amount.
	 */
	@Override
	public void onGetCurrencyBalanceResponse(String currencyName, int balance) {

		// The currency name and balance are stored as application-wide values before the level
		// check reads the player state.
		MBApplication.currency = currencyName;
		MBApplication.serverExperiencePoints = balance;

		// Zero experience is added, so the call only reports a level change that is already due,
		// for example after the new server balance.
		if (MBApplication.gameState.getCurrentPlayer()
				.addExperienceAndCheckIfLeveledUp(0)) {

			// The level-up flash goes through msgHandler instead of running directly, so it runs
			// on the handler's thread and shares the LEVEL_UP path used by other messages.
			Message gameMessage = Message.obtain(msgHandler);
			gameMessage.what = MessageFactory.MessageType.LEVEL_UP.ordinal();

			gameMessage.sendToTarget();
		}

	}
}
