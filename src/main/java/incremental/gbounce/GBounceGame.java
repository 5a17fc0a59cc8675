/*
 * Holds the whole mutable state of a touch-and-tilt ball game on Android with OpenGL ES 1.x and
 * drives it frame by frame. UpdateTimer must run first each frame to set dt. ProcessGame then
 * counts down every timer, lets CheckStateChanges carry out pending load requests, steps the ball,
 * the special stars and the moon rescue, and finally moves the camera. Load requests are boolean
 * flags raised by the pointer handlers. Each heavy load runs in two passes: the first sets
 * render.bDrawLoading so a loading screen can be shown, and a later call does the loading. The
 * Draw methods paint menus, story screens, overlay decorations and the scrolling tiled background
 * from the same shared fields, and the Read methods fill the level and world tables from raw text
 * resources.
 */
package incremental.gbounce;

import android.content.Context;
import android.media.MediaPlayer;
import java.nio.FloatBuffer;
import java.util.Random;
import java.util.concurrent.Semaphore;
import android.content.pm.ActivityInfo;
import android.util.Log;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.microedition.khronos.opengles.GL10;

/**
 * One instance is shared: the renderer, GUI, ball and level receive it as a parameter and read or
 * write its public fields directly, so a change to a field here is seen by all of them.
 */
public class GBounceGame 
{	
	// references/pointers
	public gbounce parentActivity = null;
	/**
	 * Resolves raw resources and loads atlases, so it must be set before any sound or atlas is
	 * created.
	 */
	public Context mContext;
	/**
	 * Source of every random spawn position, speed and spawn chance used by the overlay
	 * decorations.
	 */
	public Random 	randomizer = new Random();
	
	/**
	 * Milliseconds since the previous UpdateTimer call. Every countdown and animation here
	 * advances by it, and UpdateTimer replaces any gap above 500 ms with 1 so that a stall does
	 * not make everything jump.
	 */
	public int	dt = 0;						// delta between 2 frames
	/**
	 * A negative value means no frame has been timed yet, so the first UpdateTimer call measures
	 * against itself and yields dt 0.
	 */
	public long	timePreviousUpdate = -1;	// time reference to next update
	
	// frame rate measurement
	public float averageFPS;
	/**
	 * Frame counter and accumulated milliseconds used by UpdateTimer. After every 10 frames
	 * averageFPS is recomputed from them and both are reset.
	 */
	public int countFrames;
	public float timeToCalculateFPS;
	
	/**
	 * Passed to InitVBO when the level loader has to create the extra atlases itself.
	 */
	public boolean bUseVBO = false;
	public boolean bDontDraw = false;
	
	/**
	 * While set, the ball, player time and portal delay stop advancing, and touches go to the
	 * pause menu instead of steering the ball.
	 */
	public boolean bPaused = false;
	
	public boolean bLoadBasicTexAndFonts = false;
	
	public boolean bResumeGame = false;
	
	/**
	 * Arcade mode: best times are compared with levelBestTimes_Quick, the story screens are
	 * skipped, and the run ends at the moon level with the happy end.
	 */
	public boolean bQuickGame = false;
	/**
	 * Remembered for the Continue button, which restores bQuickGame from it. Each level load sets
	 * it to 1 in arcade play and to 0 in story play.
	 */
	public int lastGameArcade = 0;
	
	float newSensorX = 0.0f;
	float newSensorY = 0.0f;
	float newSensorZ = 0.0f;
	public boolean bNewSensorData = false;
	
	/**
	 * Last accelerometer reading, stored by UpdateSensor before it is passed to the ball.
	 */
	float sensorX = 0.0f;
	float sensorY = 0.0f;
	float sensorZ = 0.0f;
		
	/**
	 * Vertex count of the background triangle strip. It must match the four vertex and texture
	 * pairs written by InitBackgroundQuadData.
	 */
	public final short BKQUAD_VERTS = 4;
	
	public FloatBuffer mBKQuadVB = null;
	public FloatBuffer mBKQuadTB = null;
			
	/**
	 * Set from the first line of the world and level list files.
	 */
	int	worldsCount = 0;
	int	levelsCount = 0;
	/**
	 * Number of rows in the best-times list. Each level load sets it to highestLevel, and
	 * scrolling is enabled only when it exceeds 12 rows.
	 */
	int scoresLevelsCount = 0;
	
	//--TUTORIAL (in game) GUI 
	public byte		tutorialState = 0;
	/**
	 * Tutorial steps that UpdateTutorialStates reaches as playerTime grows on level 0. After the
	 * last step the value moves one past it, which ends the sequence.
	 */
	public byte		TUT_STATE_CONTROL_1   = 1;
	public byte		TUT_STATE_CONTROL_2   = 2;
	public byte		TUT_STATE_CONTROL_MODES = 3;
	public byte		TUT_STATE_STARS = 4;
	
	/**
	 * ProcessGame grows this from 0 to 1 over 600 ms, so resetting it to 0 replays the scale-in of
	 * the current message.
	 */
	public float tutScaleMsg = 1.0f; //message scale
	/**
	 * Countdown in milliseconds, decremented by dt in ProcessGame and stopped at 0.
	 */
	public float inGameShowCollectMsg = 0.0f;
	
	
	// --Scores Window ---//
	public float scoresStartPosX = 25;
	/**
	 * Y of the first best-times row. Dragging and inertia keep it between scoresWindowPosY and the
	 * value that puts the last 24-pixel row at the window bottom.
	 */
	public float scoresStartPosY = 100;
	
	/**
	 * Best-times window rectangle in screen pixels, used for the panel, the scissor box and the
	 * drag hit test.
	 */
	public int scoresWindowPosX = 25;
	public int scoresWindowPosY = 100;
	public int scoresWindowWidth = 266;
	public int scoresWindowHeight = 268;
	
	/**
	 * Scroll velocity in pixels per frame. A release sets it to five times the last drag step, and
	 * each frame multiplies it by 0.7 until it is within 0.001 of zero.
	 */
	public float scoresDragInertia = 0;
	public boolean bDragScores = false;
	public boolean bShowArcadeScores = true;
	
	/**
	 * Index into every per-level array; level 0 is the tutorial. As a byte it cannot exceed 127.
	 */
	public byte				currentLevel  = 0;			// level currently being played
	/**
	 * Highest level unlocked. It limits the map icons that are enabled and the rows in the
	 * best-times list.
	 */
	public byte				highestLevel  = 1;			// highest level reached
	
	/**
	 * True when the tutorial is entered from the story screens, so finishing it goes on to level
	 * 1. False when it is started from the menu, and then finishing it returns to the menu.
	 */
	public boolean			bInGameTutorial = false;
	
	/**
	 * Requests consumed by CheckStateChanges, which clears each one when it acts on it.
	 */
	boolean 		bLoadChaosLevel = false;
	boolean 	bLoadChaosIntro = false;
	boolean		bLoadEnding = false;
	boolean		bLoadHappyEnd = false;
	
	boolean 	bLoadIntro = false;
	boolean		bSetMainMenu = false;
	boolean		bLoadMap = false;
	//-->
	
	//new level load temporary states
	boolean bLoadNextLevel = false;
	/**
	 * Level load requests: the next-level request first advances currentLevel, while the
	 * current-level request reloads the level at the present index.
	 */
	boolean bLoadCurrentLevel = false;
	
	//-- data
	public GBounceLevel level = null;
	
	/**
	 * Scratch values for overlay drawing: the item centre in pixels, the path segment index and
	 * the time within that segment.
	 */
	public int ovrCx = 0;
	public int ovrCy = 0;
	public int ovrIx;
	public int ovrMod = 0;
	public int targetRadius = 0;
	//-- 
			
	int[] currentTileTex = new int[1];
	/**
	 * One-element arrays because glDeleteTextures takes an array. A value of 0 means no texture is
	 * held, and LoadWorldTextures deletes any nonzero name before loading the next.
	 */
	int[] currentBKTex = new int[1];
	
	//-- atlases
	GLAtlas atlasExtra = null;
	GLAtlas atlasExtra2= null;
	GLAtlas atlasMap2 = null;
	GLAtlas atlasMenu = null;
	GLAtlas atlasIntro = null;
	GLAtlas atlasOutro = null;
	//---
	
	GBounceGUI theGUI = new GBounceGUI();
	
	/**
	 * Fade-in colour of the story, ending and chaos screens. Each draw raises every channel by
	 * dt/1000, so a screen goes from black to full brightness in one second.
	 */
	public float introColR = 0.0f;
	public float introColG = 0.0f;
	public float introColB = 0.0f;
	
	/**
	 * Item type identifiers, compared with GItemInst.id while scanning the level's items.
	 */
	public final short STAR_ITEM_ID = 0x100;
	public final short LEFTHAND_ITEM_ID = 0x130;  
	public final short RIGHTHAND_ITEM_ID = 0x131; 
	public final short ARM_ITEM_ID =0x133;
	public final short ROPE_ITEM_ID = 0x132;
	public final short TRIDENT_ITEM_ID = 0xBB;
	public final short MOON_ITEM_ID = 0x102;
	public final short SUN_ITEM_ID = 0x11F;
	public final short STARSTATIC_ITEM_ID = 0x123;
	public final short SECRETKEY_ITEM_ID = 0x205;
	public final short MAP_CHAOS_LEVEL_ITEM_ID = 0x20B;

	
	//////////////////////////////////////////////////////////////
	//--Global items indexes (our player and objects references)
	//////////////////////////////////////////////////////////////
	int ballBackIdx = 0;	  ///!< ball back texture
	/**
	 * Quad indices looked up by name after an atlas loads. They belong to the atlas they came from
	 * and are looked up again on every load.
	 */
	int ballMouthIdx = 0;	  ///!< ball mouth
	int ballEyes1Idx = 0;	  ///!< ball eyes1
	int ballEyes2Idx = 0;	  ///!< ball eyes2
	int ballSquash1Idx = 0;  ///!< ball squash1
	int ballSquash2Idx = 0;  ///!< ball squash2
	int collectStarIdx = 0;      ///!< collect star effect
	int arrowIdx = 0;   		 ///!< arrow key 
	int levelCompletedIdx = 0;   ///!< level completed message 
	int msgBubbleIdx = 0;        ///!< message bubble middle
	int msgBubbleBigIdx = 0;     ///!< message bubble big middle
	int extraPauseIdx = 0;		///!< pause icon
	int extraMidgetIdx = 0;		///!< midget item
	int extraCloudIdx = 0;		///!< cloud item
	int extraStarCounter1Idx = 0;
	int extraStarCounter2Idx = 0;
	int menuInfoIcon = 0;
	int menuBkIdx = 0;
	int menuBubBigUpIdx = 0;
	int menuInfoPanelIdx = 0;
	int menuArrowUpIdx = 0;
	int menuArrowDownIdx = 0;
	
	int intro0Idx = 0;
	int intro1Idx = 0;
	int intro2Idx = 0;
	int introContinueIdx = 0;
	
	int mapLevelIconIdx = 0;
	int mapMenuButtonIdx = 0;
	
	/**
	 * Running milliseconds, wrapped at 100,000,000 so the (int) casts in ProcessGame stay in int
	 * range. It drives blinking and the sea animation.
	 */
	long gameTimer = 0;
	/**
	 * Milliseconds spent in the current level. It counts only while unpaused, after the post-load
	 * wait and until the ball reaches the target, and it is compared with the best times.
	 */
	int playerTime = 0;
	/**
	 * Chooses between the ball's player gravity and its default gravity on every frame.
	 */
	boolean bTouchPressed = false;
	
	/**
	 * World position of the screen's top-left corner. UpdateCamera saves the previous values at
	 * its start.
	 */
	int cameraPosX = 0;
	int cameraPosY = 0;
	int oldCameraPosX = 0;
	int oldCameraPosY = 0;
	
	/**
	 * Duration in ms of the camera glide between map checkpoints; mapMoveTimer counts down from
	 * it.
	 */
	int mapMoveTimerFull = 500;
	int mapMoveTimer = 0;
	
	/**
	 * Current and previous map checkpoint. While they differ, UpdateCamera interpolates between
	 * them.
	 */
	int mapCurrCheckpoint = 0;
	int mapLastCheckpoint = 0;
	
	/**
	 * Tells ProcessGame to refresh the selected-level caption on its next call.
	 */
	boolean bUpdateSelectedLevelName = false;
	/**
	 * Level chosen on the map: -1 means none, 37 means the chaos item, and any other value is the
	 * level index.
	 */
	int mapSelectedLevel = -1;
	int mapSelectedLevelPx = 0;
	int mapSelectedLevelPy = 0;
	/**
	 * Fair semaphore with a single permit, taken and given back through AcquireSensorSemaphore and
	 * ReleaseSensorSemaphore.
	 */
	private final Semaphore semSensor = new Semaphore(1, true);
	
	int currentAtlasesNo = 0;
	/**
	 * Holds 16 atlas slots, allocated in the constructor.
	 */
	GLAtlas currentAtlases[] = null;
	
	/**
	 * Countdown for scene fade-ins. Loads set it to FADE_TIME, and ProcessGame runs it down to 0.
	 */
	public int fadeTimer = 0;		//used for scene transition effects
	public int	FADE_TIME = 1000; 	//in ms (1 sec)
	/**
	 * Scale of the tiled background. State 1 grows it to 1.15 over SCENE_SCALE_TIME, state 2
	 * shrinks it back to 1 over the same time, and state 0 leaves it alone.
	 */
	public float	currSceneScale = 1.0f;
	public byte		sceneScaleState = 0; //not animating
	public int sceneScaleTimer = 0; //timer for scale
	public int  SCENE_SCALE_TIME = 150; //150ms scale time
	/**
	 * Pulse and sway of the sea background, animated by ProcessGame only in world 5.
	 */
	public float	seaWaterScale = 1.0f;
	public	float	seaWaterRotate = 0.0f;
	
	//collect star effect
	int collectStarTimer = 0;
	/**
	 * Orbit centre, radius and rotating angle shared by both orbit point methods, plus the point
	 * that absorbed stars fly into.
	 */
	short orbitCenterX = 0;
	short orbitCenterY = 0;
	short orbitRadius = 0;
	short orbitRefAngle = 0;
	short absorbX = 0;
	short absorbY = 0;
	/**
	 * Duration in ms of every special star flight, and the divisor of their interpolations. A star
	 * sits at its start point while its timer equals this value and reaches its end point when the
	 * timer hits 0.
	 */
	short STAR_COLLECT_TIME = 1000; //1 second time
	
	/**
	 * States of each of the five special star slots: free, flying from a collected item, circling
	 * the portal, being pulled into the portal, or circling the moon.
	 */
	public final byte	SSTAR_NONE = 0;
	public final byte	SSTAR_COLLECTED = 1;
	public final byte SSTAR_ORBIT = 2;
	public final byte SSTAR_ABSORBED = 3;
	public final byte	SSTAR_MOON_ORBIT = 4;
	
	/**
	 * Burst counter, incremented on each collected star, which also resets the burst timer to 0.
	 */
	byte nBurstStarCollectNo = 0;
	int nBurstStarCollectTimer = 0;
	short nShowBurstMessageTimer = 0;
	String szBurstCollectMsg = "";
	
	/**
	 * Star tallies. They feed the on-screen counter and the orbit and absorb sequence.
	 */
	public short totalStarsNo = 0;
	public short collectedStarsNo = 0;
	public short orbitStarsNo = 0;
	public short absorbedStarsNo = 0;
	
	public byte nFinishCurrentFrame = 0;
	public short nFinishRotTimer = 0;
	
	public int targetIdx = 0;
	
	/**
	 * Accumulates time between overlay spawn attempts: 2 s for butterflies and 1 s for bugs.
	 */
	public int spawnNewItemTimer = 0;	//timer for new items
	
	//-- overlay items
	public int overlayItemsTimerFull[] = null;
	/**
	 * Per-item overlay state whose meaning depends on the world. Every overlay position is stored
	 * in hundredths of a pixel.
	 */
	public int overlayItemsTimer[] = null;
	public boolean overlayItemsActive[] = null;
	public int updateOIFrameTimer[] = null;
	/**
	 * Only the lengths of these sequences are used, as the number of frames each overlay cycles
	 * through.
	 */
	public int overlayButterflyAnimSeq[] = new int[] { 0, 1, 2 };
	public int overlayLeavesAnimSeq[] = new int[] { 0, 1, 2, 3 };
	public int overlayBugAnimSeq[] = new int[] { 0 ,1 };
	public int overlayItemCurrFrame[] = null;
	public int nOISpeedX[] = null;
	public int nOISpeedY[] = null;
	/**
	 * Overlay positions in hundredths of a pixel. Butterflies keep five path points per item
	 * starting at i*5, bugs keep four starting at i*4, and bubbles, snow and sparks keep one
	 * position per item.
	 */
	public int	nOIPosX[] = null;
	public int	nOIPosY[] = null;
	int ovrOldx[] = null;
	
	int ovrItemWidthP2 = 0;
	int ovrItemHeightP2 = 0;
	GLAtlas overlayCurrAtlas = null;
	int overlayAtlasIdx = 0;
	int[] overlayItemsQuadIdx = null;
	
	/**
	 * The garden world sizes its position arrays as this value plus 10.
	 */
	public byte gardenLeavesNumber = 5;
	/**
	 * Number of overlay items in the current world. ResetOverlayObjects sets it to 0, so a world
	 * without a case in InitOverlayObjects draws no overlays.
	 */
	byte overlayItemsNo = 0;
	
	/**
	 * Per-level tables of length levelsCount, filled by ReadLevelsList and indexed by
	 * currentLevel.
	 */
	int[] levelWorldIdx;
	String[] levelName;
	glesFontText[] levelGLName;
	String[] levelFile;
	int[] levelMapId;
	int[] levelSchemeIdx;
	/**
	 * Per-world tables of length worldsCount, filled by ReadWorldList and indexed by the values in
	 * levelWorldIdx.
	 */
	String[] worldLevelsPath, worldTileTex, worldBackgroundTex, worldTitle, worldSoundFile;
	/**
	 * Best times in milliseconds per level, for story play, for arcade play, and the defaults read
	 * by ReadLevelsDefaultTimes.
	 */
	int[] levelBestTimes; // normal game mode
	int[] levelBestTimes_Quick; //quick play mode
	int[] levelDefaultBestTimes; //default times - for restore
	boolean[] levelHasKey;
	boolean[] worldItemsStatic;
	boolean[] worldItemsOverTheBall;
	/**
	 * Five points on the orbit circle, recomputed each frame. Slot i always uses point i.
	 */
	short[] orbitPX, orbitPY;		//level orbit points
	
	// ---BEGIN specialStars code - secondary stars
	short[] specialStarP1X;
	/**
	 * Per-slot data of the five special stars: flight start P1, flight end P2, current drawn
	 * position, state and countdown timer.
	 */
	short[] specialStarP1Y;
	short[] specialStarP2X;
	short[] specialStarP2Y;
	short[] specialStarPosX;
	short[] specialStarPosY;
	byte[] specialStarState;
	short[] specialStarTimer;
	GItemInst[] specialStars;
	//--- END specialStars code
	
	MediaPlayer	mediaGameSound = null;
	/**
	 * Short sound players created by InitGeneralSounds. They are null if creation failed, and
	 * their users check for that.
	 */
	MediaPlayer	mediaMenuTapSound = null;
	MediaPlayer	mediaStarSound = null;
	
	//--- Game variables
	public 	short 	prevCollectedStarsNo = 0;
	public byte prevLevel = 0;
	public byte prevGameState = 1;	// STATE_MENU
	/**
	 * Current top-level state, one of the STATE_ constants below. ProcessGame, the draw methods
	 * and the pointer handlers all branch on it.
	 */
	public byte gameState = 1;		// STATE_MENU
	
	public final byte STATE_MENU = 1;
	public final byte STATE_ABDUCTION = 2;
	public final byte STATE_STARS_RUNNING  = 3;
	public final byte STATE_MISSION  = 4;
	public final byte STATE_GAME = 5;
	public final byte STATE_RESCUE = 6;
	public final byte STATE_ENDING = 7;
	public final byte	STATE_LEV_LOADING = 8;
	public final byte STATE_CHAOS_INTRO = 9;
	public final byte STATE_HAPPY_END = 10;
	public final byte STATE_MAP = 11;
	
	/**
	 * Sub-state while gameState is STATE_MENU. MENUSTATE_MAIN shares the value 1 with STATE_MENU.
	 */
	public byte menuState = STATE_MENU;
	public byte MENUSTATE_MAIN = STATE_MENU;
	public byte MENUSTATE_OPTIONS = 2;
	public byte MENUSTATE_CREDITS = 3;
	public byte MENUSTATE_SCORES = 4;
	public byte MENUSTATE_NEW_GAME = 5;
	
	/**
	 * While positive, all three pointer handlers return at once. It is set after screen changes so
	 * the touch that caused the change is not read again.
	 */
	public short ignoreTouchTimer = 0;
	/**
	 * After a level load it holds the ball and player time for 2 s while the loading screen stays
	 * up. When it reaches 0, ProcessGame starts the fade and hides the loading screen.
	 */
	public short delayLoadTimer = 0;
	
	/**
	 * Control modes. Any nonzero mode turns on the ball's sensor input, and the value also indexes
	 * controlModeGLText.
	 */
	public final byte CONTROL_SWIPE = 0;
	public final byte CONTROL_TILT  = 1;
	public byte currControlMode = CONTROL_SWIPE;
	
	public String[] controlModeName = { "SWIPE", "TILT" };
	public glesFontText[] controlModeGLText = new glesFontText[2];
	
