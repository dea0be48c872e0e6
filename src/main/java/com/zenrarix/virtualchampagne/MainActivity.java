/*
 * Shows the drinking screen, kept awake with volume keys routed to the music stream. It loads
 * stored settings and passes them to the ChampagneSurfaceView, which also receives accelerometer
 * events. Settings and sounds are applied in onStart and sounds are released in onStop. The sensor
 * listener is registered in onResume and removed in onPause. Rendering is stopped before the
 * activity finishes, whether by the back key or by finishOnUiThread.
 */
package com.zenrarix.virtualchampagne;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

public class MainActivity extends Activity {

    private SensorManager sensorManager;
    private Sensor sensor;
    private ChampagneSurfaceView surfaceView;
    private ChampagneSettings settings;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.champagne_bottle_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // settings is null on every fresh onCreate, so a new instance is built each time.
        if (settings == null)
            settings = new ChampagneSettings(getResources());

        settings.load(getSharedPreferences("VirtualChampagneDrinking_shared", MODE_PRIVATE), getResources());

        surfaceView = findViewById(R.id.mainview_champagne);
        // Gives the view a reference back to this activity.
        surfaceView.mainActivity = this;
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        // Can be null on devices without an accelerometer; onResume and onPause check for this.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so settings are applied before sounds are loaded again.
        surfaceView.applySettings(settings);
        surfaceView.loadSounds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SENSOR_DELAY_GAME delivers events fast enough for tilt-driven motion. Pairing this with
        // onPause means no events arrive while the activity is paused.
        if (sensor != null)
            sensorManager.registerListener(surfaceView, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensor != null)
            sensorManager.unregisterListener(surfaceView);
    }

    @Override
    public void onBackPressed() {
        surfaceView.stopRendering();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sounds are freed when the activity is hidden and reloaded by onStart.
        surfaceView.releaseSounds();
    }

    /**
     * Can be called from a non-UI thread; the work is posted to the UI thread, which stops
     * rendering before finish.
     */
    public void finishOnUiThread() {
        runOnUiThread(new Runnable(){

            @Override
            public void run() {
                surfaceView.stopRendering();
                MainActivity.this.finish();
            }
        });
    }

}
