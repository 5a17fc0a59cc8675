/*
 * Runs the game's activity: it creates a GL surface view whose renderer owns the game object,
 * links that game back to this activity, and passes accelerometer readings and key events to the
 * view. Game progress and settings are kept in a private SharedPreferences file. onPause saves
 * them before the renderer frees its resources, and onResume loads them, records the loaded values
 * as the previous state and forces the game into the menu state. A screen-bright wake lock is held
 * from onResume until onPause, and Back on the main menu runs the pause, stop and destroy
 * callbacks and then ends the process.
 */
package incremental.gbounce;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jalvedex.offer.PPYOffers;

public class gbounce extends Activity {
	/**
	 * API key that the offers SDK config in onCreate returns from getApiKey.
	 */
	public String PapayaID = "YOUR_PAPAYA_API_KEY";
	/**
	 * Filled in onCreate with the device identifier from secure settings.
	 */
	public String android_id = "";
	PowerManager pm;
	PowerManager.WakeLock wl;
	
	public static final int Menu1 = 2;
	public static final int Menu2 = 3;
	
	public GLSurfaceView mGLSurfaceView;
	public SensorManager mSensorManager;

	public SharedPreferences mPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
        // The renderer and its game object exist once the view is built, which is what lets the
        // next line set parentActivity straight away.
        mGLSurfaceView = new BounceGLSurfaceView(this);
        setContentView(mGLSurfaceView);
        
        ((BounceGLSurfaceView)mGLSurfaceView).mRenderer.theGame.parentActivity = this;
        
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        // The screen is locked to portrait, so the accelerometer axes map to the same screen
        // directions at all times.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        mGLSurfaceView.invalidate();
        
        pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquired in onResume and released in onPause, so the screen is kept bright only while
        // the activity is in the foreground.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BounceWakeTag");
        
