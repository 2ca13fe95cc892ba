/*
 * Stand-in for the Unity engine's UnityPlayer, not the engine: plug-ins read the activity the game
 * runs in from currentActivity, which UnityPlayerActivity sets.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
