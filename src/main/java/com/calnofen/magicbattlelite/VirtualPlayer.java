/*
 * Picks the next spell for a computer-controlled wizard and builds such wizards from per-wizard
 * resource arrays. determineVirtualPlayersAction is the entry point. It first checks magic and
 * silence. It then uses getMood, which looks up styleTables by play style and by the HP and MP
 * bands, to choose a chain of chanceTo helpers. Each helper rolls the shared randomNumberGenerator
 * against a percentage threshold and returns a lowercase action name or null. The first non-null
 * result wins. The weighted fallback draws a spell class from virtualPlayerSpellWeightings,
 * dropping the class that would cancel the opponent's posted spell.
 */
package com.calnofen.magicbattlelite;

import android.util.Log;

import com.calnofen.magicbattlelite.PlayersRack.RackSpell;
import com.calnofen.magicbattlelite.Spell.SpellClass;
import com.calnofen.magicbattlelite.Spell.SpellType;

import java.util.Calendar;
import java.util.Random;

import static com.calnofen.magicbattlelite.MBApplication.ctx;
import static com.calnofen.magicbattlelite.MBApplication.getStrLower;

public class VirtualPlayer {
    private static String TAG = "VirtualPlayer";
    private static boolean DEBUG = false;

    enum Mood {
        DEFENSIVE,
        MIXED,
        AGGRESSIVE,
    }

    /**
     * Moods get more defensive as HP or MP drop, and higher play style rows lean more aggressive;
     * e.g. style 2, HP band 2, MP band 1 gives AGGRESSIVE, while style 0 never reaches AGGRESSIVE.
     * The play style read from resources must be 0 to 2.
     */
    private static Mood [][][] styleTables = {   // [play style][HP class][MP class]

            {
                    {Mood.DEFENSIVE,Mood.DEFENSIVE,Mood.DEFENSIVE},
                    {Mood.DEFENSIVE,Mood.DEFENSIVE,Mood.MIXED},
                    {Mood.DEFENSIVE,Mood.MIXED,Mood.MIXED},
            },

            {
                    {Mood.DEFENSIVE,Mood.DEFENSIVE,Mood.DEFENSIVE},
                    {Mood.DEFENSIVE,Mood.MIXED,Mood.MIXED},
                    {Mood.DEFENSIVE,Mood.MIXED,Mood.AGGRESSIVE},
            },

            {
                    {Mood.DEFENSIVE,Mood.DEFENSIVE,Mood.MIXED},
                    {Mood.DEFENSIVE,Mood.MIXED,Mood.AGGRESSIVE},
                    {Mood.MIXED,Mood.AGGRESSIVE,Mood.AGGRESSIVE},
            },
    };

    /** Spell class weightings per wizard, indexed by wizard id */
    private static int [][] virtualPlayerSpellWeightings = {
            {20,20,20,20,20},
            {0, 10,60,10,20},
            {10,10,0,60,20},
            {60,0,10,10,20},
            {10,10,10,10,60},
            {0,50,25,25,0},
            {20,20,20,20,20}
    };

    /**
     * Seeded from the current time and shared by every random roll, so choices differ between runs
     * and cannot be replayed.
     */
    static Random randomNumberGenerator = new Random(Calendar.getInstance().getTimeInMillis());

