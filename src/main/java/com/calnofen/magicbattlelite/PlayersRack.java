/*
 * Keeps one on/off flag for each RackSpell in a boolean array indexed by the enum ordinal, so the
 * array grows with the enum. All flags start false because Java defaults boolean elements to
 * false.
 */
package com.calnofen.magicbattlelite;

public class PlayersRack {
	boolean[] rack = new boolean[RackSpell.values().length];
	
	enum RackSpell {HEAL,PROTECT,SHELL,REFLECT,DISPEL,SILENCE};
	void RackSpell(){
		emptyRack();
	}
	
	public boolean isSpellInRack(RackSpell spell){
		return rack[spell.ordinal()];
	}
	
	public void addSpellToRack(RackSpell spell){
		rack[spell.ordinal()] = true;
	}
	
	public void removeSpellFromRack(RackSpell spell){
		rack[spell.ordinal()] = false;
	}

	public void emptyRack() {
		for (RackSpell sp:RackSpell.values()) {
			this.removeSpellFromRack(sp);
		}		
	}
}
