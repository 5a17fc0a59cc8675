/*
 * Plays the game through GamePlayer from launch to the main menu and checks the menu screens.
 * These are the two splashes and the loaded level and item data, the options toggles and their
 * survival across pause and resume, the best-times list with its mode swap and scrolling, the
 * hidden credits corner, and back-key navigation that ends in a saved exit. Progress is seeded
 * into or read from the game's SharedPreferences file before GamePlayer starts the activity, so
 * the game sees it when it loads.
 */
package incremental.gbounce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
	static SharedPreferences savedGame()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("tomcat.joylandbounce", Context.MODE_PRIVATE);
	}

	static String[] captions(GBounceGame game)
	{
		GBounceGUI gui = game.theGUI;
		// Covers only the buttons of the GUI's current set: setStartIdx gives its first control
		// and setItemsNo gives how many there are.
		String[] captions = new String[gui.setItemsNo[gui.currentSet]];
		for (int i = 0; i < captions.length; i++)
		{
			GBounceCtrl button = gui.ctrls[gui.setStartIdx[gui.currentSet] + i];
			// A two-line button reads as both texts joined by a space.
			captions[i] = button.text1.szText + (button.text2 != null ? " " + button.text2.szText : "");
		}
		return captions;
	}

	@Test
	public void startShowsBothSplashesLoadsTheDataAndOpensTheMainMenu()
	{
		GamePlayer player = new GamePlayer();
		GBounceRenderer renderer = player.renderer;
		GBounceGame game = player.game;
		long start = System.currentTimeMillis();
		// The first frame loads the first splash texture.
		player.host.frame();
		assertTrue(renderer.bLoadAndDrawSplash1);
		assertTrue(renderer.splash1Tex[0] > 0);
		player.host.framesUntil(() -> renderer.bLoadAndDrawSplash2, 5000);
		// The second splash comes no earlier than 2 s after the start, and the menu no earlier
		// than 5 s.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		player.host.frame();
		assertTrue(renderer.splash2Tex[0] > 0);
		player.untilMenu();
		assertTrue(System.currentTimeMillis() - start >= 5000);

		assertEquals(8, game.worldsCount);
		assertEquals(38, game.levelsCount);
		// Spot-checks the loaded level table at its last indices, 36 and 37 of 38 levels.
		assertEquals("moon_prison", game.levelFile[36]);
		assertEquals(7, game.levelWorldIdx[37]);
		assertTrue(game.levelDefaultBestTimes[37] > 0);
		assertEquals(9, renderer.theItemLib.atlasCount);
		assertEquals(11, renderer.theItemLib.itemsLibNo);
		assertEquals(game.MENUSTATE_MAIN, game.menuState);
		assertArrayEquals(new String[] { "NEW GAME", "CONTINUE", "JOYLAND MAP", "BEST TIMES", "OPTIONS", "HOW TO PLAY" }, captions(game));
	}

	@Test
	public void optionsFlipSoundCycleLayoutAndControlAndSurvivePauseAndResume()
	{
		GamePlayer player = GamePlayer.atMainMenu();
		GBounceGame game = player.game;
		// Slots index the GUI's ctrls array; in the main set they follow the caption order above,
		// so 4 is OPTIONS.
		player.tapButton(4);
		assertEquals(game.MENUSTATE_OPTIONS, game.menuState);
		assertEquals(1, game.soundOn);
		assertEquals(game.LAYOUT_LANDSCAPE, game.currLayout);
		assertEquals(game.CONTROL_TILT, game.currControlMode);

		// Slot 10 toggles sound, 11 cycles the layout and 12 the control mode; under tilt, one
		// layout tap goes from landscape straight to portrait.
		player.tapButton(10);
		assertEquals(0, game.soundOn);
		player.tapButton(11);
		assertEquals(game.LAYOUT_PORTRAIT, game.currLayout);  // auto is skipped with tilt control
		player.tapButton(12);
		assertEquals(game.CONTROL_SWIPE, game.currControlMode);
		assertFalse(game.theBall.bUseSensor);
		// With swipe control auto is allowed: from portrait, two taps pass landscape and reach
		// auto.
		player.tapButton(11);
		player.tapButton(11);
		assertEquals(game.LAYOUT_AUTO, game.currLayout);
		player.tapButton(12);
		// Going back to tilt moves the layout off auto to portrait.
		assertEquals(game.CONTROL_TILT, game.currControlMode);
		assertEquals(game.LAYOUT_PORTRAIT, game.currLayout);
		// Ends on swipe, landscape and sound off, then slot 13 leaves the options.
		player.tapButton(12);
		player.tapButton(11);
		player.tapButton(13);
		assertEquals(game.MENUSTATE_MAIN, game.menuState);

		// All three settings must outlive the surface being made again and the game reloading.
		player.pauseAndResume();
		assertEquals(0, game.soundOn);
		assertEquals(game.LAYOUT_LANDSCAPE, game.currLayout);
		assertEquals(game.CONTROL_SWIPE, game.currControlMode);
		assertFalse(game.theBall.bUseSensor);
	}

	@Test
	public void bestTimesListTheReachedLevelsSwapModeScrollAndGoBack()
	{
		// Seeds 20 reached levels and two best times for level 3; the Quick key lands in
		// levelBestTimes_Quick.
		savedGame().edit().putInt("highestLevel", 20).putInt("leveltimeQuick3", 12345).putInt("leveltime3", 23456).commit();
		GamePlayer player = GamePlayer.atMainMenu();
		GBounceGame game = player.game;
		player.tapButton(3);
		assertEquals(game.MENUSTATE_SCORES, game.menuState);
		assertEquals(20, game.scoresLevelsCount);
		assertEquals(game.levelName[0], game.levelGLName[0].szText);
		assertEquals(12345, game.levelBestTimes_Quick[3]);
		assertEquals(23456, game.levelBestTimes[3]);
		assertTrue(game.bShowArcadeScores);

		// Slot 27 toggles between the two time lists and its caption.
		player.tapButton(27);
		assertFalse(game.bShowArcadeScores);
		assertEquals("STORY", game.theGUI.ctrls[27].text1.szText);
		player.tapButton(27);
		assertTrue(game.bShowArcadeScores);

		float top = game.scoresStartPosY;
		// A 50-pixel upward drag in two moves scrolls the list up by exactly 50.
		player.drag(150, 300, 150, 250, 2);
		assertEquals(top - 50, game.scoresStartPosY, 0.01f);
		// A 250-pixel drag overshoots, so the list clamps at its end: the top sits 20 rows of 24
		// pixels, 480 in all, above the window's bottom, one row for each reached level.
		player.drag(150, 360, 150, 110, 5);
		assertEquals(game.scoresWindowPosY - 20 * 24 + game.scoresWindowHeight, game.scoresStartPosY, 0.01f);
		player.host.frame();
		// Once scrolled in, the last row, index 19, carries its level's name.
		assertEquals(game.levelName[19], game.levelGLName[19].szText);

		player.tapButton(28);
		assertEquals(game.MENUSTATE_MAIN, game.menuState);
		assertEquals(game.theGUI.MAIN_MENU_SET, game.theGUI.currentSet);
	}

	@Test
	public void aTapInTheLowerRightCornerOpensTheCreditsAndBackLeavesThem()
	{
		GamePlayer player = GamePlayer.atMainMenu();
		GBounceGame game = player.game;
		// (300, 300) misses the hidden corner and changes nothing; (310, 470) lies in the lower
		// right of the 320x480 screen and opens the credits.
		player.tap(300, 300);
		assertEquals(game.MENUSTATE_MAIN, game.menuState);
		player.tap(310, 470);
		assertEquals(game.MENUSTATE_CREDITS, game.menuState);
		player.tapButton(24);
		assertEquals(game.MENUSTATE_MAIN, game.menuState);
	}

	@Test
	public void theBackKeyReturnsToTheMainMenuAndThereSavesAndEndsTheApp()
	{
		GamePlayer player = GamePlayer.atMainMenu();
		GBounceGame game = player.game;
		// Each pair is a main-menu slot and the screen it opens.
		int[][] screens = { { 4, game.MENUSTATE_OPTIONS }, { 3, game.MENUSTATE_SCORES }, { 0, game.MENUSTATE_NEW_GAME } };
		for (int[] screen : screens)
		{
			player.tapButton(screen[0]);
			assertEquals(screen[1], game.menuState);
			player.key(KeyEvent.KEYCODE_BACK);
			assertEquals(game.MENUSTATE_MAIN, game.menuState);
			assertEquals(game.theGUI.MAIN_MENU_SET, game.theGUI.currentSet);
		}
		// Back from the credits also lands on the main menu.
		player.tap(310, 470);
		player.key(KeyEvent.KEYCODE_BACK);
		assertEquals(game.MENUSTATE_MAIN, game.menuState);

		// Set in memory only, so finding 9 saved at the end proves that back at the main menu
		// writes the progress.
		game.highestLevel = 9;
		SecurityManager before = System.getSecurityManager();
		// System.exit would end the test JVM; this manager turns exit into a SecurityException
		// that carries the status, and it allows every other permission.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm)
			{
			}
		});
		try
		{
			player.key(KeyEvent.KEYCODE_BACK);
			fail("the app did not end");
		}
		catch (SecurityException exit)
		{
			// The app ends with exit status 1.
			assertEquals("exit 1", exit.getMessage());
		}
		finally
		{
			// Restored in finally so later tests run without the exit trap.
			System.setSecurityManager(before);
		}
		assertEquals(9, savedGame().getInt("highestLevel", 0));
	}

	@Test
	public void pausingAndResumingAtTheMenuKeepsTheProgress()
	{
		// Seeds a varied save, with highest and current level, the world 2 key, the moon flag and
		// a best time, so each value is checked after the reload.
		savedGame().edit().putInt("highestLevel", 12).putInt("currentLevel", 11).putBoolean("secretkey2", true)
				.putBoolean("moonSaved", true).putInt("leveltime4", 7000).commit();
		GamePlayer player = GamePlayer.atMainMenu();
		GBounceGame game = player.game;
		assertEquals(12, game.highestLevel);
		// Opens best times first, so the check below shows the resume comes back at the main menu
		// and not at the screen left open.
		player.tapButton(3);
		player.pauseAndResume();
		assertEquals(12, game.highestLevel);
		assertTrue(game.secretKeyWorldsState[2]);
		assertTrue(game.bMoonSaved);
		assertEquals(7000, game.levelBestTimes[4]);
		assertEquals(game.STATE_MENU, game.gameState);
		assertEquals(12, savedGame().getInt("highestLevel", 0));
		assertEquals(game.MENUSTATE_MAIN, game.menuState);
		// The menu still takes taps after the resume.
		player.tapButton(4);
		assertEquals(game.MENUSTATE_OPTIONS, game.menuState);
	}
}
