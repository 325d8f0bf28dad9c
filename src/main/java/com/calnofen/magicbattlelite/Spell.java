/*
 * Turns a SpellType into the fixed data the game shows and plays for that spell. The constructor
 * runs two switches in order: the first sets the per-type fields (class, images, name and
 * description strings, gesture, level, projectability), and the second reads the class it chose to
 * set the shared card background, class name, orb and text colour. The card methods pass these
 * fields to DrawUtils.getSpellCardBitmap, changing only the opacity and, for a locked card, the
 * text and gesture. The sound lookup and toString resolve the name string through
 * MBApplication.getStr. No method changes a field after construction.
 */
package com.calnofen.magicbattlelite;

import android.graphics.Bitmap;

import java.util.Locale;

public class Spell {

	/**
	 * Each constant needs its own case in the constructor's first switch. A missing case leaves
	 * spellClass null, and the second switch then throws NullPointerException.
	 */
	public enum SpellType {
		AERO,
		THUNDER,
		TORNADO,
		GAIA,
		METEOR,
		GRAVITY,
		FIRESTORM,
		LIGHTNING,
		FISSION,
		ICE,
		WAVE,
		TORRENT,
		CLAW,
		FLAIL,
		SWORD,
		HEAL,
		PROTECT,
		REFLECT,
		SHELL,
		SILENCE, 
		DISPEL
		}
	
	/**
	 * Each class needs a case in the constructor's second switch. Otherwise the card fields for
	 * that class stay 0 and the text colour stays 0, which is transparent black.
	 */
	public enum SpellClass {
		AIR,
		EARTH,
		FIRE,
		WATER,
		PHYSICAL,
		WHITE
	}
	
	private SpellType spellType;
	private SpellClass spellClass;
	/**
	 * Drawable id of the spell's own image, placed on the card and returned by getSpellTypeResId.
	 */
	private int spellTypeResId;
	private int spellNameStringId;
	private int spellDescStringId;
	private int gestureDrawableResId;
	/**
	 * Set from 0 to 2 within each class. AIR, EARTH, FIRE, WATER and PHYSICAL give one spell to
	 * each level. WHITE gives two spells to each: HEAL and PROTECT are 0, REFLECT and SHELL are 1,
	 * SILENCE and DISPEL are 2.
	 */
	private int level;

	/**
	 * This field and the three below it depend only on spellClass. All spells of one class
	 * therefore share a card background, class name, orb and text colour.
	 */
	private int spellcardBackgroundDrawableResId;
	private int spellClassNameResId;
	private int orbDrawableResId;
	/**
	 * Colour int from android.graphics.Color, drawn on the card. It is black for WHITE and white
	 * for every other class.
	 */
	private int textColour;
	
	/**
	 * Starts true and is cleared only for HEAL, PROTECT, REFLECT, SHELL and DISPEL. SILENCE is
	 * WHITE but keeps true.
	 */
	private boolean isProjectable = true;
	