        // Sets up the offers SDK with an anonymous config that reports PapayaID as its key.
        PPYOffers.initWithConfig(this, new PPYOffers.Config() {
			@Override
			public String getApiKey() {
				return PapayaID;
			}
		});        
	}
	
	/**
	 * Does nothing until the renderer reports bGameLoaded, so a pause that comes before loading
	 * ends does not overwrite stored progress. The key names must match those in LoadGameSession.
	 */
	public void SaveGameSession()
	{
		if (((BounceGLSurfaceView)mGLSurfaceView).mRenderer.bGameLoaded == false)
			return;
		
        mPrefs = getSharedPreferences("tomcat.joylandbounce", MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();

		GBounceGame game = ((BounceGLSurfaceView)mGLSurfaceView).mRenderer.theGame;
		ed.putInt("highestLevel", game.highestLevel);
		ed.putInt("currentLevel", game.currentLevel);
		ed.putInt("collectedStarsNo", game.collectedStarsNo);
		ed.putInt("gameState", game.gameState);
		// The float ball position is truncated to whole units when it is stored.
		ed.putInt("ballPosX", (int)game.theBall.posX);
		ed.putInt("ballPosY", (int)game.theBall.posY);
		ed.putInt("ballPosY", (int)game.theBall.posY);
		ed.putInt("sound", game.soundOn);
		ed.putBoolean("moonSaved", game.bMoonSaved);
		ed.putInt("controlMode", game.currControlMode);
		ed.putInt("gameLayout", game.currLayout);
		ed.putInt("lastGameArcade", game.lastGameArcade);
		
		// Arrays are stored one entry per key, with the index added to the key name. The counts
		// used here, MAX_WORLDS_NO and levelsCount, must match those used by LoadGameSession.
		for (int i=0; i<game.MAX_WORLDS_NO; i++)
			ed.putBoolean("secretkey"+i, game.secretKeyWorldsState[i]);
		
		for (int i=0; i<game.levelsCount; i++)
			ed.putInt("leveltime"+i, game.levelBestTimes[i]);

		for (int i=0; i<game.levelsCount; i++)
			ed.putInt("leveltimeQuick"+i, game.levelBestTimes_Quick[i]);
		
		// commit() writes synchronously, so the data is stored before onPause goes on to free
		// renderer resources.
		ed.commit();
	}
	
	/**
	 * Reads back each key that SaveGameSession writes, with first-run defaults: level 1, no stars,
	 * game state 1, sound 1, control mode 1 and layout 1.
	 */
	public void LoadGameSession()
	{
		GBounceGame game = ((BounceGLSurfaceView)mGLSurfaceView).mRenderer.theGame;
		
        mPrefs = getSharedPreferences("tomcat.joylandbounce", MODE_PRIVATE);

		// Stored ints are narrowed to byte, so saved values must stay within -128..127; a stored
		// 200 would read back as -56.
		game.highestLevel = (byte)mPrefs.getInt("highestLevel", 1);
		game.currentLevel = (byte)mPrefs.getInt("currentLevel", 1);
		game.collectedStarsNo = (byte)mPrefs.getInt("collectedStarsNo", 0);
		game.gameState = (byte)mPrefs.getInt("gameState", 1);
		// The saved position is read into prevPosX/prevPosY, not into posX/posY.
		game.theBall.prevPosX = mPrefs.getInt("ballPosX", 1);
		game.theBall.prevPosY = mPrefs.getInt("ballPosY", 1);
		game.soundOn = (byte)mPrefs.getInt("sound", 1);
		game.bMoonSaved = mPrefs.getBoolean("moonSaved", false);
		game.currControlMode = (byte)mPrefs.getInt("controlMode", 1);
		game.currLayout = (byte)mPrefs.getInt("gameLayout", 1);
		game.lastGameArcade = mPrefs.getInt("lastGameArcade", 1);

		// Any positive control mode turns on accelerometer steering; 0 or a negative value turns
		// it off.
		if (game.currControlMode>0)
			game.theBall.bUseSensor = true;
		else
			game.theBall.bUseSensor = false;
			
		for (int i=0; i<game.MAX_WORLDS_NO; i++)
		{
			game.secretKeyWorldsState[i] = mPrefs.getBoolean("secretkey"+i, false);
			Log.i("gbounce", "key "+i+" : "+game.secretKeyWorldsState[i]);
		}

		// A level with no saved time falls back to its levelDefaultBestTimes entry in both tables,
		// so that array needs at least levelsCount entries.
		for (int i=0; i<game.levelsCount; i++)
			game.levelBestTimes[i] = mPrefs.getInt("leveltime"+i, game.levelDefaultBestTimes[i]);
		
		for (int i=0; i<game.levelsCount; i++)
			game.levelBestTimes_Quick[i] = mPrefs.getInt("leveltimeQuick"+i, game.levelDefaultBestTimes[i]);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
    protected void onResume(){
        super.onResume();
        /*
         * To make sure GLSurfaceView's onResume() and onPause()
         * are called
         */
        mGLSurfaceView.onResume();
        // SENSOR_DELAY_GAME gives accelerator readings at a rate suited to per-frame ball control;
        // the listener is registered while the activity is resumed and unregistered in onPause.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        wl.acquire();
        
        // onResume also runs after onCreate, so every start, the first one included, restores the
        // stored session.
        LoadGameSession();

        GBounceGame game = ((BounceGLSurfaceView)mGLSurfaceView).mRenderer.theGame;
        // The loaded values are kept as the previous state before gameState is forced to the menu
        // below.
        game.prevCollectedStarsNo = game.collectedStarsNo;
        game.prevLevel = game.currentLevel;
        game.prevGameState = game.gameState;
        
        game.gameState = game.STATE_MENU;
        game.bDontDraw = false;
      
        // bPaused is set at the end of onPause, so bResumeGame is set only when a pause came
        // before this resume.
        if (game.bPaused)
        	game.bResumeGame = true;
    }

    /*
     * Activity onPause().
     */

	@Override
    protected void onPause(){
        super.onPause();
         /*
         * To make sure GLSurfaceView's onResume() and onPause()
         * are called
         */
        mGLSurfaceView.onPause();
        // Accelerometer updates stop while the activity is not in the foreground.
        mSensorManager.unregisterListener(mSensorListener);

        wl.release();
        
        GBounceGame game = ((BounceGLSurfaceView)mGLSurfaceView).mRenderer.theGame;
        // onResume sets this back to false.
        game.bDontDraw = true;
        
        // The save runs before the renderer's free and reset calls, so fields are stored as they
        // were when the pause began.
        SaveGameSession();
        
        ((BounceGLSurfaceView)mGLSurfaceView).mRenderer.FreeResourcesOnPause();
        ((BounceGLSurfaceView)mGLSurfaceView).mRenderer.ResetGameStatesOnPause();
        
        // The game is left in the menu state with bPaused set, which the next onResume reads.
        game.gameState = game.STATE_MENU;
        game.bPaused = true;
    }

	@Override
    protected void onStart(){
        super.onStart();
    } 
	
	@Override
    protected void onRestart(){
        super.onRestart();
    } 
	
	@Override
    protected void onStop(){
        super.onStop();
    } 
	
	@Override
    protected void onDestroy(){
        super.onDestroy();
        mGLSurfaceView = null;
    } 
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Each trackball event increments the renderer's msgNo and then sleeps the calling thread
		// for 100 ms. Returning false leaves the event unconsumed.
		if (((BounceGLSurfaceView)mGLSurfaceView).mRenderer != null)
		{   
			((BounceGLSurfaceView)mGLSurfaceView).mRenderer.msgNo++;
		}
		
	    try {
	        Thread.sleep(100);
	    } catch (InterruptedException e) {
	    }
	    return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits only in the menu state on the main menu screen; any other key, or Back
		// elsewhere, goes to the view. Both handlers return false, so no key is reported as
		// handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
			GBounceGame game = ((BounceGLSurfaceView)mGLSurfaceView).mRenderer.theGame;
			if (game.gameState == game.STATE_MENU && game.menuState==game.MENUSTATE_MAIN)
			{
				onPause();
				onStop();
				onDestroy();
				
				System.exit(1);
			}
	    }
		
		mGLSurfaceView.onKeyDown(keyCode, event);
        return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		mGLSurfaceView.onKeyUp(keyCode, event);
        return false;
	}
    
	private final SensorEventListener mSensorListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// values[0..2] are the accelerometer's x, y and z axes.
			float x,y,z;
			
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];
			// An event already queued can still arrive after onDestroy clears the view, hence
			// the null check.
			if (mGLSurfaceView != null)
				((BounceGLSurfaceView)mGLSurfaceView).UpdateSensor(x, y, z);
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
}
