package com.calnofen.gestures.classifier.featureExtraction;

import com.calnofen.gestures.Gesture;

/**
 * Constant count extractor that is both normalised and a grid
 * 
 * This is a mix of the Grid and Norm feature extractors, first re-interpolating the gestures
 * to generate a standard length, and secondly normalising the data
 * 
 */

public class NormedGridExtractor implements IFeatureExtractorConstCount 
{
	public Gesture sampleSignal(Gesture gin)
	{
		// Resampling runs first, so normalisation ranges over the 32 resampled points and the
		// output is 32 rows.
		Gesture grid = new GridExtractor().sampleSignal(gin);
		return new NormExtractor().sampleSignal(grid);
	}
}
