/*
 * Runs the gesture service behind a binder: screens call the stub to start classification or
 * learning, which starts the shared recorder, and each gesture the recorder cuts out arrives in
 * onGestureRecorded. In learn mode the gesture replaces the one of its label in the named set on
 * disk and in the active set, and listeners hear onGestureLearned. While classifying, the gesture
 * is instead compared with the active set and listeners get the Distribution. The recorder runs
 * while either mode is on. If both modes are on, a recorded gesture is learned, not classified.
 */
package com.calnofen.gestures;

import android.app.Service;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.calnofen.gestures.classifier.Distribution;
import com.calnofen.gestures.classifier.GestureClassifier;
import com.calnofen.gestures.classifier.featureExtraction.NormedGridExtractor;
import com.calnofen.gestures.recorder.GestureRecorder;
import com.calnofen.gestures.recorder.GestureRecorderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Records gestures from the accelerometer and classifies them against the active set (a default
 * set with a player's custom gestures in place of the default ones of the same label), or, in
 * learn mode, stores the next one in a set. Sets live on disk (GestureStore), so the service may
 * be destroyed whenever no screen is bound.
 */
public class GestureRecognitionService extends Service implements GestureRecorderListener 
{
	private static String TAG = "GestureRecognitionService";
	private static boolean DEBUG = false;

	private GestureRecorder recorder;
	private GestureStore store;
	private GestureClassifier classifier = new GestureClassifier(new NormedGridExtractor());
	// matches listeners by their binder, whatever wrapper is passed
	private RemoteCallbackList<IGestureRecognitionListener> listeners = new RemoteCallbackList<IGestureRecognitionListener>();

	/**
	 * The default set with the custom set's gestures overlaid by label, as built by loadActiveSet;
	 * learning also updates it in place, so a learnt gesture counts without a reload.
	 */
	private List<Gesture> activeSet = new ArrayList<Gesture>();
	private String activeSetName = null;
	private String activeDefaultSetName = null;
	private boolean classifying = false;
	private boolean learning = false;
	private String learnSetName = null;
	/**
	 * Label given to every recorded gesture; only learn mode reads it, since classification takes
	 * its labels from the active set.
	 */
	private String learnLabel = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Store and recorder need the service's Context and sensor service, so they are built here
		// rather than at field initialisation.
		store = new GestureStore(this);
		recorder = new GestureRecorder((SensorManager) getSystemService(SENSOR_SERVICE), this);
	}

	@Override
	public void onDestroy()
	{
		// Unregisters the accelerometer and drops every registered listener before the service
		// goes.
		recorder.stop();
		listeners.kill();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onGestureRecorded(List<float[]> points)
	{
		Gesture gesture = new Gesture(points, learnLabel);
		if (learning) {
			List<Gesture> set = store.load(learnSetName);
			replace(set, gesture);
			store.save(learnSetName, set);
			replace(activeSet, gesture);
			if (DEBUG) Log.d(TAG, "learned " + learnLabel + " in " + learnSetName);
			// A null distribution makes broadcast send onGestureLearned.
			broadcast(gesture.getLabel(), null);
		} else if (classifying && !activeSet.isEmpty()) {
			// Reached only when not learning, with classifying on and at least one gesture in the
			// active set; otherwise nothing is broadcast.
			Distribution distribution = classifier.classify(gesture, activeSet);
			if (DEBUG) Log.d(TAG, "recognised " + distribution.getBestMatch() + " " + distribution.getBestDistance());
			broadcast(null, distribution);
		}
	}

	/**
	 * Tells each listener of a learnt gesture, or of a recognised one.
	 */
	private void broadcast(String learnedLabel, Distribution distribution)
	{
		// beginBroadcast and finishBroadcast must pair; a listener that throws RemoteException is
		// logged and the remaining listeners are still called.
		int n = listeners.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				if (distribution != null) {
					listeners.getBroadcastItem(i).onGestureRecognized(distribution);
				} else {
					listeners.getBroadcastItem(i).onGestureLearned(learnedLabel);
				}
			} catch (RemoteException e) {
				Log.e(TAG, "listener failed", e);
			}
		}
		listeners.finishBroadcast();
	}

	/**
	 * Puts gesture in set in place of the one of the same label, if any.
	 */
	private static void replace(List<Gesture> set, Gesture gesture)
	{
		remove(set, gesture.getLabel());
		// The new gesture is appended, so it lands at the end of the set.
		set.add(gesture);
	}

	private static boolean remove(List<Gesture> set, String label)
	{
		boolean removed = false;
		// Walks backward so that removing index i leaves the unvisited lower indices in place;
		// every gesture with the label goes, not just the first.
		for (int i = set.size() - 1; i >= 0; i--) {
			if (set.get(i).getLabel().equals(label)) {
				set.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	private static List<String> labels(List<Gesture> set)
	{
		List<String> labels = new ArrayList<String>();
		for (Gesture g : set) {
			labels.add(g.getLabel());
		}
		return labels;
	}

	private void loadActiveSet(String setName, String defaultSetName)
	{
		// Starts from the default set and overlays each custom gesture by label: default Thunder
		// and Aero with custom Thunder gives Aero plus the custom Thunder. A null setName loads an
		// empty set and leaves the defaults alone.
		List<Gesture> set = store.load(defaultSetName);
		for (Gesture g : store.load(setName)) {
			replace(set, g);
		}
		activeSet = set;
		// The names are kept so deleteTrainingSet can rebuild the set and flushActiveToDefaultSet
		// knows where to write.
		activeSetName = setName;
		activeDefaultSetName = defaultSetName;
	}

	private final IGestureRecognitionService.Stub binder = new IGestureRecognitionService.Stub() {

		@Override
		public void startClassificationMode(String trainingSetName, String defaultSetName)
		{
			loadActiveSet(trainingSetName, defaultSetName);
			classifying = true;
			// recorder.start does nothing if learn mode already started it.
			recorder.start();
		}

		@Override
		public void stopClassificationMode()
		{
			classifying = false;
			// Leaves the recorder on while learn mode still needs it; stopLearnMode does the same
			// for classification.
			if (!learning) {
				recorder.stop();
			}
		}

		@Override
		public void registerListener(IGestureRecognitionListener listener)
		{
			listeners.register(listener);
		}

		@Override
		public void unregisterListener(IGestureRecognitionListener listener)
		{
			listeners.unregister(listener);
		}

		@Override
		public void startLearnMode(String trainingSetName, String gestureName)
		{
			// Name and label are set before learning turns on, so the next recorded gesture is
			// stored under them.
			learnSetName = trainingSetName;
			learnLabel = gestureName;
			learning = true;
			recorder.start();
		}

		@Override
		public void stopLearnMode()
		{
			learning = false;
			if (!classifying) {
				recorder.stop();
			}
		}

		@Override
		public boolean isLearning()
		{
			return learning;
		}

		@Override
		public void setThreshold(float threshold)
		{
			recorder.setThreshold(threshold);
		}

		@Override
		public void deleteTrainingSet(String trainingSetName)
		{
			store.delete(trainingSetName);
			// With the file gone, reloading the same name falls back to the shipped asset of that
			// name, or to an empty set.
			if (trainingSetName.equals(activeSetName)) {
				loadActiveSet(activeSetName, activeDefaultSetName);
			}
			int n = listeners.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					listeners.getBroadcastItem(i).onTrainingSetDeleted(trainingSetName);
				} catch (RemoteException e) {
					Log.e(TAG, "listener failed", e);
				}
			}
			listeners.finishBroadcast();
		}

		@Override
		public void deleteGesture(String trainingSetName, String defaultSetName, String gestureName)
		{
			List<Gesture> set = store.load(trainingSetName);
			// Saves only when a gesture was removed; the reload then lets the default gesture of
			// that label show again in the active set.
			if (remove(set, gestureName)) {
				store.save(trainingSetName, set);
			}
			loadActiveSet(trainingSetName, defaultSetName);
		}

		@Override
		public List<String> getGestureList(String trainingSetName)
		{
			return labels(store.load(trainingSetName));
		}

		@Override
		public List<String> getActiveSetLabels()
		{
			return labels(activeSet);
		}

		@Override
		public void flushActiveToDefaultSet()
		{
			if (activeDefaultSetName != null) {
				// Writes the merged active set under the default set's name in the files dir, so
				// later loads of that name read this file instead of the shipped asset.
				store.save(activeDefaultSetName, activeSet);
			}
		}
	};
}
