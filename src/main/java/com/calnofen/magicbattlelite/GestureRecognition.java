/*
 * Wraps a bound gesture recognition service. connect binds it, the ServiceConnection stores its
 * interface and registers a listener stub, and disconnect unregisters and unbinds.
 * recognitionService is null until binding completes and again after disconnection, so calls into
 * the service first check it. RemoteExceptions are caught and printed rather than passed on.
 * Results come back asynchronously: the stub turns recognised and learned gestures into messages
 * for MBApplication.msgHandler. startRecognising reports readiness, or requests a retry, through
 * that same handler. A player's UUID string names that player's training set.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.calnofen.gestures.GestureRecognitionService;
import com.calnofen.gestures.IGestureRecognitionListener;
import com.calnofen.gestures.IGestureRecognitionService;
import com.calnofen.gestures.classifier.Distribution;

import java.util.ArrayList;
import java.util.List;

public class GestureRecognition {
    private static String  TAG                   = "GestureRecognition";
    private static boolean DEBUG                 = false;

    /**
     * Static, so the number of failed start attempts is shared by all instances. It is reset on a
     * successful start and after the fourth failure.
     */
    private static int retryCount = 0;
    IGestureRecognitionService recognitionService;

    public void connect(Activity activity){
        if (DEBUG) Log.d(TAG, "connect called");
            Intent gestureService = new Intent(activity, GestureRecognitionService.class);
            // BIND_AUTO_CREATE creates the service if it is not running, and recognitionService
            // stays null until onServiceConnected runs.
            activity.bindService(gestureService, serviceConnection, Context.BIND_AUTO_CREATE); 
    }
    
    private final ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            recognitionService = IGestureRecognitionService.Stub.asInterface(service);
            try {
                if (DEBUG) Log.d(TAG, "register gesture Listener");
                if(recognitionService!=null){
                    // The stub is already an IGestureRecognitionListener, so asInterface hands
                    // back the same object. That same object must be passed again when
                    // unregistering.
                    recognitionService.registerListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
                }
            } catch (RemoteException e) {
                if (DEBUG) Log.d(TAG, "Exception on registerListener");
                e.printStackTrace();
            }
        }

        @Override         
        public void onServiceDisconnected(ComponentName className) {
            // Runs when the service connection is lost unexpectedly, so later calls see null and
            // skip the service.
            recognitionService = null;
            if (DEBUG) Log.d(TAG, "onServiceDisconnected");
        }
    };

    public void disconnect(Activity activity){
        try {
            if (DEBUG) Log.d(TAG, "disconnect called");
            if(recognitionService!=null){
                // Unregistering before unbinding lets the service drop its reference to the
                // listener stub.
                recognitionService.unregisterListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        recognitionService = null;
        // unbindService needs the same ServiceConnection that connect passed to bindService, so
        // connect must have run for this activity.
        activity.unbindService(serviceConnection);
    }

    public boolean isLearning(){
        boolean retval = false;
        try {
            if (recognitionService != null){
                // Stays false when the service is unbound or the call fails.
                retval = recognitionService.isLearning();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return retval;
    }
    
    /**
     * Start Learning mode.
     * Does nothing if learning is already running.
     * 
     * @param setName
     * @param label
     */
    public void startLearning(String setName, String label){
        if (DEBUG) Log.d(TAG, "startLearning");
        if (recognitionService != null){
            try {
                // Classification is started on setName, with the current player's default gesture
                // set, before learn mode is entered.
                if (!recognitionService.isLearning()){
                    recognitionService.startClassificationMode(setName, PlayerUtils.getDefaultGestureSet(MBApplication.gameState.getCurrentPlayer()));
                    recognitionService.startLearnMode(setName, label);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "recognitionService was null in startLearning");
        }
    }
    
    public void stopLearning(){
        if (DEBUG) Log.d(TAG, "stopLearning");
        if (recognitionService != null){
            try {
                // Learn mode is only stopped when the service reports that it is running.
                if (recognitionService.isLearning()){
                    recognitionService.stopLearnMode();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "recognitionService was null in stopLearning");
        }
    }

    public void deleteTrainingSet(String setName){
        if (recognitionService != null){
            try {
                if (DEBUG) Log.d(TAG, "deleting set: "+setName);
                recognitionService.deleteTrainingSet(setName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "recognitionService was null in deleteTrainingSet");
        }
    }
    
    public void stopRecognising(){
        try {
            if (DEBUG) Log.d(TAG, "stopping classification");
                if (recognitionService != null){
                    recognitionService.stopClassificationMode();
                } else {
                    Log.d(TAG, "recognitionService was null in stopRecognising");
                }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startRecognisingForThisPlayer(Player thisPlayer){
        // The player's UUID string is used as the training set name.
        startRecognising(thisPlayer.getId().toString(), PlayerUtils.getDefaultGestureSet(thisPlayer));
    }
    
    /**
     * When the service is bound, starts classification, applies MBApplication.gestureThreshold and
     * posts a ready message. When it is not bound, posts a start-recognition message so that the
     * attempt is repeated.
     */
    public void startRecognising(String setName, String defaultSet){
        try {
            if(DEBUG) Log.d(TAG, "calling recognitionService set: " + setName + " defaultSet: " + defaultSet);
            if (recognitionService != null){
                // Reset before the service calls, so a RemoteException raised afterwards still
                // leaves the count at zero.
                retryCount = 0;  // reset for successful start
                recognitionService.startClassificationMode(setName, defaultSet);
                recognitionService.setThreshold(MBApplication.gestureThreshold);
                if(DEBUG) Log.d(TAG, "setting threshold to "+MBApplication.gestureThreshold);
                MessageFactory.sendMessage(MBApplication.msgHandler, MessageFactory.createRecognitionServiceReady());
            } else {
                retryCount++;
                if(DEBUG) Log.d(TAG, "recognitionService was null");
                // Example: failures one to three each post a new start request. The fourth posts
                // none, shows a flash message only when DEBUG is on, and resets the count so that
                // a later call begins again.
                if(retryCount < 4){
                    // ask for another start attempt
                    MessageFactory.sendMessage(MBApplication.msgHandler, MessageFactory.createStartRecognitionMessage());
                } else {
                    if (DEBUG) MessageFactory.sendMessage(MBApplication.msgHandler, 
                                                          MessageFactory.createFlashMessage(MBApplication.getStr(R.string.error_could_not_start_recognition_service), Toast.LENGTH_LONG, Color.RED));
                    retryCount = 0;
                }
            }
        }   catch (RemoteException e) {
                e.printStackTrace();
        }
    }
    

    /**
     * Listener handed to the service. Its callbacks only post messages to
     * MBApplication.msgHandler, which leaves the handling to the handler's own thread.
     */
    IBinder gestureListenerStub = new IGestureRecognitionListener.Stub() {
        @Override
        public void onGestureRecognized(Distribution distribution) throws RemoteException {
            String gesture = distribution.getBestMatch();
            double distance  = distribution.getBestDistance();
            if(DEBUG) Log.d(TAG, "detected spell: " + gesture + " distance was: " + distance);
            if (DEBUG) MessageFactory.sendMessage(MBApplication.msgHandler, 
                    MessageFactory.createFlashMessage(gesture+": "+distance, Toast.LENGTH_SHORT, Color.GREEN));
            // The best match's name is sent together with a rating word derived from its distance.
            MessageFactory.sendMessage(MBApplication.msgHandler, MessageFactory.createGestureRecognisedMessage(gesture, classifyPerformance(distance)));
        }

        // Smaller distances rate better. Example: 5.9 is perfect, 7 very good, 10 good, 12 poor,
        // and 13 or more very poor.
        private String classifyPerformance(double distance) {
            String spellPerformance = MBApplication.getStr(R.string.spellPerformanceVeryPoor);
            if(distance < 6){
                spellPerformance = MBApplication.getStr(R.string.spellPerformancePerfect);
            } else if (distance < 8){
                spellPerformance = MBApplication.getStr(R.string.spellPerformanceVeryGood);
            } else if (distance < 11){
                spellPerformance = MBApplication.getStr(R.string.spellPerformanceGood);
            } else if (distance < 13){
                spellPerformance = MBApplication.getStr(R.string.spellPerformancePoor);
            }
            return spellPerformance;
        }

        @Override
        public void onGestureLearned(String label) throws RemoteException {
            if(DEBUG) Log.d(TAG, "Gesture "+ label +" learned!");
            MessageFactory.sendMessage(MBApplication.msgHandler, MessageFactory.createGestureLearnedMessage(label));
        }
        @Override
        public void onTrainingSetDeleted(String setName) throws RemoteException {
            if(DEBUG) Log.d(TAG, "Training Set "+ setName +" deleted!");
        }
    };
    
    public List<String> getLabels(String setName) {
        // Starts as an empty list, so an unbound service or a RemoteException still yields an
        // empty list.
        List<String> gestureList = new ArrayList<String>();
        if (recognitionService != null){
            try {
                if(DEBUG) Log.d(TAG, "getting Gesture List for set "+setName);
                gestureList = recognitionService.getGestureList(setName);
            } catch (RemoteException e) {
                if(DEBUG) Log.d(TAG, "got an exception on getGestureList: "+e.getMessage());
            }
            
        } else {
            Log.d(TAG, "recognitionService was null in getLabels");
        }
        if(DEBUG) Log.d(TAG, "gesture List had " + gestureList.size() + " items: " + gestureList.toString());
        return gestureList;
    }

    public void loadPlayersGestures(Player player) {
    }

    public void deletePlayersCustomGestures(Player player) {
        try {
            if (recognitionService != null){
                // Removes the whole training set named by the player's UUID string.
                recognitionService.deleteTrainingSet(player.getId().toString());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void deleteGesture(String setName, String label){
        if (DEBUG) Log.d(TAG, "deleteGesture: "+setName +" gesture: "+label);
        if (recognitionService != null){
            try {
                // The current player's default gesture set is passed along with the set name and
                // the label.
                recognitionService.deleteGesture(setName, PlayerUtils.getDefaultGestureSet(MBApplication.gameState.getCurrentPlayer()), label);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean containsLabel(String setName, String label){
        boolean containsLabel = false;
        List<String> labels = getLabels(setName);
        for (String l :labels){
            // Matching ignores case, so "Fire" matches "fire". The labels are fetched from the
            // service again on every call.
            if (l.equalsIgnoreCase(label)){
                containsLabel = true;
                break;
            }
        }
        if(DEBUG) Log.d(TAG, "containsLabel: setName="+setName +" gesture="+label+ " contains="+containsLabel);
        return containsLabel;
    }

    public List<String> getActiveSetLabels() {
        // Stays empty when the service is unbound or the call fails.
        List<String> labels = new ArrayList<String>();
        try {
            if (recognitionService != null){
                labels = recognitionService.getActiveSetLabels();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (DEBUG) Log.d(TAG, "getActiveSetLabels: "+labels.toString());
        return labels;
    }

}
