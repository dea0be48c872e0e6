/*
 * Edits the bubble interval and sound toggle. It loads stored settings, maps the interval onto a
 * reversed seek bar and the sound flag onto a checkbox, and saves both back when Done or Back is
 * pressed. On resume, it fills eight other-app buttons.
 */
package com.zenrarix.virtualchampagne;

import android.app.Activity;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.zenrarix.virtualchampagne.helpers.OtherAppsHelper;

public class SettingsActivity extends Activity
{
	private SeekBar bubblesSeekBar;
	private CheckBox soundCheckBox;
	private ChampagneSettings settings;
	private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        resources = getResources();
        setContentView(R.layout.settings_view);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        bubblesSeekBar = findViewById(R.id.bubbles_count_seekBar);
        soundCheckBox = findViewById(R.id.soundenabled_checkBox);

        if (settings == null)
            settings = new ChampagneSettings(resources);

    	// Loaded fresh on each create, so the controls show the stored values.
    	settings.load(getSharedPreferences("VirtualChampagneDrinking_shared", MODE_PRIVATE), getResources());
        		
        // it is reverted
    	int max = bubblesSeekBar.getMax();
        // Reversed so a higher progress means a shorter interval. Example: with max 100, an
        // interval of base plus a quarter of range gives 100 - 25 = 75.
        int progress = max - (settings.bubbleInterval - resources.getInteger(R.integer.champagne_bubbless_interval_base))*max/resources.getInteger(R.integer.champagne_bubbles_interval_range);
        // Clamps values stored outside base through base+range so they stay within the bar.
        if (progress < 0)
        	progress = 0;
        else if (progress > max)
        	progress = max;
        bubblesSeekBar.setProgress(progress);
        
        soundCheckBox.setChecked(!settings.soundOff);
    }
    
   @Override
	protected void onResume()
	{
		super.onResume();
		OtherAppsHelper.setupOtherAppsButtons(
				this, 
				new int[]{
						R.id.settings_othergames_button_0, 
						R.id.settings_othergames_button_1, 
						R.id.settings_othergames_button_2, 
						R.id.settings_othergames_button_3,
						R.id.settings_othergames_button_4,
						R.id.settings_othergames_button_5, 
						R.id.settings_othergames_button_6, 
						R.id.settings_othergames_button_7,
				});
		OtherAppsHelper.updateOtherApps(this);
	}
    
    private void saveSettings()
    {
        int max = bubblesSeekBar.getMax();
        // Inverse of the mapping in onCreate. Example: progress 75 of 100 gives base +
        // 25*range/100. Integer division can shift a saved value by one from what is loaded back.
        settings.bubbleInterval = resources.getInteger(R.integer.champagne_bubbless_interval_base)+(max-bubblesSeekBar.getProgress())*resources.getInteger(R.integer.champagne_bubbles_interval_range)/max;
        // The checkbox shows sound enabled, so it is stored negated.
        settings.soundOff =!soundCheckBox.isChecked();
        settings.save(getSharedPreferences("VirtualChampagneDrinking_shared", MODE_PRIVATE).edit());
    }
    
    public void onButtonDone(View view)
    {
    	saveSettings();
    	finish();
    }

    @Override
    public void onBackPressed()
    {
    	// Saving here as well means both ways out keep the changes.
    	saveSettings();
    	super.onBackPressed();
    }
}
