/*
 * Holds the app's stored preferences as public fields: rated flag, sound toggle, first-run flag,
 * rate timestamp and bubble interval. load reads them from SharedPreferences and save writes them
 * back. Both use the same fixed key strings, which must stay identical, spelling included.
 */
package com.zenrarix.virtualchampagne;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class ChampagneSettings
{
	public boolean rated = false;
	public boolean soundOff = false;
	public boolean firstTime;
	public long rateTime;
	public int bubbleInterval;

	public ChampagneSettings(Resources resources) 
	{
		// Before load is called, the interval comes from the resource default.
		bubbleInterval = resources.getInteger(R.integer.champagne_bubbles_interval_default);
	}
	
	public boolean load(SharedPreferences sharedPreferences, Resources resources)
	{
		rated = sharedPreferences.getBoolean("VirtualChampagneDrinking.rated", false);
		soundOff = sharedPreferences.getBoolean("VirtualChampagneDrinking.soundOff", false);
		// Defaults to true when no value is stored, so a fresh install counts as a first run.
		firstTime = sharedPreferences.getBoolean("VirtualChampagneDrinking.firstTime", true);
		rateTime = sharedPreferences.getLong("VirtualChampagneDrinking.rateTime", 0);
		bubbleInterval = sharedPreferences.getInt("VirtualChampagneDrinking.buubleInterval", resources.getInteger(R.integer.champagne_bubbles_interval_default));
		// Always returns true; missing keys fall back to their defaults.
		return true;
	}
	
	public void save( SharedPreferences.Editor editor)
	{
	    editor.putBoolean("VirtualChampagneDrinking.rated", rated);
	    editor.putBoolean("VirtualChampagneDrinking.soundOff", soundOff);
	    editor.putBoolean("VirtualChampagneDrinking.firstTime", firstTime);
	    editor.putLong("VirtualChampagneDrinking.rateTime", rateTime);
	    editor.putInt("VirtualChampagneDrinking.buubleInterval", bubbleInterval);
	    // commit writes synchronously before returning.
	    editor.commit();
	}
}