	/**
	 * A null type makes the switch throw NullPointerException before any field is set. The two
	 * switches must run in this order, because the second reads the spellClass that the first
	 * assigns.
	 */
	public Spell(SpellType type) {
		this.spellType = type;
		switch (spellType) {
		case AERO :
			spellClass = SpellClass.AIR;
			spellTypeResId = R.drawable.spell_aero_blurred_edge;
			spellNameStringId = R.string.spellNameAero;
			spellDescStringId = R.string.spellDescAero;
			gestureDrawableResId = R.drawable.gesture_pyramid_start_right_return_left;
			level = 0;
			break;
		case THUNDER : 
			spellClass = SpellClass.AIR;
			spellTypeResId = R.drawable.spell_thunder_blurred_edge;
			spellNameStringId = R.string.spellNameThunder;
			spellDescStringId = R.string.spellDescThunder;
			gestureDrawableResId = R.drawable.gesture_pyramid_start_left_return_right;
			level = 1;
			break;
		case TORNADO :
			spellClass = SpellClass.AIR;
			spellTypeResId = R.drawable.spell_tornado_blurred_edge;
			spellNameStringId = R.string.spellNameTornado;
			spellDescStringId = R.string.spellDescTornado;
			gestureDrawableResId = R.drawable.gesture_wiggles_right_to_left;
			level = 2;
			break;
			
		case GAIA : 
			spellClass = SpellClass.EARTH;
			spellTypeResId = R.drawable.spell_gaia_blurred_edge; 
			spellNameStringId = R.string.spellNameGaia;
			spellDescStringId = R.string.spellDescGaia;
			gestureDrawableResId = R.drawable.gesture_slice_left_to_right_and_back;
			level = 0;
			break;
		case METEOR : 
			spellClass = SpellClass.EARTH;
			spellTypeResId = R.drawable.spell_meteor_blurred_edge;
			spellNameStringId = R.string.spellNameMeteor;
			spellDescStringId = R.string.spellDescMeteor;
			gestureDrawableResId = R.drawable.gesture_slice_right_to_left_and_back;
			level = 1;
			break;
		case GRAVITY : 
			spellClass = SpellClass.EARTH;
			spellTypeResId = R.drawable.spell_gravity_blurred_edge;
			spellNameStringId = R.string.spellNameGravity;
			spellDescStringId = R.string.spellDescGravity;
			gestureDrawableResId = R.drawable.gesture_infinity_start_right_return_left;
			level = 2;
			break;
			
		case FIRESTORM :
			spellClass = SpellClass.FIRE; 
			spellTypeResId = R.drawable.spell_firestorm_blurred_edge;
			spellNameStringId = R.string.spellNameFirestorm;
			spellDescStringId = R.string.spellDescFirestorm;
			gestureDrawableResId = R.drawable.gesture_up_down_moving_left;
			level = 0;
			break;
		case LIGHTNING :
			spellClass = SpellClass.FIRE; 
			spellTypeResId = R.drawable.spell_lightning_blurred_edge;
			spellNameStringId = R.string.spellNameLightning;
			spellDescStringId = R.string.spellDescLightning;
			gestureDrawableResId = R.drawable.gesture_pyramid_inverted_start_right_return_left;
			level = 1;
			break;
		case FISSION:
			spellClass = SpellClass.FIRE; 
			spellTypeResId = R.drawable.spell_fission_blurred_edge;
			spellNameStringId = R.string.spellNameFission;
			spellDescStringId = R.string.spellDescFission;
			gestureDrawableResId = R.drawable.gesture_infinity_start_left_return_right;
			level = 2;
			break;
			
		case ICE : 
			spellClass = SpellClass.WATER;
			spellTypeResId = R.drawable.spell_ice_blurred_edge;
			spellNameStringId = R.string.spellNameIce;
			spellDescStringId = R.string.spellDescIce;
			gestureDrawableResId = R.drawable.gesture_down_up_moving_left;
			level = 0;
			break;
		case WAVE : 
			spellClass = SpellClass.WATER;
			spellTypeResId = R.drawable.spell_wave_blurred_edge;
			spellNameStringId = R.string.spellNameWave;
			spellDescStringId = R.string.spellDescWave;
			gestureDrawableResId = R.drawable.gesture_wiggles_left_to_right;
			level = 1;
			break;
		case TORRENT : 
			spellClass = SpellClass.WATER;
			spellTypeResId = R.drawable.spell_torrent_blurred_edge;
			spellNameStringId = R.string.spellNameTorrent;
			spellDescStringId = R.string.spellDescTorrent;
			gestureDrawableResId = R.drawable.gesture_up_down_moving_right;
			level = 2;
			break;
		case CLAW : 
			spellClass = SpellClass.PHYSICAL;
			spellTypeResId = R.drawable.spell_claw_blurred_edge;
			spellNameStringId = R.string.spellNameClaw;
			spellDescStringId = R.string.spellDescClaw;
			gestureDrawableResId = R.drawable.gesture_diamond_left_to_right; 
			level = 0;
			break;
		case FLAIL : 
			spellClass = SpellClass.PHYSICAL;
			spellTypeResId = R.drawable.spell_flail_blurred_edge;
			spellNameStringId = R.string.spellNameFlail;
			spellDescStringId = R.string.spellDescFlail;
			gestureDrawableResId = R.drawable.gesture_diamond_right_to_left;
			level = 1;
			break;
		case SWORD : 
			spellClass = SpellClass.PHYSICAL;
			spellTypeResId = R.drawable.spell_sword_blurred_edge;
			spellNameStringId = R.string.spellNameSword;
			spellDescStringId = R.string.spellDescSword;
			gestureDrawableResId = R.drawable.gesture_down_up_moving_right; 
			level = 2;
			break;
		case HEAL : 
			spellClass = SpellClass.WHITE;
			spellTypeResId = R.drawable.spell_heal_blurred_edge;
			spellNameStringId = R.string.spellNameHeal;
			spellDescStringId = R.string.spellDescHeal;
			gestureDrawableResId = R.drawable.gesture_anticlockwise_circle;
			isProjectable = false;
			level = 0;
			break;
		case PROTECT : 
			spellClass = SpellClass.WHITE;
			spellTypeResId = R.drawable.spell_protect_blurred_edge;
			spellNameStringId = R.string.spellNameProtect;
			spellDescStringId = R.string.spellDescProtect;
			gestureDrawableResId = R.drawable.gesture_clockwise_circle;
			isProjectable = false;
			level = 0;
			break;
		case REFLECT :
			spellClass = SpellClass.WHITE;
			spellTypeResId = R.drawable.spell_reflect_blurred_edge;
			spellNameStringId = R.string.spellNameReflect;
			spellDescStringId = R.string.spellDescReflect;
			gestureDrawableResId = R.drawable.gesture_figure_of_eight_start_anti_clockwise;
			isProjectable = false;
			level = 1;
			break;
		case SHELL :
			spellClass = SpellClass.WHITE;
			spellTypeResId = R.drawable.spell_shell_blurred_edge;
			spellNameStringId = R.string.spellNameShell;
			spellDescStringId = R.string.spellDescShell;
			gestureDrawableResId = R.drawable.gesture_figure_of_eight_start_clockwise;
			isProjectable = false;
			level = 1;
			break;
		case SILENCE : 
			spellClass = SpellClass.WHITE;
			spellTypeResId = R.drawable.spell_silence_blurred_edge;
			spellNameStringId = R.string.spellNameSilence;
			spellDescStringId = R.string.spellDescSilence;
			gestureDrawableResId = R.drawable.gesture_picnic_table_left_to_right;
			level = 2;
			break;
		case DISPEL : 
			spellClass = SpellClass.WHITE;
			spellTypeResId = R.drawable.spell_dispel_blurred_edge;
			spellNameStringId = R.string.spellNameDispel;
			spellDescStringId = R.string.spellDescDispel;
			gestureDrawableResId = R.drawable.gesture_picnic_table_right_to_left;
			isProjectable = false;
			level = 2;
			break;
		}
		
		// Derives the class-wide card styling from the spellClass just chosen. For example,
		// TORRENT gets WATER in the first switch and here takes orb_water and white text.
		switch (spellClass) {
		case AIR : 
			spellcardBackgroundDrawableResId = R.drawable.spellcard_background_air;
			spellClassNameResId = R.string.spellTypeDescAir;
			orbDrawableResId = R.drawable.orb_air;
			textColour = android.graphics.Color.WHITE;
			break;
		case EARTH : 
			spellcardBackgroundDrawableResId = R.drawable.spellcard_background_earth;
			spellClassNameResId = R.string.spellTypeDescEarth;
			orbDrawableResId = R.drawable.orb_earth;
			textColour = android.graphics.Color.WHITE;
			break;
		case FIRE : 
			spellcardBackgroundDrawableResId = R.drawable.spellcard_background_fire;
			spellClassNameResId = R.string.spellTypeDescFire;
			orbDrawableResId = R.drawable.orb_fire;
			textColour = android.graphics.Color.WHITE;
			break;
		case PHYSICAL : 
			spellcardBackgroundDrawableResId = R.drawable.spellcard_background_physical;
			spellClassNameResId = R.string.spellTypeDescPhysical;
			orbDrawableResId = R.drawable.orb_physical;
			textColour = android.graphics.Color.WHITE;
			break;
		case WATER : 
			spellcardBackgroundDrawableResId = R.drawable.spellcard_background_water;
			spellClassNameResId = R.string.spellTypeDescWater;
			orbDrawableResId = R.drawable.orb_water;
			textColour = android.graphics.Color.WHITE;
			break;
		case WHITE : 
			spellcardBackgroundDrawableResId = R.drawable.spellcard_background_white;
			spellClassNameResId = R.string.spellTypeDescWhite;
			orbDrawableResId = R.drawable.orb_white;
			textColour = android.graphics.Color.BLACK;
			break;
		}
	}

