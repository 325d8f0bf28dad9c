/*
 * Holds the board state for one game of a spell-casting battle. For each registered player it
 * keeps a rack of available spells, a queue of posted spells and a stats record with HP, MP,
 * level, posted spell potency and a message reference. Three vectors are kept in parallel and
 * indexed by the id that registration returns. Callers pick the local player and the opponent with
 * setPlayerId and setOpponentId, and the accessors that take no id act on those two. A player's
 * state can be packed into a PlayerStateNetworkMessage and written back from one, so peers can
 * mirror each other's boards.
 */
package com.calnofen.magicbattlelite;

import android.util.Log;

import com.calnofen.magicbattlelite.GameLobby.PlayerType;
import com.calnofen.magicbattlelite.PlayersRack.RackSpell;
import com.calnofen.magicbattlelite.Spell.SpellClass;

import java.util.Vector;

/*
 * ConsoleStatus
 * 
 * The ConsoleStatus class handles the status of the board in terms of
 * player stats/spell and the commands that are posted/in-flight.
 */

public class ConsoleStatus {


	private static String TAG = "ConsoleStatus";
	private static boolean DEBUG = false;

	/**
	 * Of these tuning values, only spell_cost_factor is read in this class, by getSpellCost. The
	 * rest are public for other code to read.
	 */
	public int transit_time = 5000;
	public int practice_transit_time = 6000;
	public int status_removal_time = 1000;
	public int silence_expiry_time = 20000;
	public int magic_regen_time = 7000;
	public int add_heal_points = 2;
	public int add_regen_inc = 3;
	public int spell_cost_factor = 3;
	public int lowMPThreshold = 20;
	public int lowHPThreshold = 20;

	/**
	 * Non-static inner class, so instances need an enclosing ConsoleStatus; registerPlayerInGame
	 * builds them with this.new. current HP and MP start at their maximums.
	 */
	public class playerStats {

		String name = "";
		int maxHP = 0;
		int maxMP = 0;
		int level = 1;
		int currentHP = 0;
		int currentMP = 0;
		/**
		 * Set to the spell cost whenever a spell is queued for this player, and lowered by
		 * reducePlayerSpellPotency with a floor of 0.
		 */
		int currentPostedSpellHP = 0;
		int playerId = 0;
		/**
		 * Cleared back to 0 for every player by terminateInFlightSpells.
		 */
		int messageRef = 0;
		/**
		 * Holds a PlayerType ordinal; getHostId compares it against PlayerType.HOST.ordinal().
		 */
		int type;

		public playerStats(int maxHP, int maxMP, int level, String name, int playerId, int type) {
			this.maxHP = maxHP;
			this.maxMP = maxMP;
			this.currentHP = maxHP;
			this.currentMP = maxMP;
			this.level = level;
			this.name = name;
			this.playerId = playerId;
			this.type = type;
		}

		/**
		 * Two-line debug text showing HP and MP as current/max, plus posted potency and message
		 * reference.
		 */
		@Override
		public String toString() {

			String retValue = "";
			retValue += "name: " + this.name + " [" + playerId + "]" + " level [" + level + "]"
					+ " HP: (" + this.currentHP + "/" + this.maxHP + ")" + " MP: ("
					+ this.currentMP + "/" + this.maxMP + ")\n";
			retValue += "posted spell HP: [" + this.currentPostedSpellHP + "]" + " msgRef: ["
					+ this.messageRef + "]\n";

			return retValue;
		}
	};

	/**
	 * Entry i of each of these three vectors belongs to player id i. registerPlayerInGame appends
	 * to all three together and initialiseConsoleStatus clears them together, so their sizes stay
	 * equal.
	 */
	Vector<PlayersRack> playerRacks = new Vector<PlayersRack>();
	Vector<Vector<Spell>> spellQueues = new Vector<Vector<Spell>>();
	Vector<playerStats> playerStats = new Vector<playerStats>();

