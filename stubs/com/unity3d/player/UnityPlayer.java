// Stand-in for the Unity engine's player view: the game's side is not rebuilt; what it would receive is logged.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

/**
 * Pause, resume, quit, focus and configuration calls are only logged here, while Unity's player
 * drives its engine with them; the constructor only stores the activity in currentActivity.
 */
public class UnityPlayer extends FrameLayout {

    /** Tag under which every message that reaches the game is logged. */
    public static final String TAG = "Unity";
    private static final String PLAYER_TAG = "UnityPlayer";

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /** Hands a message to the game object's method; here it is logged as "object method message". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + " " + method + " " + message);
    }

    public void quit() {
        Log.d(PLAYER_TAG, "quit");
    }

    public void pause() {
        Log.d(PLAYER_TAG, "pause");
    }

    public void resume() {
        Log.d(PLAYER_TAG, "resume");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.d(PLAYER_TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(PLAYER_TAG, "windowFocusChanged " + hasFocus);
    }

    /** The game takes every event. */
    public boolean injectEvent(InputEvent event) {
        Log.d(PLAYER_TAG, "injectEvent " + event);
        return true;
    }
}
