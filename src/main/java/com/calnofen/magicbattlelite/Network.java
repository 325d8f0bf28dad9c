/*
 * Static Bluetooth helper for the game: it wraps the default adapter for enabling, discovery and
 * pairing checks, starts one client or server thread, and turns incoming bytes into game messages.
 * Incoming data goes from read into the shared buffer, then through getBuffer and deserialize, and
 * each object is posted to the stored Handler as a MESSAGE_READ message. Every status change goes
 * through sendMessageToHandler, which also records currentState for isConnected. A Handler must be
 * set with setMsgHandler before data is read, because sendDataReadToHandler uses it without a null
 * check.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class Network
{
	private static String	TAG									= "Network";
	private static boolean	DEBUG								= false;
	public static final int	discoveryWaitTime					= 30;
	/**
	 * Lets unregisterBluetoothDeviceDetection skip unregisterReceiver when nothing is registered,
	 * so a second unregister does nothing.
	 */
	private static Boolean	receiverIsRegistered				= false;
	/**
	 * The last state given to sendMessageToHandler; isConnected reads only this value.
	 */
	private static state	currentState						= state.DISCONNECTED;
	/**
	 * Set true by startServer and false by startClient and closeConnection;
	 * needToSendNetworkMessage combines it with the connection state.
	 */
	private static boolean	isHosting							= false;
	public static BluetoothClientThread	bluetoothClientThread	= null;
	public static BluetoothServerThread	bluetoothServerThread	= null;
	private static Handler	mMsgHandler							= null;
	/**
	 * Shared receive buffer used by read and getBuffer; serialize and read replace it with a
	 * larger array when needed, and it never shrinks.
	 */
	public static byte[]	buffer								= new byte[8192];
	/**
	 * Filled lazily by getBlueToothAdapterInstance and stays null on devices without Bluetooth.
	 */
	private static BluetoothAdapter	mBluetoothAdapter			= null;
	// the messages sent to the remote device, and the classes and arrays their fields hold
	private static final Set<String>	networkClasses			= new HashSet<String>(Arrays.asList(
			AudioNetworkMessage.class.getName(), CommandNetworkMessage.class.getName(), CommenceGameNetworkMessage.class.getName(),
			FlashNetworkMessage.class.getName(), PlayerIsDeadNetworkMessage.class.getName(), PlayerJoinedNotificationMessage.class.getName(),
			PlayerRegistrationNotificationMessage.class.getName(), PlayerStateNetworkMessage.class.getName(), RemoteGestureNetworkMessage.class.getName(),
			RemotePlayerRegistrationRequestNetworkMessage.class.getName(), RemotePlayerRegistrationResponseNetworkMessage.class.getName(),
			RemotePlayerRegistrationUpdateNetworkMessage.class.getName(), PlayerProfile.class.getName(), Xact.class.getName(),
			Enum.class.getName(), PlayerProfile[].class.getName(), int[].class.getName(), boolean[].class.getName()));

	public static void setMsgHandler(Handler theHandler)
	{
		mMsgHandler = theHandler;
	}

	public static Handler getMsgHandler()
	{
		return mMsgHandler;
	}

	// network states
	enum state
	{
		/**
		 * Each constant's ordinal is sent as Message.what, so reordering these changes the codes a
		 * Handler receives.
		 */
		CAUGHT_EXCEPTION, SOCKET_ERROR, CONNECT_EXCEPTION, STREAM_IO_ERROR, MESSAGE_READ, TIMER_READ, CLIENT_RF_CONNECTING, SERVER_RF_CONNECTING, CLIENT_RF_FAILED, SERVER_RF_FAILED, CLIENT_CALLING_CONNECT, SERVER_CALLING_ACCEPT, CREATING_IO_STREAMS, CONNECTED, DISCONNECTED, STARTING_CLIENT, STARTING_SERVER, CLOSED, STATUS_TEXT_READ;
	}

	public Network()
	{
		// Only primes the static adapter cache; every member is static.
		mBluetoothAdapter = getBlueToothAdapterInstance();
	}

	public static Boolean deviceSupportsBluetooth()
	{
		return (getBlueToothAdapterInstance() != null) ? true : false;
	}

	public static BluetoothAdapter getBlueToothAdapterInstance()
	{
		if (mBluetoothAdapter == null)
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return mBluetoothAdapter;
	}

	public static String getBluetoothName()
	{
		BluetoothAdapter adapter = getBlueToothAdapterInstance();
		// Gives an empty string rather than null when there is no adapter.
		return (adapter != null) ? adapter.getName() : "";
	}

	public static void startBluetooth(Activity activity, int REQUEST_ENABLE_BT)
	{
		if (deviceSupportsBluetooth())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The user's answer comes back through the activity's onActivityResult with
			// REQUEST_ENABLE_BT as the request code.
			activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	public static void stopBluetooth()
	{
		if (deviceSupportsBluetooth())
		{
			BluetoothAdapter adapter = getBlueToothAdapterInstance();
			// Turns the adapter off directly, without asking the user.
			adapter.disable();
		}
	}

	public static void makeDiscoverable(Activity activity, int duration, int REQUEST_ENABLE_DISCOVERABILITY)
	{
		if (DEBUG) Log.d(TAG, "makeDiscoverable for " + duration);
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// Duration is in seconds, as the platform extra expects.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
		activity.startActivityForResult(discoverableIntent, REQUEST_ENABLE_DISCOVERABILITY);
	}

	public static Boolean findBluetoothDevices()
	{
		Boolean result = false;
		if (DEBUG) Log.d(TAG, "findBluetoothDevices");
		BluetoothAdapter adapter = getBlueToothAdapterInstance();
		if (adapter != null)
		{
			if (DEBUG) Log.d(TAG, "about to call startDiscovery");
			// A discovery already running is cancelled first, so the call always starts a fresh
			// scan; the result is false when there is no adapter or startDiscovery refuses.
			if (adapter.isDiscovering())
			{
				adapter.cancelDiscovery();
			}
			result = adapter.startDiscovery();
			if (DEBUG) Log.d(TAG, "result from startDiscovery was " + result);
		}
		else
		{
			if (DEBUG) Log.d(TAG, "could not create bluetooth adapter so cannot start discovery");
		}
		return result;
	}

	public static void registerBluetoothDeviceDetection(Activity activity, BroadcastReceiver receiver)
	{
		if (DEBUG) Log.d(TAG, "registering the bluetooth device detection receiver");
		// The receiver gets discovery-finished, scan-mode-changed and device-found broadcasts and
		// must handle all three.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		activity.registerReceiver(receiver, filter);
		receiverIsRegistered = true;
	}

	public static void unregisterBluetoothDeviceDetection(Activity activity, BroadcastReceiver receiver)
	{
		if (DEBUG) Log.d(TAG, "unregistering the bluetooth device detection receiver");
		if (receiverIsRegistered)
		{
			activity.unregisterReceiver(receiver);
			receiverIsRegistered = false;
		}
	}

	public static void cancelDiscovery()
	{
		if (DEBUG) Log.d(TAG, "cancelling discovery");
		if (deviceSupportsBluetooth())
		{
			BluetoothAdapter adapter = getBlueToothAdapterInstance();
			adapter.cancelDiscovery();
		}
	}

	public static boolean checkIfBonded(String deviceName)
	{
		if (deviceName != null)
		{
			// Reads the cached field directly, so the adapter must already have been fetched; the
			// first bonded device whose name matches exactly wins, and devices with no name are
			// skipped.
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			// If there are paired devices
			if (pairedDevices.size() > 0)
			{
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices)
				{
					if (device.getName() != null && device.getName().contentEquals(deviceName))
					{
						if (DEBUG) Log.d(TAG, "found device " + deviceName + " already bonded");
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void sendMessageToHandler(state requestState, String msg)
	{
		// The state is recorded even when no Handler is set; the text travels in the Bundle under
		// the key "message".
		currentState = requestState;
		Bundle data = new Bundle();
		data.putString("message", msg);
		Message message = new Message();
		message.what = requestState.ordinal();
		message.setData(data);
		Handler handler = getMsgHandler();
		if (handler != null)
		{
			handler.sendMessage(message);
		}
		if (DEBUG) Log.d(TAG, "sending message to handler: " + requestState + " " + msg);
	}

	public static void sendDataReadToHandler(int what, int bytes, int obj, Object data)
	{
		if (DEBUG) Log.d(TAG, "sendDataReadToHandler");
		Handler handler = getMsgHandler();
		// what, bytes and obj become Message.what, arg1 and arg2, and data becomes Message.obj.
		Message message = handler.obtainMessage(what, bytes, obj, data);
		Bundle b = new Bundle();
		b.putString("message", "data exchange");
		message.setData(b);
		message.sendToTarget();
	}

	public static state getState()
	{
		return currentState;
	}

	public static boolean isConnected()
	{
		return (getState() == state.CONNECTED);
	}

	public static boolean isHosting()
	{
		return isHosting;
	}

	// is distinct from current state
	public static boolean needToSendNetworkMessage()
	{
		return (isConnected() && isHosting());
	}

	/**
	 * The four close helpers are synchronized on the Network class and swallow IOException, so
	 * closing an absent or broken resource never throws.
	 */
	public static synchronized void gracefulCloseSocket(BluetoothSocket socket)
	{
		try
		{
			if (socket != null)
			{
				if (DEBUG) Log.d(TAG, "graceful close of non-null BluetoothSocket");
				socket.close();
			}
			else
			{
				if (DEBUG) Log.d(TAG, "graceful close but BluetoothSocket already null");
			}
		}
		catch (IOException e)
		{
			if (DEBUG) Log.d(TAG, "exception trying to close socket: " + e.getMessage());
		}
	}

	public static synchronized void gracefulCloseInputStream(InputStream stream)
	{
		try
		{
			if (stream != null)
			{
				if (DEBUG) Log.d(TAG, "graceful close of non-null InputStream");
				stream.close();
			}
			else
			{
				if (DEBUG) Log.d(TAG, "graceful close but InputStream already null");
			}
		}
		catch (IOException e)
		{
			if (DEBUG) Log.d(TAG, "exception trying to close InputStream: " + e.getMessage());
		}
	}

	public static synchronized void gracefulCloseOutputStream(OutputStream stream)
	{
		try
		{
			if (stream != null)
			{
				if (DEBUG) Log.d(TAG, "graceful close of non-null OutputStream");
				stream.close();
			}
			else
			{
				if (DEBUG) Log.d(TAG, "graceful close but OutputStream already null");
			}
		}
		catch (IOException e)
		{
			if (DEBUG) Log.d(TAG, "exception trying to close OutputStream: " + e.getMessage());
		}
	}

	public static synchronized void gracefulCloseServerSocket(BluetoothServerSocket socket)
	{
		try
		{
			if (socket != null)
			{
				if (DEBUG) Log.d(TAG, "graceful close of non-null BluetoothServerSocket");
				socket.close();
			}
			else
			{
				if (DEBUG) Log.d(TAG, "graceful close but BluetoothServerSocket already null");
			}
		}
		catch (IOException e)
		{
			if (DEBUG) Log.d(TAG, "exception trying to close server socket: " + e.getMessage());
		}
	}

	public static String byteArrayToString(byte[] b, int len)
	{
		String res = "";
		// Each byte becomes one char with the byte's value; for example bytes 72, 105 with len 2
		// give "Hi". len must not exceed b.length.
		for (int i = 0; i < len; i++)
		{
			res += "" + (char) b[i];
		}
		return res;
	}

	public static byte[] StringToByteArray(String str)
	{
		byte[] b = new byte[str.length()];
		for (int i = 0; i < str.length(); i++)
		{
			// Keeps only the low 8 bits of each char, so the round trip with byteArrayToString
			// holds for characters 0 to 127 only.
			b[i] = (byte) str.charAt(i);
		}
		return b;
	}

	public static boolean compareBuffer(byte[] b, int len, String str)
	{
		boolean result = false;
		// Comparison ignores case, so a buffer holding "ready" matches "READY".
		result = byteArrayToString(b, len).equalsIgnoreCase(str);
		if (DEBUG) Log.d(TAG, "compare: [" + byteArrayToString(b, len) + "] with [" + str + "] was " + result);
		return result;
	}

	public static byte[] serialize(Object obj) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each call writes its own stream header, so the bytes form a complete, standalone
		// serialization stream.
		ObjectOutputStream os = new ObjectOutputStream(out);
		os.writeObject(obj);
		byte[] newBytes = out.toByteArray();
		// Grows the shared receive buffer to the size of the largest message produced so far.
		if (newBytes.length > buffer.length)
		{
			if (DEBUG) Log.d(TAG, "expanding object buffer " + buffer.length + " to " + newBytes.length);
			buffer = new byte[newBytes.length];
		}
		return newBytes;
	}

	public static Vector<Object> deserialize(byte[] data)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		Vector<Object> objects = new Vector<Object>();
		// Counts down from the input length; each object read subtracts the length of its own
		// re-serialization, header included, so two objects of 120 and 80 bytes take 200 to 80 to
		// 0.
		int totalBytesRead = data.length;
		while (totalBytesRead > 0)
		{
			Object o;
			try
			{
				// A new ObjectInputStream is made for every object because each sent message
				// begins with its own stream header.
				ObjectInputStream is = new ObjectInputStream(in)
				{
					// only the classes of the game's own messages are read from the remote device
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
					{
						// A class name outside networkClasses raises InvalidClassException, an
						// IOException, which ends the loop below.
						if (!networkClasses.contains(desc.getName()))
						{
							throw new InvalidClassException(desc.getName(), "not a network message class");
						}
						return super.resolveClass(desc);
					}
				};
				o = is.readObject();
				objects.add(o);
				totalBytesRead -= serialize(o).length;
			}
			catch (OptionalDataException e)
			{
				if (DEBUG) Log.d(TAG, "caught OptionalDataException in deserialize: " + e.getMessage());
				sendMessageToHandler(state.CAUGHT_EXCEPTION, "caught OptionalDataException in deserialize: " + e.getMessage());
				break;
			}
			catch (ClassNotFoundException e)
			{
				if (DEBUG) Log.d(TAG, "caught ClassNotFoundException in deserialize: " + e.getMessage());
				sendMessageToHandler(state.CAUGHT_EXCEPTION, "caught ClassNotFoundException in deserialize: " + e.getMessage());
				break;
			}
			catch (IOException e)
			{
				if (DEBUG) Log.d(TAG, "caught IOException in deserialize: " + e.getMessage());
				sendMessageToHandler(state.CAUGHT_EXCEPTION, "caught IOException in deserialize: " + e.getMessage());
				break;
			}
		}
		return objects;
	}

	public static void closeConnection()
	{
		// With a null Handler no DISCONNECTED message is sent.
		closeConnection(null);
	}

	public static void closeConnection(Handler myHandler)
	{
		if (DEBUG) Log.d(TAG, "closeConnection");
		if (bluetoothClientThread != null)
		{
			if (bluetoothClientThread.isAlive())
			{
				bluetoothClientThread.cancel();
			}
		}
		if (bluetoothServerThread != null)
		{
			if (bluetoothServerThread.isAlive())
			{
				bluetoothServerThread.cancel();
			}
		}
		// The argument acts only as a switch; the message goes to the stored Handler, not to
		// myHandler.
		if (myHandler != null)
		{
			sendMessageToHandler(state.DISCONNECTED, "close connection called");
		}
		isHosting = false;
	}
	
	public static byte[] getBuffer(int len)
	{
		byte[] newBuffer = new byte[len];
		// Copies the first len bytes of the shared buffer into a new array of exactly len, so len
		// must not exceed buffer.length.
		System.arraycopy(buffer, 0, newBuffer, 0, len);
		return newBuffer;
	}
	
	public static int read(InputStream stream) throws IOException
	{
		// The first read blocks until data arrives; then whatever available() reports is drained,
		// to gather a message sent in several chunks.
		int totalBytes = stream.read(buffer);
		int avail = stream.available();
		while (avail > 0)
		{
			if (DEBUG) Log.d(TAG, "there were " + avail + " more bytes in the buffer");
			// For example, with an 8192-byte buffer, 8000 bytes already read and 500 more
			// available, the buffer becomes 8500 bytes.
			if (totalBytes + avail > buffer.length)
			{
				// more has arrived than the buffer holds, so it grows, as in serialize
				buffer = Arrays.copyOf(buffer, totalBytes + avail);
			}
			// read may return fewer bytes than requested, so available() is asked again on each
			// pass.
			totalBytes += stream.read(buffer, totalBytes, avail);
			avail = stream.available();
		}
		return totalBytes;
	}

	public static PlayerStateNetworkMessage getStateExchangeMessage()
	{
		return new PlayerStateNetworkMessage();
	}

	public static CommandNetworkMessage getCommandNetworkMessage(Xact xact)
	{
		return new CommandNetworkMessage(xact);
	}

	public static void sendMessageToRemoteDevice(Object msg)
	{
		if (msg != null)
		{
			// If both a client and a server thread are alive, the message is written to both.
			if (bluetoothClientThread != null)
			{
				if (bluetoothClientThread.isAlive())
				{
					bluetoothClientThread.writeObject(msg);
				}
			}
			if (bluetoothServerThread != null)
			{
				if (bluetoothServerThread.isAlive())
				{
					bluetoothServerThread.writeObject(msg);
				}
			}
		}
	}

	public static void startClient(BluetoothDevice device, Handler mHandler)
	{
		isHosting = false;
		// A live client thread is cancelled and the method calls itself once; that call sees null
		// and creates the new thread, while a finished thread is simply replaced.
		if (bluetoothClientThread != null && (bluetoothClientThread == null || bluetoothClientThread.isAlive()))
		{
			bluetoothClientThread.cancel();
			bluetoothClientThread = null;
			startClient(device, mHandler);
		}
		else
		{
			bluetoothClientThread = new BluetoothClientThread(device, mHandler);
			if (bluetoothClientThread != null)
			{
				bluetoothClientThread.start();
				if (DEBUG) Log.d(TAG, "Client THREAD started");
			}
			else
			{
				if (DEBUG) Log.d(TAG, "server thread was null");
			}
		}
	}

	public static void startServer(Handler mHandler)
	{
		// Set before the thread starts, so needToSendNetworkMessage is true as soon as the state
		// becomes CONNECTED.
		isHosting = true;
		if (bluetoothServerThread != null && (bluetoothServerThread == null || bluetoothServerThread.isAlive()))
		{
			bluetoothServerThread.cancel();
			bluetoothServerThread = null;
			startServer(mHandler);
		}
		else
		{
			bluetoothServerThread = new BluetoothServerThread(mHandler);
			if (bluetoothServerThread != null)
			{
				bluetoothServerThread.start();
				if (DEBUG) Log.d(TAG, "Server THREAD started");
			}
			else
			{
				if (DEBUG) Log.d(TAG, "server thread was null");
			}
		}
	}

	public static boolean readFromInputStream(InputStream is)
	{
		// Returns true when the stream should be treated as broken; deserialize failures do not
		// count, because they are reported and whatever was read is still handled.
		boolean streamBroken = true;
		try
		{
			// bytes is the length of the whole read and is later posted with every object.
			int bytes = read(is);
			if (DEBUG) Log.d(TAG, "read " + bytes);
			if (DEBUG) Log.d(TAG, byteArrayToString(buffer, bytes));
			byte[] newBuffer = getBuffer(bytes);
			Vector<Object> myList = deserialize(newBuffer);
			if (DEBUG) Log.d(TAG, "read " + myList.size() + " objects from stream");
			streamBroken = handleReadObjectList(myList, bytes);
		}
		catch (IOException e)
		{
			if (DEBUG) Log.d(TAG, "caught exception on read: " + e.getMessage());
			sendMessageToHandler(state.STREAM_IO_ERROR, "read exception");
			streamBroken = true;
		}
		return streamBroken;
	}

	public static boolean handleReadObjectList(Vector<Object> myList, int bytes) throws IOException
	{
		for (Object o : myList)
		{
			if (o == null)
			{
				// A null object becomes an IOException, which readFromInputStream reports as
				// STREAM_IO_ERROR and treats as a broken stream.
				throw new IOException("deserialised object was null");
			}
			// Every object is posted with MESSAGE_READ as what, the total byte count as arg1 and
			// -1 as arg2.
			sendDataReadToHandler(state.MESSAGE_READ.ordinal(), bytes, -1, o);
		}
		// Returns false only when every object is non-null.
		return false;
	}
}