	/**
	 * Debug dump. Each rack slot is printed in RackSpell ordinal order, with "[__]" for a spell
	 * the player lacks.
	 */
	@Override
	public String toString() {

		String retValue = "";

		retValue += "\n\n----------------------------- CONSOLE STATUS ----------------------------\n";
		retValue += "Player racks (" + playerRacks.size() + "), Spell Queues ("
				+ spellQueues.size() + "), Player Stats (" + playerStats.size() + ")\n";

		// dump the player rack info

		retValue += "------------------------------- PLAYER RACKS ------------------------------\n";
		for (int i = 0; i < playerRacks.size(); i++) {

			retValue += "\n";
			retValue += "Player [" + i + "] ";

			for (int j = 0; j < RackSpell.values().length; j++) {
				if (playerRacks.get(i).rack[j]) {
					retValue += "[" + RackSpell.values()[j] + "] ";
				} else {
					retValue += "[__] ";
				}
			}
		}
		retValue += "\n";

		// dump the spell queue info

		retValue += "------------------------------- PLAYER QUEUES -----------------------------\n";
		for (int i = 0; i < spellQueues.size(); i++) {

			retValue += "\n";
			retValue += "Player " + i + " ";

			for (int j = 0; j < spellQueues.get(i).size(); j++) {
				retValue += "[" + j + "](" + spellQueues.get(i).get(j).toString() + ") ";
			}
			retValue += "\n";
		}

		// dump the stats info

		retValue += "------------------------------- PLAYER STATS ------------------------------\n";

		for (int i = 0; i < playerStats.size(); i++) {
			retValue += playerStats.get(i).toString() + "\n\n";
		}

		retValue += "\n-------------------------- END CONSOLE STATUS ---------------------------\n\n";

		return retValue;
	}

	// ConsoleStatus object is persistent whereas game dynamics are not
	// call this before game begins

	public void initialiseConsoleStatus() {

		// Clearing all three vectors restarts ids at 0 for the next registrations.
		playerRacks.clear();
		spellQueues.clear();
		playerStats.clear();

	}

	/**
	 * Both default to 0. The accessors that take no id index the vectors with these, so they
	 * should name registered players before those accessors are called.
	 */
	private int currentPlayerId = 0;
	private int currentOpponentId = 0;

	public int registerPlayerInGame(PlayerProfile player, PlayerType type) {

		// The new id is the current count. With two players already registered the id is 2, which
		// is also the index of the entries appended below.
		int id = playerRacks.size();

		playerRacks.add(new PlayersRack());
		spellQueues.add(new Vector<Spell>());
		playerStats.add(this.new playerStats(player.mHP, player.mMP, player.l, player.name, id,
				type.ordinal()));

		return id;
	}

	public boolean isPlayerRegistered(int id) {

		boolean isRegistered = false;

		for (int i = 0; i < playerStats.size(); i++) {

			// Ids equal vector indexes, so this is true exactly for 0 <= id < number of players.
			if (playerStats.get(i).playerId == id) {
				isRegistered = true;
				break;
			}
		}

		return isRegistered;
	}

	public void setPlayerId(int i) {
		currentPlayerId = i;
	}

	public void setOpponentId(int i) {
		currentOpponentId = i;
	}

	public int getPlayerId() {
		return currentPlayerId;
	}

	public int getOpponentId() {
		return currentOpponentId;
	}

	/**
	 * Removes and returns the head of the opponent's queue, so spells leave in the order they were
	 * added. Returns null when the queue is empty. The pops and adds on queues are synchronized on
	 * this object, so they do not interleave.
	 */
	public synchronized Spell popOpponentSpell() {

		Spell s = null;

		if (spellQueues.get(currentOpponentId).size() > 0) {

			s = spellQueues.get(currentOpponentId).get(0);
			spellQueues.get(currentOpponentId).remove(0);
		}

		return s;
	}

	public synchronized Spell popPlayerSpell() {

		Spell s = null;

		if (spellQueues.get(currentPlayerId).size() > 0) {

			s = spellQueues.get(currentPlayerId).get(0);
			spellQueues.get(currentPlayerId).remove(0);
		}

		return s;
	}

	/**
	 * Unlike getOpponentSpellQueueLength, this has no range guard and throws if the opponent id is
	 * not registered.
	 */
	public int getOpponentsSpellQueueLength() {
		return spellQueues.get(currentOpponentId).size();
	}

	/**
	 * The posted potency is replaced, not added to, with the cost for that player's level. With
	 * factor 3 and level 2 it becomes 9, however many spells are already queued.
	 */
	public synchronized void addOpponentSpell(Spell s) {

		spellQueues.get(currentOpponentId).add(s);
		setCurrentOpponentsPostedSpellHP(getSpellCost(currentOpponentId));
	}