    /**
     * Returns the lowercase action name to cast, or null for no action this turn. thisPlayerId is
     * the opponent whose rack and posted spell are inspected, and playerId is the virtual wizard
     * itself.
     */
    public static String determineVirtualPlayersAction(ConsoleStatus status, int thisPlayerId, int playerId, int wizardId ) {
        String actionName = null;
        if (DEBUG) Log.d(TAG, "determineVirtualPlayersAction: thisPlayerId = " + thisPlayerId + " virtualOpponentId = " + playerId + " wizardId = " + wizardId);

        // The HEAL check acts as a general gate: without enough magic the wizard does nothing at
        // all.
        boolean sufficientMagic = hasSufficientMagic( status, playerId, SpellType.HEAL);
        if ( !sufficientMagic) {
            if (DEBUG) Log.d(TAG,"insufficient magic for HEAL");
            //intentionally leaving action at null
        } else {
            // While silenced, the only move considered is DISPEL, and only when none is already
            // queued.
            if ( status.isSpellInPlayerRack( playerId, RackSpell.SILENCE) ) {
                sufficientMagic = hasSufficientMagic( status, playerId, SpellType.DISPEL);
                if ( sufficientMagic && !status.isSpellInPlayerQueue( playerId, RackSpell.DISPEL)) {
                    //check the queue as well as we need ideally to have only one in there at a time
                    if (DEBUG) Log.d(TAG,"using DISPEL as we are silenced");
                    actionName = SpellType.DISPEL.name().toLowerCase();
                } else {
                    if (DEBUG) Log.d(TAG,"insufficient magic for DISPEL (or already cast dispel) doing nothing although we are silenced");
                    //intentionally leaving action at null
                }
            } else {
                Mood mood = getMood( status, playerId, wizardId );
                switch ( mood ) {
                    case DEFENSIVE:
                        if (DEBUG) Log.d(TAG,"DEFENSIVE MOOD");

                        // Heals first with a 75% chance, but only when already damaged.
                        actionName = chanceToUseHeal( status, playerId, 75 );
                        if ( actionName!=null) break;

                        Spell playersSpell = status.getCurrentPlayerPostedSpell( thisPlayerId );
                        if ( playersSpell != null) {
                            actionName = chanceToCancel( status, playersSpell, playerId, 100 );
                            if (actionName!=null) break;
                        }

                        // If the opponent posted a spell but no cancel was possible, this block is
                        // skipped and the action stays null.
                        if (playersSpell == null ) {    //if the player has not posted anything
                            if (DEBUG) Log.d(TAG,"player has no spell posted");
                            actionName = chanceToUseShell( status, playerId, 100 );
                            if (actionName!=null) break;

                            actionName = chanceToUseProtect( status, playerId, 100 );
                            if (actionName!=null) break;

                            if ( actionName==null ) {   //performing fall back
                                if (DEBUG) Log.d(TAG,"applying default action: HEAL");
                                actionName = chanceToUseHeal( status, playerId, 100 );
                            }
                        }
                        break;

                    case AGGRESSIVE:
                        if (DEBUG) Log.d(TAG,"AGGRESSIVE MOOD");

                        actionName = chanceToUseReflect( status, playerId, 10 );
                        if (actionName!=null) break;
                        // Silence is tried after reflect here, the reverse of the MIXED
                        // order.
                        actionName = chanceToUseSilence( status, thisPlayerId, playerId, 20 );
                        if (actionName!=null) break;

                        // Threshold 100 always rolls true, so this returns a spell unless the
                        // drawn spell is unaffordable.
                        actionName = chanceToUseWeightingsWithExclusions(status, thisPlayerId, playerId, wizardId, 100);
                        if ( DEBUG )Log.d( TAG, "chose a spell based on weighting " + actionName);
                        break;

                    case MIXED:
                        if ( DEBUG ) Log.d(TAG,"MIXED MOOD");

                        // Each roll is reached only after all earlier ones fail, so later options
                        // are less likely than their thresholds suggest; e.g. protect at 30% fires
                        // about 0.8 × 0.9 × 0.3 ≈ 22% of the time.
                        actionName = chanceToUseSilence( status, thisPlayerId, playerId, 20 );
                        if (actionName!=null) break;
                        actionName = chanceToUseReflect( status, playerId, 10 );
                        if (actionName!=null) break;
                        actionName = chanceToUseProtect( status, playerId, 30 );
                        if (actionName!=null) break;
                        actionName = chanceToUseShell( status, playerId, 30 );
                        if (actionName!=null) break;

                        // Reuses the local declared under DEFENSIVE, since all switch cases share
                        // one block; it has to be assigned here before use.
                        playersSpell = status.getCurrentPlayerPostedSpell( thisPlayerId );
                        if ( playersSpell != null) {
                            actionName = chanceToDefend( status, playerId, playersSpell.getSpellClass(), 30 );
                            if (actionName!=null) break;
                            actionName = chanceToCancel( status, playersSpell, playerId, 30 );
                            if (actionName!=null) break;
                        }

                        actionName = chanceToUseWeightingsWithExclusions(status, thisPlayerId, playerId, wizardId, 100);
                        break;

                    default:
                        break;
                }
            }
        }

        return actionName;
    }

