/*
 * Plays the story's later stages through the running game under Robolectric: world keys, the moon
 * rescue, the chaos level and the endings. progress() writes saved values before the game starts,
 * and continueGame() enters the saved level through the menu. tapWhenShown() waits for an ending
 * screen and taps it away once touches are accepted. Some tests open a level from the map through
 * MapTest instead. Finished levels are checked through game fields, saved preferences and the game
 * state that follows.
 */
package incremental.gbounce;

import static incremental.gbounce.MainMenuTest.savedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryEndTest
{
	/**
	 * Id of the key item placed in levels, used to check that a collected key is not offered
	 * again.
	 */
	static final int KEY_ITEM_ID = 517;

	/** Saved progress as SaveGameSession writes it: the keys of worlds 1..keys and the moon. */
	static void progress(int highestLevel, boolean arcade, int keys, boolean moonSaved)
	{
		// With keys set to 0 the loop writes no key.
		SharedPreferences.Editor saved = savedGame().edit().putInt("highestLevel", highestLevel)
				.putInt("lastGameArcade", arcade ? 1 : 0).putBoolean("moonSaved", moonSaved);
		for (int world = 1; world <= keys; world++)
			saved.putBoolean("secretkey" + world, true);
		saved.commit();
	}

	static GamePlayer continueGame()
	{
		GamePlayer player = GamePlayer.atMainMenu();
		player.tapButton(1);
		player.untilPlaying();
		return player;
	}

	static void tapWhenShown(GamePlayer player, int state)
	{
		// Taps only after ignoreTouchTimer has run out, since a tap before that would be ignored.
		player.host.framesUntil(() -> player.game.gameState == state && player.game.ignoreTouchTimer <= 0, 20000);
		player.tap(160, 240);
	}

	@Test
	public void aKeyCountsForItsWorldOnceTheLevelIsFinishedAndIsGoneWhenReplayed()
	{
		progress(5, false, 0, false);
		GamePlayer player = continueGame();
		GBounceGame game = player.game;
		// Level 5 lies in world 1, so its key belongs to that world.
		assertEquals(1, game.levelWorldIdx[5]);
		player.finishLevel();
		assertTrue(game.bSecretKeyFoundCurrLevel);
		// Picking up the key only marks it found in the current level, and the world counts it
		// once level 6 is loaded.
		assertFalse(game.secretKeyWorldsState[1]);
		player.host.framesUntil(() -> game.currentLevel == 6, 15000);
		assertTrue(game.secretKeyWorldsState[1]);
		assertEquals(1, game.GetCollectedKeys());
		player.untilPlaying();
		assertTrue(savedGame().getBoolean("secretkey1", false));

		player = MapTest.mapWith(6, 0);
		assertTrue(player.game.secretKeyWorldsState[1]);
		MapTest.tapOn(player, MapTest.marker(player, 5));
		// Button 26 starts the level chosen on the map.
		player.tapButton(26);
		player.untilPlaying();
		GBounceLevel level = player.renderer.theLevel;
		for (int i = 0; i < level.gameItemsNo; i++)
			if (level.gameItems[i].id == KEY_ITEM_ID)
				assertFalse(level.gameItems[i].bEnabled);
		assertFalse(player.game.bSecretKeyInCurrlevel);
	}

	@Test
	public void theMoonIsRescuedAtTheFirstCheckpointOfTheMoonLevel()
	{
		progress(36, false, 0, false);
		GamePlayer player = continueGame();
		GBounceGame game = player.game;
		GItemInst moon = game.moonItem;
		GBounceLevel level = player.renderer.theLevel;
		int ballCameraX = game.cameraPosX;
		// Tilting right rolls the ball toward the first checkpoint, where the rescue begins.
		player.tilt(9.8f, 0f);
		player.host.framesUntil(() -> game.bRescuingMoon, 5000);
		assertEquals(0, level.lastCheckpoint);
		player.host.framesUntil(() -> game.msTranslateCameraTimer == 0, 5000);
		// The camera ends centred on the moon, half a screen width left of it.
		assertEquals(moon.posX - GamePlayer.SCREEN_WIDTH / 2, game.cameraPosX);
		player.host.framesUntil(() -> game.msSpawnedStarsNo == 5, 5000);
		for (int i = 0; i < 5; i++)
			assertEquals(game.SSTAR_MOON_ORBIT, game.specialStarState[i]);
		player.host.framesUntil(() -> !moon.bEnabled, 15000);
		assertEquals(level.targetX, moon.posX, 2);
		assertEquals(level.targetY, moon.posY, 2);
		player.host.framesUntil(() -> game.bMoonSaved, 5000);
		assertFalse(game.bRescuingMoon);
		assertEquals(ballCameraX, game.cameraPosX, 20);
	}

	@Test
	public void finishingTheMoonLevelPlaysTheOutroThenTheChaosIntroThenTheMenuWithoutAllKeys()
	{
		// Five keys are too few, so the chaos intro leads back to the menu.
		progress(36, false, 5, false);
		GamePlayer player = continueGame();
		GBounceGame game = player.game;
		player.finishLevel();
		assertTrue(game.bMoonSaved);
		tapWhenShown(player, game.STATE_ENDING);
		tapWhenShown(player, game.STATE_CHAOS_INTRO);
		player.untilMenu();
		assertEquals(game.MENUSTATE_MAIN, game.menuState);
	}

	@Test
	public void theSeventhKeyWithTheMoonSavedGoesToTheChaosIntroAndOnToTheChaosLevel()
	{
		// Finishing level 35 with six keys and the moon saved adds the seventh key, and the intro
		// then leads on to level 37.
		progress(35, false, 6, true);
		GamePlayer player = continueGame();
		GBounceGame game = player.game;
		player.finishLevel();
		player.host.framesUntil(() -> game.gameState == game.STATE_CHAOS_INTRO, 15000);
		assertEquals(7, game.GetCollectedKeys());
		tapWhenShown(player, game.STATE_CHAOS_INTRO);
		player.untilPlaying();
		assertEquals(37, game.currentLevel);
	}

	@Test
	public void finishingTheChaosLevelShowsTheHappyEndAndATapReturnsToTheMenu()
	{
		GamePlayer player = MapTest.mapWith(35, 7);
		// Six drags of 60 px to the left scroll the map until the chaos marker can be tapped.
		for (int step = 0; step < 6; step++)
			MapTest.dragMap(player, -60, 0);
		MapTest.tapOn(player, MapTest.chaosMarker(player));
		player.tapButton(26);
		player.untilPlaying();
		GBounceGame game = player.game;
		assertEquals(37, game.currentLevel);
		player.finishLevel();
		tapWhenShown(player, game.STATE_HAPPY_END);
		player.untilMenu();
	}

	@Test
	public void anArcadeGameEndsHappilyAfterLevelThirtyFive()
	{
		progress(35, true, 0, false);
		// A stored arcade best of 500 ms beats the run, so the arcade best stays and the story
		// table keeps its 60000 default.
		savedGame().edit().putInt("leveltimeQuick35", 500).commit();
		GamePlayer player = continueGame();
		GBounceGame game = player.game;
		assertTrue(game.bQuickGame);
		player.finishLevel();
		assertEquals(500, game.levelBestTimes_Quick[35]);
		assertEquals(60000, game.levelBestTimes[35]);
		assertTrue(player.renderer.levelEndMsg.szText.startsWith("YOUR TIME IS"));
		player.host.framesUntil(() -> game.gameState == game.STATE_HAPPY_END, 15000);
		assertFalse(game.bMoonSaved);
	}

	@Test
	public void continueAfterTheMoonIsSavedStepsBackFromTheMoonLevel()
	{
		// With the moon already saved, a highest level of 36 is brought back to 35.
		progress(36, false, 0, true);
		GamePlayer player = continueGame();
		assertEquals(35, player.game.currentLevel);
		assertEquals(35, player.game.highestLevel);
	}
}
