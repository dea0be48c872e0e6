/*
 * Runs a live wallpaper that draws one bitmap resource stretched to the wallpaper surface. When
 * the surface changes size, the engine stores the new size and decodes the bitmap again. It
 * decodes in two passes: a bounds-only read picks a power-of-detail sample size, then an exact
 * scale brings the bitmap to the surface size. Decoding and drawing share a lock so a draw never
 * reads the bitmap while it is being replaced. The engine redraws when the wallpaper becomes
 * visible and drops the bitmap when the surface is destroyed.
 */
package com.zenrarix.virtualchampagne;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Live wallpaper service
 */
public class ChampagneWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    /**
     * Subsampling first keeps the full-size image out of memory. The exact scale then fixes the
     * remaining mismatch, so the result is always dstWidth by dstHeight.
     */
    static public Bitmap decodeScaledBitmap(Resources resources, int id, int dstWidth, int dstHeight) {
        Bitmap tmp = decodeSampledBitmap(resources, id, dstWidth, dstHeight);
        return Bitmap.createScaledBitmap(tmp, dstWidth, dstHeight, true);
    }

    static private Bitmap decodeSampledBitmap(Resources resources, int id, int dstWidth,
                                              int dstHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);

        options.inSampleSize = calculateInSampleSize(options, dstWidth, dstHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, id, options);
    }

    /**
     * The ratio of the shorter source side is used. Example: a 2160x3840 source for a 1080x1920
     * surface is portrait, so the width ratio round(2160/1080)=2 is used and the bitmap decodes at
     * 1080x1920.
     */
    static private int calculateInSampleSize(BitmapFactory.Options options, int dstWidth, int dstHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // If the source already fits in both directions, the sample size stays 1 and no
        // subsampling happens.
        if (height > dstHeight || width > dstWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) dstHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) dstWidth);
            }
        }
        return inSampleSize;
    }

    private class WallpaperEngine extends Engine {

        /**
         * Guards background between loadBackground and drawBackground, which can run at different
         * times.
         */
        private Object drawLock = new Object();
        private Bitmap background;
        private int surfaceWidth;
        private int surfaceHeight;
        private int frameIndex;

        public WallpaperEngine() {}

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Redraws only when the wallpaper becomes visible; hiding it does nothing.
            if (visible) {
                drawBackground();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing the bitmap makes the next onSurfaceChanged reload it, because the null
            // check there triggers a decode.
            background = null;
            System.gc();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.surfaceWidth = width;
            this.surfaceHeight = height;
            // Reloads when no bitmap is held or the surface changed size, as on rotation, so the
            // bitmap always matches the surface.
            if (background == null || background.getWidth() != width || background.getHeight() != height) {
                loadBackground(frameIndex);
            }
            super.onSurfaceChanged(holder, format, width, height);
        }

        private void drawBackground() {

            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null, for example when the surface is not ready, so both
                // the draw and the unlock check for null.
                c = holder.lockCanvas();
                synchronized (drawLock) {
                    if ((c != null) && (background != null))
                        c.drawBitmap(background, 0f, 0f, null);
                }
            } finally {
                // The canvas must be posted only if it was actually locked.
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }
        }

        private void loadBackground(int frameIndex) {
            synchronized (drawLock) {
                // surfaceWidth and surfaceHeight must be set before this call, which
                // onSurfaceChanged does first.
                background = decodeScaledBitmap(ChampagneWallpaperService.this.getResources(),
                        R.drawable.champagne_bg,
                        surfaceWidth,
                        surfaceHeight);
            }
            // Drawing happens after the lock is released; drawBackground takes the lock again
            // itself.
            drawBackground();
        }
    }
}
