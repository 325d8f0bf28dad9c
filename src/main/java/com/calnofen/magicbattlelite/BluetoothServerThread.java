package com.calnofen.magicbattlelite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Implements a Bluetooth server side thread that listens for and accepts a
 * connection from a remote device, then reads from the connection until it
 * is terminated.
 * 
 */

public class BluetoothServerThread extends Thread 
{
	private static String TAG = "BluetoothServerThread";
	private static boolean DEBUG = false; 

	private BluetoothServerSocket  mServerSocket   = null;
	private BluetoothSocket        mSocket         = null;
	private InputStream            mInStream       = null;
	private OutputStream           mOutStream      = null;
	private boolean				   terminated 	   = false;

	public BluetoothServerThread(Handler handler)
	{
		Network.setMsgHandler(handler);
	}


	/**
	 * Same staged setup as the client: any step returning true skips the rest. The socket and its
	 * streams are closed and DISCONNECTED is sent whenever run ends.
	 */
	public void run() 
	{
		terminated = createRFcommsSocket() ;

		if(!terminated)
			terminated = connectToSocket();

		if(!terminated)
			terminated = createIOStreams();

		while(!terminated)
		{
			terminated = Network.readFromInputStream(mInStream);
		}

		Network.gracefulCloseInputStream(mInStream);
		Network.gracefulCloseOutputStream(mOutStream);
		Network.gracefulCloseSocket(mSocket);

		Network.sendMessageToHandler(Network.state.DISCONNECTED, "thread terminated");
	}

	private boolean createRFcommsSocket()
	{
		Network.sendMessageToHandler(Network.state.SERVER_RF_CONNECTING, "creating radio comms connection (listen)");
		boolean error = false;
		try 
		{

			if(DEBUG)Log.d(TAG,"about to listen");

			BluetoothAdapter ba = Network.getBlueToothAdapterInstance();

			// The service name and UUID must match the client's UUID for it to find this listener.
			mServerSocket = ba.listenUsingRfcommWithServiceRecord(MBApplication.networkName, UUID.fromString(MBApplication.networkUUID));

		} 
		catch (IOException e) 
		{
			if(DEBUG)Log.d(TAG,"caught an exception on RF listen");
			error = true;
		}

		// This also covers the IOException path, where mServerSocket is left null.
		if (mServerSocket == null) 
		{
			Network.sendMessageToHandler(Network.state.SOCKET_ERROR, "socket was not created properly");
			Log.d(TAG, "mServerSocker was null");
			error = true;
		}

		return error;

	}

	private boolean connectToSocket()
	{
		// error starts true, and only a non-null accepted socket clears it.
		boolean error = true;

		try 
		{

			if(DEBUG)Log.d(TAG,"about to call accept");

			Network.sendMessageToHandler(Network.state.SERVER_CALLING_ACCEPT, "calling accept on RF socket for 30 seconds");
			mSocket = mServerSocket.accept();

			if(DEBUG)Log.d(TAG,"returned from accept");

			if (mSocket == null) 
			{
				Log.d(TAG, "mSocket was null");
				Network.sendMessageToHandler(Network.state.SOCKET_ERROR, "socket was not created properly");
			}
			else
			{
				error = false;
			}

		} 
		catch (IOException e) 
		{
			if(DEBUG)Log.d(TAG,"caught exception on accept: " + e.getMessage());
		}

		// The listener is closed after a single accept, success or not, so each thread serves at
		// most one client.
		Network.gracefulCloseServerSocket(mServerSocket);

		return error;
	}


	private boolean createIOStreams()
	{
		Network.sendMessageToHandler(Network.state.CREATING_IO_STREAMS, "creating input/output streams");
		boolean error = false;

		try 
		{
			InputStream tmpIn  = mSocket.getInputStream();
			OutputStream tmpOut= mSocket.getOutputStream();

			mInStream = tmpIn;
			mOutStream = tmpOut;

		} 
		catch (IOException e) 
		{
			error = true;
		}

		if (error == false) 
		{
			Network.sendMessageToHandler(Network.state.CONNECTED, "input/output streams created");
		}
		else
		{
			Network.sendMessageToHandler(Network.state.STREAM_IO_ERROR, "could not create input/output streams");
		}

		return error;
	}


	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// output objects
	//
	// 

	public int write(byte[] buffer) 
	{
		// Returns the buffer length on success and 0 on failure, after which the connection is
		// cancelled.
		int length = buffer.length;
		try 
		{
			if(DEBUG)Log.d( TAG, "writing: " + Network.byteArrayToString(buffer, buffer.length));
			mOutStream.write(buffer);
		} 
		catch (IOException e) 
		{
			length = 0;
			if(DEBUG)Log.d( TAG, "caught exception on write: " + e.getMessage());
			cancel();
		}

		return length;
	}

	public void writeObject(Object networkMessage) 
	{
		try 
		{
			byte[] sBuf = Network.serialize(networkMessage);
			if(DEBUG)Log.d( TAG, "serialised object length to write was: " + sBuf.length);
			mOutStream.write(sBuf);
		} 
		catch (IOException e) 
		{
			if(DEBUG)Log.d( TAG, "caught exception on writeObject: " + e.getMessage());
			// cancel has set terminated before writing CLOSE, so its failed write ends here
			if(!terminated)
				cancel();
		}

	}



	/**
	 * Sends CLOSE before closing anything. terminated is set first, so a failed CLOSE write does not
	 * cancel again. The server socket is closed as well, in case cancel runs while accept is still
	 * pending.
	 */
	public void cancel() 
	{
		terminated = true;
		if(Network.isConnected())
		{
			if(DEBUG)Log.d( TAG, "telling remote side to close");
			Object msgObj = Network.getCommandNetworkMessage(Xact.CLOSE);
			writeObject(msgObj);
		}

		Network.sendMessageToHandler(Network.state.DISCONNECTED, "cancel called");

		Network.gracefulCloseServerSocket(mServerSocket);
		Network.gracefulCloseInputStream(mInStream);
		Network.gracefulCloseOutputStream(mOutStream);
		Network.gracefulCloseSocket(mSocket);
	}


}
