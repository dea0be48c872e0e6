/*
 * Runs the main menu. Its six buttons start hidden and slide in once per activity instance,
 * revealed when their animation starts while the activity is visible. Button handlers open the
 * drinking screen, settings, instructions, Facebook, Twitter or more apps. Before opening the
 * drinking screen, a stored timestamp decides whether to show the rate dialog. On first run, the
 * instructions dialog appears once. On API 14 and later, a background thread wakes every five
 * seconds and, through a Handler on the UI thread, shakes a random other-app icon while the menu
 * is visible.
 */
package com.zenrarix.virtualchampagne;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zenrarix.virtualchampagne.helpers.OtherAppsHelper;
import com.zenrarix.virtualchampagne.helpers.ShareHelper;

import java.util.Random;

public class MenuActivity extends Activity
{
	/**
	 * Self-reference used by the rotator runnable to look up views.
	 */
	MenuActivity menuActivity;
	ShareHelper shareHelper;
	private LinearLayout startButton;
	private LinearLayout settingsButton;
	private LinearLayout infoButton;
	private LinearLayout facebookButton;
	private LinearLayout twitterButton;
	private LinearLayout moreAppsButton;
	/**
	 * Created when the activity is constructed on the UI thread, so posted runnables run there and
	 * may touch views.
	 */
	Handler handler = new Handler();
	private ChampagneSettings settings;
	IconRotatorThread rotatorThread;
	/**
	 * Shared with IconRotatorThread: the loop runs while this is true, and onDestroy clears it.
	 */
	private boolean rotating = true;
	/**
	 * Set true in onResume and false in onPause. It gates both button reveals and icon shaking.
	 */
	private boolean visible;
    private final int[] otherAppIds = {
		R.id.otherapps_1, 
		R.id.otherapps_2, 
		R.id.otherapps_3, 
		R.id.otherapps_4,
    };

	private Animation slideInAnimation;
	
	private Animation slideOutAnimation;
	Resources resources;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        menuActivity = this;
        resources = getResources();
        setContentView(R.layout.mainmenu_view);
		settings = new ChampagneSettings(getResources());
		settings.load(getSharedPreferences("VirtualChampagneDrinking_shared", MODE_PRIVATE), getResources());
		
