package com.calnofen.gestures.classifier.featureExtraction;

import com.calnofen.gestures.Gesture;

import java.util.ArrayList;

/**
 * Normalises the gesture. The feature extractor is used to normalize a gesture,
 * creating a new gesture that will fall within the bounds of 0 to 1.
 * 
 * This is particularly useful when trying to classify gestures that might be different 
 * magnitudes.
 * 
 */

public class NormExtractor implements IFeatureExtractor 
{

	public Gesture sampleSignal(Gesture gin)
	{
		ArrayList<float[]> data = new ArrayList<float[]>(gin.length());

		Gesture gout = new Gesture(data,gin.getLabel());

		// Starting max at -MAX_VALUE rather than Float.MIN_VALUE, which is the smallest positive
		// float, lets all-negative data set max.
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		// One min and max over all three axes, so the axes keep their scale relative to each
		// other.
		for(int i = 0; i < gin.length(); i++)
		{
			for(int j = 0; j < 3; j++)
			{
				if(gin.getValue(i,j) > max)
					max = gin.getValue(i,j);
				if(gin.getValue(i,j) < min)
					min = gin.getValue(i,j);
			}
		}

		for(int i = 0; i < gin.length(); i++)
		{
			// The row must be added before setValue fills it.
			data.add(new float[3]);
			for(int j = 0; j < 3; j++)
			{
				// For example, with min -2 and max 6, a value of 2 becomes 4/8 = 0.5.
				gout.setValue(i, j, (gin.getValue(i,j)-min)/(max-min));
			}
		}
		return gout;
	}
}
