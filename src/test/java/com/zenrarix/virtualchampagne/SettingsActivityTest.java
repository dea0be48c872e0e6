/*
 * Checks SettingsActivity. Its seek bar and sound box load from the shared preferences and save
 * back to them, both on the done button and on back. Its eight other-app buttons follow
 * OtherAppsHelper. The saved pairs fit interval = 500 − 4 × progress: progress 75 saves 200,
 * progress 100 saves 100, and an interval above 500 puts the bar at 0.
 */
package com.zenrarix.virtualchampagne;

import static com.zenrarix.virtualchampagne.MenuActivityTest.install;
import static com.zenrarix.virtualchampagne.MenuActivityTest.nextStartedLink;
import static com.zenrarix.virtualchampagne.MenuActivityTest.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	@Test
	public void seekBarShowsTheIntervalInvertedAndDoneAndBackSave()
	{
		// an interval beyond base + range is clamped to the seek bar's start
		preferences().edit().putInt("VirtualChampagneDrinking.buubleInterval", 700).commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SeekBar seekBar = settings.findViewById(R.id.bubbles_count_seekBar);
		CheckBox sound = settings.findViewById(R.id.soundenabled_checkBox);
		assertEquals(0, seekBar.getProgress());
		// soundOff is unset, so the box shows sound on.
		assertTrue(sound.isChecked());

		seekBar.setProgress(75);
		sound.setChecked(false);
		settings.findViewById(R.id.settings_done_button).performClick();
		// Done saves both settings and closes the screen.
		assertTrue(settings.isFinishing());
		assertEquals(200, preferences().getInt("VirtualChampagneDrinking.buubleInterval", 0));
		assertTrue(preferences().getBoolean("VirtualChampagneDrinking.soundOff", false));

		// A new screen reads 200 back as progress 75.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		seekBar = settings.findViewById(R.id.bubbles_count_seekBar);
		assertEquals(75, seekBar.getProgress());
		seekBar.setProgress(100);
		((CheckBox) settings.findViewById(R.id.soundenabled_checkBox)).setChecked(true);
		// Back saves the same way that done does.
		settings.onBackPressed();
		assertEquals(100, preferences().getInt("VirtualChampagneDrinking.buubleInterval", 0));
		assertFalse(preferences().getBoolean("VirtualChampagneDrinking.soundOff", true));
	}

	@Test
	public void otherAppIconsHideInstalledAppsAndEmptySlotsAndOpenTheStore()
	{
		// With app2 installed and the running app skipped, button_0 to button_3 get app1 to app4.
		// button_1 hides because its app is installed, and button_4 to button_7 get no app and
		// hide.
		install("com.zenrarix.placeholder.app2");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		int[] ids = {R.id.settings_othergames_button_0, R.id.settings_othergames_button_1,
				R.id.settings_othergames_button_2, R.id.settings_othergames_button_3,
				R.id.settings_othergames_button_4, R.id.settings_othergames_button_5,
				R.id.settings_othergames_button_6, R.id.settings_othergames_button_7};
		int[] expected = {View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE};
		for (int i = 0; i < ids.length; i++)
			assertEquals(expected[i], settings.findViewById(ids[i]).getVisibility());

		settings.findViewById(R.id.settings_othergames_button_2).performClick();
		// button_2 holds app3, so its click opens app3's market page.
		assertEquals("market://details?id=com.zenrarix.placeholder.app3", nextStartedLink(settings));
	}
}
