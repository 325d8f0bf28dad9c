/*
 * Holds the fixed table of 21 spells, three levels of seven, built once at construction, and
 * answers lookups by level and position, by displayed name, by type and by class. Each search
 * scans levels 0 to 2 and positions 0 to 6 in order and returns the first match. The order of the
 * adds in initialiseSpellBook sets every spell's level and position, which screens and saved
 * status use.
 */
package com.calnofen.magicbattlelite;

import java.util.Vector;

/**
 * Lookup table of fixed but customisable spells.
 */
public class SpellBook {

	private static boolean DEBUG;
	@SuppressWarnings("unused")
	private static String TAG = "SpellBook";
	/**
	 * The outer index is the level (0 to 2) and the inner index is the position (0 to 6).
	 */
	private Vector<Vector<Spell>> spellBook;
	
	SpellBook() {
		spellBook = new Vector<Vector<Spell>>();
		initialiseSpellBook();
	}

	/**
	 * No bounds check is made; an index outside 0 to 2 or 0 to 6 makes Vector.get throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public Spell lookupSpell(int spellLevel, int spellPositionIgnoringAbsentSpells) {
		return spellBook.get(spellLevel).get(spellPositionIgnoringAbsentSpells);
	}
	
	private void initialiseSpellBook() {
		Vector<Spell> level1Spells = new Vector<Spell>();
		Vector<Spell> level2Spells = new Vector<Spell>();
		Vector<Spell> level3Spells = new Vector<Spell>();

		level1Spells.add(new Spell(Spell.SpellType.AERO));
		level1Spells.add(new Spell(Spell.SpellType.GAIA));
		level1Spells.add(new Spell(Spell.SpellType.FIRESTORM));
		level1Spells.add(new Spell(Spell.SpellType.ICE));
		level1Spells.add(new Spell(Spell.SpellType.CLAW));
		level1Spells.add(new Spell(Spell.SpellType.HEAL));
		level1Spells.add(new Spell(Spell.SpellType.PROTECT));

		level2Spells.add(new Spell(Spell.SpellType.THUNDER));
		level2Spells.add(new Spell(Spell.SpellType.METEOR));
		level2Spells.add(new Spell(Spell.SpellType.LIGHTNING));
		level2Spells.add(new Spell(Spell.SpellType.WAVE));
		level2Spells.add(new Spell(Spell.SpellType.FLAIL));
		level2Spells.add(new Spell(Spell.SpellType.REFLECT));
		level2Spells.add(new Spell(Spell.SpellType.SHELL));

		level3Spells.add(new Spell(Spell.SpellType.TORNADO));
		level3Spells.add(new Spell(Spell.SpellType.GRAVITY));
		level3Spells.add(new Spell(Spell.SpellType.FISSION));
		level3Spells.add(new Spell(Spell.SpellType.TORRENT));
		level3Spells.add(new Spell(Spell.SpellType.SWORD));
		level3Spells.add(new Spell(Spell.SpellType.SILENCE));
		level3Spells.add(new Spell(Spell.SpellType.DISPEL));

		spellBook.add(level1Spells);
		spellBook.add(level2Spells);
		spellBook.add(level3Spells);
	} 
	
	/**
	 * Compares each spell's resource string with the name, ignoring case, so "aero" and "AERO"
	 * find the same spell.
	 */
	public Spell getSpellByName(String spellName) {
		Spell spell = null;
		for (int i = 0;i < 3;i++) {
			for (int j = 0;j < 7;j++) {
				spell = lookupSpell(i,j);
				if (MBApplication.getStr(spell.getSpellNameStringId()).equalsIgnoreCase(spellName)) {
					return spell;
				}
			}
		}
		return spell;
	}

	public Spell getSpellByType(Spell.SpellType spellType) {
		Spell spell = null;
		for (int i = 0;i < 3;i++) {
			for (int j = 0;j < 7;j++) {
				spell = lookupSpell(i,j);
				if (spell.getSpellType() == spellType) {
					return spell;
				}
			}
		}
		return spell;
	}
		
	/**
	 * Pairs AIR with EARTH and FIRE with WATER; a null spell or any other class gives null.
	 */
	public static Spell.SpellClass getDiametricOppositeSpellClass(Spell s) {
		if (s != null) {
			switch(s.getSpellClass()) {
			case AIR:
				return Spell.SpellClass.EARTH;
			case EARTH:
				return Spell.SpellClass.AIR;
			case FIRE:
				return Spell.SpellClass.WATER;
			case WATER:
				return Spell.SpellClass.FIRE;
			default:
				break;
			}
		}
		return null;
	}
	
	/**
	 * Scans only the given level and stops at the first spell whose class matches.
	 */
	public Spell lookupSpellByClass(int level, Spell.SpellClass spellClass) {
		Spell s = null;
		for (int i = 0; i < 7;i++) {
			s = lookupSpell(level,i);
			if (s.getSpellClass() == spellClass) break;
		}
		return s;
	}
}