	/**
	 * Returns the spell image drawable that is also passed to every card bitmap.
	 */
	public int getSpellTypeResId() {
		return spellTypeResId;
	}
	
	/**
	 * Returns the class chosen in the constructor's first switch, which decides the card
	 * background, orb and text colour.
	 */
	public SpellClass getSpellClass() {
		return spellClass;
	}
	
	public SpellType getSpellType() {
		return spellType;
	}
	
	/**
	 * The sound is looked up by the spell's display name, lowercased, so the text of each
	 * spellName string must match an Audio.Sound constant (a name of "Aero" would need the
	 * constant aero). valueOf throws IllegalArgumentException when nothing matches, so renaming or
	 * translating a spell name breaks this. Lowercasing is done in English, as the constants are,
	 * so a device locale such as Turkish does not change letters such as I.
	 */
	public Audio.Sound getSpellSound() {
		return Audio.Sound.valueOf(MBApplication.getStr(spellNameStringId).toLowerCase(Locale.ENGLISH));
		
	}
	
	/**
	 * Returns the value from 0 to 2 that each card method passes to DrawUtils.
	 */
	public int getLevel() {
		return level;
	}
	
	/**
	 * Returns a string resource id shared by every spell of the same class, not one per spell.
	 */
	public int getSpellClassNameResId() {
		return spellClassNameResId;
		
	}
	