	public synchronized void addPlayerSpell(Spell s) {

		spellQueues.get(currentPlayerId).add(s);
		setCurrentPlayersPostedSpellHP(getSpellCost(currentPlayerId));
	}

	/**
	 * Returns 0 instead of throwing when the opponent id is past the registered players.
	 */
	public int getOpponentSpellQueueLength() {

		if (spellQueues != null && spellQueues.size() > currentOpponentId)
			return spellQueues.get(currentOpponentId).size();
		else
			return 0;
	}

	public int getPlayerSpellQueueLength() {

		if (spellQueues != null && spellQueues.size() > currentPlayerId)
			return spellQueues.get(currentPlayerId).size();
		else
			return 0;
	}

	public boolean isPlayerSpellQueueEmpty() {

		return getPlayerSpellQueueLength() == 0;
	}

	public boolean isOpponentSpellQueueEmpty() {

		return getOpponentSpellQueueLength() == 0;
	}

	public boolean isSpellQueueEmpty(int id) {

		return getSpellQueueLength(id) == 0;
	}

	/**
	 * Unguarded: an unregistered id throws from Vector.get.
	 */
	public int getSpellQueueLength(int id) {

		return spellQueues.get(id).size();
	}

	/**
	 * Always returns three slots, padded with null. A one-spell queue gives [s, null, null].
	 * Spells past the third are left out.
	 */
	public Vector<Spell> getCurrentPlayerSpellQueue() {

		Vector<Spell> v = new Vector<Spell>();

		int iLen = getPlayerSpellQueueLength();

		for (int i = 0; i < 3; i++) {
			if (i < iLen) {
				v.add(spellQueues.get(currentPlayerId).get(i));
			} else {
				v.add(null);
			}
		}

		return v;
	}

	/**
	 * Same three-slot, null-padded view as above, but for any registered id.
	 */
	public Vector<Spell> getPlayerSpellQueue(int id) {

		Vector<Spell> v = new Vector<Spell>();

		int iLen = getSpellQueueLength(id);

		for (int i = 0; i < 3; i++) {
			if (i < iLen) {
				v.add(spellQueues.get(id).get(i));
			} else {
				v.add(null);
			}
		}

		return v;
	}

	public int getOpponentHP() {
		return playerStats.get(currentOpponentId).currentHP;
	}

	/**
	 * The plain setters store the value as given, with no clamping to 0 or to the maximum.
	 */
	public void setOpponentHP(int hp) {
		playerStats.get(currentOpponentId).currentHP = hp;
	}

	public int getOpponentMP() {
		return playerStats.get(currentOpponentId).currentMP;
	}

	public void setOpponentMP(int mp) {
		playerStats.get(currentOpponentId).currentMP = mp;
	}

	public int getPlayerHP() {
		return playerStats.get(currentPlayerId).currentHP;
	}

	public void setPlayerHP(int hp) {
		playerStats.get(currentPlayerId).currentHP = hp;
	}

	public int getPlayerMP() {
		return playerStats.get(currentPlayerId).currentMP;
	}

	public void setPlayerMP(int mp) {
		playerStats.get(currentPlayerId).currentMP = mp;
	}

	public int getPlayerHP(int id) {
		return playerStats.get(id).currentHP;
	}

	public int getPlayerMP(int id) {

		return playerStats.get(id).currentMP;
	}

	public int getCurrentPlayersPostedSpellHP() {
		return playerStats.get(currentPlayerId).currentPostedSpellHP;
	}

	public void setCurrentPlayersPostedSpellHP(int hp) {
		playerStats.get(currentPlayerId).currentPostedSpellHP = hp;
	}

	public int getPlayersPostedSpellHP(int id) {
		return playerStats.get(id).currentPostedSpellHP;
	}

	public int getCurrentOpponentsPostedSpellHP() {
		return playerStats.get(currentOpponentId).currentPostedSpellHP;
	}

	public void setCurrentOpponentsPostedSpellHP(int hp) {
		playerStats.get(currentOpponentId).currentPostedSpellHP = hp;
	}

	/**
	 * Each player's MP is capped at its own maximum by addToPlayersMP.
	 */
	public void addToAllPlayersMP(int n) {

		for (int i = 0; i < playerStats.size(); i++) {
			addToPlayersMP(i, n);
		}
	}

