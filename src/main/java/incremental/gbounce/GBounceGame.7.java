package incremental.gbounce;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame {
	public int dt = 0;
	public boolean bPaused = false;
	GBounceGUI theGUI;
	float sensorX = 0.0f,sensorY = 0.0f,sensorZ = 0.0f;
	int worldsCount;
	int levelsCount;
	String[] worldLevelsPath;
	String[] worldTileTex;
	String[] worldBackgroundTex;
	String[] worldTitle;
	boolean[] worldItemsOverTheBall;
	String[] worldSoundFile;
	boolean[] worldItemsStatic;					//the overlap items on this world don't move
	String[] levelFile;
	String[] levelName;
	int[] levelWorldIdx;
	int[] levelSchemeIdx;
	int[] levelMapId;
	boolean[] levelHasKey;
	int[] levelBestTimes;
	int[] levelBestTimes_Quick;
	int[] levelDefaultBestTimes;
	public byte currentLevel;
	glesFontText[] levelGLName;
	int[] currentTileTex;
	int[] currentBKTex;
	GLAtlas atlasExtra;
	GLAtlas atlasExtra2;
	GLAtlas atlasMenu;
	int extraPauseIdx;
	int extraCloudIdx;
	int menuBubBigUpIdx;
	int cameraPosX;
	int cameraPosY;
	int oldCameraPosX;
	int oldCameraPosY;
	int mapMoveTimerFull;
	int mapMoveTimer;
	int mapCurrCheckpoint;
	int mapLastCheckpoint;
	boolean bUpdateSelectedLevelName;
	int mapSelectedLevel;
	private final Semaphore semSensor;
	GBounceRenderer render;
	GBounceBall theBall;
	public byte gameState;
	public String[] controlModeName;
	public glesFontText[] controlModeGLText;
	public byte currLayout;
	public String[] layoutName;
	public glesFontText[] layoutNameGLText;

	public byte soundOn;
	public String[] soundOnOffName;
	public glesFontText[] soundOnOffGLText;
	String szChaosKeysFound;
	String szChaosKeysNotFound;
	String szHappyEnd;
	public boolean bRescuingMoon;
	
	public boolean[] secretKeyWorldsState;	//per world state of the secret keys
	
	public void DrawInGameMenu(GL10 gl)
	{
		if( (gameState==5) && (bPaused) ) {
			//draw bubbles
			atlasMenu.BindTex(gl, render);
			DrawMenuBubble(gl, theGUI.ctrls[20], false, menuBubBigUpIdx, (byte)0, (byte)5);
			DrawMenuBubble(gl, theGUI.ctrls[21], false, menuBubBigUpIdx, (byte)0, (byte)5);
			DrawMenuBubble(gl, theGUI.ctrls[22], false, menuBubBigUpIdx, (byte)0, (byte)5);
			DrawMenuBubble(gl, theGUI.ctrls[23], false, menuBubBigUpIdx, (byte)0, (byte)5);
			//texts centered
			DrawMenuBubbleText(gl, theGUI.ctrls[20], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
			DrawMenuBubbleText(gl, theGUI.ctrls[21], false, menuBubBigUpIdx, 0, -9, 0, 9, false);
			// The sound bubble's second text follows soundOn, which must be a valid index into
			// soundOnOffGLText (0 or 1 for a two-name list).
			theGUI.ctrls[22].text2 = soundOnOffGLText[(int)soundOn];
			DrawMenuBubbleText(gl, theGUI.ctrls[22], false, menuBubBigUpIdx, 0, -9, 0, 9, true);
			DrawMenuBubbleText(gl, theGUI.ctrls[23], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
			//draw pause and cloud
			atlasExtra2.BindTex(gl, render);
			gl.glPushMatrix();
			float a,b;
			// In portrait the cloud sits centred under the pause icon. In landscape it sits to the
			// left of the pause icon at the top edge.
			if(render.screenWidth<render.screenHeight){
				a=render.screenWidth/2;
				b=atlasExtra.GetHeight(extraPauseIdx)+(atlasExtra2.GetHeight(extraCloudIdx)/2.f);
			}else{
				a=render.screenWidth-(atlasExtra.GetWidth(extraPauseIdx))-(atlasExtra2.GetWidth(extraCloudIdx)/2.f);
				b=atlasExtra2.GetHeight(extraCloudIdx)/2.f;
			}
			gl.glTranslatef(a, b, 0.0f);
			atlasExtra2.DrawQuad(gl, extraCloudIdx, false, (byte)1, (byte)0, (byte)0, false);
			// Moves from the cloud's position to where the paused text is drawn.
			gl.glTranslatef(-5.0f, 8.0f, 0.0f);
			render.gamePausedText.Draw(gl,render);
			gl.glPopMatrix();
		}
	}

	public void InitMenuGLText()
	{
		// The font's character size is shared state. It is set to 24 for the menu texts and then
		// put back, so the wrapped texts below keep the size they had on entry.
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
		// On screens taller than 480 the intro text is moved down by half the extra height, which
		// centres a 480 high layout.
		int delta=0;
		if(render.screenHeight>480){
			delta=(render.screenHeight-480)/2;
		}		
		render.introMissionText.UpdateWrapText(160.0f, delta+55, "FOLLOW \n THE STARS AND RESCUE THE MOON! ", 24, 300, 24);
		render.theFont.chdx = fx;
		render.theFont.chdy = fy;
	}

	public void ReleaseSensorSemaphore()
	{
		try{
			// Any exception from the semaphore is ignored. For acquire, an interrupt returns
			// without a permit, so the acquire/release pairs can get out of step.
			semSensor.release();
		}catch (Exception e){
		}
	}

	public void AcquireSensorSemaphore()
	{
		try{
			semSensor.acquire();
		}catch (Exception e){
		}
	}

	public void UpdateSensor(float x, float y, float z)
	{
		sensorX = x;
		sensorY = y;
		sensorZ = z;
		if(theBall.bUseSensor) {
			// In the other layout the screen is rotated, so the axes are swapped and one is
			// negated before they are given to the ball.
			if(currLayout==0)
				theBall.UpdateSensorGForce(sensorX, sensorY);
			else
				theBall.UpdateSensorGForce(-sensorY, sensorX);
		}
	}

	public void SetDefaultsGForces()
	{
		//add default gforces
		theBall.defaultGForceX = 0;
		theBall.defaultGForceY = +0.12f;
		theBall.playerGForceX = 0.0f;
		// The player force starts as the opposite of the default force, so the two cancel out.
		theBall.playerGForceY = -theBall.defaultGForceY;
	}

	public void MoveMap(int xdir, int ydir)
	{
		if(gameState != 11) return;
		mapLastCheckpoint = mapCurrCheckpoint;
		//xdir steps along the checkpoints, ydir is only used at checkpoints 5 and 6
		mapCurrCheckpoint += xdir;
		if( ((xdir==0)&&(mapCurrCheckpoint==5)&&(ydir>0)) ||
		    ((xdir==0)&&(mapCurrCheckpoint==6)&&(ydir<0)) ) {
			mapCurrCheckpoint += ydir;
		}
		// The result is clamped to the range 0 to checkpointsNo-1.
		if(mapCurrCheckpoint<=0) mapCurrCheckpoint = 0;
		if(mapCurrCheckpoint>=render.theLevel.checkpointsNo) mapCurrCheckpoint = render.theLevel.checkpointsNo-1;
		// Restarting the timer while the checkpoint stays the same has no visible effect, because
		// UpdateCamera then holds the camera still.
		mapMoveTimer = mapMoveTimerFull;
		if(mapLastCheckpoint != mapCurrCheckpoint){
			bUpdateSelectedLevelName = true;
			// Moving to another checkpoint clears the selected level, and the name is refreshed on
			// a later update.
			mapSelectedLevel = -1;
		}
	}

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
		if(gameState == 5) {
			//screen borders to position the ball
			delta1X = (int)((theBall.posX + (theBall.eyesDisplX*2.0f) - cameraPosX) - (camScrWidth/3));
			delta2X = (int)((theBall.posX + (theBall.eyesDisplX*2.0f) - cameraPosX) - ((camScrWidth*2)/3));
			delta1Y = (int)((theBall.posY + (theBall.eyesDisplY*2.0f) - cameraPosY) - (camScrHeight/3));
			delta2Y = (int)((theBall.posY + (theBall.eyesDisplY*2.0f) - cameraPosY) - ((camScrHeight*2)/3));
		}
		if(gameState == 11) {
			if(mapMoveTimer>0){
				mapMoveTimer -= dt;
				if(mapMoveTimer<=0){mapMoveTimer = 0;}
			}
			// While the map is moving, the camera goes in a straight line from the last checkpoint
			// toward the current one as mapMoveTimer counts down. With last X 100, current X 300,
			// timer 250 of 500 full, X is 300 + 250*(100-300)/500 = 200. At timer 0 it sits on the
			// current checkpoint.
			if(mapCurrCheckpoint != mapLastCheckpoint) {
				//when u move through the map
				//get the positions from the values
				cameraPosX = (int)(render.theLevel.checkpointX[mapCurrCheckpoint] + 
						( (mapMoveTimer*(render.theLevel.checkpointX[mapLastCheckpoint] -
								render.theLevel.checkpointX[mapCurrCheckpoint]))/mapMoveTimerFull ));
				cameraPosY = (int)(render.theLevel.checkpointY[mapCurrCheckpoint] + 
						( (mapMoveTimer*(render.theLevel.checkpointY[mapLastCheckpoint] -
								render.theLevel.checkpointY[mapCurrCheckpoint]))/mapMoveTimerFull ));
			}else {
				//when u hold the screen position (no move)
				cameraPosX = render.theLevel.checkpointX[mapCurrCheckpoint];
				cameraPosY = render.theLevel.checkpointY[mapCurrCheckpoint];
			}
			//for little screen (below 480) shift the camera
			if(render.screenHeight<480)cameraPosY += (480-render.screenHeight)/2;
		}
		// The camera only moves by the amount the ball went past the middle third, and overlay
		// items are shifted by the same amount so they stay in step with it. currentLevel is a
		// byte and is bounds checked before it indexes levelWorldIdx.
		if( (gameState == 5) && (!bRescuingMoon) && 
			(currentLevel>=0) && (currentLevel<levelsCount) ) {
			//the camera follows the ball only while not rescuing the moon
			byte wid = (byte)levelWorldIdx[currentLevel];
			if(delta1X<0){cameraPosX+=delta1X;TranslateOverlayItems(wid,delta1X,0);}
			if(delta2X>0){cameraPosX+=delta2X;TranslateOverlayItems(wid,delta2X,0);}
			if(delta1Y<0){cameraPosY+=delta1Y;TranslateOverlayItems(wid,0,delta1Y);}
			if(delta2Y>0){cameraPosY+=delta2Y;TranslateOverlayItems(wid,0,delta2Y);}
		}
	}

	public int GetCollectedKeys()
	{
		int no=0;
		// Exactly ten worlds are counted, so secretKeyWorldsState must hold at least ten entries.
		for(int i=0;i<10;i++)
			if(secretKeyWorldsState[i] == true) no++;
		return no;
	}

	public void ReadLevelsList(Context context, String filename)
	{
		try{
			InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(filename, "raw", "incremental.gbounce"));
			StringBuffer buffFileDescriptor= new StringBuffer();
			int start=0, end=0;
			byte[] b= new byte[1];
			// The resource is read one byte at a time and each byte becomes its own String, so
			// only single-byte text survives intact. Any failure lands in the catch below, which
			// only logs and leaves the arrays partly filled.
			while(is.read(b)!=-1) {
				buffFileDescriptor.append(new String(b));
			}
			is.close();
			String strFileDescriptor = buffFileDescriptor.toString();
			end = 0;
			start = end;
			// Each record line must end in one extra character before the line feed:
			// substring(start, end-1) drops that character. A file with bare "\n" endings loses
			// the last real character of every field, and a missing final line feed makes indexOf
			// return -1 and substring throw.
			end = strFileDescriptor.indexOf((char)10, start);
			String szTemp = strFileDescriptor.substring(start, end-1);
			end++;
			levelsCount = Integer.parseInt(szTemp);
			levelFile = null;
			levelName = null;
			levelWorldIdx = null;
			levelSchemeIdx = null;
			levelMapId = null;
			levelHasKey = null;
			levelBestTimes = null;
			levelBestTimes_Quick = null;
			levelGLName = null;
			// The old per-level arrays are dropped before the new ones are allocated, so only one
			// set is held when the collector runs.
			System.gc();
			levelFile = new String[levelsCount];
			levelName = new String[levelsCount];
			levelWorldIdx = new int[levelsCount];
			levelSchemeIdx = new int[levelsCount];
			levelMapId = new int[levelsCount];
			levelHasKey = new boolean[levelsCount];
			levelBestTimes = new int[levelsCount];
			levelBestTimes_Quick = new int[levelsCount];
			// levelDefaultBestTimes is sized here, so ReadLevelsDefaultTimes must run after this
			// method and uses levelsCount from it.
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
			// The file holds one value per level, in the same order as the levels list and with no
			// count line. Fewer lines than levelsCount makes indexOf return -1 and aborts the loop
			// at that level.
			for(int i=0;i<levelsCount;i++) {
				start = end;
				end = strFileDescriptor.indexOf((char)10, start);
				String szTemp = strFileDescriptor.substring(start, end-1);
				end++;
				// Seconds become milliseconds: a line "45" stores 45000.
				levelDefaultBestTimes[i] = Integer.parseInt(szTemp)*1000;		//secs to millisecs
			}
		}catch (Exception e){
			Log.i("gbounce",  "ERROR load default level times: "+e.toString());  
		}
	}

	public void ReadWorldList(Context context, String filename)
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
			// Each world takes seven lines in fixed order: levels path, tile texture, background
			// texture, title, over flag, sound file, static flag.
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
				// Only the exact text "-over" sets the flag; any other text, including a trailing
				// space, reads as false.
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
				// Only the exact text "-static" sets the flag; any other text reads as false.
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

	public void LoadWorldTextures(final GL10 gl, final int wid, final GBounceRenderer render)
	{
		// The GL names of the previous world are deleted first. Zero means no texture, and a
		// negative wid leaves both at zero.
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
}
