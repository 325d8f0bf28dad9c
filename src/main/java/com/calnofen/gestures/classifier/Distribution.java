/*
 * Collects the closest distance per label for one recorded gesture, plus the overall closest
 * label. It crosses processes as a Parcelable that carries only the per-label map.
 */
package com.calnofen.gestures.classifier;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The distances of a recorded gesture to each label of the active set; lower is closer.
 */
public class Distribution implements Parcelable 
{
	private Map<String, Double> distances = new HashMap<String, Double>();
	private String bestMatch = null;
	private double bestDistance = Double.MAX_VALUE;

	public Distribution()
	{
	}

	/**
	 * Keeps the closest distance of each label.
	 */
	public void addEntry(String label, double distance)
	{
		// Example: Thunder 20, Aero 16, then Thunder 12 leaves Thunder 12 and Aero 16, best
		// Thunder at 12. Only a strictly smaller distance replaces the best, so a tie keeps the
		// earlier label.
		if (!distances.containsKey(label) || distance < distances.get(label)) {
			distances.put(label, distance);
		}
		if (distance < bestDistance) {
			bestDistance = distance;
			bestMatch = label;
		}
	}

	public String getBestMatch()
	{
		return bestMatch;
	}

	public double getBestDistance()
	{
		return bestDistance;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(distances.size());
		for (Map.Entry<String, Double> e : distances.entrySet()) {
			dest.writeString(e.getKey());
			dest.writeDouble(e.getValue());
		}
	}

	public static final Parcelable.Creator<Distribution> CREATOR = new Parcelable.Creator<Distribution>() {
		public Distribution createFromParcel(Parcel in) {
			Distribution d = new Distribution();
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				// The best match is not written to the parcel; it is rebuilt here by re-adding
				// each entry.
				d.addEntry(in.readString(), in.readDouble());
			}
			return d;
		}

		public Distribution[] newArray(int size) {
			return new Distribution[size];
		}
	};

}
