package com.calnofen.gestures;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Gesture sets as plain text, one file a set: each gesture is its label on a line, then one line
 * "x y z" a row, and a blank line before the next gesture. Sets are written to the app's files
 * dir (gestures/NAME.txt); a set never written there is read from the assets of the same path,
 * where the default sets ship.
 */
public class GestureStore 
{
	private static String TAG = "GestureStore";
	private static boolean DEBUG = false;

	static final String FOLDER = "gestures";

	private Context context;

	public GestureStore(Context context)
	{
		this.context = context;
	}

	private File file(String setName)
	{
		return new File(new File(context.getFilesDir(), FOLDER), setName + ".txt");
	}

	/**
	 * The stored set, else the shipped one, else an empty set.
	 */
	public List<Gesture> load(String setName)
	{
		List<Gesture> set = new ArrayList<Gesture>();
		if (setName == null) {
			return set;
		}
		try {
			File f = file(setName);
			InputStream in = f.exists() ? new FileInputStream(f) : context.getAssets().open(FOLDER + "/" + setName + ".txt");
			try {
				set = read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			if (DEBUG) Log.d(TAG, "no set " + setName);
		}
		return set;
	}

	public void save(String setName, List<Gesture> set)
	{
		File f = file(setName);
		f.getParentFile().mkdirs();
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			try {
				write(out, set);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "could not save set " + setName, e);
		}
	}

	public void delete(String setName)
	{
		file(setName).delete();
	}

	public static List<Gesture> read(InputStream in) throws IOException
	{
		List<Gesture> set = new ArrayList<Gesture>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		Gesture gesture = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) {
				gesture = null;
			} else if (gesture == null) {
				gesture = new Gesture(new ArrayList<float[]>(), line);
				set.add(gesture);
			} else {
				String[] v = line.split("\\s+");
				gesture.getValues().add(new float[] { Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]) });
			}
		}
		return set;
	}

	public static void write(Writer out, List<Gesture> set) throws IOException
	{
		for (int i = 0; i < set.size(); i++) {
			if (i > 0) {
				out.write("\n");
			}
			out.write(set.get(i).getLabel() + "\n");
			for (float[] row : set.get(i).getValues()) {
				out.write(row[0] + " " + row[1] + " " + row[2] + "\n");
			}
		}
	}
}
