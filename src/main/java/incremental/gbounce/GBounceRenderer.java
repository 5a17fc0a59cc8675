/*
 * Runs an Android OpenGL ES 1.x game as a GLSurfaceView renderer that shares one GBounceGame,
 * GBounceLevel and GBounceItemLib, which the constructor links to each other and to the renderer.
 * Each frame runs in a fixed order: a first splash, then a second splash that schedules one-time
 * data loading, then, once bGameLoaded is set, game logic, occlusion or visibility updates, and
 * drawing chosen by game state in a pixel-space 2D projection. Textures are bound through BindTex,
 * whose currTex cache must match the real GL binding. lastGL keeps the last frame's context so
 * FreeResourcesOnPause can delete textures from outside the draw callback. Touch and back-key
 * events only reach theGame once bGameLoaded is set.
 */
package incremental.gbounce;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GBounceRenderer implements GLSurfaceView.Renderer
{
	/**
	 * counter1 and counter2 count the atlases drawn behind and in front of the ball; DrawItems
	 * resets both on every call.
	 */
	public int counter1 = 0;
	public int counter2 = 0;
	public int tricounter = 0;
	/**
	 * Texture ids returned by loadTexture; 0 means not loaded, and FreeResourcesOnPause deletes
	 * loadingTex only when it is positive.
	 */
	public int loadingTex = 0;
	public int quadTex = 0;
	public int titleTex = 0;
	/**
	 * bInitGameData is set on a second-splash frame and consumed at the start of the next frame,
	 * which calls initData and then sets bGameInitialised; bGameLoaded enables game processing and
	 * drawing.
	 */
	public boolean bGameLoaded = false;
	public boolean bGameInitialised = false;
	public boolean bInitGameData = false;
	public GBounceLevel theLevel;
	public GBounceGame theGame;
	public GBounceItemLib theItemLib;
	public GLAtlas atlasTest;
	public boolean bLoadAndDrawSplash1 = false;
	public boolean bLoadAndDrawSplash2 = false;
	/**
	 * One-element arrays so glDeleteTextures can take them directly; 0 means the splash texture
	 * still has to be loaded.
	 */
	public int[] splash1Tex = new int[1];
	public int[] splash2Tex = new int[1];
	/**
	 * Splash durations, reduced each frame by theGame.dt and restored by ResetGameStatesOnPause.
	 */
	public int splash1Timer = 2000;
	public int splash2Timer = 3000;

	public Context mContext;
	public glesFont theFont;

	public glesFontText fpsText;
	public glesFontText chaosKeysFoundText;
	public glesFontText chaosKeysNotFoundText;
	public glesFontText happyEndText;
	public glesFontText infoText;
	public glesFontText titleText;

	public glesFontText starsLeftBehindMsg;
	public glesFontText levelEndMsg;
	public glesFontText gamePausedText;
	public glesFontText introMissionText;
	public glesFontText mapSelectedLevelText;

	public glesFontText tutMsgControlLift;
	public glesFontText tutMsgControlSwipe;
	public glesFontText tutMsgControlTilt;
	public glesFontText tutMsgControlOptions;
	public glesFontText tutMsgStars;

	public glesFontText gameMsgText;
	public glesFontText msgNewGame;
	public glesFontText starsCollectedText;

	public char chArr[] = new char[256];
	public String szUtility = "";
	/**
	 * Read by every loadTexture call to choose clamp-to-edge or repeat wrapping for the texture
	 * being loaded.
	 */
	public boolean bClampTexture = false;
	/**
	 * currTex caches the id last bound through BindTex; bindTexCounter counts the binds actually
	 * issued and is reset at the start of each drawn frame.
	 */
	public int currTex = 0;
	public int bindTexCounter = 0;
	/**
	 * Setting bMustUpdateOcclusion forces ComputeOcclusion on the next game frame even when the
	 * camera is still inside the occluded area; occlusionBorder is the margin added around the
	 * screen for occlusion and visibility.
	 */
	public boolean bMustUpdateOcclusion = false;
	public int occlusionBorder = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public float screenRatio = 1.f;
	public boolean bDrawLoading = false;
	/**
	 * Milliseconds spent in the last ComputeOcclusion call.
	 */
	public long lastOccTime = 0;
	/**
	 * Scratch array reused by every loadTexture call; the id is returned by value, so callers keep
	 * their own copy.
	 */
	public int[] currLoadTextures = new int[1];
	/**
	 * dragBegin is fixed at press time to measure the whole gesture, while lastX and lastY follow
	 * each event so PointerDrag can report movement since the previous event.
	 */
	float dragBeginX = 0;
	float dragBeginY = 0;
	float dragEndX = 0;
	float dragEndY = 0;
	float lastX = 0;
	float lastY = 0;
	/**
	 * Reused objects: point takes the release position, and delta takes the per-event drag
	 * movement passed to theGame.
	 */
	public GLPoint point = new GLPoint();
	public GLPoint delta = new GLPoint();
	/**
	 * Unit-square vertex and texture coordinate buffers filled once by InitDrawQuad and shared by
	 * every DrawQuad call.
	 */
	public FloatBuffer fQuadVertexBuffer;
	public FloatBuffer fQuadTexCoordBuffer;
	/**
	 * Stored at the start of each frame; it stays null until the first frame, and
	 * FreeResourcesOnPause does nothing while it is null.
	 */
	public GL10 lastGL=null;

	public int msgNo = 0;

	/**
	 * Builds the game objects before any GL surface exists and links them both ways, so the game
	 * can reach the renderer, level and context, and the level can reach the game.
	 */
	public GBounceRenderer(Context context)
	{
		mContext = context;
		theFont = null;
		theFont = new glesFont();
		theGame = new GBounceGame();
		theLevel = new GBounceLevel();
		theItemLib = new GBounceItemLib();
		theLevel.game = theGame;

		theGame.mContext = mContext;
		theGame.level = theLevel;
		theGame.render = this;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.i("gbounce", " === START ===========================");
		// Fixed state for 2D sprite drawing: alpha blending for transparent textures, no depth
		// test so draw order decides overlap, and 2D texturing on for every quad.
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClearColor(0,0,0,1);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		// The quad buffers must exist before the first DrawQuad call, which happens in the first
		// splash frame.
		InitDrawQuad();
		
		// A new surface starts again from the first splash: every load flag is cleared, so
		// resources are reloaded into the new context.
		ResetGameStatesOnPause(); 
		
		bLoadAndDrawSplash1 = true; 
		
	} 

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
		screenRatio = (float) w / h;
		
		gl.glViewport(0,0,w,h);

        // Both branches start the buttons at 145; only the step differs, 50 for heights below 480
        // and 60 otherwise.
        if (screenHeight < 480) {
            theGame.theGUI.buttonsStartY=145;
            theGame.theGUI.buttonsStepY=50;
        } else {
            theGame.theGUI.buttonsStartY=145;
            theGame.theGUI.buttonsStepY=60;
        }

		// Centres the camera on the ball: a ball at (1000, 600) on an 800x480 screen gives a
		// camera at (600, 360).
		theGame.cameraPosX = (int)(theGame.theBall.posX - screenWidth/2); 
		theGame.cameraPosY = (int)(theGame.theBall.posY - screenHeight/2); 
		
		theGame.InitBackgroundQuadData(this);
	
		// The stars message wraps to two thirds of the screen width around the centre, so it is
		// laid out again for the new size once it exists; before initData it is still null.
		if (starsLeftBehindMsg!=null) {
			starsLeftBehindMsg.UpdateWrapText(screenWidth/2.0f, screenHeight/2.0f, "Stars left \n behind !", 24, screenWidth*2/3, 24);
		}
	}

	/**
	 * Perspective projection whose horizontal extent ±screenRatio keeps the aspect ratio, with
	 * near plane 1 and far plane 100; the modelview is reset as well.
	 */
	public void reset3dCamera(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-screenRatio, screenRatio, -1, 1, 1, 100);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	/**
	 * Maps pixel coordinates to clip space with the origin at the top left and y pointing down:
	 * x_clip = 2x/w − 1 and y_clip = 1 − 2y/h. With w = 800, x = 400 maps to 0; y = 0 maps to the
	 * top edge.
	 */
	public void reset2dView(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glTranslatef(-1,1,0);
		gl.glScalef(2.f/screenWidth, -2.f/screenHeight, 1); 
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	/**
	 * Skips glBindTexture when the id is already current. This only holds if other binds also go
	 * through here, or if currTex is reset after them, as loadTexture does.
	 */
	public void BindTex(GL10 gl, int tex) {
		if (currTex!=tex) {
			bindTexCounter++;
			gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
			currTex = tex;
		}
	}


	/**
	 * Creates a GL texture from a drawable resource and returns its id. It sets linear filtering,
	 * wrapping chosen by bClampTexture, and MODULATE mode, so glColor4f tints the texture, as the
	 * black bars and the fade overlay rely on. Any extension is cut off and the name is
	 * lowercased: "Font.png" becomes the resource "font".
	 */
	public int loadTexture(GL10 gl, String szTexName) {
		gl.glGenTextures(1, currLoadTextures, 0);
		// A new id may equal a deleted texture's id that currTex still holds, so the bind is
		// forced; binding through BindTex keeps currTex in step with the GL binding.
		currTex = 0;
		BindTex(gl, currLoadTextures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		if (bClampTexture) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		} else {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		}
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		String szfile = "";
		Bitmap bitmap;
		if (szTexName.indexOf('.')>-1)
			szfile = szTexName.substring(0, szTexName.indexOf('.'));
		else
			szfile = szTexName;
		Log.i("gbounce", "load texture: "+szfile);

		// The resource id is looked up by name in the drawable type of the game's package.
		bitmap = UnscaledBitmapLoader.loadFromResource(mContext.getResources(), mContext.getResources().getIdentifier(szfile.toLowerCase(), "drawable", "incremental.gbounce"), null);

		// Converted to ARGB_4444, 16 bits per pixel, before upload; both bitmaps are recycled once
		// GLUtils has uploaded the pixels to GL.
		Bitmap newBMP = bitmap.copy(Bitmap.Config.ARGB_4444, false);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, newBMP, 0);
		newBMP.recycle();
		bitmap.recycle();
		// The id from glGenTextures decides the log message only; the id is returned either way.
		if (currLoadTextures[0]>0) {
			Log.i("gbounce", "texture loaded (ID="+currLoadTextures[0]+")");
		}  else {
			Log.i("gbounce", "ERROR texture loading");
		}
		
		return currLoadTextures[0];
	}

	/**
	 * One-time loading, run on the GL thread from onDrawFrame because it creates textures. It
	 * reads the world, level, time, atlas and item lists, restores the saved session, starts at
	 * level 0 in the main menu via CheckStateChanges with the loading screen flag set, loads
	 * sounds, then the basic textures, fonts and GUI.
	 */
	public void initData(GL10 gl) {
		theGame.ReadWorldList(mContext, "worlds");
		theGame.ReadLevelsList(mContext, "levels");
		theGame.ReadLevelsDefaultTimes(mContext, "default_times");
		theItemLib.LoadAtlasList(mContext, "atlas_list");
		theItemLib.LoadItemsLib(mContext, "item_library");
		theGame.parentActivity.LoadGameSession();
		
		theItemLib.mContext = mContext;
		theItemLib.render = this;

		theGame.currentLevel = 0;
		// Seeds the scores level count from highestLevel, which the session load just before may
		// have changed.
		theGame.scoresLevelsCount = theGame.highestLevel;
		theGame.bSetMainMenu = true;
		
		bDrawLoading = true;
		theGame.CheckStateChanges(gl, theLevel, this);

		theGame.InitGeneralSounds();
		
		// Extensions are read through GL11 and matched by substring for either vertex buffer
		// object extension name.
		GL11 glext = (GL11)gl;
		String szExt = glext.glGetString(GL10.GL_EXTENSIONS); 
		if (szExt.indexOf("GL_OES_vertex_buffer_object")>=0 || szExt.indexOf("GL_ANDROID_vertex_buffer_object")>=0) {
			theGame.bUseVBO = true;
		} else {
			theGame.bUseVBO = false;
		}
		
		theGame.bUseVBO = false;
				
		InitBasicTexturesAndFonts(gl);
		// Same ignoreTouchTimer value that BackKeyPressed uses when it returns to the main menu.
		theGame.ignoreTouchTimer = 500;
	}

	/**
	 * The font texture and width info must be loaded before any CreateNewText call, so they come
	 * first. Every text object is then created with a capacity and given its initial content; the
	 * GUI and menu texts come last because they use this renderer.
	 */
	public void InitBasicTexturesAndFonts(GL10 gl) {
		// textures
		loadingTex = loadTexture(gl, "loading_logo");
		quadTex = loadTexture(gl, "quad");
		titleTex = loadTexture(gl, "title");
		theFont.SetTexture(loadTexture(gl, "font"));
		theFont.GetWidthInfo(mContext, "font");
		
		titleText = null;
		titleText = theFont.CreateNewText(32);
		titleText.Update(0,0,"Joyland Bounce",0);	
		
		fpsText = null;
		fpsText = theFont.CreateNewText(32);
		fpsText.Update(0,30,"FPS: ",0);	

		infoText = null;
		infoText = theFont.CreateNewText(32);
		infoText.Update(0,60,"..",0);	

		starsLeftBehindMsg = null;
		starsLeftBehindMsg = theFont.CreateNewText(32);
		// Wrapped to two thirds of the screen width, so onSurfaceChanged lays it out again when
		// the size changes.
		starsLeftBehindMsg.UpdateWrapText(screenWidth/2.0f, screenHeight/2.0f, "Stars left \n behind !", 24, screenWidth*2/3, 24);	
		
		levelEndMsg = null;
		levelEndMsg = theFont.CreateNewText(64);
		levelEndMsg.Update(0,0,"level completed",24);	

		starsCollectedText = null;
		starsCollectedText = theFont.CreateNewText(16);
		starsCollectedText.Update(0,0,"0/0",0);	

		mapSelectedLevelText = null;
		mapSelectedLevelText = theFont.CreateNewText(64);
		mapSelectedLevelText.Update(160,110,"SELECT LEVEL",24);	
		
		
		// The font cell size is saved, set to 26 for the tutorial and confirmation texts and to 23
		// for the stars text, then restored so later texts use the original size.
		float fx = theFont.chdx;
		float fy = theFont.chdy;
		theFont.chdx = 26;
		theFont.chdy = 26;

		tutMsgControlLift = null;
		tutMsgControlLift = theFont.CreateNewText(64);
		tutMsgControlLift.UpdateWrapText(0,0,"TAP AND HOLD \n TO LIFT",24, 300, 24);	

		tutMsgControlSwipe = null;
		tutMsgControlSwipe = theFont.CreateNewText(64);
		tutMsgControlSwipe.UpdateWrapText(0,-5,"SWIPE TO MOVE \n THE BALL AROUND",24, 300, 24);	

		tutMsgControlTilt = null;
		tutMsgControlTilt = theFont.CreateNewText(64);
		tutMsgControlTilt.UpdateWrapText(0,-5,"TILT THE DEVICE \n TO MOVE THE BALL",24, 300, 24);	

		tutMsgControlOptions = null;
		tutMsgControlOptions = theFont.CreateNewText(64);
		tutMsgControlOptions.UpdateWrapText(0,0,"GO TO OPTIONS \n FOR OTHER CONTROL MODES",24, 300, 24);	

		msgNewGame = null;
		msgNewGame = theFont.CreateNewText(64);
		msgNewGame.UpdateWrapText(0,0,"THIS WILL RESET YOUR PROGRESS. \n\n ARE YOU SURE?",24, 300, 24);	
		
		theFont.chdx = 23;
		theFont.chdy = 23;

		tutMsgStars = null;
		tutMsgStars = theFont.CreateNewText(64); 
		tutMsgStars.UpdateWrapText(0,-5,"COLLECT ALL \n THE STARS TO REACH \n THE NEXT LEVEL",24, 310, 24);	

		theFont.chdx = fx;
		theFont.chdy = fy;
		
		gameMsgText = null;
		// Created with room for 128 characters but no content; it is filled elsewhere.
		gameMsgText = theFont.CreateNewText(128);
		theGame.theGUI.InitGUI(this);
		theGame.InitMenuGLText();		
	}

	/**
	 * Returns to the state before the first splash with fresh timers. Splash ids are only zeroed,
	 * so the next splash frames load new textures.
	 */
	public void ResetGameStatesOnPause() {
		bGameLoaded = false; 
		bGameInitialised = false;
		bInitGameData = false;
		bLoadAndDrawSplash1 = false;
		bLoadAndDrawSplash2 = false;
		splash1Timer = 2000; 
		splash2Timer = 3000; 
		splash1Tex[0] = 0;
		splash2Tex[0] = 0;
		theGame.nJumpToNextLevelTimer = 0;
	}
	
	/**
	 * Deletes textures, atlas data, VBOs and sounds through the last frame's context. Each id is
	 * zeroed after deletion, and the >0 checks stop a second call from deleting again. Atlas item
	 * instance arrays are reset before each atlas is cleared.
	 */
	public void FreeResourcesOnPause() {
		if (lastGL != null) {
			if (theGame.currentTileTex[0]>0) lastGL.glDeleteTextures(1, theGame.currentTileTex, 0);
			if (theGame.currentBKTex[0]>0) lastGL.glDeleteTextures(1, theGame.currentBKTex, 0);
			theGame.currentTileTex[0] = 0;
			theGame.currentBKTex[0] = 0;
			splash1Tex[0] = 0;
			splash2Tex[0] = 0;
			for (int i=0; i<theItemLib.atlasCount; i++)
			{
				if (theItemLib.atlasses[i]!=null) {
					if (theItemLib.atlasses[i].pAtlas != null) theItemLib.atlasses[i].pAtlas.ResetItemInstArrays();
					theItemLib.atlasses[i].Clear(lastGL);
				}
			}
			int[] tex = new int[1];
			if (theGame.atlasMenu!=null) theGame.atlasMenu.Clear(lastGL);
			if (loadingTex>0) { tex[0] = loadingTex; lastGL.glDeleteTextures(1, tex, 0); } loadingTex = 0;
			if (theFont.fontTex>0) { tex[0] = theFont.fontTex; lastGL.glDeleteTextures(1, tex, 0); } theFont.fontTex = 0;
			theLevel.FreeVBOBuffers(lastGL);				
			theGame.StopGameSound();
			theGame.FreeGeneralSounds();
			tex = null; 
			System.gc();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Kept for FreeResourcesOnPause, which runs outside this callback.
		lastGL = gl;
		theGame.UpdateTimer();
		// The timer still advances, but nothing is drawn while bDontDraw is set.
		if (theGame.bDontDraw) return;
			
		bindTexCounter = 0;
		// Runs before the splash code, so data set up on a second-splash frame loads at the start
		// of the next frame, after that splash has been shown at least once.
		if (bInitGameData) { bInitGameData = false; initData(gl); bGameInitialised = true; } 
		// screenWidth > 0 waits until onSurfaceChanged has supplied a size.
		if (bLoadAndDrawSplash1 && screenWidth>0) {
			if (splash1Tex[0] == 0) {
				splash1Tex[0] = loadTexture(gl, "splash_tomcat");
			}

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			reset2dView(gl);
			// A centred 256x256 logo: on 800x480 it is drawn at (272, 112).
			DrawQuad(gl, splash1Tex[0], screenWidth/2-256/2, screenHeight/2-256/2, 256, 256);
			
			// With dt around 16 this lasts about 125 frames, then hands over to the second splash.
			if (splash1Timer > 0) {
				splash1Timer -= theGame.dt;
				if (splash1Timer <= 0) {
					splash1Timer = 0; 
					bLoadAndDrawSplash1 = false;
					bLoadAndDrawSplash2 = true;
				}
			}
		}
		
		// The second splash stays until its timer has run out and the game is initialised and in
		// the menu state, so slow loading lengthens it.
		if (bLoadAndDrawSplash2 && screenWidth>0) {
			if (splash2Tex[0] == 0) {
				splash2Tex[0] = loadTexture(gl, "splash_gbounce");
			}

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			reset2dView(gl);
			gl.glPushMatrix();
			  // Centres the 512x512 image; on 800x480 the offset is (144, −16), which crops it
			  // slightly at the top and bottom.
			  gl.glTranslatef(screenWidth/2-512/2, screenHeight/2-512/2, 0);
			  DrawQuad(gl, splash2Tex[0], 0, 0, 512, 512);
			gl.glPopMatrix();
			
			if (splash2Timer > 0) {
				splash2Timer -= theGame.dt;
				if (splash2Timer <= 0) {
					splash2Timer = 0; 
				}
			}
			if (splash2Timer <= 0) {
				if (bGameInitialised && theGame.gameState==theGame.STATE_MENU) {
					splash2Timer = 0; 
					bLoadAndDrawSplash2 = false;
					bGameLoaded = true;
					// free splash textures
					gl.glDeleteTextures(1, splash1Tex, 0);
					gl.glDeleteTextures(1, splash2Tex, 0);
					splash1Tex[0] = 0;
					splash2Tex[0] = 0;
					System.gc();
				}
			}
			// Requested on every second-splash frame until initData has set bGameInitialised, so
			// the data loads only once.
			if (!bGameInitialised) bInitGameData = true; 
		}
		
		if (bGameLoaded) {
			// Game logic runs before any drawing, so the frame shows the updated state.
			theGame.ProcessGame(gl, theLevel, this);
			
			if (theGame.gameState == theGame.STATE_GAME || theGame.gameState == theGame.STATE_MAP) {
				// Item animation is skipped for worlds marked static, except on the map.
				if (theGame.gameState == theGame.STATE_MAP
						|| !(theGame.worldItemsStatic[theGame.levelWorldIdx[theGame.currentLevel]]))
				{
						theItemLib.UpdateAnimatedItems(theGame.dt, theGame);
				}
				// camera still inside the occluded area: only refresh visible items, otherwise recompute occlusion
				if (theGame.gameState != theGame.STATE_MAP && !bMustUpdateOcclusion && theGame.cameraPosX>=theLevel.occStartX && theGame.cameraPosY>=theLevel.occStartY &&
				    theGame.cameraPosX+screenWidth<=theLevel.occStartX+theLevel.occWidth && theGame.cameraPosY+screenHeight<=theLevel.occStartY+theLevel.occHeight) {
					if (!theGame.worldItemsStatic[theGame.levelWorldIdx[theGame.currentLevel]]) {
						// Static worlds need no refresh while the camera stays in the occluded
						// area. Example: width 800 gives a border of 80, so the refresh area is
						// 960 pixels wide.
						occlusionBorder = screenWidth/10;  
						theLevel.UpdateVisibleItems(theGame.cameraPosX-occlusionBorder, theGame.cameraPosY-occlusionBorder, screenWidth+occlusionBorder*2, screenHeight+occlusionBorder*2);
					}
				} else { 
					// Recomputes occlusion for the screen plus a border of one tenth of the width
					// on each side, and times it into lastOccTime.
					occlusionBorder = screenWidth/10;  
					long time1 = System.currentTimeMillis();
					theLevel.ComputeOcclusion(gl, theGame.cameraPosX-occlusionBorder, theGame.cameraPosY-occlusionBorder, screenWidth+occlusionBorder*2, screenHeight+occlusionBorder*2, theGame);
					lastOccTime = System.currentTimeMillis()-time1;
				}
			}
			// On resume, a game that was paused is reloaded at prevLevel, arcade mode is restored
			// from lastGameArcade, and play resumes paused with the pause menu set up.
			if (theGame.bResumeGame && bGameInitialised) {
				theGame.bResumeGame = false;
				if (theGame.prevGameState==theGame.STATE_GAME && theGame.bPaused) {
					theGame.currentLevel = theGame.prevLevel;
					theGame.bLoadCurrentLevel = true;
					if (theGame.lastGameArcade>0) theGame.bQuickGame = true;
					else theGame.bQuickGame = false;
					bDrawLoading = true;
					theGame.CheckStateChanges(gl, theLevel, this);
					theGame.PauseGame();
					theGame.theGUI.currentSet = theGame.theGUI.INGAME_PAUSE_SET;
					theGame.theGUI.ResetButtons();
					theGame.theGUI.UpdateInGameGUI(this);
				}
			}
			
			// The last projection set is the 2D pixel view, which every draw call below uses.
			reset3dCamera(gl);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			reset2dView(gl);

			// Once the load delay has run out, the loading screen replaces all state drawing for
			// this frame.
			if (bDrawLoading && theGame.delayLoadTimer<=0) {
				DrawLoadingScreen(gl);
			} else {
				if (theGame.gameState == theGame.STATE_MENU)
				{
					theGame.DrawMenu(gl);
				}
				if (theGame.gameState == theGame.STATE_ABDUCTION)
				{
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					theGame.DrawIntro(gl);
					DrawUpAndDownBlackQuadsInPortraitMode(gl);
				}
				else if (theGame.gameState == theGame.STATE_STARS_RUNNING)
				{
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					theGame.DrawIntro(gl);
					DrawUpAndDownBlackQuadsInPortraitMode(gl);
				}
				else if (theGame.gameState == theGame.STATE_MISSION)
				{
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					theGame.DrawIntro(gl);
					DrawUpAndDownBlackQuadsInPortraitMode(gl);
				}
				if (theGame.gameState == theGame.STATE_ENDING)
				{
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					theGame.DrawOutro(gl);
					DrawUpAndDownBlackQuadsInPortraitMode(gl);
				}
				if (theGame.gameState == theGame.STATE_CHAOS_INTRO)
				{
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					theGame.DrawChaosIntro(gl);
					DrawUpAndDownBlackQuadsInPortraitMode(gl);
				}
				if (theGame.gameState == theGame.STATE_HAPPY_END)
				{
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					theGame.DrawHappyEnd(gl);
					DrawUpAndDownBlackQuadsInPortraitMode(gl);
				}
				if (theGame.gameState == theGame.STATE_GAME || theGame.gameState == theGame.STATE_MAP) {
					if (theGame.gameState!=theGame.STATE_MAP) {
						theGame.DrawTiledGeometry(gl, this);
						theLevel.DrawBKTriangles(gl, theGame, this);
					}
					DrawItems(gl, theLevel, theGame, this);
					if (theGame.gameState == theGame.STATE_GAME) {
						theGame.UpdateAndDrawOverlayItems(gl, (byte)theGame.levelWorldIdx[theGame.currentLevel], !theGame.bPaused);
						
						// Letterboxing to a 480-pixel band: on an 800-high screen in portrait or
						// auto layout, bars of 160 are drawn at the top and bottom. The landscape
						// branch does the same horizontally when the width exceeds 480.
						if (theGame.currLayout==theGame.LAYOUT_PORTRAIT || theGame.currLayout==theGame.LAYOUT_AUTO) {
							if (screenHeight>480) {
								gl.glPushMatrix();
									gl.glColor4f(0,0,0,1);
									DrawQuad(gl, quadTex, 0, 0, screenWidth, (screenHeight-480)/2);
								    DrawQuad(gl, quadTex, 0, screenHeight-(screenHeight-480)/2, screenWidth, (screenHeight-480)/2);
									gl.glColor4f(1,1,1,1);
								gl.glPopMatrix();
							}
						}
						if (theGame.currLayout==theGame.LAYOUT_LANDSCAPE || theGame.currLayout==theGame.LAYOUT_AUTO) {
							if (screenWidth>480) {
								gl.glPushMatrix();
									gl.glColor4f(0,0,0,1);
									DrawQuad(gl, quadTex, 0, 0, (screenWidth-480)/2, screenHeight);
									DrawQuad(gl, quadTex, screenWidth-(screenWidth-480)/2, 0, (screenWidth-480)/2, screenHeight);
									gl.glColor4f(1,1,1,1);
								gl.glPopMatrix();
							}
						}
						
						DrawHUD(gl);
						DrawGameMessages(gl);
						if (theGame.bPaused) {
							theGame.DrawInGameMenu(gl);
						}
					}
					if (theGame.gameState == theGame.STATE_MAP) {
						theGame.DrawMenuBubble(gl, theGame.theGUI.ctrls[25], false, theGame.menuBubBigUpIdx, (byte)0, (byte)5);
						theGame.DrawMenuBubble(gl, theGame.theGUI.ctrls[26], false, theGame.menuBubBigUpIdx, (byte)0, (byte)5);
						theGame.DrawMenuBubbleText(gl, theGame.theGUI.ctrls[25], false, theGame.menuBubBigUpIdx, 0, 0, 0, 0, false);
						theGame.DrawMenuBubbleText(gl, theGame.theGUI.ctrls[26], false, theGame.menuBubBigUpIdx, 0, 0, 0, 0, false);
						
						theGame.atlasMap2.BindTex(gl, this);
						gl.glPushMatrix();
							gl.glTranslatef(screenWidth-theGame.atlasMap2.GetWidth(theGame.mapMenuButtonIdx)/2.0f, theGame.atlasMap2.GetHeight(theGame.mapMenuButtonIdx)/2.0f, 0);
							theGame.atlasMap2.DrawQuad(gl, theGame.mapMenuButtonIdx, false, (byte)1, (byte)0, (byte)0, false);
						gl.glPopMatrix();
						
						// Without a selected level, the text blinks, shown when gameTimer % 800 is
						// above 400; with a selection it is always shown.
						if ((theGame.mapSelectedLevel<0 && ((theGame.gameTimer%800)>400)) || theGame.mapSelectedLevel>=0) {
							mapSelectedLevelText.Draw(gl, this);
						}
						
						if (theGame.mapSelectedLevel>=0) {
							theGame.atlasExtra.BindTex(gl, this);
							// The ball is moved to the selected level's map position so DrawBall
							// draws it there in world coordinates.
							theGame.theBall.posX = theGame.mapSelectedLevelPx;
							theGame.theBall.posY = theGame.mapSelectedLevelPy;
							gl.glPushMatrix();
							gl.glTranslatef(-theGame.cameraPosX, -theGame.cameraPosY, 0);
								
								DrawBall(gl);
							
							gl.glPopMatrix();
						}
						// Fills everything below y = 480 with black and centres the 512x64 title
						// in that strip: height 800 gives a strip of 320 and a title top of 480 +
						// 160 − 32 = 608.
						if (screenHeight>480) {
							gl.glPushMatrix();
								gl.glColor4f(0,0,0,1);
								DrawQuad(gl, quadTex, 0, 480, screenWidth, (screenHeight-480));
								gl.glColor4f(1,1,1,1);
								DrawQuad(gl, titleTex, screenWidth/2-512/2, 480+(screenHeight-480)/2 - 64/2, 512, 64);
							gl.glPopMatrix();
						}
					}
					DrawGameTexts(gl);
				}
				if (bDrawLoading) {
					DrawLoadingScreen(gl);
				}
				if (bDrawLoading && theGame.delayLoadTimer>0) {
					DrawLoadingScreen(gl);
				} else {
					// Fade overlay whose alpha is fadeTimer / FADE_TIME, fully black when the
					// timer equals FADE_TIME and clear at 0; the colour is reset so later quads
					// are untinted.
					if (theGame.fadeTimer>0) {
						gl.glColor4f(0,0,0,(float)theGame.fadeTimer/theGame.FADE_TIME);
						DrawQuad(gl, quadTex, 0, 0, screenWidth, screenHeight);
						gl.glColor4f(1,1,1,1);
					}
				}
			}
		}
	}

	/**
	 * Same top and bottom bars as the portrait letterbox in game drawing, used by the intro,
	 * ending and chaos screens.
	 */
	public void DrawUpAndDownBlackQuadsInPortraitMode(GL10 gl) {
		if (screenHeight>480) {
			gl.glPushMatrix();
				gl.glColor4f(0,0,0,1);
				DrawQuad(gl, quadTex, 0, 0, screenWidth, (screenHeight-480)/2);
			    DrawQuad(gl, quadTex, 0, screenHeight-(screenHeight-480)/2, screenWidth, (screenHeight-480)/2);
				gl.glColor4f(1,1,1,1);
			gl.glPopMatrix();
		}
	}
	
	/**
	 * Checks the flag itself, so callers may call it unconditionally; it clears the screen and
	 * draws a centred 128x128 loading logo.
	 */
	public void DrawLoadingScreen(GL10 gl) {
		if (bDrawLoading) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			DrawQuad(gl, loadingTex, screenWidth/2-128/2, screenHeight/2-128/2, 128, 128);
		}
	}
	
	/**
	 * Draws the pause button offset by half its size from the top-right corner, and, outside quick
	 * games, the star counter and its text. The two counter branches differ only in the fifth
	 * DrawQuad argument: 1 while collectStarTimer is positive, 0 otherwise.
	 */
	public void DrawHUD(GL10 gl) {
		theGame.atlasExtra.BindTex(gl, this);
		gl.glPushMatrix();
		gl.glTranslatef(screenWidth-theGame.atlasExtra.GetWidth(theGame.extraPauseIdx)/2.0f, theGame.atlasExtra.GetHeight(theGame.extraPauseIdx)/2.0f, 0);
		theGame.atlasExtra.DrawQuad(gl, theGame.extraPauseIdx, false, (byte)1, (byte)0, (byte)0, false);
		gl.glPopMatrix();
		if (!theGame.bQuickGame) {
			gl.glPushMatrix();
			if (theGame.collectStarTimer>0) {
				gl.glTranslatef(theGame.atlasExtra.GetWidth(theGame.extraStarCounter1Idx)/4.0f, theGame.atlasExtra.GetHeight(theGame.extraStarCounter1Idx)/2.0f, 0);
				theGame.atlasExtra.DrawQuad(gl, theGame.extraStarCounter1Idx, true, (byte)2, (byte)1, (byte)0, false);
			} else {
				gl.glTranslatef(theGame.atlasExtra.GetWidth(theGame.extraStarCounter1Idx)/4.0f, theGame.atlasExtra.GetHeight(theGame.extraStarCounter1Idx)/2.0f, 0);
				theGame.atlasExtra.DrawQuad(gl, theGame.extraStarCounter1Idx, true, (byte)2, (byte)0, (byte)0, false);
			}
			gl.glPopMatrix();
			starsCollectedText.Draw(gl, this);
		}
	}

	/**
	 * Loads the identity first, discarding any current modelview, then draws the character "O" at
	 * the ball's world position offset by the camera.
	 */
	public void DrawContour(GL10 gl, GBounceLevel level) {
		gl.glLoadIdentity();
		gl.glPushMatrix();
		gl.glTranslatef(-theGame.cameraPosX,
				-theGame.cameraPosY, 0);
		theFont.Draw(gl, this, theGame.theBall.posX, theGame.theBall.posY, "O", 24); 
		gl.glPopMatrix();
	}

	/**
	 * Sets up the world transform: zoom by currSceneScale about the screen centre, then offset by
	 * the camera. Example: scale 2 on width 800 keeps x = 400 in place and moves x = 500 to 600.
	 * Items drawn behind the ball use count 1 in reverse atlas order; the portal and ball come
	 * next; items in front use count 2 in forward order.
	 */
	public void DrawItems(GL10 gl, GBounceLevel level, GBounceGame game, GBounceRenderer render) {
		gl.glPushMatrix();
		gl.glTranslatef(render.screenWidth/2, render.screenHeight/2, 0);
		gl.glScalef(game.currSceneScale, game.currSceneScale, 1); 
		gl.glTranslatef(-render.screenWidth/2, -render.screenHeight/2, 0);
		gl.glTranslatef(-theGame.cameraPosX, -theGame.cameraPosY, 0);
		counter1 = 0;
		counter2 = 0;
		
		for (int i=game.currentAtlasesNo-1; i>=0; i--) // first, draw those behind the ball
		{
			if (game.currentAtlases[i].itemInstCount1>0) {
				counter1++;
				game.currentAtlases[i].BindGLObjects(gl, false, render);
				game.currentAtlases[i].DrawArrays(gl, false);
				game.currentAtlases[i].UnbindArrays(gl);
			}
		}
 
		if (theGame.gameState == theGame.STATE_GAME) // draw target portal and ball
		{
			theGame.atlasExtra.BindTex(gl, this);

			// target portal only when it is on screen
			if (theLevel.targetX>(game.cameraPosX - theLevel.targetRadius) &&
					theLevel.targetX<(game.cameraPosX + render.screenWidth + theLevel.targetRadius) &&
					theLevel.targetY>(game.cameraPosY - theLevel.targetRadius) &&
					theLevel.targetY<(game.cameraPosY + render.screenHeight + theLevel.targetRadius))
				{
				DrawTarget(gl);
				if (!theGame.bQuickGame) {
					if (theGame.collectedStarsNo<theGame.totalStarsNo) {
						gl.glPushMatrix();
							gl.glTranslatef(theLevel.targetX, theLevel.targetY, 0);
							float fScale;
							// Pulses the marker between 0.5 and 1.5 over 500 ms. playerTime 1100
							// gives a remainder of 100 and scale 0.9; 1400 gives 400, so 0.5 +
							// (500 − 400) / 250 = 0.9.
							fScale = theGame.playerTime % 500;
							if (fScale<=250) {
								fScale = 0.5f + fScale / 250.f;
								gl.glScalef(fScale, fScale, 1);
							} else {
								fScale = 500;
								fScale = 0.5f + (fScale - theGame.playerTime % 500) / 250.f;
								gl.glScalef(fScale, fScale, 1);
							}
							theGame.atlasExtra.DrawQuad(gl, theGame.extraMidgetIdx, false, (byte)1, theGame.nFinishCurrentFrame, (byte)0, false);
						gl.glPopMatrix();
					}
				}
			}
			
			DrawBall(gl);
		}

		for (int i=0; i<game.currentAtlasesNo; i++)
		{
			if (game.currentAtlases[i].itemInstCount2>0) {
				counter2++;
				game.currentAtlases[i].BindGLObjects(gl, true, render);
				game.currentAtlases[i].DrawArrays(gl, true);
				game.currentAtlases[i].UnbindArrays(gl);
			}
		}

		// Special stars and the direction arrow are drawn last, above every item layer.
		if (theGame.gameState == theGame.STATE_GAME) {
		// draw special stars over the items in front of the ball
		theGame.atlasExtra.BindTex(gl, this);
		theGame.DrawSpecialStars(gl);
			if (!theGame.theBall.bHasReachedTarget) {
				theGame.theBall.DrawArrow(gl, this, theLevel);
			}
		} 
		gl.glPopMatrix();
	}

	/**
	 * Advances the portal animation every 75 ms of unpaused time, counting frames down from 5 to 0
	 * and wrapping. DrawItems reuses nFinishCurrentFrame for the marker drawn over the portal.
	 */
	public void DrawTarget(GL10 gl) {
		if (!theGame.bPaused) theGame.nFinishRotTimer -= theGame.dt; 
		if (theGame.nFinishRotTimer<=0) {
			theGame.nFinishRotTimer = 75;
			theGame.nFinishCurrentFrame--;
			if (theGame.nFinishCurrentFrame<0) theGame.nFinishCurrentFrame = 5;
		}
		// A negative closing timer hides the portal; a positive one shrinks it in proportion, so
		// half of PORTAL_CLOSING_TIME draws it at scale 0.5.
		if (theGame.nPortalClosingTimer>=0) {
			gl.glPushMatrix();
				gl.glTranslatef(theLevel.targetX, theLevel.targetY, 0);
				if (theGame.nPortalClosingTimer>0)
					gl.glScalef((float)theGame.nPortalClosingTimer/theGame.PORTAL_CLOSING_TIME, (float)theGame.nPortalClosingTimer/theGame.PORTAL_CLOSING_TIME, 1);
				theGame.atlasExtra.DrawQuad(gl, theGame.targetIdx, true, (byte)6, theGame.nFinishCurrentFrame, (byte)0, false);
			gl.glPopMatrix();
		} 
	}
	
	/**
	 * In game, BatchDraw is called without any translation here; other states translate to the
	 * ball position before Draw.
	 */
	public void DrawBall(GL10 gl) {
		if (theGame.gameState == theGame.STATE_GAME) {
			theGame.theBall.BatchDraw(gl, theGame);
		} else {
			gl.glPushMatrix();
			gl.glTranslatef(theGame.theBall.posX, theGame.theBall.posY, 0);
			theGame.theBall.Draw(gl, theGame);
			gl.glPopMatrix();
		}
	}

	/**
	 * Level-complete banner: above 2500 the scale is 1 − (timer − 2500) / 500, so 2750 gives 0.5
	 * and 3000 gives 0. Larger timers go negative and are clamped to 0; at 2500 or below the scale
	 * is 1.
	 */
	public void DrawGameMessages(GL10 gl) {
		if (theGame.nJumpToNextLevelTimer>0) { // draw end of level message
			theGame.atlasExtra2.BindTex(gl, this);
			gl.glPushMatrix();
				gl.glTranslatef(screenWidth/2.0f, screenHeight/2.0f, 0);
				float fScale = 1.f;
				if (theGame.nJumpToNextLevelTimer>2500)
					fScale = 1.f - (theGame.nJumpToNextLevelTimer - 2500) / 500.0f;
				if (fScale>1) fScale = 1;
				if (fScale<0) fScale = 0;
				gl.glScalef(fScale, fScale, 1);
				theGame.atlasExtra2.DrawQuad(gl, theGame.levelCompletedIdx, false, (byte)1, (byte)0, (byte)0, false);

				levelEndMsg.Draw(gl, this);
			gl.glPopMatrix();
		}
		
		// Tutorial bubbles appear only on level 0. The first control step picks the tilt or lift
		// text by bUseSensor, and the swipe step is shown only without the sensor.
		if (theGame.currentLevel == 0) { 
			if (theGame.tutorialState == theGame.TUT_STATE_CONTROL_1) {
				theGame.atlasExtra2.BindTex(gl, this);
				gl.glPushMatrix();
					gl.glTranslatef(screenWidth/2.0f, screenHeight/6.0f, 0);
					gl.glScalef(theGame.tutScaleMsg, theGame.tutScaleMsg, 1);
					theGame.atlasExtra2.DrawQuad(gl, theGame.msgBubbleBigIdx, false, (byte)1, (byte)0, (byte)0, false);
					if (theGame.theBall.bUseSensor) tutMsgControlTilt.Draw(gl, this);
					else tutMsgControlLift.Draw(gl, this);
				gl.glPopMatrix();
			} else if (theGame.tutorialState == theGame.TUT_STATE_CONTROL_2 && !theGame.theBall.bUseSensor) {
					theGame.atlasExtra2.BindTex(gl, this);
					gl.glPushMatrix();
						gl.glTranslatef(screenWidth/2.0f, screenHeight/6.0f, 0);
						gl.glScalef(theGame.tutScaleMsg, theGame.tutScaleMsg, 1);
						theGame.atlasExtra2.DrawQuad(gl, theGame.msgBubbleBigIdx, false, (byte)1, (byte)0, (byte)0, false);
						tutMsgControlSwipe.Draw(gl, this);
					gl.glPopMatrix();
			} else if (theGame.tutorialState == theGame.TUT_STATE_CONTROL_MODES) {
				theGame.atlasExtra2.BindTex(gl, this);
				gl.glPushMatrix();
					gl.glTranslatef(screenWidth/2.0f, screenHeight/6.0f, 0);
					gl.glScalef(theGame.tutScaleMsg, theGame.tutScaleMsg, 1);
					theGame.atlasExtra2.DrawQuad(gl, theGame.msgBubbleBigIdx, false, (byte)1, (byte)0, (byte)0, false);
					tutMsgControlOptions.Draw(gl, this);
				gl.glPopMatrix();
			} else if (theGame.tutorialState == theGame.TUT_STATE_STARS) {
				theGame.atlasExtra2.BindTex(gl, this);
				gl.glPushMatrix();
					gl.glTranslatef(screenWidth/2.0f, screenHeight/6.0f, 0);
					gl.glScalef(theGame.tutScaleMsg, theGame.tutScaleMsg, 1);
					theGame.atlasExtra2.DrawQuad(gl, theGame.msgBubbleBigIdx, false, (byte)1, (byte)0, (byte)0, false);
					tutMsgStars.Draw(gl, this);
				gl.glPopMatrix();
			}
		}
		// The collect-stars bubble can appear on any level and reuses the tutorial stars text.
		if (theGame.inGameShowCollectMsg > 0) {
			theGame.atlasExtra2.BindTex(gl, this);
			gl.glPushMatrix();
				gl.glTranslatef(screenWidth/2.0f, screenHeight/6.0f, 0);
				gl.glScalef(theGame.tutScaleMsg, theGame.tutScaleMsg, 1);
				theGame.atlasExtra2.DrawQuad(gl, theGame.msgBubbleBigIdx, false, (byte)1, (byte)0, (byte)0, false);
				tutMsgStars.Draw(gl, this);
			gl.glPopMatrix();
		}
	}
	

	/**
	 * Outside quick games and pauses, the stars-left-behind warning blinks, shown for 400 ms of
	 * every 800.
	 */
	public void DrawGameTexts(GL10 gl) {
		if (!theGame.bQuickGame && !theGame.bPaused) {
			if (theLevel.StarsLeftBehind()) {
				if ((theGame.gameTimer % 800)<400)
					starsLeftBehindMsg.Draw(gl, this);
			}
		}
	}

	/**
	 * Records the gesture start even before loading; touch-held control is flagged only in
	 * unpaused play without the sensor.
	 */
	public void PointerPress(GLPoint pt) {
		lastX = pt.x;
		lastY = pt.y;
		dragBeginX = lastX;
		dragBeginY = lastY;
		if (bGameLoaded) {
			theGame.PointerPress(pt);
			if (theGame.gameState==theGame.STATE_GAME && !theGame.bPaused && !theGame.theBall.bUseSensor)
				theGame.bTouchPressed = true;
		}
	}

	/**
	 * On the map, with no map move in progress, a drag longer than one sixth of the screen moves
	 * the map one step along the dominant axis, with the sign taken from begin − end. Example: 800
	 * wide, drag from x 600 to 400 gives xdelta 200 > 133, so MoveMap(1, 0).
	 */
	public void PointerDrag(GLPoint pt) {
		dragEndX = pt.x;
		dragEndY = pt.y;
		if (bGameLoaded) {
			int xdelta = (int)(dragBeginX - dragEndX);
            int ydelta = (int)(dragBeginY - dragEndY);
			if (theGame.gameState==theGame.STATE_MAP && theGame.mapMoveTimer<=0) {
				if (Math.abs(xdelta)>screenWidth/6 || Math.abs(ydelta)>screenHeight/6) { 
					if (Math.abs(xdelta)>Math.abs(ydelta)) theGame.MoveMap(xdelta / Math.abs(xdelta), 0);
					else theGame.MoveMap(0, ydelta / Math.abs(ydelta));
				}
			}
			// Movement since the previous event, not since the press, so theGame receives
			// incremental drags.
			delta.x = lastX - dragEndX;
			delta.y = lastY - dragEndY;
			theGame.PointerDrag(pt, delta);
			lastX = pt.x;
			lastY = pt.y;
		}
	}

	/**
	 * On the map, a release within one twentieth of the screen of the press counts as a tap that
	 * picks a level: on 800x480 that is under 40 by 24 pixels.
	 */
	public void PointerRelease(GLPoint pt) {
		dragEndX = pt.x;
		dragEndY = pt.y;
		if (bGameLoaded) {
			int xdelta = (int)Math.abs(dragBeginX - dragEndX);
            int ydelta = (int)Math.abs(dragBeginY - dragEndY);

			if (theGame.gameState==theGame.STATE_MAP) {
				if (xdelta<screenWidth/20 && ydelta<screenHeight/20) {
					theGame.PickLevelOnMap((int)dragEndX, (int)dragEndY);
				}
			}
			point.x = (int)dragEndX; 
			point.y = (int)dragEndY; 
			theGame.PointerRelease(pt);
			if (theGame.gameState==theGame.STATE_GAME && !theGame.bPaused && !theGame.theBall.bUseSensor) {
				theGame.bTouchPressed = false;
			}
		}
	}

	/**
	 * In game, pauses and shows the pause menu unless the ball has reached the target. On the map,
	 * or in the new-game, options, scores or credits menus, it returns to the main menu; the map
	 * path also sets ignoreTouchTimer and bSetMainMenu.
	 */
	public void BackKeyPressed() {
		if (theGame.gameState==theGame.STATE_GAME) {
			if (theGame.gameState!=theGame.STATE_GAME || !theGame.theBall.bHasReachedTarget) {
				theGame.PauseGame();
				theGame.theGUI.currentSet = theGame.theGUI.INGAME_PAUSE_SET;
				theGame.theGUI.ResetButtons();
				theGame.theGUI.UpdateInGameGUI(this);
			}
		} else {
			if (theGame.gameState==theGame.STATE_MAP) {
				theGame.menuState = theGame.MENUSTATE_MAIN;
				theGame.theGUI.currentSet = theGame.theGUI.MAIN_MENU_SET;
				theGame.theGUI.ResetButtons();
				theGame.ignoreTouchTimer = 500;
				theGame.bSetMainMenu = true;
			}
			if (theGame.gameState==theGame.STATE_MENU) {
				if ( (theGame.menuState == theGame.MENUSTATE_NEW_GAME) || (theGame.menuState == theGame.MENUSTATE_OPTIONS) ||
						(theGame.menuState == theGame.MENUSTATE_SCORES) || (theGame.menuState == theGame.MENUSTATE_CREDITS) ) {
					theGame.menuState = theGame.MENUSTATE_MAIN;
					theGame.theGUI.currentSet = theGame.theGUI.MAIN_MENU_SET;
					theGame.theGUI.ResetButtons();
					System.gc();
				}
			}
		}
	}

	/**
	 * Direct buffers in native order, 4 bytes per float, hold 8 floats each: 4 two-component
	 * vertices.
	 */
	public void InitDrawQuad() {
		// a float has 4 bytes 
		fQuadVertexBuffer = null;
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 8);
		vbb.order(ByteOrder.nativeOrder());
		fQuadVertexBuffer = vbb.asFloatBuffer();
		fQuadTexCoordBuffer = null;
		ByteBuffer vbb2 = ByteBuffer.allocateDirect(4 * 8);
		vbb2.order(ByteOrder.nativeOrder());
		fQuadTexCoordBuffer = vbb2.asFloatBuffer();

		// it is important to know that java has big endian
		// ByteBuffer.order(ByteOrder.nativeOrder()) changes buffer to use
		// little endian
		((Buffer) fQuadVertexBuffer).position(0);
		// Vertices (0,0), (0,1), (1,0), (1,1) in triangle-strip order form a unit square.
		fQuadVertexBuffer.put(0.0f);
		fQuadVertexBuffer.put(0.0f);
		fQuadVertexBuffer.put(0.0f);
		fQuadVertexBuffer.put(1.0f);
		fQuadVertexBuffer.put(1.0f);
		fQuadVertexBuffer.put(0.0f);
		fQuadVertexBuffer.put(1.0f);
		fQuadVertexBuffer.put(1.0f);
	    ((Buffer) fQuadVertexBuffer).position(0);

		((Buffer) fQuadTexCoordBuffer).position(0);
		// The texture coordinates equal the vertex positions, so the image maps one to one; with
		// the y-down projection, texture row 0 appears at the top.
		fQuadTexCoordBuffer.put(0.0f);
		fQuadTexCoordBuffer.put(0.0f);
		fQuadTexCoordBuffer.put(0.0f);
		fQuadTexCoordBuffer.put(1.0f);
		fQuadTexCoordBuffer.put(1.0f);
		fQuadTexCoordBuffer.put(0.0f);
		fQuadTexCoordBuffer.put(1.0f);
		fQuadTexCoordBuffer.put(1.0f);
	    ((Buffer) fQuadTexCoordBuffer).position(0);
	}

	// textured unit quad scaled to width x height at px, py
	public void DrawQuad(GL10 gl, int tex, int px, int py, int width, int height) {
		// Binding goes through the cache, so repeated quads with one texture issue a single bind.
		BindTex(gl, tex);
		
		gl.glPushMatrix();
			gl.glTranslatef(px, py, 0);
			// Scales the unit quad to width by height pixels, placing its top-left corner at (px,
			// py).
			gl.glScalef(width, height, 1);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, fQuadVertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fQuadTexCoordBuffer);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glPopMatrix();
	}
}