	public int getSpellNameStringId() {
		return spellNameStringId;
	}
	
	/**
	 * Returns the description string id, which getSpellCard and getSpellCardGreyed also draw.
	 * getSpellCardLocked draws R.string.spellLockedDesc in its place.
	 */
	public int getSpellDescriptionId() {
		return spellDescStringId;
	}
	
	/**
	 * Draws the full card at alpha 255, fully opaque. longText is passed straight to DrawUtils,
	 * which decides how it affects the drawn text.
	 */
	public Bitmap getSpellCard(boolean longText) {
		return DrawUtils.getSpellCardBitmap(
    			spellcardBackgroundDrawableResId,
    			spellClassNameResId, 
    			orbDrawableResId,      
    			level, 
    			spellTypeResId,
    			spellNameStringId,
    			spellDescStringId, 
    			gestureDrawableResId,
    			longText,
    			textColour,
    			255); // alpha
	}
	
	/**
	 * Same arguments as getSpellCard except alpha 127, about half of 255. The card keeps its real
	 * name, description and gesture but is drawn faded.
	 */
	public Bitmap getSpellCardGreyed(boolean longText) {
		return DrawUtils.getSpellCardBitmap(
    			spellcardBackgroundDrawableResId,
    			spellClassNameResId, 
    			orbDrawableResId,      
    			level, 
    			spellTypeResId,
    			spellNameStringId,
    			spellDescStringId, 
    			gestureDrawableResId,
    			longText,
    			textColour,
    			127); // alpha
	}
	
	/**
	 * Keeps the class background, class name, orb, level and spell image. It swaps the name and
	 * description for the locked strings and the gesture for a padlock. A locked card therefore
	 * still shows which class and level the spell belongs to. Text is always short here, and alpha
	 * is 127 as on the greyed card.
	 */
	public Bitmap getSpellCardLocked() {
		return DrawUtils.getSpellCardBitmap(
    			spellcardBackgroundDrawableResId,
    			spellClassNameResId, 
    			orbDrawableResId,      
    			level, 
    			spellTypeResId,
    			R.string.spellLockedName,
    			R.string.spellLockedDesc, 
    			R.drawable.padlock,
    			false, // not long text
    			textColour,
    			127); // alpha
	}
	
	/**
	 * Returns false only for the five WHITE spells cleared in the constructor, and true for all
	 * others.
	 */
	public boolean isProjectable() {
		return isProjectable;
	}
	
	/**
	 * Looks up the name string on each call, so the text follows whatever MBApplication.getStr
	 * returns at that time. The leading "" turns a null result into the text "null" rather than
	 * returning null.
	 */
	public String toString() {
		return "" + MBApplication.getStr(spellNameStringId);
	}
	
}
