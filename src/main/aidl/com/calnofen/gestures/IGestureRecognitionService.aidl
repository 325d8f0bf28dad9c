package com.calnofen.gestures;

import com.calnofen.gestures.IGestureRecognitionListener;

interface IGestureRecognitionService {

	void startClassificationMode(String trainingSetName, String defaultSetName);

	void stopClassificationMode();

	void registerListener(IGestureRecognitionListener listener);

	void unregisterListener(IGestureRecognitionListener listener);

	void startLearnMode(String trainingSetName, String gestureName);

	void stopLearnMode();

	boolean isLearning();

	void setThreshold(float threshold);

	void deleteTrainingSet(String trainingSetName);

	void deleteGesture(String trainingSetName, String defaultSetName, String gestureName);

	List<String> getGestureList(String trainingSetName);

	List<String> getActiveSetLabels();

	void flushActiveToDefaultSet();
}