	/**
	 * Looks at the head without removing it; null when the queue is empty.
	 */
	public Spell getCurrentOpponentPostedSpell() {

		Spell retVal = null;

		if (!isOpponentSpellQueueEmpty()) {
			retVal = spellQueues.get(currentOpponentId).get(0); // look at
																// topmost
																// spell in
																// Q
		}

		return retVal;
	}

	public int getCurrentPlayersPostedMessageReference() {
		return playerStats.get(currentPlayerId).messageRef;
	}

	public void setCurrentPlayersPostedMessageReference(int ref) {
		playerStats.get(currentPlayerId).messageRef = ref;
	}

	public int getPlayersPostedMessageReference(int id) {
		return playerStats.get(id).messageRef;
	}

	public void setCurrentOpponentsPostedMessageReference(int ref) {
		playerStats.get(currentOpponentId).messageRef = ref;
	}

	public Spell getCurrentPlayerPostedSpell() {

		Spell retVal = null;

		if (!isPlayerSpellQueueEmpty()) {
			retVal = spellQueues.get(currentPlayerId).get(0); // look at
																// topmost
																// spell in
																// Q
		}

		return retVal;
	}

	public Spell getCurrentPlayerPostedSpell(int playerId) {

		Spell retVal = null;

		if (!isSpellQueueEmpty(playerId)) {
			retVal = spellQueues.get(playerId).get(0); // look at topmost spell
														// in Q
		}

		return retVal;
	}

	public void addSpellToPlayerRack(RackSpell s) {

		playerRacks.get(currentPlayerId).addSpellToRack(s);
	}

	public void removeSpellFromPlayerRack(RackSpell s) {

		playerRacks.get(currentPlayerId).removeSpellFromRack(s);
	}

	public void addSpellToPlayerRack(int id, RackSpell s) {

		playerRacks.get(id).addSpellToRack(s);
	}

	public void removeSpellFromPlayerRack(int id, RackSpell s) {

		playerRacks.get(id).removeSpellFromRack(s);
	}

	public void addSpellToOpponentRack(RackSpell s) {

		playerRacks.get(currentOpponentId).addSpellToRack(s);
	}

	public void removeSpellFromOpponentRack(RackSpell s) {

		playerRacks.get(currentOpponentId).removeSpellFromRack(s);
	}

	public boolean isSpellInPlayerRack(RackSpell s) {

		boolean status = false;

		if (playerRacks != null && playerRacks.size() > currentPlayerId) {
			status = playerRacks.get(currentPlayerId).isSpellInRack(s);
		}

		return status;
	}

	public boolean isSpellInPlayerRack(int id, RackSpell s) {

		boolean status = false;

		if (playerRacks != null && playerRacks.size() > id) {
			status = playerRacks.get(id).isSpellInRack(s);
		}

		return status;
	}

	public boolean isSpellInOpponentRack(RackSpell s) {

		boolean status = false;

		if (playerRacks != null && playerRacks.size() > currentOpponentId) {
			status = playerRacks.get(currentOpponentId).isSpellInRack(s);
		}

		return status;
	}

	public int getPlayerLevel() {

		int level = 0;

		if (playerStats != null && playerStats.size() > currentPlayerId) {
			level = playerStats.get(currentPlayerId).level;
		}

		return level;
	}

	public int getPlayerLevel(int id) {

		int level = 0;

		if (playerStats != null && playerStats.size() > id) {
			level = playerStats.get(id).level;
		}

		return level;
	}

	public int getOpponentLevel() {

		int level = 0;

		if (playerStats != null && playerStats.size() > currentOpponentId) {
			level = playerStats.get(currentOpponentId).level;
		}

		return level;
	}

	public String getPlayerName(int id) {
		return playerStats.get(id).name;
	}

	/**
	 * Dead means HP at or below 0; the reduce methods floor HP at 0, so dead players normally sit
	 * at exactly 0.
	 */
	public boolean isPlayerDead(int id) {
		return playerStats.get(id).currentHP <= 0;
	}

	/**
	 * Floors at 0. With HP 5 and n 8 the result is 0, not -3.
	 */
	public void reducePlayersHP(int n) {

		playerStats.get(currentPlayerId).currentHP -= n;

		if (playerStats.get(currentPlayerId).currentHP < 0) {
			playerStats.get(currentPlayerId).currentHP = 0;
		}
	}

	public void reduceOpponentsHP(int n) {

		playerStats.get(currentOpponentId).currentHP -= n;

		if (playerStats.get(currentOpponentId).currentHP < 0) {
			playerStats.get(currentOpponentId).currentHP = 0;
		}
	}

