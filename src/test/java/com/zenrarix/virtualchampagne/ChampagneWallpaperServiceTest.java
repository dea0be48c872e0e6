/*
 * Checks the wallpaper engine's private background bitmap through reflection. The engine must
 * decode the bitmap at the surface's current size and decode it again when the surface turns from
 * 300×500 to 500×300. It must drop the bitmap when the surface is destroyed and build a fresh
 * 200×100 one on the next surface change.
 */
package com.zenrarix.virtualchampagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChampagneWallpaperServiceTest
{
	@Test
	public void engineDecodesTheBackgroundAtTheSurfaceSizeAgainWhenItTurnsOrIsDestroyed() throws Exception
	{
		WallpaperService.Engine engine = Robolectric.setupService(ChampagneWallpaperService.class).onCreateEngine();
		Field background = engine.getClass().getDeclaredField("background");
		background.setAccessible(true);

		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 300, 500);
		Bitmap first = (Bitmap) background.get(engine);
		assertEquals(300, first.getWidth());
		assertEquals(500, first.getHeight());
		// The resize below happens while the engine is visible, as on a running wallpaper.
		engine.onVisibilityChanged(true);
		// turning the device resizes the surface without destroying it
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 500, 300);
		assertEquals(500, ((Bitmap) background.get(engine)).getWidth());

		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		// Destroying the surface must release the bitmap and leave the field null.
		assertNull(background.get(engine));
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 200, 100);
		Bitmap second = (Bitmap) background.get(engine);
		assertEquals(200, second.getWidth());
		assertEquals(100, second.getHeight());
	}
}
