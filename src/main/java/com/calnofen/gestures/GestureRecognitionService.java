package com.calnofen.gestures;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GestureRecognitionService extends Service 
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