	/**
	 * Lowers the posted potency, floored at 0. It becomes 0 if n exceeds what remains.
	 */
	public void reducePlayerSpellPotency(int id, int n) {

		playerStats.get(id).currentPostedSpellHP -= n;

		if (playerStats.get(id).currentPostedSpellHP < 0) {
			playerStats.get(id).currentPostedSpellHP = 0;
		}
	}

	/**
	 * MP is floored at 0 even when the cost exceeds what the player has.
	 */
	public void deductSpellCostFromPlayer(int id, int cost) {

		playerStats.get(id).currentMP -= cost;

		if (playerStats.get(id).currentMP < 0) {
			playerStats.get(id).currentMP = 0;
		}
	}

	/**
	 * Drops the head of the queue without returning it; does nothing on an empty queue.
	 */
	public void removeCurrentPlayersPostedSpell(int playerId) {

		if (getSpellQueueLength(playerId) > 0) {
			spellQueues.get(playerId).remove(0); // remove topmost spell in Q
		}
	}

	/**
	 * Capped at maxHP. With max 100, HP 98 and n 5 the result is 100.
	 */
	public void addToPlayersHP(int id, int n) {

		playerStats.get(id).currentHP += n;

		if (playerStats.get(id).currentHP > playerStats.get(id).maxHP) {
			playerStats.get(id).currentHP = playerStats.get(id).maxHP;
		}
	}

	public void addToPlayersMP(int id, int n) {

		playerStats.get(id).currentMP += n;

		if (playerStats.get(id).currentMP > playerStats.get(id).maxMP) {
			playerStats.get(id).currentMP = playerStats.get(id).maxMP;
		}
	}

	public int getPlayerCurrentHP(int playerId) {

		return playerStats.get(playerId).currentHP;

	}

	public int getPlayerMaxHP(int playerId) {

		return playerStats.get(playerId).maxHP;

	}

	public int getPlayerCurrentMP(int playerId) {

		return playerStats.get(playerId).currentMP;

	}

	public int getPlayerMaxMP(int playerId) {

		return playerStats.get(playerId).maxMP;

	}

	/**
	 * Cost grows linearly with level. With factor 3, level 1 costs 6. An unregistered id reads as
	 * level 0 and costs 3.
	 */
	public int getSpellCost(int playerId) {

		return spell_cost_factor * (getPlayerLevel(playerId) + 1);
	}

	public boolean opponentHasDiametricSpellPosted() {

		return areSpellsDiametricOpposites(getCurrentOpponentPostedSpell(),
				getCurrentPlayerPostedSpell());
	}

	/**
	 * The opposite pairs are AIR/EARTH and FIRE/WATER, checked in both orders, so argument order
	 * does not matter. A null on either side gives false.
	 */
	public boolean areSpellsDiametricOpposites(Spell s1, Spell s2) {

		boolean status = false;

		if (s1 != null && s2 != null
				&& ((s1.getSpellClass() == SpellClass.AIR && s2.getSpellClass() == SpellClass.EARTH)
				|| (s1.getSpellClass() == SpellClass.FIRE && s2.getSpellClass() == SpellClass.WATER)
				|| (s1.getSpellClass() == SpellClass.EARTH && s2.getSpellClass() == SpellClass.AIR)
				|| (s1.getSpellClass() == SpellClass.WATER && s2.getSpellClass() == SpellClass.FIRE))) {
			status = true;
		}

		return status;
	}

