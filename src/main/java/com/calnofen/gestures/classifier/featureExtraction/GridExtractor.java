package com.calnofen.gestures.classifier.featureExtraction;

import com.calnofen.gestures.Gesture;

import java.util.ArrayList;

/**
 * Samples a gesture into a fixed number of data points.
 * 
 * The SAMPLE_STEPS constant is configured to provide 32 samples of each gesture provided.
 * 
 * Data points are taken based on interpolation of points in the captured gesture,
 * re-sampling the data points to provide a fixed length array. This means that gestures
 * can be compared even if they are different speeds in order to determine classification.
 * 
 */

public class GridExtractor implements IFeatureExtractorConstCount 
{
	/**
	 * Every output gesture has exactly this many rows, three axes each, whatever the input length.
	 */
	static final int SAMPLE_STEPS = 32;

	public Gesture sampleSignal(Gesture gin)
	{
		ArrayList<float[]> data = new ArrayList<float[]>();
		Gesture gout = new Gesture(data,gin.getLabel());

		for(int i = 0; i < SAMPLE_STEPS; i++)
		{
			// Row i must exist before setValue writes into it.
			data.add(new float[3]);
			for(int j = 0; j < 3; j++)
			{
				// Maps sample i evenly onto 0..length-1, so the first and last samples land on the
				// first and last points. For example, with 11 input points, i=16 gives 16*10/31 =
				// 5.16, so posi=5 and relpos=0.16.
				float pos = ((float)i)*((float)gin.length()-1)/((float)SAMPLE_STEPS-1);	
				int posi = (int) pos;
				float relpos = pos-posi;
				gout.setValue(i,j, (1-relpos)*gin.getValue(posi,j) + ((posi+1<gin.length())?(relpos*gin.getValue(posi+1,j)):0));
			}
		}

		return gout;
	}	

}
