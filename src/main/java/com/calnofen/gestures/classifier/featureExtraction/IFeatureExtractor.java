package com.calnofen.gestures.classifier.featureExtraction;

import com.calnofen.gestures.Gesture;

/**
 * Feature extractor used to pre-process a gesture prior to comparison.
 * 
 * The feature extractor takes the accelerometer information from the Gesture
 * and pre-processes it before the gesture is compared against an existing stored
 * template.
 * 
 */

public interface IFeatureExtractor 
{
	/**
	 * The implementations keep the input label; SimpleExtractor returns the input itself.
	 */
	public Gesture sampleSignal(Gesture gin);
}
