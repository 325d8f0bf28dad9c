/*
 * Robolectric tests that run the game's Bluetooth opponent screens while the test plays the remote
 * device at the other end of a shadow socket. Each test opens the opponent screen from the main
 * screen. It then either accepts a connection on the server thread's socket as host, or discovers
 * a device and taps it to join as client. send writes serialised messages into the socket's input
 * feeder. drain's daemon thread turns whatever the app writes back into objects in the received
 * queue, which next polls while it advances the main looper. Static Network and application state
 * is reset before each test, and the Bluetooth threads are stopped after it.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Battles over Bluetooth: the test plays the other device at the far end of the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBattleTest {

	/**
	 * Messages the far device has read from the app: drain's reader thread adds them and next
	 * takes them out. JUnit makes a new test object per test, so no message carries over between
	 * tests.
	 */
	private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	@Before
	public void freshApplication() {
		// Must come before the adapter lookup below, so that lookup works on this test's new
		// Application.
		FreshStatics.reset();
		// Network keeps the adapter and the receiver flag statically
		ReflectionHelpers.setStaticField(Network.class, "mBluetoothAdapter", null);
		ReflectionHelpers.setStaticField(Network.class, "receiverIsRegistered", false);
		// Granted up front so the screens run without permission prompts;
		// wizardListAsksForLocationOnce denies location again for its own case.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
		// The static adapter was just cleared, so this fetches the adapter of the new Application
		// and enables it.
		shadowOf(Network.getBlueToothAdapterInstance()).setEnabled(true);
	}

	@After
	public void closeConnection() throws Exception {
		// The connection is closed before the threads are interrupted, so reads blocked on the
		// socket end as well.
		Network.closeConnection();
		for (Thread t : new Thread[] { Network.bluetoothClientThread, Network.bluetoothServerThread }) {
			if (t != null) {
				t.interrupt(); // the blocked read ends, as on a device whose socket closes
				// Waits at most 5 s; a thread still alive fails the test rather than running on
				// into the next one.
				t.join(5000);
				assertFalse(t.isAlive());
			}
		}
		// Cleared so the next test's wait for a non-null server thread cannot be met by a thread
		// left over from this test.
		Network.bluetoothClientThread = null;
		Network.bluetoothServerThread = null;
	}

	@Test
	public void hostsAGame() throws Exception {
		SelectOpponentActivity select = openSelectOpponent().get();
		BluetoothSocket link = acceptClient(select);

		// a client registers
		send(link, new RemotePlayerRegistrationRequestNetworkMessage(profile("Morgana")));
		// next drops any other message types that arrive first; the first client gets id 1, and
		// the host's own entry is index 0 in the commence message below.
		RemotePlayerRegistrationResponseNetworkMessage answer = next(RemotePlayerRegistrationResponseNetworkMessage.class, m -> true);
		assertEquals(1, answer.yourId);
		assertTrue(((TextView) select.findViewById(R.id.textViewOpponentName)).getText().toString().startsWith("Morgana"));

		select.findViewById(R.id.buttonDoBattle).performClick();
		Intent battle = shadowOf(select).getNextStartedActivity();
		GameLobby lobby = (GameLobby) battle.getSerializableExtra(MBApplication.packageName + "."
				+ MBApplication.getStr(R.string.intentLobbyDetails));
		assertEquals(GameLobby.GameType.NETWORK_HOST, lobby.getGameType());

		// the battle starts on both devices; the client's spell hits the host
		Robolectric.buildActivity(BattleConsoleActivity.class, battle).setup();
		// Two players, the host and this one client.
		CommenceGameNetworkMessage commence = next(CommenceGameNetworkMessage.class, m -> true);
		assertEquals(2, commence.nosOfPlayers);
		// Index 0 of ppList is the host, so this is the HP the client's spell must lower.
		int hostHP = commence.ppList[0].mHP;
		send(link, new RemoteGestureNetworkMessage(1, 0, MBApplication.getStr(R.string.spellNameAero),
				MBApplication.getStr(R.string.spellPerformancePerfect)));
		// Status messages for other players, or for the host before the hit lands, are skipped
		// until player 0's HP is below its starting value.
		next(PlayerStateNetworkMessage.class, m -> m.playerStats[PlayerStateNetworkMessage.stats.playerId.ordinal()] == 0
				&& m.playerStats[PlayerStateNetworkMessage.stats.currentHP.ordinal()] < hostHP);

		// back from the battle, the host asks the client for its new profile
		shadowOf(select).receiveResult(battle, Activity.RESULT_CANCELED, null);
		// A cancelled result stands for the return from the battle screen.
		next(CommandNetworkMessage.class, m -> m.act == Xact.REQUEST_PROFILE_UPDATE);
	}

	@Test
	public void hostWhoseLinkBreaksPlaysTheWizardAgain() throws Exception {
		SelectOpponentActivity select = openSelectOpponent().get();
		BluetoothSocket link = acceptClient(select);
		// the client stops reading, so the host's answer to its registration cannot be written
		shadowOf(link).getOutputStreamSink().close();
		send(link, new RemotePlayerRegistrationRequestNetworkMessage(profile("Morgana")));
		// Find Wizards is disabled while connected (acceptClient asserts it), so its enabling
		// again shows the host has dropped the failed link.
		waitFor(() -> select.findViewById(R.id.buttonFindWizards).isEnabled());
		assertFalse(Network.isConnected());

		// With no client left, Do Battle falls back to a virtual opponent as guest 1.
		select.findViewById(R.id.buttonDoBattle).performClick();
		GameLobby lobby = (GameLobby) shadowOf(select).getNextStartedActivity().getSerializableExtra(MBApplication.packageName + "."
				+ MBApplication.getStr(R.string.intentLobbyDetails));
		assertEquals(GameLobby.GameType.VIRTUAL_OPPONENT, lobby.getGameType());
		assertEquals(2, lobby.getLobbyGuests().size());
		assertEquals(GameLobby.PlayerType.VIRTUAL, lobby.getLobbyGuests().get(1).playerType);
	}

	@Test
	public void readsMoreThanTheBufferHoldsAtOnce() throws Exception {
		SelectOpponentActivity select = openSelectOpponent().get();
		// what has arrived at the socket when the reader wakes: many states, then a registration
		ByteArrayOutputStream arrived = new ByteArrayOutputStream();
		// Writes state messages until their bytes exceed Network.buffer's length. The registration
		// therefore starts only after the first buffer-full has been read.
		while (arrived.size() <= Network.buffer.length) {
			arrived.write(Network.serialize(new PlayerStateNetworkMessage()));
		}
		arrived.write(Network.serialize(new RemotePlayerRegistrationRequestNetworkMessage(profile("Morgana"))));
		// The stream ends after the registration, and for that the call is expected to return
		// false.
		assertFalse(Network.readFromInputStream(new ByteArrayInputStream(arrived.toByteArray())));
		// Runs the main-thread work the read posted, so the opponent name is shown.
		ShadowLooper.idleMainLooper();
		assertTrue(((TextView) select.findViewById(R.id.textViewOpponentName)).getText().toString().startsWith("Morgana"));
	}

	@Test
	public void joinsAGame() throws Exception {
		ActivityController<SelectOpponentActivity> selectController = openSelectOpponent();
		SelectOpponentActivity select = selectController.get();
		// findHost pauses and stops the opponent screen, as happens when the device list covers
		// it.
		WizardListActivity list = findHost(selectController);
		RelativeLayout names = list.findViewById(R.id.bluetoothNameList);
		// One button is expected per discovered device.
		assertEquals(1, names.getChildCount());
		Button stamp = (Button) names.getChildAt(0);
		assertEquals("Merlin's phone", stamp.getText().toString());

		stamp.performClick();
		waitFor(() -> list.isFinishing());
		// Takes the client thread's own socket, so the test can act as the host on the other end.
		BluetoothSocket link = ReflectionHelpers.getField(Network.bluetoothClientThread, "mSocket");
		// Starts reading before the app writes, so its writes do not block.
		drain(link);

		// back on the opponent screen the registration goes to the host
		shadowOf(select).receiveResult(list.getIntent(), Activity.RESULT_CANCELED, null);
		// Bringing the opponent screen back to the front sends the registration, carrying the
		// current player's profile.
		selectController.restart().start().resume();
		assertEquals("Apprentice", next(RemotePlayerRegistrationRequestNetworkMessage.class, m -> true).getPlayerProfile().name);

		PlayerProfile merlin = profile("Merlin");
		send(link, new RemotePlayerRegistrationResponseNetworkMessage(1, merlin));
		waitFor(() -> ((TextView) select.findViewById(R.id.textViewOpponentName)).getText().toString().startsWith("Merlin"));
		// On the client, Do Battle stays disabled, because the host starts the battle.
		assertFalse(select.findViewById(R.id.buttonDoBattle).isEnabled());

		// Built by hand as the host would send it: the host at index 0 and this device at index 1,
		// which matches the id 1 given in the response above.
		CommenceGameNetworkMessage commence = new CommenceGameNetworkMessage();
		commence.nosOfPlayers = 2;
		commence.ppList[0] = merlin;
		commence.ppList[1] = PlayerUtils.getProfile(MBApplication.gameState.getCurrentPlayer());
		commence.battleOrder[0] = 1;
		send(link, commence);
		// The battle screen is started from main-thread message handling, so the test waits until
		// a start is recorded.
		waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
		Intent battle = shadowOf(select).getNextStartedActivity();
		assertEquals(BattleConsoleActivity.class.getName(), battle.getComponent().getClassName());
		GameLobby lobby = (GameLobby) battle.getSerializableExtra(MBApplication.packageName + "."
				+ MBApplication.getStr(R.string.intentLobbyDetails));
		assertEquals(GameLobby.GameType.NETWORK_CLIENT, lobby.getGameType());
		assertEquals(1, lobby.getMyId());
		BattleConsoleActivity console = Robolectric.buildActivity(BattleConsoleActivity.class, battle).setup().get();
		send(link, new CommandNetworkMessage(Xact.YOU_WON));
		waitFor(() -> console.isFinishing());
		// FreshStatics begins each test with a new GameState, so one YOU_WON takes wins from 0 to
		// 1.
		assertEquals(1, MBApplication.gameState.getCurrentPlayer().getWins());
	}

	@Test
	public void hostTappedTwiceStartsOneClient() throws Exception {
		WizardListActivity list = findHost(openSelectOpponent());
		View stamp = ((RelativeLayout) list.findViewById(R.id.bluetoothNameList)).getChildAt(0);
		stamp.performClick();
		// Waits until the first client thread has connected.
		waitFor(() -> Network.isConnected());
		// a second tap while the first client thread is alive
		Thread first = Network.bluetoothClientThread;
		stamp.performClick();
		// The second tap replaces the static thread reference. The first thread is therefore
		// stopped here, because closeConnection only reaches the current one.
		assertNotSame(first, Network.bluetoothClientThread);
		first.interrupt();
		first.join(5000);
	}

	@Test
	public void clientLetsGoOfALinkItCannotWriteTo() throws Exception {
		ActivityController<SelectOpponentActivity> selectController = openSelectOpponent();
		WizardListActivity list = findHost(selectController);
		((RelativeLayout) list.findViewById(R.id.bluetoothNameList)).getChildAt(0).performClick();
		waitFor(() -> list.isFinishing());
		// the host stops reading, so the registration sent from the opponent screen cannot be written
		shadowOf((BluetoothSocket) ReflectionHelpers.getField(Network.bluetoothClientThread, "mSocket")).getOutputStreamSink().close();
		// Returning to the opponent screen sends the registration, and with the sink closed its
		// write fails.
		shadowOf(selectController.get()).receiveResult(list.getIntent(), Activity.RESULT_CANCELED, null);
		selectController.restart().start().resume();
		assertFalse(Network.isConnected());
	}

	@Test
	public void wizardListAsksForLocationOnce() {
		// With location denied, the device list has to ask for it.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SelectOpponentActivity select = openSelectOpponent().get();
		select.findViewById(R.id.buttonFindWizards).performClick();
		ActivityController<WizardListActivity> list = Robolectric.buildActivity(WizardListActivity.class,
				shadowOf(select).getNextStartedActivity()).setup();
		PermissionsRequest asked = shadowOf(list.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		// the user denies; the prompt closes and the list resumes
		list.pause().resume();
		assertSame(asked, shadowOf(list.get()).getLastRequestedPermission());
	}

	/**
	 * Opens the opponent screen through the main screen's button, as a user would. It returns the
	 * controller so tests can drive its lifecycle.
	 */
	private ActivityController<SelectOpponentActivity> openSelectOpponent() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonSelectOpponent).performClick();
		return Robolectric.buildActivity(SelectOpponentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Find Wizards opens the list of devices, and discovery finds the host. */
	private WizardListActivity findHost(ActivityController<SelectOpponentActivity> selectController) {
		SelectOpponentActivity select = selectController.get();
		select.findViewById(R.id.buttonFindWizards).performClick();
		IntentForResult find = shadowOf(select).getNextStartedActivityForResult();
		assertEquals(MBApplication.ActivityResult.WIZARD_LIST_RETURN.ordinal(), find.requestCode);
		// startActivityForResult is also recorded as a plain start, so this one is removed. Later
		// getNextStartedActivity calls then see only later starts.
		shadowOf(select).getNextStartedActivity();
		selectController.pause().stop();
		WizardListActivity list = Robolectric.buildActivity(WizardListActivity.class, find.intent).setup().get();
		// Setting up the list starts discovery.
		assertTrue(Network.getBlueToothAdapterInstance().isDiscovering());

		BluetoothDevice host = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(host).setName("Merlin's phone");
		// Broadcasting ACTION_FOUND and idling the main looper lets the list's receiver add a
		// button for this device.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, host));
		ShadowLooper.idleMainLooper();
		return list;
	}

	/** The host accepts challenges and a client connects. */
	private BluetoothSocket acceptClient(SelectOpponentActivity select) throws Exception {
		select.findViewById(R.id.buttonAcceptChallenges).performClick();
		IntentForResult discoverable = shadowOf(select).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
		assertEquals(MBApplication.ActivityResult.MAKE_DISCOVERABLE.ordinal(), discoverable.requestCode);
		// For ACTION_REQUEST_DISCOVERABLE the result code is the discoverable duration in seconds,
		// here 30; the host then starts its server thread.
		shadowOf(select).receiveResult(discoverable.intent, 30, null);
		// deviceConnected needs the server socket, which the server thread creates after it
		// starts, so both must exist.
		waitFor(() -> Network.bluetoothServerThread != null
				&& ReflectionHelpers.getField(Network.bluetoothServerThread, "mServerSocket") != null);
		BluetoothServerSocket server = ReflectionHelpers.getField(Network.bluetoothServerThread, "mServerSocket");
		// deviceConnected hands the app's accept a socket and returns it; the test keeps it as the
		// client's end.
		BluetoothSocket link = shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
		drain(link);
		waitFor(() -> Network.isConnected());
		// Find Wizards is disabled once connected, and the broken-link test relies on that.
		assertFalse(select.findViewById(R.id.buttonFindWizards).isEnabled());
		return link;
	}

	private static PlayerProfile profile(String name) {
		PlayerProfile p = new PlayerProfile();
		p.name = name;
		p.l = 1;
		p.mHP = 100;
		p.mMP = 100;
		return p;
	}

	/** The other device writes one serialised message, as Network.serialize makes it. */
	private static void send(BluetoothSocket link, Object message) throws Exception {
		// The feeder is what the app reads from the socket's input stream.
		OutputStream out = shadowOf(link).getInputStreamFeeder();
		// Each message gets a new ObjectOutputStream, so each carries its own stream header.
		ObjectOutputStream os = new ObjectOutputStream(out);
		os.writeObject(message);
		os.flush();
	}

	/** The other device reads all that is written to it (the pipe holds only 1 KB). */
	private void drain(BluetoothSocket link) {
		// Opens a new ObjectInputStream for each object, to match the app writing one stream
		// header per message. The loop stops on the exception thrown when the sink closes.
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					received.add(new ObjectInputStream(shadowOf(link).getOutputStreamSink()).readObject());
				}
			} catch (Exception closed) {
				// the link is closed
			}
		});
		// A daemon, so a reader still blocked on the pipe does not keep the test JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	/** The next message of the given type that the other device receives. */
	private <T> T next(Class<T> type, Predicate<T> wanted) throws Exception {
		// Allows 10 s. Each round runs 100 ms of main-looper time, so posted and delayed work
		// proceeds, then polls for 10 ms. Messages that do not match are dropped.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Object o = received.poll(10, TimeUnit.MILLISECONDS);
			if (type.isInstance(o) && wanted.test(type.cast(o))) {
				return type.cast(o);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " received");
	}

	/**
	 * Allows 5 s. Each round sleeps 10 ms and then idles the main looper, so work posted by the
	 * Bluetooth threads runs before the condition is checked again.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}
}
