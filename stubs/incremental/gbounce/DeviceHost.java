/*
 * Stand-in for the phone around the game under Robolectric: its display loop and what the device has.
 * GLSurfaceView's GL thread has no EGL surface here, so it never calls the renderer itself; this loop
 * queues onSurfaceCreated, onSurfaceChanged and onDrawFrame onto the view with queueEvent, so every
 * renderer call and every touch event run on the one GL thread, as on a phone. It also tells Robolectric
 * that the app's sounds are playable and that there is an accelerometer.
 */
package incremental.gbounce;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

public class DeviceHost
{
	public static final int FRAME_MS = 16;

	final GLSurfaceView view;
	final GLSurfaceView.Renderer renderer;
	final GL10 gl = DeviceGL.create();

	/** Call before the activity is created: the device's media and sensors. */
	public static void install()
	{
		// Every sound reports a 200 ms length with no preparation delay, whatever its file holds.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = Shadow.extract(sensors);
		shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	public DeviceHost(GLSurfaceView view, GLSurfaceView.Renderer renderer)
	{
		this.view = view;
		this.renderer = renderer;
	}

	/** The surface appears with the given size, as when the activity's window is shown or shown again. */
	public void surfaceCreated(int width, int height)
	{
		// A real GLSurfaceView passes the chosen EGLConfig here, not null.
		onGLThread(() -> renderer.onSurfaceCreated(gl, null));
		onGLThread(() -> renderer.onSurfaceChanged(gl, width, height));
	}

	/** Draws one frame on the GL thread, lets the UI thread handle what was posted to it, then waits a frame's time. */
	public void frame()
	{
		onGLThread(() -> renderer.onDrawFrame(gl));
		ShadowLooper.idleMainLooper();
		try
		{
			Thread.sleep(FRAME_MS);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Draws frames until the condition holds; fails after the given time. */
	public void framesUntil(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the game did not get there in " + timeoutMs + " ms");
			frame();
		}
	}

	public void framesFor(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			frame();
	}

	/** Runs the task on the GL thread, behind every event queued before it, and waits for it. */
	public void onGLThread(Runnable task)
	{
		final Throwable[] failure = { null };
		CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(() -> {
			try
			{
				task.run();
			}
			catch (Throwable t)
			{
				failure[0] = t;
			}
			done.countDown();
		});
		try
		{
			if (!done.await(30, TimeUnit.SECONDS))
				throw new AssertionError("the GL thread did not run the event");
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		if (failure[0] != null)
			throw new AssertionError("GL thread failed", failure[0]);
	}
}