	/**
	 * Packs one player into a message. The rack becomes booleans in RackSpell ordinal order. The
	 * stats go into an array indexed by the stats enum ordinals. The queue becomes three spell
	 * name string ids, with -1 for an empty slot. The rack and queue reads guard against an
	 * unknown id, but the stat getters do not.
	 */
	public PlayerStateNetworkMessage getPlayerStateMessage(int playerId) {

		PlayerStateNetworkMessage psnm = new PlayerStateNetworkMessage();

		// turn the player rack contents into a array of boolean for easy
		// marshalling/unmarshalling

		RackSpell r[] = RackSpell.values();

		for (int i = 0; i < r.length; i++) {

			// The message array is filled by RackSpell ordinal, so it relies on having at least
			// RackSpell.values().length slots.
			psnm.playerRack[i] = isSpellInPlayerRack(playerId, r[i]);
		}

		// add the player's stats
		// assumes max and min HP, MP are same across players for now

		psnm.playerStats[PlayerStateNetworkMessage.stats.currentHP.ordinal()] = getPlayerHP(playerId);
		psnm.playerStats[PlayerStateNetworkMessage.stats.currentMP.ordinal()] = getPlayerMP(playerId);
		psnm.playerStats[PlayerStateNetworkMessage.stats.currentPostedSpellHP.ordinal()] = getPlayersPostedSpellHP(playerId);
		psnm.playerStats[PlayerStateNetworkMessage.stats.playerId.ordinal()] = playerId;
		psnm.playerStats[PlayerStateNetworkMessage.stats.messageRef.ordinal()] = getPlayersPostedMessageReference(playerId);
		
		// add the spell queue also
		// queue indicates order of casting spells

		int iLen = (playerId < spellQueues.size()) ? spellQueues.get(playerId).size() : 0;

		for (int i = 0; i < 3; i++) {

			if (i < iLen) {
				psnm.spellQueue[i] = spellQueues.get(playerId).get(i).getSpellNameStringId();
			} else {
				psnm.spellQueue[i] = -1;
			}
		}
		
		if (DEBUG) {

			Log.d(TAG, "constructed a PlayerState message as follows:");
			String logString = new String("playerRack[] = {");

			for (int i = 0; i < r.length; i++) {
				logString += psnm.playerRack[i] + ",";
			}
			logString += "}";
			Log.d(TAG, logString);
			Log.d(TAG, "playerStats[currentHP] = "
					+ psnm.playerStats[PlayerStateNetworkMessage.stats.currentHP.ordinal()]);
			Log.d(TAG, "psnm.playerStats[currentMP] = "
					+ psnm.playerStats[PlayerStateNetworkMessage.stats.currentMP.ordinal()]);
			Log.d(TAG, "psnm.playerStats[currentPostedSpellHP] = "
					+ psnm.playerStats[PlayerStateNetworkMessage.stats.currentPostedSpellHP.ordinal()]);
			Log.d(TAG, "psnm.playerStats[playerId] = "
					+ psnm.playerStats[PlayerStateNetworkMessage.stats.playerId.ordinal()]);
			Log.d(TAG, "psnm.playerStats[messageRef] = "
					+ psnm.playerStats[PlayerStateNetworkMessage.stats.messageRef.ordinal()]);
			logString = new String("queue: {");
			for (int i = 0; i < 3; i++) {
				logString += psnm.spellQueue[i] + ",";
			}
			logString += "}";
			Log.d(TAG, logString);
		}

		return psnm;
	}

	/**
	 * Mirrors a received message onto the local board for the player id it carries. Messages with
	 * an id outside any of the three vectors are dropped. A null message is ignored.
	 */
	public void setPlayerStateFromPlayerStateMessage(PlayerStateNetworkMessage psnm) {

		if (psnm != null) {

			// The id is taken from the message itself, not from currentPlayerId or
			// currentOpponentId.
			int playerId = psnm.playerStats[PlayerStateNetworkMessage.stats.playerId.ordinal()];

			if (playerId < 0 || playerId >= playerStats.size() || playerId >= playerRacks.size()
					|| playerId >= spellQueues.size()) {
				if (DEBUG) {
					Log.d(TAG, "ignoring PlayerState message for unknown player " + playerId);
				}
				return;
			}

			// import playerstats

			setPlayersHP(playerId, psnm.playerStats[PlayerStateNetworkMessage.stats.currentHP.ordinal()]);
			setPlayersMP(playerId, psnm.playerStats[PlayerStateNetworkMessage.stats.currentMP.ordinal()]);
			setPlayersPostedSpellHP(playerId,
					psnm.playerStats[PlayerStateNetworkMessage.stats.currentPostedSpellHP.ordinal()]);
			setPlayersPostedMessageReference(playerId,
					psnm.playerStats[PlayerStateNetworkMessage.stats.messageRef.ordinal()]);

			// import spell rack status

			RackSpell r[] = RackSpell.values();

			for (int i = 0; i < r.length; i++) {

				// Each rack slot is set or cleared explicitly, so the local rack ends up matching
				// the message exactly.
				if (psnm.playerRack[i]) {
					addSpellToPlayerRack(playerId, r[i]);
				} else {
					removeSpellFromPlayerRack(playerId, r[i]);
				}
			}

			// import spell queue

			spellQueues.get(playerId).clear();

			for (int i = 0; i < 3; i++) {

				// Slots marked -1 are skipped. Each other slot is turned back into a Spell by
				// resolving its string id to a name and looking that name up in the spell book.
				// Queue order is kept.
				if (psnm.spellQueue[i] != -1) {
					spellQueues
							.get(playerId)
							.add(MBApplication.spellBook.getSpellByName(MBApplication
									.getStr(psnm.spellQueue[i])));
				}
			}
		}
	}

