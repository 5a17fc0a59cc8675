/*
 * Plays levels through the running game under Robolectric and checks what it shows, stores and
 * plays. Each test seeds the saved progress with savedGame(), starts at the main menu and drives
 * taps, keys, touches and tilts through GamePlayer. player.host then draws frames until the game
 * reaches a state, within a time limit. The tests share no state of their own, so each one first
 * sets the saved values it relies on. The last test feeds a hand-built level file through
 * GBounceLevel.LoadLevel to check how geometry crossing zone borders is kept.
 */
package incremental.gbounce;

import static incremental.gbounce.MainMenuTest.captions;
import static incremental.gbounce.MainMenuTest.savedGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayLevelTest
{
	/** Starts the game with this saved progress and continues it at the main menu. */
	static GamePlayer continueAt(int level, boolean arcade)
	{
		// lastGameArcade is stored as an int, 1 for arcade and 0 for story, and commit() writes it
		// before the game reads it at startup.
		savedGame().edit().putInt("highestLevel", level).putInt("lastGameArcade", arcade ? 1 : 0).commit();
		GamePlayer player = GamePlayer.atMainMenu();
		// Button 1 continues the saved game, and untilPlaying waits until the level is running.
		player.tapButton(1);
		player.untilPlaying();
		return player;
	}

	@Test
	public void howToPlayShowsTheTutorialMessagesInTimedOrderAndReturnsToTheMenu()
	{
		GamePlayer player = GamePlayer.atMainMenu();
		GBounceGame game = player.game;
		// Button 5 leads to level 0 without bInGameTutorial being set, unlike level 0 reached from
		// a story game.
		player.tapButton(5);
		player.untilPlaying();
		assertEquals(0, game.currentLevel);
		assertFalse(game.bInGameTutorial);

		// Holds pairs of (tutorial state, whole seconds of player time), one pair each time the
		// state changes.
		List<Integer> shown = new ArrayList<>();
		player.host.framesUntil(() -> {
			// shown.size() - 2 is the last recorded state, so a state is added only once while it
			// stays on screen.
			if (game.tutorialState > 0 && (shown.isEmpty() || shown.get(shown.size() - 2) != game.tutorialState))
			{
				shown.add((int)game.tutorialState);
				shown.add(game.playerTime / 1000);
			}
			return game.tutorialState == game.TUT_STATE_STARS;
		}, 30000);
		// State 1 appears at 1 s, state 2 at 9 s, state 3 at 17 s and state 4 at 24 s of player
		// time.
		assertEquals(Arrays.asList(1, 1, 2, 9, 3, 17, 4, 24), shown);

		player.finishLevel();
		player.host.framesUntil(() -> game.gameState == game.STATE_MENU && !player.renderer.bDrawLoading, 20000);
		assertEquals(game.MENUSTATE_MAIN, game.menuState);
	}

	@Test
	public void aStoryGameResetsProgressPlaysTheIntroThenTheTutorialThenLevelOne()
	{
		// Progress is seeded so the test can check that starting a story wipes the level, the key
		// of world 3 and the saved moon.
		savedGame().edit().putInt("highestLevel", 9).putBoolean("secretkey3", true).putBoolean("moonSaved", true).commit();
		GamePlayer player = GamePlayer.atMainMenu();
		GBounceGame game = player.game;
		player.tapButton(0);
		// Button 0 opens the choice between arcade and story, shown by these captions.
		assertArrayEquals(new String[] { "PLAY ARCADE EASY", "PLAY STORY ADVANCED", "BACK" }, captions(game));
		player.tapButton(7);
		assertEquals(1, game.highestLevel);
		assertFalse(game.secretKeyWorldsState[3]);
		assertFalse(game.bMoonSaved);
		assertEquals(1, savedGame().getInt("highestLevel", 0));
		// Game states 2 to 4 are shown one after another before the tutorial, and each needs a tap
		// to go on.
		for (int state = 2; state <= 4; state++)
		{
			// The lambda needs an effectively final copy of the loop variable.
			int intro = state;
			// The tap is sent only once ignoreTouchTimer has run out, since an earlier tap would
			// be ignored.
			player.host.framesUntil(() -> game.gameState == intro && game.ignoreTouchTimer <= 0, 10000);
			player.tap(160, 240);
		}
		player.untilPlaying();
		assertEquals(0, game.currentLevel);
		assertTrue(game.bInGameTutorial);
		assertFalse(game.bQuickGame);

		player.finishLevel();
		player.host.framesUntil(() -> game.currentLevel == 1, 20000);
		player.untilPlaying();
		// The story's level one holds three stars.
		assertEquals(3, game.totalStarsNo);
	}

	@Test
	public void anArcadeGameGoesStraightToLevelOneWithoutStarsOrKeys()
	{
		// The key of world 3 is seeded so the test can check that an arcade start resets only the
		// level.
		savedGame().edit().putInt("highestLevel", 9).putBoolean("secretkey3", true).commit();
		GamePlayer player = GamePlayer.atMainMenu();
		GBounceGame game = player.game;
		player.tapButton(0);
		player.tapButton(6);
		assertEquals(1, savedGame().getInt("highestLevel", 0));
		player.untilPlaying();
		assertEquals(1, game.currentLevel);
		assertTrue(game.bQuickGame);
		assertEquals(0, game.totalStarsNo);
		assertTrue(game.secretKeyWorldsState[3]);
		GBounceLevel level = player.renderer.theLevel;
		// Items with ids 256 and 517 are left disabled in arcade levels.
		for (int i = 0; i < level.gameItemsNo; i++)
			if (level.gameItems[i].id == 256 || level.gameItems[i].id == 517)
				assertFalse(level.gameItems[i].bEnabled);
	}

	@Test
	public void continueLoadsTheHighestLevelReachedInTheModeLastPlayed()
	{
		GamePlayer player = continueAt(12, false);
		assertEquals(12, player.game.currentLevel);
		assertFalse(player.game.bQuickGame);
		// A loaded level puts the ball at x 300, which later tests use to detect a restart.
		assertEquals(300, (int)player.game.theBall.posX);
	}

	@Test
	public void swipeControlLiftsTheBallWhileTouchedAndPushesItOnASwipe()
	{
		// Control mode 0 with layout 0 gives portrait orientation and swipe control.
		savedGame().edit().putInt("controlMode", 0).putInt("gameLayout", 0).commit();
		GamePlayer player = continueAt(1, true);
		GBounceBall ball = player.game.theBall;
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.activity.getRequestedOrientation());
		// Waits until the ball rests on the ground, below y 870 and nearly still, so the lift is
		// measured from rest.
		player.host.framesUntil(() -> ball.posY > 870 && Math.abs(ball.velY) < 1, 10000);

		player.touch(MotionEvent.ACTION_DOWN, 100, 300);
		player.host.framesFor(1000);
		assertTrue(ball.posY < 800);
		assertTrue(ball.velY < -3);
		player.touch(MotionEvent.ACTION_UP, 100, 300);

		player.host.framesFor(1500);
		float x = ball.posX;
		// Drags 120 px to the right in 4 steps, which must push the ball at least 10 px further
		// right.
		player.drag(100, 300, 220, 300, 4);
		player.host.framesFor(300);
		assertTrue(ball.velX > 1);
		assertTrue(ball.posX > x + 10);
	}

	@Test
	public void tiltControlSteersTheBallWithTheAccelerometer()
	{
		// Without a stored control mode the game asks for landscape and steers by tilt.
		GamePlayer player = continueAt(1, true);
		GBounceBall ball = player.game.theBall;
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.activity.getRequestedOrientation());
		player.land();
		assertEquals(300, (int)ball.posX);
		// Tilt values (9.8, 5) roll the ball right, and (-9.8, 0) later lifts it above y 800.
		player.tilt(9.8f, 5f);
		player.host.framesFor(1000);
		assertTrue(ball.posX > 340);
		player.tilt(-9.8f, 0f);
		player.host.framesFor(1000);
		assertTrue(ball.posY < 800);
	}

	@Test
	public void starsAreCollectedCheckpointsWarnOfStarsLeftAndThePortalWaitsForAllStars()
	{
		GamePlayer player = continueAt(1, false);
		GBounceGame game = player.game;
		GBounceLevel level = player.renderer.theLevel;
		GBounceBall ball = game.theBall;
		// The star sound is prepared when the level loads and is started on each pickup.
		ShadowMediaPlayer starSound = shadowOf(game.mediaStarSound);
		assertEquals(ShadowMediaPlayer.State.PREPARED, starSound.getState());

		player.land();
		player.tilt(9.8f, 3f);
		player.host.framesUntil(() -> game.collectedStarsNo == 1, 10000);
		assertEquals(ShadowMediaPlayer.State.STARTED, starSound.getState());
		assertEquals("1/3", player.renderer.starsCollectedText.szText);
		assertFalse(level.StarsLeftBehind());

		// On reaching the first checkpoint the ball has two of the three stars, so StarsLeftBehind
		// reports one still missing.
		player.host.framesUntil(() -> level.lastCheckpoint == 0, 10000);
		assertEquals(2, game.collectedStarsNo);
		assertTrue(level.StarsLeftBehind());

		// The collect message appears within 45 px of the portal, and half a second later the ball
		// still has not entered.
		player.host.framesUntil(() -> game.inGameShowCollectMsg > 0, 10000);
		assertTrue(Math.abs(ball.posX - level.targetX) < 45);
		player.host.framesFor(500);
		assertFalse(ball.bHasReachedTarget);
	}

	@Test
	public void finishingRecordsALowerBestTimePerModeSavesAndLoadsTheNextLevel()
	{
		// A stored best of 500 ms for level 2 is lower than any real run, so finishing level 2
		// keeps it.
		savedGame().edit().putInt("leveltime2", 500).commit();
		GamePlayer player = continueAt(1, false);
		GBounceGame game = player.game;
		player.finishLevel();
		assertEquals(3, game.collectedStarsNo);
		assertFalse(player.renderer.theLevel.StarsLeftBehind());
		int time = game.playerTime;
		assertTrue(time > 0 && time < 60000);
		// The run time becomes level 1's story best because the default 60000 ms is higher, while
		// the arcade table keeps its default.
		assertEquals(time, game.levelBestTimes[1]);
		assertEquals(60000, game.levelBestTimes_Quick[1]);
		assertTrue(player.renderer.levelEndMsg.szText.startsWith("NEW BEST TIME!"));

		// The portal absorbs the stars after they gather in orbit, so both counts read 0 and the
		// closing timer reads -1 once the jump timer starts.
		player.host.framesUntil(() -> game.orbitStarsNo == 5, 10000);
		player.host.framesUntil(() -> game.nJumpToNextLevelTimer > 0, 10000);
		assertEquals(0, game.orbitStarsNo);
		assertEquals(0, game.absorbedStarsNo);
		assertEquals(-1, game.nPortalClosingTimer);
		player.host.framesUntil(() -> game.currentLevel == 2, 10000);
		// The new best time is saved by the time level 2 is loaded.
		assertEquals(time, savedGame().getInt("leveltime1", 0));
		player.untilPlaying();
		assertEquals(2, game.highestLevel);

		player.finishLevel();
		// 500 ms beats the finished run, so the best time stays and the end message shows only the
		// run time.
		assertEquals(500, game.levelBestTimes[2]);
		assertTrue(player.renderer.levelEndMsg.szText.startsWith("YOUR TIME IS"));
	}

	@Test
	public void thePauseButtonAndTheBackKeyOpenThePauseMenu()
	{
		GamePlayer player = continueAt(3, false);
		GBounceGame game = player.game;
		// A tap near the top edge at x 310 hits the pause button.
		player.tap(310, 10);
		assertTrue(game.bPaused);
		assertArrayEquals(new String[] { "RESUME", "RESTART LEVEL", "SOUND ON", "MAIN MENU" }, captions(game));

		// Buttons 20 to 23 are the four pause captions in order: resume, restart, sound and main
		// menu.
		player.tapButton(20);
		assertFalse(game.bPaused);
		player.key(KeyEvent.KEYCODE_BACK);
		assertTrue(game.bPaused);

		assertTrue(game.mediaGameSound.isPlaying());
		player.tapButton(22);
		assertEquals(0, game.soundOn);
		// Turning sound off releases the music player, which is why its state is END rather than
		// paused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(game.mediaGameSound).getState());
		player.tapButton(22);
		assertEquals(1, game.soundOn);
		assertTrue(game.mediaGameSound.isPlaying());

		// The tilt is applied before restarting so that x 300 afterwards proves the restart put
		// the ball back.
		player.tilt(9.8f, 5f);
		player.tapButton(21);
		player.untilPlaying();
		assertFalse(game.bPaused);
		assertEquals(3, game.currentLevel);
		assertEquals(300, (int)game.theBall.posX);

		player.key(KeyEvent.KEYCODE_BACK);
		player.tapButton(23);
		player.untilMenu();
		assertEquals(game.MENUSTATE_MAIN, game.menuState);
		assertFalse(game.bPaused);
	}

	@Test
	public void pausingTheActivityInALevelReloadsThatLevelPaused()
	{
		GamePlayer player = continueAt(7, false);
		GBounceGame game = player.game;
		// The activity is paused and resumed, and the game comes back in the same level with the
		// pause menu open.
		player.pauseAndResume();
		assertEquals(game.STATE_GAME, game.gameState);
		assertEquals(7, game.currentLevel);
		assertTrue(game.bPaused);
		assertEquals(game.theGUI.INGAME_PAUSE_SET, game.theGUI.currentSet);
		player.tapButton(20);
		assertFalse(game.bPaused);
	}

	@Test
	public void aLevelWhoseWorldSoundCannotBePlayedLoadsAndPlaysWithoutIt()
	{
		GamePlayer player = GamePlayer.atMainMenu();
		GBounceGame game = player.game;
		// Looks up the raw resource of level 1's world music, so that the media player fails only
		// for that sound.
		int music = player.activity.getResources().getIdentifier(game.worldSoundFile[game.levelWorldIdx[1]], "raw", "incremental.gbounce");
		DataSource unplayable = DataSource.toDataSource("android.resource://incremental.gbounce/" + music);
		// Gives no media info for that one source, while every other sound gets a 200 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(unplayable) ? null : new ShadowMediaPlayer.MediaInfo(200, 0));
		player.tapButton(1);
		player.untilPlaying();
		assertEquals(1, game.currentLevel);
		assertNull(game.mediaGameSound);
	}

	@Test
	public void thePausedActivityStopsListeningToTheAccelerometerUntilItResumes()
	{
		GamePlayer player = GamePlayer.atMainMenu();
		// One accelerometer listener is registered while the activity runs.
		ShadowSensorManager sensors = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		assertEquals(1, sensors.getListeners().size());
		player.controller.pause();
		assertTrue(sensors.getListeners().isEmpty());
		player.controller.resume();
		assertEquals(1, sensors.getListeners().size());
	}

	/** Loads a level file, given as its 16-bit words, into a new level as the game loads its levels. */
	static GBounceLevel load(GamePlayer player, int... words)
	{
		// Splits each word into two little-endian bytes; 300, which is 0x012C, becomes 44 then 1.
		byte[] bytes = new byte[words.length * 2];
		for (int i = 0; i < words.length; i++)
		{
			bytes[2 * i] = (byte)words[i];
			bytes[2 * i + 1] = (byte)(words[i] >> 8);
		}
		// Every raw resource opened through this context returns the built bytes, so LoadLevel
		// reads them whatever file name it asks for.
		Context context = new ContextWrapper(player.activity) {
			@Override
			public Resources getResources()
			{
				Resources resources = super.getResources();
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id)
					{
						return new ByteArrayInputStream(bytes);
					}
				};
			}
		};
		GBounceLevel level = new GBounceLevel();
		// Loading runs on the GL thread, where the level's buffers are made as in the game.
		player.host.onGLThread(() -> level.LoadLevel(context, player.host.gl, "level", player.game, player.renderer.theItemLib));
		return level;
	}

	@Test
	public void fewTrianglesOrOneCollisionLineAcrossBordersLoadWhole()
	{
		GamePlayer player = GamePlayer.atMainMenu();
		// ten lines inside one zone, two triangles across the 400 px strips
		GBounceLevel level = load(player, 1, 300, 700, 900, 870, 5, 100, 100, 900, 100, 900, 400, 100, 400, 200, 100,
				10, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 2, 0, 1, 2, 0, 2, 3, 0, 0, 0);
		// The two triangles that cross strip borders are counted apart, and the index buffers are
		// still built.
		assertEquals(2, level.intersTriNo);
		assertNotNull(level.shTriangleIndexBufferArr);

		// one collision line across a 500 px zone border
		level = load(player, 1, 300, 700, 900, 870, 4, 100, 100, 900, 100, 900, 400, 100, 400, 0, 0, 0, 0, 1, 0, 1);
		// The single line crossing a zone border is counted as crossing, and the level still
		// builds its triangle buffers.
		assertEquals(1, level.intersCollLinesNo);
		assertNotNull(level.shTriangleIndexBufferArr);
	}
}
