/*
 * Animates a glass of champagne on a SurfaceView: a render thread repeatedly locks the canvas and,
 * under the holder lock, calls updateState and then draw. updateState runs a pour state machine
 * (READYTOFILL, FILLING, IDLE, DRINKING) that raises or lowers fillLevel, spawns and moves
 * bubbles, and plays the pour and drink sounds. Accelerometer events arrive in onSensorChanged,
 * are smoothed and handed to the render thread through rawGravity and sensorDirty; updateLiquid
 * eases currentGravity toward them and rebuilds liquidMatrix and clipPath. computeLayout, run from
 * surfaceChanged, sets the sizes that bubbles, foam and the liquid rectangle depend on, and
 * loadSounds replaces fillDuration with the pour sound's length.
 */
package com.zenrarix.virtualchampagne;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class ChampagneSurfaceView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback {

	/**
	 * Resource ids of the 41 foam frames, resolved by name in the constructor; the array is
	 * static, so every instance writes the same ids into it.
	 */
	private static final int[] foamFrameIds = new int[41];
	/**
	 * updateState moves from READYTOFILL to FILLING on the first frame, to IDLE once fillDuration
	 * has elapsed, and between IDLE and DRINKING as isPouring changes.
	 */
	private static enum PourState {READYTOFILL, FILLING, IDLE, DRINKING};
	RenderThread renderThread;
	/**
	 * Set by the players' onPrepared listeners; fillSoundPending records a pour start that was
	 * requested before the pour player was ready.
	 */
	boolean fillSoundReady = false;
	boolean drinkSoundReady = false;
	boolean fillSoundPending = false;
	Display display;
	Random random;
	/**
	 * Used only for bubble start heights; its seed is half the time seed, so it differs from the
	 * seed of random.
	 */
	Random heightRandom;
	private static enum BubbleState {APPEARING, MOVING};
	private int viewWidth, viewHeight;
	private float centerX, centerY, offsetX, baseY;
	/**
	 * tiltRadius times the absolute gravity y component gives tiltOffset, an extra downward shift
	 * of the liquid.
	 */
	private float tiltRadius, tiltOffset;
	private long lastUpdateTime;
	private int bottleHeight;
	/**
	 * Milliseconds collected toward the next bubble spawn; the remainder carries over between
	 * frames.
	 */
	private int bubbleTimer;
	private int fillElapsed;
	private float fillLevel;
	private boolean soundMuted;
	/**
	 * Long.MIN_VALUE means the spill timer in the DRINKING state has not started.
	 */
	private long drinkStartTime=Long.MIN_VALUE;
	public MainActivity mainActivity;
	/**
	 * -1 means the foam loop clock has not started; drawFoam sets it on first use.
	 */
	private long foamStartTime=-1;
	private boolean foamReversed=false;
	/**
	 * Integer.MIN_VALUE forces drawFoam to decode a bitmap on its first call.
	 */
	private int foamFrame=Integer.MIN_VALUE;
	private Context context;
	private Resources resources;
	private String packageName;
	private PourState pourState;
	private MediaPlayer pourSound;
	private MediaPlayer drinkSound;
	private Vector<Bubble> bubbles;
	private int bubbleMinX, bubbleMaxX;
	private float maxRadius;
	private final int bubbleSizeBase;
	private final int bubbleSizeRange;
	private final int bubbleSpeedBase;
	private final int bubbleSpeedRange;
	private int bubbleInterval;
	private final int bubbleDuration;
	private int fillDuration;
	private final float drinkSpeed;
	private Matrix foamMatrix;
	Bitmap foamBitmap;
	private float bubbleScale;
	float foamOffsetY;
	private Matrix liquidMatrix;
	private Matrix backgroundMatrix;
	private Bitmap[] bubbleBitmaps;
	private Rect[] bubbleSrcRects;
	private Rect bubbleDst;
	private Bitmap backgroundBitmap;
	private Rect backgroundSrc;
	private Rect backgroundDst;
	private Path clipPath;
	private Path liquidPath;
	/**
	 * Gravity passes through smoothedGravity (null until the first sensor event), then rawGravity
	 * with sensorDirty set, then the normalised targetGravity, and finally currentGravity, which
	 * eases toward it; Float.MAX_VALUE in currentGravity means not yet initialised.
	 */
	private float[] rawGravity;
	private float[] targetGravity;
	private float[] currentGravity;
	/**
	 * Two points (x0, y0, x1, y1) on the liquid surface in unrotated liquid space; computeLayout
	 * sets only the x values, so both y values stay 0, and mappedBottlePoints holds them after
	 * liquidMatrix.
	 */
	private float[] bottlePoints;
	private float[] mappedBottlePoints;
	private float[] smoothedGravity;
	private boolean sensorDirty;
	SurfaceHolder surfaceHolder;

	/**
	 * Size of foam frame 0; drawFoam uses it to scale and tile every frame.
	 */
	int foamWidth;
	int foamHeight;

	public ChampagneSurfaceView(Context context) {
		this(context, null);
	}

	public ChampagneSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ChampagneSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Registers this view for surface callbacks, so the render thread starts and stops with
		// the surface.
		this.attachHolder(getHolder(), true);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		random = new Random(System.currentTimeMillis());
		heightRandom = new Random(System.currentTimeMillis()/2);

		this.context=context;
		resources=context.getResources();
		packageName= context.getPackageName();

		pourState=PourState.READYTOFILL;

		bubbles=new Vector<Bubble>();

		// Looks up "champagne_foam_0" through "champagne_foam_40"; getIdentifier returns 0 for a
		// name it cannot find.
		for(int i=0; i<foamFrameIds.length; i++)
			foamFrameIds[i]=resources.getIdentifier("champagne_foam_"+i, "drawable", packageName);

		this.setSoundEffectsEnabled(false);

		bubbleSizeBase=resources.getInteger(R.integer.bubbles_size_base);
		bubbleSizeRange=resources.getInteger(R.integer.bubbles_size_range);
		bubbleSpeedBase=resources.getDimensionPixelSize(R.dimen.bubbles_speed_base);
		bubbleSpeedRange=resources.getDimensionPixelSize(R.dimen.bubbles_speed_range);
		bubbleInterval=resources.getInteger(R.integer.champagne_bubbles_interval_default);
		bubbleDuration=resources.getInteger(R.integer.chamapgne_bubbles_visable_duration);
		fillDuration=resources.getInteger(R.integer.champagne_bottle_fill_duration);
		// Divided by 1000 so that updateState can multiply it by elapsed milliseconds.
		drinkSpeed=resources.getDimensionPixelSize(R.dimen.drinking_speed)/1000.0F;

		foamMatrix=new Matrix();
		liquidMatrix=new Matrix();
		backgroundMatrix=new Matrix();

		bubbleBitmaps=new Bitmap[3];
		bubbleBitmaps[0]=((BitmapDrawable) resources.getDrawable(R.drawable.champagne_bubble)).getBitmap();
		bubbleBitmaps[1]=((BitmapDrawable) resources.getDrawable(R.drawable.champagne_bubble2)).getBitmap();
		bubbleBitmaps[2]=((BitmapDrawable) resources.getDrawable(R.drawable.champagne_bubble3)).getBitmap();

		bubbleSrcRects=new Rect[4];
		bubbleSrcRects[0]=new Rect(0, 0, bubbleBitmaps[0].getWidth(), bubbleBitmaps[0].getHeight());
		bubbleSrcRects[1]=new Rect(0, 0, bubbleBitmaps[1].getWidth(), bubbleBitmaps[1].getHeight());
		bubbleSrcRects[2]=new Rect(0, 0, bubbleBitmaps[2].getWidth(), bubbleBitmaps[2].getHeight());
		bubbleDst=new Rect();

		backgroundBitmap=((BitmapDrawable) resources.getDrawable(R.drawable.champagne_bg)).getBitmap();
		backgroundSrc=new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
		backgroundDst=new Rect();

		clipPath=new Path();
		liquidPath=new Path();

		rawGravity=new float[2];
		targetGravity=new float[2];
		currentGravity=new float[2];

		bottlePoints=new float[4];
		mappedBottlePoints=new float[4];

		// Frame 0 is decoded here only to read its width and height.
		Bitmap bitmap=BitmapFactory.decodeResource(resources, foamFrameIds[0]);
		foamWidth=bitmap.getWidth();
		foamHeight=bitmap.getHeight();
	}

	public void attachHolder(SurfaceHolder h, boolean showToasts) {
		this.surfaceHolder = h;
		this.surfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Reset game state
		resetPlayback();
		// A thread is started only when none is running; from API 23 on, the start is posted 50 ms
		// later through a Handler on the calling thread's looper.
		if (renderThread==null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				new Handler().postDelayed
						(new Runnable() {
							@Override
							public void run() {
								renderThread = new RenderThread();
								renderThread.setRunning(true);
								renderThread.start();
							}
						}, 50);
			}
			else {
				renderThread = new RenderThread();
				renderThread.setRunning(true);
				renderThread.start();
			}
		}
		DebugLog.log("SurfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		computeLayout();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopRendering();
	}

	/**
	 * Clears the running flag, then blocks until the loop exits, retrying join after interrupts;
	 * renderThread is cleared so that the next surfaceCreated starts a new thread.
	 */
	public void stopRendering() {
		if (renderThread != null) {
			boolean retry = true;
			renderThread.setRunning(false);
			while (retry) {
				try {
					renderThread.join();
					renderThread = null;
					retry = false;
				} catch (InterruptedException e) {
					// Do nothing, try again.
				}
			}
		}
	}

	/**
	 * Draws with no frame pacing, so the rate is set by lockCanvas; when lockCanvas returns null,
	 * the pass is skipped and the loop tries again.
	 */
	public class RenderThread extends Thread {
		// Flag to signal the thread it's time to stop
		private volatile boolean running = false;

		public void setRunning(boolean running) {
			this.running = running;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void run() {
			Canvas c;
			while (running) {
				c = null;
				try {
					c = surfaceHolder.lockCanvas(null);
					if (c != null) {
						// onSensorChanged writes gravity under the same lock, so a frame never
						// sees a half-written pair.
						synchronized (surfaceHolder) {
							updateState();
							draw(c);
						}
					}
				} finally { // Do this in a finally so that if an exception is thrown during the above,
					// we don't leave the Surface in an inconsistent state
					if (c != null) {
						try {
							// An IllegalArgumentException from posting is ignored and the loop
							// goes on.
							surfaceHolder.unlockCanvasAndPost(c);
						} catch (IllegalArgumentException e) {
						}
					}
				}
			}
		}
	}


	/**
	 * Field initialisers run when updateBubbles creates the bubble and read the layout fields, so
	 * computeLayout must have run first; Random.nextInt throws if a bound is zero or less, e.g.
	 * bubbleSizeBase 10 with range 5 gives maxSize 10 to 14.
	 */
	private class Bubble {

		private int size;
		private int age;
		private int maxSize=bubbleSizeBase+random.nextInt(bubbleSizeRange);
		private float speed=(bubbleSpeedBase+random.nextInt(bubbleSpeedRange))/1000.0F;
		private int posX=bubbleMinX+random.nextInt(bubbleMaxX-maxSize);
		/**
		 * The start height lies from 0 to bottleHeight-1 in liquid coordinates, where 0 is the
		 * liquid surface.
		 */
		private float posY=heightRandom.nextInt(bottleHeight);
		private BubbleState state=BubbleState.APPEARING;
		private int imageIndex=random.nextInt(bubbleBitmaps.length);
	}

	public void updateState() {

		// On the first frame after a reset this switches READYTOFILL to FILLING, so the fill
		// starts as soon as rendering does.
		startFill();

		// Time since the last update, capped at 500 ms
		long updateTime=System.currentTimeMillis();
		// After a reset lastUpdateTime is 0, so the difference is huge and its int cast may have
		// either sign; the clamp turns that into 0 or 500, e.g. a 30 ms frame stays 30 and a 2 s
		// stall becomes 500.
		int elapsed=(int) (updateTime-lastUpdateTime);

		lastUpdateTime=updateTime;
		if(elapsed<0)
			elapsed=0;
		else if(elapsed>500)
			elapsed=500;

		switch(pourState) {

			case FILLING:

				fillElapsed+=elapsed;

				// Linear fill in integer arithmetic: fillElapsed 1000, bottleHeight 800 and
				// fillDuration 4000 give fillLevel 200.
				if(fillElapsed<fillDuration)
					fillLevel=fillElapsed*bottleHeight/fillDuration;
				else {

					// At the end of the fill the pour sound is paused and rewound, so startFill
					// can play it again from the start.
					if(pourSound!=null && fillSoundReady)
						try {
							if(pourSound.isPlaying()) {
								pourSound.pause();
								pourSound.seekTo(0);
							}
						}
						catch(IllegalStateException e) {}
					fillLevel=bottleHeight;
					pourState=PourState.IDLE;
				}

				updateLiquid();
				updateBubbles(elapsed);
				break;

			case IDLE:
				updateLiquid();
				updateBubbles(elapsed);

				// IDLE turns into DRINKING once the tilted surface line reaches the top edge, as
				// isPouring reports.
				if(isPouring()) {

					if(!soundMuted && drinkSound!=null && drinkSoundReady)
						try {
							if(!drinkSound.isPlaying())
								drinkSound.start();
						}
						catch(IllegalStateException e) {
						}


					pourState=PourState.DRINKING;
				}

				break;

			case DRINKING:
				if(!soundMuted && drinkSound!=null && drinkSoundReady)
					try {
						if(!drinkSound.isPlaying())
							drinkSound.start();
					}
					catch(IllegalStateException e) {
					}

				updateLiquid();
				updateBubbles(elapsed);

				boolean isPouring;

				// These are the points mapped by the most recent isPouring call.
				float x0=mappedBottlePoints[0];
				float y0=mappedBottlePoints[1];
				float x1=mappedBottlePoints[2];
				float y1=mappedBottlePoints[3];

				// The side is chosen by the sign of gravity x: the surface line is tested by a
				// cross product against the top-left corner (0,0) or the top-right corner
				// (viewWidth,0), and a near-vertical line is judged by x0 alone.
				if(currentGravity[0]<0) {
					isPouring=Math.abs(x1-x0)<0.0001F?x0<0:(x0*(y1-y0)-y0*(x1-x0)<0);
				}
				else {
					isPouring=Math.abs(x1-x0)<0.0001F?x0>viewWidth:(-(viewWidth-x0)*(y1-y0)-y0*(x1-x0)<0);
				}


				if(isPouring) {

					fillLevel-=elapsed*drinkSpeed;

					if(drinkStartTime==Long.MIN_VALUE)
						drinkStartTime=System.currentTimeMillis();

					// More than 2000 ms after the first spilling frame, the activity is asked to
					// finish and this loop stops after the current frame.
					if(System.currentTimeMillis()-drinkStartTime>2000) {
						mainActivity.finishOnUiThread();
						renderThread.setRunning(false);
					}
				}
				else {
					// The level still drops here, and the state returns to IDLE only when a fresh
					// isPouring check, which also refreshes mappedBottlePoints, reports no
					// pouring.
					fillLevel-=elapsed*drinkSpeed;
					if(!isPouring())
						pourState=PourState.IDLE;
				}
				break;
		}
	}

	@Override
	public void draw(Canvas canvas) {

		// Clears every frame to transparent; before filling starts this clear is all that is
		// drawn.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		if(pourState!=PourState.READYTOFILL) {

			canvas.save();

			try {

				// clipPath is the liquid rectangle already transformed by liquidMatrix, so the
				// background shows only inside the tilted liquid.
				canvas.clipPath(clipPath);
				canvas.drawBitmap(backgroundBitmap, backgroundSrc, backgroundDst, null);

				// Bubble positions are in liquid space, so they take on the same tilt and level as
				// the clip.
				canvas.concat(liquidMatrix);

				Iterator<Bubble> iterator=bubbles.iterator();

				Bubble bubble;
				int posY;
				while(iterator.hasNext()) {

					bubble=iterator.next();
					posY=(int) bubble.posY;

					bubbleDst.set(bubble.posX, posY, bubble.posX+bubble.size, posY+bubble.size);
					canvas.drawBitmap(bubbleBitmaps[bubble.imageIndex], bubbleSrcRects[bubble.imageIndex], bubbleDst, null);
				}
			}
			finally {
				canvas.restore();
			}

			// Only the matrix is saved, and the clip was restored, so the foam can extend above
			// the liquid edge, where foamOffsetY places most of it.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);

			try {
				canvas.concat(liquidMatrix);
				drawFoam(canvas);
			}
			finally {
				canvas.restore();
			}
		}
	}

	private void drawFoam(Canvas canvas) {

		int mirrored, i, x;

		// Determine frame

		int frame;

		// Outside FILLING, each frame lasts 55 ms and the frames play 0 to 40 once, then swing
		// between 20 and 40.
		if(pourState!=PourState.FILLING) {

			if(foamStartTime==-1)
				foamStartTime=System.currentTimeMillis();

			frame=(int) (System.currentTimeMillis()-foamStartTime)/55;

			if(frame<0) {
				foamStartTime=System.currentTimeMillis();
				frame=0;
			}
			else if(frame>40) {
				// Past frame 40 the direction flips, and the clock is set 1100 ms back so that the
				// frame count resumes at 20; when reversed, 20 to 40 maps to 40 to 20, e.g. 30
				// stays 30 and 25 becomes 35.
				foamReversed^=true;
				foamStartTime=System.currentTimeMillis()-(40L*55L-20L*55L);
				frame=20;
			}

			if(foamReversed) {
				frame=40-(frame-20);
			}
		}
		else {
			// While filling, the frames count down with progress: fillElapsed 2000 of 4000 gives
			// 41-20 = 21, and 0 gives 41, which is clamped to 40.
			frame=41-(41*fillElapsed)/fillDuration;
		}

		if(frame<0)
			frame=0;

		if(frame>40)
			frame=40;

		// A new bitmap is decoded only when the frame index changes.
		if(foamFrame!=frame||foamFrame==Integer.MIN_VALUE) {
			foamFrame=frame;
			foamBitmap=BitmapFactory.decodeResource(resources, foamFrameIds[frame]);
		}

		// Width in pixels of one scaled foam tile.
		int dx=(int) (foamWidth*bubbleScale);

		switch(frame) {

			default:
				foamMatrix.setScale(bubbleScale, bubbleScale, 0, 0);
				foamMatrix.postTranslate(0, foamOffsetY);
				mirrored=0;
				x=0;

				// Tile the foam, mirroring every other tile
				for(i=0; i<maxRadius*2; i+=dx) {

					// Tiles alternate between normal and mirrored: the first covers 0 to dx; a
					// mirrored one, translated to x=2dx with a negative scale, covers dx to 2dx;
					// the next normal one starts at 2dx, so the edges meet until 2*maxRadius is
					// covered.
					canvas.drawBitmap(foamBitmap, foamMatrix, null);
					mirrored^=1;

					if(mirrored!=0) {
						x+=dx*2;
						foamMatrix.setScale(-bubbleScale, bubbleScale, 0, 0);
					}
					else
						foamMatrix.setScale(bubbleScale, bubbleScale, 0, 0);

					foamMatrix.postTranslate(x, foamOffsetY);
				}

				break;
		}
	}


	/**
	 * Converts the latest sensor gravity into liquidMatrix and clipPath; called every frame and
	 * from computeLayout.
	 */
	private final void updateLiquid() {

		float length, step;
		int i;

		if(sensorDirty) {

			sensorDirty=false;

			length=0;

			for(i=0; i< rawGravity.length; i++)
				length+= rawGravity[i]* rawGravity[i];

			length=(float) Math.sqrt(length);

			// A near-zero gravity vector returns early, leaving the matrix and clip from the last
			// frame.
			if(length>0.0001F)
				for(i=0; i< rawGravity.length; i++)
					targetGravity[i]= rawGravity[i]/length;
			else
				return;
		}

		// The first call after resetPlayback snaps to the target instead of easing from
		// Float.MAX_VALUE.
		if(currentGravity[0]==Float.MAX_VALUE) {
			currentGravity[0]=targetGravity[0];
			currentGravity[1]=targetGravity[1];
		}

		// Each component moves 10% of its gap per frame, at least 0.0005, and never past the
		// target, e.g. 0 toward 1 gives 0.1, then 0.19.
		if(currentGravity[0]!=targetGravity[0])
			if(currentGravity[0]>targetGravity[0]) {
				step=Math.max(0.0005F, (currentGravity[0]-targetGravity[0])*0.1F);
				currentGravity[0]-=step;
				if(currentGravity[0]<targetGravity[0])
					currentGravity[0]=targetGravity[0];
			}
			else {
				step=Math.max(0.0005F, (targetGravity[0]-currentGravity[0])*0.1F);
				currentGravity[0]+=step;

				if(currentGravity[0]>targetGravity[0])
					currentGravity[0]=targetGravity[0];
			}


		if(currentGravity[1]!=targetGravity[1])

			if(currentGravity[1]>targetGravity[1]) {
				step=Math.max(0.0005F, (currentGravity[1]-targetGravity[1])*0.1F);
				currentGravity[1]-=step;
				if(currentGravity[1]<targetGravity[1])
					currentGravity[1]=targetGravity[1];
			}
			else {
				step=Math.max(0.0005F, (targetGravity[1]-currentGravity[1])*0.1F);
				currentGravity[1]+=step;
				if(currentGravity[1]>targetGravity[1])
					currentGravity[1]=targetGravity[1];
			}

		liquidMatrix.reset();
		// Rotates about the view centre with sine -gx and cosine gy; upright gravity (0,1) gives
		// no rotation.
		liquidMatrix.setSinCos(-currentGravity[0], currentGravity[1], centerX, centerY);

		tiltOffset=Math.abs(tiltRadius*currentGravity[1]);

		// Pre-translation applies before the rotation, so the rectangle is shifted left by
		// maxRadius-centerX and its top placed at baseY-fillLevel+tiltOffset before it turns.
		liquidMatrix.preTranslate(offsetX, baseY-fillLevel+tiltOffset);
		clipPath.reset();
		clipPath.addPath(liquidPath, liquidMatrix);
	}

	/**
	 * The values are read by the render thread on its next update; bubbleInterval sets the spacing
	 * of bubble spawns in ms.
	 */
	public void applySettings(ChampagneSettings settings) {
		bubbleInterval=settings.bubbleInterval;
		soundMuted=settings.soundOff;
		invalidate();
	}


	/**
	 * Returns to READYTOFILL unless the glass is IDLE, and resets gravity to upright with
	 * smoothing cleared.
	 */
	private void resetPlayback() {

		if(pourState!=PourState.IDLE)
			resetToReady();

		// 0 makes the first elapsed time clamp to 0 or 500 in updateState.
		lastUpdateTime=0;
		smoothedGravity=null;

		foamStartTime=-1;
		targetGravity[0]=0.0F;
		targetGravity[1]=1.0F;

		rawGravity[0]=0.0F;
		rawGravity[1]=1.0F;

		currentGravity[0]=Float.MAX_VALUE;
		currentGravity[1]=Float.MAX_VALUE;
		sensorDirty= false;

		if(pourSound!=null && fillSoundReady)
			try {
				if(pourSound.isPlaying()) {
					pourSound.pause();
					pourSound.seekTo(0);
				}
			}
			catch(IllegalStateException e) {
			}

		if(drinkSound!=null && drinkSoundReady)
			try {
				if(drinkSound.isPlaying()) {
					drinkSound.pause();
					drinkSound.seekTo(0);
				}
			}
			catch(IllegalStateException e) {
			}
	}

	/**
	 * Each player is created only once; the pour player's duration then becomes fillDuration, so
	 * the fill lasts exactly as long as the pour sound.
	 */
	public void loadSounds() {

		if(pourSound==null) {
			pourSound=MediaPlayer.create(context, R.raw.champagne_glass_pour);
			if(pourSound!=null) {

				pourSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {

						fillSoundReady=true;

						// Plays a pour start that startFill deferred, but only if the fill is
						// still running.
						if(fillSoundPending) {

							fillSoundPending=false;

							if(pourState==PourState.FILLING)
								pourSound.start();
						}
					}
				});

				pourSound.setLooping(false);
				fillDuration=pourSound.getDuration();
			}
		}

		if(drinkSound==null) {
			drinkSound=MediaPlayer.create(context, R.raw.champagne_glass_drink);
			drinkSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					drinkSoundReady=true;
				}
			});
		}
		resetPlayback();
	}

	private void computeLayout() {

		viewWidth=getWidth();
		viewHeight=getHeight();

		centerX=viewWidth>>1;
		centerY=viewHeight>>1;

		backgroundDst.right=viewWidth;
		// The background is scaled to the view width keeping its aspect ratio and stretched to at
		// least the view height, e.g. a 1000x1500 bitmap in a 600-wide view gets bottom 900.
		backgroundDst.bottom=viewWidth*backgroundBitmap.getHeight()/backgroundBitmap.getWidth();

		if(backgroundDst.bottom<viewHeight)
			backgroundDst.bottom=viewHeight;

		bottleHeight=(resources.getInteger(R.integer.champagne_bottle__height_perc)*viewHeight)/100;

		// Half the diagonal plus a quarter of the width, e.g. 600x1000 gives 583.1+150 = 733.1, so
		// the liquid rectangle covers the screen at any angle.
		maxRadius=(float) Math.sqrt(centerX*centerX+centerY*centerY)+viewWidth*0.25F;
		offsetX=-maxRadius+centerX;
		baseY=viewHeight;

		float backgrdScale=(maxRadius+centerX/2.0F)*2.0F/backgroundBitmap.getWidth();
		backgroundMatrix.reset();
		backgroundMatrix.postScale(backgrdScale, backgrdScale, 0, 0);
		backgroundMatrix.postTranslate(-centerX/2.0F, 0);

		liquidPath.reset();
		// The liquid rectangle spans -w/2 to 3w across and 1.5h down from the surface, in liquid
		// space.
		liquidPath.addRect(-viewWidth/2, 0, viewWidth*3, viewHeight+viewHeight/2, Path.Direction.CW);

		bubbleMinX=(int) (maxRadius-(viewHeight>>1));
		bubbleMaxX=viewHeight;
		// With offsetX = centerX-maxRadius, these x values land at 0 and viewWidth when upright,
		// marking the surface across the full width.
		bottlePoints[0]=maxRadius-(viewWidth>>1);
		bottlePoints[2]=bottlePoints[0]+viewWidth;

		// Derived from the bottle height percentage applied to both height and width, offset by
		// the view centre.
		tiltRadius=bottleHeight-centerY-(resources.getInteger(R.integer.champagne_bottle__height_perc)*viewWidth)/100+centerX;

		// Foam is 22% of the view height and raised by three quarters of that, so most of it sits
		// above the surface.
		float targetHeight=0.22F*viewHeight;
		bubbleScale=targetHeight/foamHeight;
		foamOffsetY=-targetHeight*0.75F;

		// Rebuilds the matrix and clip for the new size.
		updateLiquid();
	}

	/**
	 * The ready flags are cleared with the players, so later calls skip the released objects.
	 */
	public void releaseSounds() {
		if(pourSound!=null)
			pourSound.release();
		pourSound=null;
		fillSoundReady=false;

		if(drinkSound!=null)
			drinkSound.release();
		drinkSound=null;
		drinkSoundReady=false;
	}

	public void startFill() {

		// Acts only in READYTOFILL; when the pour sound is not prepared yet, the start is deferred
		// through fillSoundPending, and a muted setting plays nothing.
		if(pourState==PourState.READYTOFILL) {

			fillElapsed=0;
			tiltOffset = 0.0F;

			liquidMatrix.reset();

			fillLevel=0.0F;

			if(!soundMuted && pourSound!=null) {
				if(fillSoundReady)
					try {
						if(!pourSound.isPlaying())
							pourSound.start();
					}
					catch(IllegalStateException e) {
					}
				else
					fillSoundPending=true;
			}

			pourState=PourState.FILLING;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Transform for rotations.

		float values[]=new float[event.values.length];

		for(int i=0; i<values.length; i++)
			values[i]=event.values[i];

		// Remaps the axes for 90 and 270 degree display rotations so that x and y follow the
		// screen; other rotations keep the raw values.
		switch(display.getRotation()) {

			case Surface.ROTATION_0:
				break;

			case Surface.ROTATION_90:
				values[0]=-event.values[1];
				values[1]=event.values[0];
				break;

			case Surface.ROTATION_180:
				break;
			case Surface.ROTATION_270:
				values[0]=event.values[1];
				values[1]=-event.values[0];
				break;
		}

		if(smoothedGravity==null) {

			smoothedGravity=new float[2];

			for(int i=0; i<smoothedGravity.length; i++)
				smoothedGravity[i]=values[i];
		}

		// Low-pass filter keeping 80% of the old value, e.g. old 0 and new 10 give about 2.0.
		for(int i=0; i<smoothedGravity.length; i++)
			smoothedGravity[i]=smoothedGravity[i]*0.8F+values[i]*0.19999999F;

		// Tilt is ignored until filling starts. It is written under the holder lock that the render
		// thread holds while it reads it.
		if(pourState!=PourState.READYTOFILL) {
			// The x component is negated here, so a positive rawGravity x turns the liquid through
			// the negative sine in updateLiquid.
			synchronized (surfaceHolder) {
				rawGravity[0]=-smoothedGravity[0];
				rawGravity[1]=smoothedGravity[1];

				sensorDirty=true;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private boolean isPouring() {

		// Maps the surface endpoints through the current liquidMatrix; the DRINKING case reads the
		// result too.
		liquidMatrix.mapPoints(mappedBottlePoints, bottlePoints);

		float x0=mappedBottlePoints[0];
		float x1=mappedBottlePoints[2];
		float y0=mappedBottlePoints[1];
		float y1=mappedBottlePoints[3];

		// A right end that is not to the right of the left end means the glass is turned about 90
		// degrees or more.
		if(x1-x0<0.0001F)
			return true;

		// Liquid surface line crosses above the top edge at the left or right border
		if((y1-y0)*(0-x0)/(x1-x0)+y0<0)
			return true;

		// Same height test as above, at the right border.
		if((y1-y0)*(viewWidth-x0)/(x1-x0)+y0<0)
			return true;

		return false;
	}

	private void updateBubbles(int elapsed) {

		Bubble bubble;
		Iterator<Bubble> iterator;

		bubbleTimer+=elapsed;

		// Several bubbles can spawn in one frame, e.g. 500 ms elapsed with a 100 ms interval gives
		// five.
		while(bubbleTimer>=bubbleInterval) {
			bubbleTimer-=bubbleInterval;
			bubbles.add(new Bubble());
		}

		iterator=bubbles.iterator();

		while(iterator.hasNext()) {

			bubble=iterator.next();

			switch(bubble.state) {

				case APPEARING:

					bubble.age+=elapsed;

					// Growth is linear with age, e.g. age 150 of 300 with maxSize 12 gives size 6.
					if(bubble.age<bubbleDuration) {
						bubble.size=bubble.age*bubble.maxSize/bubbleDuration;
					}
					else {
						// Time past the growth phase is turned into rising distance, so none of it
						// is lost.
						bubble.posY-=bubble.speed*(bubble.age-bubbleDuration);
						bubble.size=bubble.maxSize;
						bubble.state=BubbleState.MOVING;
					}

					break;

				case MOVING:
					bubble.posY-=bubble.speed*elapsed;
					// Removed once its bottom edge reaches the surface line at y=0.
					if(bubble.posY<=-bubble.size)
						iterator.remove();
					break;
			}
		}
	}

	/**
	 * Clears bubbles and foam timing and stops both sounds, rewinding them, so the next startFill
	 * begins from an empty glass.
	 */
	private void resetToReady() {
		bubbles.removeAllElements();
		pourState=PourState.READYTOFILL;
		foamStartTime=-1;
		foamReversed=false;

		if(pourSound!=null && fillSoundReady)
			try {
				if(pourSound.isPlaying()) {
					pourSound.pause();
					pourSound.seekTo(0);
				}
			}
			catch(IllegalStateException e) {
			}

		if(drinkSound!=null && drinkSoundReady)
			try {
				if(drinkSound.isPlaying()) {
					drinkSound.pause();
					drinkSound.seekTo(0);
				}
			}
			catch(IllegalStateException e) {
			}
	}
}
