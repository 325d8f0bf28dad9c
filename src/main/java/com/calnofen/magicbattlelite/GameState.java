/*
 * Holds the list of local players and a cursor, currentSelectedPlayer, that selects the player
 * being worked on, plus the current opponent's profile. Removal finds a player by UUID and then
 * pulls the cursor back if it ran past the end, so the cursor stays in range while any player
 * remains. The practice opponent is a new Player given the current player's stats through
 * PlayerUtils. The whole state is Serializable.
 */
package com.calnofen.magicbattlelite;

import android.util.Log;

import java.io.Serializable;
import java.util.UUID;
import java.util.Vector;

public class GameState implements Serializable {
    private static String  TAG                   = "GameState";
    private static boolean DEBUG                 = false;

    private static final long serialVersionUID = 8985186948653516641L;
    public Vector<Player>     playerList         = new Vector<Player>();
    public int                currentSelectedPlayer = 0;     // index of the player that is currently being listed, edited or added to a game
    private PlayerProfile     currentOpponent = null;
    
    public Vector<Player> getPlayerList(){
        return playerList;
    }
    
    public int getNosPlayers(){
        return playerList.size();
    }
    
    
    /**
     * Returns null when the cursor lies beyond the list, for example when there are no players.
     */
    public Player getCurrentPlayer(){
        Player currentPlayer = null;
        if (playerList != null){
            if (playerList.size() > currentSelectedPlayer){
                currentPlayer = playerList.elementAt(currentSelectedPlayer);
            }
        }
        return currentPlayer;
    }
    
    public void addPlayer(Player player) {
        playerList.add(player);
    }
    
    public void removeCurrentPlayer() {
        // Needs a current player: with an empty list getCurrentPlayer returns null and getId
        // throws.
        Player currentPlayer = getCurrentPlayer();
        removePlayer(currentPlayer.getId());
        // Example: with three players and the cursor on index 2, removing that player leaves two,
        // so the cursor drops to 1. Removing index 0 leaves the cursor at 0, now pointing at the
        // former second player.
        if (currentSelectedPlayer == getNosPlayers() && currentSelectedPlayer > 0){
            currentSelectedPlayer--;
        }
        if(DEBUG) Log.d(TAG, "removeCurrentPlayerCalled "+toString());
    }

    public void removePlayer(UUID id) {
        if(DEBUG) Log.d(TAG, "removePlayer called with UUID: "+id.toString());
        int nosPlayers = getNosPlayers();
        if (nosPlayers >= 1){
            for (int i=0; i < nosPlayers; i++){
                if(DEBUG) Log.d(TAG, "comparing: \n"+id.toString()+" with \n"+playerList.get(i).getId().toString());
                if(DEBUG) Log.d(TAG, "answer is: "+playerList.get(i).getId().compareTo(id));
                // Only the first player whose UUID compares equal is removed, and an unknown id
                // changes nothing.
                if (playerList.get(i).getId().compareTo(id) == 0){
                    playerList.remove(i);
                    return;
                }
            }
        }
    }

    public String toString() {
        String retStr = "Game State:\n";
        retStr += "------------\n";
        retStr += "Nos of players: "+playerList.size()+"\n";
        for (int i = 0; i < getNosPlayers(); i++){
            retStr += playerList.get(i).toString() +"\n";
        }
        return retStr;
    }

    /**
     * Create a new player carrying the current player's stats.
     * @return Player
     */
    public Player getPracticeOpponent() {
        Player opponent = new Player();
        // Copies from whatever getCurrentPlayer returns, so a current player must exist.
        PlayerUtils.copyStats(getCurrentPlayer(), opponent);
        return opponent;
    }

    public void setCurrentOpponent(PlayerProfile currentOpponent) {
        this.currentOpponent = currentOpponent;
    }
    
    public PlayerProfile getCurrentOpponent(){
        return currentOpponent;
    }

}
