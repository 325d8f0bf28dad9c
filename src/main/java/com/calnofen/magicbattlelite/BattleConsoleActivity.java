/*
 * Runs one battle screen of the spell game. It reads the lobby from the launching intent,
 * registers every player in a ConsoleStatus, and then drives the fight through eventHandler, whose
 * messages (gesture recognised, post projectable or static, hit timer, status removal, silence
 * expiry, magic regen, death, win) post further messages to each other on the UI thread. Network
 * traffic arrives on msgHandler and becomes state updates or eventHandler messages; in a
 * virtual-opponent game a background thread picks spells and posts them as gestures. After every
 * event the handler syncs other devices when Network asks for it, then redraws both queues, racks
 * and player cards into bitmap caches that onDestroy recycles. onResume attaches gesture
 * recognition and the network handler; onPause and onStop detach recognition and pause the thread.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnofen.magicbattlelite.GameLobby.GameType;
import com.calnofen.magicbattlelite.GameLobby.LobbyGuest;
import com.calnofen.magicbattlelite.GameLobby.PlayerType;
import com.calnofen.magicbattlelite.PlayersRack.RackSpell;
import com.calnofen.magicbattlelite.Spell.SpellClass;
import com.calnofen.magicbattlelite.Spell.SpellType;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * Implements click and long-click listening for its own views: onClick is attached to the rack and
 * queue images only when DEBUG is set, while onLongClick on the main layout always opens the
 * options menu.
 */
public class BattleConsoleActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {

	private static String TAG = BattleConsoleActivity.class.getSimpleName();
	/**
	 * Gates logging, the memory report and the click listeners that inject spells; nothing in this
	 * class assigns it, so it keeps the default false unless changed here.
	 */
	private static boolean DEBUG;

	/**
	 * updatePlayerRackDisplay indexes these by RackSpell ordinal, so the array needs one view per
	 * RackSpell value, in enum order; the same holds for the opponent array below.
	 */
	private static final int[] playerStatusImageViewIds = { R.id.imageViewPlayerSpellStatus1,
		R.id.imageViewPlayerSpellStatus2, R.id.imageViewPlayerSpellStatus3, R.id.imageViewPlayerSpellStatus4,
		R.id.imageViewPlayerSpellStatus5, R.id.imageViewPlayerSpellStatus6 };

	private static final int[] opponentStatusImageViewIds = { R.id.imageViewOpponentSpellStatus1,
		R.id.imageViewOpponentSpellStatus2, R.id.imageViewOpponentSpellStatus3, R.id.imageViewOpponentSpellStatus4,
		R.id.imageViewOpponentSpellStatus5, R.id.imageViewOpponentSpellStatus6 };

	/**
	 * Three player queue slots, filled by updateSpellQueueDisplay from queue entries 0, 1 and 2 in
	 * that order.
	 */
	private static final int[] playerQueueImageIds = { R.id.imageViewPlayerSpellQueueImage1, R.id.imageViewPlayerSpellQueueImage2,
		R.id.imageViewPlayerSpellQueueImage3 };

	/**
	 * The opponent slots are filled in mirrored order: queue entry 0 goes to the third image,
	 * although its bitmap is kept in cache slot 0.
	 */
	private static final int[] opponentQueueImageIds = { R.id.imageViewOpponentSpellQueueImage1,
		R.id.imageViewOpponentSpellQueueImage2, R.id.imageViewOpponentSpellQueueImage3 };

	/**
	 * Seeded from the wall clock in milliseconds when the class loads, so each process start gets
	 * a different sequence.
	 */
	static Random randomNumberGenerator = new Random(Calendar.getInstance()
			.getTimeInMillis());

	private GalleryAdapter imageAdapter;

	/**
	 * The thread and its flags are static, so they outlive this activity instance, and a recreated
	 * activity finds the old thread here. They are written on the UI thread and read by the
	 * worker thread, hence volatile.
	 */
	private static volatile Thread virtualPlayerThread = null;
	private static Runnable runnableVirtualPlayer = null;
	/**
	 * Set by stopVirtualPlayerThread and by the thread itself on an exception, cleared only by
	 * startVirtualPlayerThread. In a virtual-opponent game it also stops magic regen, gesture
	 * handling and hit timers in eventHandler.
	 */
	private static volatile Boolean terminateVirtualPlayerThread = false;
	/**
	 * Set in onStop and cleared in onResume. While it is set the thread still wakes every interval
	 * but casts nothing.
	 */
	private static volatile Boolean pauseVirtualPlayerThread = false;

	/**
	 * Deserialised from the intent in onCreate; it supplies the game type, this device's id, the
	 * battle order and the guest profiles.
	 */
	private GameLobby gameLobby;
	/**
	 * Each cache field holds the bitmap most recently put on its view, so recycleBitmaps can free
	 * them all in onDestroy.
	 */
	private Bitmap imageViewPlayerThumbnailBitmapCache;
	private Bitmap imageViewOpponentThumbnailBitmapCache;
	private Bitmap[] playerStatusImageViewIdsBitmapCache = new Bitmap[playerStatusImageViewIds.length];
	private Bitmap[] opponentStatusImageViewIdsBitmapCache = new Bitmap[opponentStatusImageViewIds.length];
	private Bitmap[] playerQueueImageIdsBitmapCache = new Bitmap[playerQueueImageIds.length];
	private Bitmap[] opponentQueueImageIdsBitmapCache = new Bitmap[opponentQueueImageIds.length];

	/**
	 * Holds the state of every player. Its current player and opponent ids are overwritten by each
	 * eventHandler message, so every predicate and helper below reads the game from the side of
	 * whoever sent the message being handled.
	 */
	private ConsoleStatus consoleStatus = new ConsoleStatus();

