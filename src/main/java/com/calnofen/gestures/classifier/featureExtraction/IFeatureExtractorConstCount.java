package com.calnofen.gestures.classifier.featureExtraction;

/**
 * An interface for a feature extractor that generates a fixed number of data points from a gesture.
 * 
 * This enables features to be compared if the gestures to be classified generate variable length arrays
 * that have different lengths.
 * 
 */

public interface IFeatureExtractorConstCount extends IFeatureExtractor
{
}
