/*
 * Keeps the roster of a game session, where each guest pairs a player profile with the way that
 * player takes part. A guest's id is its index in the guest list. Leaving and returning only flip
 * a present flag, so ids stay stable until clearLobby empties the list. The lobby also holds the
 * local player's id, the game type and a battle order. It is Serializable, which requires the
 * stored PlayerProfile objects to be serializable too.
 */
package com.calnofen.magicbattlelite;

import android.util.Log;

import java.io.Serializable;
import java.util.Vector;

public class GameLobby implements Serializable {
    private static boolean DEBUG = false;
    private static String TAG    = "GameLobby";

    private static final long serialVersionUID = -3907174703704788712L;
    enum GameType {VIRTUAL_OPPONENT,NETWORK_HOST,NETWORK_CLIENT};
    enum PlayerType {REMOTE,VIRTUAL,HOST,SINGLE};
    GameType gameType;
    /**
     * Stays -1 until setMyId assigns the local player's id.
     */
    int myId = -1;
    /**
     * Sized once from MBApplication.maxNetworkPlayer when the lobby is created.
     */
    int battleOrder[] = new int[MBApplication.maxNetworkPlayer];

    class LobbyGuest implements Serializable{
        private static final long serialVersionUID = 8113304423829153579L;
        public PlayerProfile playerProfile;
        public PlayerType playerType;
        boolean present;

        LobbyGuest(PlayerProfile playerProfile, PlayerType playerType) {
            this.playerProfile = playerProfile;
            this.playerType = playerType;
            present = true;
        }
    }
    private Vector<LobbyGuest> lobbyGuests= new Vector<LobbyGuest>();

    // add the player to the lobby and return its id
    public int enterLobby(PlayerProfile playerProfile, PlayerType playerType) {
        // The new guest's id is the list size before adding, so the third guest to enter gets id
        // 2.
        int currentId = lobbyGuests.size();
        lobbyGuests.add(new LobbyGuest(playerProfile,playerType));
        return currentId;
    }

    public Vector<LobbyGuest> getLobbyGuests(){
        return lobbyGuests;
    }

    public void clearLobby() {
        lobbyGuests.clear();
    }

    public void leaveLobby(int id) {
        // Only the upper bound is checked, so a negative id reaches get and throws
        // ArrayIndexOutOfBoundsException.
        if (id < lobbyGuests.size()){
            lobbyGuests.get(id).present = false;
        }
    }

    public void returnToLobby(int id) {
        if (id < lobbyGuests.size()){
            lobbyGuests.get(id).present = true;
        }
    }

    public void setMyId(int id){
        myId = id;
    }

    public int getMyId(){
        return myId;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }
    
    public GameType getGameType(){
        return gameType;
    }

    public void setBattleOrder(int[] order) {
        // order must be no longer than battleOrder, and entries past order.length keep their
        // earlier values.
        for (int i=0; i<order.length; i++){
            battleOrder[i] = order[i];
        }
    }

    public void updateProfile(int id, PlayerProfile profile) {
        if (id <  lobbyGuests.size()){
            LobbyGuest toUpdate = lobbyGuests.get(id);
            // The guest is replaced rather than edited, keeping its player type. Its present flag
            // is copied back on the next line because the constructor resets it to true.
            lobbyGuests.set(id, new LobbyGuest(profile, toUpdate.playerType));
            lobbyGuests.get(id).present = toUpdate.present;
        } else {
            if (DEBUG){
                Log.d(TAG,"updateProfile called with id not in lobby?");
            }
        }
    }

}
