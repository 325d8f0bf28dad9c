package com.calnofen.gestures.classifier;

import com.calnofen.gestures.Gesture;
import com.calnofen.gestures.classifier.featureExtraction.IFeatureExtractor;

import java.util.Arrays;
import java.util.List;

/**
 * Compares a gesture with each gesture of a set by dynamic time warping over the rows the
 * feature extractor gives (NormedGridExtractor: 32 rows scaled to 0..1), so a slower or smaller
 * copy of a gesture lies close to it. An exact copy is 0 apart; the default gestures lie 16 or
 * more apart from each other.
 */
public class GestureClassifier 
{
	/** How far (in rows) the warping path may stray from the diagonal. */
	static final int BAND = 6;
	/** Puts the warping cost on the scale that the game grades (under 6 is Perfect). */
	static final double SCALE = 2.0;

	private IFeatureExtractor featureExtractor;

	public GestureClassifier(IFeatureExtractor featureExtractor)
	{
		this.featureExtractor = featureExtractor;
	}

	public Distribution classify(Gesture gesture, List<Gesture> trainingSet)
	{
		Distribution distribution = new Distribution();
		Gesture sampled = featureExtractor.sampleSignal(gesture);
		for (Gesture g : trainingSet) {
			distribution.addEntry(g.getLabel(), SCALE * dtw(sampled, featureExtractor.sampleSignal(g)));
		}
		return distribution;
	}

	/**
	 * The least sum of row distances along a warping path from the first rows to the last.
	 */
	static double dtw(Gesture a, Gesture b)
	{
		int n = a.length();
		int m = b.length();
		int band = Math.max(BAND, Math.abs(n - m));
		double[][] cost = new double[n + 1][m + 1];
		for (double[] row : cost) {
			Arrays.fill(row, Double.POSITIVE_INFINITY);
		}
		cost[0][0] = 0;
		for (int i = 1; i <= n; i++) {
			for (int j = Math.max(1, i - band); j <= Math.min(m, i + band); j++) {
				double d = 0;
				for (int k = 0; k < 3; k++) {
					double diff = a.getValue(i - 1, k) - b.getValue(j - 1, k);
					d += diff * diff;
				}
				cost[i][j] = Math.sqrt(d) + Math.min(cost[i - 1][j - 1], Math.min(cost[i - 1][j], cost[i][j - 1]));
			}
		}
		return cost[n][m];
	}
}
