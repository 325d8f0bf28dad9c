/*
 * Runs a single-device practice duel: a background thread plays a virtual opponent that sends a
 * random spell about every ten seconds, and the user answers with gestures. Start resets
 * ConsoleStatus, registers both sides, launches the thread and a repeating magic-regeneration
 * message; Stop, pause, a death or an empty repertoire raise the shared termination flag. Every
 * cast passes as a Message through eventHandler: a recognised gesture is queued, posted as a
 * projectable, static, match-challenge or match-response message, and settled later by a hit-timer
 * message that updates racks, HP and announcements. Before each case the handler loads the
 * message's source and target into ConsoleStatus as player and opponent, so every helper acts
 * relative to the sender of the message being handled. DEFEND mode sends spell-book spells as
 * ordinary attacks, while MATCH mode sends repertoire spells as challenges the user must repeat
 * before their timer lands.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnofen.magicbattlelite.Audio.Sound;
import com.calnofen.magicbattlelite.GameLobby.PlayerType;
import com.calnofen.magicbattlelite.MessageFactory.MessageType;
import com.calnofen.magicbattlelite.PlayersRack.RackSpell;
import com.calnofen.magicbattlelite.Spell.SpellClass;
import com.calnofen.magicbattlelite.Spell.SpellType;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class PracticeArenaActivity extends Activity implements OnItemSelectedListener, View.OnClickListener, View.OnLongClickListener{

	/**
	 * When true, turns on Log output, the debug toasts in the projectable cases and the experience
	 * shortcut on the mode button.
	 */
	private static boolean DEBUG = false; // generic DEBUG

	private static String TAG = "PracticeArenaActivity";
	

	/**
	 * Seeded from the current time and shared by all instances; the practice thread uses it to
	 * pick the index of the opponent's next spell.
	 */
	static Random randomNumberGenerator = new Random(Calendar.getInstance().getTimeInMillis());

	/**
	 * These are static, so they are shared by every instance of this activity. The thread and the
	 * flag are volatile so the practice thread sees writes made on the UI thread.
	 */
	private static volatile Thread practiceThread = null;
	private static Runnable runnablePractice = null;
	private static volatile Boolean terminatePracticeThread = false;
	
	/**
	 * Game model for the current duel: registration, HP and MP, spell queues, posted-message
	 * references and status racks. The handler repoints its player and opponent ids on every
	 * message, so calls made outside the handler see whichever ids the last message set.
	 */
	private ConsoleStatus consoleStatus = new ConsoleStatus();	
	

	/**
	 * Status slots for this device's player; updatePlayerRackDisplay indexes this by RackSpell
	 * ordinal, so slot order follows the RackSpell declaration order.
	 */
	private int[] playerStatusImageViewIds = {R.id.imageViewPlayerSpellStatus1,
			R.id.imageViewPlayerSpellStatus2,
			R.id.imageViewPlayerSpellStatus3,
			R.id.imageViewPlayerSpellStatus4,
			R.id.imageViewPlayerSpellStatus5,
			R.id.imageViewPlayerSpellStatus6};
	
	/**
	 * Opponent-side status slots, indexed by RackSpell ordinal in the same way as the player
	 * slots.
	 */
	private int[] opponentStatusImageViewIds = {R.id.imageViewOpponentSpellStatus1,
			R.id.imageViewOpponentSpellStatus2,
			R.id.imageViewOpponentSpellStatus3,
			R.id.imageViewOpponentSpellStatus4,
			R.id.imageViewOpponentSpellStatus5,
			R.id.imageViewOpponentSpellStatus6};



	/**
	 * Read by the practice thread on every loop, by the gesture case to choose match handling, and
	 * by the info text and mode image; changed only by moveToNextMode.
	 */
	private PracticeType currentPracticeType = PracticeType.MATCH;
	
	
	
	/**
	 * Ids handed out by ConsoleStatus when Start registers both sides; they stay -1 until the
	 * first Start, which updatePlayerThumbnails detects through isPlayerRegistered.
	 */
	private int thisPlayerId = -1;
	private int practiceOpponentId = -1;


	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
           
		// The theme and the no-title feature are set before setContentView, because Android
		// requires window features to be requested before content is added.
		setTheme(R.style.Theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		setContentView(R.layout.practice_arena);
		
		// Fullscreen, translucent window so the arena layout fills the display.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }
    
    /**
     * Used by the regeneration tick, which gives every registered side the same MP increment.
     */
    protected void addToAllPlayersMP(int amountToAdd){
    	consoleStatus.addToAllPlayersMP(amountToAdd);
    }
    
  
 
    /**
     * Returns the localised name of the spell ConsoleStatus holds as the opponent's current post,
     * or an empty string when none is posted, so a name comparison in the match-response case
     * fails when nothing was challenged.
     */
    protected String getCurrentOpponentPostedSpellName(){
    	String spellName = "";
    	Spell spell = consoleStatus.getCurrentOpponentPostedSpell();
    	if(spell != null){
    		spellName +=  getString(spell.getSpellNameStringId());
    	}
    	return spellName;    	
    }


    
    /**
     * The playerId argument only chooses which frame to draw; the spell is read for whichever side
     * the handler last set as player, which is the same side when called from the end of
     * handleMessage.
     */
    protected void updateSpellQueueDisplay(int playerId){
		Spell spell = consoleStatus.getCurrentPlayerPostedSpell();

		if(playerId == thisPlayerId){
			ImageView imageViewPlayerSpellQueue = (ImageView)findViewById(R.id.imageViewPlayerSpellQueueImage2);
			imageViewPlayerSpellQueue.setImageBitmap(DrawUtils.getBorderedSpellBitmap(R.drawable.spell_queue_player_frame, spell));
		}
		else {
			ImageView imageViewOpponentSpellQueue = (ImageView)findViewById(R.id.imageViewOpponentSpellQueueImage2);
			imageViewOpponentSpellQueue.setImageBitmap(DrawUtils.getBorderedSpellBitmap(R.drawable.spell_queue_opponent_frame, spell));
		}
    }

    /**
     * Walks every RackSpell constant and shows or clears its slot according to whether playerId's
     * rack holds it. This device's player id draws the player row; any other id draws the opponent
     * row from that id's rack.
     */
    private void updatePlayerRackDisplay(int playerId){
		if(playerId == thisPlayerId){
			for(int index = 0; index < RackSpell.values().length; index++){
				RackSpell rackSpell = RackSpell.values()[index];
				// Spell-book entries are looked up by the enum constant's name, so each RackSpell
				// constant has to name a spell in the book.
				Spell spell = MBApplication.spellBook.getSpellByName(rackSpell.name());
				if(isSpellInPlayerRack(playerId, rackSpell)){
					setStatusDisplayInPlayerRack(index, spell);
				
				}
				else {
					removeStatusDisplayInPlayerRack(index,spell);
				}
			}
		}
		else {
			for(int index = 0; index < RackSpell.values().length; index++){
				RackSpell rackSpell = RackSpell.values()[index];
				Spell spell = MBApplication.spellBook.getSpellByName(rackSpell.name());
				if(isSpellInPlayerRack(playerId, rackSpell)){
					if(DEBUG){
						Log.d(TAG, "setting display of spell " + getString(spell.getSpellNameStringId()) + " in players " + playerId + " rack");
					}
					setStatusDisplayInOpponentRack(index,spell);
				}
				else {
					removeStatusDisplayInOpponentRack(index,spell);
				}
			}
		}
    }

    

    /**
     * The PLAYER_DEAD case treats the message's source id as the dead player, which is why the
     * opponent's id is passed into the message.
     */
    protected void checkIfOpponentNowDead(){
    	// if my opponent is dead, send a message saying so...
		if(consoleStatus.isPlayerDead(consoleStatus.getOpponentId())){
			
			MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerIsDeadMessage(consoleStatus.getOpponentId()));
			
		}    	
    }
    
    /**
     * Posts the caster's current queued spell. Projectables go out with caster and target and are
     * settled later by a hit timer; static spells name only the caster because POST_STATIC acts on
     * the caster's own rack and HP. A null spell (empty queue) sends nothing, which is what ends
     * each chain of processNext calls.
     */
    protected void processNextPlayerSpell(){
		Spell spell = consoleStatus.getCurrentPlayerPostedSpell();
		if(spell != null){
			String name = getString(spell.getSpellNameStringId());
		
			// if the spell is projectable it's a fire and forget, achieved not
			// by natural processing, rather by posting a post projectable message
			if(spell.isProjectable()){
				MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostProjectableMessage(name, consoleStatus.getPlayerId(), consoleStatus.getOpponentId()));
			}
			else {
				MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostStaticMessage(name,consoleStatus.getPlayerId()));
			}
		}
		else {
			if(DEBUG) Log.d(TAG, "processNextPlayerSpell: spell was null?");
		}

    }
    
    /**
     * Mirror of processNextPlayerSpell for the opponent side: reads the opponent's current post
     * and sends it with the ids swapped, so the receiving case treats the opponent as its player.
     */
    protected void processNextOpponentSpell(){
		Spell spell = consoleStatus.getCurrentOpponentPostedSpell();
		if(spell != null){
			String name = getString(spell.getSpellNameStringId());
		
			// if the spell is projectable it's a fire and forget, achieved not
			// by natural processing, rather by posting a post projectable message
			if(spell.isProjectable()){
				MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostProjectableMessage(name, consoleStatus.getOpponentId(), consoleStatus.getPlayerId()));
			}
			else {
				MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostStaticMessage(name,consoleStatus.getOpponentId()));
			}
		}
		else {
			if(DEBUG) Log.d(TAG, "processNextOpponentSpell: spell was null?");
		}

    }
    /**
     * Reads the queued spell for an explicit player id rather than the handler's current player
     * and sends it as a challenge from playerId to opponentId; POST_MATCH_CHALLENGE then stores
     * its reference and starts the match hit timer.
     */
    protected void processNextPlayerSpellAsMatchChallenge(int playerId, int opponentId){
		Spell spell = consoleStatus.getCurrentPlayerPostedSpell(playerId);
		if(spell != null){
			String name = getString(spell.getSpellNameStringId());
		
			MessageFactory.sendMessage(eventHandler, MessageFactory.createMatchChallengePostMessage(name, playerId, opponentId));
		}
		else {
			if(DEBUG) Log.d(TAG, "processNextPlayerSpellAsMatchChallenge: spell was null?");
		}

    }
    /**
     * Sends playerId's current spell as an answer to opponentId's challenge; POST_MATCH_RESPONSE
     * compares it by name with the opponent's posted spell.
     */
    protected void processNextPlayerSpellAsMatchResponse(int playerId, int opponentId){
		Spell spell = consoleStatus.getCurrentPlayerPostedSpell(playerId);
		if(spell != null){
			String name = getString(spell.getSpellNameStringId());		
			MessageFactory.sendMessage(eventHandler, MessageFactory.createMatchResponsePostMessage(name, playerId, opponentId));
		}
		else {
			if(DEBUG) Log.d(TAG, "processNextPlayerSpellAsMatchResponse: spell was null?");
		}
    }
    
    
    /**
     * Shell guards against non-physical spells and protect against physical ones; each of these
     * six predicates pairs one guard with one of the three level relations, so at most one of each
     * trio is true. All of them read the current player's posted spell, so one has to be posted
     * when they are called.
     */
    protected boolean opponentHasShellAndSpellNotPhysicalPlayerLevelsEqual(){
    	return (opponentHasShell() && spellNotPhysical()) && (playersLevelsEqual());
    }
    protected boolean opponentHasShellAndSpellNotPhysicalAndOpponentHigherLevel(){
    	return (opponentHasShell() && spellNotPhysical()) && (opponentHigherLevel());
    }
	protected boolean opponentHasShellAndSpellNotPhysicalAndPlayerHigherLevel(){
    	return (opponentHasShell() && spellNotPhysical()) && (playerHigherLevel());
    }
    protected boolean opponentHasProtectAndSpellPhysicalAndOpponentHigherLevel(){
    	return (opponentHasProtect() && spellPhysical()) && (opponentHigherLevel());
    }
    protected boolean opponentHasProtectAndSpellPhysicalPlayerLevelsEqual(){
    	return (opponentHasProtect() && spellPhysical()) && (playersLevelsEqual());
    }
    protected boolean opponentHasProtectAndSpellPhysicalAndPlayerHigherLevel(){
    	return (opponentHasProtect() && spellPhysical()) && (playerHigherLevel());
    }
    
    
    
    /**
     * True when ConsoleStatus no longer holds messageRef as the player's posted reference;
     * removing a posted spell resets the stored reference to 0, so a timer for a spell that was
     * matched, cancelled or superseded finds a different value and is ignored.
     */
    protected boolean playerSpellNotPosted(int messageRef){
		return consoleStatus.getCurrentPlayersPostedMessageReference() != messageRef;
    }
    
    
    /**
     * Adds HP to the current player; POST_STATIC uses it for the instant heal.
     */
    protected void addToPlayersHP(int hpToAdd){
		consoleStatus.addToPlayersHP(consoleStatus.getPlayerId(), hpToAdd);
    }
    
    protected boolean playerNotSilentAndSpellIsHeal(){
    	return playerNotSilent()&& spellIsHeal();
    }
    protected boolean playerNotSilentAndSpellIsDispel(){
    	return playerNotSilent()&& spellIsDispel();
    }
    protected boolean playerHasSilenceSpellIsDispel(){   	
    	return playerHasSilence() && spellIsDispel();
    }

    /**
     * Lowers the potency of the side's posted spell; the protect and shell partial-hit branches
     * pass the level delta, and the diametric projectable cases pass the other spell's HP.
     */
    protected void reduceCurrentPlayerSpellPotency(int spellPotencyReduction){
		consoleStatus.reducePlayerSpellPotency(consoleStatus.getPlayerId(), spellPotencyReduction);
    }
    protected void reduceCurrentOpponentSpellPotency(int spellPotencyReduction){
		consoleStatus.reducePlayerSpellPotency(consoleStatus.getOpponentId(), spellPotencyReduction);
    }
    /**
     * Clears the opponent's posted reference to 0 before dropping its queued spell, so a hit timer
     * still pending for that spell fails the reference check.
     */
    protected void removeCurrentOpponentSpell(){
    	consoleStatus.setCurrentOpponentsPostedMessageReference(0);
		consoleStatus.removeCurrentPlayersPostedSpell(consoleStatus.getOpponentId());
    }
    /**
     * Player-side counterpart of removeCurrentOpponentSpell; most settled cases call this and then
     * processNextPlayerSpell so the next queued spell is posted.
     */
    protected void removeCurrentPlayerSpell(){
    	consoleStatus.setCurrentPlayersPostedMessageReference(0);
		consoleStatus.removeCurrentPlayersPostedSpell(consoleStatus.getPlayerId());
    }
    /**
     * Charges the cost ConsoleStatus reports for the current player, then redraws the cards and
     * raises the low-MP alert when the remaining MP crosses the threshold.
     */
    protected void deductSpellCostFromPlayer(final String name){   	
		consoleStatus.deductSpellCostFromPlayer(consoleStatus.getPlayerId(), consoleStatus.getSpellCost(consoleStatus.getPlayerId()));
		updatePlayerThumbnails();
		postLowMPAlertIfRequired(consoleStatus.getPlayerId());
    }
    
    /**
     * Damage applies to the handler's current opponent. The red HP flash and optional vibration
     * appear only when that opponent is this device's player, so hits landing on the practice
     * opponent produce no flash.
     */
    protected void reduceOpponentsHP(int hpToSubtract){
		consoleStatus.reduceOpponentsHP(hpToSubtract);

		if(thisPlayerId == consoleStatus.getOpponentId()){
			MBApplication.displayStarFlash(this, "-" + hpToSubtract + "HP", Gravity.BOTTOM, 40, Color.RED);
			if(MBApplication.vibrateOnDamageReceived()) MBApplication.vibrate();
		}

		updatePlayerThumbnails();
		postLowHPAlertIfRequired(consoleStatus.getOpponentId());    	
    }
    
    /**
     * Checked after each MP charge for the charged player; like the HP check, the toast appears on
     * this device whichever side ran low.
     */
    private void postLowMPAlertIfRequired(int playerId){
    	// This is the same scaled comparison as the HP alert, using current and max MP.
    	if(consoleStatus.getPlayerCurrentMP(playerId)*consoleStatus.lowMPThreshold < consoleStatus.getPlayerMaxMP(playerId)){
			MessageFactory.SendAudioMessage(this.eventHandler, playerId, thisPlayerId, MessageFactory.createLowMPAlertSoundEventMessage());
			MBApplication.flashMessage(this,MBApplication.getStr(R.string.announceAlertLowMP), Toast.LENGTH_SHORT, Color.YELLOW);			
    	}    	
    }
    
    /**
     * Raises the alert when current HP times lowHPThreshold is below max HP, which is HP under
     * max/threshold without integer division: with a threshold of 4 and max 100, 24 HP alerts (96
     * < 100) while 25 does not. The sound message is addressed to playerId, while the yellow toast
     * always shows on this device.
     */
    private void postLowHPAlertIfRequired(int playerId){
    	if(consoleStatus.getPlayerCurrentHP(playerId)*consoleStatus.lowHPThreshold < consoleStatus.getPlayerMaxHP(playerId)){
			MessageFactory.SendAudioMessage(this.eventHandler, playerId, thisPlayerId, MessageFactory.createLowHPAlertSoundEventMessage());
			MBApplication.flashMessage(this,MBApplication.getStr(R.string.announceAlertLowHP), Toast.LENGTH_SHORT, Color.YELLOW);
    	}    	
    }

    
    
    /**
     * Compares the HP of the two posted spells; the three predicates split the outcome into player
     * stronger, opponent stronger and equal, and POST_PROJECTABLE tests them in equal, opponent,
     * player order before falling back to a plain post.
     */
    protected boolean opponentHasDiametricSpellPostedPlayerMorePotent(){
    	return opponentHasDiametricSpellPosted() && (consoleStatus.getCurrentPlayersPostedSpellHP() > consoleStatus.getCurrentOpponentsPostedSpellHP());
    }
    protected boolean opponentHasDiametricSpellPostedOpponentMorePotent(){
    	return opponentHasDiametricSpellPosted() && (consoleStatus.getCurrentPlayersPostedSpellHP() < consoleStatus.getCurrentOpponentsPostedSpellHP());
    }
    protected boolean opponentHasDiametricSpellPostedExactMatch(){
    	return opponentHasDiametricSpellPosted() && (consoleStatus.getCurrentPlayersPostedSpellHP() == consoleStatus.getCurrentOpponentsPostedSpellHP());
    }
    
    /**
     * Compares against the localised Silence name case-insensitively, because spell names travel
     * between cases as display strings.
     */
    protected boolean spellIsSilence(final String spellName){
    	return spellName.equalsIgnoreCase(MBApplication.getStr(R.string.spellNameSilence));
    }
    
    /**
     * These rack and spell-type tests read through ConsoleStatus's current ids, so they only
     * describe the intended sides inside handleMessage after the ids were loaded.
     */
    private boolean opponentHasShell(){
    	return consoleStatus.isSpellInOpponentRack(PlayersRack.RackSpell.SHELL);
    }
    
    private boolean spellNotPhysical(){
    	return consoleStatus.getCurrentPlayerPostedSpell().getSpellClass() != SpellClass.PHYSICAL;
    }
    private boolean playersLevelsEqual(){
    	return consoleStatus.getPlayerLevel() == consoleStatus.getOpponentLevel();
    }
    private boolean opponentHigherLevel(){
    	return consoleStatus.getPlayerLevel() < consoleStatus.getOpponentLevel();
    }
    private boolean playerHigherLevel(){
    	return consoleStatus.getPlayerLevel() > consoleStatus.getOpponentLevel();
    }
    
    private boolean opponentHasProtect(){
    	return consoleStatus.isSpellInOpponentRack(PlayersRack.RackSpell.PROTECT);
    }
    
    private boolean spellPhysical(){
    	return consoleStatus.getCurrentPlayerPostedSpell().getSpellClass() == SpellClass.PHYSICAL;
    }
    
    private boolean opponentHasReflectStatus(){
    	return consoleStatus.isSpellInOpponentRack(PlayersRack.RackSpell.REFLECT);
    }
    
    /**
     * Silence blocks every static spell but Dispel; POST_STATIC uses these tests to choose between
     * dropping, dispelling and casting.
     */
    private boolean playerNotSilent(){
    	return consoleStatus.isSpellInPlayerRack(PlayersRack.RackSpell.SILENCE) == false;
    }
    private boolean spellIsHeal(){
    	return consoleStatus.getCurrentPlayerPostedSpell().getSpellType() == SpellType.HEAL;
    }
    private boolean spellIsDispel(){
    	return consoleStatus.getCurrentPlayerPostedSpell().getSpellType() == SpellType.DISPEL;
    }
    
    private boolean playerHasSilence(){
    	return consoleStatus.isSpellInPlayerRack(PlayersRack.RackSpell.SILENCE);
    }
    
    
    private boolean opponentHasDiametricSpellPosted(){
    	return consoleStatus.opponentHasDiametricSpellPosted();
    }
    
    
    /**
     * Sent to recipientPlayerId without checking any setting; the POST_PROJECTABLE cases pair it
     * with announceCancelling so the two sides hear opposite wording.
     */
    protected void announceCancelled(int recipientPlayerId, final String cancellingSpellName, final String cancelledSpellName) {
		MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createCancelledSpellSoundEventMessage(cancellingSpellName, cancelledSpellName));	    	
    }
    
    
    protected void announceCancelling(int recipientPlayerId, final String cancellingSpellName, final String cancelledSpellName) {
		MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createCancellingSpellSoundEventMessage(cancellingSpellName, cancelledSpellName));	    	
    }

    

	/**
	 * Speaks straight through MainActivity.ttsSpeak rather than the handler, when spell is
	 * non-null and the announceCancelledSpells setting is on; the two-argument overload below goes
	 * through SendAudioMessage instead.
	 */
	protected void announceOpponentDamageReceived(final String spell) {
     	if((spell != null) && MBApplication.announceCancelledSpells()) MainActivity.ttsSpeak(spell + " " + MBApplication.getStr(R.string.announceOpponentDamaged));
	}
	protected void announcePlayerDamageReceived(final String spell) {
     	if((spell != null) && MBApplication.announceCancelledSpells()) MainActivity.ttsSpeak(spell + " " + MBApplication.getStr(R.string.announceDamageReceived));
	}
	
	
	
	
	
	/**
	 * Reflect produces two messages in POST_HIT_TIMER: this one to the reflecting side and
	 * announceOpponentReflectedSpell to the caster; both are gated by the same setting.
	 */
	protected void announceSpellReflected(int recipientPlayerId, final String spell){
		if((spell != null) && MBApplication.announcePlayerReflectedSpell()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createSpellReflectedSoundEventMessage(spell));	    	
		}
	}
	protected void announceOpponentReflectedSpell(int recipientPlayerId, final String spell){
		if((spell != null) && MBApplication.announcePlayerReflectedSpell()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createOpponentReflectedSpellSoundEventMessage(spell));	    	
		}
	}
	/**
	 * Sent to a silenced caster when POST_STATIC drops a spell that is not Dispel.
	 */
	protected void announceCannotCast(int recipientPlayerId){
		if(MBApplication.announceCannotCast()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createCannotCastSoundEventMessage());	    	
		}
	}
	/**
	 * Sent when a silence expiry still finds Silence in the rack; a Dispel that already removed it
	 * leads to no expiry announcement.
	 */
	protected void announceNoLongerSilenced(int recipientPlayerId){
		if(MBApplication.announcePlayerNoLongerSilenced()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createNoLongerSilencedSoundEventMessage());	    	
		}
	}
	/**
	 * For a silence hit, announceIsSilenced goes to the target and announceHasSilenced to the
	 * caster, both gated by the opponent-silenced setting.
	 */
	protected void announceIsSilenced(int recipientPlayerId){
		if(MBApplication.announceOpponentSilenced()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createPlayerSilencedSoundEventMessage());	    	
		}
	}
	
	
	protected void announceHasSilenced(int recipientPlayerId){
		if(MBApplication.announceOpponentSilenced()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createPlayerHasSilencedSoundEventMessage());	    	
		}
	}
	
	
	
	/**
	 * Default damage branch: damage-given goes to the caster and damage-received to the target,
	 * both gated by announceDamageGiven.
	 */
	protected void announceDamageGiven(int recipientPlayerId, final String spell){
		if(MBApplication.announceDamageGiven()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createDamageGivenSoundEventMessage(spell));	    	
		}
	}
	
	protected void announceOpponentDamageReceived(int recipientPlayerId, final String spell){
		if(MBApplication.announceDamageGiven()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createOpponentDamageReceivedSoundEventMessage(spell));	    	
		}
	}
	
	/**
	 * Protect and shell outcomes use one announcer per side: the DamageGiven and DamageReceived
	 * pairs when a higher-level caster still lands a partial hit, and the plain Used pairs when
	 * the guard absorbs the whole spell.
	 */
	protected void announceOpponentShellSpellUsedDamageGiven(int recipientPlayerId){
    	if(MBApplication.announceOpponentShellSpellUsedDamageGiven()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createOpponentShellSpellUsedDamageGivenSoundEventMessage());
    	}		
	}
	
	protected void announceShellSpellUsedDamageReceived(int recipientPlayerId){
    	if(MBApplication.announcePlayerShellSpellUsedDamageReceived()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createShellSpellUsedDamageReceivedSoundEventMessage());
    	}		
	}
	
	protected void announceOpponentProtectSpellUsed(int recipientPlayerId){
    	if(MBApplication.announceOpponentProtectSpellUsed()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createOpponentProtectSpellUsedSoundEventMessage());
    	}		
	}
	
	
	protected void announceProtectSpellUsed(int recipientPlayerId){
    	if(MBApplication.announcePlayerProtectSpellUsed()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createProtectSpellUsedSoundEventMessage());
    	}		
	}
	
	protected void announceOpponentShellSpellUsed(int recipientPlayerId){
    	if(MBApplication.announceOpponentShellSpellUsed()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createOpponentShellSpellUsedSoundEventMessage());
    	}		
	}
	
	protected void announceShellSpellUsed(int recipientPlayerId){
    	if(MBApplication.announcePlayerShellSpellUsed()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createShellSpellUsedSoundEventMessage());
    	}		
	}
	
	protected void announceOpponentProtectSpellUsedDamageGiven(int recipientPlayerId){
    	if(MBApplication.announceOpponentProtectSpellUsedDamageGiven()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createOpponentProtectSpellUsedDamageGivenSoundEventMessage());    		
    	}		
	}
	
	
	protected void announceProtectSpellUsedDamageReceived(int recipientPlayerId){
    	if(MBApplication.announcePlayerProtectSpellUsedDamageReceived()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createProtectSpellUsedDamageReceivedSoundEventMessage());    		
    	}		
	}
	
	/**
	 * Match outcome sounds are addressed to this device's player, since the handler passes
	 * thisPlayerId as recipient.
	 */
	protected void announceMatched(int recipientPlayerId){
    	if(MBApplication.announceMatching()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createSpellMatchedSoundEventMessage());    		
    	}    	
    }    
	protected void announceNotMatched(final String spellName, int recipientPlayerId){
    	if(MBApplication.announceMatching()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createSpellNotMatchedSoundEventMessage(spellName));    		
    	}    	
    }
	/**
	 * Sent to the caster when GESTURE_RECOGNISED finds the spell cost above their current MP.
	 */
	protected void announceInsufficientMagic(int recipientPlayerId){
    	if(MBApplication.announceInsufficientMagic()){
			MessageFactory.SendAudioMessage(this.eventHandler, recipientPlayerId, thisPlayerId, MessageFactory.createInsufficientMagicSoundEventMessage());    		
    	}   		
	}
    
    /**
     * Rack helpers without an id act on the handler's current player or opponent; the
     * isSpellInPlayerRack overload taking playerId serves the display, where the side is given
     * explicitly.
     */
    protected void addSpellToPlayerRack(RackSpell spell){
    	consoleStatus.addSpellToPlayerRack(spell);
    }
    
    protected void removeSpellFromPlayerRack(RackSpell spell){
    	consoleStatus.removeSpellFromPlayerRack(spell);
    }
    protected void addSpellToOpponentRack(RackSpell spell){
    	consoleStatus.addSpellToOpponentRack(spell);
    }
    
    protected void removeSpellFromOpponentRack(RackSpell spell){
    	consoleStatus.removeSpellFromOpponentRack(spell);
    }
    
    protected boolean isSpellInPlayerRack(RackSpell spell){
    	return consoleStatus.isSpellInPlayerRack(spell);
    }
    
    protected boolean isSpellInPlayerRack(int playerId, RackSpell spell){
    	return consoleStatus.isSpellInPlayerRack(playerId,spell);
    }
    
    protected boolean isSpellInOpponentRack(RackSpell spell){
    	return consoleStatus.isSpellInOpponentRack(spell);
    }

	/**
	 * Positive when the player outlevels the opponent; only the player-higher branches use it, so
	 * player level 5 against 3 cuts the spell's potency by 2.
	 */
	protected int getPlayerLevelDelta(){
		return consoleStatus.getPlayerLevel()-consoleStatus.getOpponentLevel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}
	
	/**
	 * Returns true when the item was handled; quit and unknown items return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuUsed = true;
		switch (item.getItemId()) {
		case R.id.help_menu_item:
			@SuppressWarnings("unused")
			HelpDialog dialog = new HelpDialog(this, MBApplication.getStr(R.string.practice_arena_activity_help_text_title), MBApplication.getStr(R.string.practice_arena_activity_help_text),R.drawable.match);
			break;
		case R.id.website_menu_item:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.website_address))));
			break;
			
		case R.id.quit_menu_item:
			// Quit releases the shared sound pool and clears the static reference before
			// finishing; onResume calls initialiseSoundPool whenever an activity resumes.
			MBApplication.pool.release();  
			MBApplication.pool = null;
			finish();
			menuUsed = false;
    		break;
    		
		case R.id.video_menu_item:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.video_tutorial_address))));
			break;
		default:
			menuUsed = false;
			break;
		}
		
		return menuUsed;
	}

	
	
	
	
	@Override
	protected void onPause() {
		// Pause saves game state and runs the Stop path, which raises the termination flag so the
		// practice thread and the regen chain wind down while the activity is hidden.
		MBApplication.saveGameState();
		onButtonsStoppedPressed();
		MBApplication.gestureRecognition.disconnect(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// eventHandler is registered with MBApplication before gesture recognition connects, so
		// recognised gestures can be delivered to this activity.
		MBApplication.setMessageHandler(eventHandler);
		MBApplication.initialiseSoundPool();
		MBApplication.initialiseViewFont(findViewById(android.R.id.content)); 
		MBApplication.gestureRecognition.connect(this);
		
		((ImageView)findViewById(R.id.imageViewPracticeMode)).setOnClickListener(this);
		((Button)findViewById(R.id.buttonStart)).setOnClickListener(this);
		((Button)findViewById(R.id.buttonStop)).setOnClickListener(this);
		
		// Each resume comes up stopped; the user must press Start again, which rebuilds
		// ConsoleStatus.
		onButtonsStoppedPressed();

				
		setInfoText();		
		
		updatePlayerThumbnails();
		
		// Long-pressing the arena background opens the options menu.
		View view = findViewById(R.id.practice_arena_main_linear_layout);
		view.setOnLongClickListener(this);
		
		
		super.onResume();
	}
	
    /**
     * The intro always starts with the general text and adds one line naming the current mode and
     * its description.
     */
    private void setInfoText(){
    	TextView textViewIntro = (TextView)findViewById(R.id.textViewPracticeArenaIntroduction);
    	String text = MBApplication.getStr(R.string.textViewPracticeArenaIntroduction);
    	switch(currentPracticeType){
    	case DEFEND:
    		text += "\n" + MBApplication.getStr(R.string.practiceModeTextDefend) + ": " + MBApplication.getStr(R.string.practiceModeTextDefendInfo);
    		break;
    	case MATCH:
    		text += "\n" + MBApplication.getStr(R.string.practiceModeTextMatch) + ": " + MBApplication.getStr(R.string.practiceModeTextMatchInfo);
    		break;
    	    	    	
    	}
    	textViewIntro.setText(text);
    }
	
	
	@Override
	public void onClick(View view) {
		if(MBApplication.playKeyTones()) Audio.playKeyTone();
		
		int id = view.getId();
		
		// Tapping the mode image first runs the Stop path, then advances the mode and rewrites the
		// intro, so the new mode is played from the next Start.
		if(view.getId() == R.id.buttonStart){
			onButtonsStartPressed();
		}
		
		else if(view.getId() == R.id.buttonStop) {
			onButtonsStoppedPressed();
		}
		
		else if(view.getId() == R.id.imageViewPracticeMode){
			onButtonsStoppedPressed();
			moveToNextMode();
			setInfoText();
			
			if(DEBUG){
				// Debug shortcut: grants 1000 experience per tap, shows the level-up flash when a
				// level is gained, resets experience past 10000 and records a win.
				if(MBApplication.gameState.getCurrentPlayer().addExperienceAndCheckIfLeveledUp(1000)){
    				ExperienceModel.showLevelUpFlash(this, MBApplication.gameState.getCurrentPlayer());
    			}
				if(MBApplication.gameState.getCurrentPlayer().getExperience() > 10000) MBApplication.gameState.getCurrentPlayer().setExperience(0);
				ExperienceModel.addWinToPlayersStats(this, MBApplication.gameState.getCurrentPlayer());
			}
		}
			
	}

	@Override
	public boolean onLongClick(View v) {
		
		if(v.getId() == R.id.practice_arena_main_linear_layout){
			openOptionsMenu();
		}
		return true;
		
	}	
	
	/**
	 * ConsoleStatus is reset and both sides registered before the thread starts, because the
	 * thread's first cast uses thisPlayerId and practiceOpponentId. Both are registered as
	 * VIRTUAL, the user from the current player's profile and the opponent from the practice
	 * opponent's.
	 */
	private void onButtonsStartPressed(){	
		
		consoleStatus.initialiseConsoleStatus();
		thisPlayerId = consoleStatus.registerPlayerInGame(PlayerUtils.getProfile(MBApplication.gameState.getCurrentPlayer()), PlayerType.VIRTUAL);
		practiceOpponentId = consoleStatus.registerPlayerInGame(PlayerUtils.getProfile(MBApplication.gameState.getPracticeOpponent()), PlayerType.VIRTUAL);
		
    	// Only the user's gestures are recognised; the opponent's casts come from the practice
    	// thread.
    	MBApplication.gestureRecognition.startRecognisingForThisPlayer(MBApplication.gameState.getCurrentPlayer());

		ViewUtils.enableButton(this,R.id.buttonStart, false);
		ViewUtils.enableButton(this,R.id.buttonStop, true);

		startPracticeThread();	
		
		// start the global magic regen timer, replacing a tick still pending from before a Stop
		eventHandler.removeMessages(MessageType.MAGIC_REGEN.ordinal());
		MessageFactory.sendMessage(eventHandler, MessageFactory.createMagicRegenMessage(consoleStatus.magic_regen_time));
	}
	
	
	/**
	 * Stop only raises the flag: the thread leaves its loop once its current wait returns, and the
	 * regen chain ends at its next tick.
	 */
	private void onButtonsStoppedPressed(){
		MBApplication.gestureRecognition.stopRecognising();
		ViewUtils.enableButton(this,R.id.buttonStart, true);
		ViewUtils.enableButton(this,R.id.buttonStop, false);
		
		stopPracticeThread();		
	}
	
	/**
	 * Cycles PracticeType by ordinal with wrap-around: with DEFEND at 0 and MATCH at 1, MATCH
	 * gives (1+1)%2 = 0, which is DEFEND; the mode image is then redrawn.
	 */
	private void moveToNextMode(){
		int nosOfModes = PracticeType.values().length;
		int current = currentPracticeType.ordinal();
		int nextVal = (current+1)%nosOfModes;

		currentPracticeType = PracticeType.values()[nextVal];
		
		if(DEBUG){
			Log.d(TAG, "moveToNextMode nosOfModes: " + nosOfModes + " current " + current + " nextVal "  + nextVal + " new current is " + currentPracticeType);
		}
		
		updatePlayerThumbnails();
	}
	

	

	

	/**
	 * Routes a toast through the FLASH case of eventHandler, letting the practice thread request
	 * one from its own thread.
	 */
	private void sendFlashRed(String message, int duration, int colour){
		MessageFactory.sendMessage(eventHandler, MessageFactory.createFlashMessage(message, duration, colour));
	}

	

	
	


	/**
	 * Set slots get a status bitmap with a yellow tint on the opponent row and black on the player
	 * row; clearing restores the plain background drawable.
	 */
	private void setStatusDisplayInOpponentRack(int rackPosition, Spell spell){
		ImageView imageView = (ImageView)findViewById(opponentStatusImageViewIds[rackPosition]);
		imageView.setImageBitmap(DrawUtils.getSpellStatusBitmap(R.drawable.spell_status_opponent_background, Color.YELLOW, spell));
	}
	
	private void setStatusDisplayInPlayerRack(int rackPosition, Spell spell){
		ImageView imageView = (ImageView)findViewById(playerStatusImageViewIds[rackPosition]);
		imageView.setImageBitmap(DrawUtils.getSpellStatusBitmap(R.drawable.spell_status_player_background, Color.BLACK, spell));
	}
	
	private void removeStatusDisplayInOpponentRack(int rackPosition, Spell spell){
		ImageView imageView = (ImageView)findViewById(opponentStatusImageViewIds[rackPosition]);
		imageView.setImageResource(R.drawable.spell_status_opponent_background);		
	}
	
	private void removeStatusDisplayInPlayerRack(int rackPosition, Spell spell){
		ImageView imageView = (ImageView)findViewById(playerStatusImageViewIds[rackPosition]);
		imageView.setImageResource(R.drawable.spell_status_player_background);
		
	}
		
	/**
	 * Before the first Start the player is unregistered (id -1), so the card is drawn from the
	 * profile alone; after registration it shows live HP and MP from ConsoleStatus. The mode image
	 * is redrawn on every call to match currentPracticeType.
	 */
	private void updatePlayerThumbnails(){	
        ImageView imageViewPlayerThumbNail = (ImageView)findViewById(R.id.imageViewPlayerThumbnail);   
        ImageView imageViewPracticeMode = (ImageView)findViewById(R.id.imageViewPracticeMode);
        
        if(consoleStatus.isPlayerRegistered(thisPlayerId)){
        	if(DEBUG) Log.d(TAG, "updating player thumbnails; player " + thisPlayerId + " is registered");
        	if(DEBUG) Log.d(TAG, "player HP/MP is " + consoleStatus.getPlayerHP() + "/" + consoleStatus.getPlayerMP());
        	
        	imageViewPlayerThumbNail.setImageBitmap(DrawUtils.getPlayerCard(consoleStatus.getPlayerHP(thisPlayerId), consoleStatus.getPlayerMP(thisPlayerId), MBApplication.gameState.getCurrentPlayer(), 300, 200));
        }
        else {
        	imageViewPlayerThumbNail.setImageBitmap(DrawUtils.getPlayerCard(MBApplication.gameState.getCurrentPlayer(), 300, 200));

        }
        
        switch(currentPracticeType){
        
        
        case DEFEND:
        	imageViewPracticeMode.setImageBitmap(DrawUtils.getPracticeModeImage(R.drawable.shield, MBApplication.getStr(R.string.practiceModeTextDefend), 300, 200));
            break;
            
        case MATCH:
        	imageViewPracticeMode.setImageBitmap(DrawUtils.getPracticeModeImage(R.drawable.match, MBApplication.getStr(R.string.practiceModeTextMatch), 300, 200));
            break;
       
		}

	}

	
	
	

	
	private void startPracticeThread(){
		// Each Start creates a thread of its own, which plays this instance's mode. A thread still
		// waiting from an earlier Start, here or in an earlier instance, sees that it was replaced
		// when its wait ends and stops. The flag is cleared before start so the loop runs at least
		// once.
		practiceThread = new PracticeThread();
		if(DEBUG) Log.d(TAG, "calling sync  thread");
		terminatePracticeThread = false;			
		practiceThread.start();
		
		
	}
	
	private void stopPracticeThread(){
		terminatePracticeThread = true;
	}
	


	
	

	
	/**
	 * One iteration per cast: the loop re-reads currentPracticeType and the current player, sends
	 * one spell name with a perfect performance rating as a gesture-recognised message, then waits
	 * up to ten seconds on its own monitor. It exits when the flag is raised or a newer thread has
	 * replaced it, checked only at the top of each iteration; any exception also raises the flag.
	 */
	public class PracticeThread extends Thread {
			
		public void run() {			
			if(DEBUG) Log.d(TAG, "creating practice thread");
			try {				
				while(terminatePracticeThread == false && practiceThread == this){
					// wait needs the monitor of the object it is called on, hence the block on
					// this thread object.
					synchronized(this){
						
						Player player = MBApplication.gameState.getCurrentPlayer();
						
						switch(currentPracticeType){
						
						
						case DEFEND:
							{
							Vector<Spell> vec = new Vector<Spell>();
							// The DEFEND pool is every spell-book cell in rows 0 through the
							// player's level and columns 0 to 4: level 2 gives rows 0, 1 and 2, so
							// 15 lookups.
							for(int row = 0; row <= player.getLevel(); row++){
								for(int col = 0; col < 5; col++){
									vec.add(MBApplication.spellBook.lookupSpell(row, col));
								}
							}							
							if(vec.size() == 0){
								if(DEBUG) Log.d(TAG, "no spells in spell book?");
								MBApplication.flashMessage(PracticeArenaActivity.this, MBApplication.getStr(R.string.gameFlashNoSpellsInSpellBook), Toast.LENGTH_LONG, Color.RED);
								sendPracticeThreadStopping();
								terminatePracticeThread = true;
								
							}
							Spell spell = vec.get(randomNumberGenerator.nextInt(vec.size()));
							String name = getString(spell.getSpellNameStringId());
							if(DEBUG) Log.d(TAG, "randomly selected spell " + name);
							// practiceOpponentId comes before thisPlayerId, the order the other
							// factory calls use for caster and target, so the handler treats the
							// practice opponent as caster and the user as the one under attack.
							MessageFactory.sendMessage(MBApplication.msgHandler, MessageFactory.createGestureRecognisedMessage(name, MBApplication.getStr(R.string.spellPerformancePerfect), practiceOpponentId, thisPlayerId));
							break;
							}
						
						

						case MATCH:
							{
							// MATCH draws from the player's own repertoire; a null or empty
							// repertoire stops practice with a red flash and posts
							// OPPONENT_THREAD_STOPPING so the Stop path runs on the handler's
							// thread.
							Vector<Spell> vec = PlayerUtils.getPlayersSpellRepertoire(player);							
							if((vec == null) || (vec.size() == 0)){
								if(DEBUG) Log.d(TAG, "no spells in repertoire");
								sendFlashRed(MBApplication.getStr(R.string.gameFLashNoSpells), 1, Color.RED);
								sendPracticeThreadStopping();
								terminatePracticeThread = true;
								
							}
    						else {
    							Spell spell = vec.get(randomNumberGenerator.nextInt(vec.size()));
    							String name = getString(spell.getSpellNameStringId());
    							if(DEBUG) Log.d(TAG, "randomly selected spell " + name);
    							MessageFactory.sendMessage(MBApplication.msgHandler, MessageFactory.createGestureRecognisedMessage(name, MBApplication.getStr(R.string.spellPerformancePerfect), practiceOpponentId, thisPlayerId));
    						}
							
							
							break;
							}
						}

						wait(10000L);
					}

				}
			}
			catch(Exception e){
				// Any failure, including an interrupted wait, ends practice by raising the shared
				// flag.
				if(DEBUG) Log.d(TAG, e.getMessage()+ "");
				terminatePracticeThread = true;
			}
			
			
			if(DEBUG) Log.d(TAG, "stopping practice thread");
		
		
		}
		
		/**
		 * Posted to eventHandler rather than acting directly, so onButtonsStoppedPressed runs on
		 * the handler's thread, where the buttons can be changed.
		 */
		private void sendPracticeThreadStopping(){
			MessageFactory.sendMessage(eventHandler, MessageFactory.createOpponentThreadStoppingMessage());
		}
		
	}
	
	
	
	
	/**
	 * Created as an instance field, so it is bound to the looper of the thread constructing the
	 * activity, the UI thread; every cast, timer, flash and audio event for this screen is handled
	 * here in arrival order.
	 */
	public Handler eventHandler = new Handler(){ 
		public void handleMessage(android.os.Message msg){  
			Bundle bundle = msg.getData();
			// The reference identifies one posted spell across its post and timer messages; cases
			// compare it with the reference ConsoleStatus stored.
			int messageRef = bundle.getInt(MBApplication.getStr(R.string.keyMessageRef));
			
			// Every message repoints ConsoleStatus: its source becomes the player and its target
			// the opponent for the rest of this call. Messages without these keys set both ids to
			// 0, because Bundle.getInt returns 0 for a missing key.
			consoleStatus.setPlayerId(msg.getData().getInt(MBApplication.getStr(R.string.keyMessageSource)));
			consoleStatus.setOpponentId(msg.getData().getInt(MBApplication.getStr(R.string.keyMessageTarget)));

			
			
			if(DEBUG){
				Log.d(TAG, "event handler received message: " + MessageType.values()[msg.what] + ", from player id: "  + consoleStatus.getPlayerId() + " targeted at player id: " +  consoleStatus.getOpponentId() + " ref: " + messageRef);
			}
			
			if(DEBUG) Log.d(TAG, consoleStatus.toString());
			
			
			// msg.what is a MessageType ordinal, so reordering MessageType changes how queued
			// messages are decoded.
			switch(MessageType.values()[msg.what]){
			
			
			case FLASH:
				{
				String message = (String)msg.getData().get(MBApplication.getStr(R.string.keyFlashName));
				int duration = msg.getData().getInt(MBApplication.getStr(R.string.keyMessageLength));
				int colour = msg.getData().getInt(MBApplication.getStr(R.string.keyMessageFlashColour));
				MBApplication.flashMessage(PracticeArenaActivity.this, message, duration, colour);
				}
				
				break;
			
			
			case AUDIO_EVENT:  
				{
				String text = msg.getData().getString(MBApplication.getStr(R.string.keyMessageTextToSpeak));		
				MainActivity.ttsSpeak(text);
				}
				break;
								
					
			case LOCAL_GESTURE_RECOGNISED:
				{
				// A local gesture for an unlearnt spell is dropped before any experience or cost,
				// though the queue and rack displays below are still refreshed.
				String name = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));
				if(!MBApplication.gameState.getCurrentPlayer().isSpellLearnt(name)){
					break;
				}
				String performance = msg.getData().getString(MBApplication.getStr(R.string.keySpellPerformance));
				ExperienceModel.addSpellCastExperience(PracticeArenaActivity.this, MBApplication.gameState.getCurrentPlayer(), performance);
				// Local gestures are cast by this device's player at the practice opponent,
				// whatever ids the message carried, before falling through.
				consoleStatus.setPlayerId(thisPlayerId);
				consoleStatus.setOpponentId(practiceOpponentId);
				}
				// falls through: a local gesture is then handled like any recognised gesture

			case GESTURE_RECOGNISED:
				{
				String name = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));
				String performance = msg.getData().getString(MBApplication.getStr(R.string.keySpellPerformance));
				
				// Very poor performances are discarded without cost or announcement.
				if(performance.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformanceVeryPoor)) == false){
					if(DEBUG) Log.d(TAG, "gesture_recognised " + name);	
					// The cost compared is what ConsoleStatus reports for the caster; in the
					// projectable and static paths MP is charged when the post is settled, not
					// here.
					if(consoleStatus.getSpellCost(consoleStatus.getPlayerId()) <= consoleStatus.getPlayerCurrentMP(consoleStatus.getPlayerId())){
						// The performance-rated announcement is used only for this device's own
						// casts with the setting on; every other case, including own casts with
						// the setting off, gets the opponent-style announcement chosen by spell
						// type.
						if(MBApplication.announceCastSpells() && (thisPlayerId == consoleStatus.getPlayerId())){						
							Audio.gestureRecognised(name, performance);
						}
						else {
							// permitted to announce 'invisible' cast of opponent's gestures...
							if(MBApplication.spellBook.getSpellByName(name).isProjectable()){
								Audio.opponentGestureRecognisedProjectable(name);
							}
							else {
								Audio.opponentGestureRecognisedStatic(name);
							}
						}
							
						Spell spell = MBApplication.spellBook.getSpellByName(name);
						// Only an empty queue posts the spell at once; otherwise it waits until
						// the spell ahead is settled and a processNext call posts it.
						if(consoleStatus.isPlayerSpellQueueEmpty()){
							if(DEBUG) Log.d(TAG, "player queue is empty adding new spell " + name + " and processing");
							consoleStatus.addPlayerSpell(spell);	
							
							// add straight into rack prior to testing for dispel
							// will be removed on match...
							if(PracticeType.MATCH == currentPracticeType){
								if(!spell.isProjectable()){
									addSpellToPlayerRack(PlayersRack.RackSpell.valueOf(name.toUpperCase(Locale.ENGLISH)));
								}
								if(thisPlayerId == consoleStatus.getPlayerId()){
									processNextPlayerSpellAsMatchResponse(consoleStatus.getPlayerId(), consoleStatus.getOpponentId());
								}
								else {
									processNextPlayerSpellAsMatchChallenge(consoleStatus.getPlayerId(), consoleStatus.getOpponentId());
								}
							}
							else {
								processNextPlayerSpell();
							}
						}
						else {
							if(DEBUG) Log.d(TAG, "player queue is not empty adding new spell " + name + " to queue");
							consoleStatus.addPlayerSpell(spell);	
						}
						
					}
					else {
						// not enough magic...
						announceInsufficientMagic(consoleStatus.getPlayerId());
					}
					
				}

				}
				
				
				break;
			
			
			// The regen tick re-sends itself only while practice runs, so raising the flag ends
			// the chain at the next tick.
			case MAGIC_REGEN:
				if(terminatePracticeThread == false){
					addToAllPlayersMP(consoleStatus.add_regen_inc);
					// restart the global magic regen timer
					MessageFactory.sendMessage(eventHandler, MessageFactory.createMagicRegenMessage(consoleStatus.magic_regen_time));
				}
					
				break;
				
			// Posted by the practice thread when it gives up, so the Stop path runs on this
			// thread.
			case OPPONENT_THREAD_STOPPING:
				onButtonsStoppedPressed();
				break;
				
				
			// The message's source is the dead player: if that is this device's player it is a
			// loss with the dramatic sound, otherwise a win, both recorded in the current player's
			// stats; either way practice stops.
			case PLAYER_DEAD:

				if(thisPlayerId == consoleStatus.getPlayerId()){
					if(MBApplication.playSoundEffects()) Audio.playSound(Sound.dramatic_end, 0);
					
					MBApplication.flashMessage(PracticeArenaActivity.this, consoleStatus.getPlayerName(consoleStatus.getPlayerId()) + " " + MBApplication.getStr(R.string.gameFlashYouAreDead), Toast.LENGTH_LONG, Color.RED);
					ExperienceModel.addLossToPlayersStats(PracticeArenaActivity.this, MBApplication.gameState.getCurrentPlayer());	
				}
				else {
					MBApplication.flashMessage(PracticeArenaActivity.this, consoleStatus.getPlayerName(consoleStatus.getPlayerId()) + " " + MBApplication.getStr(R.string.gameFlashOpponentIsDead), Toast.LENGTH_LONG, Color.GREEN);
					ExperienceModel.addWinToPlayersStats(PracticeArenaActivity.this, MBApplication.gameState.getCurrentPlayer());
					
				}
				onButtonsStoppedPressed();

				break;	
				
			// The expiry was sent with the silenced side's id, so after the id reload the rack
			// checked here is that side's; if Dispel already removed Silence, nothing happens.
			case POST_SILENCE_EXPIRY:
				
				if(isSpellInPlayerRack(RackSpell.SILENCE)){
					announceNoLongerSilenced(consoleStatus.getPlayerId());
					removeSpellFromPlayerRack(RackSpell.SILENCE);
				}
				
				break;
				
			// Timed end of a Dispel or Heal status: the spell name is upper-cased with an English
			// locale to get the RackSpell constant, and the status is removed only if still
			// present.
			case POST_STATUS_REMOVAL:
				
				RackSpell rackSpell = RackSpell.valueOf(msg.getData().getString(MBApplication.getStr(R.string.keySpellName)).toUpperCase(Locale.ENGLISH));
				if(isSpellInPlayerRack(rackSpell)){
					removeSpellFromPlayerRack(rackSpell);
				}
				
				break;	
				
			// Starts the challenge clock: the posted reference is stored and a match hit timer is
			// sent with practice_transit_time, giving the other side that long to answer with the
			// same spell.
			case POST_MATCH_CHALLENGE:
				{
				String spellName = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));					

				// our way of registering the message (similar to a message queue - albeit naive)
				consoleStatus.setCurrentPlayersPostedMessageReference(messageRef);
				
				if(DEBUG) Log.d(TAG, consoleStatus.toString());

				MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostMatchHitTimerMessage(spellName, messageRef, consoleStatus.practice_transit_time, consoleStatus.getPlayerId(), consoleStatus.getOpponentId()));
				
				}
				break;
				
			// When the timer fires after Stop, the spell is discarded without damage; if the
			// reference was cleared because the challenge was matched, nothing happens; otherwise
			// the challenge lands on the target and the same caster's next queued challenge is
			// posted.
			case POST_MATCH_HIT_TIMER:
				{
				String spellName = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));					

				if(terminatePracticeThread){
					// do nothing? just remove the spell...
					removeCurrentPlayerSpell();
					if(MBApplication.spellBook.getSpellByName(spellName).isProjectable() == false){
						consoleStatus.removeSpellFromPlayerRack(PlayersRack.RackSpell.valueOf(spellName.toUpperCase(Locale.ENGLISH)));
					}
				}
				else {
					if(playerSpellNotPosted(messageRef)){
						// couldn't find the message in the queue...
						if(DEBUG) Log.d(TAG, "couldn't find the message in the queue when hit time came");
					}
					else {
						
						// another player has already cancelled, so this one hit the other...
						if(DEBUG) Log.d(TAG, "The spell " + spellName + "(" + messageRef + ") hit player " + consoleStatus.getOpponentId());
						
						// Challenges are only posted for the practice opponent's casts, so a
						// landing challenge means the user did not answer it in time.
						announceNotMatched(spellName, thisPlayerId);
						
						if(MBApplication.spellBook.getSpellByName(spellName).isProjectable() == false){
							consoleStatus.removeSpellFromPlayerRack(PlayersRack.RackSpell.valueOf(spellName.toUpperCase(Locale.ENGLISH)));
						}
						// spell has reached the other opponent, deduct get enemy etc
						reduceOpponentsHP(consoleStatus.getCurrentPlayersPostedSpellHP());
						
						// check if opponent dead
						checkIfOpponentNowDead();
						
						// the opponent has been hit, so reduce positive 
						// effects and remove spell
						removeCurrentPlayerSpell();
						
						processNextPlayerSpellAsMatchChallenge(consoleStatus.getPlayerId(), consoleStatus.getOpponentId());
						
					}
				}
				}
				break;
				
				
			// The response is compared case-insensitively with the opponent's posted challenge. A
			// match clears both rack entries for static spells and both posts and references, then
			// posts the responder's next response and, with ids swapped, the challenger's next
			// challenge. A mismatch discards only the response, leaving the challenge's timer to
			// land.
			case POST_MATCH_RESPONSE:
				{
				String spellName = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));
				
				String opponentPosted = getCurrentOpponentPostedSpellName();
				
				if(spellName.equalsIgnoreCase(opponentPosted)){					
					
					// matched, remove from racks and announce...
					Spell spell = MBApplication.spellBook.getSpellByName(opponentPosted);
					if(spell.isProjectable() == false){
						consoleStatus.removeSpellFromOpponentRack(PlayersRack.RackSpell.valueOf(opponentPosted.toUpperCase(Locale.ENGLISH)));
						consoleStatus.removeSpellFromPlayerRack(PlayersRack.RackSpell.valueOf(spellName.toUpperCase(Locale.ENGLISH)));
					}
					
					announceMatched(thisPlayerId);

					removeCurrentPlayerSpell();
					removeCurrentOpponentSpell();
					
					
					processNextPlayerSpellAsMatchResponse(consoleStatus.getPlayerId(), consoleStatus.getOpponentId());
					// let's go at it again...
					processNextPlayerSpellAsMatchChallenge(consoleStatus.getOpponentId(), consoleStatus.getPlayerId());
					
				} 
				else {
					removeCurrentPlayerSpell();

					if(MBApplication.spellBook.getSpellByName(spellName).isProjectable() == false){
						consoleStatus.removeSpellFromPlayerRack(PlayersRack.RackSpell.valueOf(spellName.toUpperCase(Locale.ENGLISH)));
					}
				}
								
				}
				break;				
				
				
			// Settles a projectable on arrival in a fixed order: reflect, silence, protect for
			// physical spells, shell for the rest, each split by level, then plain damage. Reflect
			// is tested first, so a reflected spell ignores the target's protect and shell.
			case POST_HIT_TIMER:
				{
				String spellName = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));
				
				
				if(playerSpellNotPosted(messageRef)){
					// opponent has since cancelled this spell. do nothing
				}
				else {
					// time for damage to be applied										
					if(opponentHasReflectStatus()){
						announceSpellReflected(consoleStatus.getOpponentId(),spellName);
						announceOpponentReflectedSpell(consoleStatus.getPlayerId(),spellName);
						
						// opponents reflect spell is lost
						removeSpellFromOpponentRack(PlayersRack.RackSpell.REFLECT);
						
						// reflect the spell back at it's sender
						MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostProjectableMessage(spellName, consoleStatus.getOpponentId(), consoleStatus.getPlayerId()));
						
						// our own spell has reached it's destination
						// so reduce our own status (if any) and remove spell
						removeCurrentPlayerSpell();
						
						// The reflected copy is a fresh POST_PROJECTABLE from the reflecting side,
						// so it is posted, charged to that side's MP and timed like a new cast.
						processNextPlayerSpell();
					}
					else if(spellIsSilence(spellName)){
						// spell is silence, apply silencing status upon opponent
						// rather than reducing health
						
						announceIsSilenced(consoleStatus.getOpponentId());
						announceHasSilenced(consoleStatus.getPlayerId());
						
						addSpellToOpponentRack(PlayersRack.RackSpell.SILENCE);
						
						// Silence is timed: the expiry message carries silence_expiry_time and the
						// silenced side's id, and POST_SILENCE_EXPIRY lifts it unless Dispel did
						// first.
						MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostSilenceExpiryMessage(consoleStatus.silence_expiry_time, consoleStatus.getOpponentId()));
						
						// our own spell has reached it's destination
						// so reduce our own status (if any) and remove spell
						removeCurrentPlayerSpell();
						
						processNextPlayerSpell();
						
					}
					
					// note has to cater for equal level scenario too...
					else if(opponentHasProtectAndSpellPhysicalAndPlayerHigherLevel()){
						
						announceProtectSpellUsedDamageReceived(consoleStatus.getOpponentId());
						announceOpponentProtectSpellUsedDamageGiven(consoleStatus.getPlayerId());
					
						// only part of spell hits opponent
						reduceCurrentPlayerSpellPotency(getPlayerLevelDelta());
						
						// Worked case: caster level 4, target level 2, spell HP 10; the potency is
						// cut by the delta of 2 before the HP read here is applied, and protect is
						// used up.
						reduceOpponentsHP(consoleStatus.getCurrentPlayersPostedSpellHP());
						
						// check if opponent dead
						checkIfOpponentNowDead();
						
						// the opponent has been hit, so reduce positive 
						// effects and remove spell
						
						// see that opponent loses protect status
						removeSpellFromOpponentRack(RackSpell.PROTECT);
						
						removeCurrentPlayerSpell();
						
						
						processNextPlayerSpell();
						
					}
					
					
					
					else if(opponentHasProtectAndSpellPhysicalAndOpponentHigherLevel()){
						
						// At equal or lower caster level the guard absorbs the whole spell but is
						// removed from the rack.
						announceProtectSpellUsed(consoleStatus.getOpponentId());
						announceOpponentProtectSpellUsed(consoleStatus.getPlayerId());
						
						// spell has no effect whatsoever  apart from
						// losing the opponents status

						// spell removed from opponent status rack
						removeSpellFromOpponentRack(PlayersRack.RackSpell.PROTECT);
						
						
						// our own spell has reached it's destination
						// so reduce our own status (if any) and remove spell
						removeCurrentPlayerSpell();
						processNextPlayerSpell();
					}
					
					else if(opponentHasProtectAndSpellPhysicalPlayerLevelsEqual()){
						
						announceProtectSpellUsed(consoleStatus.getOpponentId());
						announceOpponentProtectSpellUsed(consoleStatus.getPlayerId());
						
						// spell has no effect whatsoever  apart from
						// losing the opponents status

						// spell removed from opponent status rack
						removeSpellFromOpponentRack(PlayersRack.RackSpell.PROTECT);
						
						
						// our own spell has reached it's destination
						// so reduce our own status (if any) and remove spell
						removeCurrentPlayerSpell();
						
						processNextPlayerSpell();
					}
										
					else if(opponentHasShellAndSpellNotPhysicalAndPlayerHigherLevel()){
						
						announceShellSpellUsedDamageReceived(consoleStatus.getOpponentId());
						announceOpponentShellSpellUsedDamageGiven(consoleStatus.getPlayerId());
						
						// only part of spell hits opponent
						reduceCurrentPlayerSpellPotency(getPlayerLevelDelta());
						
						reduceOpponentsHP(consoleStatus.getCurrentPlayersPostedSpellHP());
						
						// check if opponent dead
						checkIfOpponentNowDead();
						
						// the opponent has been hit, so reduce positive 
						// effects and remove spell
						
						// see that opponent loses shell status
						removeSpellFromOpponentRack(RackSpell.SHELL);
						
						removeCurrentPlayerSpell();
						
						processNextPlayerSpell();
						
					}
					
					else if(opponentHasShellAndSpellNotPhysicalAndOpponentHigherLevel()){

						announceShellSpellUsed(consoleStatus.getOpponentId());
						announceOpponentShellSpellUsed(consoleStatus.getPlayerId());
						
						
						
						// spell has no effect whatsoever  apart from
						// losing the opponents status

						// spell removed from opponent status rack
						removeSpellFromOpponentRack(PlayersRack.RackSpell.SHELL);
						
						
						// our own spell has reached it's destination
						// so reduce our own status (if any) and remove spell
						removeCurrentPlayerSpell();
						processNextPlayerSpell();
					}
					
					else if(opponentHasShellAndSpellNotPhysicalPlayerLevelsEqual()){
						
						announceShellSpellUsed(consoleStatus.getOpponentId());
						announceOpponentShellSpellUsed(consoleStatus.getPlayerId());
						
						// spell has no effect whatsoever  apart from
						// losing the opponents shell status
						removeSpellFromOpponentRack(PlayersRack.RackSpell.SHELL);
						
						
						removeCurrentPlayerSpell();
						processNextPlayerSpell();
					}
					
					else {
					
						// No guard or reflect applies, so the target takes the spell's full stored
						// HP.
						announceOpponentDamageReceived(consoleStatus.getOpponentId(),spellName);
						announceDamageGiven(consoleStatus.getPlayerId(),spellName);
					
						// our own spell has reached it's destination
						// so reduce opponents status (if any) and remove spell
						reduceOpponentsHP(consoleStatus.getCurrentPlayersPostedSpellHP());
						
						// check if opponent dead
						checkIfOpponentNowDead();
						
						// the opponent has been hit, so reduce positive 
						// effects and remove spell
						removeCurrentPlayerSpell();
						
						processNextPlayerSpell();
					}
				
				}

				}
				break;
				
				
			// Settles a newly posted projectable against the target's posted spell: equal HP
			// cancels both, a stronger opponent spell absorbs this one and stays posted weakened,
			// a stronger own spell absorbs the opponent's and flies on weakened. The caster is
			// charged MP in every branch.
			case POST_PROJECTABLE:
				{
				
				String spellName = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));					
								
				String opponentPosted = getCurrentOpponentPostedSpellName();
				
				
				msg.getData().getString(MBApplication.getStr(R.string.keySpellPerformance));
				
				
				
				if(opponentHasDiametricSpellPostedExactMatch()){
					// both opponents' projectables evenly matched (diametric)
					// like equal level, cancels each other
					

					if(DEBUG) MBApplication.flashMessage(PracticeArenaActivity.this,"opponentHasDiametricSpellPostedExactMatch",Toast.LENGTH_LONG, Color.GREEN);
										
					// announce both spells cancel each other out each-other...
					// NOTE: order of announcements matter...
					
					announceCancelling(consoleStatus.getPlayerId(), spellName, opponentPosted);		
					announceCancelled(consoleStatus.getOpponentId(), spellName, opponentPosted);
					
					// Both posts and references are cleared and each side's next queued spell is
					// posted, player first.
					deductSpellCostFromPlayer(spellName);
					removeCurrentPlayerSpell();
					removeCurrentOpponentSpell();
					
					processNextPlayerSpell();
					processNextOpponentSpell();
					
					
				}
				
				
				else if(opponentHasDiametricSpellPostedOpponentMorePotent()){
					// opponent's spell 'overrules' current player spell
					// current player spell never makes it to opponent

					if(DEBUG) MBApplication.flashMessage(PracticeArenaActivity.this,"opponentHasDiametricSpellPostedOpponentMorePotent",Toast.LENGTH_LONG, Color.GREEN);


					announceCancelling(consoleStatus.getOpponentId(), spellName, opponentPosted);		
					announceCancelled(consoleStatus.getPlayerId(), spellName, opponentPosted);

					// deduct the mp anyway?
					deductSpellCostFromPlayer(spellName);
					
					// opponent currentSpell will now be substituted by a more potent version...
					// alter strength of spell instead?
					reduceCurrentOpponentSpellPotency(consoleStatus.getCurrentPlayersPostedSpellHP());
					// Only the caster's spell is dropped; the opponent's stays posted with reduced
					// potency and its earlier hit timer still pending.
					removeCurrentPlayerSpell();
					
					// forget about the current player spell, move to next spell in field...
					processNextPlayerSpell();
					
					
					// do not remove the current opponent spell...
										
				}
					
				
				else if(opponentHasDiametricSpellPostedPlayerMorePotent()){
					// current spell will overrule opponent spell
					// opponent spell never makes it to player

					if(DEBUG) MBApplication.flashMessage(PracticeArenaActivity.this,"opponentHasDiametricSpellPostedPlayerMorePotent",Toast.LENGTH_LONG, Color.GREEN);

					announceCancelling(consoleStatus.getPlayerId(),spellName , opponentPosted);		
					announceCancelled(consoleStatus.getOpponentId(), spellName, opponentPosted);
					
					
					// deduct the mp anyway?
					deductSpellCostFromPlayer(spellName);
					
					// opponent spell will be substituted with a more potent version
					reduceCurrentPlayerSpellPotency(consoleStatus.getCurrentOpponentsPostedSpellHP());

					// stored so the hit timer below finds this spell still posted
					consoleStatus.setCurrentPlayersPostedMessageReference(messageRef);
					

					// current element remains in the field...
					
					// project the spell over to the other player;
					// just reduce the hp...
					
					MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostHitTimerMessage(spellName, messageRef, consoleStatus.transit_time, consoleStatus.getPlayerId(), consoleStatus.getOpponentId()));
					
					// The opponent's post is dropped and its reference cleared, so its pending hit
					// timer is ignored, and the opponent's next queued spell is posted.
					removeCurrentOpponentSpell();
					
					processNextOpponentSpell();
					
					// do not remove current player spell since it was substituted
				}

				
				else {
							
					// deduct MP immediately on posting
					deductSpellCostFromPlayer(spellName);

					// With no opposing spell, this post's reference is recorded and the hit timer
					// sent with transit_time; POST_HIT_TIMER checks that reference before applying
					// anything.
					consoleStatus.setCurrentPlayersPostedMessageReference(messageRef);
	
					MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostHitTimerMessage(spellName, messageRef, consoleStatus.transit_time, consoleStatus.getPlayerId(), consoleStatus.getOpponentId()));
				}

				}
				break;
				
				
				
			case POST_STATIC:
				{
				String spellName = msg.getData().getString(MBApplication.getStr(R.string.keySpellName));
											
				// A silenced player's static spell, unless it is Dispel, is dropped without any MP
				// being deducted, and their queue moves on.
				if(playerHasSilence() && !spellIsDispel()){
					// player is silenced, cannot cast
					// remove from rack and remove spell
					
					announceCannotCast(consoleStatus.getPlayerId());
					
					removeCurrentPlayerSpell();
					
					processNextPlayerSpell();					
				}												
				else if(playerHasSilenceSpellIsDispel()){
					// player can get rid of silence if spell is dispel
					
					deductSpellCostFromPlayer(spellName);
					
					// Dispel shows in the rack until its removal message, which carries the spell
					// name and status_removal_time so POST_STATUS_REMOVAL can find the matching
					// RackSpell.
					addSpellToPlayerRack(RackSpell.DISPEL);
					removeSpellFromPlayerRack(RackSpell.SILENCE);
					
					MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostStatusRemovalMessage(spellName, consoleStatus.status_removal_time, consoleStatus.getPlayerId()));
					
					removeCurrentPlayerSpell();
					
					processNextPlayerSpell();
					
				}
				else if(playerNotSilentAndSpellIsDispel()){
					// cancel self...					
										
					deductSpellCostFromPlayer(spellName);
					
					
					addSpellToPlayerRack(RackSpell.DISPEL);
					
					MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostStatusRemovalMessage(spellName, consoleStatus.status_removal_time, consoleStatus.getPlayerId()));
					
					removeCurrentPlayerSpell();
					
					processNextPlayerSpell();
				}
				else if(playerNotSilentAndSpellIsHeal()){
					// single dose of HP = (considered instant (it's quick and painless ;-)
					// hp increase under status
					
					deductSpellCostFromPlayer(spellName);
					
					// The heal is instant: add_heal_points HP is added now, and HEAL only marks
					// the rack until its removal message arrives.
					addToPlayersHP(consoleStatus.add_heal_points);					
					
					addSpellToPlayerRack(RackSpell.HEAL);
					
					MessageFactory.sendMessage(eventHandler, MessageFactory.createPlayerPostStatusRemovalMessage(spellName, consoleStatus.status_removal_time, consoleStatus.getPlayerId()));
					
					removeCurrentPlayerSpell();
					
					processNextPlayerSpell();
					
				}
				else {
					// just add it to the rack
					
					deductSpellCostFromPlayer(spellName);
					
					// Any other static spell becomes a rack status named after the spell, with no
					// removal timer sent here; protect, shell and reflect are removed when a
					// POST_HIT_TIMER branch uses them.
					addSpellToPlayerRack(RackSpell.valueOf(spellName.toUpperCase()));
					
					removeCurrentPlayerSpell();
					
					processNextPlayerSpell();
					
				}
			
				}
				
				
				break;

			
			
			default:
				
				break;
				
			}
				
			
			
			// Every message, whatever its case, ends by redrawing the queue frame and rack row for
			// the side loaded as player from that message.
			updateSpellQueueDisplay(consoleStatus.getPlayerId());
			updatePlayerRackDisplay(consoleStatus.getPlayerId());
			

		}
	};
	
	
	
	
	/**
	 * Declaration order matters: moveToNextMode cycles by ordinal, so DEFEND follows MATCH and
	 * MATCH follows DEFEND.
	 */
	enum PracticeType {DEFEND,MATCH};


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

    
}
