package incremental.gbounce;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

/** Plays the game as a user would: launches gbounce on the stand-in host, touches its view, presses keys. */
class GamePlayer
{
	/**
	 * The surface size in pixels. All tap coordinates in the tests use this space.
	 */
	static final int SCREEN_WIDTH = 320;
	static final int SCREEN_HEIGHT = 480;

	final ActivityController<gbounce> controller;
	final gbounce activity;
	final GBounceRenderer renderer;
	final GBounceGame game;
	final DeviceHost host;

	GamePlayer()
	{
		DeviceHost.install();
		controller = Robolectric.buildActivity(gbounce.class).setup();
		activity = controller.get();
		renderer = ((BounceGLSurfaceView)activity.mGLSurfaceView).mRenderer;
		game = renderer.theGame;
		host = new DeviceHost(activity.mGLSurfaceView, renderer);
		host.surfaceCreated(SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/** Launches the game and runs it until the main menu is up and takes touches. */
	static GamePlayer atMainMenu()
	{
		GamePlayer player = new GamePlayer();
		player.untilMenu();
		return player;
	}

	void untilMenu()
	{
		// State 1 is the menu. ignoreTouchTimer must also run out, or the first tap is dropped.
		host.framesUntil(() -> renderer.bGameLoaded && game.gameState == 1 && game.ignoreTouchTimer <= 0, 20000);
	}

	void touch(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		activity.mGLSurfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		// A frame after each event lets the game act on it before the next one.
		host.frame();
	}

	void tap(float x, float y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		host.frame();
	}

	/** Taps the centre of a GUI button. */
	void tapButton(int slot)
	{
		GBounceCtrl button = game.theGUI.ctrls[slot];
		tap(button.pos.x, button.pos.y);
	}

	void drag(float x0, float y0, float x1, float y1, int steps)
	{
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= steps; i++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	void key(int keyCode)
	{
		// Sends both down and up, as a real key press does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		host.frame();
	}

	/** The user leaves the app and comes back: the surface is made again and the game loads again. */
	void pauseAndResume()
	{
		controller.pause();
		controller.resume();
		host.surfaceCreated(SCREEN_WIDTH, SCREEN_HEIGHT);
		// Besides the load finishing, waits for the resume flag, the loading screen and both
		// timers to clear.
		host.framesUntil(() -> renderer.bGameLoaded && !game.bResumeGame && !renderer.bDrawLoading
				&& game.delayLoadTimer <= 0 && game.ignoreTouchTimer <= 0, 20000);
	}

	/** Runs frames until a level is loaded and the ball moves. */
	void untilPlaying()
	{
		host.framesUntil(() -> game.gameState == 5 && game.delayLoadTimer <= 0 && !renderer.bDrawLoading, 20000);
	}

	/** The device is tilted: one accelerometer reading (x, y, z) reaches the game's listener. */
	void tilt(float x, float y)
	{
		// Robolectric's sensor manager delivers readings straight to the registered listeners.
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = Shadow.extract(sensors);
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, 0 }).setTimestamp(SystemClock.uptimeMillis()).build());
		host.frame();
	}

	/**
	 * Plays the loaded level to its portal with tilt control in the landscape layout (x down, y right):
	 * lifts the ball to the star above the start, lands, then rolls right over the floor's stars into
	 * the portal.
	 */
	void finishLevel()
	{
		GBounceBall ball = game.theBall;
		// A negative x points gravity up the screen in this layout and lifts the ball until posY
		// drops under 200.
		tilt(-6f, 0f);
		host.framesUntil(() -> ball.posY < 200, 10000);
		land();
		// Full gravity downward keeps the ball on the floor while 4 to the right rolls it along.
		tilt(9.8f, 4f);
		host.framesUntil(() -> ball.bHasReachedTarget, 15000);
	}

	/** Tilts the device upright and waits until the ball rests on the floor. */
	void land()
	{
		GBounceBall ball = game.theBall;
		tilt(9.8f, 0f);
		// A posY over 870 counts as the floor and a speed under 1 as resting, provided no moon
		// rescue is running.
		host.framesUntil(() -> ball.posY > 870 && Math.abs(ball.velY) < 1 && !game.bRescuingMoon, 30000);
	}
}
