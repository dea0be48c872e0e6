/*
 * Drives MainActivity under Robolectric with a stepped surface, so a frame is drawn only when a
 * test asks for one. setUp registers pour and drink sounds of 1000 ms and an accelerometer. pour()
 * starts the activity, attaches the stepped holder and lets one frame draw. The tests then read
 * ChampagneSurfaceView's private fields by reflection. Players are recorded in creation order, so
 * index 0 is the pour sound and index 1 the drink sound. tearDown unblocks the render thread
 * before stopping it.
 */
package com.zenrarix.virtualchampagne;

import static android.os.Looper.getMainLooper;
import static com.zenrarix.virtualchampagne.MenuActivityTest.preferences;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.Surface;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * A surface that lets the render thread draw one frame each time the test calls frame().
	 */
	static class SteppedHolder extends ShadowSurfaceView.FakeSurfaceHolder
	{
		/**
		 * frames holds the permits the render thread takes in lockCanvas; drawn counts the frames
		 * it has posted back.
		 */
		final Semaphore frames = new Semaphore(0);
		final Semaphore drawn = new Semaphore(0);
		final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));

		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			// Blocks the render thread until frame() releases a permit, so it never draws a frame
			// the test did not ask for.
			frames.acquireUninterruptibly();
			return canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			drawn.release();
		}

		void frame() throws InterruptedException
		{
			frames.release();
			// Returns only after the render thread has posted the frame, so fields read next
			// reflect that frame.
			drawn.acquire();
		}
	}

	private final List<MediaPlayer> sounds = new ArrayList<>();
	private final SteppedHolder holder = new SteppedHolder();
	private MainActivity glass;
	private ChampagneSurfaceView view;

	@Before
	public void setUp()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Gives each sound's resource URI a 1000 ms length in the shadow player, which the pour
		// timings below depend on.
		for (int sound : new int[]{R.raw.champagne_glass_pour, R.raw.champagne_glass_drink})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		// Registers an accelerometer with the shadow sensor manager so that tilt() has a sensor to
		// send events for.
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	private void pour() throws Exception
	{
		glass = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work the activity posted during setup before the view is looked up.
		shadowOf(getMainLooper()).idle();
		view = glass.findViewById(R.id.mainview_champagne);
		// Hands the stepped holder to the view and plays the surface callbacks by hand, at the
		// view's laid-out size.
		view.attachHolder(holder, false);
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		// The first frame: the render thread has waited in lockCanvas until now.
		holder.frame();
	}

	private void tilt(float x, float y)
	{
		// Sends x and y, with z zero, as one accelerometer event to every registered listener.
		shadowOf((SensorManager) glass.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
						.setValues(new float[]{x, y, 0}).build());
	}

	private Object field(String name) throws Exception
	{
		Field field = ChampagneSurfaceView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	@After
	public void tearDown()
	{
		// Releases a large stock of permits so lockCanvas no longer blocks while stopRendering
		// ends the thread. Half of Integer.MAX_VALUE leaves room for any later release without
		// overflowing the semaphore's count.
		holder.frames.release(Integer.MAX_VALUE / 2);
		view.stopRendering();
	}

	@Test
	public void glassFillsOverThePourSoundBubblesAndIsDrunkByTilting() throws Exception
	{
		preferences().edit().putInt("VirtualChampagneDrinking.buubleInterval", 100).commit();
		pour();
		// the first frame counts 500 ms: half of the 1000 ms pour sound, five bubbles at 100 ms
		int bottleHeight = (int) field("bottleHeight");
		// The tolerance of one covers rounding of the half-full level.
		assertEquals(bottleHeight / 2f, (float) field("fillLevel"), 1);
		assertEquals(5, ((List<?>) field("bubbles")).size());
		assertEquals(21, field("foamFrame"));
		assertTrue(sounds.get(0).isPlaying());

		// 600 ms more takes the elapsed time past the 1000 ms sound, so the next frame leaves the
		// glass exactly full with the pour sound stopped.
		Thread.sleep(600);
		holder.frame();
		assertEquals(bottleHeight, (float) field("fillLevel"), 0);
		assertFalse(sounds.get(0).isPlaying());

		tilt(9.8f, 0);
		// Up to 500 frames about 20 ms apart. Each pass also idles the main looper so that a
		// finish posted from the render thread is carried out. The loop ends as soon as the
		// activity is finishing.
		for (int i = 0; i < 500 && !glass.isFinishing(); i++)
		{
			Thread.sleep(20);
			holder.frame();
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(glass.isFinishing());
		// A level below zero shows that the glass was drunk past empty.
		assertTrue((float) field("fillLevel") < 0);
		assertTrue(sounds.get(1).isPlaying());
	}

	@Test
	public void landscapeTiltsTheGlassAsPortraitDoes() throws Exception
	{
		pour();
		tilt(3, 9);
		// Copied because the next tilt can write into the same array.
		float[] portrait = ((float[]) field("rawGravity")).clone();
		// the same tilt of the screen, read by the sensor of a device turned to rotation 90
		shadowOf(glass.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// The assert requires the view to map these values back to (3, 9), that is screen x =
		// −sensor y and screen y = sensor x.
		tilt(9, -3);
		assertArrayEquals(portrait, (float[]) field("rawGravity"), 0.01f);
	}

	@Test
	public void mutedGlassPoursSilently() throws Exception
	{
		preferences().edit().putBoolean("VirtualChampagneDrinking.soundOff", true).commit();
		pour();
		// With sound off, the glass still enters FILLING; only the pour player stays silent.
		assertEquals("FILLING", field("pourState").toString());
		assertFalse(sounds.get(0).isPlaying());
	}
}
