package com.zenrarix.virtualchampagne;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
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
	private static final int[] buttonIds = {R.id.button_start, R.id.button_settings, R.id.button_info,
			R.id.button_facebook, R.id.button_twitter, R.id.button_moreapps};

	static SharedPreferences preferences()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("VirtualChampagneDrinking_shared", 0);
	}

	@Test
	public void buttonsAppearWithTheirAnimationsAndInstructionsShowOnce()
	{
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.button_start).getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int id : buttonIds)
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());

		AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.onstart_dialog_msg), shadowOf(instructions).getMessage());
		assertFalse(preferences().getBoolean("VirtualChampagneDrinking.firstTime", true));

		Robolectric.buildActivity(MenuActivity.class).setup();
		assertSame(instructions, ShadowAlertDialog.getLatestAlertDialog());
	}
}