    /**
     * Dropping the opposite class of the opponent's posted spell leaves cancelling to
     * chanceToCancel. If the drawn spell cannot be afforded, null is returned rather than
     * redrawing.
     */
    private static String chanceToUseWeightingsWithExclusions(ConsoleStatus status, int thisPlayerId, int playerId, int wizardId, int threshold) {
        String actionName = null;

        //select the spell based on the spell weightings (and ignoring spells it does not have enough MP for )

        if ( chanceToUse(threshold) ) {
            Spell playerPostedSpell = status.getCurrentPlayerPostedSpell( thisPlayerId );
            SpellClass diametricOppositeSpellClass = null;
            if ( playerPostedSpell != null ) {
                diametricOppositeSpellClass = SpellBook.getDiametricOppositeSpellClass( playerPostedSpell );
                if ( DEBUG )Log.d(TAG, "player has posted a spell so excluding class: " + diametricOppositeSpellClass );
            }

            Spell spell = chooseSpellBasedOnWeighting(status.getPlayerLevel(playerId), wizardId, diametricOppositeSpellClass);
            boolean sufficientMagic = hasSufficientMagic( status, playerId, spell.getSpellType());
            if (sufficientMagic) {
                actionName = getStrLower(spell.getSpellNameStringId());
            }
        }
        return actionName;
    }

    /**
     * Answers the opponent's posted spell with a spell of the diametrically opposite class. The
     * spell's level is chosen by getBestMatchingSpellByClass, and null is returned when no
     * opposite class exists or the spell cannot be afforded.
     */
    private static String chanceToCancel(ConsoleStatus status, Spell playersSpell, int playerId, int threshold) {
        String actionName = null;
        if ( chanceToUse(threshold) ) {
            SpellClass diametricOppositeSpellClass = SpellBook.getDiametricOppositeSpellClass(playersSpell);
            if ( DEBUG) Log.d(TAG,"player has posted a spell trying to cancel");
            if ( diametricOppositeSpellClass != null ) {
                Spell playersSpellCancel = getBestMatchingSpellByClass( status, playersSpell, playerId, diametricOppositeSpellClass );
                if ( playersSpellCancel != null && hasSufficientMagic( status, playerId, playersSpellCancel.getSpellType())) {
                    actionName = getStrLower(playersSpellCancel.getSpellNameStringId());
                    if (DEBUG) Log.d(TAG,"playing a diametric opposite spell " + actionName + " of class: " + diametricOppositeSpellClass );
                }
            }
        }
        return actionName;
    }

    private static String chanceToDefend(ConsoleStatus status, int playerId, SpellClass playersSpellClass, int threshold) {
        String tmpActionName = null;
        boolean chanceToUse = chanceToUse(threshold);
        if (chanceToUse) {
            // Reflect is only chosen against non-physical spells. A physical spell, or a reflect
            // that is already racked or unaffordable, falls through to PROTECT.
            if ( playersSpellClass != SpellClass.PHYSICAL && hasSufficientMagic(status, playerId, SpellType.REFLECT) && !status.isSpellInPlayerRack(playerId, RackSpell.REFLECT)) {
                tmpActionName = SpellType.REFLECT.name().toLowerCase();
            } else if ( hasSufficientMagic( status, playerId, SpellType.PROTECT) && !status.isSpellInPlayerRack(playerId, RackSpell.PROTECT) ) {
                tmpActionName = SpellType.PROTECT.name().toLowerCase();
            }
        }
        return tmpActionName;
    }

    private static String chanceToUseHeal( ConsoleStatus status, int playerId, int threshold ) {
        boolean chanceToUse;
        String tmpActionName = null;
        chanceToUse = chanceToUse( threshold );
        // Skipped at full HP, so a healthy wizard never wastes a heal.
        if ( chanceToUse && status.getPlayerHP(playerId)< status.getPlayerMaxHP(playerId)) {    //decide to heal by at least 1 HP
            boolean sufficientMagic = hasSufficientMagic( status, playerId, SpellType.HEAL);
            if ( sufficientMagic        ) {
                tmpActionName = SpellType.HEAL.name().toLowerCase();
                if (DEBUG) Log.d(TAG,"chance to HEAL came up");
            }
        }
        return tmpActionName;
    }

    private static String chanceToUseShell(ConsoleStatus status, int playerId, int threshold) {
        boolean chanceToUse;
        String tmpActionName = null;
        chanceToUse = chanceToUse(threshold);
        if (chanceToUse ) {
            boolean sufficientMagic = hasSufficientMagic( status, playerId, SpellType.SHELL);
            // Not recast while a SHELL is already in the wizard's own rack.
            if (sufficientMagic && !status.isSpellInPlayerRack(playerId, RackSpell.SHELL)) {
                tmpActionName = SpellType.SHELL.name().toLowerCase();
                if (DEBUG) Log.d(TAG,"chance to SHELL came up");
            }
        }
        return tmpActionName;
    }

