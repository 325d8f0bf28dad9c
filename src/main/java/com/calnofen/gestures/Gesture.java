package com.calnofen.gestures;

import java.util.List;

/**
 * A recorded gesture: accelerometer rows of three axes (x, y, z) under a label.
 */
public class Gesture 
{
	private String label;
	private List<float[]> values;

	public Gesture(List<float[]> values, String label)
	{
		this.values = values;
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	public List<float[]> getValues()
	{
		return values;
	}

	public int length()
	{
		return values.size();
	}

	public float getValue(int row, int axis)
	{
		return values.get(row)[axis];
	}

	public void setValue(int row, int axis, float value)
	{
		values.get(row)[axis] = value;
	}
}
