/*
 * Builds ACTION_VIEW intents for the publisher's social and store pages and starts them through
 * the private open method. open tries an app link, such as a market or Facebook page link, first;
 * when no activity answers it, open retries once with a web fallback. createFacebookIntent only
 * builds an intent, and the caller starts it.
 */
package com.zenrarix.virtualchampagne.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrarix.virtualchampagne.R;

/**
 * Opens the publisher's pages: Facebook, Twitter, the store's pages and search.
 */
public class ShareHelper
{
	private static ShareHelper instance;

	public static ShareHelper getInstance(Context context)
	{
		// Created on the first call and shared by every later call.
		if (instance == null)
			instance = new ShareHelper();
		return instance;
	}

	/**
	 * The Facebook app's page when that app is installed, else the web page.
	 */
	public static Intent createFacebookIntent(PackageManager packageManager, String url, String pageId)
	{
		try
		{
			// Only the Facebook app's package is checked; when it is missing, the exception
			// selects the web url.
			packageManager.getPackageInfo("com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
	}

	public static void openTwitter(Activity activity)
	{
		// Passes no fallback, so when no activity answers the Twitter page, nothing opens.
		open(activity, activity.getString(R.string.twitter_www), null);
	}

	public void showMoreApps(Activity activity, String publisher)
	{
		open(activity, "market://search?q=pub:" + publisher, "https://play.google.com/store/search?q=pub:" + publisher);
	}

	public void rateApp(Activity activity, String appPackage, String link)
	{
		open(activity, "market://details?id=" + appPackage, link);
	}

	/**
	 * Opens the link, or the fallback when no activity answers the link. Nothing happens when
	 * neither is answered.
	 */
	private static void open(Activity activity, String link, String fallback)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		catch (ActivityNotFoundException e)
		{
			// The retry passes a null fallback, so at most two starts are tried.
			if (fallback != null)
				open(activity, fallback, null);
		}
	}
}
