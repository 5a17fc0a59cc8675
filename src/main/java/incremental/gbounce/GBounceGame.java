package incremental.gbounce;

import android.content.Context;
import android.media.MediaPlayer;
import java.nio.FloatBuffer;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class GBounceGame 
{	
	// references/pointers
	public gbounce parentActivity = null;
	public Context mContext;
	public Random 	randomizer = new Random();
	
	/**
	 * Frame delta in the same units as the timers below, which are in ms. FADE_TIME is 1000 for
	 * one second.
	 */
	public int	dt = 0;						// delta between 2 frames
	/**
	 * -1 means no frame has been timed yet, so the first update has no previous time to take a
	 * delta from.
	 */
	public long	timePreviousUpdate = -1;	// time reference to next update
	
	// frame rate measurement
	public float averageFPS;
	public int countFrames;
	public float timeToCalculateFPS;
	
	public boolean bUseVBO = false;
	public boolean bDontDraw = false;
	
	public boolean bPaused = false;
	
	public boolean bLoadBasicTexAndFonts = false;
	
	public boolean bResumeGame = false;
	
	public boolean bQuickGame = false;
	public int lastGameArcade = 0;
	
	/**
	 * Staging copy of the latest sensor reading. It is kept apart from sensorX/Y/Z so a reading
	 * that is only half written is never used.
	 */
	float newSensorX = 0.0f;
	float newSensorY = 0.0f;
	float newSensorZ = 0.0f;
	/**
	 * Set when the staging values hold a reading that has not yet been copied into sensorX/Y/Z.
	 */
	public boolean bNewSensorData = false;
	
	/**
	 * Sensor values the game logic reads. They change only when a staged reading is taken over.
	 */
	float sensorX = 0.0f;
	float sensorY = 0.0f;
	float sensorZ = 0.0f;
		
	/**
	 * Number of vertices in the background quad, which mBKQuadVB and mBKQuadTB hold.
	 */
	public final short BKQUAD_VERTS = 4;
	
	public FloatBuffer mBKQuadVB = null;
	public FloatBuffer mBKQuadTB = null;
			
	int	worldsCount = 0;
	int	levelsCount = 0;
	int scoresLevelsCount = 0;
	
	//--TUTORIAL (in game) GUI 
	public byte		tutorialState = 0;
	/**
	 * Values for tutorialState. 0 means no tutorial step is showing.
	 */
	public byte		TUT_STATE_CONTROL_1   = 1;
	public byte		TUT_STATE_CONTROL_2   = 2;
	public byte		TUT_STATE_CONTROL_MODES = 3;
	public byte		TUT_STATE_STARS = 4;
	
	public float tutScaleMsg = 1.0f; //message scale
	public float inGameShowCollectMsg = 0.0f;
	
	
	// --Scores Window ---//
	public float scoresStartPosX = 25;
	public float scoresStartPosY = 100;
	
	public int scoresWindowPosX = 25;
	public int scoresWindowPosY = 100;
	public int scoresWindowWidth = 266;
	public int scoresWindowHeight = 268;
	
	public float scoresDragInertia = 0;
	public boolean bDragScores = false;
	public boolean bShowArcadeScores = true;
	
	public byte				currentLevel  = 0;			// level currently being played
	/**
	 * Starts at 1 while currentLevel starts at 0, so a fresh game already counts the first level
	 * as reached.
	 */
	public byte				highestLevel  = 1;			// highest level reached
	
	public boolean			bInGameTutorial = false;
	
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
	boolean bLoadCurrentLevel = false;
	
	//-- data
	public GBounceLevel level = null;
	
	public int ovrCx = 0;
	public int ovrCy = 0;
	public int ovrIx;
	public int ovrMod = 0;
	public int targetRadius = 0;
	//-- 
			
	int[] currentTileTex = new int[1];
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
	
	public float introColR = 0.0f;
	public float introColG = 0.0f;
	public float introColB = 0.0f;
	
	/**
	 * Item type IDs matched against level items. Each value has to match the data in the level
	 * files.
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
	
	long gameTimer = 0;
	int playerTime = 0;
	boolean bTouchPressed = false;
	
	int cameraPosX = 0;
	int cameraPosY = 0;
	int oldCameraPosX = 0;
	int oldCameraPosY = 0;
	
	int mapMoveTimerFull = 500;
	int mapMoveTimer = 0;
	
	int mapCurrCheckpoint = 0;
	int mapLastCheckpoint = 0;
	
	boolean bUpdateSelectedLevelName = false;
	int mapSelectedLevel = -1;
	int mapSelectedLevelPx = 0;
	int mapSelectedLevelPy = 0;
	/**
	 * Fair semaphore with one permit, so the sensor values are handed over by one thread at a time
	 * and waiting threads get it in arrival order.
	 */
	private final Semaphore semSensor = new Semaphore(1, true);
	
	int currentAtlasesNo = 0;
	GLAtlas currentAtlases[] = null;
	
	public int fadeTimer = 0;		//used for scene transition effects
	/**
	 * A fade lasts for fadeTimer counting through 1000 ms.
	 */
	public int	FADE_TIME = 1000; 	//in ms (1 sec)
	public float	currSceneScale = 1.0f;
	public byte		sceneScaleState = 0; //not animating
	public int sceneScaleTimer = 0; //timer for scale
	/**
	 * The scene scale animation runs for 150 ms and is tracked by sceneScaleTimer. sceneScaleState
	 * is 0 when it is not animating.
	 */
	public int  SCENE_SCALE_TIME = 150; //150ms scale time
	public float	seaWaterScale = 1.0f;
	public	float	seaWaterRotate = 0.0f;
	
	//collect star effect
	int collectStarTimer = 0;
	short orbitCenterX = 0;
	short orbitCenterY = 0;
	short orbitRadius = 0;
	short orbitRefAngle = 0;
	short absorbX = 0;
	short absorbY = 0;
	/**
	 * 1000 ms. A short can hold values up to 32767, so timers kept in shorts must stay under about
	 * 32 seconds.
	 */
	short STAR_COLLECT_TIME = 1000; //1 second time
	
	/**
	 * Values for specialStarState entries. They run from 0 to 4, and 0 means the star is inactive.
	 */
	public final byte	SSTAR_NONE = 0;
	public final byte	SSTAR_COLLECTED = 1;
	public final byte SSTAR_ORBIT = 2;
	public final byte SSTAR_ABSORBED = 3;
	public final byte	SSTAR_MOON_ORBIT = 4;
	
	byte nBurstStarCollectNo = 0;
	int nBurstStarCollectTimer = 0;
	short nShowBurstMessageTimer = 0;
	String szBurstCollectMsg = "";
	
	public short totalStarsNo = 0;
	public short collectedStarsNo = 0;
	public short orbitStarsNo = 0;
	public short absorbedStarsNo = 0;
	
	public byte nFinishCurrentFrame = 0;
	public short nFinishRotTimer = 0;
	
	public int targetIdx = 0;
	
	public int spawnNewItemTimer = 0;	//timer for new items
	
	//-- overlay items
	public int overlayItemsTimerFull[] = null;
	public int overlayItemsTimer[] = null;
	public boolean overlayItemsActive[] = null;
	public int updateOIFrameTimer[] = null;
	/**
	 * Orders in which frames play for overlay items. Their values index frames within the overlay
	 * atlas.
	 */
	public int overlayButterflyAnimSeq[] = new int[] { 0, 1, 2 };
	public int overlayLeavesAnimSeq[] = new int[] { 0, 1, 2, 3 };
	public int overlayBugAnimSeq[] = new int[] { 0 ,1 };
	public int overlayItemCurrFrame[] = null;
	public int nOISpeedX[] = null;
	public int nOISpeedY[] = null;
	public int	nOIPosX[] = null;
	public int	nOIPosY[] = null;
	int ovrOldx[] = null;
	
	int ovrItemWidthP2 = 0;
	int ovrItemHeightP2 = 0;
	GLAtlas overlayCurrAtlas = null;
	int overlayAtlasIdx = 0;
	int[] overlayItemsQuadIdx = null;
	
	public byte gardenLeavesNumber = 5;
	byte overlayItemsNo = 0;
	
	int[] levelWorldIdx;
	String[] levelName;
	glesFontText[] levelGLName;
	String[] levelFile;
	int[] levelMapId;
	int[] levelSchemeIdx;
	String[] worldLevelsPath, worldTileTex, worldBackgroundTex, worldTitle, worldSoundFile;
	/**
	 * Best times are kept separately for normal and quick modes. levelDefaultBestTimes holds the
	 * values used when the times are restored.
	 */
	int[] levelBestTimes; // normal game mode
	int[] levelBestTimes_Quick; //quick play mode
	int[] levelDefaultBestTimes; //default times - for restore
	boolean[] levelHasKey;
	boolean[] worldItemsStatic;
	boolean[] worldItemsOverTheBall;
	short[] orbitPX, orbitPY;		//level orbit points
	
	// ---BEGIN specialStars code - secondary stars
	short[] specialStarP1X;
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
	MediaPlayer	mediaMenuTapSound = null;
	MediaPlayer	mediaStarSound = null;
	
	//--- Game variables
	public 	short 	prevCollectedStarsNo = 0;
	public byte prevLevel = 0;
	/**
	 * The literal 1 equals STATE_MENU. It is written as a number because STATE_MENU is an instance
	 * field declared further down.
	 */
	public byte prevGameState = 1;	// STATE_MENU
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
	
	public byte menuState = STATE_MENU;
	/**
	 * The main menu sub-state deliberately shares the value of STATE_MENU, which is 1. The other
	 * MENUSTATE values 2 to 5 are their own set and are not game states.
	 */
	public byte MENUSTATE_MAIN = STATE_MENU;
	public byte MENUSTATE_OPTIONS = 2;
	public byte MENUSTATE_CREDITS = 3;
	public byte MENUSTATE_SCORES = 4;
	public byte MENUSTATE_NEW_GAME = 5;
	
	public short ignoreTouchTimer = 0;
	public short delayLoadTimer = 0;
	
	public final byte CONTROL_SWIPE = 0;
	public final byte CONTROL_TILT  = 1;
	public byte currControlMode = CONTROL_SWIPE;
	
	/**
	 * Indexed by currControlMode, so the order must stay CONTROL_SWIPE = 0 and CONTROL_TILT = 1.
	 * The GL text array has the same length of 2.
	 */
	public String[] controlModeName = { "SWIPE", "TILT" };
	public glesFontText[] controlModeGLText = new glesFontText[2];
	
	public final byte LAYOUT_PORTRAIT  = 0;
	public final byte LAYOUT_LANDSCAPE = 1;
	public final byte LAYOUT_AUTO = 2;
	
	public byte currLayout = LAYOUT_PORTRAIT;
	
	/**
	 * Indexed by currLayout, whose values run from 0 to 2 (LAYOUT_PORTRAIT, LAYOUT_LANDSCAPE,
	 * LAYOUT_AUTO). Its length must match layoutNameGLText.
	 */
	public String[] layoutName = { "PORTRAIT", "LANDSCAPE", "AUTO" };
	public glesFontText[] layoutNameGLText = new glesFontText[3];
	
	public byte soundOn = 1;
	/**
	 * Indexed by soundOn, so soundOn must be 0 (OFF) or 1 (ON).
	 */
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
	
	int showInGameMsgTimer = 0;
	int ignoreInGameMsgTimer = 0;
	
	String szGravityMsg = "Hold UP key to lift.";
	String szLeftRightMsg = "Press LEFT or RIGHT keys for a short sideways burst. This has a cooldown.";
	String szStarsMsg = "You must collect all the stars to advance to the next level.";
	String szPortalMsg = "Collect all the stars to progress through the portal!";
	String szNewScoreMsg = "";
	
	String szInGameMsg = "";
	
	String szChaosKeysFound = "Using the secret keys, you have unlocked a gate to hell. Find the portal and close it before chaos spreads to all of Joyland!";
	String szChaosKeysNotFound = "You have not found all the secret keys! Search for them on the last level of each world.";
	String szHappyEnd = "Victory! \n \n You have completed Joyland Bounce!";
	
	public short nClosePortalDelayTimer = 0;
	public short PORTAL_CLOSING_TIME = 500;
	public short nPortalClosingTimer = 0;
	public short absorbeStarTimer = 0;
	public short newOrbitStarTimer = 0;
	/**
	 * 5 * 60 = 300. It is stored in a short like the other short timers.
	 */
	public short SPAWN_ORBIT_STAR_TIMER = 5 * 60;
	
	public GItemInst moonItem = null;
	
	public boolean bMoonSaved = false;
	public boolean bRescuingMoon = false;
	
	public int msStartCamX = 0;	// moon rescue camera start position
	public int msStartCamY = 0;
	
	/**
	 * The camera moves to the moon over 2000 ms, and a new star spawns every 1000 ms while the
	 * rescue runs.
	 */
	public final int MS_TRANSLATE_CAM_TIME = 2000;
	public int msTranslateCameraTimer = 0;
	public final int MS_SPAWN_STAR_TIME = 1000;
	public int msSpawnNewStarTimer = 0;
	
	public 	byte msSpawnedStarsNo = 0;	//counter
	public int msStartMoonLiftX = 0;
	public int msStartMoonLiftY = 0;

	/**
	 * The moon lift lasts 7000 ms. It is an int, unlike the short timers, and would not fit in one
	 * anyway if it grew past 32767.
	 */
	public final int MS_MOON_LIFT_TIME = 7000;
	public int msLiftMoonTimer = 0;
	public int msLiftMoonTimerDelay = 0;
	public int msTranslateCameraBackTimer = 0;
	
	/**
	 * Level number at which the moon rescue sequence runs. It is compared against the level being
	 * played.
	 */
	public byte RESCUE_MOON_LEVEL_ID = 36;
	public short nJumpToNextLevelTimer = 0;
	
	//--gameflow stuff
	public final byte MAX_WORLDS_NO = 10;
	/**
	 * One secret-key flag per world, with at most 10 worlds.
	 */
	public boolean[] secretKeyWorldsState = new boolean[MAX_WORLDS_NO];
	//--
	
	
	GBounceRenderer render = null;
	GBounceBall	theBall = new GBounceBall();
			
	//------------------------------------------------------------------------
	//Initialize all non-persistent variables - on game start
	//------------------------------------------------------------------------
	public GBounceGame()
	{
		// Fixed room for 16 atlases. currentAtlasesNo tracks how many slots are filled and must
		// stay at or below 16.
		currentAtlases = new GLAtlas[16];
		
		InitSpecialStars();
		
		// The bound 10 matches MAX_WORLDS_NO. If the array size changes, this loop has to change
		// with it or it will miss slots or overrun the array.
		for(int ii = 0; ii < 10; ++ii)
			secretKeyWorldsState[ii] = false;
		
	}
	
	/**
	 * Resets only the counters for a single level. Cross-level progress such as highestLevel, best
	 * times and secretKeyWorldsState is kept.
	 */
	public void ClearLevelStates()
	{
		totalStarsNo 	= 0;
		collectedStarsNo = 0;
		playerTime = 0;
		bSecretKeyFoundCurrLevel = false;
		bSecretKeyInCurrlevel 	 = false;
	}
};