	/**
	 * Theme and window flags come before the game starts. requestWindowFeature must run before
	 * setContentView, because Android rejects feature requests once content has been added.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setTheme(R.style.Theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.battle_console);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The extra key is the package name plus a string resource, so it has to match the key
		// used by whatever launched this activity.
		this.gameLobby = (GameLobby) getIntent().getSerializableExtra(
				MBApplication.packageName + "."
						+ MBApplication.getStr(R.string.intentLobbyDetails));
		// The game starts inside onCreate, so a recreated activity starts a fresh game, and any
		// regen message it posts is handled only after the lifecycle callbacks return.
		onGameStart();
	}

	/**
	 * When the dead id is this device's player, a PLAYER_DEAD message goes to eventHandler, which
	 * plays the ending, records the loss and stops the game. Any other id only flashes that
	 * player's name in yellow.
	 */
	protected void handleDeathNotification(int deadPlayerId) {
		
		if (DEBUG) Log.d(TAG, "handleDeathNotification player id=" + deadPlayerId + " ("+consoleStatus.getPlayerName(deadPlayerId)+") is dead");

		// case 1 : is that me? If lost locally, therefore I lost
		if (deadPlayerId == thisPlayerId) {
			MessageFactory.sendMessage(eventHandler,
					MessageFactory.createPlayerIsDeadMessage(deadPlayerId));
		} else {
			MBApplication.flashMessage(
					this,
					consoleStatus.getPlayerName(deadPlayerId) + " " + MBApplication.getStr(R.string.gameFlashOpponentIsDead),
					Toast.LENGTH_SHORT,
					Color.YELLOW);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	/**
	 * Help, video and website return true as handled. Quit finishes the activity but returns
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.help_menu_item:
			new HelpDialog(this, MBApplication.getStr(R.string.battle_console_activity_help_text_title),
					MBApplication.getStr(R.string.battle_console_activity_help_text), 0);
			return true;
		case R.id.quit_menu_item:

			// The shared sound pool is released and nulled before finishing. onResume calls
			// initialiseSoundPool, so a later screen can build it again.
			MBApplication.pool.release();
			MBApplication.pool = null;
			
			this.finish();

			return false;

		case R.id.video_menu_item:
			Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(MBApplication.getStr(R.string.video_tutorial_address)));
			startActivity(videoIntent);
			return true;

		case R.id.website_menu_item:
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse(MBApplication.getStr(R.string.website_address)));
			startActivity(i);
			return true;

		}

		return false;

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onRestoreInstanceState");
	}

	@Override
	public void onRestart() {

		super.onRestart();
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onRestart");
	}

	/**
	 * The order matters here. The application message handler is pointed at eventHandler before
	 * gesture recognition starts, so recognised gestures reach this instance, and thumbnails are
	 * drawn once consoleStatus exists from onGameStart.
	 */
	@Override
	public void onResume() {
		
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onResume");

		MBApplication.initialiseSoundPool();
		MBApplication.initialiseViewFont(findViewById(android.R.id.content));
		MBApplication.setMessageHandler(eventHandler);
		
		registerNetworkMsgHandler();
		updatePlayerThumbnails();
		MBApplication.gestureRecognition.connect(this);
		MBApplication.gestureRecognition.startRecognisingForThisPlayer(MBApplication.gameState.getCurrentPlayer());
		// An empty or null repertoire only triggers a red warning. The screen still runs, but no
		// gesture can produce a learnt spell.
		Vector<Spell> playersRepertoire = PlayerUtils.getPlayersSpellRepertoire(MBApplication.gameState.getCurrentPlayer());
		if ((playersRepertoire == null) || (playersRepertoire.size() == 0)) {
			if (DEBUG) Log.d(TAG, "no spells in repertoire");
			MBApplication.flashMessage(this,
					MBApplication.getStr(R.string.gameFLashNoSpells),
					Toast.LENGTH_LONG,
					Color.RED);
		}
		
		// These listeners let a tap on any rack or queue image inject a spell through onClick;
		// release builds with DEBUG off never attach them.
		if (DEBUG) {
			for (int i = 0; i < playerStatusImageViewIds.length; i++) {
				View spellView = findViewById(playerStatusImageViewIds[i]);
				spellView.setOnClickListener(this);
			}
			for (int i = 0; i < opponentStatusImageViewIds.length; i++) {
				View spellView = findViewById(opponentStatusImageViewIds[i]);
				spellView.setOnClickListener(this);
			}
			View spellView = findViewById(R.id.imageViewPlayerSpellQueueImage1);
			spellView.setOnClickListener(this);
			spellView = findViewById(R.id.imageViewPlayerSpellQueueImage2);
			spellView.setOnClickListener(this);
			spellView = findViewById(R.id.imageViewPlayerSpellQueueImage3);
			spellView.setOnClickListener(this);
			spellView = findViewById(R.id.imageViewOpponentSpellQueueImage1);
			spellView.setOnClickListener(this);
			spellView = findViewById(R.id.imageViewOpponentSpellQueueImage2);
			spellView.setOnClickListener(this);
			spellView = findViewById(R.id.imageViewOpponentSpellQueueImage3);
			spellView.setOnClickListener(this);
		}
		
		// The stopwatch is static, so resetting it here discards a first back press that was timed
		// before the activity left the screen.
		stopWatch.reset();

		if (DEBUG) checkMemory();
		// This clears the pause set in onStop. The flag is static, so it applies to whichever
		// virtual player thread is current.
		resumeVirtualPlayerThread();
		
		View mainView = findViewById(R.id.battle_console_linear_layout);
		mainView.setOnLongClickListener(this);

		super.onResume();
		
	}

	/**
	 * Debug.MemoryInfo reports kilobytes, so each total is divided by 1024.0. For example, a total
	 * PSS of 51200 kB shows as 50.00 MB.
	 */
	private void checkMemory() {

		Debug.MemoryInfo miBefore = new Debug.MemoryInfo();
	    Debug.getMemoryInfo(miBefore);
	    
		String memInfo = "App Memory: Pss=%.2f MB\nPrivate=%.2f MB\nShared=%.2f MB";
	    double pss = miBefore.getTotalPss()/1024.0;
	    double priv = miBefore.getTotalPrivateDirty()/1024.0;
	    double shared = miBefore.getTotalSharedDirty()/1024.0;
		String memoryReport = String.format(memInfo, pss, priv, shared);
		
		MBApplication.flashMessage(
				this,
				memoryReport,
				Toast.LENGTH_LONG,
				Color.GREEN);
	}

	/**
	 * Both cards are 300 by 200 and are built from consoleStatus HP and MP. The opponent gets a
	 * wizard card in a virtual-opponent game and a player card otherwise, drawn from the profile
	 * set as current opponent in onGameStart.
	 */
	private void updatePlayerThumbnails() {
		ImageView imageViewPlayerThumbnail = (ImageView) findViewById(R.id.imageViewPlayerThumbnail);
		ImageView imageViewOpponentThumbnail = (ImageView) findViewById(R.id.imageViewOpponentThumbnail);

		imageViewPlayerThumbnailBitmapCache = DrawUtils
				.getPlayerCard(consoleStatus.getPlayerHP(thisPlayerId),
						consoleStatus.getPlayerMP(thisPlayerId), MBApplication.gameState.getCurrentPlayer(), 300, 200);
		imageViewPlayerThumbnail.setImageBitmap(imageViewPlayerThumbnailBitmapCache);

		PlayerProfile opponent = MBApplication.gameState.getCurrentOpponent();
		
		if (gameLobby.gameType == GameLobby.GameType.VIRTUAL_OPPONENT) {
			imageViewOpponentThumbnailBitmapCache = DrawUtils
					.getWizardCard(consoleStatus.getPlayerHP(virtualOpponentId),
							consoleStatus.getPlayerMP(virtualOpponentId), opponent.idx, opponent.name, 300, 200);
			imageViewOpponentThumbnail.setImageBitmap(imageViewOpponentThumbnailBitmapCache);
		} else {
			imageViewOpponentThumbnailBitmapCache = DrawUtils
					.getPlayerCard(consoleStatus.getPlayerHP(virtualOpponentId),
							consoleStatus.getPlayerMP(virtualOpponentId), opponent.idx, opponent.name, 300, 200);
			imageViewOpponentThumbnail.setImageBitmap(imageViewOpponentThumbnailBitmapCache);
		}
	}

	/**
	 * opponentQueueIndex must lie in 0 to 2, the length of opponentQueueImageIds. The new bitmap
	 * replaces the cache entry for that slot.
	 */
	private void setSpellInOpponentQueue(int opponentQueueIndex,
			Spell opponentNextSpell) {
		ImageView spellImageView = (ImageView) findViewById(opponentQueueImageIds[opponentQueueIndex]);

		opponentQueueImageIdsBitmapCache[opponentQueueIndex] = DrawUtils
				.getBorderedSpellBitmap(R.drawable.spell_queue_opponent_frame,
						opponentNextSpell);
		spellImageView
				.setImageBitmap(opponentQueueImageIdsBitmapCache[opponentQueueIndex]);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onSaveInstanceState");
	}

	/**
	 * Game state is saved before recognition is stopped and disconnected, while the battle state
	 * is still current.
	 */
	@Override
	public void onPause() {
		
		MBApplication.saveGameState();
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onPause");
		MBApplication.gestureRecognition.stopRecognising();
		MBApplication.gestureRecognition.disconnect(this);

		super.onPause();
		
	}

	/**
	 * The thread is only paused, not terminated, so returning to the screen resumes the same
	 * game's opponent.
	 */
	@Override
	public void onStop() {
				
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onStop");
		if (virtualPlayerThread!=null && virtualPlayerThread.isAlive()) pauseVirtualPlayerThread();
		
		super.onStop();

	}

	@Override
	public void onDestroy() {
				
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onDestroy");
		// onGameStop runs before the bitmaps are recycled. Pending events, such as the magic
		// regen chain, are dropped so they do not keep this instance alive.
		onGameStop();
		eventHandler.removeCallbacksAndMessages(null);
		recycleBitmaps();
		
		super.onDestroy();
		
	}

	/**
	 * Each cached bitmap is recycled and its field nulled, so a second call finds nothing left to
	 * free.
	 */
	private void recycleBitmaps() {
		if (DEBUG) Log.d(TAG, "recycling Bitmaps");
		if (imageViewPlayerThumbnailBitmapCache !=null) {
			imageViewPlayerThumbnailBitmapCache.recycle();
			imageViewPlayerThumbnailBitmapCache = null;
		}
		if (imageViewOpponentThumbnailBitmapCache !=null) {
			imageViewOpponentThumbnailBitmapCache.recycle();
			imageViewOpponentThumbnailBitmapCache = null;
		}
		recycleBitmapArray(playerStatusImageViewIdsBitmapCache);
		recycleBitmapArray(opponentStatusImageViewIdsBitmapCache);
		recycleBitmapArray(playerQueueImageIdsBitmapCache);
		recycleBitmapArray(opponentQueueImageIdsBitmapCache);
	}

	/**
	 * Slots left null, such as views that were never drawn, are skipped.
	 */
	private void recycleBitmapArray(Bitmap[] bitmapArray) {
		for (int i=0; i<bitmapArray.length; i++) {
			if (bitmapArray[i]!=null) {
				bitmapArray[i].recycle();
				bitmapArray[i] = null;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

	}

	private void playNote(InstrumentType instrument, int note, float fractionSelf) {
		Calendar.getInstance().getTimeInMillis();
	}

	// Utility function for easy status bar text-setting.
	private void setViewText(String newText) {
		TextView view = (TextView) findViewById(R.id.textViewMagicAcademySpellStatus);
		view.setText(newText);
	}

	/**
	 * The opponent rack draws its status in yellow on the opponent background. The player rack,
	 * below, uses black on the player background.
	 */
	private void setStatusDisplayInOpponentRack(int rackIndex, Spell spellDrawn) {
		int spellBackgroundResource = R.drawable.spell_status_opponent_background;
		ImageView spellImageView = (ImageView) findViewById(opponentStatusImageViewIds[rackIndex]);

		opponentStatusImageViewIdsBitmapCache[rackIndex] = DrawUtils
				.getSpellStatusBitmap(spellBackgroundResource, Color.YELLOW,
						spellDrawn);
		spellImageView
				.setImageBitmap(opponentStatusImageViewIdsBitmapCache[rackIndex]);
	}

	private void setStatusDisplayInPlayerRack(int rackIndex, Spell spellDrawn) {
		int spellBackgroundResource = R.drawable.spell_status_player_background;
		ImageView spellImageView = (ImageView) findViewById(playerStatusImageViewIds[rackIndex]);

		playerStatusImageViewIdsBitmapCache[rackIndex] = DrawUtils
				.getSpellStatusBitmap(spellBackgroundResource, Color.BLACK,
						spellDrawn);
		spellImageView
				.setImageBitmap(playerStatusImageViewIdsBitmapCache[rackIndex]);
	}

	/**
	 * The slot is cleared by setting the background drawable directly; the cached status bitmap
	 * for that slot is left in place until recycleBitmaps.
	 */
	private void removeStatusDisplayInOpponentRack(int rackIndex, Spell spell) {
		int spellBackgroundResource = R.drawable.spell_status_opponent_background;
		ImageView spellImageView = (ImageView) findViewById(opponentStatusImageViewIds[rackIndex]);
		spellImageView.setImageResource(spellBackgroundResource);
	}

	private void removeStatusDisplayInPlayerRack(int rackIndex, Spell spell) {
		int spellBackgroundResource = R.drawable.spell_status_player_background;
		ImageView spellImageView = (ImageView) findViewById(playerStatusImageViewIds[rackIndex]);
		spellImageView.setImageResource(spellBackgroundResource);
	}

	protected void addToAllPlayersMP(int mpPoints) {
		consoleStatus.addToAllPlayersMP(mpPoints);
	}

	/**
	 * Removes the last entry while it is non-null and recurses until the size is no larger than
	 * newQueueSize. For example, a queue of 5 trimmed to 3 loses index 4, then index 3, then
	 * stops.
	 */
	protected void trimPlayersQueue(int newQueueSize) {

		int currentQueueSize = consoleStatus.getCurrentPlayerSpellQueue()
				.size();
		if (currentQueueSize > newQueueSize) {
			if (consoleStatus.getCurrentPlayerSpellQueue().get(
					currentQueueSize - 1) != null)
				consoleStatus.getCurrentPlayerSpellQueue().remove(
						currentQueueSize - 1);
			trimPlayersQueue(newQueueSize);
		}
	}

	/**
	 * The bonus is a percentage of the cancelling player's own posted spell HP, multiplied before
	 * the integer division. For example, 25 × 50 / 100 gives 12, which is added to that player's
	 * HP.
	 */
	protected void awardBonusToCancellingPlayer(int playerId,
			int percentageBonus) {
		int cancelDamageEarned = (consoleStatus.getPlayersPostedSpellHP(playerId) * percentageBonus) / 100;
		consoleStatus.addToPlayersHP(playerId, cancelDamageEarned);
	}

	/**
	 * For every other player still alive, the state of all players is sent, one message per
	 * player. With two players and playerId 0 that is two messages. The dead check uses the list
	 * index i, while the skip check uses the stored playerId.
	 */
	protected void updateAllOtherDevices(int playerId) {
		if (DEBUG) Log.d(TAG, "updating all devices apart from "+playerId);

		int numberOfPlayers = consoleStatus.playerStats.size();

		for (int i = 0; i < numberOfPlayers; i++) {
			// updating device of player with id i
			int idOfPlayerToReceiveUpdateMessage = consoleStatus.playerStats
					.get(i).playerId;
			if (idOfPlayerToReceiveUpdateMessage != playerId) {
				if (!consoleStatus.isPlayerDead(i)) {
					for (int j = 0; j < numberOfPlayers; j++) {
						PlayerStateNetworkMessage psnm = consoleStatus.getPlayerStateMessage(j);
						if (DEBUG) Log.d(TAG, "updating remote status of player " + j
								+ " to player " + idOfPlayerToReceiveUpdateMessage);
						Network.sendMessageToRemoteDevice(psnm);
					}
				}
			}
		}

	}

	/**
	 * Returns an empty string when the opponent has nothing posted, so announcement text can still
	 * be built.
	 */
	protected String getCurrentOpponentPostedSpellName() {
		Spell opponentsSpell = consoleStatus.getCurrentOpponentPostedSpell();

		if (opponentsSpell != null) {
			return "" + getString(opponentsSpell.getSpellNameStringId());
		} else
			return "";
	}

	/**
	 * Reads queue entries 0 to 2 unconditionally, so it relies on the queue holding at least three
	 * entries; elementAt throws otherwise.
	 */
	protected void updateSpellQueueDisplay(int playerId) {
		Vector<Spell> queue = consoleStatus.getPlayerSpellQueue(playerId);

		if (playerId == thisPlayerId) {
			ImageView spellImageView = (ImageView) findViewById(R.id.imageViewPlayerSpellQueueImage1);
			playerQueueImageIdsBitmapCache[0] = DrawUtils
					.getBorderedSpellBitmap(R.drawable.spell_queue_player_frame,
							queue.elementAt(0));
			spellImageView.setImageBitmap(playerQueueImageIdsBitmapCache[0]);

			spellImageView = (ImageView) findViewById(R.id.imageViewPlayerSpellQueueImage2);
			playerQueueImageIdsBitmapCache[1] = DrawUtils
					.getBorderedSpellBitmap(R.drawable.spell_queue_player_frame,
							queue.elementAt(1));
			spellImageView.setImageBitmap(playerQueueImageIdsBitmapCache[1]);

			spellImageView = (ImageView) findViewById(R.id.imageViewPlayerSpellQueueImage3);
			playerQueueImageIdsBitmapCache[2] = DrawUtils
					.getBorderedSpellBitmap(R.drawable.spell_queue_player_frame,
							queue.elementAt(2));
			spellImageView.setImageBitmap(playerQueueImageIdsBitmapCache[2]);
		} else {

			// Mirrored layout: entry 0 is drawn into the third opponent image, entry 2 into the
			// first.
			ImageView spellImageView = (ImageView) findViewById(R.id.imageViewOpponentSpellQueueImage3);
			opponentQueueImageIdsBitmapCache[0] = DrawUtils
					.getBorderedSpellBitmap(
							R.drawable.spell_queue_opponent_frame,
							queue.elementAt(0));
			spellImageView.setImageBitmap(opponentQueueImageIdsBitmapCache[0]);

			spellImageView = (ImageView) findViewById(R.id.imageViewOpponentSpellQueueImage2);
			opponentQueueImageIdsBitmapCache[1] = DrawUtils
					.getBorderedSpellBitmap(
							R.drawable.spell_queue_opponent_frame,
							queue.elementAt(1));
			spellImageView.setImageBitmap(opponentQueueImageIdsBitmapCache[1]);

			spellImageView = (ImageView) findViewById(R.id.imageViewOpponentSpellQueueImage1);
			opponentQueueImageIdsBitmapCache[2] = DrawUtils
					.getBorderedSpellBitmap(
							R.drawable.spell_queue_opponent_frame,
							queue.elementAt(2));
			spellImageView.setImageBitmap(opponentQueueImageIdsBitmapCache[2]);
		}

	}

	/**
	 * For each RackSpell the matching Spell is looked up by the enum constant's name. A status
	 * present in the rack gets a status bitmap and an absent one gets the bare background. This
	 * device's player uses the player views and any other id uses the opponent views.
	 */
	private void updatePlayerRackDisplay(int playerId) {
		
		if (playerId == thisPlayerId) {
		
			for (int rackSpell = 0; rackSpell < RackSpell.values().length; rackSpell++) {
	
				RackSpell key = RackSpell.values()[rackSpell];
	
				Spell spell = MBApplication.spellBook.getSpellByName(key
						.name());
	
				if (isSpellInPlayerRack(playerId, RackSpell.values()[rackSpell])) {
					setStatusDisplayInPlayerRack(rackSpell, spell);
				} else {
					removeStatusDisplayInPlayerRack(rackSpell, spell);
				}
			}
			
		} else {
			
			for (int rackSpell = 0; rackSpell < RackSpell.values().length; rackSpell++) {

				RackSpell key = RackSpell.values()[rackSpell];

				Spell spell = MBApplication.spellBook.getSpellByName(key
						.name());

				if (isSpellInPlayerRack(playerId, RackSpell.values()[rackSpell])) {
					if (DEBUG) Log.d(TAG, "setting display of spell "+getString(spell.getSpellNameStringId())+" in players "+playerId+" rack");
					setStatusDisplayInOpponentRack(rackSpell, spell);
				} else {
					removeStatusDisplayInOpponentRack(rackSpell, spell);
				}
			}
			
		}

	}

	/**
	 * Relies on consoleStatus ids set by the current message: the opponent is the one just
	 * damaged, and the player is the caster, which need not be this device's player.
	 */
	protected void checkIfOpponentNowDead() {
		
		if (consoleStatus.isPlayerDead(consoleStatus.getOpponentId())) {
			
			notifyConnectedPlayersThatPlayerHasDied(consoleStatus.getOpponentId());
			if (consoleStatus.isLastPlayerStanding(consoleStatus.getPlayerId())) {
				// A win is posted locally only when the caster is the host; otherwise the win is
				// sent to the remote caster as YOU_WON.
				if (consoleStatus.getPlayerId() == consoleStatus.getHostId()) {
					// this is the host so tell themselves and the UI can process the win locally
					MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerIsWinnerMessage());
				} else {
					// this is the remote client so tell them and let the UI process the win
					Network.sendMessageToRemoteDevice(new CommandNetworkMessage(Xact.YOU_WON));
					MBApplication.flashMessage(this,
							MBApplication.getStr(R.string.gameFlashEndOfGameMessageForHost),
							Toast.LENGTH_LONG,
							Color.GREEN);
				}
			}		
		}
	}

	/**
	 * Walks every player index. The host index is handled locally through handleDeathNotification
	 * and every other index triggers one network send, so with three players and host 0 the
	 * message is sent twice.
	 */
	private void notifyConnectedPlayersThatPlayerHasDied(int opponentId) {
		PlayerIsDeadNetworkMessage nm = new PlayerIsDeadNetworkMessage(opponentId);
		int hostId = consoleStatus.getHostId();
		for (int i=0; i<consoleStatus.getNumberOfPlayers(); i++) {
			if (hostId!=i)
				Network.sendMessageToRemoteDevice(nm);
			else
				handleDeathNotification(opponentId);
		}
	}

	/**
	 * Posts the current player's head-of-queue spell. A projectable spell carries both the caster
	 * and target ids; a static spell carries only the caster, since it acts on its caster.
	 */
	protected void processNextPlayerSpell() {
		Spell spell = consoleStatus.getCurrentPlayerPostedSpell();
		if (spell != null) {
			String spellName = "" + getString(spell.getSpellNameStringId());
			if (spell.isProjectable()) {
				Message spellPostMsg = MessageFactory
						.createPlayerPostProjectableMessage(spellName,
								consoleStatus.getPlayerId(),
								consoleStatus.getOpponentId());
				MessageFactory.sendMessage(eventHandler, spellPostMsg);
			} else {
				Message spellPostMsg = MessageFactory
						.createPlayerPostStaticMessage(spellName,
								consoleStatus.getPlayerId());
				MessageFactory.sendMessage(eventHandler, spellPostMsg);
			}
		} else {
			if (DEBUG) Log.d(
					TAG,
					"processNextPlayerSpell: spell was null?");
		}

	}

	/**
	 * Mirrors processNextPlayerSpell with the ids swapped, so that when the message is handled the
	 * opponent becomes the acting player.
	 */
	protected void processNextOpponentSpell() {
		Spell spell = consoleStatus.getCurrentOpponentPostedSpell();
		if (spell!=null) {
			String spellName = "" + getString(spell.getSpellNameStringId());
			if (spell.isProjectable()) {
				Message spellPostMsg = MessageFactory
						.createPlayerPostProjectableMessage(spellName,
								consoleStatus.getOpponentId(),
								consoleStatus.getPlayerId());
				MessageFactory.sendMessage(eventHandler, spellPostMsg);
			} else {			
				Message spellPostMsg = MessageFactory
						.createPlayerPostStaticMessage(spellName,
								consoleStatus.getOpponentId());
				MessageFactory.sendMessage(eventHandler, spellPostMsg);
			}
		} else {
			if (DEBUG) Log.d(
					TAG,
					"processNextOpponentSpell: spell was null?");
		}

	}

	/**
	 * Posts the named player's current spell as a match challenge, from playerId to opponentId;
	 * the response variant below builds its message the same way.
	 */
	protected void processNextPlayerSpellAsMatchChallenge(int playerId, int opponentId) {
		Spell spell = consoleStatus.getCurrentPlayerPostedSpell(playerId);
		if (spell != null) {
			String spellName = "" + getString(spell.getSpellNameStringId());
			Message spellChallengeMsg = MessageFactory
					.createMatchChallengePostMessage(spellName,
							playerId,
							opponentId);
			MessageFactory.sendMessage(eventHandler, spellChallengeMsg);
		} else {
			if (DEBUG) Log.d(
					TAG,
					"processNextPlayerSpellAsMatchChallenge: spell was null?");
		}
	}

	protected void processNextPlayerSpellAsMatchResponse(int playerId, int opponentId) {
		Spell spell = consoleStatus.getCurrentPlayerPostedSpell(playerId);
		if (spell != null) {
			String spellName = "" + getString(spell.getSpellNameStringId());
			Message spellChallengeMsg = MessageFactory
					.createMatchResponsePostMessage(spellName,
							playerId,
							opponentId);
			MessageFactory.sendMessage(eventHandler, spellChallengeMsg);
		} else {
			if (DEBUG) Log.d(
					TAG,
					"processNextPlayerSpellAsMatchResponse: spell was null?");
		}
	}

	/**
	 * These six predicates combine three tests: whether the opponent's rack holds Shell or
	 * Protect, whether the current player's posted spell is physical, and how the two levels
	 * compare. Each is false when no spell is posted.
	 */
	protected boolean opponentHasShellAndSpellNotPhysicalPlayerLevelsEqual() {

		return (opponentHasShell() && spellNotPhysical() && playersLevelsEqual());

	}

	protected boolean opponentHasShellAndSpellNotPhysicalAndOpponentHigherLevel() {

		return (opponentHasShell() && spellNotPhysical() && opponentHigherLevel());

	}

	protected boolean opponentHasShellAndSpellNotPhysicalAndPlayerHigherLevel() {

		return (opponentHasShell() && spellNotPhysical() && playerHigherLevel());

	}

	protected boolean opponentHasProtectAndSpellPhysicalAndOpponentHigherLevel() {

		return (opponentHasProtect() && spellPhysical() && opponentHigherLevel());

	}

	protected boolean opponentHasProtectAndSpellPhysicalPlayerLevelsEqual() {

		return (opponentHasProtect() && spellPhysical() && playersLevelsEqual());

	}

	protected boolean opponentHasProtectAndSpellPhysicalAndPlayerHigherLevel() {

		return (opponentHasProtect() && spellPhysical() && playerHigherLevel());

	}

	/**
	 * A hit timer carries the reference of the spell it was launched for. Removing a posted spell
	 * resets the stored reference to 0, so a timer left over from a cancelled spell fails this
	 * test and is ignored.
	 */
	protected boolean playerSpellNotPosted(int messageRef) {
		
		return !(consoleStatus.getCurrentPlayersPostedMessageReference() == messageRef);
		
	}

	protected void addToPlayersHP(int bonusHP) {
		consoleStatus.addToPlayersHP(consoleStatus.getPlayerId(), bonusHP);
	}

	protected boolean playerNotSilentAndSpellIsHeal() {

		return (playerNotSilent() && spellIsHeal());

	}

	protected boolean playerNotSilentAndSpellIsDispel() {

		return (playerNotSilent() && spellIsDispel());

	}

	protected boolean playerHasSilenceSpellIsDispel() {
	
		return (playerHasSilence() && spellIsDispel());

	}

	protected void reduceCurrentPlayerSpellPotency(int magnitude) {
		consoleStatus.reducePlayerSpellPotency(consoleStatus.getPlayerId(), magnitude);
	}

	protected void reduceCurrentOpponentSpellPotency(int magnitude) {
		consoleStatus.reducePlayerSpellPotency(consoleStatus.getOpponentId(), magnitude);
	}

	/**
	 * The reference is reset before the spell is removed, so any hit timer still queued for it is
	 * discarded by playerSpellNotPosted.
	 */
	protected void removeCurrentOpponentSpell() {
		consoleStatus.setCurrentOpponentsPostedMessageReference(0);
		consoleStatus.removeCurrentPlayersPostedSpell(consoleStatus.getOpponentId());
	}

	protected void removeCurrentPlayerSpell() {
		consoleStatus.setCurrentPlayersPostedMessageReference(0);
		consoleStatus.removeCurrentPlayersPostedSpell(consoleStatus.getPlayerId());
	}

	/**
	 * The cost is taken from consoleStatus for the current player, not from the name passed in.
	 * The card is then redrawn and a low-MP alert may follow.
	 */
	protected void deductSpellCostFromPlayer(String spellName) {
		consoleStatus.deductSpellCostFromPlayer(consoleStatus.getPlayerId(), consoleStatus
				.getSpellCost(consoleStatus.getPlayerId()));
		updatePlayerThumbnails();
		postLowMPAlertIfRequired(consoleStatus.getPlayerId());
	}

	/**
	 * After the damage, the opponent is sent a red health flash and a vibrate request, the cards
	 * are redrawn, and a low-HP alert is checked.
	 */
	protected void reduceOpponentsHP(int hitPoints) {
		consoleStatus.reduceOpponentsHP(hitPoints);
		
		int opponentId = consoleStatus.getOpponentId();
		
		MessageFactory.SendFlashText(eventHandler,
				consoleStatus.getOpponentId(),
				thisPlayerId,
				MBApplication.getStr(R.string.announceDamageReceived)+" "+MBApplication.getStr(R.string.textViewHealth)+" "+consoleStatus.getPlayerCurrentHP(opponentId)+"/"+consoleStatus.getPlayerMaxHP(opponentId),
				Toast.LENGTH_SHORT,
				Color.RED
				);
		
		if (DEBUG) Log.d(TAG, "sending vibrate request oppId="+opponentId+
				" this Player Id="+thisPlayerId);
		
		MessageFactory.SendVibrateRequest(eventHandler, opponentId, thisPlayerId);
		updatePlayerThumbnails();
		postLowHPAlertIfRequired(consoleStatus.getOpponentId());
	}

	/**
	 * Compares current × threshold with max, which avoids a division. With threshold 4 and max
	 * 100, MP 20 gives 80 < 100 and raises the alert, while MP 25 gives 100, which is not below
	 * 100, so nothing happens.
	 */
	private void postLowMPAlertIfRequired(int playerId) {

		int mpProportion = consoleStatus.getPlayerCurrentMP(playerId)*consoleStatus.lowMPThreshold;
		int maxMPProportion = consoleStatus.getPlayerMaxMP(playerId);
		
		if (mpProportion < maxMPProportion) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createLowMPAlertSoundEventMessage());
	
		}
		
	}

	/**
	 * Same test for the opponent's HP. With lowHPThreshold 4 and max HP 100, HP 24 gives 96 < 100
	 * and plays the alert.
	 */
	private void postLowHPAlertIfRequired(int opponentId) {

		int oppHPProportion = consoleStatus.getPlayerCurrentHP(opponentId)*consoleStatus.lowHPThreshold;
		int oppMaxHPProportion = consoleStatus.getPlayerMaxHP(opponentId);
		
		if (oppHPProportion < oppMaxHPProportion) {
			MessageFactory.SendAudioMessage(eventHandler, opponentId, thisPlayerId,
					MessageFactory.createLowHPAlertSoundEventMessage());
		}
		
	}

	/**
	 * A diametric counter is decided by comparing the posted spell HP of each side: greater,
	 * smaller or equal selects one of these three predicates.
	 */
	protected boolean opponentHasDiametricSpellPostedPlayerMorePotent() {

		return opponentHasDiametricSpellPosted()
				&& (consoleStatus.getCurrentPlayersPostedSpellHP() > consoleStatus
						.getCurrentOpponentsPostedSpellHP());

	}

	protected boolean opponentHasDiametricSpellPostedOpponentMorePotent() {

		return opponentHasDiametricSpellPosted()
				&& (consoleStatus.getCurrentPlayersPostedSpellHP() < consoleStatus
						.getCurrentOpponentsPostedSpellHP());

	}

	protected boolean opponentHasDiametricSpellPostedExactMatch() {

		return opponentHasDiametricSpellPosted()
				&& (consoleStatus.getCurrentPlayersPostedSpellHP() == consoleStatus
						.getCurrentOpponentsPostedSpellHP());

	}

	/**
	 * Compares without regard to case against the localised Silence name, so the spell names
	 * passed in must be in the same language as the resources.
	 */
	protected boolean spellIsSilence(String spellName) {
		return spellName.equalsIgnoreCase(MBApplication.getStr(R.string.spellNameSilence));
	}

	private boolean opponentHasShell() {
		return consoleStatus.isSpellInOpponentRack(RackSpell.SHELL);
	}

	/**
	 * Returns false when nothing is posted, so the Shell branches in POST_HIT_TIMER apply only to
	 * a posted non-physical spell.
	 */
	private boolean spellNotPhysical() {
		Spell playersSpell = consoleStatus.getCurrentPlayerPostedSpell();
		return (playersSpell != null && playersSpell.getSpellClass() != Spell.SpellClass.PHYSICAL);
	}

	private boolean playersLevelsEqual() {

		return (consoleStatus.getPlayerLevel() == consoleStatus
				.getOpponentLevel());

	}

	private boolean opponentHigherLevel() {

		return (consoleStatus.getPlayerLevel() < consoleStatus
				.getOpponentLevel());

	}

	private boolean playerHigherLevel() {

		return (consoleStatus.getPlayerLevel() > consoleStatus
				.getOpponentLevel());

	}

	private boolean opponentHasProtect() {
		return consoleStatus.isSpellInOpponentRack(RackSpell.PROTECT);
	}

	private boolean spellPhysical() {
		Spell playersSpell = consoleStatus.getCurrentPlayerPostedSpell();
		return (playersSpell!=null && playersSpell.getSpellClass() == SpellClass.PHYSICAL);
	}

	private boolean opponentHasReflectStatus() {
		return consoleStatus.isSpellInOpponentRack(RackSpell.REFLECT);
	}

	private boolean playerNotSilent() {
		return !consoleStatus.isSpellInPlayerRack(RackSpell.SILENCE);
	}

	private boolean spellIsHeal() {
		Spell playersSpell = consoleStatus.getCurrentPlayerPostedSpell();
		return (playersSpell!=null && playersSpell.getSpellType() == SpellType.HEAL);
	}

	private boolean spellIsDispel() {
		Spell playersSpell = consoleStatus.getCurrentPlayerPostedSpell();
		return (playersSpell!=null && playersSpell.getSpellType() == Spell.SpellType.DISPEL);
	}

	private boolean playerHasSilence() {
		return consoleStatus.isSpellInPlayerRack(RackSpell.SILENCE);
	}

	private boolean opponentHasDiametricSpellPosted() {
		return consoleStatus.opponentHasDiametricSpellPosted();
	}

	/**
	 * Every announce method passes a sound event to SendAudioMessage with the id of the player
	 * meant to hear it and this device's player id; the variants taking a spell name or
	 * performance do nothing when it is null.
	 */
	protected void announceCancelled(int playerId, String playerSpellName, String opponentSpellName) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createCancelledSpellSoundEventMessage(playerSpellName, opponentSpellName));
	}

	protected void announceCancelling(int playerId, String playerSpellName, String opponentSpellName) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createCancellingSpellSoundEventMessage(playerSpellName, opponentSpellName));
	}

	protected void announcePlayerDamageReceived(int playerId, String spellName) {
		if (spellName != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createPlayerDamageReceivedSoundEventMessage(spellName));
		}
	}

	protected void announceSpellReflected(int playerId, String spellName) {
		if (spellName != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createSpellReflectedSoundEventMessage(spellName));
		}
	}

	protected void announceOpponentReflectedSpell(int playerId, String spellName) {
		if (spellName != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createOpponentReflectedSpellSoundEventMessage(spellName));
		}
	}

	protected void announceCannotCast(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createCannotCastSoundEventMessage());
	}

	protected void announceQueueFull(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createQueueFullSoundEventMessage());
	}

	protected void announceNoLongerSilenced(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createNoLongerSilencedSoundEventMessage());
	}

	protected void announceIsSilenced(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createPlayerSilencedSoundEventMessage());
	}

	protected void announceHasSilenced(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createPlayerHasSilencedSoundEventMessage());
	}

	protected void announceDamageGiven(int playerId, String spellName) {
		if (spellName != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createDamageGivenSoundEventMessage(spellName));
		}
	}

	protected void announceOpponentDamageReceived(int playerId, String spellName) {
		if (spellName != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createOpponentDamageReceivedSoundEventMessage(spellName));
		}
	}

	protected void announceOpponentShellSpellUsedDamageGiven(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createOpponentShellSpellUsedDamageGivenSoundEventMessage());
	}

	protected void announceShellSpellUsedDamageReceived(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createShellSpellUsedDamageReceivedSoundEventMessage());
	}

	protected void announceOpponentProtectSpellUsed(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createOpponentProtectSpellUsedSoundEventMessage());
	}

	protected void announceOpponentShellSpellUsed(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createOpponentShellSpellUsedSoundEventMessage());
	}

	protected void announceProtectSpellUsed(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createProtectSpellUsedSoundEventMessage());
	}

	protected void announceShellSpellUsed(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createShellSpellUsedSoundEventMessage());
	}

	protected void announceOpponentProtectSpellUsedDamageGiven(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createOpponentProtectSpellUsedDamageGivenSoundEventMessage());
	}

	protected void announceProtectSpellUsedDamageReceived(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createProtectSpellUsedDamageReceivedSoundEventMessage());
	}

	protected void announceMatched(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createSpellMatchedSoundEventMessage());
	}

	protected void announceNotMatched(String spellName, int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createSpellNotMatchedSoundEventMessage(spellName));
	}

	protected void announceInsufficientMagic(int playerId) {
		MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
				MessageFactory.createInsufficientMagicSoundEventMessage());
	}

	protected void announceOpponentGestureRecognisedStatic(int playerId, String spellName) {
		if (spellName != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createOpponentGestureRecognisedStaticSoundEventMessage(spellName));
		}
	}

	protected void announceOpponentGestureRecognisedProjectable(int playerId, String spellName) {
		if (spellName != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createOpponentGestureRecognisedProjectableSoundEventMessage(spellName));
		}
	}

	protected void announceGesturePerformanceRecognised(int playerId, String performance) {
		if (performance != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createGestureRecognisedPerformanceSoundEventMessage(performance));
		}
	}

	protected void announceGestureRecognised(int playerId, String spellName) {
		if (spellName != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createGestureRecognisedSoundEventMessage(spellName));
		}
	}

	protected void announceGestureSpellSound(int playerId, String spellName) {
		if (spellName != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createGestureRecognisedSpellSoundEventMessage(spellName));
		}
	}

	protected void announceGestureOpponentSpellSound(int playerId, String spellName) {
		if (spellName != null) {
			MessageFactory.SendAudioMessage(eventHandler, playerId, thisPlayerId,
					MessageFactory.createGestureRecognisedOpponentSpellSoundEventMessage(spellName));
		}
	}

	/**
	 * These rack helpers act on consoleStatus's current player or opponent, so their target
	 * depends on the ids set by the message being handled.
	 */
	protected void addSpellToPlayerRack(RackSpell spell) {
		consoleStatus.addSpellToPlayerRack(spell);
	}

	protected void removeSpellFromPlayerRack(RackSpell spell) {
		consoleStatus.removeSpellFromPlayerRack(spell);
	}

	protected void addSpellToOpponentRack(RackSpell spell) {
		consoleStatus.addSpellToOpponentRack(spell);
	}

	protected void removeSpellFromOpponentRack(RackSpell spell) {
		consoleStatus.removeSpellFromOpponentRack(spell);
	}

	protected boolean isSpellInPlayerRack(RackSpell spell) {
		return consoleStatus.isSpellInPlayerRack(spell);
	}

	protected boolean isSpellInPlayerRack(int playerId, RackSpell spell) {
		return consoleStatus.isSpellInPlayerRack(playerId, spell);
	}

	protected boolean isSpellInOpponentRack(RackSpell spell) {
		return consoleStatus.isSpellInOpponentRack(spell);
	}

	/**
	 * Receives network state codes in msg.what, used as an index into Network.state values.
	 * Connection failures only flash a status text, while MESSAGE_READ checks msg.obj against each
	 * message class in turn, without else, so one object can pass several checks.
	 */
	private Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (DEBUG) Log.d(TAG, "got a message "+Network.state.values()[msg.what]);
			if (DEBUG) Log.d(TAG, msg.getData().getString("message"));
			
			switch (Network.state.values()[msg.what]) {
			case SOCKET_ERROR:
			case CONNECT_EXCEPTION:
			case STREAM_IO_ERROR:
			case CLIENT_RF_FAILED:
			case SERVER_RF_FAILED:
				setNetworkStatusText("could not connect");
				break;

			case DISCONNECTED:
				setNetworkStatusText("disconnected");
				break;

			// The remote end closed, so the local connection is closed too, leaving the game state
			// as it is.
			case CLOSED:
				setNetworkStatusText("remote closed connection");
				Network.closeConnection();
				break;

			case CONNECTED:
				setNetworkStatusText("connected");
				break;

			case MESSAGE_READ: {
				
				if (msg.obj instanceof CommandNetworkMessage) {
					CommandNetworkMessage cm = (CommandNetworkMessage) msg.obj;
					if (cm != null) {
						if (DEBUG) Log.d(TAG, "got a network command "+cm.act.name());
						switch (cm.act) {
						// The connection is closed before onGameStop, so onGameStop's connected
						// checks see the connection as it stands after the close.
						case CLOSE:
							Network.closeConnection();
							onGameStop();
							break;
							
						case HOST_ENDED_GAME:
							MBApplication.flashMessage(
									BattleConsoleActivity.this,
									MBApplication.getStr(R.string.gameFLashHostHasEndedTheGame),
									Toast.LENGTH_SHORT,
									Color.RED);
							onGameStop();
							break;
	
						// The opponent is marked as left and made the current opponent so
						// checkIfOpponentNowDead evaluates it. The current player id stays
						// whatever the last eventHandler message set.
						case CLIENT_LEFT:
							consoleStatus.setPlayerLeft(virtualOpponentId);
							consoleStatus.setOpponentId(virtualOpponentId);
							checkIfOpponentNowDead();
							break;
							
						// The remote win is reposted locally as PLAYER_WINS, so sound, stats and
						// game stop run through the same eventHandler path as a local win.
						case YOU_WON:
							Message gameMsg = MessageFactory.createPlayerIsWinnerMessage();
							MessageFactory.sendMessage(eventHandler, gameMsg);
							break;
		
						// Honours the user's setting: nothing vibrates unless
						// vibrateOnDamageReceived allows it.
						case VIBRATE:							
							if (DEBUG) Log.d(TAG, "being asked to vibrate from host");
							if (MBApplication.vibrateOnDamageReceived())
								MBApplication.vibrate();
							break;

						default:
							break;
						}
					}
				}
				
				if (msg.obj instanceof FlashNetworkMessage) {
					FlashNetworkMessage fm = (FlashNetworkMessage) msg.obj;
					if (fm != null) {
						Message gameMsg = MessageFactory.createFlashMessage(fm.text, fm.length, fm.colour);
						MessageFactory.sendMessage(eventHandler, gameMsg);
					}
				}

				if (msg.obj instanceof PlayerIsDeadNetworkMessage) {
					PlayerIsDeadNetworkMessage deathmsg = (PlayerIsDeadNetworkMessage) msg.obj;
					if (deathmsg != null) {
						int deadPlayerId = deathmsg.deadId;
						handleDeathNotification(deadPlayerId);
					}
				}

				if (msg.obj instanceof PlayerStateNetworkMessage) {
					PlayerStateNetworkMessage psnm = (PlayerStateNetworkMessage) msg.obj;
					if (psnm != null) {
						// The stats array is indexed by enum ordinal, so sender and receiver must
						// share the same stats enum order.
						int playerId = psnm.playerStats[PlayerStateNetworkMessage.stats.playerId.ordinal()];

						if (DEBUG) {
							Log.d(TAG, "got a PlayerState message as follows:");
							String playerRackDebug = "playerRack[] = {";
							for (int i = 0; i < RackSpell.values().length; i++)
								playerRackDebug += psnm.playerRack[i] + ",";
							playerRackDebug += "}";
							Log.d(TAG, playerRackDebug);
							Log.d(TAG,
									"playerStats[currentHP] = "
											+ psnm.playerStats[PlayerStateNetworkMessage.stats.currentHP
													.ordinal()]);
							Log.d(TAG, "psnm.playerStats[currentMP] = "
									+ psnm.playerStats[PlayerStateNetworkMessage.stats.currentMP
											.ordinal()]);
							Log.d(TAG,
									"psnm.playerStats[currentPostedSpellHP] = "
											+ psnm.playerStats[PlayerStateNetworkMessage.stats.currentPostedSpellHP
													.ordinal()]);
							Log.d(TAG, "psnm.playerStats[playerId] = "
									+ psnm.playerStats[PlayerStateNetworkMessage.stats.playerId
											.ordinal()]);
							Log.d(TAG, "psnm.playerStats[messageRef] = "
									+ psnm.playerStats[PlayerStateNetworkMessage.stats.messageRef
											.ordinal()]);

							String spellQDebug = "queue: {";
							for (int i = 0; i < 3; i++)
								spellQDebug += psnm.spellQueue[i] + ",";
							spellQDebug += "}";
							Log.d(TAG, spellQDebug);
						}
						
						// The remote state is applied first, then every view is redrawn. Any
						// drawing exception, such as a short queue, is flashed instead of escaping
						// the handler.
						consoleStatus.setPlayerStateFromPlayerStateMessage(psnm);

						try {
							updateSpellQueueDisplay(thisPlayerId);
							updatePlayerRackDisplay(thisPlayerId);
							updateSpellQueueDisplay(virtualOpponentId);
							updatePlayerRackDisplay(virtualOpponentId);
							updatePlayerThumbnails();
						} catch (Exception e) {
							MBApplication.flashMessage(
									BattleConsoleActivity.this,
									"Exception! " + e.getMessage(),
									Toast.LENGTH_LONG,
									Color.RED);
						}
					}
				}

				if (msg.obj instanceof AudioNetworkMessage) {
					AudioNetworkMessage audioMessage = (AudioNetworkMessage) msg.obj;
					if (audioMessage != null) {
						if (DEBUG) Log.d(TAG, "got an audio message: "+audioMessage.type+" / "+audioMessage.sound);
						MBApplication.playSoundIfConfigured(audioMessage.type, audioMessage.sound);
					}
				}

				if (msg.obj instanceof FlashNetworkMessage) {
					FlashNetworkMessage flashMessage = (FlashNetworkMessage) msg.obj;
					if (flashMessage != null) {
						if (DEBUG) Log.d(TAG, "got a flash message: "+flashMessage.colour+" "+flashMessage.text);
						MBApplication.flashMessage(
								BattleConsoleActivity.this,
								flashMessage.text,
								flashMessage.length,
								flashMessage.colour);
					}
				}

				// A gesture made on a remote device is reposted locally as GESTURE_RECOGNISED,
				// keeping the remote player and opponent ids, so the game is resolved on this
				// device.
				if (msg.obj instanceof RemoteGestureNetworkMessage) {
					RemoteGestureNetworkMessage gestureMessage = (RemoteGestureNetworkMessage) msg.obj;
					
					if (DEBUG) Log.d(TAG, "RemoteGestureNetworkMessage: "+(gestureMessage==null));
					if (gestureMessage != null) {
						if (DEBUG) Log.d(TAG, "got a remote gesture message: spell: ["+gestureMessage.spellName+
														"] performance: ["+gestureMessage.performance+
														"] opp id: ["+gestureMessage.opponentId+
														"] player id: ["+gestureMessage.playerId+
														"]");
						Message reqMsg = MessageFactory.createGestureRecognisedMessage(
								gestureMessage.spellName,
								gestureMessage.performance,
								gestureMessage.playerId,
								gestureMessage.opponentId);
						MessageFactory.sendMessage(MBApplication.msgHandler, reqMsg);
					}
				}

				break;
			}

			default:
				break;
			}
		}
	
	};

	/**
	 * Runs the battle on the UI thread. Each case either changes consoleStatus or posts follow-up
	 * messages, such as a projectable spell leading to a hit timer and the hit timer leading to
	 * the next spell. The shared tail then syncs and redraws.
	 */
	public Handler eventHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Every message carries a reference, source and target. Source and target overwrite
			// consoleStatus's current ids, so all helpers below act from the sender's side.
			final int messageRef = msg.getData().getInt(
					MBApplication.getStr(R.string.keyMessageRef));

			consoleStatus.setPlayerId(msg.getData().getInt(
					MBApplication.getStr(R.string.keyMessageSource)));
			consoleStatus.setOpponentId(msg.getData().getInt(
					MBApplication.getStr(R.string.keyMessageTarget)));

			if (DEBUG) Log.d(TAG, "event handler received message: "
							+ MessageFactory.MessageType.values()[msg.what]
							+ ", from player id: "
							+ consoleStatus.getPlayerId()
							+ " targeted at player id: "
							+ consoleStatus.getOpponentId() + " ref: "
							+ messageRef);

			if (DEBUG) Log.d(TAG, consoleStatus.toString());

			switch (MessageFactory.MessageType.values()[msg.what]) {

			// Regen reschedules itself: each pass adds add_regen_inc MP to everyone and posts the
			// next pass after magic_regen_time. The chain ends when the game is over, autoRegen is
			// cleared, or, in a virtual-opponent game, the thread's terminate flag is set.
			case MAGIC_REGEN:

				if (DEBUG) Log.d(TAG, "MAGIC_REGEN - is game over? "
								+ consoleStatus.isGameOver());

				if (!consoleStatus.isGameOver() && autoRegen &&
						((gameLobby.gameType!=GameType.VIRTUAL_OPPONENT) ||
								(GameType.VIRTUAL_OPPONENT==gameLobby.gameType && !terminateVirtualPlayerThread)
						 )
					) {
					addToAllPlayersMP(consoleStatus.add_regen_inc);
					Message magicRegenMsg = MessageFactory
							.createMagicRegenMessage(consoleStatus.magic_regen_time);
					MessageFactory.sendMessage(eventHandler, magicRegenMsg);
				}

				break;

			case GESTURE_START_RECOGNITION:

				MBApplication.gestureRecognition.startRecognisingForThisPlayer(MBApplication.gameState.getCurrentPlayer());

				break;

			// A gesture from this device: the ids are forced to this player against the
			// battle-order opponent, because local gesture messages carry no source or target of
			// their own.
			case LOCAL_GESTURE_RECOGNISED: {

				consoleStatus.setPlayerId(thisPlayerId);
				consoleStatus.setOpponentId(virtualOpponentId);
				
				String spellName = msg.getData().getString(
						MBApplication.getStr(R.string.keySpellName));				
				String performance = msg.getData().getString(
						MBApplication.getStr(R.string.keySpellPerformance));

				// Spells the player has not learnt are dropped silently, before any experience is
				// awarded.
				if (!MBApplication.gameState.getCurrentPlayer().isSpellLearnt(spellName)) {
					break;
				}

				ExperienceModel.addSpellCastExperience(BattleConsoleActivity.this, MBApplication.gameState.getCurrentPlayer(), performance);
				
				// A connected client forwards the gesture to the host as a
				// RemoteGestureNetworkMessage, passing 0 as the opponent id, and stops here; the
				// host resolves it. The host and offline games fall through into
				// GESTURE_RECOGNISED below.
				if (Network.isConnected() && !Network.isHosting()) {
					
					performance = msg.getData().getString(
							MBApplication.getStr(R.string.keySpellPerformance));
					
					RemoteGestureNetworkMessage rgnm = consoleStatus
							.getRemoteGestureNetworkMessage(thisPlayerId, 0,
									spellName, performance);
					
					Network.sendMessageToRemoteDevice(rgnm);
					
					break;
				}

				// otherwise the local gesture is processed as a recognised gesture
			}

			// Reached directly, or by falling through from LOCAL_GESTURE_RECOGNISED. In a
			// virtual-opponent game nothing happens once the thread's terminate flag is set.
			case GESTURE_RECOGNISED:

				if (gameLobby.gameType!=GameType.VIRTUAL_OPPONENT || (GameType.VIRTUAL_OPPONENT==gameLobby.gameType && !terminateVirtualPlayerThread)) {
					
					// A full queue rejects the new spell, announces it and trims the queue back to
					// three entries.
					if (consoleStatus.isPlayerSpellQueueFull()) {
						announceQueueFull(consoleStatus.getPlayerId());
						trimPlayersQueue(3);
						break;
					}
				
					String spellName = msg.getData().getString(
							MBApplication.getStr(R.string.keySpellName));
					
					String performance = msg.getData().getString(
							MBApplication.getStr(R.string.keySpellPerformance));

					// A very poor performance is ignored with no announcement and no cost.
					if (!performance.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformanceVeryPoor))) {

						if (DEBUG) Log.d(TAG, "gesture_recognised "
										+ spellName);
		
						// The cost compared is what consoleStatus reports for the acting player,
						// read before this spell is queued. A cost equal to the current MP, such
						// as 10 against 10, is still allowed.
						int costRequired = consoleStatus
								.getSpellCost(consoleStatus.getPlayerId());
						int currentMP = consoleStatus.getPlayerCurrentMP(consoleStatus
								.getPlayerId());
		
						if (costRequired <= currentMP) {
		
							// if the player has silence status cannot use any
							// other spell than Dispel
							if (playerHasSilence()
									&& !spellName.equalsIgnoreCase(MBApplication.getStr(R.string.spellNameDispel))) {
								// Under Silence, any spell but Dispel is refused, and the spell
								// currently posted is also removed, so the next one in the queue
								// comes forward.
								announceCannotCast(consoleStatus
										.getPlayerId());
								removeCurrentPlayerSpell();
								processNextPlayerSpell();
							} else {
		
								announceGestureRecognised(consoleStatus
										.getPlayerId(), spellName);
								announceGesturePerformanceRecognised(
										consoleStatus.getPlayerId(), performance);
								announceGestureSpellSound(consoleStatus.getPlayerId(),
										spellName);
								announceGestureOpponentSpellSound(
										consoleStatus.getOpponentId(), spellName);
		
								// The announcements are sent before queueing. Projectable and
								// static spells give the opponent a different sound.
								Spell spell = MBApplication.spellBook.getSpellByName(spellName);

								if (spell.isProjectable())
									announceOpponentGestureRecognisedProjectable(
											consoleStatus.getOpponentId(),
											spellName);
								else
									announceOpponentGestureRecognisedStatic(
											consoleStatus.getOpponentId(),
											spellName);
		
								// Only an empty queue starts processing now; otherwise the spell
								// waits until the current one is resolved and
								// processNextPlayerSpell is called again.
								if (consoleStatus.isPlayerSpellQueueEmpty()) {
		
									// player is ready to process this spell
									if (DEBUG) Log.d(TAG,
											"player queue is empty adding new spell "
													+ spellName
													+ " and processing");
									consoleStatus.addPlayerSpell(spell);
									processNextPlayerSpell();
		
								} else {
		
									// player already has a spell so add this to
									// the
									// queue
									if (DEBUG) Log.d(TAG,
											"player queue is not empty adding new spell "
													+ spellName + " to queue");
									consoleStatus.addPlayerSpell(spell);
		
								}
		
							}
						} else {
							// player does not have enough MP to cast a spell
							announceInsufficientMagic(consoleStatus
									.getPlayerId());
						}
					}

				}
				break;

			// The caster's projectable spell is tested against the opponent's posted spell in this
			// order: exact diametric match, opponent stronger, caster stronger, and no counter.
			// Only the last two launch a hit timer.
			case POST_PROJECTABLE:

				// projectablePlayerSpellName is the spell that the player has posted

				String projectablePlayerSpellName = msg.getData().getString(
						MBApplication.getStr(R.string.keySpellName));

				String projectableOpponentSpellName = getCurrentOpponentPostedSpellName();

				msg.getData().getString(MBApplication.getStr(R.string.keySpellPerformance));

				// With equal potency both spells are removed and both queues advance. The caster
				// still pays the cost, and the opponent gains half of its own spell's HP, for
				// example 10 HP for a spell of 20.
				if (opponentHasDiametricSpellPostedExactMatch()) {
					
					// spells cancel each other out exactly
					if (DEBUG) Log.d(TAG, "opponentHasDiametricSpellPostedExactMatch is true (opp,player)=("
									+ consoleStatus.getOpponentId()
									+ ","
									+ consoleStatus.getPlayerId() + ")");
					
					announceCancelling(consoleStatus.getPlayerId(),
							projectablePlayerSpellName,
							projectableOpponentSpellName);

					announceCancelled(consoleStatus.getOpponentId(),
							projectablePlayerSpellName,
							projectableOpponentSpellName);
					
					deductSpellCostFromPlayer(projectablePlayerSpellName);
					
					awardBonusToCancellingPlayer(consoleStatus.getOpponentId(), 50);
					
					removeCurrentPlayerSpell();
					removeCurrentOpponentSpell();

					processNextPlayerSpell();
					processNextOpponentSpell();
					
				} else if (opponentHasDiametricSpellPostedOpponentMorePotent()) {
					// spell was countered by one that is more potent
					if (DEBUG) Log.d(TAG, "opponentHasDiametricSpellPostedOpponentMorePotent is true (opp,player)=("
									+ consoleStatus.getOpponentId()
									+ ","
									+ consoleStatus.getPlayerId() + ")");
					// The opponent's stronger spell survives, weakened by the caster's spell HP: a
					// 30 against a 20 is reduced by 20. The caster pays, the opponent gets the 50
					// percent bonus, and only the caster's queue advances.
					announceCancelling(consoleStatus.getOpponentId(),
							projectablePlayerSpellName,
							projectableOpponentSpellName);
					announceCancelled(consoleStatus.getPlayerId(),
							projectablePlayerSpellName,
							projectableOpponentSpellName);
					deductSpellCostFromPlayer(projectablePlayerSpellName);
					awardBonusToCancellingPlayer(consoleStatus.getOpponentId(),
							50);
					reduceCurrentOpponentSpellPotency(consoleStatus
							.getCurrentPlayersPostedSpellHP());
					removeCurrentPlayerSpell();
					processNextPlayerSpell();
				} else if (opponentHasDiametricSpellPostedPlayerMorePotent()) {

					// spell was countered by one that is less potent
					if (DEBUG) Log.d(TAG, "opponentHasDiametricSpellPostedPlayerMorePotent is true (opp,player)=("
									+ consoleStatus.getOpponentId()
									+ ","
									+ consoleStatus.getPlayerId() + ")");
					// The caster's stronger spell is weakened by the opponent's spell HP but still
					// flies, with a hit timer tagged with this message's reference. The opponent's
					// spell is removed and its queue advances, and the opponent still receives the
					// 50 percent bonus.
					announceCancelling(consoleStatus.getPlayerId(),
							projectablePlayerSpellName,
							projectableOpponentSpellName);
					announceCancelled(consoleStatus.getOpponentId(),
							projectablePlayerSpellName,
							projectableOpponentSpellName);
					deductSpellCostFromPlayer(projectablePlayerSpellName);
					awardBonusToCancellingPlayer(consoleStatus.getOpponentId(),
							50);
					reduceCurrentPlayerSpellPotency(consoleStatus
							.getCurrentOpponentsPostedSpellHP());
					consoleStatus
							.setCurrentPlayersPostedMessageReference(messageRef);

					// send out message to launch hit timer for the weakened player's spell
					Message spellPostMsg = MessageFactory
							.createPlayerPostHitTimerMessage(
									projectablePlayerSpellName, messageRef,
									consoleStatus.transit_time,
									consoleStatus.getPlayerId(),
									consoleStatus.getOpponentId());
					MessageFactory.sendMessage(eventHandler, spellPostMsg);

					removeCurrentOpponentSpell();
					processNextOpponentSpell();

				} else {

					// spell is good to go so deduct cost and launch its hit timer
					deductSpellCostFromPlayer(projectablePlayerSpellName);
					// The reference is stored before the timer is posted, so that when the timer
					// arrives after transit_time, playerSpellNotPosted matches it.
					consoleStatus.setCurrentPlayersPostedMessageReference(messageRef);

					// send out message to launch timer for player's spell
					Message spellPostMsg = MessageFactory
							.createPlayerPostHitTimerMessage(
									projectablePlayerSpellName, messageRef,
									consoleStatus.transit_time,
									consoleStatus.getPlayerId(),
									consoleStatus.getOpponentId());
					MessageFactory.sendMessage(eventHandler, spellPostMsg);

					// player's spell won't be removed until it hits the
					// opponent
					// so no call to removeCurrentPlayerSpell() here
					// no call to processNextPlayerSpell() either, for the same
					// reason

				}

				break;

			// Static spells act on the caster: the cost is paid, a status is added to the caster's
			// rack, and the queue advances. Silence has already been filtered when the gesture was
			// recognised, so only Dispel reaches here while silenced.
			case POST_STATIC:

				String staticPlayerSpellName = msg.getData().getString(
						MBApplication.getStr(R.string.keySpellName));

				// static spell so determine the effect and cast it, then deduct
				// cost of spell from player and remove from spell queue

				if (playerHasSilenceSpellIsDispel()) {

					// Dispel under Silence adds the Dispel status, clears Silence at once, and
					// schedules the Dispel status itself for removal after status_removal_time.
					deductSpellCostFromPlayer(staticPlayerSpellName);
					addSpellToPlayerRack(RackSpell.DISPEL);
					// remove silence
					removeSpellFromPlayerRack(RackSpell.SILENCE);
					Message spellRemovalMsg = MessageFactory
							.createPlayerPostStatusRemovalMessage(
									staticPlayerSpellName,
									consoleStatus.status_removal_time,
									consoleStatus.getPlayerId());
					MessageFactory.sendMessage(eventHandler, spellRemovalMsg);
					removeCurrentPlayerSpell();
					processNextPlayerSpell();

				} else if (playerNotSilentAndSpellIsDispel()) {

					// Dispel without Silence only adds its status and schedules its removal.
					deductSpellCostFromPlayer(staticPlayerSpellName);
					addSpellToPlayerRack(RackSpell.DISPEL);

					// message to remove DISPEL status of player
					Message spellRemovalMsg = MessageFactory
							.createPlayerPostStatusRemovalMessage(
									staticPlayerSpellName,
									consoleStatus.status_removal_time,
									consoleStatus.getPlayerId());
					MessageFactory.sendMessage(eventHandler, spellRemovalMsg);

					removeCurrentPlayerSpell();
					processNextPlayerSpell();

				} else if (playerNotSilentAndSpellIsHeal()) {

					// Heal adds add_heal_points HP straight away; its rack status is shown only
					// until the scheduled removal.
					deductSpellCostFromPlayer(staticPlayerSpellName);
					addToPlayersHP(consoleStatus.add_heal_points);
					addSpellToPlayerRack(RackSpell.HEAL);

					// message to remove HEAL status of player
					Message spellRemovalMsg = MessageFactory
							.createPlayerPostStatusRemovalMessage(
									staticPlayerSpellName,
									consoleStatus.status_removal_time,
									consoleStatus.getPlayerId());
					MessageFactory.sendMessage(eventHandler, spellRemovalMsg);

					removeCurrentPlayerSpell();
					processNextPlayerSpell();
				} else {

					// Any other static spell maps to a RackSpell by its uppercased name, and
					// valueOf throws if no constant matches. No removal is scheduled, so the
					// status stays until something consumes it.
					deductSpellCostFromPlayer(staticPlayerSpellName);
					addSpellToPlayerRack(RackSpell.valueOf(staticPlayerSpellName
							.toUpperCase()));
					removeCurrentPlayerSpell();
					processNextPlayerSpell();

				}

				break;

			// The name is uppercased with Locale.ENGLISH, so locales with special casing rules,
			// such as Turkish dotted i, still map to the enum constant. A status already gone is
			// skipped.
			case POST_STATUS_REMOVAL:

				// remove the expired status from the player's rack
				RackSpell spellFromRack = RackSpell.valueOf((msg.getData()
						.getString(MBApplication.getStr(R.string.keySpellName))
						.toUpperCase(Locale.ENGLISH)));
				if (isSpellInPlayerRack(spellFromRack)) {
					removeSpellFromPlayerRack(spellFromRack);
				}
				break;

			case POST_HIT_TIMER:

				// In a virtual-opponent game, timers are ignored once the thread's terminate flag
				// is set.
				if (gameLobby.gameType!=GameType.VIRTUAL_OPPONENT || (GameType.VIRTUAL_OPPONENT==gameLobby.gameType && !terminateVirtualPlayerThread)) {
					
					String spellToCastName = msg.getData().getString(
							MBApplication.getStr(R.string.keySpellName));

					// A timer whose reference no longer matches belongs to a spell that was
					// cancelled or replaced, and is dropped.
					if (playerSpellNotPosted(messageRef)) {
						// spell may have been cancelled so ignore this message
						if (DEBUG) Log.d(TAG, "player spell " + spellToCastName
								+ " with ref " + messageRef
								+ " not currently posted");
					} else {
						// Reflect is checked first and beats every other rule. It is consumed, and
						// the same spell is posted back as a projectable from the opponent to the
						// caster.
						if (opponentHasReflectStatus()) {

							announceSpellReflected(
									consoleStatus.getOpponentId(), spellToCastName);
							announceOpponentReflectedSpell(
									consoleStatus.getPlayerId(), spellToCastName);

							removeSpellFromOpponentRack(RackSpell.REFLECT);

							// send the spell back at the caster
							Message reflectedSpellMsg = MessageFactory
									.createPlayerPostProjectableMessage(
											spellToCastName,
											consoleStatus.getOpponentId(),
											consoleStatus.getPlayerId());
							// The reflected spell re-enters POST_PROJECTABLE from the opponent's
							// side, so it can itself be countered or launch its own hit timer.
							MessageFactory.sendMessage(eventHandler, reflectedSpellMsg);

							removeCurrentPlayerSpell();
							processNextPlayerSpell();

						} else if (spellIsSilence(spellToCastName)) {

							// Silence is added to the target's rack, and an expiry message is
							// scheduled after silence_expiry_time.
							announceIsSilenced(consoleStatus.getOpponentId());
							announceHasSilenced(consoleStatus.getPlayerId());

							addSpellToOpponentRack(RackSpell.SILENCE);

							// expiry message carries the id of the silenced opponent
							Message silenceExpiryMsg = MessageFactory
									.createPlayerPostSilenceExpiryMessage(
											consoleStatus.silence_expiry_time,
											consoleStatus.getOpponentId());

							MessageFactory.sendMessage(eventHandler, silenceExpiryMsg);

							removeCurrentPlayerSpell();
							processNextPlayerSpell();

						} else if (opponentHasProtectAndSpellPhysicalAndOpponentHigherLevel()) {

							// Protect blocks a physical spell outright when the target's level is
							// higher or equal. The Protect status is consumed and the spell deals
							// no damage.
							announceProtectSpellUsed(consoleStatus.getOpponentId());
							announceOpponentProtectSpellUsed(consoleStatus
									.getPlayerId());

							removeSpellFromOpponentRack(RackSpell.PROTECT);
							removeCurrentPlayerSpell();
							processNextPlayerSpell();

						} else if (opponentHasProtectAndSpellPhysicalPlayerLevelsEqual()) {

							announceProtectSpellUsed(consoleStatus.getOpponentId());
							announceOpponentProtectSpellUsed(consoleStatus
									.getPlayerId());

							removeSpellFromOpponentRack(RackSpell.PROTECT);
							removeCurrentPlayerSpell();
							processNextPlayerSpell();

						} else if (opponentHasProtectAndSpellPhysicalAndPlayerHigherLevel()) {

							// spell still hits
							announceProtectSpellUsedDamageReceived(consoleStatus
									.getOpponentId());
							// When the caster's level is higher, the spell still hits. Its potency
							// is first reduced by the level gap, so level 5 against level 3
							// removes 2 before the HP damage, and Protect is still consumed.
							announceOpponentProtectSpellUsedDamageGiven(consoleStatus
									.getPlayerId());

							reduceCurrentPlayerSpellPotency(getPlayerLevelDelta());
							reduceOpponentsHP(consoleStatus
									.getCurrentPlayersPostedSpellHP());
							checkIfOpponentNowDead();

							removeSpellFromOpponentRack(RackSpell.PROTECT);
							removeCurrentPlayerSpell();
							processNextPlayerSpell();

						} else if (opponentHasShellAndSpellNotPhysicalAndOpponentHigherLevel()) {

							// Shell blocks a non-physical spell when the target's level is higher
							// or equal, and is consumed.
							announceShellSpellUsed(consoleStatus.getOpponentId());
							announceOpponentShellSpellUsed(consoleStatus
									.getPlayerId());

							removeSpellFromOpponentRack(RackSpell.SHELL);
							removeCurrentPlayerSpell();
							processNextPlayerSpell();

						} else if (opponentHasShellAndSpellNotPhysicalPlayerLevelsEqual()) {

							announceShellSpellUsed(consoleStatus.getOpponentId());
							announceOpponentShellSpellUsed(consoleStatus
									.getPlayerId());
							removeSpellFromOpponentRack(RackSpell.SHELL);
							removeCurrentPlayerSpell();
							processNextPlayerSpell();

						} else if (opponentHasShellAndSpellNotPhysicalAndPlayerHigherLevel()) {

							// spell still hits
							announceShellSpellUsedDamageReceived(consoleStatus
									.getOpponentId());
							// Shell against a caster of higher level: the potency is reduced by
							// the level gap, the spell hits, and Shell is consumed.
							announceOpponentShellSpellUsedDamageGiven(consoleStatus
									.getPlayerId());
							reduceCurrentPlayerSpellPotency(getPlayerLevelDelta());
							reduceOpponentsHP(consoleStatus
									.getCurrentPlayersPostedSpellHP());
							checkIfOpponentNowDead();
							removeSpellFromOpponentRack(RackSpell.SHELL);
							removeCurrentPlayerSpell();
							processNextPlayerSpell();

						} else {

							// With no defence that applies, the full posted HP is dealt, a death
							// is checked, and the caster's queue advances.
							announceOpponentDamageReceived(
									consoleStatus.getOpponentId(), spellToCastName);
							announceDamageGiven(consoleStatus.getPlayerId(),
									spellToCastName);
							reduceOpponentsHP(consoleStatus
									.getCurrentPlayersPostedSpellHP());
							checkIfOpponentNowDead();
							removeCurrentPlayerSpell();
							processNextPlayerSpell();

						}
					}

				}
				break;

			// The expiry's source is the silenced player, so the check reads that player's rack.
			// Silence already removed by Dispel makes this a no-op.
			case POST_SILENCE_EXPIRY:

				if (isSpellInPlayerRack(RackSpell.SILENCE)) {

					announceNoLongerSilenced(consoleStatus.getPlayerId());
					removeSpellFromPlayerRack(RackSpell.SILENCE);

				}

				break;

			case PROCESS_NEXT_PLAYER_SPELL:
				processNextPlayerSpell();
				break;

			case PROCESS_NEXT_OPPONENT_SPELL:
				processNextOpponentSpell();
				break;
				
			// Posted by the virtual player thread as it exits, so the game stops on the UI thread.
			case OPPONENT_THREAD_STOPPING:
				onGameStop();
				break;

			case AUDIO_EVENT:
				MBApplication.playSoundIfConfigured(
						msg.getData().getString(
								MBApplication.getStr(R.string.keyMessageType)),
						msg.getData().getString(
								MBApplication.getStr(R.string.keyMessageTextToSpeak)));
				break;

			case FLASH:
				MBApplication.flashMessage(BattleConsoleActivity.this,
						(String) msg.getData().get(
								MBApplication.getStr(R.string.keyFlashName)), msg.getData()
								.getInt(MBApplication.getStr(R.string.keyMessageLength)),
						msg.getData().getInt(MBApplication.getStr(R.string.keyMessageFlashColour)));
				break;

			// Plays the dramatic ending if sound effects are on, flashes and speaks the death
			// line, records a loss, then stops the game.
			case PLAYER_DEAD:
				
				if (MBApplication.playSoundEffects())
					Audio
							.playSound(Audio.Sound.dramatic_end, 0);
				String dyingFlash = MBApplication.gameState.getCurrentPlayer().getName()+" "+MBApplication.getStr(R.string.gameFlashYouAreDead);
				MBApplication.flashMessage(BattleConsoleActivity.this, dyingFlash, Toast.LENGTH_LONG, Color.RED);
				MainActivity.ttsSpeak(dyingFlash);
				
				ExperienceModel.addLossToPlayersStats(BattleConsoleActivity.this, MBApplication.gameState.getCurrentPlayer());
				onGameStop();
				
				break;

			// Mirrors PLAYER_DEAD: flash, optional sound, speech, a recorded win, then game stop.
			case PLAYER_WINS:
				
				String youHaveWon = MBApplication.getStr(R.string.gameFlashYouHaveWon);
				MBApplication.flashMessage(BattleConsoleActivity.this, youHaveWon, Toast.LENGTH_LONG, Color.GREEN);
				if (MBApplication.playSoundEffects())
					Audio.playSound(Audio.Sound.winner, 0);
				MainActivity.ttsSpeak(youHaveWon);
				ExperienceModel.addWinToPlayersStats(BattleConsoleActivity.this, MBApplication.gameState.getCurrentPlayer());
				onGameStop();
				
				break;

			default:
			}

			// Every message, whatever its case, ends here: state is pushed to other devices when
			// Network asks, then both sides are redrawn from this device's point of view.
			if (Network.needToSendNetworkMessage()) {
				updateAllOtherDevices(thisPlayerId);
			}

			updateSpellQueueDisplay(thisPlayerId);
			updatePlayerRackDisplay(thisPlayerId);

			updateSpellQueueDisplay(virtualOpponentId);
			updatePlayerRackDisplay(virtualOpponentId);

			updatePlayerThumbnails();
		}
	};
	/**
	 * Gates the MAGIC_REGEN chain; onGameStop clears it on a connected host.
	 */
	private boolean autoRegen = true;
	/**
	 * Stays -1 until onGameStart reads the lobby; the ids are then used as indexes into the battle
	 * order and the guest list.
	 */
	private int thisPlayerId = -1;
	/**
	 * The virtual guest's wizard index. It sets the thread's production rate and its choice of
	 * spell.
	 */
	private int wizardId = -1;
	/**
	 * Set from the battle order in every game type, so it names the opponent for network games as
	 * well.
	 */
	private int virtualOpponentId = -1;

	/**
	 * Positive when the current player outranks the opponent. It is used only in branches that
	 * require this, so a player at level 5 against level 3 gives 2.
	 */
	protected int getPlayerLevelDelta() {
		return consoleStatus.getPlayerLevel() - consoleStatus.getOpponentLevel();
	}

	/**
	 * consoleStatus is reset before any player is registered. The ids come from the lobby: this
	 * device's id indexes battleOrder to find the opponent.
	 */
	private void onGameStart() {
		
		consoleStatus.initialiseConsoleStatus();
		
		thisPlayerId = gameLobby.getMyId();
		virtualOpponentId = gameLobby.battleOrder[thisPlayerId];
		
		MBApplication.gameState.setCurrentOpponent(gameLobby.getLobbyGuests().get(virtualOpponentId).playerProfile);
		
		if (DEBUG) Log.d(TAG, "onGameStart ("+gameLobby.getLobbyGuests().size()+" players) : gameType="+gameLobby.getGameType().toString()+" thisPlayerId="+thisPlayerId+" oppId="+virtualOpponentId);
		
		switch (gameLobby.getGameType()) {
		// A client only registers the players. It schedules no regen and sends no start command
		// itself.
		case NETWORK_CLIENT:
			for (LobbyGuest guest : gameLobby.getLobbyGuests()) {
				consoleStatus.registerPlayerInGame(guest.playerProfile, guest.playerType);
				if (DEBUG) Log.d(TAG, "registering "+guest.playerProfile.name+" in the game as network client");
			}
			break;
		// The host registers everyone, sends the start command to the remote players, and begins
		// the regen chain.
		case NETWORK_HOST:
			for (LobbyGuest guest : gameLobby.getLobbyGuests()) {
				consoleStatus.registerPlayerInGame(guest.playerProfile, guest.playerType);
				if (DEBUG) Log.d(TAG, "registering "+guest.playerProfile.name+" in the game as network host");
			}
			InstructRemoteDevicesToStartGame();
			autoRegen = true;
			
			Message magicRegenMsg = MessageFactory.createMagicRegenMessage(consoleStatus.magic_regen_time);
			MessageFactory.sendMessage(eventHandler, magicRegenMsg);
			
			break;
		// Single and virtual guests are registered. The thread starts as soon as the virtual guest
		// is reached, using that guest's wizard index, and regen starts after the loop.
		case VIRTUAL_OPPONENT:
			for (LobbyGuest guest : gameLobby.getLobbyGuests()) {
				if (guest.playerType == PlayerType.SINGLE) {
					consoleStatus.registerPlayerInGame(guest.playerProfile, guest.playerType);
				} else if (guest.playerType == PlayerType.VIRTUAL) {
					wizardId = guest.playerProfile.wIdx;
					consoleStatus.registerPlayerInGame(guest.playerProfile, guest.playerType);
					startVirtualPlayerThread();
				}
			}
			autoRegen = true;
			magicRegenMsg = MessageFactory.createMagicRegenMessage(consoleStatus.magic_regen_time);
			MessageFactory.sendMessage(eventHandler, magicRegenMsg);
			break;
		}
		
	}

	/**
	 * Sends the start command once per player except one, so three players give two sends through
	 * the single Network link.
	 */
	private void InstructRemoteDevicesToStartGame() {
		
		int numberOfPlayers = consoleStatus.getNumberOfPlayers();
		CommenceGameNetworkMessage cgnm = PlayerUtils.getCommenceGameNetworkMessageFromLobby(gameLobby);
		for (int i=1; i<numberOfPlayers; i++) {
			Network.sendMessageToRemoteDevice(cgnm);
		}
	}

	/**
	 * The terminate flag ends the thread after its current wait. In-flight spells are cleared. A
	 * connected host stops regen, and a connected client leaves the screen.
	 */
	private void onGameStop() {
		stopVirtualPlayerThread();
		consoleStatus.terminateInFlightSpells();
		if (Network.isConnected() && Network.isHosting()) {
			autoRegen = false;
		}
		
		if (Network.isConnected() && !Network.isHosting()) {
			finish();
		}
	}

	/**
	 * The network handler is registered only when Network reports that the device supports its
	 * transport; otherwise network events are never delivered here.
	 */
	private void registerNetworkMsgHandler() {
		if (Network.deviceSupportsBluetooth())
			Network.setMsgHandler(msgHandler);
	}

	public void pauseVirtualPlayerThread() {
		pauseVirtualPlayerThread = true;
	}

	public void resumeVirtualPlayerThread() {
		pauseVirtualPlayerThread = false;
	}

	public Boolean isVirtualPlayerThreadPaused() {
		return pauseVirtualPlayerThread;
	}

	/**
	 * Wakes every getSpellProductionRate milliseconds on its own monitor. When not paused and
	 * still the current thread, it asks VirtualPlayer for a spell and posts it as a perfect
	 * GESTURE_RECOGNISED from the virtual opponent at this player, for example one decision about
	 * every 3 s when the rate is 3000.
	 */
	public class virtualPlayerThread extends Thread {
		
		@Override
		public void run() {
			if (DEBUG) Log.d(TAG, "creating virtual player thread");
			try {
				// The terminate flag is read once per interval, so a stop request takes effect up
				// to one production interval late. A thread replaced by a later game's ends too.
				while (!terminateVirtualPlayerThread && BattleConsoleActivity.virtualPlayerThread == this) {
					synchronized (this) {
						if (DEBUG) Log.d(TAG, "waiting for ="
										+ VirtualPlayer.getSpellProductionRate(wizardId)
										+ " for wizard=" + wizardId);
						// Object.wait with a timeout of 0 waits with no time limit, so the
						// production rate must be positive for the loop to cycle.
						wait(VirtualPlayer.getSpellProductionRate(wizardId));
						if (!isVirtualPlayerThreadPaused() && BattleConsoleActivity.virtualPlayerThread == this) {
							// determine if a spell needs to be cast
							String opponentSpellName = VirtualPlayer
									.determineVirtualPlayersAction(consoleStatus,
											thisPlayerId, virtualOpponentId,
											wizardId);

							if (DEBUG) Log.d(TAG,
									"virtual player's selected spell "
											+ opponentSpellName);

							// A null choice means the virtual player casts nothing this round.
							if (opponentSpellName != null) {

								if (DEBUG) Log.d(TAG, "virtual player sending in "
												+ opponentSpellName
												+ " thisPlayerId=" + thisPlayerId
												+ " virtualOpponentId="
												+ virtualOpponentId);
								Message opponentGestureRecognisedMsg = MessageFactory
										.createGestureRecognisedMessage(
												opponentSpellName,
												MBApplication.getStr(R.string.spellPerformancePerfect),
												virtualOpponentId,
												thisPlayerId);
								MessageFactory.sendMessage(MBApplication.msgHandler,
										opponentGestureRecognisedMsg);
							}

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (DEBUG) Log.d(TAG, "caught exception in thread: "
							+ e.getMessage());
				// Any exception ends the loop and sets the terminate flag, which in a
				// virtual-opponent game also stops regen and gesture handling.
				terminateVirtualPlayerThread = true;
			}
			// This posts OPPONENT_THREAD_STOPPING; the event handler's case for it calls
			// onGameStop. A replaced thread stays quiet, as that would stop the later game.
			if (BattleConsoleActivity.virtualPlayerThread == this) sendvirtualPlayerThreadStopping();
			if (DEBUG) Log.d(TAG, "stopping virtual player thread");
		}
	}
	
	private void startVirtualPlayerThread() {
		// Each game gets a thread of its own, which reads this instance's game. A thread left
		// running by an earlier instance sees, after its current wait, that it was replaced here
		// and ends without casting.
		// The unqualified name after new resolves to the inner class. The left-hand side is
		// the static field of the same name.
		virtualPlayerThread = new virtualPlayerThread();
		if (DEBUG) Log.d(TAG, "calling sync  thread");
		// clear terminate flag
		terminateVirtualPlayerThread = false;
		// The terminate flag is cleared before start, so a flag still set by the previous game's
		// stop cannot end the new thread at its first check.
		virtualPlayerThread.start();
	}

	private void stopVirtualPlayerThread() {
		if (DEBUG) Log.d(TAG, "stopVirtualPlayerThread called");
		terminateVirtualPlayerThread = true;
	}

	/**
	 * Posted from the worker thread; Handler messages are delivered on the handler's own thread,
	 * so the game is stopped on the UI side.
	 */
	private void sendvirtualPlayerThreadStopping() {
		Message vptStoppingMessage = MessageFactory.createOpponentThreadStoppingMessage();
		MessageFactory.sendMessage(MBApplication.msgHandler, vptStoppingMessage);
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	protected void setNetworkStatusText(String message) {
		MBApplication.flashMessage(
				this,
				message,
				Toast.LENGTH_SHORT,
				Color.YELLOW);
	}
	
	/**
	 * Static, so the timing of a first back press is shared by every instance; onResume resets it.
	 */
	private static StopWatch stopWatch = new StopWatch();
	
	/**
	 * In a connected game still running, the first press starts the stopwatch, and a second within
	 * 5000 ms tells the other players and leaves. For example, presses at 0 s and 3 s leave;
	 * presses at 0 s and 7 s stop the watch without leaving, and the third press starts timing
	 * again.
	 */
	@Override
	public void onBackPressed() {
	
		if (Network.isConnected() && !consoleStatus.isGameOver()) {
			if (stopWatch.isRunning()) {
				stopWatch.stop();
				if (DEBUG) Log.d(TAG, "Elapsed Time on stopwatch was "+stopWatch.getElapsedTime());		
				if (stopWatch.getElapsedTime() < 5000L) {
					if (DEBUG) Log.d(TAG, "calling super.onBackPressed");
					if (Network.isHosting()) {
						// tell the other players the host has ended the game
						int numberOfPlayers = consoleStatus.playerStats.size();
						// The host sends HOST_ENDED_GAME once for each player index other than its
						// own, so three players give two sends.
						for (int i=0; i<numberOfPlayers; i++) {
							if (thisPlayerId!=i) {
								CommandNetworkMessage nm = new CommandNetworkMessage(Xact.HOST_ENDED_GAME);
								Network.sendMessageToRemoteDevice(nm);
							}
						}
					} else {
						// tell host this player has left the game
						CommandNetworkMessage nm = new CommandNetworkMessage(Xact.CLIENT_LEFT);
						// A client sends CLIENT_LEFT to the host before leaving; the host marks it
						// as left and checks whether a last player is standing.
						Network.sendMessageToRemoteDevice(nm);
					}
					super.onBackPressed();
					
				}
			} else {
				stopWatch.reset();
				stopWatch.start();
			}
			
			// The yellow warning appears on every press in a connected game, including the one
			// that leaves.
			if (Network.isHosting())
				MBApplication.flashMessage(
					this,
					MBApplication.getStr(R.string.gameFlashNetworkHostBackPressedWarning),
					Toast.LENGTH_LONG,
					Color.YELLOW);
			else
				MBApplication.flashMessage(
					this,
					MBApplication.getStr(R.string.gameFlashNetworkClientBackPressedWarning),
					Toast.LENGTH_LONG,
					Color.YELLOW);
		} else
			super.onBackPressed();

	}

	/**
	 * Maps each rack and queue image to a fixed spell name and injects it as a perfect gesture.
	 * Player-side views use the two-argument message, and opponent-side views pass source 1 and
	 * target 0.
	 */
	@Override
	public void onClick(View targetView) {

		// A view that matches no case keeps the empty name and counts as a player spell.
		String spellName = "";

		boolean isPlayerSpell = true;

		switch (targetView.getId()) {
		case R.id.imageViewPlayerSpellStatus1:
			spellName = "heal";
			isPlayerSpell = true;
			break;
		case R.id.imageViewPlayerSpellStatus2:
			spellName = "protect";
			isPlayerSpell = true;
			break;
		case R.id.imageViewPlayerSpellStatus3:
			spellName = "shell";
			isPlayerSpell = true;
			break;
		case R.id.imageViewPlayerSpellStatus4:
			spellName = "reflect";
			isPlayerSpell = true;
			break;
		case R.id.imageViewPlayerSpellStatus5:
			spellName = "dispel";
			isPlayerSpell = true;
			break;
		case R.id.imageViewPlayerSpellStatus6:
			spellName = "silence";
			isPlayerSpell = true;
			break;
		case R.id.imageViewOpponentSpellStatus1:
			spellName = "heal";
			isPlayerSpell = false;
			break;
		case R.id.imageViewOpponentSpellStatus2:
			spellName = "protect";
			isPlayerSpell = false;
			break;
		case R.id.imageViewOpponentSpellStatus3:
			spellName = "shell";
			isPlayerSpell = false;
			break;
		case R.id.imageViewOpponentSpellStatus4:
			spellName = "reflect";
			isPlayerSpell = false;
			break;
		case R.id.imageViewOpponentSpellStatus5:
			spellName = "dispel";
			isPlayerSpell = false;
			break;
		case R.id.imageViewOpponentSpellStatus6:
			spellName = "silence";
			isPlayerSpell = false;
			break;
		case R.id.imageViewPlayerSpellQueueImage1:
			spellName = "aero";
			isPlayerSpell = true;
			break;
		case R.id.imageViewPlayerSpellQueueImage2:
			spellName = "firestorm";
			isPlayerSpell = true;
			break;
		case R.id.imageViewPlayerSpellQueueImage3:
			spellName = "ice";
			isPlayerSpell = true;
			break;
		case R.id.imageViewOpponentSpellQueueImage1:
			spellName = "aero";
			isPlayerSpell = false;
			break;
		case R.id.imageViewOpponentSpellQueueImage2:
			spellName = "firestorm";
			isPlayerSpell = false;
			break;
		case R.id.imageViewOpponentSpellQueueImage3:
			spellName = "ice";
			isPlayerSpell = false;
			break;
		}

		if (isPlayerSpell) {
			Message cmdGestureRecognisedMessage = MessageFactory
					.createGestureRecognisedMessage(spellName,
							MBApplication.getStr(R.string.spellPerformancePerfect));
			MessageFactory.sendMessage(MBApplication.msgHandler,
					cmdGestureRecognisedMessage);
		} else {
			Message cmdGestureRecognisedMessage = MessageFactory
					.createGestureRecognisedMessage(spellName,
							MBApplication.getStr(R.string.spellPerformancePerfect),
							1,
							0);
			MessageFactory.sendMessage(MBApplication.msgHandler,
					cmdGestureRecognisedMessage);
		}

	}

	/**
	 * Returns true for any view, consuming the long click, but opens the menu only for the main
	 * layout.
	 */
	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.battle_console_linear_layout:
			openOptionsMenu();
		}
		return true;
	}
}