		startButton = findViewById(R.id.button_start);
		settingsButton = findViewById(R.id.button_settings);
		infoButton= findViewById(R.id.button_info);
		facebookButton = findViewById(R.id.button_facebook);
		twitterButton = findViewById(R.id.button_twitter);
		moreAppsButton = findViewById(R.id.button_moreapps);

		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein);
		// Each slide waits 500 ms and then runs for 700 ms.
		slideInAnimation.setStartOffset(500);
		slideInAnimation.setDuration(700);
		
		slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

				// Buttons are made visible only as the slide begins. If the activity has been
				// paused by then, they stay hidden.
				if ( visible)
				{
					DebugLog.log("animation started. visable");
					startButton.setVisibility(View.VISIBLE);
					infoButton.setVisibility(View.VISIBLE);
					twitterButton.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				DebugLog.log("animation ended");

			}
		});

		slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slideout);
		slideOutAnimation.setStartOffset(500);
		slideOutAnimation.setDuration(700);
		
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if ( visible)
				{
					DebugLog.log("animation started. visable");
					settingsButton.setVisibility(View.VISIBLE);
					facebookButton.setVisibility(View.VISIBLE);
					moreAppsButton.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				DebugLog.log("animation ended");

			}
		});
		
		
		shareHelper = ShareHelper.getInstance(this);
		
		// Hidden until the slide animations reveal them.
		startButton.setVisibility(View.INVISIBLE);
		settingsButton.setVisibility(View.INVISIBLE);
		infoButton.setVisibility(View.INVISIBLE);
		facebookButton.setVisibility(View.INVISIBLE);
		twitterButton.setVisibility(View.INVISIBLE);
		moreAppsButton.setVisibility(View.INVISIBLE);

    }
  
    public void onButtonSettings(View view)
    {
    	startActivity(new Intent(this, SettingsActivity.class));
    }

    public void drinkNewChampagne(View view)
    {
    	// check ttime to for rate dialog
    	if ( !settings.rated && settings.rateTime != 0 && System.currentTimeMillis() - settings.rateTime > 24*60*60*1000) // day delay
    	{
    		settings.rateTime = System.currentTimeMillis();
    		settings.save(getSharedPreferences("VirtualChampagneDrinking_shared", MODE_PRIVATE).edit());
    		// Id 1 is the rate dialog built in onCreateDialog.
    		showDialog(1);
    	}
    	else
    	{
    		if ( settings.rateTime == 0)
    		{
    			// first time, just mark time
    			settings.rateTime = 1;
        		settings.save(getSharedPreferences("VirtualChampagneDrinking_shared", MODE_PRIVATE).edit());
    		}
    		
    		startActivity(new Intent(this, MainActivity.class));
    	}
    }
    
    public void onButtonInstructions(View view)
    {
        showInstructions();
    }
    
    private void showInstructions() {
        new AlertDialog.Builder(this)
        .setMessage(R.string.onstart_dialog_msg)
        .setTitle(R.string.instructions)
        .setIcon(R.mipmap.ic_launcher)
        .setNegativeButton(R.string.video, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=WBLJ9qD5qNw")));
            }
        })
        .setPositiveButton(R.string.ok, null)
        .create()
        .show();
    }

    public void onButtonFacebook(View view) 
	{
    	String fbUrl = resources.getString(R.string.facebook_www);
    	
	 	try 
	 	{
	 		// Throws ActivityNotFoundException when no handler exists for the Facebook intent.
	 		startActivity(ShareHelper.createFacebookIntent(getPackageManager(), fbUrl, resources.getString(R.string.facebook_pageID)));
		}
		catch (ActivityNotFoundException e) 
		{
			// no Facebook app, fall back to the web page
			try
			{
				// If no browser exists either, the press is silently ignored.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl)));
			}
			catch (ActivityNotFoundException ignored)
			{
			}
		}		
	}

    public void onButtonTwitter(View view)
    {
		ShareHelper.openTwitter(this);
    }

    public void onButtonMoreApps(View view)
    {
    	shareHelper.showMoreApps(this, "ExamplePublisher");
    }

	@Override
	public void onResume()
	{
		super.onResume();
		visible = true;
		// Reloaded on every resume so changes saved by SettingsActivity or by the rate dialog are
		// seen here.
		settings.load(getSharedPreferences("VirtualChampagneDrinking_shared", MODE_PRIVATE), resources);
		
		OtherAppsHelper.setupOtherAppsButtons(this, otherAppIds);
		OtherAppsHelper.updateOtherApps(this);
		
		DebugLog.log("onResume. starting animation");

		Bundle extras = getIntent().getExtras();
		
		// The flag is saved before the dialog is shown, so the instructions appear only on the
		// first resume ever.
		if(settings.firstTime) 
		{
			settings.firstTime = false;
			settings.save(getSharedPreferences("VirtualChampagneDrinking_shared", MODE_PRIVATE).edit());
			showInstructions();
		}

		// animationsStartedFlag makes later resumes skip this.
		startButtonAnimations();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Ensures only one rotator thread is created per activity instance.
			if ( rotatorThread == null)
			{
				rotatorThread = new IconRotatorThread();
				rotatorThread.start();
			}
		}
	}

	boolean animationsStartedFlag = false;
	
	private void startButtonAnimations() 
	{
		if ( !animationsStartedFlag)
		{
			startButton.setVisibility(View.INVISIBLE);
			settingsButton.setVisibility(View.INVISIBLE);
			infoButton.setVisibility(View.INVISIBLE);
			facebookButton.setVisibility(View.INVISIBLE);
			twitterButton.setVisibility(View.INVISIBLE);
			moreAppsButton.setVisibility(View.INVISIBLE);
	
			// Each Animation object drives three buttons, and its start listener reveals those
			// same three.
			startButton.startAnimation(slideInAnimation);
			infoButton.startAnimation(slideInAnimation);
			twitterButton.startAnimation(slideInAnimation);
			settingsButton.startAnimation(slideOutAnimation);
			facebookButton.startAnimation(slideOutAnimation);
			moreAppsButton.startAnimation(slideOutAnimation);
			
			animationsStartedFlag = true;
		}
	}
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
        	// Clearing rotating ends the loop, and interrupt wakes the thread from sleep so it
        	// sees the flag sooner.
        	rotating = false;
        	if ( rotatorThread != null)
        	{
            	rotatorThread.interrupt();
            	rotatorThread = null;
        	}
        }
    }

	@Override
	protected void onPause()
	{
		super.onPause();
		visible = false;
	}

    public class IconRotatorThread extends Thread
    {
    	@Override
    	public void run()
    	{
        	rotating = true;
        	while(rotating)
        	{
	    		try
	    		{
	    			// Any exception, including the InterruptedException from onDestroy, is
	    			// swallowed. The loop then checks rotating again.
	    			sleep(5000);
	    			handler.post(new Runnable(){
	
						@Override
						public void run()
						{
							if ( visible)
							{
								Random rnd = new Random();
								// Picks one of the four icons; an icon is shaken only if it is
								// currently visible.
								int index = rnd.nextInt(otherAppIds.length);
								View view = menuActivity.findViewById(otherAppIds[index]);
								if ( view != null && view.getVisibility() == View.VISIBLE)
									view.startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, R.anim.icon_vibration));
							}
						}});
	    		}
	    		catch(Exception e){}
        	}
    	}
    }

	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
	    // Get the layout inflater
	    LayoutInflater inflater = LayoutInflater.from(this);
	    
	    // Only id 1 is handled; any other id returns null.
	    switch(id) 
	    {   
	        case 1:
	        	 // Inflate and set the layout for the dialog
	           View rateLayout = inflater.inflate(R.layout.rate_layout, null);
	           builder.setTitle(R.string.app_name);
	           builder.setIcon(R.mipmap.ic_launcher_round);
	           
	           builder.setView(rateLayout);
	           
	           builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) 
	               {
	            	   settings.rated = true;
	            	   settings.save(getSharedPreferences("VirtualChampagneDrinking_shared", MODE_PRIVATE).edit());
	            	   // Marks the app as rated before opening the rating page, so the prompt
	            	   // never returns.
	            	   shareHelper.rateApp(MenuActivity.this, OtherAppsHelper.getAppPackage(310), OtherAppsHelper.getAppLink(310));
	               }
	           });
	
	           builder.setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) 
	               {
	            	   // rateTime was just set to now, so the day check fails and this goes
	            	   // straight to the drinking screen.
	            	   drinkNewChampagne(null);
	               }
	           });
	           
	        	return builder.create();
	        
	        default: break;
	    }
		return null;
	}
}
