/*
 * Opens the map from the main menu with seeded progress and checks which level markers are
 * enabled, how drags step the camera between checkpoints, how a tap on a marker selects a level,
 * and how the two play buttons start it in story or arcade mode. Markers are found among the
 * loaded map's game items, either by the level's map instance id or by the chaos item id. Taps are
 * turned from map into screen coordinates by subtracting the camera position.
 */
package incremental.gbounce;

import static incremental.gbounce.MainMenuTest.savedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest
{
	static final int CHAOS_ITEM_ID = 523;

	/** Starts the game with this progress and opens the map from the main menu. */
	static GamePlayer mapWith(int highestLevel, int keys)
	{
		SharedPreferences.Editor saved = savedGame().edit().putInt("highestLevel", highestLevel);
		// Saves keys for worlds 1 through keys, so keys 7 sets secretkey1 to secretkey7.
		for (int world = 1; world <= keys; world++)
			saved.putBoolean("secretkey" + world, true);
		saved.commit();
		GamePlayer player = GamePlayer.atMainMenu();
		player.tapButton(2);
		// Waits for the map state and for its touch guard to run out, so the first tap is not
		// dropped.
		player.host.framesUntil(() -> player.game.gameState == player.game.STATE_MAP && player.game.ignoreTouchTimer <= 0, 10000);
		return player;
	}

	static GItemInst marker(GamePlayer player, int level)
	{
		GBounceLevel map = player.renderer.theLevel;
		for (int i = 0; i < map.gameItemsNo; i++)
			if (map.gameItems[i].instId == player.game.levelMapId[level])
				return map.gameItems[i];
		throw new AssertionError("no marker for level " + level);
	}

	static GItemInst chaosMarker(GamePlayer player)
	{
		GBounceLevel map = player.renderer.theLevel;
		for (int i = 0; i < map.gameItemsNo; i++)
			if (map.gameItems[i].id == CHAOS_ITEM_ID)
				return map.gameItems[i];
		throw new AssertionError("no chaos marker");
	}

	/** Taps a map item where the camera shows it. */
	static void tapOn(GamePlayer player, GItemInst item)
	{
		// Valid only while the camera is still, since screen position is map position minus
		// camera.
		player.tap(item.posX - player.game.cameraPosX, item.posY - player.game.cameraPosY);
	}

	/** Drags the map by (dx, dy) and waits for the camera to settle. */
	static void dragMap(GamePlayer player, int dx, int dy)
	{
		player.drag(160, 300, 160 + dx, 300 + dy, 2);
		// Waits until the map has stopped moving, so the next drag or tap sees a settled camera.
		player.host.framesUntil(() -> player.game.mapMoveTimer <= 0, 2000);
	}

	@Test
	public void theMapOpensWithTheMarkersUpToTheHighestLevelEnabled()
	{
		GamePlayer player = mapWith(7, 0);
		assertEquals(0, player.game.mapCurrCheckpoint);
		assertEquals(-1, player.game.mapSelectedLevel);
		// Levels up to the highest saved one are enabled and the rest are not; levels 1 to 35 are
		// checked.
		for (int level = 1; level <= 35; level++)
			assertEquals("marker " + level, level <= 7, marker(player, level).bEnabled);
		assertFalse(chaosMarker(player).bEnabled);
	}

	@Test
	public void draggingASixthOfTheScreenStepsAlongTheCheckpoints()
	{
		GamePlayer player = mapWith(1, 0);
		GBounceGame game = player.game;
		GBounceLevel map = player.renderer.theLevel;
		// A sixth of the 320-pixel width is about 53, so a 40-pixel drag stays at checkpoint 0
		// while 60 steps once and snaps the camera to that checkpoint's x.
		dragMap(player, -40, 0);
		assertEquals(0, game.mapCurrCheckpoint);
		dragMap(player, -60, 0);
		assertEquals(1, game.mapCurrCheckpoint);
		assertEquals(map.checkpointX[1], game.cameraPosX);
		dragMap(player, 60, 0);
		assertEquals(0, game.mapCurrCheckpoint);
		// A sixth of the 480-pixel height is 80, so a 90-pixel vertical drag would step, but from
		// checkpoint 0 it has nowhere to go; from checkpoint 5, upward reaches 6 and downward
		// returns to 5.
		dragMap(player, 0, -90);
		assertEquals(0, game.mapCurrCheckpoint);
		for (int step = 0; step < 5; step++)
			dragMap(player, -60, 0);
		assertEquals(5, game.mapCurrCheckpoint);
		dragMap(player, 0, -90);
		assertEquals(6, game.mapCurrCheckpoint);
		assertEquals(map.checkpointY[6], game.cameraPosY);
		dragMap(player, 0, 90);
		assertEquals(5, game.mapCurrCheckpoint);
	}

	@Test
	public void aTapPicksAnEnabledMarkerAndThePlayButtonsLoadItsLevel()
	{
		GamePlayer player = mapWith(3, 0);
		GBounceGame game = player.game;
		player.tapButton(25);
		// With nothing selected, neither play button leaves the map.
		player.tapButton(26);
		player.host.frame();
		assertEquals(game.STATE_MAP, game.gameState);

		// Level 4 lies past highestLevel 3, so its disabled marker selects nothing, and a tap on
		// empty ground at (300, 420) also keeps -1.
		tapOn(player, marker(player, 4));
		assertEquals(-1, game.mapSelectedLevel);
		player.tap(300, 420);
		assertEquals(-1, game.mapSelectedLevel);
		tapOn(player, marker(player, 3));
		assertEquals(3, game.mapSelectedLevel);
		player.host.frame();
		// The renderer shows the picked level's name.
		assertEquals(game.levelName[3], player.renderer.mapSelectedLevelText.szText);

		player.tapButton(26);
		player.untilPlaying();
		assertEquals(3, game.currentLevel);
		// Slot 26 starts the level in story mode; slot 25 starts it as a quick game.
		assertFalse(game.bQuickGame);
	}

	@Test
	public void playArcadeLoadsTheSelectedLevelAsAQuickGame()
	{
		GamePlayer player = mapWith(3, 0);
		tapOn(player, marker(player, 2));
		player.tapButton(25);
		player.untilPlaying();
		assertEquals(2, player.game.currentLevel);
		assertTrue(player.game.bQuickGame);
	}

	@Test
	public void theChaosMarkerIsPickedOnlyWithAllSevenKeys()
	{
		GamePlayer player = mapWith(35, 6);
		assertFalse(chaosMarker(player).bEnabled);

		player = mapWith(35, 7);
		GItemInst chaos = chaosMarker(player);
		assertTrue(chaos.bEnabled);
		// The same drags as above bring the camera to checkpoint 6 before the marker is tapped.
		for (int step = 0; step < 5; step++)
			dragMap(player, -60, 0);
		dragMap(player, 0, -90);
		tapOn(player, chaos);
		// The chaos marker selects level index 37, the last of the 38 levels.
		assertEquals(37, player.game.mapSelectedLevel);
	}

	@Test
	public void theBackKeyLeavesTheMapForTheMainMenu()
	{
		GamePlayer player = mapWith(1, 0);
		player.key(KeyEvent.KEYCODE_BACK);
		// Back first goes through a load, so the test waits for the menu before checking.
		player.untilMenu();
		assertEquals(player.game.MENUSTATE_MAIN, player.game.menuState);
	}
}
