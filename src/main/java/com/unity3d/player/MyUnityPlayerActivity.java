/*
 * Routes activity results through the in-app billing bridge before any registered listeners, and
 * falls back to the Unity player's own handling when neither claims a result. The bridge's state
 * is restored right after the base onCreate and written after the base onSaveInstanceState, so it
 * survives activity recreation.
 */
package com.unity3d.player;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalmelin.plugins.cafebazaar.IabBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Unity player activity that hands activity results to IabBridge first,
 * then to the registered listeners, and keeps IabBridge state across recreation.
 */
public class MyUnityPlayerActivity extends UnityPlayerActivity
{

	/**
	 * Checked in insertion order; the first listener returning true stops the rest and the base
	 * handler.
	 */
	private List<PreferenceManager.OnActivityResultListener> mActivityResultListeners = new ArrayList<PreferenceManager.OnActivityResultListener>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IabBridge.getInstance().loadState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (IabBridge.DEBUG) Log.d(getClass().getSimpleName(), "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
		// A true return means the bridge consumed the result, so neither listeners nor the base
		// class see it.
		if (!IabBridge.getInstance().onActivityResult(requestCode, resultCode, intent))
		{
			for (int i = 0; i < mActivityResultListeners.size(); i++)
			{
				PreferenceManager.OnActivityResultListener l = mActivityResultListeners.get(i);
				if (l.onActivityResult(requestCode, resultCode, intent) == true)
				{
					Log.d(getClass().getSimpleName(), "onActivityResult handled by " + l.getClass().getSimpleName());
					return;
				}
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
		else
			Log.d(getClass().getSimpleName(), "onActivityResult handled by IABBridge.");
	}

	public void addActivityResultListener(PreferenceManager.OnActivityResultListener listener)
	{
		mActivityResultListeners.add(listener);
	}

	public void removeActivityResultListener(PreferenceManager.OnActivityResultListener listener)
	{
		// Removes only the first matching entry if the same listener was added more than once.
		mActivityResultListeners.remove(listener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		IabBridge.getInstance().saveState(outState);
	}
}
