/*
 * Lets the player pick an opponent before a battle: a wizard from a gallery for a local game, or a
 * remote player reached over Bluetooth. One GameLobby is rebuilt whenever the choice changes, and
 * for a local game the rebuild is always the same: clear it, set VIRTUAL_OPPONENT, enter the local
 * profile as SINGLE and a wizard profile as VIRTUAL. The Accept Challenges button leads into
 * onActivityResult, which walks the hosting steps in order: enable Bluetooth, register mReceiver,
 * request discoverability, then start the server with msgHandler. msgHandler turns network states
 * and received messages into button, animation and lobby changes, acting as host or as client.
 * Both the Do Battle button and a CommenceGameNetworkMessage start BattleConsoleActivity with the
 * lobby as an extra.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnofen.magicbattlelite.Audio.Sound;
import com.calnofen.magicbattlelite.GameLobby.GameType;
import com.calnofen.magicbattlelite.GameLobby.PlayerType;
import com.calnofen.magicbattlelite.MBApplication.ActivityResult;
import com.calnofen.magicbattlelite.Network.state;

/**
 * Acts as the click listener for the three buttons and as the long-click listener for the root
 * layout; both are attached in onResume.
 */
public class SelectOpponentActivity extends Activity 
	implements OnClickListener, OnLongClickListener
{	
	/**
	 * Tag used for every log line in this class.
	 */
	private static String TAG = "SelectOpponentActivity";
	/**
	 * Never assigned here, so it keeps the default false; guarded logging and the status toasts in
	 * setNetworkStatusText then do nothing.
	 */
	private static boolean DEBUG;
	
	/**
	 * Holds the opponent card currently shown, so that onDestroy can recycle it; each thumbnail
	 * setter replaces the reference.
	 */
	private Bitmap imageViewSelectedOpponentBitmapCache;
	/**
	 * Holds the local player's card for the same recycling in onDestroy.
	 */
	private Bitmap imageViewPlayerAvatarBitmapCache;
	/**
	 * Gallery position of the chosen wizard, used to rebuild the virtual opponent after a
	 * disconnect and to redraw cards on resume; 0 matches the createVirtualPlayer(0) in onCreate.
	 */
	int currentSelectedWizard = 0;
	
	/**
	 * The lobby handed to BattleConsoleActivity; the object is kept for the activity's life and
	 * only its contents are rebuilt.
	 */
	private GameLobby gameLobby = new GameLobby();
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so these
	 * UI updates run there. item.what must be a valid ordinal of Network.state, and item.obj
	 * carries the payload for MESSAGE_READ.
	 */
	private Handler msgHandler = new Handler() 
	{
	    public void handleMessage(Message item) 
	    {
			// An item.what outside state's ordinals throws ArrayIndexOutOfBoundsException here and
			// again at the switch.
			if(DEBUG) Log.d(TAG, "got a message "+state.values()[item.what]);
			
			if(DEBUG) Log.d(TAG, item.getData().getString("message"));
			
			switch(state.values()[item.what])
			{
			case MESSAGE_READ:
				// Dereferences item.obj, so a MESSAGE_READ must carry a non-null object.
				setNetworkStatusText("received message type: "+item.obj.getClass().getName());
				
				if(item.obj instanceof CommandNetworkMessage)
				{
					CommandNetworkMessage msg = (CommandNetworkMessage) item.obj;
					if(msg != null)
					{
						// REQUEST_PROFILE_UPDATE answers the command that BATTLE_CONSOLE_RETURN
						// sends after a battle, replying with this device's lobby id and current
						// profile.
						switch(msg.act)
						{
						case CLOSE:
							Network.closeConnection();
							break;
						case REQUEST_PROFILE_UPDATE:
							int myId = gameLobby.myId;
							PlayerProfile myProfile = PlayerUtils.getProfile(MBApplication.gameState.getCurrentPlayer());
							RemotePlayerRegistrationUpdateNetworkMessage response = new RemotePlayerRegistrationUpdateNetworkMessage(myId, myProfile);
							Network.sendMessageToRemoteDevice(response);
							break;
						}						
					}
				}				
				else if(item.obj instanceof RemotePlayerRegistrationUpdateNetworkMessage)
				{
					// A profile update from another device replaces the entry at the lobby id the
					// sender reports about itself.
					RemotePlayerRegistrationUpdateNetworkMessage msg = (RemotePlayerRegistrationUpdateNetworkMessage) item.obj;
					if(msg != null)
					{
						if(DEBUG) Log.d(TAG, "updating profile for position "+msg.myLobbyId);
						gameLobby.updateProfile(msg.myLobbyId, msg.getPlayerProfile());
					}				
				}
				else if(item.obj instanceof RemotePlayerRegistrationRequestNetworkMessage)
				{
					/*
					 *  A remote device has responded to our server.
					 */
					
					RemotePlayerRegistrationRequestNetworkMessage msg = (RemotePlayerRegistrationRequestNetworkMessage) item.obj;
					
					// Host side: a remote device has asked to join the game this device is
					// serving.
					PlayerProfile remotePlayerProfile;
					remotePlayerProfile = msg.getPlayerProfile();
					
					/*
					 *  This is the first client arriving, set up our game lobby in readiness.
					 */
					if(gameLobby.gameType == GameType.VIRTUAL_OPPONENT)
					{
						gameLobby.clearLobby();

						gameLobby.gameType = GameType.NETWORK_HOST;								

						PlayerProfile localPlayerProfile;
						localPlayerProfile = PlayerUtils.getProfile(MBApplication.gameState.getCurrentPlayer());

						gameLobby.enterLobby(localPlayerProfile, PlayerType.HOST);												
					}
										
					// The id returned by enterLobby is the one the remote player is told to use as
					// its own.
					int remotePlayerNewLobbyId = gameLobby.enterLobby(remotePlayerProfile, PlayerType.REMOTE);
					
					TextView tv = (TextView)findViewById(R.id.textViewOpponentName);
					tv.setText(remotePlayerProfile.name
							+" ("+PlayerUtils.getLevelTextualDescription(remotePlayerProfile.l) + ")"
							+" "+MBApplication.getStr(R.string.textViewNetworkChallenge));

					// Shows the remote player's card in the opponent slot in place of the wizard.
					setOpponentThumbnail(remotePlayerProfile);
					
					/*
					 *  Confirm that the player has been accepted in to our lobby.
					 */
					if(DEBUG) Log.d(TAG, "sending RemotePlayerRegistrationResponseNetworkMessage");
					// The reply carries the id just assigned plus the host's profile, which the
					// client reads as yourId and p.
					PlayerProfile myProfile = PlayerUtils.getProfile(MBApplication.gameState.getCurrentPlayer());
					RemotePlayerRegistrationResponseNetworkMessage response = new RemotePlayerRegistrationResponseNetworkMessage(remotePlayerNewLobbyId, myProfile);
					Network.sendMessageToRemoteDevice(response);
					
					/*
					 *  Notify other devices that someone joined the lobby.
					 */
					if(DEBUG) Log.d(TAG, "sending notifyConnectedPlayersThatPlayerHasJoined: " 
							+ remotePlayerProfile.name + " " + PlayerUtils.getLevelTextualDescription(remotePlayerProfile.l));
					// Tells the connected devices that a player joined, as a name with its level
					// text in brackets.
					notifyConnectedPlayersThatPlayerHasJoined(
							remotePlayerNewLobbyId, 
							remotePlayerProfile.name, 
							PlayerUtils.getLevelTextualDescription(remotePlayerProfile.l));
				}
				else if(item.obj instanceof RemotePlayerRegistrationResponseNetworkMessage)
				{
					/*
					 *  We are the client, we may now go to battle (we will actually go
					 *  shortly after receiving a CommenceGameNetworkMessage).
					 */
					
					RemotePlayerRegistrationResponseNetworkMessage msg = (RemotePlayerRegistrationResponseNetworkMessage) item.obj;

					// Client side: the host accepted us, so adopt the id it assigned and show the
					// host as the opponent.
					if(msg != null)
					{
						/*
						 *  Reassign our id to the one allocated by the host.
						 */
						gameLobby.setMyId(msg.yourId);
						
						// Draws the host's card from the profile fields carried in the reply.
						setRemoteOpponentThumbnail(msg.p.mHP, msg.p.mMP, msg.p.idx, msg.p.name);
						
						TextView tv = (TextView)findViewById(R.id.textViewOpponentName);
						tv.setText(msg.p.name
								+" ("+PlayerUtils.getLevelTextualDescription(msg.p.l) + ")"
								+" "+MBApplication.getStr(R.string.textViewNetworkChallengeResponse));
	
						MBApplication.flashMessage(
								SelectOpponentActivity.this, 
								MBApplication.getStr(R.string.textViewYouHaveJoinedTheGameStandBy), 
								Toast.LENGTH_LONG,
								Color.GREEN);
						
						// Cannot hit the do battle button from this device, host controls this.
						ViewUtils.enableButton(SelectOpponentActivity.this, R.id.buttonDoBattle, false);
					}
				}
				else if(item.obj instanceof PlayerRegistrationNotificationMessage)
				{
					// Shows a toast built from the name in the notification.
					PlayerRegistrationNotificationMessage msg = (PlayerRegistrationNotificationMessage) item.obj;
					
					if(msg != null)
					{						
						MBApplication.flashMessage(
								SelectOpponentActivity.this, 
								msg.getName() + " " + MBApplication.getStr(R.string.textViewYouHaveJoinedTheGameStandBy), 
								Toast.LENGTH_LONG,
								Color.GREEN);
					}
				}
				else if(item.obj instanceof PlayerJoinedNotificationMessage)
				{
					// Shown on devices already in a game when the host reports a newcomer.
					PlayerJoinedNotificationMessage msg = (PlayerJoinedNotificationMessage) item.obj;
					
					if(msg != null)
					{
						MBApplication.flashMessage(
								SelectOpponentActivity.this, 
								msg.getName() + " " + MBApplication.getStr(R.string.textViewPlayerHasJoinedTheGame), 
								Toast.LENGTH_LONG,
								Color.GREEN);						
					}				
				}
				else if(item.obj instanceof CommenceGameNetworkMessage)
				{
					CommenceGameNetworkMessage msg = (CommenceGameNetworkMessage) item.obj;
					
					if(msg != null)
					{
						// Client side: the host's commence message is the only source of the
						// lobby, so the local contents are dropped and rebuilt from it.
						gameLobby.clearLobby();
						gameLobby.setGameType(GameType.NETWORK_CLIENT);
						
						// Guards a null list and a count larger than the array; for example
						// nosOfPlayers 3 with two profiles enters 2, and a null list enters none.
						int playerCount = (msg.ppList == null) ? 0 : Math.min(msg.nosOfPlayers, msg.ppList.length);
						
						for(int i = 0; i < playerCount; i++)
						{
							// Every profile the host sends is entered as REMOTE, in the host's
							// order.
							PlayerProfile profileToAdd = msg.ppList[i];
							
							gameLobby.enterLobby(
									profileToAdd, 
									PlayerType.REMOTE);
						}
						
						// Uses the host's battle order unchanged, not one computed on this device.
						gameLobby.setBattleOrder(msg.battleOrder);
						
						Intent battleConsoleActivityIntent = 
							new Intent(SelectOpponentActivity.this, BattleConsoleActivity.class);				
						battleConsoleActivityIntent.putExtra(
								MBApplication.packageName+"."+MBApplication.getStr(R.string.intentLobbyDetails), 
								gameLobby);
						
						// The request code is an ActivityResult ordinal, which onActivityResult
						// maps back through ActivityResult.values().
						startActivityForResult(battleConsoleActivityIntent, ActivityResult.BATTLE_CONSOLE_RETURN.ordinal());
					}
				}
							
				break;
				
			// Falls back to a local game: the antenna stops, the buttons come back, and the lobby
			// is rebuilt around the last chosen wizard.
			case DISCONNECTED:
				setNetworkStatusText("disconnected");
				MBApplication.stopAnimationOnView(SelectOpponentActivity.this, R.id.imageAcceptAntennaProgress);

				enableButton(R.id.buttonAcceptChallenges, true);
				enableButton(R.id.buttonFindWizards, true);
				enableButton(R.id.buttonDoBattle, true);

				gameLobby.clearLobby();
				gameLobby.setGameType(GameType.VIRTUAL_OPPONENT);
				// the local player and the selected wizard take the lobby again
				gameLobby.enterLobby(PlayerUtils.getProfile(MBApplication.gameState.getCurrentPlayer()), PlayerType.SINGLE);
				gameLobby.enterLobby(PlayerUtils.getProfile(VirtualPlayer.createVirtualPlayer(currentSelectedWizard)), PlayerType.VIRTUAL);

				// Cards are redrawn only when no connection remains, so a remote opponent's card
				// is not replaced by a wizard.
				if(!Network.isConnected())
				{
					/*
					 *  Show the currently selected wizard as the opponent again.
					 */
					setWizardOpponentThumbnail(currentSelectedWizard);
					setPlayerThumbnail(currentSelectedWizard);
				}
				break;
				
			// Hosting and searching are blocked while connected; Do Battle stays as it was.
			case CONNECTED:
				setNetworkStatusText("connected");
				
				// Re-enabled by DISCONNECTED, CLOSED or the end of discovery.
				enableButton(R.id.buttonAcceptChallenges, false);
				enableButton(R.id.buttonFindWizards, false);
				
				MBApplication.playAnimationOnView(
					SelectOpponentActivity.this,
					R.id.imageAcceptAntennaProgress, 
					R.anim.antenna_animation_connected);				
				break;
				
			// In-progress connection steps only report their own state name.
			case STARTING_CLIENT:
			case STARTING_SERVER:
			case SERVER_CALLING_ACCEPT:
			case CLIENT_CALLING_CONNECT:
			case CREATING_IO_STREAMS:	
			case CLIENT_RF_CONNECTING:
			case SERVER_RF_CONNECTING:
				setNetworkStatusText(state.values()[item.what].name());
				break;
				
			// Same reset as DISCONNECTED, but the local side of the connection is closed first
			// because the remote side ended it.
			case CLOSED:
				setNetworkStatusText("remote closed connection");						
				Network.closeConnection();
				enableButton(R.id.buttonAcceptChallenges, true);
				enableButton(R.id.buttonFindWizards, true);
				enableButton(R.id.buttonDoBattle, true);
				
				gameLobby.clearLobby();
				gameLobby.setGameType(GameType.VIRTUAL_OPPONENT);
				gameLobby.enterLobby(PlayerUtils.getProfile(MBApplication.gameState.getCurrentPlayer()), PlayerType.SINGLE);
				gameLobby.enterLobby(PlayerUtils.getProfile(VirtualPlayer.createVirtualPlayer(currentSelectedWizard)), PlayerType.VIRTUAL);
				
				if(!Network.isConnected())
				{
					setWizardOpponentThumbnail(currentSelectedWizard);
					setPlayerThumbnail(currentSelectedWizard);
				}				
				break;
				
			// Failures only report the state name; buttons and lobby stay as they were.
			case CONNECT_EXCEPTION:
			case CLIENT_RF_FAILED:
			case SERVER_RF_FAILED:
			case SOCKET_ERROR:
			case STREAM_IO_ERROR:				
				setNetworkStatusText("could not connect: "+state.values()[item.what].name());
				break;
			}						
	    }
	}; 
	 

	/*
	 *  The BroadcastReceiver that listens for Bluetooth scan mode changes
	 *  and for the end of discovery.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
	    // Tracks the end of the discoverable period and the end of discovery while this device
	    // waits for a challenger.
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        String action = intent.getAction();
	        
	        if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
			{
		    	// If the extra is missing the default ERROR matches no case, and message stays
		    	// empty.
		    	int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
		    	
		    	String message = "";
		    	switch(mode)
		    	{
		    	case BluetoothAdapter.SCAN_MODE_NONE:
		    		message = "mode changed: SCAN_MODE_NONE";
		    		break;
		    	// Per the comment in onActivityResult, this mode arrives when the requested
		    	// discoverable time runs out.
		    	case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
		    		message = "mode changed: SCAN_MODE_CONNECTABLE";
		    		// If nobody connected in that time, the waiting server thread is cancelled and
		    		// the hosting buttons and antenna are reset.
		    		if(!Network.isConnected())
		    		{
		    			if(DEBUG) Log.d(TAG, "not connected after period of discovery, closing connection");
		    			// The server thread is cancelled only when one exists.
		    			if(Network.bluetoothServerThread != null)
		    			{
		    				Network.bluetoothServerThread.cancel();
		    			}
		    			
						enableButton(R.id.buttonFindWizards, true);
						enableButton(R.id.buttonAcceptChallenges, true);		    			
						MBApplication.stopAnimationOnView(SelectOpponentActivity.this, R.id.imageAcceptAntennaProgress);
		    		}
		    		else
		    		{
					    // A connection exists, so the antenna switches to its connected animation.
					    MBApplication.playAnimationOnView(
									SelectOpponentActivity.this,
									R.id.imageAcceptAntennaProgress, 
									R.anim.antenna_animation_connected);		    			
		    		}

		    		break;
		    	case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
		    		message = "mode changed: SCAN_MODE_CONNECTABLE_DISCOVERABLE";
		    		break;
		    	}
		    	
		    	if(DEBUG) Log.d(TAG, "mode change was "+message);
			}
	        
	    	// When discovery is finished without a connection, report the disconnect
	        if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
	        {
	            if(DEBUG) Log.d(TAG, "action discovery finished");
	            if(!Network.isConnected())
	            {
		            // Reports DISCONNECTED through Network to the registered handler, the state
		            // msgHandler resets the lobby on.
		            Network.sendMessageToHandler(state.DISCONNECTED, "did not receive a remote connection");
		            MBApplication.stopAnimationOnView(SelectOpponentActivity.this, R.id.imageAcceptAntennaProgress);
	            }
	        }	        
	    }	    
	};
	

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		if(DEBUG) Log.d(TAG, this.getComponentName().getShortClassName()+" onCreate");

		super.onCreate(savedInstanceState);

		// The rest of onCreate reads MBApplication state, so the activity ends at once when ctx is
		// missing.
		if(MBApplication.ctx == null)
		{
			finish();
			return;
		}
		
		setTheme(R.style.Theme);

		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_opponent);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	              WindowManager.LayoutParams.FLAG_FULLSCREEN);		


		// The gallery shows the seven wizard cards; a clicked position is used directly as the
		// wizard index.
		Gallery g = (Gallery) findViewById(R.id.galleryOpponentSelection);
		GalleryAdapter adapter = new GalleryAdapter(this);
		populateGalleryAdapter(adapter);

		g.setAdapter(adapter);

		g.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) 
			{
				// Picking a wizard is refused while connected, so a network lobby is never
				// replaced by a local one.
				if(!Network.isConnected())
				{
					TextView tv = (TextView)findViewById(R.id.textViewOpponentName);
					tv.setText(getWizardDescription(position));

					setWizardOpponentThumbnail(position);

					// Recorded so that disconnects and resumes can rebuild this same wizard.
					currentSelectedWizard = position;

					gameLobby.clearLobby();
					gameLobby.setGameType(GameType.VIRTUAL_OPPONENT);
					PlayerProfile localPlayerProfile = 
						PlayerUtils.getProfile(MBApplication.gameState.getCurrentPlayer());
					gameLobby.enterLobby(
							localPlayerProfile, 
							PlayerType.SINGLE);
					PlayerProfile virtualPlayerProfile = 
						PlayerUtils.getProfile(VirtualPlayer.createVirtualPlayer(position));
					gameLobby.enterLobby(
							virtualPlayerProfile, 
							PlayerType.VIRTUAL);
				}
				else
				{
					MBApplication.flashMessage(
							SelectOpponentActivity.this, 
							MBApplication.getStr(R.string.textViewSelectedWizardWhenNetworkedWarning), 
							Toast.LENGTH_LONG,
							Color.RED);					
				}
			}
		});
		
		// The handler is registered before the initial lobby is built and again in every onResume.
		registerNetworkMsgHandler();
		
		// Initial local game against wizard 0. The local profile is entered before the wizard, as
		// in every local rebuild in this class.
		gameLobby.clearLobby();
		PlayerProfile localPlayerProfile = 
			PlayerUtils.getProfile(MBApplication.gameState.getCurrentPlayer());
		gameLobby.enterLobby(
				localPlayerProfile, 
				PlayerType.SINGLE);
		gameLobby.setGameType(GameType.VIRTUAL_OPPONENT);
		PlayerProfile virtualPlayerProfile = 
			PlayerUtils.getProfile(VirtualPlayer.createVirtualPlayer(0));
		gameLobby.enterLobby(
				virtualPlayerProfile, 
				PlayerType.VIRTUAL);
		
		// Find Wizards is turned on here; the other buttons keep their layout state until network
		// events change them.
		enableButton(R.id.buttonFindWizards, true);
	}
	
	
	/**
	 * Sends one PlayerJoinedNotificationMessage holding the name and level text; receivers show it
	 * as a toast.
	 */
	protected void notifyConnectedPlayersThatPlayerHasJoined(int lobbyId, String name, String level)
	{
		Network.sendMessageToRemoteDevice(
				new PlayerJoinedNotificationMessage(name+" ("+level+")"));				
	}


	/**
	 * Shows the text as a short yellow toast only when DEBUG is set; otherwise the call does
	 * nothing.
	 */
	protected void setNetworkStatusText(String string)
	{
		if(DEBUG) MBApplication.flashMessage(SelectOpponentActivity.this, string, Toast.LENGTH_SHORT, Color.YELLOW);
	}


	/**
	 * Reads four parallel arrays at the same position. The levels entry is parsed as an index into
	 * levelNames; for example "1" gives levelNames[1], producing "name (level name)" followed by a
	 * newline and the description. A non-numeric levels entry throws NumberFormatException, and a
	 * position past any array's end throws ArrayIndexOutOfBoundsException.
	 */
	protected CharSequence getWizardDescription(int position)
	{
		String names[] = getResources().getStringArray(R.array.wizard_names);
		String levels[] = getResources().getStringArray(R.array.wizard_levels);
		String descriptions[] = getResources().getStringArray(R.array.wizard_descriptions);
		String levelNames[] = getResources().getStringArray(R.array.wizard_level_names);
		return names[position]+" ("+levelNames[Integer.parseInt(levels[position])]+")"+"\n"+descriptions[position];
	}


	/**
	 * Adds cards for wizard indices 0 to 6 in order, so gallery position i shows wizard i.
	 */
	private void populateGalleryAdapter(GalleryAdapter adapter)
	{
		for(int i = 0; i < 7; i++)
		{
			Bitmap card = DrawUtils.getWizardCard(
					i, 
					MBApplication.getScaledProfileWidth(), 
					MBApplication.getScaledProfileHeight()); 
			adapter.addImage(card);
		}
	}


	/**
	 * Inflates the shared options menu; returning true lets it be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{	
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.options_menu, menu);

		return true;
	}

	/**
	 * Handled items return true; any other item returns false and is left to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{			
		switch (item.getItemId()) 
		{
		// Releases and clears the shared pool before the activity finishes.
		case R.id.quit_menu_item:
			MBApplication.pool.release();
			MBApplication.pool = null;
			finish();
			return true;
		case R.id.help_menu_item:
			// Building the HelpDialog is the whole action of this case.
			HelpDialog hd = new HelpDialog(
					this, 
					MBApplication.getStr(R.string.select_opponent_activity_help_text_title), 
					MBApplication.getStr(R.string.select_opponent_activity_help_text), 
					0);
			return true;
		case R.id.video_menu_item:
			// Opens the tutorial address from string resources in whatever app handles
			// ACTION_VIEW.
			Intent visitVideoTutorialWebpage = new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.video_tutorial_address)));
			startActivity(visitVideoTutorialWebpage);
			return true;
		case R.id.website_menu_item:
			Intent visitHelpWebpage = new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.website_address)));
			startActivity(visitHelpWebpage);
			return true;
		}

		return false;
	}

	
	/**
	 * Only logs; no lobby or selection state is saved or restored, in this method or in
	 * onSaveInstanceState.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(DEBUG) Log.d(TAG, this.getComponentName().getShortClassName()+" onRestoreInstanceState");
	}


	@Override
	public void onRestart()
	{
		super.onRestart();
		if(DEBUG) Log.d(TAG, this.getComponentName().getShortClassName()+" onRestart");
	}


	@Override
	public void onResume()
	{
		super.onResume();
		if(DEBUG) Log.d(TAG, this.getComponentName().getShortClassName()+" onResume");

		// Re-registers on every resume as well as in onCreate, so msgHandler is again the target
		// when the activity returns to the front.
		registerNetworkMsgHandler();
		
		// Applies the app font to the whole content view each time the activity resumes.
		MBApplication.initialiseViewFont(findViewById(android.R.id.content));
		
		// While connected, the remote opponent's card stays in place instead of being replaced by
		// a wizard card.
		if(!Network.isConnected())
		{
			setWizardOpponentThumbnail(currentSelectedWizard);
			setPlayerThumbnail(currentSelectedWizard);
		}

		// Listeners are attached here, not in onCreate, so they are set again on every resume.
		findViewById(R.id.buttonDoBattle).setOnClickListener(this);
		findViewById(R.id.buttonAcceptChallenges).setOnClickListener(this);
		findViewById(R.id.buttonFindWizards).setOnClickListener(this);
		findViewById(R.id.select_opponent_relative_layout).setOnLongClickListener(this);
		
		// Restarts the connected antenna animation when returning to an active connection.
		if(Network.isConnected())
		{
		    MBApplication.playAnimationOnView(
					this,
					R.id.imageAcceptAntennaProgress, 
					R.anim.antenna_animation_connected);		    			
		}		
	}


	/**
	 * Draws the current player's card, whatever the selected wizard.
	 */
	private void setPlayerThumbnail(int selectedWizard)
	{
		imageViewPlayerAvatarBitmapCache = DrawUtils.getPlayerCard(
				MBApplication.gameState.getCurrentPlayer(), 
				MBApplication.getScaledProfileWidth(), 
				MBApplication.getScaledProfileHeight());

		ImageView imageViewPlayerAvatar = (ImageView)findViewById(R.id.imageViewPlayerAvatar);									
		imageViewPlayerAvatar.setImageBitmap(imageViewPlayerAvatarBitmapCache);
	}


	/**
	 * Also replaces the opponent text with the wizard's description, matching the image.
	 */
	private void setWizardOpponentThumbnail(int position)
	{
		imageViewSelectedOpponentBitmapCache = DrawUtils.getWizardCard(
				position, 
				MBApplication.getScaledProfileWidth(), 
				MBApplication.getScaledProfileHeight());

		ImageView imageViewSelectedOpponent = (ImageView)findViewById(R.id.imageViewSelectedOpponent);									
		imageViewSelectedOpponent.setImageBitmap(imageViewSelectedOpponentBitmapCache);

		TextView tv = (TextView)findViewById(R.id.textViewOpponentName);
		tv.setText(getWizardDescription(position));							
	}

	
	/**
	 * Draws a card from the separate fields of a host's reply.
	 */
	private void setRemoteOpponentThumbnail(int mHP, int mMP, int idx, String name)
	{
		imageViewSelectedOpponentBitmapCache = DrawUtils.getPlayerCard(
				mHP, 
				mMP, 
				idx, 
				name, 
				MBApplication.getScaledProfileWidth(), 
				MBApplication.getScaledProfileHeight());

		ImageView imageViewSelectedOpponent = (ImageView)findViewById(R.id.imageViewSelectedOpponent);									
		imageViewSelectedOpponent.setImageBitmap(imageViewSelectedOpponentBitmapCache);
	}


	/**
	 * Draws a card from a joining player's profile; the result is the same kind of card as
	 * setRemoteOpponentThumbnail.
	 */
	private void setOpponentThumbnail(PlayerProfile remotePlayerProfile)
	{
		imageViewSelectedOpponentBitmapCache = DrawUtils.getPlayerCard(
				remotePlayerProfile.mHP, 
				remotePlayerProfile.mMP, 
				remotePlayerProfile.idx, 
				remotePlayerProfile.name, 
				MBApplication.getScaledProfileWidth(), 
				MBApplication.getScaledProfileHeight());

		ImageView imageViewSelectedOpponent = (ImageView)findViewById(R.id.imageViewSelectedOpponent);									
		imageViewSelectedOpponent.setImageBitmap(imageViewSelectedOpponentBitmapCache);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);		
		if(DEBUG) Log.d(TAG, this.getComponentName().getShortClassName()+" onSaveInstanceState");
	}


	@Override
	public void onPause()
	{
		// Saves game state before the activity leaves the foreground.
		MBApplication.saveGameState();
		super.onPause();
		if(DEBUG) Log.d(TAG, this.getComponentName().getShortClassName()+" onPause");
	}


	@Override
	public void onStop()
	{
		super.onStop();
		if(DEBUG) Log.d(TAG, this.getComponentName().getShortClassName()+" onStop");
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(DEBUG) Log.d(TAG, this.getComponentName().getShortClassName()+" onDestroy");

		// Removes mReceiver and closes any open connection, so no network callbacks target a
		// destroyed activity.
		Network.unregisterBluetoothDeviceDetection(SelectOpponentActivity.this, mReceiver);

		if(Network.isConnected())
		{
			Network.closeConnection();
		}

		// Recycles the cached cards and clears the fields so a repeat check skips them.
		if(imageViewSelectedOpponentBitmapCache != null)
		{
			imageViewSelectedOpponentBitmapCache.recycle();
			imageViewSelectedOpponentBitmapCache = null;
		}

		if(imageViewPlayerAvatarBitmapCache != null)
		{
			imageViewPlayerAvatarBitmapCache.recycle();
			imageViewPlayerAvatarBitmapCache = null;
		}
		
	}
	
	// Respond to button clicks
	@Override
	public void onClick(View v) 
	{
		// The key tone plays for every click when enabled, before the button is identified.
		if(MBApplication.playKeyTones()) 
		{
			Audio.playKeyTone();
		}
		
		switch(v.getId())
		{	
		case R.id.buttonDoBattle:
			// Local battle: this device takes id 0 and PlayerUtils computes the battle order
			// before the lobby is passed on.
			gameLobby.setMyId(0);
			PlayerUtils.setLobbyBattleOrder(gameLobby);
			Intent battleConsoleActivityIntent = new Intent(SelectOpponentActivity.this, BattleConsoleActivity.class);
			battleConsoleActivityIntent.putExtra(
					MBApplication.packageName+"."+MBApplication.getStr(R.string.intentLobbyDetails), 
					gameLobby);
			startActivityForResult(battleConsoleActivityIntent, ActivityResult.BATTLE_CONSOLE_RETURN.ordinal());
			break;
		case R.id.buttonAcceptChallenges:
			// Marks this device as the network host for the rest of the app.
			MBApplication.networkHost  = true;
			// Both paths end in the START_BT_FOR_SERVER branch. The direct call passes resultCode
			// 1, which is not RESULT_CANCELED (0), so that branch goes on to request
			// discoverability.
			if(!Network.getBlueToothAdapterInstance().isEnabled()) 
			{
				/*
				 *  Bluetooth is not enabled, turn it on.
				 */
				Network.startBluetooth(SelectOpponentActivity.this, ActivityResult.START_BT_FOR_SERVER.ordinal());
			}
			else
			{
				/*
				 *  BT is already enabled, skip to the next activity result handler.
				 */
				onActivityResult(
						ActivityResult.START_BT_FOR_SERVER.ordinal(), 
						1, 
						null);
			}
			// Hosting and searching stay off until a cancel, a failure or a disconnect turns them
			// back on.
			enableButton(R.id.buttonFindWizards, false);
			enableButton(R.id.buttonAcceptChallenges, false);
			break;
		case R.id.buttonFindWizards:
			Intent wizardListActivityIntent = new Intent(SelectOpponentActivity.this, WizardListActivity.class);
			startActivityForResult(wizardListActivityIntent, ActivityResult.WIZARD_LIST_RETURN.ordinal());
			// Turned back on by the WIZARD_LIST_RETURN branch.
			enableButton(R.id.buttonFindWizards, false);
			break;
		}
	}

	/**
	 * Consumes every long press; only a press on the root layout opens the options menu.
	 */
	public boolean onLongClick(View v)
	{
		if(v.getId() == R.id.select_opponent_relative_layout)
		{
			this.openOptionsMenu();
		}
		return true;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(DEBUG) Log.d(TAG, "onActivityResult code: "+requestCode+" result was: "+resultCode);

		// requestCode must be an ActivityResult ordinal; every request started here uses one.
		switch(ActivityResult.values()[requestCode]) 
		{
		case WIZARD_LIST_RETURN:
			// If a connection exists on return, this device acts as a client and asks to join by
			// sending its profile; the host answers with a
			// RemotePlayerRegistrationResponseNetworkMessage.
			if(Network.isConnected())
			{
				RemotePlayerRegistrationRequestNetworkMessage msg = 
					new RemotePlayerRegistrationRequestNetworkMessage(
							PlayerUtils.getProfile(MBApplication.gameState.getCurrentPlayer()));
				Network.sendMessageToRemoteDevice(msg);
				enableButton(R.id.buttonFindWizards, false);
				enableButton(R.id.buttonAcceptChallenges, false);
			}
			else
			{
				enableButton(R.id.buttonFindWizards, true);
				enableButton(R.id.buttonAcceptChallenges, true);
			}
			break;
		case START_BT_FOR_SERVER:
			// A cancelled Bluetooth start restores both buttons, undoing the disable done in
			// onClick.
			if(resultCode == RESULT_CANCELED)
			{
				Log.d(TAG, "enable bluetooth failed or user cancelled");
				enableButton(R.id.buttonFindWizards, true);
				enableButton(R.id.buttonAcceptChallenges, true);
			}
			else
			{
				// The receiver is registered before discoverability is requested, so the later
				// scan-mode change is caught.
				Network.sendMessageToHandler(state.STARTING_SERVER, "waiting for remote connection ...");									
				Network.registerBluetoothDeviceDetection(SelectOpponentActivity.this, mReceiver);
				// discoveryWaitTime is the requested discoverable duration in seconds. Its expiry is
				// what the SCAN_MODE_CONNECTABLE case in mReceiver reacts to.
				Network.makeDiscoverable(
						SelectOpponentActivity.this,
						Network.discoveryWaitTime,
						ActivityResult.MAKE_DISCOVERABLE.ordinal());
			}
			break;
		case MAKE_DISCOVERABLE:
			// A cancelled discoverable request restores the buttons and no server starts.
			if(resultCode == RESULT_CANCELED)
			{
				if(DEBUG) Log.d(TAG, "discovery failed or user cancelled");
				enableButton(R.id.buttonFindWizards, true);
				enableButton(R.id.buttonAcceptChallenges, true);
			}
			else
			{
				if(MBApplication.playSoundEffects()) 
				{
					Audio.playSound(Sound.scan, 0);
				}
				
				// The broadcast animation runs until a connection, a disconnect or the end of
				// discovery replaces or stops it.
				MBApplication.playAnimationOnView(
							this,
							R.id.imageAcceptAntennaProgress, 
							R.anim.antenna_animation_broadcast);
				// From here the server reports its states and messages to msgHandler.
				Network.startServer(msgHandler);
			}
			break;
		// After a battle, one REQUEST_PROFILE_UPDATE command is sent for each guest whose type is
		// not HOST; the replies update the lobby through msgHandler.
		case BATTLE_CONSOLE_RETURN:
			/*
			 *  Ask the remote players for their updated profiles after the battle.
			 */
			for(GameLobby.LobbyGuest guest : gameLobby.getLobbyGuests())
			{
				if(guest.playerType != PlayerType.HOST)
				{
					Network.sendMessageToRemoteDevice(new CommandNetworkMessage(Xact.REQUEST_PROFILE_UPDATE));
				}
			}
			break;
		}				
	}
	
	
	/**
	 * The handler is registered only when the device supports Bluetooth; otherwise network
	 * messages never reach this activity.
	 */
	private void registerNetworkMsgHandler()
	{
		if(Network.deviceSupportsBluetooth())
		{
			Network.setMsgHandler(msgHandler);
		}
	}
	
	/**
	 * Delegates to ViewUtils with this activity as the view owner.
	 */
	public void enableButton(int id, boolean enable)
	{
		ViewUtils.enableButton(SelectOpponentActivity.this, id, enable);
	}

}
