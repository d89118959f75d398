/*
 * Checks that each main-menu button has its label, starts its activity and, for the three game
 * buttons, passes the right GameType. Also checks that a language saved while the menu is paused
 * makes it finish and start itself again on resume.
 */
package com.elrotec.fwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
	@Test
	public void buttonsOpenTheirScreens()
	{
		FantasyWarfare menu = Robolectric.buildActivity(FantasyWarfare.class).setup().get();
		int[] ids = {R.id.btnOnline, R.id.btnSetup, R.id.btnIA, R.id.btnHotSeat, R.id.btnRules, R.id.btnOptions};
		String[] labels = {"Online", "Setup", "Against AI", "Hot seat", "Rules", "Options"};
		Class<?>[] screens = {Lobby.class, Game.class, PlayerConfig.class, PlayerConfig.class, Rules.class, Options.class};
		// -1 marks screens started without a GameType, whose extra is not checked.
		int[] gameTypes = {-1, Game.GameType.Setup.getValue(), Game.GameType.IA.getValue(), Game.GameType.HotSeat.getValue(), -1, -1};
		for (int i = 0; i < ids.length; i++)
		{
			Button button = (Button) menu.findViewById(ids[i]);
			assertEquals(labels[i], button.getText().toString());
			button.performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (gameTypes[i] >= 0)
				assertEquals(gameTypes[i], started.getExtras().getInt("GameType"));
		}
	}

	@Test
	public void changedLanguageRestartsTheMenu()
	{
		// The language is written between pause and resume, so resume finds a value other than the
		// one the menu started with.
		ActivityController<FantasyWarfare> controller = Robolectric.buildActivity(FantasyWarfare.class).setup().pause();
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putString("Language", "fr").commit();
		controller.resume();
		assertTrue(controller.get().isFinishing());
		assertEquals(FantasyWarfare.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