	/**
	 * Requested screen orientations, applied to the activity on each level load. The value also
	 * indexes layoutNameGLText.
	 */
	public final byte LAYOUT_PORTRAIT  = 0;
	public final byte LAYOUT_LANDSCAPE = 1;
	public final byte LAYOUT_AUTO = 2;
	
	/**
	 * Cycled by the options menu. LAYOUT_AUTO is skipped while sensor control is on.
	 */
	public byte currLayout = LAYOUT_PORTRAIT;
	
	public String[] layoutName = { "PORTRAIT", "LANDSCAPE", "AUTO" };
	public glesFontText[] layoutNameGLText = new glesFontText[3];
	
	/**
	 * Either 0 or 1. It is toggled by 1 - soundOn and used as the index into soundOnOffGLText.
	 */
	public byte soundOn = 1;
	public String[] soundOnOffName = { "OFF", "ON" };
	public glesFontText[] soundOnOffGLText = new glesFontText[2];
	
	//--- gui messages
	byte gravityMsgState = 0;
	byte leftRightMsgState = 0;
	byte starsMsgState = 0;
	
	boolean bSecretKeyFoundCurrLevel = false;
	boolean bSecretKeyInCurrlevel = false;

	boolean bShowPortalMsg = false;
	boolean bShowNewScoreMsg = false;
	
	/**
	 * Countdown for the in-game message bubble, set to 3000 when the portal finishes closing.
	 */
	int showInGameMsgTimer = 0;
	int ignoreInGameMsgTimer = 0;
	
	String szGravityMsg = "Hold UP key to lift.";
	String szLeftRightMsg = "Press LEFT or RIGHT keys for a short sideways burst. This has a cooldown.";
	String szStarsMsg = "You must collect all the stars to advance to the next level.";
	String szPortalMsg = "Collect all the stars to progress through the portal!";
	String szNewScoreMsg = "";
	
	/**
	 * Text shown in the bubble when the portal closes. It is wrapped to the big bubble's width at
	 * that moment.
	 */
	String szInGameMsg = "";
	
	String szChaosKeysFound = "Using the secret keys, you have unlocked a gate to hell. Find the portal and close it before chaos spreads to all of Joyland!";
	String szChaosKeysNotFound = "You have not found all the secret keys! Search for them on the last level of each world.";
	String szHappyEnd = "Victory! \n \n You have completed Joyland Bounce!";
	
	/**
	 * Portal countdowns. When the delay runs out, the closing timer starts at PORTAL_CLOSING_TIME.
	 * When that runs out it is set to -1, so its positive test no longer fires.
	 */
	public short nClosePortalDelayTimer = 0;
	public short PORTAL_CLOSING_TIME = 500;
	public short nPortalClosingTimer = 0;
	public short absorbeStarTimer = 0;
	/**
	 * Countdowns in ms between spawning successive orbit stars and between absorbing them.
	 */
	public short newOrbitStarTimer = 0;
	public short SPAWN_ORBIT_STAR_TIMER = 5 * 60;
	
	/**
	 * The rescue level's moon item. ProcessGame moves it during the lift and disables it at the
	 * end.
	 */
	public GItemInst moonItem = null;
	
	/**
	 * bMoonSaved persists between levels. Together with bRescuingMoon it decides the ending path
	 * after RESCUE_MOON_LEVEL_ID.
	 */
	public boolean bMoonSaved = false;
	public boolean bRescuingMoon = false;
	
	/**
	 * Camera position captured when a rescue camera glide starts; the glide interpolates away from
	 * it.
	 */
	public int msStartCamX = 0;	// moon rescue camera start position
	public int msStartCamY = 0;
	
	/**
	 * Durations of the rescue phases in ms: each camera glide, the star spawn delay and the moon
	 * lift.
	 */
	public final int MS_TRANSLATE_CAM_TIME = 2000;
	public int msTranslateCameraTimer = 0;
	public final int MS_SPAWN_STAR_TIME = 1000;
	public int msSpawnNewStarTimer = 0;
	
	/**
	 * Number of rescue stars that ProcessGame animates: 0 until they spawn, then 5.
	 */
	public 	byte msSpawnedStarsNo = 0;	//counter
	public int msStartMoonLiftX = 0;
	public int msStartMoonLiftY = 0;

	public final int MS_MOON_LIFT_TIME = 7000;
	public int msLiftMoonTimer = 0;
	public int msLiftMoonTimerDelay = 0;
	public int msTranslateCameraBackTimer = 0;
	
	/**
	 * Level index whose completion with the moon saved leads to the ending instead of the next
	 * level.
	 */
	public byte RESCUE_MOON_LEVEL_ID = 36;
	/**
	 * Countdown after the portal closes. When it expires, CheckStateChanges requests the next
	 * level or the chaos intro.
	 */
	public short nJumpToNextLevelTimer = 0;
	
	//--gameflow stuff
	public final byte MAX_WORLDS_NO = 10;
	/**
	 * One flag per world, set when that world's secret key is found; GetCollectedKeys counts them.
	 */
	public boolean[] secretKeyWorldsState = new boolean[MAX_WORLDS_NO];
	//--
	
	
	GBounceRenderer render = null;
	/**
	 * The player ball. It is created with the game and reset on every level or map load.
	 */
	GBounceBall	theBall = new GBounceBall();
			
	//------------------------------------------------------------------------
	//Initialize all non-persistent variables - on game start
	//------------------------------------------------------------------------
	public GBounceGame()
	{
		// Sixteen atlas slots.
		currentAtlases = new GLAtlas[16];
		
		// The five special star slots are allocated here so that no update or draw can index them
		// before they exist.
		InitSpecialStars();
		
		// A new instance starts with no world keys. The story New Game button clears them again.
		for(int ii = 0; ii < MAX_WORLDS_NO; ++ii)
			secretKeyWorldsState[ii] = false;
		
	}
	
	/**
	 * Called before every level or map load so that star counters, player time and key flags never
	 * carry over from the previous level.
	 */
	public void ClearLevelStates()
	{
		totalStarsNo 	= 0;
		collectedStarsNo = 0;
		playerTime = 0;
		bSecretKeyFoundCurrLevel = false;
		bSecretKeyInCurrlevel 	 = false;
	}
	
	
	/**
	 * Enables the map icons of unlocked levels and disables the rest. For each level from 1 to 35
	 * in order it finds the map items whose instId equals that level's levelMapId. A running count
	 * of matches decides the result: the first highestLevel matches are enabled. With highestLevel
	 * 3, the icons of levels 1 to 3 are enabled and those of level 4 onward are disabled. It needs
	 * the map level to be loaded, because it scans level.gameItems.
	 */
	public void UpdateLevelsOnMap()
	{
		int levelsOnMap = 0;
		for (int i = 1 ; i < 36 ; i++)
		{
			for (int j = 0 ; j < level.gameItemsNo ; ++j)
			{
				GItemInst pInst = level.gameItems[j];
				
				if (pInst.instId == levelMapId[i])
				{
					if (levelsOnMap < highestLevel)
						{ pInst.bEnabled = true; }
					else
						{ pInst.bEnabled = false; }							
					levelsOnMap++;
				}
			}
		}
	}
	