    private static String chanceToUseProtect(ConsoleStatus status, int playerId, int threshold) {
        boolean chanceToUse;
        String tmpActionName = null;
        chanceToUse = chanceToUse(threshold);
        if (chanceToUse) {
            boolean sufficientMagic = hasSufficientMagic(status, playerId, SpellType.PROTECT);
            if (sufficientMagic && !status.isSpellInPlayerRack(playerId, RackSpell.PROTECT)) {
                tmpActionName = SpellType.PROTECT.name().toLowerCase();
                if (DEBUG) Log.d(TAG, "chance to PROTECT came up");
            }
        }
        return tmpActionName;
    }

    private static String chanceToUseReflect(ConsoleStatus status,  int playerId, int threshold) {
        boolean chanceToUse;
        String tmpActionName = null;
        chanceToUse = chanceToUse(threshold);
        if (chanceToUse ) {
            boolean  sufficientMagic = hasSufficientMagic( status, playerId, SpellType.REFLECT);
            if (sufficientMagic && !status.isSpellInPlayerRack( playerId, RackSpell.REFLECT )) {
                tmpActionName = SpellType.REFLECT.name().toLowerCase();
                if (DEBUG) Log.d(TAG,"chance to REFLECT came up");
            }
        }
        return tmpActionName;
    }

    private static String chanceToUseSilence(ConsoleStatus status, int thisPlayerId, int playerId, int threshold) {
        boolean chanceToUse;
        String tmpActionName = null;
        chanceToUse = chanceToUse(threshold);
        if (chanceToUse) {
            boolean sufficientMagic = hasSufficientMagic( status, playerId, SpellType.SILENCE);
            // Checks the opponent's rack, so an already silenced opponent is not silenced again.
            if (sufficientMagic && !status.isSpellInPlayerRack( thisPlayerId, RackSpell.SILENCE)) {
                tmpActionName = SpellType.SILENCE.name().toLowerCase();
                if (DEBUG) Log.d(TAG,"chance to SILENCE came up");
            }
        }
        return tmpActionName;
    }

    private static Spell chooseSpellBasedOnWeighting( int level, int wizardId, SpellClass exclusionSpellClass ) {
        Spell spell;

        // work on a copy so the exclusion does not persist in the shared table
        int [] thisPlayersWeightings 	= virtualPlayerSpellWeightings[ wizardId ].clone();
        // Indexing by ordinal means the weighting columns must follow SpellClass declaration
        // order.
        if ( exclusionSpellClass != null ) thisPlayersWeightings[ exclusionSpellClass.ordinal() ] = 0;
        String contentStr = "";
        for (int weighting: thisPlayersWeightings) contentStr += "[" + weighting + "] ";
        if ( DEBUG )Log.d(TAG,"thisPlayerWeightings were: " + contentStr);

        int spellComponent 	= getRandomSpellClassFromWeightings( thisPlayersWeightings );
        if ( DEBUG ) Log.d(TAG,"looking up spell at (" + level + "," + spellComponent + ")" );
        // The drawn column index is used as the spell component within the wizard's level.
        spell = MBApplication.spellBook.lookupSpell(level, spellComponent);
        if ( DEBUG )Log.d( TAG, "chose spell based on weighting: " + spell);

        return spell;
    }

    /**
     * Walks cumulative weights until the running total exceeds the roll. E.g. with
     * {0,10,60,10,20}, a roll of 5 stops at index 1 and a roll of 70 passes 0, 10 and 70 to stop
     * at index 3. nextInt needs a positive sum, so an all-zero row throws
     * IllegalArgumentException.
     */
    private static int getRandomSpellClassFromWeightings(int [] thisPlayerWeightings) {
        int idx = 0;
        int sum = sumArray(thisPlayerWeightings);
        int random = randomNumberGenerator.nextInt( sum );
        int total = thisPlayerWeightings[0];
        while ( total <= random ) {
            total += thisPlayerWeightings[ ++idx ];
        }
        if ( DEBUG ) Log.d(TAG, "sum: " + sum + " random: " + random + " total: " + total + " idx: " + idx );
        return idx;
    }

    private static int sumArray( int [] array) {
        int sum = 0;
        for (int cnt=0; cnt<array.length; cnt++) {
            sum += array[cnt];
        }
        return sum;
    }

    private static boolean hasSufficientMagic(ConsoleStatus status, int playerId, SpellType magicType) {
        // True when the player's current MP is at least the cost that status reports for that
        // player id.
        return status.getPlayerMP( playerId ) >= status.getSpellCost( playerId );
    }

