/*
 * Callback that receives a recorded gesture's points as float arrays.
 */
package com.calnofen.gestures.recorder;

import java.util.List;

public interface GestureRecorderListener 
{
	void onGestureRecorded(List<float[]> points);
}