	/**
	 * Turns a touch at screen point (x, y) into a map selection. An item's world position minus
	 * the camera gives its screen position, and a touch less than 30 pixels away on both axes hits
	 * it. Example: an icon at (400, 300) with the camera at (100, 50) and a touch at (305, 245)
	 * gives deltas of 5 and 5, which is a hit. An enabled chaos item selects 37; otherwise the
	 * enabled icon of level i selects i. The first hit requests a caption refresh and returns.
	 */
	public void PickLevelOnMap(int x, int y)
	{
		for (int i = 1 ; i < 36 ; i++)
		{
			for (int j = 0 ; j < level.gameItemsNo ; ++j)
			{
				GItemInst pInst = level.gameItems[j];
				
				if (pInst.bEnabled && pInst.id == MAP_CHAOS_LEVEL_ITEM_ID)
				{
					int xdelta = Math.abs(pInst.posX - cameraPosX - x);
					int ydelta = Math.abs(pInst.posY - cameraPosY - y);
					if (xdelta < 30 && ydelta < 30)
					{
						mapSelectedLevel = 37;
						mapSelectedLevelPx = pInst.posX;
						mapSelectedLevelPy = pInst.posY;
						bUpdateSelectedLevelName = true;
						return;
					}
				}
				
				if (pInst.instId == levelMapId[i] && pInst.bEnabled)
				{
					int xdelta = Math.abs(pInst.posX - cameraPosX - x);
					int ydelta = Math.abs(pInst.posY - cameraPosY - y);
					if (xdelta < 30 && ydelta < 30)
					{
						mapSelectedLevel = i;
						mapSelectedLevelPx = pInst.posX;
						mapSelectedLevelPy = pInst.posY;
						bUpdateSelectedLevelName = true;						
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Advances the tutorial by player time: step 1 after 1 s, step 2 after 9 s, step 3 after 17 s,
	 * step 4 after 24 s, and past the last step after 30 s. The first if/else moves at most one
	 * step per call, but the two later ifs can each fire in that same call. Every new step resets
	 * tutScaleMsg so its message scales in.
	 */
	public void UpdateTutorialStates()
	{
		if (playerTime > 1000 && tutorialState < TUT_STATE_CONTROL_1)
		{
			tutScaleMsg = 0;
			tutorialState = TUT_STATE_CONTROL_1;
		}
		else
		{
			if (tutorialState == TUT_STATE_CONTROL_1)
			{
				if (playerTime > 9000)
				{
					tutScaleMsg = 0;
					tutorialState = TUT_STATE_CONTROL_2;					
				}
			}
			else if (tutorialState == TUT_STATE_CONTROL_2)
			{
				if (playerTime > 17000)
				{
					tutScaleMsg = 0;
					tutorialState = TUT_STATE_CONTROL_MODES;
				}
			}
		}
	
		if (tutorialState == TUT_STATE_CONTROL_MODES)
		{
			if (playerTime > 24000)
			{
				tutScaleMsg = 0;
				tutorialState = TUT_STATE_STARS;
			}
		}
		
		if (tutorialState == TUT_STATE_STARS)
		{
			if (playerTime > 30000)
			{
				tutorialState++;
			}
		}
	}
	
	/**
	 * Per-frame update. The order matters: timers run first, CheckStateChanges may load a new
	 * level before the ball is stepped, and the camera moves after the ball so it follows the
	 * ball's new position.
	 */
	public void ProcessGame(GL10 gl, GBounceLevel lvl, GBounceRenderer render)
	{
		// The timer is stopped at exactly 0 because the pointer handlers test it against 0.
		if (ignoreTouchTimer > 0)
		{
			ignoreTouchTimer -= dt;
			if (ignoreTouchTimer <= 0)
			{
				ignoreTouchTimer = 0;
			}			
		}
		
		// End of the post-load wait: start the scene fade and remove the loading screen.
		if (delayLoadTimer > 0)
		{
			delayLoadTimer -= dt;
			
			if (delayLoadTimer <= 0)
			{
				delayLoadTimer = 0;
				fadeTimer = FADE_TIME;
				render.bDrawLoading = false;
			}
		}
		
		// Tutorial messages run only on level 0.
		if (gameState == STATE_GAME && (currentLevel == 0))
		{
			UpdateTutorialStates();
		}
		
		// Sea world animation built from two triangle waves of gameTimer. The scale dips from 1.0
		// to 0.9 and back every 3 s, and the rotation sweeps from -5 to +5 degrees and back every
		// 4 s. Example: at gameTimer 750 the scale is 1.0 - 0.1*750/1500 = 0.95 and the rotation
		// is -5 + 750*10/2000 = -1.25.
		if ((gameState == STATE_GAME)
				&& (levelWorldIdx[currentLevel] == 5) && (bPaused == false))
		{			
			int modd = (int)gameTimer % 3000;
			if (modd <= 1500)
				{ seaWaterScale = 1.0f - 0.1f * modd / 1500.0f; }
			else
				{ seaWaterScale = 1.0f - 0.1f * (3000 - modd) / 1500.0f; }			
			
			modd = (int)gameTimer % 4000;
			if (modd <= 2000)
				{ seaWaterRotate = -5.0f + modd * 10 / 2000.0f; }
			else
				{ seaWaterRotate = -5.0f + (4000-modd) * 10 / 2000.0f; }	
		}
		
		// Background pulse. State 1 grows the scale for SCENE_SCALE_TIME ms and then hands over to
		// state 2, which shrinks it back over the same time. At a timer of 75 the scale is 1.075.
		if (sceneScaleState == 1)
		{
			sceneScaleTimer += dt;
			if (sceneScaleTimer >= SCENE_SCALE_TIME)
			{				
				sceneScaleState = 2;
				sceneScaleTimer = SCENE_SCALE_TIME;
			}
			currSceneScale = 1.0f + 0.15f * sceneScaleTimer / SCENE_SCALE_TIME;
		}
		
		if (sceneScaleState == 2)
		{
			sceneScaleTimer -= dt;
			if (sceneScaleTimer <= 0)
			{				
				sceneScaleState = 0;
				sceneScaleTimer = 0;
			}
			
			currSceneScale = 1.0f + 0.15f * sceneScaleTimer / SCENE_SCALE_TIME;
		}
		
		if (fadeTimer > 0)
		{
			fadeTimer -= dt;
			
			if (fadeTimer <= 0)
			{
				fadeTimer = 0;
			}
		}
				
		if (inGameShowCollectMsg > 0.0f)
		{
			inGameShowCollectMsg -= dt;
			if (inGameShowCollectMsg <= 0.0f)
			{
				inGameShowCollectMsg = 0.0f;
			}
		}
		
		// Grows the tutorial message scale linearly, so it reaches full size after 600 ms worth of
		// frames.
		if (tutScaleMsg < 1.0f && dt < 500)
		{
			tutScaleMsg += dt / 600.0f;
			if (tutScaleMsg >= 1.0f)
			{
				tutScaleMsg = 1.0f;
			}
		}
		
		// Caption refresh requested by a map move or pick. A value of -1 shows the prompt instead
		// of a level name.
		if (bUpdateSelectedLevelName == true)
		{
			bUpdateSelectedLevelName = false;
			
			if (mapSelectedLevel < 0)
			{
				render.mapSelectedLevelText.UpdateText("SELECT LEVEL");
			}
			else
			{
				render.mapSelectedLevelText.UpdateText(levelName[mapSelectedLevel]);
			}
		}
		
		// Inertia scrolling applies only when the list is taller than the window, meaning more
		// than 12 rows of 24 pixels. The clamps match the drag handler: the first row cannot start
		// below the window top, and the last row cannot rise above the window bottom. With 20 rows
		// the lowest start is 100 - 480 + 268 = -112.
		if (gameState == STATE_MENU &&
			menuState == MENUSTATE_SCORES && (scoresLevelsCount > 12))
		{
			if (scoresDragInertia > 0.001f || scoresDragInertia < -0.001f)
			{
				scoresDragInertia *= 0.7f;
				
				scoresStartPosY -= scoresDragInertia;
				
				if (scoresStartPosY > scoresWindowPosY)
				{
					scoresStartPosY = scoresWindowPosY;
				}
				
				if (scoresStartPosY < scoresWindowPosY - (scoresLevelsCount * 24.0f) + scoresWindowHeight)
				{
					scoresStartPosY = scoresWindowPosY - (scoresLevelsCount * 24.0f) + scoresWindowHeight;
				}									
			}
			else
			{
				scoresDragInertia = 0.0f;
			}
		}
		
		// While paused, the pause menu layout is recomputed every frame.
		if (bPaused == true)
		{			
			theGUI.UpdateInGameGUI(render);
		}
		
		// Pending loads run before the ball is stepped, so the ball acts on the level that was
		// just loaded.
		CheckStateChanges(gl, lvl, render);
		
		if (bTouchPressed == true)
		{
			theBall.PlayerGForce();
		}
		else
		{
			theBall.DefaultGForce();
		}
		
		// The ball freezes during the moon rescue, while paused and during the post-load wait. The
		// item and checkpoint checks below run regardless.
		if (!bRescuingMoon && (bPaused == false) && (delayLoadTimer <= 0))
		{
			theBall.Update(dt, lvl, this);
		}
		
		lvl.CheckCollectableItems(theBall, this);
		
		lvl.CheckCheckpoints(theBall, dt);
		
		UpdateSpecialStars();
		
		// Once the ball reaches the target, the orbit points keep rotating and the orbit and
		// absorb sequence advances.
		if (theBall.bHasReachedTarget == true)
		{
			UpdateOrbitPoints(lvl);			
			UpdateOrbitAndAbsorbe();
		}
		
		UpdateCamera(render);
		
		// Rescue stars fly from their spawn point P1, which is the ball's position, to their moon
		// orbit point over 1000 ms and then follow that point. Example: P1 x 100, orbit x 300 and
		// a timer of 500 give 300 + (100 - 300)*500/1000 = 200. This block keeps running on the
		// moon level after the rescue, so the stars keep circling.
		if (bRescuingMoon || (currentLevel == RESCUE_MOON_LEVEL_ID && bMoonSaved))
		{
			UpdateMoonRescueOrbitPoints();
			
			for (int i = 0 ; i < msSpawnedStarsNo ; ++i)
			{
				if (specialStarTimer[i] > 0)
				{
					specialStarTimer[i] -= dt;
					if (specialStarTimer[i] <= 0)
					{
						specialStarTimer[i] = 0;
					}
				}			
				
				specialStarPosX[i] = (short)(orbitPX[i] + (specialStarP1X[i] - orbitPX[i]) * specialStarTimer[i] / 1000);
				specialStarPosY[i] = (short)(orbitPY[i] + (specialStarP1Y[i] - orbitPY[i]) * specialStarTimer[i] / 1000);
			}
		}
		
		if (bRescuingMoon)
		{						
			// First rescue phase. As the timer runs down over 2000 ms, the camera glides from
			// msStartCamX/Y until the moon is centred, while the ball's eyes, blink and velocity
			// are held still. When the phase ends, the stars are scheduled to spawn 250 ms later.
			if (msTranslateCameraTimer > 0)
			{
				msTranslateCameraTimer -= dt;
				
				if (msTranslateCameraTimer <= 0)
				{
					msTranslateCameraTimer = 0;
					
					msSpawnedStarsNo = 0;
					msSpawnNewStarTimer = 250;
				}
				
				cameraPosX = moonItem.posX - render.screenWidth / 2 + 
						(msStartCamX - ( moonItem.posX - render.screenWidth / 2)) * msTranslateCameraTimer / MS_TRANSLATE_CAM_TIME;
				cameraPosY = moonItem.posY - render.screenHeight / 2 +
						(msStartCamY - ( moonItem.posY - render.screenHeight / 2)) * msTranslateCameraTimer / MS_TRANSLATE_CAM_TIME;
				
				theBall.eyesDisplX = 0;
				theBall.eyesDisplY = 0;
				
				theBall.lastCollisionTimer = 1000;
				theBall.velocity2 = 0;
				theBall.blinkTimer = 0;
			}
			
			// Final rescue phase. The camera glides back from where the lift ended until the ball
			// is centred. When it finishes, the rescue is over and the moon counts as saved.
			if (msTranslateCameraBackTimer > 0)
			{
				msTranslateCameraBackTimer -= dt;
				
				if (msTranslateCameraBackTimer <= 0)
				{
					msTranslateCameraBackTimer = 0;
					bRescuingMoon = false;
					bMoonSaved = true;
				}
				
				cameraPosX = (int)theBall.posX - render.screenWidth / 2 +
						(msStartCamX - ((int)theBall.posX - render.screenWidth / 2)) * msTranslateCameraBackTimer / MS_TRANSLATE_CAM_TIME;
				cameraPosY = (int)theBall.posY - render.screenHeight / 2 +
						(msStartCamY - ((int)theBall.posY - render.screenHeight / 2)) * msTranslateCameraBackTimer / MS_TRANSLATE_CAM_TIME;
			}						
			
			// Spawns all five rescue stars at once at the ball, then schedules the moon lift to
			// start after a 2000 ms delay.
			if (msSpawnNewStarTimer > 0)
			{
				msSpawnNewStarTimer -= dt;
				
				if (msSpawnNewStarTimer <= 0)
				{
					msSpawnNewStarTimer = 0;
					
					for (int i = 0 ; i < 5 ; ++i)
					{
						specialStarState[i] = SSTAR_MOON_ORBIT;
						specialStarP1X[i] = (short)theBall.posX;
						specialStarP1Y[i] = (short)theBall.posY;
						specialStarTimer[i] = 1000;
					}
					msSpawnedStarsNo = 5;
					
					msLiftMoonTimerDelay = 2000;
					msLiftMoonTimer = MS_MOON_LIFT_TIME;
					msStartMoonLiftX = moonItem.posX;
					msStartMoonLiftY = moonItem.posY;
				}
			}
			
			// Moon lift. After the delay the moon moves linearly from its start position to the
			// level target over MS_MOON_LIFT_TIME, with the camera centred on it. At the end the
			// moon is hidden and the glide back to the ball starts from the current camera.
			if (msLiftMoonTimer > 0)
			{
				if (msLiftMoonTimerDelay > 0)
				{
					msLiftMoonTimerDelay -= dt;
					if (msLiftMoonTimerDelay <= 0)
					{
						msLiftMoonTimerDelay = 0;						
					}
				}
				else
				{
					msLiftMoonTimer -= dt;
					if (msLiftMoonTimer <= 0)
					{
						moonItem.bEnabled = false;
						
						msTranslateCameraBackTimer = MS_TRANSLATE_CAM_TIME;
						msStartCamX = cameraPosX;
						msStartCamY = cameraPosY;
					}
					else
					{
						moonItem.posX = (short) (render.theLevel.targetX + (msStartMoonLiftX - render.theLevel.targetX) * msLiftMoonTimer / MS_MOON_LIFT_TIME);
						moonItem.posY = (short) (render.theLevel.targetY + (msStartMoonLiftY - render.theLevel.targetY) * msLiftMoonTimer / MS_MOON_LIFT_TIME);
					}
					
					cameraPosX = moonItem.posX - render.screenWidth / 2;
					cameraPosY = moonItem.posY - render.screenHeight / 2;
				}
			}
		}
				
		// The portal close delay counts only while unpaused. When it expires, the closing itself
		// begins.
		if (bPaused == false && nClosePortalDelayTimer > 0)
		{
			nClosePortalDelayTimer -= dt;
			
			if (nClosePortalDelayTimer <= 0)
			{
				nClosePortalDelayTimer = 0;
				nPortalClosingTimer = PORTAL_CLOSING_TIME;				
			}
		}
		
		// Player time counts only while the level is actually being played.
		if (delayLoadTimer <= 0)
		{			
			if ((bPaused == false) && (theBall.bHasReachedTarget == false))
			{
				playerTime += dt;
			}
		}
	}
	
	/**
	 * Builds the end-of-level text with the time in seconds and tenths; for example, a playerTime
	 * of 12345 shows "12.3". It reports a new best time only when the time is strictly below the
	 * stored best for the current mode. The shared font's character size is switched to 26 by 28
	 * for the wrap and then restored.
	 */
	public void UpdateLevelFinishMessage()
	{
		int msgBoxWidth = (int)atlasExtra2.GetWidth(levelCompletedIdx);
		
		float fx = render.theFont.chdx;
		float fy = render.theFont.chdy;
		
		render.theFont.chdx = 26.0f;
		render.theFont.chdy = 28.0f;
		
		if (playerTime < (bQuickGame ? levelBestTimes_Quick[currentLevel] : levelBestTimes[currentLevel]))
		{
			render.levelEndMsg.UpdateWrapText(0.0f, 30.0f, "NEW BEST TIME! \n " + playerTime / 1000 + "." + (playerTime % 1000) / 100 + " SEC", 24,
					msgBoxWidth, 24);			
		}
		else
		{
			render.levelEndMsg.UpdateWrapText(0.0f, 30.0f, "YOUR TIME IS \n " + playerTime / 1000 + "." + (playerTime % 1000) / 100 + " SEC", 24,
					msgBoxWidth, 24);			
		}
		
		render.theFont.chdx = fx;
		render.theFont.chdy = fy;		
	}
	
	/**
	 * Places the moon-orbit stars on a circle of twice the target radius around the moon, only
	 * until the ball reaches the target. The angle advances by dt and wraps at 3600, and dividing
	 * it by 10 gives degrees, so a full turn takes 3.6 s. The five stars sit 72 degrees apart, and
	 * only slots in the moon-orbit state are moved.
	 */
	public void UpdateMoonRescueOrbitPoints()
	{
		if (theBall.bHasReachedTarget == false)
		{
			orbitCenterX = moonItem.posX;
			orbitCenterY = moonItem.posY;
			
			orbitRadius = (short)(level.targetRadius * 2);
			
			orbitRefAngle += dt;
			if (orbitRefAngle > 3600)
			{
				orbitRefAngle -= 3600;
			}
			
			for (int i = 0 ; i < 5 ; ++i)
			{
				if (specialStarState[i] == SSTAR_MOON_ORBIT)
				{
					float angle = (float) ((orbitRefAngle / 10 + i * 72) * Math.PI / 180.0);
					orbitPX[i] = (short)(orbitCenterX + orbitRadius * Math.sin(angle));
					orbitPY[i] = (short)(orbitCenterY + orbitRadius * Math.cos(angle));
				}
			}
		}
	}


	/**
	 * Measures dt from wall-clock milliseconds and maintains gameTimer and the frame-rate average.
	 * The average uses the raw dt, before the clamp at the end, so stalls still show in it.
	 * Example: 10 frames in 333 ms give 30.03, truncated to one decimal as 30.0. The clamp
	 * replaces any gap over 500 ms, such as one after the app was in the background, with 1 ms.
	 */
	public void UpdateTimer()
	{
		long timeNow = System.currentTimeMillis();
		if (timePreviousUpdate < 0)
		{
			timePreviousUpdate = timeNow;
		}		
		
		dt = (int)(timeNow - timePreviousUpdate);
		timePreviousUpdate = timeNow;
		
		gameTimer += dt;
				
		if (gameTimer > 100000000)
		{
			gameTimer -= 100000000;
		}
		
		countFrames++;
		
		timeToCalculateFPS += dt;
				
		if (countFrames >= 10)
		{
			averageFPS = (int)((countFrames * 1000.0f / timeToCalculateFPS)*10.0f) / 10.0f;
			countFrames = 0;
			
			timeToCalculateFPS = 0;
		}
		
		if (dt > 500)
		{
			dt = 1;
		}
	}

	/**
	 * Creates a fresh looping player for the current level's world track. CheckStateChanges stops
	 * and releases the previous track before each level load.
	 */
	public void PlayGameSound()
	{
		InitGameSound(worldSoundFile[levelWorldIdx[currentLevel]]);
		if(mediaGameSound != null) {
			mediaGameSound.setLooping(true);
			mediaGameSound.start();
		}
	}

	/**
	 * The stop is wrapped in a try because it can throw in some player states. The player is
	 * released in every case, so PlayGameSound has to create a new one before the next playback.
	 */
	public void StopGameSound()
	{
		if(mediaGameSound != null) {
			try {
				if (mediaGameSound.isPlaying())
					mediaGameSound.stop();
			} catch (Exception e) {
			}
			mediaGameSound.release();
		}
	}

	/**
	 * Looks up the tap and star sounds as raw resources by name in the app package and creates
	 * their players. A missing sound is only logged, which leaves its field null.
	 */
	public void InitGeneralSounds()
	{
		try
		{
			mediaMenuTapSound = null;
			mediaMenuTapSound = MediaPlayer.create(mContext, mContext.getResources().getIdentifier( "menu_tap", "raw", "incremental.gbounce"));
			if(mediaMenuTapSound == null)
				Log.i("gbounce", "Sound error");
			mediaStarSound = MediaPlayer.create(mContext, mContext.getResources().getIdentifier( "star", "raw", "incremental.gbounce"));
			if(mediaStarSound == null)
				Log.i("gbounce", "Sound error");
		}
		catch(Exception e)
		{
			Log.i("gbounce", "Sound error: " + e.toString());
		}
	}

	/**
	 * Stops and releases the tap and star players. Exceptions from stop are ignored so that
	 * release always runs.
	 */
	public void FreeGeneralSounds()
	{
		if(mediaMenuTapSound != null)
		{
			try
			{
				if(mediaMenuTapSound.isPlaying())
					mediaMenuTapSound.stop();
			}
			catch(Exception e) {}
			mediaMenuTapSound.release();
		}
		if(mediaStarSound != null)
		{
			try
			{
				if(mediaStarSound.isPlaying())
					mediaStarSound.stop();
			}
			catch(Exception e) {}
			mediaStarSound.release();
		}
	}

	/**
	 * Replaces mediaGameSound with a player for the named raw resource. On failure the field stays
	 * null, and PlayGameSound then skips playback.
	 */
	public void InitGameSound(String filename)
	{
		try
		{
			mediaGameSound = null;
			mediaGameSound = MediaPlayer.create(mContext, mContext.getResources().getIdentifier( filename, "raw", "incremental.gbounce"));
			if(mediaGameSound == null)
				Log.i("gbounce", "Sound error");
		}
		catch(Exception e)
		{
			Log.i("gbounce", "Sound error: " + e.toString());
		}
	}

	/**
	 * Rewrites the star counter as "collected/total", for example "3/12", positioned just after
	 * the counter icon's width.
	 */
	public void UpdateCollectedStarsNo()
	{
		render.starsCollectedText.Update(atlasExtra.GetWidth( extraStarCounter2Idx), 0, collectedStarsNo + "/" + totalStarsNo, 0 );
	}

	/**
	 * Carries out pending requests in a fixed priority: the map first, then a level, the main
	 * menu, the story intro, the ending, the chaos intro and the happy end. All but the last two
	 * take two calls. The first call only sets render.bDrawLoading so the loading screen can be
	 * drawn, and a later call does the work. The level load then leaves clearing that flag to
	 * delayLoadTimer.
	 */
	public void CheckStateChanges(GL10 gl, GBounceLevel lvl, GBounceRenderer render)
	{
			// After the portal has closed and this wait runs out, finding the key of a level that
			// holds one records that world's key. With all seven keys and the moon saved, the
			// chaos intro replaces the next level.
			if(nJumpToNextLevelTimer > 0)
	    	{
				nJumpToNextLevelTimer -= dt;
	    		if(nJumpToNextLevelTimer <= 0)
				{
					nJumpToNextLevelTimer = 0;
					if(bSecretKeyInCurrlevel == true && bSecretKeyFoundCurrLevel == true)
					{
						secretKeyWorldsState[levelWorldIdx[currentLevel]] = true;

						if(GetCollectedKeys() == 7 && bMoonSaved)
						{
							bLoadNextLevel = false;
							bLoadChaosIntro = true;
							return;
						}
					}

					bLoadNextLevel = true;
				}
	        }
				
			// Map load: loads the map level, drops the world textures, places the camera on the
			// current checkpoint, looks up the quad indices again and enables icons up to
			// highestLevel.
			if(bLoadMap)
    		{
    			if(render.bDrawLoading)
    			{   	
    				bLoadMap = false;
               	 	ClearLevelStates();
               	 	lvl.LoadLevel(render.mContext, gl, "map_world", this, render.theItemLib);
               	 	// A world index of -1 deletes the current tile and background textures and
               	 	// loads none.
               	 	LoadWorldTextures(gl, -1, render);
               	    		               	 	
               	 	cameraPosX = lvl.checkpointX[mapCurrCheckpoint] - render.screenWidth/2;
               	 	cameraPosY = lvl.checkpointY[mapCurrCheckpoint] - render.screenHeight/2;
               	 
               	 	// Atlas references come from the item library. The extra atlas is loaded from
               	 	// its file only if the library has none.
               	 	atlasExtra = render.theItemLib.atlasses[render.theItemLib.atlasExtraIdx].pAtlas;
			 	    atlasMap2 = render.theItemLib.atlasses[render.theItemLib.GetAtlasNamed("MAP2")].pAtlas;
			 	    mapLevelIconIdx = atlasMap2.GetQuadIndex("MAP2_level_button");
				    mapMenuButtonIdx = atlasMap2.GetQuadIndex("MAP2_menu");

					if(atlasExtra == null)
	                {	atlasExtra = new GLAtlas();
	                    atlasExtra.SetFileName("extra.gla");
	                    atlasExtra.Load(mContext, gl, render);
	                }
	                
	                ballBackIdx = atlasExtra.GetQuadIndex("extra_ball");
					ballMouthIdx = atlasExtra.GetQuadIndex("ball_mouth");
	
					ballEyes1Idx = atlasExtra.GetQuadIndex("ball_eyes_1");
		            ballSquash1Idx = atlasExtra.GetQuadIndex("ball_squash_1");
		            ballSquash2Idx = atlasExtra.GetQuadIndex("ball_squash_2");
               	 
               	 	// The ball counts as already at the target, so ProcessGame adds no player time
               	 	// on the map.
               	 	theBall.Reset( this, lvl );
               	 	theBall.bHasReachedTarget = true;
               	 	render.bMustUpdateOcclusion = true;           	 
               	 	ResetSpecialStars();

               	 	UpdateLevelsOnMap();

            	 	gameState = STATE_MAP;
	                mapSelectedLevel = -1;
	                bUpdateSelectedLevelName = true;
	                	                
	                // The map is always shown in portrait.
	                parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	        parentActivity.mGLSurfaceView.postInvalidate();        	                
	             
	                ignoreTouchTimer = 500;
    			                        
		            fadeTimer = FADE_TIME;		              		            
		            render.bDrawLoading = false;	    			
    			}
    			else
    			{   				
    				render.bDrawLoading = true;
    			}
	            
    		}	        
	    	else	    	
	    	{
	    		// Level load, shared by next-level and current-level requests.
	    		if( bLoadNextLevel || bLoadCurrentLevel )
	    		{
	    			if(render.bDrawLoading)
	    			{
	    				// The session is saved before the level state is cleared.
	    				parentActivity.SaveGameSession();
	    				
	    		    	ClearLevelStates();
	    				StopGameSound();
	    				
						if(bLoadNextLevel)
						{
	    					bLoadNextLevel = false;

							// Finishing the moon level after the moon was saved leads to the
							// ending, and highestLevel drops back by one.
							if(currentLevel == RESCUE_MOON_LEVEL_ID && bMoonSaved)
							{
								highestLevel --;
								bLoadEnding = true;
								return;
							}

			    			currentLevel ++;
			    		
			    			// Reaching level 1 after a tutorial that was started from the menu
			    			// returns to the menu instead.
			    			if(!bInGameTutorial && currentLevel == 1)//tutorial started from the menu returns to the menu
			    			{
			    				bLoadNextLevel = false;
				    			bLoadCurrentLevel = false;
			    				bSetMainMenu = true;
					            theGUI.ResetButtons();

					            return;
			    			}
			    			
				    		bInGameTutorial = false;
				    		// Past the last level, the index steps back and the happy end is
				    		// shown.
				    		if(currentLevel >= levelsCount)
				    		{
				    			currentLevel --;
	
				    			bLoadNextLevel = false;
				    			bLoadCurrentLevel = false;
				    			bLoadHappyEnd = true;
	
				    			return;  			
				    		}

							// Arcade play ends with the happy end on reaching the moon level.
							if(currentLevel == RESCUE_MOON_LEVEL_ID && bQuickGame)
							{
								bLoadHappyEnd = true;
								return;
							}

							// In story play, reaching the moon level with the moon already saved
							// shows the chaos intro.
							if(currentLevel == RESCUE_MOON_LEVEL_ID && bMoonSaved)
							{
								bLoadChaosIntro = true;
								return;
							}
			    		}

		    			// Clamps an index requested by the menu or the map into range; with 40
		    			// levels, 45 becomes 39.
		    			if(currentLevel < 0 )
		    				currentLevel = 0;
		    			if(currentLevel >= levelsCount )
		    				currentLevel = (byte)(levelsCount - 1);		    

		    			if(currentLevel > highestLevel)
		    				highestLevel = currentLevel;
		    					    					     		
		    			// The story atlases are no longer needed once play starts.
		    			if(atlasIntro != null)
			        		atlasIntro.Clear(gl);
			    		if(atlasOutro != null)
			        		atlasOutro.Clear(gl);

		    			// The best-times list shows only unlocked levels.
		    			scoresLevelsCount = highestLevel;
		    			
		    			bLoadNextLevel = false;
		    			bLoadCurrentLevel = false;
		    			
		    			System.gc();
	    				// Loads the level file and its world textures, then resets the ball and
	    				// centres the camera on it.
	    				lvl.LoadLevel(render.mContext, gl, levelFile[currentLevel], this, render.theItemLib);	    				
	    				LoadWorldTextures(gl, levelWorldIdx[currentLevel], render);
	    				
	    				System.gc();
    					theBall.Reset( this, lvl );    				    				
	    				
	    				cameraPosX = (int)(theBall.posX - render.screenWidth/2);
	    				cameraPosY = (int)(theBall.posY - render.screenHeight/2);
		    	        
	    				// The extra atlases come from the item library. Each is loaded from file,
	    				// with its vertex buffer, only when the library lacks it.
	    				atlasExtra = render.theItemLib.atlasses[render.theItemLib.atlasExtraIdx].pAtlas;
	    				atlasExtra2 = render.theItemLib.atlasses[render.theItemLib.atlasExtra2Idx].pAtlas;
	    				if(atlasExtra == null)
		                {	atlasExtra = new GLAtlas();
		                    atlasExtra.SetFileName("extra.gla");
		                    atlasExtra.Load(mContext, gl, render);
		                    atlasExtra.InitVBO(gl, bUseVBO);
		                }
		                if(atlasExtra2 == null)
		                {	atlasExtra2 = new GLAtlas();
		                    atlasExtra2.SetFileName("extra_2.gla");
		                    atlasExtra2.Load(mContext, gl, render);
		                    atlasExtra2.InitVBO(gl, bUseVBO);
		                }

		                // Reserves room for 24 batched quads in the extra atlas.
		                atlasExtra.InitBatchQuads( 4*6 );			                
		                // Adds two named snowflake quads to the atlas in library slot 7, when that
		                // atlas exists, so InitOverlayObjects can find them in the snow world.
		                GLAtlas snowAtlas = render.theItemLib.atlasses[7].pAtlas;		
		                if(snowAtlas != null)
		                {
		                	snowAtlas.AddNewExtraQuad("snow_flake", 0.9394531f, 0.41796875f, 0.021484375f, 0.021484375f, (short)11, (short)11);
		                	snowAtlas.AddNewExtraQuad("snow_flake2", 0.9707031f, 0.41796875f, 0.015625f, 0.015625f, (short)8, (short)8);
		                	snowAtlas.ReallocAndAddExtraQuads();
		                }
			    	        
			    	 	// The pause button quad has to be added before the index lookups below can
			    	 	// find it.
			    	 	atlasExtra.AddNewExtraQuad("but_pause", .49023438f, .8359375f, .14453125f, .125f, (short)74, (short)32);
			    	 	atlasExtra.ReallocAndAddExtraQuads();
			            ballBackIdx = atlasExtra.GetQuadIndex("extra_ball");
						ballMouthIdx = atlasExtra.GetQuadIndex("ball_mouth");
		
						ballEyes1Idx = atlasExtra.GetQuadIndex("ball_eyes_1");
			            ballSquash1Idx = atlasExtra.GetQuadIndex("ball_squash_1");
			            ballSquash2Idx = atlasExtra.GetQuadIndex("ball_squash_2");
			            
			            targetIdx = atlasExtra.GetQuadIndex("portal_spiral_orange");
			            collectStarIdx = atlasExtra.GetQuadIndex("collect_main_01");
			            arrowIdx = atlasExtra.GetQuadIndex("extra_13");
			            levelCompletedIdx = atlasExtra2.GetQuadIndex("extra_box");
			            msgBubbleIdx = atlasExtra2.GetQuadIndex("extra_bubble");
			            msgBubbleBigIdx = atlasExtra2.GetQuadIndex("extra_bubble_big");		            			            			           		            			            
			            extraPauseIdx = atlasExtra.GetQuadIndex("but_pause");	
			            extraCloudIdx = atlasExtra2.GetQuadIndex("extra_cloud");
			            extraStarCounter1Idx = atlasExtra.GetQuadIndex("star_counter_icon");
			            extraMidgetIdx = atlasExtra.GetQuadIndex("extra_midget");
	
			            // The portal radius is half the height of the portal quad, and the orbit
			            // circles use twice that.
			            lvl.targetRadius = (short)((atlasExtra.GetHeight( targetIdx )) / 2.f);
			            
			            UpdateCollectedStarsNo();
			            
			            // Overlays are built after the atlases are in place so their quads
			            // resolve.
			            InitOverlayObjects( (byte)levelWorldIdx[currentLevel] );
			            
			    	 	ResetSpecialStars();	    			
		    			nPortalClosingTimer = 0;
	
		    			render.bMustUpdateOcclusion = true;
		    			
		    			// Sensor input follows the chosen control mode.
		    			if( currControlMode > 0)
		    				theBall.bUseSensor = true;
		    			else
		    				theBall.bUseSensor = false;
		    			
			            gameState = STATE_GAME;
			            bPaused = false;

			            tutScaleMsg = 0;
			            tutorialState = 0;

			            // Applies the orientation chosen in the options menu.
			            switch( currLayout )
		            	{
			            	case LAYOUT_PORTRAIT :
			            		parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			            		break;
			            	case LAYOUT_LANDSCAPE :
			            		parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			            		break;
			            	case LAYOUT_AUTO :
			            		parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			            		break;			            	
		            	}
	
		    	        parentActivity.mGLSurfaceView.postInvalidate();        	                
		                if( soundOn > 0 )
		                	PlayGameSound();
		                
		                if(bQuickGame)
		                	lastGameArcade = 1;
		                else
		                	lastGameArcade = 0;
			            // Touch is ignored for 1.5 s and the ball is held for 2 s. ProcessGame
			            // ends the hold and removes the loading screen.
			            ignoreTouchTimer = 1500;
			            delayLoadTimer = 2000;

	    			}
	    			else
	    			{	
	    				render.bDrawLoading = true;
	    			}
		            
	        	}
	    		else
	    		if(bSetMainMenu)
	    		{
	    			// The game track is stopped on both passes of the main-menu request.
	    			StopGameSound();
	    			if(render.bDrawLoading)
	    			{
	    				parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	            parentActivity.mGLSurfaceView.postInvalidate();     

		    			bSetMainMenu = false;
            
			            gl.glEnable (GL10.GL_TEXTURE_2D);
	    				          
	    				// Clears the level, resets the library's employed and item flags, and
	    				// releases the atlases that are no longer employed before the menu atlas
	    				// loads.
	    				render.theLevel.Clear();
	    				render.theItemLib.ClearEmployedFlags();//set worlds not employed				            		
	    				render.theItemLib.ClearItemsFlags();//reset items
						render.theItemLib.ClearUnemployedAtlasses( gl, this);//release used atlasses
			            	            			            
			            if( atlasMenu == null )
			            	atlasMenu = new GLAtlas();
			            
			            atlasMenu.SetFileName("menu.gla");    					    
			            atlasMenu.Load( mContext, gl, render);	
	    					    				
		            	menuBkIdx = atlasMenu.GetQuadIndex("menu_bk");
		            	menuBubBigUpIdx = atlasMenu.GetQuadIndex("menu_bub_big_up");
		            	menuInfoIcon = atlasMenu.GetQuadIndex("menu_i");
					   	menuInfoPanelIdx = atlasMenu.GetQuadIndex("menu_box");
		            	// Button hit sizes come from the big bubble quad.
		            	theGUI.buttonsWidth = atlasMenu.GetWidth( menuBubBigUpIdx );                    	 	
						theGUI.buttonsHeight = atlasMenu.GetHeight( menuBubBigUpIdx );
	
					    menuArrowUpIdx = atlasMenu.GetQuadIndex("menu_arrow_up");
					    menuArrowDownIdx = atlasMenu.GetQuadIndex("menu_arrow_dn");
		            	
		            	theGUI.currentSet = theGUI.MAIN_MENU_SET; 
		            	menuState = MENUSTATE_MAIN;
		            	gameState = STATE_MENU;
			            
			            fadeTimer = FADE_TIME;		              		            
			            render.bDrawLoading = false;	    	            
	    			}
	    			else
	    			{	
	    				render.bDrawLoading = true;
	    			}

	    		}
	    		else
    			if(bLoadIntro)
    			{
    				// Story intro. Arcade play skips the story screens and requests level 1
    				// directly. Because render.bDrawLoading stays set, that level load proceeds on
    				// the very next call. Story play loads the intro atlas and starts the first
    				// screen.
    				if(render.bDrawLoading)
	    			{
    					bLoadIntro = false;
					    
    					if(bQuickGame)
    					{
						    bInGameTutorial = false;
						    currentLevel = 1;
					    	bLoadCurrentLevel = true;
	
					    	ignoreTouchTimer = 500;
    					}
    					else
    					{
	
							if(atlasIntro == null)
								atlasIntro = new GLAtlas();
							
							atlasIntro.SetFileName("intro.gla");
							atlasIntro.Load( mContext, gl, render);	
				    		
							intro0Idx = atlasIntro.GetQuadIndex("intro_0");
							intro1Idx = atlasIntro.GetQuadIndex("intro_1");
							intro2Idx = atlasIntro.GetQuadIndex("intro_2");
						
							introContinueIdx = atlasIntro.GetQuadIndex("intro_continue");
	
							introColR = 0.f;
							introColG = 0.f;
							introColB = 0.f;
				    		
	    					gameState = STATE_ABDUCTION;
	
	    					ignoreTouchTimer = 500;

				            render.bDrawLoading = false;	  
	    				}
	    			}
	    			else
	    			{
	    				render.bDrawLoading = true;
	    			}
    			}
    			else
    			if(bLoadEnding)
    			{
    				// Ending: loads the outro atlas and shows it in portrait.
    				if(render.bDrawLoading)
	    			{
    					bLoadEnding = false;
					    
				    	if(atlasOutro == null)
							atlasOutro = new GLAtlas();
						
				    	atlasOutro.SetFileName("outro.gla");
				    	atlasOutro.Load( mContext, gl, render);	
			    		
						intro0Idx = atlasOutro.GetQuadIndex("outro_0");
					
						introContinueIdx = atlasOutro.GetQuadIndex("outro_continue");
	
						introColR = 0.f;
						introColG = 0.f;
						introColB = 0.f;
			    		
						ignoreTouchTimer = 1000;
    					gameState = STATE_ENDING;
					            
				        render.bDrawLoading = false;	  
				        
				        parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				        parentActivity.mGLSurfaceView.postInvalidate();        	                				        
	    			}
	    			else
	    			{
	    				render.bDrawLoading = true;
	    			}
    			}
    			else
    			if( bLoadChaosIntro )
    			{
    				// Chaos intro has no loading pass. World 7's background texture is loaded for
    				// DrawChaosIntro.
    				introColR = 0.f;
					introColG = 0.f;
					introColB = 0.f;

					bLoadChaosIntro = false;
					render.bDrawLoading = false;

					LoadWorldTextures(gl, 7, render);
					gameState = STATE_CHAOS_INTRO;
    			}
    			else
    			if( bLoadHappyEnd )
    			{
    				// The happy end uses world 0's background texture in DrawHappyEnd.
    				introColR = 0.f;
					introColG = 0.f;
					introColB = 0.f;

					bLoadHappyEnd = false;
					render.bDrawLoading = false;

					LoadWorldTextures(gl, 0, render);
					gameState = STATE_HAPPY_END;
    			}	
	    	}
	
	    	
	}

	/**
	 * Draws a menu bubble at its control position, easing pCtrl.dUser toward 1.1 while pressed and
	 * toward 1.0 otherwise. Each step is r = 7*dt/1000, capped at 0.5, times the distance to a
	 * target just beyond the goal (1.15, 1.05 or 0.95), so the scale lands on the goal in finite
	 * time instead of creeping toward it. Example: dt 16 gives r 0.112, so a pressed bubble at 1.0
	 * moves to 1.0168. Nothing is drawn until the menu atlas exists.
	 */
	public void DrawMenuBubble(GL10 gl, GBounceCtrl pCtrl, boolean bMirror, int qIdx, byte qdeltax, byte qdeltay)
	{
		if(atlasMenu != null)
		{
			atlasMenu.BindTex(gl, render);
			gl.glPushMatrix();
			gl.glTranslatef(pCtrl.pos.x, pCtrl.pos.y, 0.f);

			// ease the bubble scale towards its pressed / released size
			float r = 7.f * dt / 1000.f;
			if(r > 0.5f)
				r = 0.5f;

			if(pCtrl.bPressed)
			{
				if(pCtrl.dUser < 1.1f)
				{
					pCtrl.dUser += (1.15f - pCtrl.dUser) * r;
					if(pCtrl.dUser >= 1.1f)
						pCtrl.dUser = 1.1f;
				}
			}
			else
			{
				if(pCtrl.dUser < 1.f)
				{
					pCtrl.dUser += (1.05f - pCtrl.dUser) * r;
					if(pCtrl.dUser >= 1.f)
						pCtrl.dUser = 1.f;
				}
				if(pCtrl.dUser > 1.f)
				{
					pCtrl.dUser += (0.95f - pCtrl.dUser) * r;
					if(pCtrl.dUser <= 1.f)
						pCtrl.dUser = 1.f;
				}
			}

			// The eased press scale multiplies the control's own scale.
			gl.glScalef(pCtrl.dUser * pCtrl.scaleX, pCtrl.dUser * pCtrl.scaleY, 1.f);
			// The quad offset is applied after scaling, so it scales with the bubble.
			gl.glTranslatef(qdeltax, qdeltay, 0.f);
			atlasMenu.DrawQuad(gl, qIdx, false, (byte)1, (byte)0, (byte)0, false);
			gl.glPopMatrix();
		}
	}

	/**
	 * Draws a control's one or two text lines at the same eased scale as its bubble, but without
	 * the control's scaleX and scaleY. With bSecondCol the second line is tinted green, and white
	 * is restored afterwards so later draws are not tinted.
	 */
	public void DrawMenuBubbleText(GL10 gl, GBounceCtrl pCtrl, boolean bMirror, int qIdx, int ofsText1_x, int ofsText1_y, int ofsText2_x, int ofsText2_y, boolean bSecondCol)
	{
		gl.glPushMatrix();
		gl.glTranslatef(pCtrl.pos.x, pCtrl.pos.y, 0.f);
		gl.glScalef(pCtrl.dUser, pCtrl.dUser, 1.f);

		if(pCtrl.text1 != null)
		{
			gl.glPushMatrix();
			gl.glTranslatef(ofsText1_x, ofsText1_y, 0.f);
			pCtrl.text1.Draw(gl, render);
			gl.glPopMatrix();
		}

		if(bSecondCol)
			gl.glColor4f(0.3f, 1.f, 0.3f, 1.f);

		if(pCtrl.text2 != null)
		{
			gl.glPushMatrix();
			gl.glTranslatef(ofsText2_x, ofsText2_y, 0.f);
			pCtrl.text2.Draw(gl, render);
			gl.glPopMatrix();
		}

		if(bSecondCol)
			gl.glColor4f(1.f, 1.f, 1.f, 1.f);

		gl.glPopMatrix();
	}

    /**
     * Happy end screen: a 512 by 512 background centred horizontally and aligned to the bottom (x
     * is -96 on a 320-pixel-wide screen), with the text at the centre. The colour is reset to
     * white at the end.
     */
    public void DrawHappyEnd(GL10 gl)
    {
        introColR += (dt / 1000.0f);
        introColG += (dt / 1000.0f);
        introColB += (dt / 1000.0f);

        if(introColR >= 1.0f) introColR = 1.0f;
        if(introColG >= 1.0f) introColG = 1.0f;
        if(introColB >= 1.0f) introColB = 1.0f;

        gl.glColor4f(introColR,introColG,introColB,1.0f);
        render.DrawQuad(gl,currentBKTex[0],-(512 - render.screenWidth)/2,render.screenHeight-512,512,512);
        gl.glPushMatrix();
        gl.glTranslatef(render.screenWidth/2.0f,render.screenHeight/2.0f,0.0f);
        render.happyEndText.Draw(gl,render);
        gl.glPopMatrix();
        gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
    }

    /**
     * Same fade and background as the happy end. The text depends on whether all seven keys were
     * collected.
     */
    public void DrawChaosIntro(GL10 gl)
    {
        introColR += (dt / 1000.0f);
        introColG += (dt / 1000.0f);
        introColB += (dt / 1000.0f);

        if(introColR >= 1.0f) introColR = 1.0f;
        if(introColG >= 1.0f) introColG = 1.0f;
        if(introColB >= 1.0f) introColB = 1.0f;

        gl.glColor4f(introColR,introColG,introColB,1.0f);
        render.DrawQuad(gl,currentBKTex[0],-(512 - render.screenWidth)/2,render.screenHeight-512,512,512);
        gl.glPushMatrix();
        gl.glTranslatef(render.screenWidth/2.0f,render.screenHeight/2.0f,0.0f);

        if(GetCollectedKeys() == 7)
        {
            render.chaosKeysFoundText.Draw(gl,render);
        }
        else
        {
            render.chaosKeysNotFoundText.Draw(gl,render);
        }
        gl.glPopMatrix();
        gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
    }

    /**
     * Outro screen: the picture at the screen centre and the continue prompt at a fixed y of 460,
     * both fading in.
     */
    public void DrawOutro(GL10 gl)
    {
        introColR += (dt / 1000.0f);
        introColG += (dt / 1000.0f);
        introColB += (dt / 1000.0f);

        if(introColR >= 1.0f) introColR = 1.0f;
        if(introColG >= 1.0f) introColG = 1.0f;
        if(introColB >= 1.0f) introColB = 1.0f;

        atlasOutro.BindTex(gl,render);

        gl.glColor4f(introColR,introColG,introColB,1.0f);

        gl.glPushMatrix();
        gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0);
        atlasOutro.DrawQuad(gl,intro0Idx,false,(byte)1,(byte)0,(byte)0,false);
        gl.glPopMatrix();

        gl.glPushMatrix();
        gl.glTranslatef(render.screenWidth/2,460,0);
        atlasOutro.DrawQuad(gl,introContinueIdx,false,(byte)1,(byte)0,(byte)0,false);
        gl.glPopMatrix();

        gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
    }

    /**
     * Draws whichever of the three story screens matches gameState. Each one fades in because
     * PointerRelease zeroes the colours on every advance. The mission text blinks, shown while
     * gameTimer mod 600 exceeds 300, which gives 300 ms on and 300 ms off.
     */
    public void DrawIntro(GL10 gl)
    {

        introColR += (dt / 1000.0f);
        introColG += (dt / 1000.0f);
        introColB += (dt / 1000.0f);

        if(introColR >= 1.0f) introColR = 1.0f;
        if(introColG >= 1.0f) introColG = 1.0f;
        if(introColB >= 1.0f) introColB = 1.0f;

        if(gameState == STATE_ABDUCTION)
        {
            atlasIntro.BindTex(gl,render);

	        gl.glColor4f(introColR,introColG,introColB,1.0f);

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0);
            atlasIntro.DrawQuad(gl,intro0Idx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,460,0);
            atlasIntro.DrawQuad(gl,introContinueIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();
        }
        if(gameState == STATE_STARS_RUNNING)
        {
            atlasIntro.BindTex(gl,render);

	        gl.glColor4f(introColR,introColG,introColB,1.0f);

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0);
            atlasIntro.DrawQuad(gl,intro1Idx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,460,0);
            atlasIntro.DrawQuad(gl,introContinueIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();
        }
        if(gameState == STATE_MISSION)
        {
            atlasIntro.BindTex(gl,render);

	        gl.glColor4f(introColR,introColG,introColB,1.0f);

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0);
	        atlasIntro.DrawQuad(gl,intro2Idx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,460,0);
            atlasIntro.DrawQuad(gl,introContinueIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            if(render.introMissionText != null)
            {
                if((gameTimer%600) > 300)
                {
                    render.introMissionText.Draw(gl,render);
                }
            }
        }
        gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
    }

    /**
     * Main menu screen. The background quad is drawn rotated 90 degrees, so its width spans the
     * screen vertically and also serves as the background's height in the layout.
     */
    public void DrawMenu(GL10 gl)
    {

        atlasMenu.BindTex(gl,render);

        gl.glPushMatrix();
        gl.glTranslatef(render.screenWidth/2,atlasMenu.GetWidth(menuBkIdx)/2,0);
        gl.glRotatef(90.0f,0,0,1);

        atlasMenu.DrawQuad(gl,menuBkIdx,false,(byte)1,(byte)0,(byte)0,false);
        gl.glPopMatrix();

        if(menuState == MENUSTATE_MAIN)
        {
            gl.glPushMatrix();
            // On screens at least 480 tall, the info icon sits near the bottom of the background;
            // on smaller screens it sits near the screen's bottom-right corner.
            if(render.screenHeight >= 480)
            {
                gl.glTranslatef(render.screenWidth * 19 / 20,atlasMenu.GetWidth(menuBkIdx) - render.screenHeight/20,0);
            }
            else
            {
                gl.glTranslatef(render.screenWidth * 19 / 20,render.screenHeight * 19 / 20, 0);
            }
            atlasMenu.DrawQuad(gl, menuInfoIcon, false, (byte) 1, (byte) 0, (byte) 0, false);
            gl.glPopMatrix();

	        // The main menu uses controls 0 to 5, and the last one's text is drawn in green.
	        DrawMenuBubble(gl,theGUI.ctrls[0],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[1],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[2],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[3],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[4],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[5],false,menuBubBigUpIdx,(byte)0,(byte)5);

            DrawMenuBubbleText(gl,theGUI.ctrls[0],false,menuBubBigUpIdx,0,0,0,0,false);
            DrawMenuBubbleText(gl,theGUI.ctrls[1],false,menuBubBigUpIdx,0,0,0,0,false);
            DrawMenuBubbleText(gl,theGUI.ctrls[2],false,menuBubBigUpIdx,0,-9,0,9,false);
            DrawMenuBubbleText(gl,theGUI.ctrls[3],false,menuBubBigUpIdx,0,0,0,0,false);
            DrawMenuBubbleText(gl,theGUI.ctrls[4],false,menuBubBigUpIdx,0,0,0,0,false);

            gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
            DrawMenuBubbleText(gl,theGUI.ctrls[5],false,menuBubBigUpIdx,0,-11,0,7,false);
            gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
        }

        if(menuState == MENUSTATE_OPTIONS)
        {
            DrawMenuBubble(gl,theGUI.ctrls[10],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[11],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[12],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[13],false,menuBubBigUpIdx,(byte)0,(byte)5);

            // Each option's second line is rebound every frame to the text of its current setting.
            theGUI.ctrls[10].text2 = soundOnOffGLText[soundOn];
            DrawMenuBubbleText(gl,theGUI.ctrls[10],false,menuBubBigUpIdx,0, -9, 0, 9,true);

            theGUI.ctrls[11].text2 = layoutNameGLText[currLayout];
            DrawMenuBubbleText(gl,theGUI.ctrls[11],false,menuBubBigUpIdx,0, -12, 0, 5,true);

            theGUI.ctrls[12].text2 = controlModeGLText[currControlMode];
            DrawMenuBubbleText(gl,theGUI.ctrls[12],false,menuBubBigUpIdx,0, -9, 0, 9,true);
            DrawMenuBubbleText(gl,theGUI.ctrls[13],false,menuBubBigUpIdx,0, 0, 0, 0,false);
        }

        // Credits: a panel with green role headings and white entries beneath them, drawn at a
        // temporary font size of 26.
        if(menuState == MENUSTATE_CREDITS)
        {
            gl.glPushMatrix();
            gl.glTranslatef(18 + atlasMenu.GetWidth(menuInfoPanelIdx)/2,80 + atlasMenu.GetHeight(menuInfoPanelIdx)/2,0);
            atlasMenu.DrawQuad(gl,menuInfoPanelIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            float tchdx = render.theFont.chdx;
            float tchdy = render.theFont.chdy;
            render.theFont.chdx = 26.0f;
            render.theFont.chdy = 26.0f;
            gl.glColor4f(0.3f,1.0f,0.3f,1.0f);
            render.theFont.Draw(gl,render,135 + 18,124 - 6,"ART AND DESIGN",24);
            render.theFont.Draw(gl,render,135 + 18,187 - 6,"PROGRAMMING",24);
            render.theFont.Draw(gl,render,135 + 18,272 - 6,"MUSIC",24);
            render.theFont.Draw(gl,render,135 + 18,331 - 6,"TESTING",24);
            gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
            render.theFont.Draw(gl,render,135 + 18,147 - 6,"MARA VOSS",24);
            render.theFont.Draw(gl,render,135 + 18,210 - 6,"TOMAS KREL",24);
            render.theFont.Draw(gl,render,135 + 18,232 - 6,"LUCA DORN",24);
            render.theFont.Draw(gl,render,135 + 18,295 - 6,"SOUNDWAVE STUDIO",24);
            render.theFont.Draw(gl,render,135 + 18,353 - 6,"IVO RENN",24);

            render.theFont.chdx = tchdx;
            render.theFont.chdy = tchdy;

            DrawMenuBubble(gl,theGUI.ctrls[24],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubbleText(gl,theGUI.ctrls[24],false,menuBubBigUpIdx,0,0,0,0,false);
        }

        if(menuState == MENUSTATE_NEW_GAME)
        {
            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2 + 4,render.screenHeight/4,0);
            gl.glScalef(1.0f,0.6f,1.0f);
            atlasMenu.DrawQuad(gl,menuInfoPanelIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            DrawMenuBubble(gl,theGUI.ctrls[6],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[7],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[8],false,menuBubBigUpIdx,(byte)0,(byte)5);

            DrawMenuBubbleText(gl,theGUI.ctrls[6],false,menuBubBigUpIdx,0,-9,0,9,true);
            DrawMenuBubbleText(gl,theGUI.ctrls[7],false,menuBubBigUpIdx,0,-9,0,9,true);
            DrawMenuBubbleText(gl,theGUI.ctrls[8],false,menuBubBigUpIdx,0,0,0,0,false);

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,render.screenHeight/4,0);
            render.msgNewGame.Draw(gl,render);
            gl.glPopMatrix();
        }

        if(menuState == MENUSTATE_SCORES)
        {
            gl.glPushMatrix();
            gl.glTranslatef(scoresWindowPosX + atlasMenu.GetWidth(menuInfoPanelIdx)/2 - 8,scoresWindowPosY + atlasMenu.GetHeight(menuInfoPanelIdx)/2 - 15,0);
            atlasMenu.DrawQuad(gl,menuInfoPanelIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            gl.glPushMatrix();
            // The up arrow appears when rows lie above the window, and the down arrow when rows
            // lie below it. glLoadIdentity places the down arrow from a fresh matrix, independent
            // of the up arrow's translate.
            if(scoresStartPosY < scoresWindowPosY)
            {
                gl.glTranslatef(render.screenWidth/2,91,0);
                atlasMenu.DrawQuad(gl, menuArrowUpIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
            }
            if(scoresStartPosY > scoresWindowPosY - (scoresLevelsCount * 24.0f) + scoresWindowHeight)
            {
                gl.glLoadIdentity();
                gl.glTranslatef(render.screenWidth/2,385,0);
                atlasMenu.DrawQuad(gl, menuArrowDownIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
            }
            gl.glPopMatrix();

            DrawMenuBubble(gl,theGUI.ctrls[28],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[27],false,menuBubBigUpIdx,(byte)0,(byte)5);

            DrawMenuBubbleText(gl,theGUI.ctrls[28],false,menuBubBigUpIdx,0,0,0,0,false);
            DrawMenuBubbleText(gl,theGUI.ctrls[27],false,menuBubBigUpIdx,0,0,0,0,false);

            DrawScores(gl);
        }

        // On screens taller than 480, the area below row 480 is painted black, and the title image
        // is centred in it.
        if(render.screenHeight > 480)
        {
            //draw black bar at high res
            gl.glPushMatrix();
            gl.glColor4f(0,0,0,1);
            render.DrawQuad(gl,render.quadTex,0,480,render.screenWidth,render.screenHeight-480);
            gl.glColor4f(1,1,1,1);
            render.DrawQuad(gl,render.titleTex,render.screenWidth/2 - (512/2),(render.screenHeight-480)/2 + 480 - 32,512,64);
            gl.glPopMatrix();
        }
    }
	
	/**
	 * Draws the best-times rows clipped to the scores window, at a temporary font size of 20 by 24
	 * so each row is 24 pixels tall, matching the scroll limits. Rows outside the window are
	 * skipped, level names are built into text objects on first use, and each time shows seconds
	 * and tenths for the chosen mode.
	 */
	public void DrawScores(GL10 gl)
	{
		
		float fx = render.theFont.chdx;
		float fy = render.theFont.chdy;
		
		render.theFont.chdx = 20.0f;
		render.theFont.chdy = 24.0f;
		
		// GL scissor coordinates start at the bottom of the screen, so the y is flipped; with
		// screenHeight 480 the box starts at 480 - 100 - 268 = 112.
		gl.glScissor(scoresWindowPosX, render.screenHeight - scoresWindowPosY - scoresWindowHeight, scoresWindowWidth, scoresWindowHeight);
		gl.glEnable(GL10.GL_SCISSOR_TEST);
				
		for (int i = 0; i < scoresLevelsCount; i++)
		{	
			float currY = scoresStartPosY + i * render.theFont.chdy;
			if (currY < scoresWindowPosY - render.theFont.chdy || currY >= scoresWindowPosY + scoresWindowHeight) continue;
			if (levelGLName[i] == null)
			{
				levelGLName[i] = render.theFont.CreateNewText(levelName[i].length() + 2);	//Create the level name text on first use.
				levelGLName[i].Update(0, 0, levelName[i], 0);
			}
			gl.glPushMatrix();
			gl.glTranslatef(scoresWindowPosX , currY, 0);		//Place each existing entry.
			levelGLName[i].Draw(gl, render);
			gl.glPopMatrix();

			// Times are shown as seconds and tenths; for example, 45678 ms shows as "45.6".
			if (bShowArcadeScores) 
				render.theFont.Draw(gl, render, scoresWindowPosX + scoresWindowWidth, currY, levelBestTimes_Quick[i] / 1000 + "." + (levelBestTimes_Quick[i] % 1000) / 100, 1);
			else
				render.theFont.Draw(gl, render, scoresWindowPosX + scoresWindowWidth, currY, levelBestTimes[i] / 1000 + "." + (levelBestTimes[i] % 1000) / 100, 1);
		}

		gl.glDisable(GL10.GL_SCISSOR_TEST);
		
		render.theFont.chdx = fx;
		render.theFont.chdy = fy;
	}
	
	/**
	 * Pausing applies only during gameplay.
	 */
	public void PauseGame()
	{
		if (gameState == STATE_GAME) bPaused = true;
	}
	
	public void ResumeGame()
	{
		bPaused = false;
	}
	
	/**
	 * Drops the per-world overlay arrays, except the active flags, and sets the count to 0, so
	 * worlds without overlays draw nothing.
	 */
	public void ResetOverlayObjects()
	{
		overlayItemsNo = 0;
		overlayItemsTimerFull = null;
		overlayItemsTimer = null;
		nOIPosX = null;
		nOIPosY = null;
		nOISpeedX = null;
		nOISpeedY = null;
		updateOIFrameTimer = null;
		overlayItemsQuadIdx = null;
		overlayItemCurrFrame = null;
		ovrOldx = null;
		System.gc();
	}
	
	/**
	 * Allocates the timers, active flags, frame timers, quad indices, frames and last x positions
	 * for the given number of items. Position and speed arrays are left to the caller.
	 */
	private void AllocOverlayItems(int no)
	{
		overlayItemsNo = (byte) no;
		
		overlayItemsTimer = null;
		overlayItemsTimer = new int[no];
		
		overlayItemsTimerFull = null;
		overlayItemsTimerFull = new int[no];
		
		overlayItemsActive = null;
		overlayItemsActive = new boolean[no];
		
		updateOIFrameTimer = null;
		updateOIFrameTimer = new int[no];
		
		overlayItemsQuadIdx = new int[no];
		overlayItemCurrFrame = new int[no];
		ovrOldx = new int[no];
	}
	
	/**
	 * Builds the overlay decorations of a world. Worlds 0 and 1 get two butterflies, 3 and 4 three
	 * bugs, 5 six bubbles, 6 twenty snowflakes and 7 ten sparks. The decoration quads are looked
	 * up only when the world's atlas is present and marked employed. Every other world keeps the
	 * empty state left by ResetOverlayObjects.
	 */
	public void InitOverlayObjects(byte world)
	{
		ResetOverlayObjects();
		switch (world)
		{
		// Butterflies start inactive with 5-point paths and staggered frame timers;
		// GenerateNewGardenOverlayObj activates them later.
		case 0:
		case 1:
			AllocOverlayItems(2);	//Only two butterflies.
			nOIPosX = new int[gardenLeavesNumber + 10];
			nOIPosY = new int[gardenLeavesNumber + 10];
			overlayItemCurrFrame = new int[2];
			for (int i = 0; i < 2; i++)
				overlayItemsActive[i] = false;	//Deactivate butterflies.
			updateOIFrameTimer[0] = 1;
			updateOIFrameTimer[1] = 1 * 20;
			
			overlayAtlasIdx = render.theItemLib.GetAtlasNamed("garden");
			if (overlayAtlasIdx >= 0 && render.theItemLib.atlasses[overlayAtlasIdx].bEmployed)
			{
				overlayCurrAtlas = render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
				if (overlayCurrAtlas != null)
				{
				overlayItemsQuadIdx[0] = overlayCurrAtlas.GetQuadIndex("garden_butterfly_2_flight");
				overlayItemsQuadIdx[1] = overlayCurrAtlas.GetQuadIndex("garden_butterfly_3_flight");
				}
			}
			
			spawnNewItemTimer = 0;
			break;
		// Bugs use 4 control points each, so three bugs need 12 position entries. Their frame
		// timers start at random values from 5 to 29 ms.
		case 3:
		case 4:
			AllocOverlayItems(3);
			if (world == 3)
			{
				overlayAtlasIdx = render.theItemLib.GetAtlasNamed("jungle");
				if (overlayAtlasIdx >= 0 && render.theItemLib.atlasses[overlayAtlasIdx].bEmployed)
				{
					overlayCurrAtlas = render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
					if (overlayCurrAtlas != null)
					overlayItemsQuadIdx[0] = overlayCurrAtlas.GetQuadIndex("jungle_bee");
				}
			}
			else
			{
				overlayAtlasIdx = render.theItemLib.GetAtlasNamed("ruin");
				if (overlayAtlasIdx >= 0 && render.theItemLib.atlasses[overlayAtlasIdx].bEmployed)
				{
				overlayCurrAtlas = render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
				if (overlayCurrAtlas != null)
					overlayItemsQuadIdx[0] = overlayCurrAtlas.GetQuadIndex("ruin_firefly");
				}
			}
			
			
			for (int i = 0; i < overlayItemsNo; i++)
			{
				updateOIFrameTimer[i] = randomizer.nextInt(25) + 5;			//Set timers from random times.
				overlayItemsActive[i] = false;
			}
			nOIPosX = new int[12];
			nOIPosY = new int[12];
			
			spawnNewItemTimer = 0;
			break;
		// Bubbles start at random screen positions, in hundredths of a pixel. Their rise speed is
		// 4 to 8 hundredths per ms and their drift is -1 to 1.
		case 5:
			overlayItemsNo = 6;	//6 bubbles.
			nOIPosX = new int[overlayItemsNo];
			nOIPosY = new int[overlayItemsNo];
			nOISpeedX = new int[overlayItemsNo];
			nOISpeedY = new int[overlayItemsNo];
			overlayItemsQuadIdx = new int[overlayItemsNo];
			
			overlayAtlasIdx = render.theItemLib.GetAtlasNamed("sea");
			if (overlayAtlasIdx >= 0 && render.theItemLib.atlasses[overlayAtlasIdx].bEmployed)
			{
			overlayCurrAtlas = render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
			if (overlayCurrAtlas != null)
			{
			overlayItemsQuadIdx[0] = overlayCurrAtlas.GetQuadIndex("sea_bubble_medium");
			overlayItemsQuadIdx[1] = overlayCurrAtlas.GetQuadIndex("sea_bubble_small");
			}
			}

			for (int i = 0; i < overlayItemsNo; i++)
			{
				// Slots beyond the first two reuse the first two quads alternately; slot 4 takes
				// quad 0 and slot 5 takes quad 1.
				if (i > 1) overlayItemsQuadIdx[i] = overlayItemsQuadIdx[i % 2];
				nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
				nOIPosY[i] = randomizer.nextInt(render.screenHeight) * 100;
				
				nOISpeedY[i] = randomizer.nextInt(5) + 4;	//4 - 8
				nOISpeedX[i] = 1 - randomizer.nextInt(3);
			}
			break;
		// Snowflakes fall at 4 to 8 hundredths of a pixel per ms and drift sideways by -1 to 2.
		case 6:
			overlayItemsNo = 20;	//20 snowflakes.
			nOIPosX = new int[overlayItemsNo];
			nOIPosY = new int[overlayItemsNo];
			nOISpeedX = new int[overlayItemsNo];
			nOISpeedY = new int[overlayItemsNo];
			overlayItemsQuadIdx = new int[overlayItemsNo];
			
			overlayAtlasIdx = render.theItemLib.GetAtlasNamed("snow");
			if (overlayAtlasIdx >= 0 && render.theItemLib.atlasses[overlayAtlasIdx].bEmployed)
			{
			overlayCurrAtlas = render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
			if (overlayCurrAtlas != null)
			{
			overlayItemsQuadIdx[0] = overlayCurrAtlas.GetQuadIndex("snow_flake");
			overlayItemsQuadIdx[1] = overlayCurrAtlas.GetQuadIndex("snow_flake2");
			}
			}

			for (int i = 0; i < overlayItemsNo; i++)
			{
				if (i > 1) overlayItemsQuadIdx[i] = overlayItemsQuadIdx[i % 2];
				nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
				nOIPosY[i] = randomizer.nextInt(render.screenHeight) * 100;
				
				nOISpeedY[i] = randomizer.nextInt(5) + 4;
				nOISpeedX[i] = 2 - randomizer.nextInt(4);
			}
			break;
		// Sparks store their vertical speed scaled by a further 100, from -300 to -900, which the
		// update divides back down to 3 to 9 hundredths per ms upward. Horizontal drift is -3 to
		// 4.
		case 7:
			overlayItemsNo = 10;
			nOIPosX = new int[overlayItemsNo];
			nOIPosY = new int[overlayItemsNo];
			nOISpeedX = new int[overlayItemsNo];
			nOISpeedY = new int[overlayItemsNo];
			overlayItemsQuadIdx = new int[overlayItemsNo];
			
			overlayAtlasIdx = render.theItemLib.GetAtlasNamed("hell");
			if (overlayAtlasIdx >= 0 && render.theItemLib.atlasses[overlayAtlasIdx].bEmployed)
			{
			overlayCurrAtlas = render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
			if (overlayCurrAtlas != null)
			overlayItemsQuadIdx[0] = overlayCurrAtlas.GetQuadIndex("hell_spark");
			}
			
			for (int i = 0; i < overlayItemsNo; i++)
			{
				if (i > 0) overlayItemsQuadIdx[i] = overlayItemsQuadIdx[0];
				nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
				nOIPosY[i] = randomizer.nextInt(render.screenHeight) * 100;
				
				nOISpeedY[i] = (-3 - randomizer.nextInt(7)) * 100;
				nOISpeedX[i] = 4 - randomizer.nextInt(8);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shifts overlay items against a camera move of (dx, dy) pixels so they stay fixed in the
	 * scene or move at a parallax. The shift is in hundredths of a pixel, and it wraps items that
	 * leave the screen.
	 */
	public void TranslateOverlayItems(byte world, int dx, int dy)
	{
		switch (world)
		{
		// Only a butterfly's interior path points 1 to 3 move; the end points keep their
		// off-screen spawn positions.
		case 0:
		case 1:
			for (int i = 0; i < 2; i++)		//Butterflies.
				if (overlayItemsActive != null && overlayItemsActive[i])
				{
				for (int j = 1; j < 4; j++)		//Offset for butterflies positions.
				{
					nOIPosX[i * 5 + j] -= dx * 100;
					nOIPosY[i * 5 + j] -= dy * 100;
				}
				}
			break;
		// For bugs, only the inner control points 1 and 2 move.
		case 3:
		case 4:
			for (int i = 0; i < overlayItemsNo; i++)		//Fireflies.
				if (overlayItemsActive != null && overlayItemsActive[i])
				{
				for (int j = 1; j < 3; j++)		//Offset for fireflies positions.
				{
					nOIPosX[i * 4 + j] -= dx * 100;
					nOIPosY[i * 4 + j] -= dy * 100;
				}
				}
			break;
		case 5:			//Bubbles.
			
			// Bubbles move by exactly the camera step, so they stay fixed in the scene. The wrap
			// margin uses the height of the first bubble quad for every bubble.
			ovrItemHeightP2 = (int) overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0]) / 2;
			if (nOIPosX != null)
			for (int i = 0; i < overlayItemsNo; i++)
			{
				nOIPosX[i] -= dx * 100;
				nOIPosY[i] -= dy * 100;
				
				// A bubble that drifts fully off one horizontal edge re-enters at the other,
				// shifted by screen width plus its height so it appears just outside the far
				// edge instead of popping in. Only X wraps here; bubbles leaving vertically are
				// not wrapped in this method.
				if (nOIPosX[i] + ovrItemHeightP2 * 100 < 0)	nOIPosX[i] += (render.screenWidth + 2 * ovrItemHeightP2) * 100;
				if (nOIPosX[i] - ovrItemHeightP2 * 100 >= render.screenWidth * 100) nOIPosX[i] -= (render.screenWidth + 2 * ovrItemHeightP2) * 100;
			}
			break;
		case 6:			//Snow.
			
			ovrItemHeightP2 = (int) overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0]) / 2;
			if (nOIPosX != null)
			for (int i = 0; i < overlayItemsNo; i++)
			{
				// Snow shifts by 1.5 times the camera step, so it moves faster than the scene and
				// seems nearer. It wraps on both axes.
				nOIPosX[i] -= dx * 150;
				nOIPosY[i] -= dy * 150;
				
				if (nOIPosX[i] + ovrItemHeightP2 * 100 < 0)	nOIPosX[i] += (render.screenWidth + 2 * ovrItemHeightP2) * 100;
				if (nOIPosX[i] - ovrItemHeightP2 * 100 >= render.screenWidth * 100) nOIPosX[i] -= (render.screenWidth + 2 * ovrItemHeightP2) * 100;
				
				if (nOIPosY[i] + ovrItemHeightP2 * 100 < 0)	nOIPosY[i] += (render.screenHeight + 2 * ovrItemHeightP2) * 100;
				if (nOIPosY[i] - ovrItemHeightP2 * 100 >= render.screenHeight * 100) nOIPosY[i] -= (render.screenHeight + 2 * ovrItemHeightP2) * 100;
			}
			break;
		case 7:			//Hell.
			
			if (nOIPosX != null)
			for (int i = 0; i < overlayItemsNo; i++)
			{
				// Sparks shift by 2 times the camera step horizontally and 1.5 times vertically,
				// and wrap at the screen edges without a margin.
				nOIPosX[i] -= dx * 200;
				nOIPosY[i] -= dy * 150;
				
				if (nOIPosX[i] < 0) nOIPosX[i] += render.screenWidth * 100;
				if (nOIPosX[i] >= render.screenWidth * 100) nOIPosX[i] -= render.screenWidth * 100;
				if (nOIPosY[i] < 0) nOIPosY[i] += render.screenHeight * 100;
				if (nOIPosY[i] >= render.screenHeight * 100) nOIPosY[i] -= render.screenHeight * 100;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Advances and draws the current world's overlays. With bUpdate false, items are drawn in
	 * place without their timers moving. Butterflies and bugs follow paths through control points
	 * and are deactivated at the end of the path or once they leave the screen. Bubbles, snow and
	 * sparks drift continuously and are respawned at an edge.
	 */
	public void UpdateAndDrawOverlayItems(GL10 gl, byte world, boolean bUpdate) {

		// update keyframe timers
		int i;

		switch (world) {
		case 0:
		case 1:

			for (i = 0; i < 2; i++)
				if (overlayItemsActive[i] && updateOIFrameTimer[i] > 0) {
					if (bUpdate)
						updateOIFrameTimer[i] -= dt;

					if (updateOIFrameTimer[i] <= 0) {

						// Butterfly frames last 110, 100 and 170 ms. The loop keeps adding until
						// the timer is positive again, so a long frame step does not leave it
						// negative.
						while (updateOIFrameTimer[i] <= 0) {
							if (overlayItemCurrFrame[i] == 0)
								updateOIFrameTimer[i] += 101 + 9;
							else if (overlayItemCurrFrame[i] == 1)
								updateOIFrameTimer[i] += 81 + 19;
							else if (overlayItemCurrFrame[i] == 2)
								updateOIFrameTimer[i] += 61 + 109;
						}

						overlayItemCurrFrame[i]++;
						if (overlayItemCurrFrame[i] >= overlayButterflyAnimSeq.length)
							overlayItemCurrFrame[i] = 0;
					}
				}

			// A butterfly path has four straight segments of 2500 ms, so it ends after 10 s.
			int segmentTime = 2500;

			overlayCurrAtlas.BindTex(gl, render);

			for (i = 0; i < 2; i++) {

				if (overlayItemsActive[i]) {

					ovrItemWidthP2 = (int) overlayCurrAtlas.GetWidth(overlayItemsQuadIdx[i]) / 6;
					ovrItemHeightP2 = (int) overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[i]) / 2;

					if (bUpdate)
						overlayItemsTimer[i] += dt;

					if (overlayItemsTimer[i] >= segmentTime * 4) {
						overlayItemsActive[i] = false;
						continue;
					}

					ovrIx = overlayItemsTimer[i] / segmentTime;

					ovrMod = (overlayItemsTimer[i] % segmentTime);

					// Linear interpolation between path points ovrIx and ovrIx + 1. Example: a
					// timer of 3750 gives segment 1 with 1250 ms into it, so the butterfly is
					// halfway between points 1 and 2.
					ovrCx = nOIPosX[i * 5 + ovrIx] + ((nOIPosX[i * 5 + ovrIx + 1] - nOIPosX[i * 5 + ovrIx]) * ovrMod) / segmentTime;
					ovrCy = nOIPosY[i * 5 + ovrIx] + ((nOIPosY[i * 5 + ovrIx + 1] - nOIPosY[i * 5 + ovrIx]) * ovrMod) / segmentTime;

					ovrCx /= 100;
					ovrCy /= 100;

					
					
					// Off-screen removal waits until the first segment is over, because the path
					// starts outside the screen.
					if (ovrIx > 0 && (ovrCx + ovrItemWidthP2 < 0 || ovrCx - ovrItemWidthP2 > render.screenWidth || ovrCy + ovrItemHeightP2 < 0 || ovrCy - ovrItemHeightP2 > render.screenHeight)) {
						overlayItemsActive[i] = false;
						continue;
					}




					// The last DrawQuad flag flips the sprite by travel direction: set when moving
					// right, clear otherwise.
					if (nOIPosX[i * 5 + ovrIx + 1] > nOIPosX[i * 5 + ovrIx]) {

						gl.glPushMatrix();
						gl.glTranslatef(ovrCx, ovrCy, 0f);

						// draw item

						overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[i], true, (byte) 3, (byte) overlayItemCurrFrame[i], (byte) 0, true);

						gl.glPopMatrix();

					} else {

						gl.glPushMatrix();
						gl.glTranslatef(ovrCx, ovrCy, 0f);

						overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[i], true, (byte) 3, (byte) overlayItemCurrFrame[i], (byte) 0, false);

						gl.glPopMatrix();
					}
				}

			}

			// Every 2 s a new butterfly may be activated.
			if (bUpdate)
				spawnNewItemTimer += dt;
			if (spawnNewItemTimer > 2000) {
				spawnNewItemTimer = 0;
				GenerateNewGardenOverlayObj();
			}

			break;

		case 3:

		case 4:

			if (updateOIFrameTimer == null)
				break;

			overlayCurrAtlas.BindTex(gl, render);

			ovrItemWidthP2 = (int) overlayCurrAtlas.GetWidth(overlayItemsQuadIdx[0]) / 4;
			ovrItemHeightP2 = (int) overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0]) / 2;

			for (i = 0; i < overlayItemsNo; i++) {

				if (overlayItemsActive[i]) {

					int osT = overlayItemsTimerFull[i];

					if (bUpdate)
						overlayItemsTimer[i] += dt;
					if (overlayItemsTimer[i] >= osT) {
						overlayItemsActive[i] = false;
						continue;
					}

					// cubic Bezier path through the four control points
					int iV = overlayItemsTimer[i];

					// Cubic Bezier by repeated linear interpolation at t = iV/osT over the four
					// control points. At t = 1/2 the result weights the points 1/8, 3/8, 3/8 and
					// 1/8.
					int px1 = nOIPosX[i * 4 + 0] + (((nOIPosX[i * 4 + 1] - nOIPosX[i * 4 + 0]) * iV) / osT);
					int py1 = nOIPosY[i * 4 + 0] + (((nOIPosY[i * 4 + 1] - nOIPosY[i * 4 + 0]) * iV) / osT);

					int px2 = nOIPosX[i * 4 + 1] + (((nOIPosX[i * 4 + 2] - nOIPosX[i * 4 + 1]) * iV) / osT);
					int py2 = nOIPosY[i * 4 + 1] + (((nOIPosY[i * 4 + 2] - nOIPosY[i * 4 + 1]) * iV) / osT);

					int px3 = nOIPosX[i * 4 + 2] + (((nOIPosX[i * 4 + 3] - nOIPosX[i * 4 + 2]) * iV) / osT);
					int py3 = nOIPosY[i * 4 + 2] + (((nOIPosY[i * 4 + 3] - nOIPosY[i * 4 + 2]) * iV) / osT);

					int px12 = px1 + (((px2 - px1) * iV) / osT);
					int py12 = py1 + (((py2 - py1) * iV) / osT);

					int px23 = px2 + (((px3 - px2) * iV) / osT);
					int py23 = py2 + (((py3 - py2) * iV) / osT);

					int px123 = px12 + (((px23 - px12) * iV) / osT);
					int py123 = py12 + (((py23 - py12) * iV) / osT);

					// The result is converted from hundredths to pixels. In the next test, a bug
					// is removed when off screen only after 500 ms, because it starts outside the
					// screen.
					ovrCx = px123 / 100;
					ovrCy = py123 / 100;

					// remove item if it's offscreen
					if (iV > 500 && (ovrCx + ovrItemWidthP2 < 0 || ovrCx - ovrItemWidthP2 > render.screenWidth || ovrCy + ovrItemHeightP2 < 0 || ovrCy - ovrItemHeightP2 > render.screenHeight)) {
						overlayItemsActive[i] = false;
						continue;
					}

					// Bug frames advance every 30 ms and cycle through the two-entry sequence.
					if (bUpdate && updateOIFrameTimer[i] >= 0) {
						updateOIFrameTimer[i] -= dt;
						if (updateOIFrameTimer[i] <= 0) {
							updateOIFrameTimer[i] = 30;
							overlayItemCurrFrame[i]++;

							if (overlayItemCurrFrame[i] >= overlayBugAnimSeq.length) {
								overlayItemCurrFrame[i] = 0;
							}
						}

					}

					// The sprite faces its direction of travel, found by comparing with last
					// frame's x.
					if (ovrOldx[i] < ovrCx) {

						gl.glPushMatrix();
						gl.glTranslatef(ovrCx, ovrCy, 0f);

						// draw item
						overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0], true, (byte) 2, (byte) overlayItemCurrFrame[i], (byte) 0, true);

						gl.glPopMatrix();
					} else {
						gl.glPushMatrix();
						gl.glTranslatef(ovrCx, ovrCy, 0f);

						// draw item
						overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0], true, (byte) 2, (byte) overlayItemCurrFrame[i], (byte) 0, false);
						gl.glPopMatrix();
					}

					ovrOldx[i] = ovrCx;

				}

			}

			// Every 1 s new bugs may be activated.
			if (bUpdate)
				spawnNewItemTimer += dt;
			if (spawnNewItemTimer > 1000)
			{
				spawnNewItemTimer = 0;
				GenerateNewOverlayBug(world);
			}

			break;

		case 5:

			if (nOIPosX == null || nOIPosY == null)
				break;

			// Sideways wobble amplitude in hundredths of a pixel. With screenWidth 320, integer
			// division gives 320/50 = 6, so the amplitude is 600 (6 pixels).
			int wobbleDist = render.screenWidth / 50 * 100;

			overlayCurrAtlas.BindTex(gl, render);

			for (i = 0; i < overlayItemsNo; i++) {

				if (bUpdate) {
					// Bubbles rise as their y decreases. At speed 6 and dt 16 a bubble moves 96
					// hundredths, about one pixel per frame.
					nOIPosX[i] -= dt * nOISpeedX[i];
					nOIPosY[i] -= dt * nOISpeedY[i];
				}

				// A bubble that passes the top is respawned at the bottom with a new x and new
				// speeds.
				if (nOIPosY[i] < 0) {
					nOIPosY[i] = render.screenHeight * 100;
					nOIPosX[i] = (randomizer.nextInt(render.screenWidth)) * 100;
					nOISpeedY[i] = randomizer.nextInt(5) + 4;
					nOISpeedX[i] = 1 - randomizer.nextInt(3);
				}

				// A triangle wave of the bubble's height offsets its x, so it sways as it rises.
				// Every bubble here is drawn with quad 0.
				int mod = (nOIPosY[i] / 3) % (wobbleDist * 2);

				if (mod < wobbleDist) {

					gl.glPushMatrix();
					gl.glTranslatef((nOIPosX[i] - wobbleDist / 2 + mod) / 100, nOIPosY[i] / 100, 0f);

					overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0], false, (byte) 1, (byte) 0, (byte) 0, false);
					gl.glPopMatrix();
				} else {

					gl.glPushMatrix();
					gl.glTranslatef((nOIPosX[i] - wobbleDist / 2 + (wobbleDist * 2 - mod)) / 100, nOIPosY[i] / 100, 0f);

					overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0], false, (byte) 1, (byte) 0, (byte) 0, false);
					gl.glPopMatrix();
				}

			}

			break;

		case 6:

			if (nOIPosX == null || nOIPosY == null)
				break;

			overlayCurrAtlas.BindTex(gl, render);

			for (i = 0; i < overlayItemsNo; i++) {

				if (bUpdate) {
					nOIPosY[i] += dt * nOISpeedY[i];
					nOIPosX[i] += dt * nOISpeedX[i];
				}

				// A snowflake that falls below the screen restarts 5 pixels above the top with a
				// new x and a fall speed of 2 to 6.
				if (nOIPosY[i] > render.screenHeight * 100)
				{
					nOIPosY[i] = -500;
					nOIPosX[i] = (randomizer.nextInt(render.screenWidth)) * 100;
					nOISpeedY[i] = randomizer.nextInt(5) + 2;
					nOISpeedX[i] = 2 - randomizer.nextInt(4);
				}

				gl.glPushMatrix();
				gl.glTranslatef(nOIPosX[i] / 100, nOIPosY[i] / 100, 0f);

				// The first half of the flakes use the first quad and the second half use the
				// second.
				if (i < overlayItemsNo/2) { 
					overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0], false, (byte) 1, (byte) 0, (byte) 0, false);
				} else {
					overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[1], false, (byte) 1, (byte) 0, (byte) 0, false);
				}
				
				
				gl.glPopMatrix();

			}

			break;

		case 7:

			if (nOIPosX == null || nOIPosY == null)
				break;

			overlayCurrAtlas.BindTex(gl, render);

			for (i = 0; i < overlayItemsNo; i++) {

				if (bUpdate) {
					// The stored vertical speed is divided by 100, since it was scaled up when
					// created.
					nOIPosY[i] += dt * nOISpeedY[i] / 100;
					nOIPosX[i] += dt * nOISpeedX[i];
				}

				if (nOIPosX[i] < 0)
					nOIPosX[i] += render.screenWidth * 100;
				if (nOIPosX[i] >= render.screenWidth * 100)
					nOIPosX[i] -= render.screenWidth * 100;

				// A spark that reaches the top is respawned at the bottom with new speeds.
				if (nOIPosY[i] <= 0)
				{
					nOIPosY[i] = render.screenHeight * 100;
					nOIPosX[i] = (randomizer.nextInt(render.screenWidth)) * 100;
					nOISpeedY[i] = (-3 - randomizer.nextInt(7)) * 100;
					nOISpeedX[i] = 4 - randomizer.nextInt(8);
				}

				gl.glPushMatrix();
				gl.glTranslatef(nOIPosX[i] / 100, nOIPosY[i] / 100, 0f);

				overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0], false, (byte) 1, (byte) 0, (byte) 0, false);
				gl.glPopMatrix();

			}

			break;

		default:

			break;
		}

	}

	/**
	 * Gives each inactive bug slot a 50% chance to start a new 4-point path. The end points lie
	 * off screen and the two inner points lie on screen, all then scaled to hundredths of a pixel.
	 * A path lasts 2000 to 4999 ms. Off-screen positions lie a sixth to half a screen beyond an
	 * edge; on a 320-wide screen that is x from -53 down to -159.
	 */
	public void GenerateNewOverlayBug(byte world) {

		int i, m, rnd;

		for (i = 0; i < overlayItemsNo; i++)
			if (!overlayItemsActive[i] && randomizer.nextInt(100) < 50) {
				overlayItemsActive[i] = true;

				// Fireflies choose each end point separately, from the left, right or top edge, or
				// the bottom edge; when that last choice comes up, the path's end point goes to
				// the top edge and its start point to the bottom edge.
				if (world == 4)
					for (m = 0; m < 4; m += 3) {

						rnd = randomizer.nextInt(100);

						if (rnd < 25) {
							nOIPosX[i * 4 + m] = -render.screenWidth / 6 - randomizer.nextInt(render.screenWidth / 3);
							nOIPosY[i * 4 + m] = randomizer.nextInt(render.screenHeight);
						} else if (rnd < 50) {
							nOIPosX[i * 4 + m] = render.screenWidth + render.screenWidth / 6 + randomizer.nextInt(render.screenWidth / 3);
							nOIPosY[i * 4 + m] = randomizer.nextInt(render.screenHeight);
						} else if (rnd < 75) {
							nOIPosX[i * 4 + m] = randomizer.nextInt(render.screenWidth);
							nOIPosY[i * 4 + m] = -render.screenHeight / 6 - randomizer.nextInt(render.screenHeight / 3);
						} else if (m == 3) {
							nOIPosX[i * 4 + m] = randomizer.nextInt(render.screenWidth);
							nOIPosY[i * 4 + m] = -render.screenHeight / 6 - randomizer.nextInt(render.screenHeight / 3);
						} else {
							nOIPosX[i * 4 + m] = randomizer.nextInt(render.screenWidth);
							nOIPosY[i * 4 + m] = render.screenHeight + render.screenHeight / 6 + randomizer.nextInt(render.screenHeight / 3);
						}
					}

				// Bees always enter and leave through the left or right edge, in one of four
				// combinations.
				if (world == 3) {

					rnd = randomizer.nextInt(100);

					if (rnd < 25) {
						nOIPosX[i * 4 + 0] = -render.screenWidth / 6 - randomizer.nextInt(render.screenWidth / 3);
						nOIPosY[i * 4 + 0] = randomizer.nextInt(render.screenHeight);
						nOIPosX[i * 4 + 3] = render.screenWidth + render.screenWidth / 6 + randomizer.nextInt(render.screenWidth / 3);
						nOIPosY[i * 4 + 3] = randomizer.nextInt(render.screenHeight);
					} else if (rnd < 50) {
						nOIPosX[i * 4 + 0] = render.screenWidth + render.screenWidth / 6 + randomizer.nextInt(render.screenWidth / 3);
						nOIPosY[i * 4 + 0] = randomizer.nextInt(render.screenHeight);
						nOIPosX[i * 4 + 3] = -render.screenWidth / 6 - randomizer.nextInt(render.screenWidth / 3);
						nOIPosY[i * 4 + 3] = randomizer.nextInt(render.screenHeight);
					} else if (rnd < 75) {
						nOIPosX[i * 4 + 0] = -render.screenWidth / 6 - randomizer.nextInt(render.screenWidth / 3);
						nOIPosY[i * 4 + 0] = randomizer.nextInt(render.screenHeight);
						nOIPosX[i * 4 + 3] = -render.screenWidth / 6 - randomizer.nextInt(render.screenWidth / 3);
						nOIPosY[i * 4 + 3] = randomizer.nextInt(render.screenHeight);
					} else {
						nOIPosX[i * 4 + 0] = render.screenWidth + render.screenWidth / 6 + randomizer.nextInt(render.screenWidth / 3);
						nOIPosY[i * 4 + 0] = randomizer.nextInt(render.screenHeight);
						nOIPosX[i * 4 + 3] = render.screenWidth + render.screenWidth / 6 + randomizer.nextInt(render.screenWidth / 3);
						nOIPosY[i * 4 + 3] = randomizer.nextInt(render.screenHeight);
					}

				}

				// The two inner control points lie anywhere on the screen, which makes the curve
				// cross it.
				for (m = 1; m < 3; m++) {
					nOIPosX[i * 4 + m] = randomizer.nextInt(render.screenWidth);
					nOIPosY[i * 4 + m] = randomizer.nextInt(render.screenHeight);
				}

				// Scales every control point to hundredths of a pixel, the unit used by drawing
				// and translation.
				for (m = 0; m < 4; m++) {
					nOIPosX[i * 4 + m] *= 100;
					nOIPosY[i * 4 + m] *= 100;
				}

				overlayItemsTimer[i] = 0;
				overlayItemsTimerFull[i] = randomizer.nextInt(3000) + 2000;

			}

	}

	/**
	 * Starts a butterfly in a free slot with a 30% chance if the other butterfly is flying, or 75%
	 * if neither is. Its path has off-screen end points 0 and 4 and three on-screen interior
	 * points, stored in hundredths of a pixel. The timer restarts at 0.
	 */
	public void GenerateNewGardenOverlayObj() {

		int m, i;

		for (i = 0; i < 2; i++)
			if ((!overlayItemsActive[i] && overlayItemsActive[1 - i] && randomizer.nextInt(100) < 30) || (!overlayItemsActive[i] && !overlayItemsActive[1 - i] && randomizer.nextInt(100) < 75)) {
				overlayItemsActive[i] = true;

				// A step of 4 visits only the two end points, 0 and 4.
				for (m = 0; m < 5; m += 4)
				{

					int rnd = randomizer.nextInt(100);

					if (rnd < 25) {
						nOIPosX[i * 5 + m] = -render.screenWidth / 6 - randomizer.nextInt(render.screenWidth / 3);
						nOIPosY[i * 5 + m] = randomizer.nextInt(render.screenHeight);
					} else if (rnd < 50) {
						nOIPosX[i * 5 + m] = render.screenWidth + render.screenWidth / 6 + randomizer.nextInt(render.screenWidth / 3);
						nOIPosY[i * 5 + m] = randomizer.nextInt(render.screenHeight);
					} else if (rnd < 75) {
						nOIPosX[i * 5 + m] = randomizer.nextInt(render.screenWidth);
						nOIPosY[i * 5 + m] = -render.screenHeight / 6 - randomizer.nextInt(render.screenHeight / 3);
					} else {
						nOIPosX[i * 5 + m] = randomizer.nextInt(render.screenWidth);
						nOIPosY[i * 5 + m] = render.screenHeight + render.screenHeight / 6 + randomizer.nextInt(render.screenHeight / 3);
					}
				}

				for (m = 1; m < 4; m++) {
					nOIPosX[i * 5 + m] = randomizer.nextInt(render.screenWidth);
					nOIPosY[i * 5 + m] = randomizer.nextInt(render.screenHeight);
				}

				for (m = 0; m < 5; m++) {
					nOIPosX[i * 5 + m] *= 100;
					nOIPosY[i * 5 + m] *= 100;
				}

				overlayItemsTimer[i] = 0;

			}
	}
	
	/**
	 * Pause menu overlay: four bubbles with their texts, then a cloud carrying the paused label.
	 * The cloud sits below the pause button in portrait and to its left in landscape.
	 */
	public void DrawInGameMenu(GL10 gl)
	{
		if( (gameState==STATE_GAME) && (bPaused) ) {
			//draw bubbles
			atlasMenu.BindTex(gl, render);
			DrawMenuBubble(gl, theGUI.ctrls[20], false, menuBubBigUpIdx, (byte)0, (byte)5);
			DrawMenuBubble(gl, theGUI.ctrls[21], false, menuBubBigUpIdx, (byte)0, (byte)5);
			DrawMenuBubble(gl, theGUI.ctrls[22], false, menuBubBigUpIdx, (byte)0, (byte)5);
			DrawMenuBubble(gl, theGUI.ctrls[23], false, menuBubBigUpIdx, (byte)0, (byte)5);
			//texts centered
			DrawMenuBubbleText(gl, theGUI.ctrls[20], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
			DrawMenuBubbleText(gl, theGUI.ctrls[21], false, menuBubBigUpIdx, 0, -9, 0, 9, false);
			theGUI.ctrls[22].text2 = soundOnOffGLText[soundOn];
			DrawMenuBubbleText(gl, theGUI.ctrls[22], false, menuBubBigUpIdx, 0, -9, 0, 9, true);
			DrawMenuBubbleText(gl, theGUI.ctrls[23], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
			//draw pause and cloud
			atlasExtra2.BindTex(gl, render);
			gl.glPushMatrix();
			float cloudX,cloudY;
			if(render.screenWidth<render.screenHeight){
				cloudX=render.screenWidth/2;
				cloudY=atlasExtra.GetHeight(extraPauseIdx)+(atlasExtra2.GetHeight(extraCloudIdx)/2.f);
			}else{
				cloudX=render.screenWidth-(atlasExtra.GetWidth(extraPauseIdx))-(atlasExtra2.GetWidth(extraCloudIdx)/2.f);
				cloudY=atlasExtra2.GetHeight(extraCloudIdx)/2.f;
			}
			gl.glTranslatef(cloudX, cloudY, 0.0f);
			atlasExtra2.DrawQuad(gl, extraCloudIdx, false, (byte)1, (byte)0, (byte)0, false);
			gl.glTranslatef(-5.0f, 8.0f, 0.0f);
			render.gamePausedText.Draw(gl,render);
			gl.glPopMatrix();
		}
	}

	/**
	 * Builds the font texts used by the menus and story screens. Option and paused labels use a
	 * temporary 24 by 24 size. The chaos and happy-end texts use the font's previous size, wrapped
	 * at 250 pixels. The mission text uses 24 again and is moved down by half of any screen height
	 * beyond 480, matching the centred layout.
	 */
	public void InitMenuGLText()
	{
		float fx = render.theFont.chdx;
		float fy = render.theFont.chdy;
		render.theFont.chdx = 24.0f;
		render.theFont.chdy = 24.0f;
		//controlModeGLText
		for(int i=0;i<controlModeName.length;i++){
			controlModeGLText[i] = null;
			controlModeGLText[i] = render.theFont.CreateNewText(16);
			controlModeGLText[i].Update(0.0f, 0.0f, controlModeName[i], 24);
		}
		//layoutNameGLText
		for(int i=0;i<layoutName.length;i++){
			layoutNameGLText[i] = null;
			layoutNameGLText[i] = render.theFont.CreateNewText(16);
			layoutNameGLText[i].Update(0.0f, 0.0f, layoutName[i], 24);
		}
		//soundOnOffName
		for(int i=0;i<soundOnOffName.length;i++){
			soundOnOffGLText[i] = null;
			soundOnOffGLText[i] = render.theFont.CreateNewText(16);
			soundOnOffGLText[i].Update(0.0f, 0.0f, soundOnOffName[i], 24);
		}
		//Game Paused
		render.gamePausedText = null;
		render.gamePausedText = render.theFont.CreateNewText(16);
		render.gamePausedText.Update(0.0f, 0.0f, "GAME PAUSED", 24);
		//Chaos Keys Not Found
		render.theFont.chdx = fx;
		render.theFont.chdy = fy;
		render.chaosKeysNotFoundText = null;
		render.chaosKeysNotFoundText = render.theFont.CreateNewText(256);
		render.chaosKeysNotFoundText.UpdateWrapText(0.0f, 0.0f, szChaosKeysNotFound, 24, 250, 24);
		render.chaosKeysFoundText = null;
		render.chaosKeysFoundText = render.theFont.CreateNewText(256);
		render.chaosKeysFoundText.UpdateWrapText(0.0f, 0.0f, szChaosKeysFound, 24, 250, 24);
		render.happyEndText = null;
		render.happyEndText = render.theFont.CreateNewText(128);
		render.happyEndText.UpdateWrapText(0.0f, 0.0f, szHappyEnd, 24, 250, 24);
		fx = render.theFont.chdx;
		fy = render.theFont.chdy;
		render.theFont.chdx = 24.0f;
		render.theFont.chdy = 24.0f;
		render.introMissionText = null;
		render.introMissionText = render.theFont.CreateNewText(128);
		int delta=0;
		if(render.screenHeight>480){
			delta=(render.screenHeight-480)/2;
		}		
		render.introMissionText.UpdateWrapText(160.0f, delta+55, "FOLLOW \n THE STARS AND RESCUE THE MOON! ", 24, 300, 24);
		render.theFont.chdx = fx;
		render.theFont.chdy = fy;
	}

	/**
	 * Gives the sensor permit back; any exception is ignored.
	 */
	public void ReleaseSensorSemaphore()
	{
		try{
			semSensor.release();
		}catch (Exception e){
		}
	}

	/**
	 * Blocks until the single permit is free; an interruption is caught and ignored.
	 */
	public void AcquireSensorSemaphore()
	{
		try{
			semSensor.acquire();
		}catch (Exception e){
		}
	}

	/**
	 * Stores the reading and, when sensor control is on, passes it to the ball. Outside portrait
	 * the axes are rotated, so the ball receives (-y, x).
	 */
	public void UpdateSensor(float x, float y, float z)
	{
		sensorX = x;
		sensorY = y;
		sensorZ = z;
		if(theBall.bUseSensor) {
			if(currLayout==LAYOUT_PORTRAIT)
				theBall.UpdateSensorGForce(sensorX, sensorY);
			else
				theBall.UpdateSensorGForce(-sensorY, sensorX);
		}
	}

	/**
	 * Gravity pulls down at 0.12, and the player force is its exact opposite.
	 */
	public void SetDefaultsGForces()
	{
		//add default gforces
		theBall.defaultGForceX = 0;
		theBall.defaultGForceY = +0.12f;
		theBall.playerGForceX = 0.0f;
		theBall.playerGForceY = -theBall.defaultGForceY;
	}

	/**
	 * Moves the map cursor between checkpoints. xdir steps along the checkpoint order. A vertical
	 * move applies only when xdir is 0: down from checkpoint 5 reaches 6, and up from 6 reaches 5.
	 * The index is clamped to the level's checkpoints, the camera glide restarts, and a real move
	 * clears the selection.
	 */
	public void MoveMap(int xdir, int ydir)
	{
		if(gameState != STATE_MAP) return;
		mapLastCheckpoint = mapCurrCheckpoint;
		//xdir steps along the checkpoints, ydir is only used at checkpoints 5 and 6
		mapCurrCheckpoint += xdir;
		if( ((xdir==0)&&(mapCurrCheckpoint==5)&&(ydir>0)) ||
		    ((xdir==0)&&(mapCurrCheckpoint==6)&&(ydir<0)) ) {
			mapCurrCheckpoint += ydir;
		}
		if(mapCurrCheckpoint<=0) mapCurrCheckpoint = 0;
		if(mapCurrCheckpoint>=render.theLevel.checkpointsNo) mapCurrCheckpoint = render.theLevel.checkpointsNo-1;
		mapMoveTimer = mapMoveTimerFull;
		// Only a real move clears the map selection and refreshes the caption.
		if(mapLastCheckpoint != mapCurrCheckpoint){
			bUpdateSelectedLevelName = true;
			mapSelectedLevel = -1;
		}
	}

	/**
	 * Moves the camera. During play it scrolls only when the ball, pushed ahead by twice its eye
	 * offset, leaves the middle third of the screen, and overlays are shifted by the same amount.
	 * On the map it glides between checkpoints.
	 */
	public void UpdateCamera(GBounceRenderer render)
	{
		oldCameraPosX = cameraPosX;
		oldCameraPosY = cameraPosY;
		int camScrWidth = render.screenWidth;
		int camScrHeight = render.screenHeight;
		int delta1X=0;
		int delta2X=0;
		int delta1Y=0;
		int delta2Y=0;
		// These deltas are negative when the ball is left of or above the first third and positive
		// when it is past the second third. Example: on a 320-wide screen the thirds fall at 106
		// and 213, so a ball at screen x 90 gives delta1X -16 and the camera moves 16 pixels left.
		if(gameState == STATE_GAME) {
			//screen borders to position the ball
			delta1X = (int)((theBall.posX + (theBall.eyesDisplX*2.0f) - cameraPosX) - (camScrWidth/3));
			delta2X = (int)((theBall.posX + (theBall.eyesDisplX*2.0f) - cameraPosX) - ((camScrWidth*2)/3));
			delta1Y = (int)((theBall.posY + (theBall.eyesDisplY*2.0f) - cameraPosY) - (camScrHeight/3));
			delta2Y = (int)((theBall.posY + (theBall.eyesDisplY*2.0f) - cameraPosY) - ((camScrHeight*2)/3));
		}
		if(gameState == STATE_MAP) {
			if(mapMoveTimer>0){
				mapMoveTimer -= dt;
				if(mapMoveTimer<=0){mapMoveTimer = 0;}
			}
			// The camera moves from the last checkpoint to the current one as mapMoveTimer falls
			// from 500 to 0; at 250 it is halfway.
			if(mapCurrCheckpoint != mapLastCheckpoint) {
				//when u move through the map
				//get the positions from the values
				cameraPosX = render.theLevel.checkpointX[mapCurrCheckpoint] + 
						( (mapMoveTimer*(render.theLevel.checkpointX[mapLastCheckpoint] -
								render.theLevel.checkpointX[mapCurrCheckpoint]))/mapMoveTimerFull );
				cameraPosY = render.theLevel.checkpointY[mapCurrCheckpoint] + 
						( (mapMoveTimer*(render.theLevel.checkpointY[mapLastCheckpoint] -
								render.theLevel.checkpointY[mapCurrCheckpoint]))/mapMoveTimerFull );
			}else {
				//when u hold the screen position (no move)
				cameraPosX = render.theLevel.checkpointX[mapCurrCheckpoint];
				cameraPosY = render.theLevel.checkpointY[mapCurrCheckpoint];
			}
			//for little screen (below 480) shift the camera
			if(render.screenHeight<480)cameraPosY += (480-render.screenHeight)/2;
		}
		// The camera follows the ball only outside the moon rescue, and only while the level index
		// is valid.
		if( (gameState == STATE_GAME) && (!bRescuingMoon) && 
			(currentLevel>=0) && (currentLevel<levelsCount) ) {
			//the camera follows the ball only while not rescuing the moon
			byte wid = (byte)levelWorldIdx[currentLevel];
			if(delta1X<0){cameraPosX+=delta1X;TranslateOverlayItems(wid,delta1X,0);}
			if(delta2X>0){cameraPosX+=delta2X;TranslateOverlayItems(wid,delta2X,0);}
			if(delta1Y<0){cameraPosY+=delta1Y;TranslateOverlayItems(wid,0,delta1Y);}
			if(delta2Y>0){cameraPosY+=delta2Y;TranslateOverlayItems(wid,0,delta2Y);}
		}
	}

	/**
	 * Counts the worlds whose secret key has been found; seven unlock the chaos path.
	 */
	public int GetCollectedKeys()
	{
		int no=0;
		for(int i=0;i<MAX_WORLDS_NO;i++)
			if(secretKeyWorldsState[i] == true) no++;
		return no;
	}

	/**
	 * Reads the level list from a raw text resource. The first line holds the level count, then
	 * each level has six lines: file, name, world index, scheme index, map id and key flag. Bytes
	 * are appended one at a time, so the text is read as single-byte characters. Any read or parse
	 * error is only logged, which can leave the tables partly filled.
	 */
	public void ReadLevelsList(Context context, String filename)
	{
		try{
			InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(filename, "raw", "incremental.gbounce"));
			StringBuffer buffFileDescriptor= new StringBuffer();
			int start=0, end=0;
			byte[] b= new byte[1];
			while(is.read(b)!=-1) {
				buffFileDescriptor.append(new String(b));
			}
			is.close();
			String strFileDescriptor = buffFileDescriptor.toString();
			end = 0;
			start = end;
			end = strFileDescriptor.indexOf((char)10, start);
			// Cutting at end-1 drops the character just before each line feed, so every line is
			// expected to end with a carriage return and line feed.
			String szTemp = strFileDescriptor.substring(start, end-1);
			end++;
			levelsCount = Integer.parseInt(szTemp);
			// The old tables are dropped before new ones of the new length are allocated.
			levelFile = null;
			levelName = null;
			levelWorldIdx = null;
			levelSchemeIdx = null;
			levelMapId = null;
			levelHasKey = null;
			levelBestTimes = null;
			levelBestTimes_Quick = null;
			levelGLName = null;
			System.gc();
			levelFile = new String[levelsCount];
			levelName = new String[levelsCount];
			levelWorldIdx = new int[levelsCount];
			levelSchemeIdx = new int[levelsCount];
			levelMapId = new int[levelsCount];
			levelHasKey = new boolean[levelsCount];
			levelBestTimes = new int[levelsCount];
			levelBestTimes_Quick = new int[levelsCount];
			levelDefaultBestTimes = new int[levelsCount];
			levelGLName = new glesFontText[levelsCount];
			for(int i=0;i<levelsCount;i++) {
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				levelFile[i] = strFileDescriptor.substring(start, end-1);
				end++;
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				levelName[i] = strFileDescriptor.substring(start, end-1);
				end++;
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				szTemp = strFileDescriptor.substring(start, end-1);
				end++;
				levelWorldIdx[i] = Integer.parseInt(szTemp);
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				szTemp = strFileDescriptor.substring(start, end-1);
				end++;
				levelSchemeIdx[i] = Integer.parseInt(szTemp);
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				szTemp = strFileDescriptor.substring(start, end-1);
				end++;
				levelMapId[i] = Integer.parseInt(szTemp);
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				szTemp = strFileDescriptor.substring(start, end-1);
				end++;
				//a positive value marks a level with a key
				if(Integer.parseInt(szTemp)>0) {
					levelHasKey[i] = true;
				}else {
					levelHasKey[i] = false;
				}
				levelGLName[i] = null;
			}
			is.close();
		}catch (Exception e){
			Log.i("gbounce",  "ERROR load levles list: "+e.toString());  
		}
	}

	//default best times for each level
	public void ReadLevelsDefaultTimes(Context context, String filename)
	{
		// Reads one line of seconds per level and stores them in milliseconds, for example 45
		// becomes 45000. It depends on levelsCount and the array allocated by ReadLevelsList, so
		// it must run after it.
		try{
			InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(filename, "raw", "incremental.gbounce"));
			StringBuffer buffFileDescriptor= new StringBuffer();
			int start=0, end=0;
			byte[] b= new byte[1];
			while(is.read(b)!=-1) {
				buffFileDescriptor.append(new String(b));
			}
			is.close();
			String strFileDescriptor = buffFileDescriptor.toString();
			end = 0;
			for(int i=0;i<levelsCount;i++) {
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				String szTemp = strFileDescriptor.substring(start, end-1);
				end++;
				levelDefaultBestTimes[i] = Integer.parseInt(szTemp)*1000;		//secs to millisecs
			}
		}catch (Exception e){
			Log.i("gbounce",  "ERROR load default level times: "+e.toString());  
		}
	}

	public void ReadWorldList(Context context, String filename)
	{
		// Reads the world list: a count line, then seven lines per world giving the level path,
		// tile texture, background texture, title, an "-over" flag for items drawn over the ball,
		// the music resource name and a "-static" flag. Lines end the same way as in the level
		// list, and errors are only logged.
		try{
			InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(filename, "raw", "incremental.gbounce"));
			StringBuffer buffFileDescriptor= new StringBuffer();
			int start=0, end=0;
			byte[] b= new byte[1];
			while(is.read(b)!=-1) {
				buffFileDescriptor.append(new String(b));
			}
			is.close();
			String strFileDescriptor = buffFileDescriptor.toString();
			end = 0;
			start = end;
			end = strFileDescriptor.indexOf((char)10, start);
			String szTemp = strFileDescriptor.substring(start, end-1);
			end++;
			worldsCount = Integer.parseInt(szTemp);
			Log.i("gbounce","load world list: worlds="+worldsCount);
			worldLevelsPath = null;
			worldTileTex = null;
			worldBackgroundTex = null;
			worldTitle = null;
			worldItemsOverTheBall = null;
			System.gc();
			worldLevelsPath = new String[worldsCount];
			worldTileTex = new String[worldsCount];
			worldBackgroundTex = new String[worldsCount];
			worldTitle = new String[worldsCount];
			worldItemsOverTheBall = new boolean[worldsCount];
			worldItemsStatic = new boolean[worldsCount];
			worldSoundFile = new String[worldsCount];
			for(int i=0;i<worldsCount;i++) {
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				worldLevelsPath[i] = strFileDescriptor.substring(start, end-1);
				end++;
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				worldTileTex[i] = strFileDescriptor.substring(start, end-1);
				end++;
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				worldBackgroundTex[i] = strFileDescriptor.substring(start, end-1);
				end++;
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				worldTitle[i] = strFileDescriptor.substring(start, end-1);
				end++;
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				szTemp = strFileDescriptor.substring(start, end-1);
				end++;
				// Anything other than exactly "-over" means the items are not drawn over the ball.
				if(szTemp.compareTo("-over")==0){
					worldItemsOverTheBall[i] = true;
				}else{
					worldItemsOverTheBall[i] = false;
				}
				//read the music for this world
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				worldSoundFile[i] = strFileDescriptor.substring(start, end-1);
				end++;
				//read the worldItemsStatic for this world
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				szTemp = strFileDescriptor.substring(start, end-1);
				end++;
				if(szTemp.compareTo("-static")==0){
					worldItemsStatic[i] = true;
				}else{
					worldItemsStatic[i] = false;
				}
				Log.i("gbounce","world="+i+
						" path="+worldLevelsPath[i]+" tiletex="+
						worldTileTex[i]+" background="+
						worldBackgroundTex[i]+" title="+
						worldTitle[i]);
			}
			is.close();
		}catch (Exception e){
			Log.i("gbounce",  "ERROR load world list: "+e.toString());  
		}
	}

	/**
	 * Replaces the tile and background textures with those of world wid. The previous GL textures
	 * are deleted first, and wid -1 leaves none loaded.
	 */
	public void LoadWorldTextures(final GL10 gl, final int wid, final GBounceRenderer render)
	{
		if(currentTileTex[0]>0) gl.glDeleteTextures(1, currentTileTex, 0);
		if(currentBKTex[0]>0) gl.glDeleteTextures(1, currentBKTex, 0);
		if(wid>=0) {
			currentTileTex[0] = render.loadTexture(gl, worldTileTex[wid]);
			currentBKTex[0] = render.loadTexture(gl, worldBackgroundTex[wid]);
		}else {
			currentTileTex[0] = 0;
			currentBKTex[0] = 0;
		}
	}
		
	/**
	 * Builds the full-screen background quad as a four-vertex strip. 32 bytes hold four vertices
	 * of two 4-byte floats. Texture coordinates equal the screen size in 128-pixel tiles, so a
	 * repeating texture tiles once per 128 pixels; a 320 by 480 screen gives 2.5 by 3.75.
	 */
	public void InitBackgroundQuadData(GBounceRenderer render)
	{
		mBKQuadVB = null;
		ByteBuffer vbb = ByteBuffer.allocateDirect(32); //to contain 4 vertices (each vertice contain 2 float's => 4 bytes each)
		vbb.order(ByteOrder.nativeOrder());
		mBKQuadVB = vbb.asFloatBuffer();
		
		mBKQuadTB = null;
		vbb = ByteBuffer.allocateDirect(32); //to contain 4 texture coords (each coord contain 2 float's => 4 bytes each)
		vbb.order(ByteOrder.nativeOrder());
		mBKQuadTB = vbb.asFloatBuffer();

		float quadSize = 128.f;
		
		float xTilesNo = render.screenWidth/quadSize;
		float yTilesNo = render.screenHeight/quadSize;
		
		// The vertex order (0,0), (0,h), (w,0), (w,h) forms two triangles in a strip.
		mBKQuadVB.put(0.f);
		mBKQuadVB.put(0.f);
		mBKQuadTB.put(0.f);
		mBKQuadTB.put(0.f);
		
		mBKQuadVB.put(0.f);
		mBKQuadVB.put(render.screenHeight);
		mBKQuadTB.put(0.f);
		mBKQuadTB.put(yTilesNo);
		
		mBKQuadVB.put(render.screenWidth);
		mBKQuadVB.put(0.f);
		mBKQuadTB.put(xTilesNo);
		mBKQuadTB.put(0.f);
		
		mBKQuadVB.put(render.screenWidth);
		mBKQuadVB.put(render.screenHeight);
		mBKQuadTB.put(xTilesNo);
		mBKQuadTB.put(yTilesNo);
		
		// Buffers are rewound so GL reads from the first float.
		mBKQuadVB.position(0);
		mBKQuadTB.position(0);		
	}
	
	/**
	 * Draws the tiled background. The texture matrix is offset by the camera divided by 128, so
	 * the tiles scroll with the scene while the quad stays on screen. The quad is scaled by
	 * currSceneScale about the screen centre. Both matrix stacks are restored and the mode is left
	 * as modelview.
	 */
	public void DrawTiledGeometry(GL10 gl, GBounceRenderer render)
	{	
		if(mBKQuadVB != null)
		{
			float quadSize = 128.f;
	
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glTranslatef(cameraPosX/quadSize, cameraPosY/quadSize, 0.f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			
			gl.glPushMatrix();
			gl.glTranslatef(render.screenWidth/2, render.screenHeight/2, 0);
			gl.glScalef(currSceneScale, currSceneScale, 1.f);
			gl.glTranslatef(-render.screenWidth/2, -render.screenHeight/2, 0);
	
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			render.BindTex(gl, currentTileTex[0]);
			gl.glEnable(GL10.GL_TEXTURE_2D);	
			
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mBKQuadTB);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mBKQuadVB);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, BKQUAD_VERTS);
			
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_TEXTURE );
			gl.glPopMatrix(); 	
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}	
	
	/**
	 * Allocates the five special star slots and their parallel arrays, all starting in the free
	 * state.
	 */
	public void InitSpecialStars()
	{
		specialStars = new GItemInst[5];
		specialStarState = new byte[5];
		specialStarPosX = new short[5];
		specialStarPosY = new short[5];
		specialStarP1X = new short[5];
		specialStarP1Y = new short[5];
		specialStarP2X = new short[5];
		specialStarP2Y = new short[5];
		specialStarTimer = new short[5];
		orbitPX = new short[5];
		orbitPY = new short[5];
		
		for(int i = 0; i < 5; i++)
		{
			specialStars[i] = new GItemInst();
			specialStarState[i] = SSTAR_NONE;
		}
	}
	
	/**
	 * Frees all five slots and zeroes the orbit and absorb counters; called on each level and map
	 * load.
	 */
	public void ResetSpecialStars()
	{
		orbitStarsNo = 0;
		absorbedStarsNo = 0;
		
		for(int i = 0; i < 5; i++)
			specialStarState[i] = SSTAR_NONE;
	}
	
	/**
	 * Draws every busy special star slot. Stars other than moon-orbit ones hold screen
	 * coordinates, with the camera already subtracted, so they are drawn from an identity matrix.
	 * Moon-orbit stars hold world coordinates and keep the caller's camera transform. An absorbed
	 * star shrinks with its timer until it reaches a third of the time, then stays at 0.3.
	 */
	public void DrawSpecialStars(GL10 gl)
	{
		gl.glPushMatrix();
		
		for(int i = 0; i < 5; i++)
		{
			if(specialStarState[i] != SSTAR_NONE)
			{
				if(specialStarState[i] != SSTAR_MOON_ORBIT)
					gl.glLoadIdentity();
				
				gl.glPushMatrix();
				gl.glTranslatef(specialStarPosX[i], specialStarPosY[i], 0);
				
				if(specialStarState[i] == SSTAR_ABSORBED)
				{
					if(specialStarTimer[i] > STAR_COLLECT_TIME/3) 
						gl.glScalef((float)specialStarTimer[i]/STAR_COLLECT_TIME, (float)specialStarTimer[i]/STAR_COLLECT_TIME, 0.f);
					else
						gl.glScalef(0.3f, 0.3f, 1.f);
				}
				
				atlasExtra.DrawQuad(gl, collectStarIdx, true, (byte)7, (byte)0, (byte)0, false);
				gl.glPopMatrix();
			}
		}
		gl.glPopMatrix();
	}
	/**
	 * Advances collected, orbiting and absorbed stars. Moon-orbit stars are moved by ProcessGame
	 * instead.
	 */
	public void UpdateSpecialStars()
	{		
		
		if(collectStarTimer > 0)
		{
			collectStarTimer -= dt;
			if(collectStarTimer <= 0)
				collectStarTimer = 0;
		}

		for(int i = 0; i < 5; i++)
		{
			switch(specialStarState[i])
			{
			// A collected star flies from its pick-up point P1 to P2, which _CollectNewStar sets
			// to (0, 0), and is freed when its timer goes negative. At a timer of 250 with P1 x
			// 100, x is 25.
			case SSTAR_COLLECTED:
				specialStarTimer[i] -= dt;
				if(specialStarTimer[i] < 0)
				{
					specialStarState[i] = SSTAR_NONE;
					specialStarTimer[i] = 0;	
				}
				else
				{
					specialStarPosX[i] = (short) (specialStarP2X[i] + ((specialStarP1X[i] - specialStarP2X[i])*specialStarTimer[i])/STAR_COLLECT_TIME);
					specialStarPosY[i] = (short) (specialStarP2Y[i] + ((specialStarP1Y[i] - specialStarP2Y[i])*specialStarTimer[i])/STAR_COLLECT_TIME); 
				}
			break;
			// An orbiting star's target is refreshed from the rotating orbit points every frame,
			// so it homes onto a moving point. When its timer hits 0 it rides the circle. The
			// camera is subtracted for screen drawing.
			case SSTAR_ORBIT:
				for(int j = 0; j < 5; j++)
				{
					specialStarP2X[j] = orbitPX[j];
					specialStarP2Y[j] = orbitPY[j];
				}
				specialStarTimer[i] -= dt;
				if(specialStarTimer[i] < 0)
				{
					specialStarTimer[i] = 0;	
				}
				specialStarPosX[i] = (short) (specialStarP2X[i] + ((specialStarP1X[i] - specialStarP2X[i])*specialStarTimer[i])/STAR_COLLECT_TIME);
				specialStarPosY[i] = (short) (specialStarP2Y[i] + ((specialStarP1Y[i] - specialStarP2Y[i])*specialStarTimer[i])/STAR_COLLECT_TIME); 

				specialStarPosX[i] -= cameraPosX;
				specialStarPosY[i] -= cameraPosY;
			break;
			// An absorbed star flies from its orbit point into the absorb point over
			// STAR_COLLECT_TIME.
			case SSTAR_ABSORBED:
				for(int j = 0; j < 5; j++)
				{
					specialStarP2X[j] = orbitPX[j];
					specialStarP2Y[j] = orbitPY[j];
				}
				specialStarTimer[i] -= dt;
				if(specialStarTimer[i] < 0)
				{
					absorbedStarsNo--;
					specialStarState[i] = SSTAR_NONE;
					specialStarTimer[i] = 0;	
					
					// When the last absorbed star lands, the portal starts closing.
					if(absorbedStarsNo == 0)
						nPortalClosingTimer = PORTAL_CLOSING_TIME;
				}
				else
				{
					specialStarPosX[i] = (short) (absorbX + ((specialStarP2X[i] - absorbX)*specialStarTimer[i])/STAR_COLLECT_TIME);
					specialStarPosY[i] = (short) (absorbY + ((specialStarP2Y[i] - absorbY)*specialStarTimer[i])/STAR_COLLECT_TIME); 

					specialStarPosX[i] -= cameraPosX;
					specialStarPosY[i] -= cameraPosY;
				}
			break;
			}
		}		
	}
	
	/**
	 * Puts a collected star into slot index: it counts the star, starts its flight from (px, py)
	 * toward (0, 0), lowers the item count of the star's checkpoint, requests an occlusion update,
	 * plays the star sound and refreshes the counter.
	 */
	public void _CollectNewStar(int index, int px, int py, GItemInst colItem, GBounceLevel lvl) 
	{
		collectedStarsNo++;
		
		collectStarTimer = 200;
		specialStarState[index] = SSTAR_COLLECTED;
		specialStarPosX[index] = (short)px; 
		specialStarPosY[index] = (short)py; 
		specialStarP1X[index] = (short)px; 
		specialStarP1Y[index] = (short)py;
		specialStarP2X[index] = 0;
		specialStarP2Y[index] = 0;
		specialStarTimer[index] = STAR_COLLECT_TIME;
		
		nBurstStarCollectNo++;
		nBurstStarCollectTimer = 0;
		
		if(colItem.checkpointID >= 0)
			lvl.checkpointItems[colItem.checkpointID]--;
		
		render.bMustUpdateOcclusion = true;
		
		if(soundOn > 0)
		{
			if(mediaStarSound != null)
			{			
				// A sound that is still playing is stopped and prepared again so that start plays
				// it from the beginning.
				if(mediaStarSound.isPlaying())
				{
					mediaStarSound.stop();
					try {
						mediaStarSound.prepare();
					} catch (Exception e) {}
				}
				mediaStarSound.start();
			}
		}
		
		UpdateCollectedStarsNo();
	}
	
	/**
	 * Chooses the first free slot for a collected star. If all five are busy, it reuses the slot
	 * with the smallest timer, the one nearest the end of its flight.
	 */
	public void CollectNewStar(int px, int py, GItemInst colItem, GBounceLevel lvl)
	{
		int slOldest = 0;
		
		for(int i = 0; i < 5; i++)
		{
			if(specialStarTimer[i] < specialStarTimer[slOldest])
				slOldest = i;
			
			if(specialStarState[i] == SSTAR_NONE)
			{
				_CollectNewStar(i, px, py, colItem, lvl);
				return;
			}
		}
		_CollectNewStar(slOldest, px, py, colItem, lvl);
	}
	
	/**
	 * Runs the end-of-level star sequence once the ball is at the target. Orbit stars spawn every
	 * 300 ms until five circle the portal. After 1500 ms they are absorbed one every 500 ms, each
	 * flying for 1000 ms. When the last one lands, the portal closes over 500 ms, and then a 3100
	 * ms wait leads to the next level while the message shows for 3 s.
	 */
	public void UpdateOrbitAndAbsorbe()
	{
		/* spawn new orbit stars with a delay between each */
		if(newOrbitStarTimer > 0)
		{
			newOrbitStarTimer -= dt;
			if(newOrbitStarTimer <= 0)
			{
				NewOrbitStar();
				
				// After the fifth orbit star, absorbing starts in 1500 ms and the ball's absorb
				// scale runs for 750 ms.
				if(orbitStarsNo < 5)
					newOrbitStarTimer = SPAWN_ORBIT_STAR_TIMER;
				else
				{
					absorbeStarTimer = 1500;
					theBall.absorbeScaleBallTimer = (short) (PORTAL_CLOSING_TIME*3/2);
				}
			}
		}
		
		/* absorbe the orbit stars with a delay between each */
		if(absorbeStarTimer > 0)
		{
			absorbeStarTimer -= dt;
			if(absorbeStarTimer <= 0)
			{
				NewAbsorbedStar(level.targetX, level.targetY);
				
				if(currentLevel != RESCUE_MOON_LEVEL_ID && orbitStarsNo == 4)
				{
				}
				
				// Once no orbit stars remain, spawning stays stopped.
				if(orbitStarsNo == 0)
				{
					newOrbitStarTimer = 0;
				}
				else
					absorbeStarTimer = 500;
			}
		}
		
		/* close the portal with a little delay */
		if(nPortalClosingTimer > 0)
		{
			nPortalClosingTimer -= dt;
			
			if(nPortalClosingTimer <= 0)
			{
				// -1 marks the close as done, so this block does not run again.
				nPortalClosingTimer = -1;
				nJumpToNextLevelTimer = 3100;
				
				StopGameSound();
				
				render.gameMsgText.UpdateWrapText(render.screenWidth/2.f, render.screenHeight/2.f, 
						szInGameMsg, 8, (int)atlasExtra.GetWidth(msgBubbleBigIdx), 24);
				showInGameMsgTimer = 3000;
			}
		}
	}
	
	/**
	 * Places five points 72 degrees apart on a circle of twice the portal radius around the
	 * target. The angle advances by dt, wraps at 2880 and is divided by 8, so a full turn takes
	 * 2.88 s. At an angle of 720, point 0 is at 90 degrees, which is (cx + r, cy).
	 */
	public void UpdateOrbitPoints(GBounceLevel lvl)
	{
		orbitCenterX = (short)lvl.targetX;
		orbitCenterY = (short)lvl.targetY;	
		orbitRadius = (short)(lvl.targetRadius*2);
				
		orbitRefAngle += dt;
		if(orbitRefAngle > 2880)
			orbitRefAngle -= 2880;
		
		for(int i = 0; i < 5; i++)
		{
			float rad = (float)((orbitRefAngle/8 + i*72)*Math.PI/180.0);
			
			orbitPX[i] = (short)(orbitCenterX + orbitRadius * Math.sin(rad));
			orbitPY[i] = (short)(orbitCenterY + orbitRadius * Math.cos(rad));
		}
	}
	
	/**
	 * Turns the highest-numbered slot that is not already orbiting into an orbit star headed for
	 * its orbit point.
	 */
	public void NewOrbitStar()
	{
		for(int i = 5-1; i >= 0; i--)
		{
			if(specialStarState[i] != SSTAR_ORBIT)
			{
				orbitStarsNo++;
				specialStarState[i] = SSTAR_ORBIT;
				
				// Outside the rescue state the star starts at the camera's top-left world
				// position, so it flies in from the screen corner. In the rescue state it keeps
				// the P1 already stored.
				if(gameState != STATE_RESCUE)
				{
					specialStarP1X[i] = (short) cameraPosX;
					specialStarP1Y[i] = (short) cameraPosY;
				}
				
				specialStarPosX[i] = specialStarP1X[i];
				specialStarPosY[i] = specialStarP1Y[i];
				specialStarP2X[i] = orbitPX[i];
				specialStarP2Y[i] = orbitPY[i];
				specialStarTimer[i] = STAR_COLLECT_TIME;
				break;
			}
		}
	}

	/**
	 * Switches the highest-numbered orbiting star to absorbed and sets the shared absorb point it
	 * flies into.
	 */
	public void NewAbsorbedStar(int absx, int absy)
	{
		for(int i = 5-1; i >= 0; i--)
		{
			if(specialStarState[i] == SSTAR_ORBIT)
			{
				orbitStarsNo--;
				absorbedStarsNo++;
				specialStarState[i] = SSTAR_ABSORBED;
				absorbX = (short)absx;
				absorbY = (short)absy;	
				specialStarTimer[i] = STAR_COLLECT_TIME;
				break;
			}
		}
	}
	
	/**
	 * Handles a touch down. In the menu and on the map it goes to the GUI. In the scores view it
	 * can start a list drag. During play it goes to the pause menu when paused, and otherwise a
	 * press on the top-right pause button pauses the game. On the map, the right half of the menu
	 * button returns to the main menu.
	 */
	public void PointerPress(GLPoint pt) 
	{
		if(ignoreTouchTimer > 0) return;

		// 1: menu, 11: map view
		if(gameState == STATE_MENU || 
				gameState == STATE_MAP)
		{
			theGUI.Press(pt, gameTimer, this);
		}
		
		// A drag starts only inside the scores window, and only when there are enough rows to
		// scroll.
		if(gameState == STATE_MENU)
		if(menuState == MENUSTATE_SCORES)
			if(scoresLevelsCount > 12)
				if(pt.x >= scoresWindowPosX && pt.x <= scoresWindowPosX + scoresWindowWidth)
				if(pt.y >= scoresWindowPosY && pt.y <= scoresWindowPosY + scoresWindowHeight)
					bDragScores = true;
		
		// 5: playing
		if(gameState == STATE_GAME) 
		{
			if(bPaused)
				theGUI.Press(pt, gameTimer, this);
			
			// The pause button works only while the ball is still heading for the target.
			if(!bPaused)
				if(!theBall.bHasReachedTarget)
				if(pt.x >= render.screenWidth - atlasExtra.GetWidth(extraPauseIdx) && pt.x <= render.screenWidth)
				if(pt.y <= atlasExtra.GetHeight(extraPauseIdx))
				{
					PauseGame();
					theGUI.currentSet = theGUI.INGAME_PAUSE_SET;
					theGUI.ResetButtons();
					theGUI.UpdateInGameGUI(render);
				}
		}
		
		if(gameState == STATE_MAP)
		{
			if(!bPaused)
				if(pt.x >= render.screenWidth - atlasMap2.GetWidth(mapMenuButtonIdx)/2.f
					&& pt.x <= render.screenWidth)
				if(pt.y <= atlasMap2.GetHeight(mapMenuButtonIdx))
				{
					menuState = MENUSTATE_MAIN;
					theGUI.currentSet = theGUI.MAIN_MENU_SET;
					theGUI.ResetButtons();
					ignoreTouchTimer = 500;
					bSetMainMenu = true;
				}
		}
	}

	
	/**
	 * Handles a drag. It feeds the GUI in the menu, on the map and when paused, and scrolls the
	 * best-times list within the same limits ProcessGame uses. In swipe mode during play, it
	 * pushes the ball.
	 */
	public void PointerDrag(GLPoint pt, GLPoint delta)
	{
		if(ignoreTouchTimer > 0) return;

		if(gameState == STATE_MENU || gameState == STATE_MAP)
		{
			theGUI.Drag(pt);
		}
	
		if(bDragScores && gameState == STATE_MENU && menuState == MENUSTATE_SCORES)
		{
			scoresStartPosY -= delta.y;
			if(scoresStartPosY > scoresWindowPosY)
				scoresStartPosY = scoresWindowPosY;
			
			if(scoresStartPosY < scoresWindowPosY - scoresLevelsCount*24.f + scoresWindowHeight)
				scoresStartPosY = scoresWindowPosY - scoresLevelsCount*24.f + scoresWindowHeight;
		}
		
		if(!bPaused)
			if(gameState == STATE_GAME)
				if(!theBall.bUseSensor)
					if(!theBall.bHasReachedTarget)
					{
						// A swipe counts only when it moves more than a twentieth of the screen on
						// some axis. Its push points along the negated, normalised drag delta,
						// with strength equal to its length capped at 1.7. On any screen wider
						// than 40 pixels the threshold exceeds 1.7, so every accepted swipe pushes
						// at the full 1.7.
						int xmod = (int)Math.abs(delta.x);
						int ymod = (int)Math.abs(delta.y);
						
						if(xmod > render.screenWidth/20 || ymod > render.screenHeight/20)
						{				
							float abs = (float) Math.sqrt(xmod*xmod + ymod*ymod);
							
							float force = abs > 1.7f ? 1.7f : abs;
							theBall.ApplyImpulse(-delta.x/abs, -delta.y/abs, force);						
						}						
					}
		
		if(bPaused)
			if(gameState == STATE_GAME)
			{	
				theGUI.Drag(pt);
			}		
	}

    /**
     * Handles a touch release, which is where most screen changes happen. GUI buttons set load
     * flags and menu states. Story screens advance one step per release.
     */
    public void PointerRelease(final GLPoint pt)
    {
        if (ignoreTouchTimer<=0)
        {
            int res;

            // level map
            if (gameState == STATE_MAP)
            {
                res = theGUI.Release(pt,gameTimer);
                // Map buttons only load a level once one is selected on the map; the arcade button
                // starts it as a quick game and the story button as a story game.
                if (res==theGUI.map_play_level_arcade && mapSelectedLevel>=0)
                {
                    currentLevel    = (byte)mapSelectedLevel;
                    bQuickGame      = true;
                    bLoadCurrentLevel=true;   
                }
                if (res==theGUI.map_play_level_story && mapSelectedLevel>=0)
                {
                    currentLevel    = (byte)mapSelectedLevel;
                    bQuickGame      = false;
                    bLoadCurrentLevel=true;   
                }
            }
            // main menu
            if (gameState == STATE_MENU)
            {
                // The new-game branch runs before the main-menu branch. When back is pressed, the
                // main-menu branch then runs in the same call with the same result code.
                res = theGUI.Release(pt,gameTimer);
                if (menuState == MENUSTATE_NEW_GAME)
                {
                    if (res==theGUI.newgame_play_arcade)
                    {
                        bQuickGame  = true;
                        bLoadIntro  = true;
                        currentLevel= 1;
                        highestLevel= 1;
                        parentActivity.SaveGameSession();
                    }
                    // A new story game also clears the world keys and the saved moon.
                    if (res==theGUI.newgame_play_story)
                    {
                        bQuickGame  = false;
                        bLoadIntro  = true;
                        currentLevel= 1;
                        highestLevel= 1;
                        for (int i=0;i<MAX_WORLDS_NO;i++)
                            secretKeyWorldsState[i]   = false;
                        bMoonSaved  = false;
                        parentActivity.SaveGameSession();
                    }
                    if (res==theGUI.newgame_back)
                    {
                        menuState   = MENUSTATE_MAIN;
                        theGUI.currentSet = theGUI.MAIN_MENU_SET;
                        theGUI.ResetButtons();
                    }
                }
                if (menuState == MENUSTATE_MAIN)
                {
                    if (res==theGUI.new_game)
                    {
                        menuState   = MENUSTATE_NEW_GAME;
                        theGUI.currentSet = theGUI.NEW_GAME_SET;
                        theGUI.ResetButtons();
                    }
                    if (res==theGUI.continue_game)
                    {
                        // Continue reloads the highest level. If that is the moon level and the
                        // moon is already saved, it steps back one level first.
                        currentLevel = highestLevel;
                        if (currentLevel==RESCUE_MOON_LEVEL_ID && bMoonSaved==true)
                        {
                            highestLevel--;
                            currentLevel = highestLevel;
                        }
                        if (lastGameArcade>0)
                            bQuickGame  = true;
                        else
                            bQuickGame  = false;
                        bLoadCurrentLevel=true;
                    }
                    if (res==theGUI.joyland_map)
                    {
                        bLoadMap    = true;
                        theGUI.currentSet = theGUI.MAP_SET;
                        theGUI.ResetButtons();
                    }
                    if (res==theGUI.best_times)
                    {
                        menuState   = MENUSTATE_SCORES;
                        theGUI.currentSet = theGUI.SCORES_SET;
                        theGUI.ResetButtons();
                    }
                    if (res==theGUI.options)
                    {
                        menuState = MENUSTATE_OPTIONS;
                        theGUI.currentSet = theGUI.OPTIONS_SET;
                        theGUI.ResetButtons();
                    }
                    if (res==theGUI.how_to_play)
                    {
                        // The tutorial started here returns to the menu when finished.
                        bInGameTutorial = false;
                        currentLevel= 0;
                        bQuickGame  = false;
                        bLoadCurrentLevel = true;
                    }
                    // touch in the lower right corner opens the credits
                    if ((render.screenHeight >=480 && pt.x>=render.screenWidth*18/20 && pt.y >=atlasMenu.GetWidth(menuBkIdx)-render.screenHeight/10 && pt.y<=atlasMenu.GetWidth(menuBkIdx))||
                        (render.screenHeight< 480 && pt.x>=render.screenWidth*18/20 && pt.y >=render.screenHeight*18/20) )
                    {
                        menuState = MENUSTATE_CREDITS;
                        theGUI.currentSet = theGUI.MENU_CREDITS_SET;
                        theGUI.ResetButtons();
                    }
                }
                if (menuState == MENUSTATE_OPTIONS)
                {
                    if (res==theGUI.options_back)
                    {
                        menuState = MENUSTATE_MAIN;
                        theGUI.currentSet = theGUI.MAIN_MENU_SET;
                        theGUI.ResetButtons();
                    }
                    if (res==theGUI.options_orientation)
                    {
                        // Cycles portrait, landscape, auto; auto is skipped while sensor control
                        // is on.
                        currLayout ++;
                        if (currLayout == 3)
                            currLayout = LAYOUT_PORTRAIT;
                        // layout 2 is not used with the sensor
                        if (theBall.bUseSensor && currLayout == LAYOUT_AUTO)
                            currLayout = LAYOUT_PORTRAIT;
                    }
                    if (res==theGUI.options_control)
                    {
                        // Cycles swipe and tilt, and switches an auto layout to portrait when tilt
                        // is chosen.
                        currControlMode++;
                        if (currControlMode==2)
                            currControlMode = CONTROL_SWIPE;

                        if (currControlMode>0)
                            theBall.bUseSensor= true;
                        else
                            theBall.bUseSensor= false;

                        // layout 2 is not used with the sensor
                        if (theBall.bUseSensor && currLayout == LAYOUT_AUTO)
                            currLayout = LAYOUT_PORTRAIT;
                    }
                    if (res==theGUI.options_sound)
                    {
                        soundOn = (byte)(1 - soundOn);
                    }
                }

                if (menuState == MENUSTATE_CREDITS)
                {
                    if (res==theGUI.menu_credits_back)
                    {
                        menuState = MENUSTATE_MAIN;
                        theGUI.currentSet = theGUI.MAIN_MENU_SET;
                        theGUI.ResetButtons();
                    }
                }
                if (menuState == MENUSTATE_SCORES)
                {
                    if (res==theGUI.scores_gamemode)
                    {
                        // Flips between arcade and story times and relabels the toggle button at
                        // font size 24.
                        bShowArcadeScores =! bShowArcadeScores;

                        float fx = render.theFont.chdx;
                        float fy = render.theFont.chdy;
                        render.theFont.chdx = 24;
                        render.theFont.chdy = 24;

                        if (bShowArcadeScores)
                            theGUI.ctrls[27].text1.Update(0,0,"ARCADE",24);
                        else
                            theGUI.ctrls[27].text1.Update(0,0,"STORY",24);

                        render.theFont.chdx = fx;
                        render.theFont.chdy = fy;
                    }

                    if (res==theGUI.scores_back)
                    {
                        menuState = MENUSTATE_MAIN;
                        theGUI.currentSet = theGUI.MAIN_MENU_SET;
                        theGUI.ResetButtons();
                        System.gc();
                    }
                }
                // Any release in the menu ends a scores drag.
                if (bDragScores)
                    bDragScores = false;
            }
            if (gameState == STATE_MENU && menuState == MENUSTATE_SCORES )
            {
                // Starts inertia scrolling from the last drag step recorded by the renderer.
                scoresDragInertia = 5*(render.lastY-render.dragEndY);
            }
            if (bPaused && gameState == STATE_GAME) // paused
            {
                res = theGUI.Release(pt,gameTimer);
                if (res==theGUI.ingame_resume_game)
                {
                    ResumeGame();
                    theGUI.currentSet = theGUI.MAIN_MENU_SET;
                    theGUI.ResetButtons();
                }
                if (res==theGUI.ingame_restart_level)
                {
                    ResumeGame();
                    theGUI.currentSet = theGUI.MAIN_MENU_SET;
                    theGUI.ResetButtons();
                    bLoadCurrentLevel = true;
                }
                // In-game sound toggle: the track is stopped or a new one is started immediately.
                if (res==theGUI.ingame_sound)
                {
                    soundOn = (byte)(1 - soundOn);
                    if (soundOn > 0)
                        PlayGameSound();
                    else
                        StopGameSound();
                }
                if (res==theGUI.ingame_main_menu)
                {
                    ResumeGame();
                    menuState = MENUSTATE_MAIN;
                    theGUI.currentSet = theGUI.MAIN_MENU_SET;
                    theGUI.ResetButtons();
                    ignoreTouchTimer = 500;
                    bSetMainMenu = true;
                }
            }
            // The story screens are checked from last to first, so a screen switched on by one
            // block is not handled again in the same release. The mission screen leads to the
            // tutorial level, which then continues into the game.
            if (gameState == STATE_MISSION)
            {
                bInGameTutorial = true;
                currentLevel= 0;
                bLoadCurrentLevel=true;
                ignoreTouchTimer = 500;
            }
            if (gameState == STATE_STARS_RUNNING)
            {
                introColR = 0;
                introColG = 0;
                introColB = 0;
                gameState = STATE_MISSION;
                ignoreTouchTimer = 500;
            }
            // clicked on intro
            if (gameState == STATE_ABDUCTION)
            {
                introColR = 0;
                introColG = 0;
                introColB = 0;
                gameState = STATE_STARS_RUNNING;
                ignoreTouchTimer = 500;
            }
            // Tapping the ending leads to the chaos intro.
            if (gameState == STATE_ENDING)
            {
                introColR = 0;
                introColG = 0;
                introColB = 0;
                bLoadChaosIntro = true;
                ignoreTouchTimer = 500;
            }
            if (gameState == STATE_CHAOS_INTRO)
            {
                introColR = 0;
                introColG = 0;
                introColB = 0;
                // With all seven keys the chaos level, index 37, loads; otherwise play returns to
                // the main menu.
                if (GetCollectedKeys()==7)
                {
                    currentLevel = 37;
                    bLoadCurrentLevel = true;
                }
                else
                    bSetMainMenu = true;
            }
            if (gameState == STATE_HAPPY_END)
            {
                introColR = 0;
                introColG = 0;
                introColB = 0;
                bSetMainMenu = true;
                theGUI.ResetButtons();
            }
        }
    } // EOF PointerRelease
};