    /**
     * Looks up the class at the lower of the posted spell's level and the wizard's level. E.g. a
     * level 2 spell against a level 1 wizard uses level 1.
     */
    private static Spell getBestMatchingSpellByClass(ConsoleStatus status, Spell playersSpell, int playerId, SpellClass spellClass) {
        Spell bestAlignedSpell;

        int spellLevel  = playersSpell.getLevel();
        int playerLevel = status.getPlayerLevel( playerId );
        if ( playerLevel >= spellLevel) {
            bestAlignedSpell = MBApplication.spellBook.lookupSpellByClass( spellLevel, spellClass );
        } else {
            bestAlignedSpell = MBApplication.spellBook.lookupSpellByClass( playerLevel, spellClass );
        }

        return bestAlignedSpell;
    }

    /**
     * nextInt(100) yields 0 to 99, so threshold is a percentage: 100 always passes, 0 never does,
     * and 75 passes for rolls 0 to 74.
     */
    private static boolean chanceToUse(int threshold) {
        int random = randomNumberGenerator.nextInt( 100 );
        return threshold > random;
    }


    public static long getSpellProductionRate(int wizardId) {
        // The entry must be a parseable integer and wizardId must be in range, or parseInt or the
        // array access throws.
        int rate = Integer.parseInt(ctx.getResources().getStringArray(R.array.wizard_time_between_casts) [wizardId]);
        if ( DEBUG ) Log.d(TAG,"spell production rate was: " + rate );
        return rate == 0 ? 1000 : rate;     // zero falls back to 1000
    }

    public static Mood getMood(ConsoleStatus status, int playerId, int wizardId) {
        Mood mood = Mood.DEFENSIVE;
        int playStyle 	= Integer.parseInt(ctx.getResources().getStringArray(R.array.wizard_play_styles) [ wizardId ] );
        int playerHP 	= status.getPlayerCurrentHP( playerId );
        int playerMP 	= status.getPlayerCurrentMP( playerId );
        int playerHPmax = status.getPlayerMaxHP( playerId );
        int playerMPmax = status.getPlayerMaxMP( playerId );
        // E.g. HP 25 of 30 and MP 5 of 30 give bands 2 and 0, so play style 1 yields DEFENSIVE.
        mood = styleTables[ playStyle ][ classifyHP( playerHP, playerHPmax) ][ classifyMP( playerMP, playerMPmax) ];
        return mood;
    }

    /**
     * Splits HP into thirds with integer division: for hpmax 30, HP up to 10 is 0, 11 to 20 is 1,
     * and above 20 is 2.
     */
    public static int classifyHP(int hp, int hpmax) {
        int level = 0;
        level = hp > ( hpmax / 3 ) ? level + 1 : level;
        level = hp > ( 2 * hpmax / 3 ) ? 2 : level;
        return level;
    }

    /**
     * Same banding as classifyHP, applied to magic.
     */
    public static int classifyMP(int mp, int mpmax) {
        int level = 0;
        level = mp > ( mpmax / 3 ) ? level + 1 : level;
        level = mp > ( 2 * mpmax / 3 ) ? 2 : level;
        return level;
    }

    public static Player createVirtualPlayer(int wizardId) {
        Player player = new Player();
        // Without a context or resources, an unconfigured Player is returned.
        if ( ctx != null && ctx.getResources() != null ) {
            player.setName( ctx.getResources().getStringArray(R.array.wizard_names)[ wizardId ] );

            int level = Integer.parseInt(ctx.getResources().getStringArray(R.array.wizard_levels)[ wizardId ]);
            player.setWizardId( wizardId );
            player.setLevel( level );
            player.setMaxHealth(Integer.parseInt(ctx.getResources().getStringArray(R.array.wizard_starting_health) [wizardId]) );
            player.setMaxMagic( Integer.parseInt(ctx.getResources().getStringArray(R.array.wizard_starting_magic)[ wizardId ]) );
            player.setAvatarDrawableName("wizard",wizardId);

            for (int level_component = 0; level_component< 3; level_component++) {
                for (int active_component_id=0; active_component_id < 7; active_component_id++) {
                    // Learns all seven components for every level up to the wizard's own and
                    // unlearns the rest; e.g. level 1 learns levels 0 and 1 and unlearns level 2.
                    if ( level >= level_component) {
                        player.setSpellLearnt(level_component, active_component_id);
                    } else {
                        player.unlearnSpell(level_component, active_component_id);
                    }
                }
            }
        }
        return player;
    }
}