	private void setPlayersPostedMessageReference(int playerId, int messageRef) {
		playerStats.get(playerId).messageRef = messageRef;

	}

	private void setPlayersPostedSpellHP(int playerId, int potency) {
		playerStats.get(playerId).currentPostedSpellHP = potency;

	}

	private void setPlayersMP(int playerId, int MP) {
		playerStats.get(playerId).currentMP = MP;

	}

	private void setPlayersHP(int playerId, int HP) {
		playerStats.get(playerId).currentHP = HP;

	}

	public RemoteGestureNetworkMessage getRemoteGestureNetworkMessage(int playerId, int opponentId,
			String spellName, String performance) {

		return new RemoteGestureNetworkMessage(playerId, opponentId, spellName, performance);
	}

	/**
	 * Equals the number of registered players, since ids are vector indexes.
	 */
	public int getNumberOfPlayers() {
		return playerStats.size();
	}

	/**
	 * Checks only the first three queued spells, since it walks the padded three-slot view. Each
	 * spell's lower-cased name string is compared with the enum constant's name, ignoring case.
	 */
	public boolean isSpellInPlayerQueue(int playerId, RackSpell s) {

		boolean isInQueue = false;

		for (Spell spell : getPlayerSpellQueue(playerId)) {

			// Padding slots are null and are skipped.
			if (spell == null)
				continue;

			String spellName = MBApplication.getStrLower(spell.getSpellNameStringId());

			if (DEBUG) {
				Log.d(TAG, "isSpellInPlayerQueue " + playerId + " " + s.name());
			}

			if (DEBUG) {
				Log.d(TAG, "spell in queue " + spellName);
			}

			if (spellName.compareToIgnoreCase(s.name()) == 0) {
				isInQueue = true;
				break;
			}
		}

		return isInQueue;
	}

	// check if I'm the last player alive

	public boolean isLastPlayerStanding(int playerId) {

		int numPlayers = playerStats.size();
		int numDead = 0;
		boolean isLastStanding = false;

		for (int i = 0; i < numPlayers; i++) {

			if (isPlayerDead(i)) {
				numDead++;
			}
		}

		isLastStanding = (numDead == numPlayers - 1 && !isPlayerDead(playerId));

		return isLastStanding;
	}

	// get the host ID for the game - 0 if no player is the host

	public int getHostId() {

		int hostId = 0;

		for (int i = 0; i < playerStats.size(); i++) {

			if (playerStats.get(i).type == PlayerType.HOST.ordinal()) {
				hostId = i;
				break;
			}
		}
		return hostId;
	}

	// the game is over once at most one player is still alive

	public boolean isGameOver() {

		int numPlayers = playerStats.size();
		int numDead = 0;
		boolean isGameOver = false;

		for (int i = 0; i < numPlayers; i++) {

			if (isPlayerDead(i)) {
				numDead++;
			}
		}

		isGameOver = (numDead >= numPlayers - 1);

		return isGameOver;
	}

	/**
	 * Three matches the three slots used by the queue views and the network message.
	 */
	public boolean isPlayerSpellQueueFull() {
		return getPlayerSpellQueueLength() >= 3;
	}

	/**
	 * Zeroing HP makes isPlayerDead true for a player who left, so they count toward isGameOver
	 * and isLastPlayerStanding.
	 */
	public void setPlayerLeft(int playerId) {

		setPlayersHP(playerId, 0); //if a player leaves the game *then* his HP is zeroed
	}

	/**
	 * Only the message references are reset. Queues and posted potency stay as they are.
	 */
	public void terminateInFlightSpells() {

		if (playerStats != null) {

			for (int i = 0, numPlayers  = playerStats.size(); i < numPlayers; i++) {
				playerStats.get(i).messageRef = 0; //clear the in-flight message reference
			}
		}		
	}

}
