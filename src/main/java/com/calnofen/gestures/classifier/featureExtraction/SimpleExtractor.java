/*
 * Returns the input gesture object itself, with no copy or preprocessing.
 */
package com.calnofen.gestures.classifier.featureExtraction;

import com.calnofen.gestures.Gesture;

public class SimpleExtractor implements IFeatureExtractor 
{
	public Gesture sampleSignal(Gesture gin)
	{
		return gin;
	}
}
