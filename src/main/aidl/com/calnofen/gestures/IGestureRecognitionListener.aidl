package com.calnofen.gestures;

import com.calnofen.gestures.classifier.Distribution;

interface IGestureRecognitionListener {

	void onGestureRecognized(in Distribution distribution);

	void onGestureLearned(String gestureName);

	void onTrainingSetDeleted(String trainingSetName);
}
