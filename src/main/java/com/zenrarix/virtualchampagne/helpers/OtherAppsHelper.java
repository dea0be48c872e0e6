/*
 * Keeps a fixed catalogue of app ids and store packages, and ties layout buttons to it.
 * setupOtherAppsButtons must run first. It remembers the button ids, tags each found button with
 * the package of the next catalogue app that is not the running one, and makes a click open that
 * app's store page through ShareHelper. updateOtherApps then walks the same remembered ids and
 * shows only tagged buttons whose package is not installed. The remembered ids are static, so the
 * latest setup call decides which buttons every later update touches.
 */
package com.zenrarix.virtualchampagne.helpers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

/**
 * The publisher's catalogue and the icons that offer its other apps.
 */
public class OtherAppsHelper
{
	/**
	 * App ids and their packages. 310 is this app; the publisher's other apps are not known, so
	 * placeholder entries stand for them.
	 */
	private static final int[] appIds = {310, 1, 2, 3, 4};
	/**
	 * Parallel to appIds: entry i is the package of id appIds[i], so both arrays must keep the
	 * same length and order.
	 */
	private static final String[] appPackages = {
		"com.zenrarix.virtualchampagne",
		"com.zenrarix.placeholder.app1",
		"com.zenrarix.placeholder.app2",
		"com.zenrarix.placeholder.app3",
		"com.zenrarix.placeholder.app4",
	};

	/**
	 * The buttons of the last setupOtherAppsButtons call, which updateOtherApps shows or hides.
	 */
	private static int[] buttonIds = {};

	public static String getAppPackage(int appId)
	{
		for (int i = 0; i < appIds.length; i++)
			if (appIds[i] == appId)
				return appPackages[i];
		// Reached only when the id is not in the catalogue.
		return null;
	}

	public static String getAppLink(int appId)
	{
		return "https://play.google.com/store/apps/details?id=" + getAppPackage(appId);
	}

	/**
	 * Gives the buttons found in the layout, in order, the catalogue's apps other than the running
	 * one. The app's package is kept as the button's tag.
	 */
	public static void setupOtherAppsButtons(final Activity activity, int[] ids)
	{
		buttonIds = ids;
		int app = 0;
		for (int id : ids)
		{
			View button = activity.findViewById(id);
			// A missing button takes no catalogue entry, so the next found button gets it.
			if (button == null)
				continue;
			// Skips every entry whose package is the running app's; with that entry first, the
			// first found button gets the second entry.
			while (app < appIds.length && appPackages[app].equals(activity.getPackageName()))
				app++;
			// Buttons left after the catalogue runs out get no tag and no listener, which
			// updateOtherApps reads as hide.
			if (app == appIds.length)
				continue;
			final int appId = appIds[app++];
			button.setTag(getAppPackage(appId));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view)
				{
					ShareHelper.getInstance(activity).rateApp(activity, getAppPackage(appId), getAppLink(appId));
				}
			});
		}
	}

	/**
	 * Shows the set-up buttons whose app is not installed and hides the rest.
	 */
	public static void updateOtherApps(Activity activity)
	{
		PackageManager packageManager = activity.getPackageManager();
		for (int id : buttonIds)
		{
			View button = activity.findViewById(id);
			if (button == null)
				continue;
			// An untagged button stays hidden; a tagged one stays shown only when getPackageInfo
			// throws NameNotFoundException, meaning the app is not installed.
			boolean show = button.getTag() != null;
			if (show)
				try
				{
					packageManager.getPackageInfo((String) button.getTag(), 0);
					show = false;
				}
				catch (PackageManager.NameNotFoundException e)
				{
				}
			button.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
