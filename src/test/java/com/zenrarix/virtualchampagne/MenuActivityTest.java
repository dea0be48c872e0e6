/*
 * Exercises MenuActivity under Robolectric: its appearing buttons and first-run instructions, the
 * rating dialog of the start button kept in shared preferences, and the link each button opens.
 * Helpers here are shared with the other test classes. preferences() opens the app's preference
 * file, install() makes a package visible to getPackageInfo, and nextStartedLink() pops the data
 * string of the next started intent. Most tests begin with startMenu(), which clears the first-run
 * flag so the instructions dialog does not appear.
 */
package com.zenrarix.virtualchampagne;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest
{
	/**
	 * The six menu buttons that must all be visible once their appearing animations have run.
	 */
	private static final int[] buttonIds = {R.id.button_start, R.id.button_settings, R.id.button_info,
			R.id.button_facebook, R.id.button_twitter, R.id.button_moreapps};

	static SharedPreferences preferences()
	{
		// Every key read from this file must be spelled exactly as the activities write it.
		return RuntimeEnvironment.getApplication().getSharedPreferences("VirtualChampagneDrinking_shared", Context.MODE_PRIVATE);
	}

	@Test
	public void buttonsAppearWithTheirAnimationsAndInstructionsShowOnce()
	{
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.button_start).getVisibility());
		// One second of looper time lets the buttons' delayed appearance complete.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int id : buttonIds)
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());

		AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.onstart_dialog_msg), shadowOf(instructions).getMessage());
		// Showing the instructions clears the first-run flag, which reads true when unset.
		assertFalse(preferences().getBoolean("VirtualChampagneDrinking.firstTime", true));

		Robolectric.buildActivity(MenuActivity.class).setup();
		// A second menu shows no new dialog, so the latest dialog is still the first one.
		assertSame(instructions, ShadowAlertDialog.getLatestAlertDialog());
	}

	static void install(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Once the shadow package manager knows the package, getPackageInfo succeeds, which the
		// helpers read as installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static String nextStartedLink(Activity activity)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Each call pops one intent; null means nothing was started since the last call.
		return intent == null ? null : intent.getDataString();
	}

	private static MenuActivity startMenu()
	{
		// commit() writes synchronously, so the flag is stored before the activity is built.
		preferences().edit().putBoolean("VirtualChampagneDrinking.firstTime", false).commit();
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	private static void click(DialogInterface dialog, int button)
	{
		((AlertDialog) dialog).getButton(button).performClick();
		// Idles the main looper so that work posted by the button handler runs before the test
		// asserts.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void startOpensTheGlassThenOffersRatingAfterADay()
	{
		MenuActivity menu = startMenu();
		menu.findViewById(R.id.button_start).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// The first start opens the glass directly and stores 1 as the rate time.
		assertEquals(1, preferences().getLong("VirtualChampagneDrinking.rateTime", 0));

		long before = System.currentTimeMillis();
		menu.findViewById(R.id.button_start).performClick();
		// The second start opens nothing; a rate dialog appears instead, and the rate time becomes
		// the click time.
		assertNull(shadowOf(menu).getNextStartedActivity());
		long rateTime = preferences().getLong("VirtualChampagneDrinking.rateTime", 0);
		assertTrue(rateTime >= before && rateTime <= System.currentTimeMillis());

		// The positive button records the rating and opens this app's market page.
		click(ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(preferences().getBoolean("VirtualChampagneDrinking.rated", false));
		assertEquals("market://details?id=com.zenrarix.virtualchampagne", nextStartedLink(menu));
	}

	@Test
	public void rateLaterStartsTheGlassAndTheDialogWaitsADay()
	{
		// A rate time of 1 lies more than a day back, so the first start click shows the dialog.
		preferences().edit().putLong("VirtualChampagneDrinking.rateTime", 1).commit();
		MenuActivity menu = startMenu();
		menu.findViewById(R.id.button_start).performClick();
		// The negative button starts the glass anyway and leaves rated false.
		click(ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertFalse(preferences().getBoolean("VirtualChampagneDrinking.rated", false));

		Dialog rate = ShadowAlertDialog.getLatestDialog();
		menu.findViewById(R.id.button_start).performClick();
		// Another start within the day shows no new dialog and opens the glass directly.
		assertSame(rate, ShadowAlertDialog.getLatestDialog());
		assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void infoShowsTheInstructionsAndTheirVideo()
	{
		MenuActivity menu = startMenu();
		// startMenu cleared the first-run flag, so no instructions dialog exists yet.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		menu.findViewById(R.id.button_info).performClick();
		AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.onstart_dialog_msg), shadowOf(instructions).getMessage());
		// The negative button of the instructions opens their video.
		click(instructions, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("https://www.youtube.com/watch?v=WBLJ9qD5qNw", nextStartedLink(menu));
	}

	@Test
	public void facebookTwitterAndMoreAppsOpenThePublishersPages()
	{
		MenuActivity menu = startMenu();
		menu.findViewById(R.id.button_facebook).performClick();
		// Without the Facebook app, the web page opens; after install() it is the app's page link.
		assertEquals(menu.getString(R.string.facebook_www), nextStartedLink(menu));
		install("com.facebook.katana");
		menu.findViewById(R.id.button_facebook).performClick();
		assertEquals("fb://page/" + menu.getString(R.string.facebook_pageID), nextStartedLink(menu));
		menu.findViewById(R.id.button_twitter).performClick();
		assertEquals(menu.getString(R.string.twitter_www), nextStartedLink(menu));
		menu.findViewById(R.id.button_moreapps).performClick();
		// More apps opens the store's publisher search through its market link.
		assertEquals("market://search?q=pub:ExamplePublisher", nextStartedLink(menu));
	}

	@Test
	public void linksFallBackToTheWebWhenOnlyABrowserAnswers() throws Exception
	{
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		// With activity checks on, starting an intent that no registered activity resolves throws
		// ActivityNotFoundException. Only the browser, which answers https, is registered.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		install("com.facebook.katana");

		MenuActivity menu = startMenu();
		menu.findViewById(R.id.button_facebook).performClick();
		// Facebook is installed, yet no activity answers its page link, so the web page is opened.
		assertEquals(menu.getString(R.string.facebook_www), nextStartedLink(menu));
		menu.findViewById(R.id.button_moreapps).performClick();
		// The market search fails the same way, and ShareHelper.open falls back to the store's web
		// search.
		assertEquals("https://play.google.com/store/search?q=pub:ExamplePublisher", nextStartedLink(menu));
	}

	@Test
	public void otherAppIconsShowTheCatalogueAndOneShakes() throws Exception
	{
		MenuActivity menu = startMenu();
		// None of the catalogue's other apps is installed, so all four icons show.
		for (int id : new int[]{R.id.otherapps_1, R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4})
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());

		// every 5 s one icon, picked at random, starts to shake
		Thread.sleep(5500);
		// Real time passes first, then the main looper is idled; exactly one icon may hold an
		// animation afterwards.
		shadowOf(getMainLooper()).idle();
		int shaking = 0;
		for (int id : new int[]{R.id.otherapps_1, R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4})
			shaking += shadowOf((View) menu.findViewById(id)).getAnimations().size();
		assertEquals(1, shaking);
	}
}
