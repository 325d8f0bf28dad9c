package com.calnofen.magicbattlelite;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Implements a Bluetooth client side thread that will connect with a remote device
 * should a valid BluetoothDevice be passed to the thread, and the client have selected
 * a device that is listening.
 * 
 */

public class BluetoothClientThread extends Thread 
{
	private static String TAG = "BluetoothClientThread";
	private static boolean DEBUG = false; 

	private BluetoothDevice        mDevice         = null;
	private BluetoothSocket        mSocket         = null;
	private InputStream            mInStream       = null;
	private OutputStream           mOutStream      = null;
	private boolean				   terminated 	   = false;

	public BluetoothClientThread(BluetoothDevice device, Handler handler) 
	{
		Network.setMsgHandler(handler);
		mDevice = device;
	}

	/**
	 * Each step returns true on failure, which skips the remaining steps. Reading continues until
	 * readFromInputStream or cancel sets terminated. The socket and its streams are closed and
	 * DISCONNECTED is sent whenever run ends, including after failed setup.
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
		Network.sendMessageToHandler(Network.state.CLIENT_RF_CONNECTING, "creating radio comms connection (create)");
		boolean error = false;
		try 
		{

			if(DEBUG)Log.d(TAG,"about to call createRfcommSocketToServiceRecord");

			// This UUID must equal the one BluetoothServerThread listens on, or the connection
			// cannot be made.
			mSocket = mDevice.createRfcommSocketToServiceRecord(UUID.fromString(MBApplication.networkUUID));
			
			if(DEBUG && mSocket  != null)
				Log.d(TAG, "mSocket was: " + mSocket.toString());

			if (mSocket == null) 
			{
				Log.d(TAG, "mSocket was null");
				Network.sendMessageToHandler(Network.state.SOCKET_ERROR, "socket was not created properly");
				error = true;
			}

		} 
		catch (IOException e) 
		{
			Network.sendMessageToHandler(Network.state.CLIENT_RF_FAILED, "could not create radio comms connection");
			error = true;
		}

		return error;

	}

	private boolean connectToSocket()
	{
		boolean error = false;

		try 
		{
			// Discovery is cancelled first because an active discovery slows connect and can make
			// it fail.
			Network.cancelDiscovery();

			Network.sendMessageToHandler(Network.state.CLIENT_CALLING_CONNECT, "calling connect on RF socket");

			if(DEBUG)Log.d(TAG,"about to call connect");

			// Blocks until the link is made or an IOException is thrown.
			mSocket.connect();

			if(DEBUG)Log.d(TAG,"returned from connect " + mSocket.getRemoteDevice().getAddress());
		} 
		catch (IOException e) 
		{
			Network.sendMessageToHandler(Network.state.CONNECT_EXCEPTION, "call to connect threw exception: " + e.getMessage());
			error = true;
		}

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

			// The fields are set only after both streams are obtained, so a failure leaves both
			// null.
			mInStream = tmpIn;
			mOutStream = tmpOut;

		} 
		catch (IOException e) 
		{
			error = true;
		}

		if (error == false) 
		{
			Network.sendMessageToHandler(Network.state.CONNECTED, "input/ouput streams created");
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

			mOutStream.write(sBuf, 0, sBuf.length);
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
	 * CLOSE is written while the streams are still open. terminated is set first, so the read loop
	 * stops instead of continuing after the close, and a failed CLOSE write does not cancel again.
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
		Network.gracefulCloseInputStream(mInStream);
		Network.gracefulCloseOutputStream(mOutStream);
		Network.gracefulCloseSocket(mSocket);
	}

}
