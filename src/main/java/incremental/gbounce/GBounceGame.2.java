package incremental.gbounce;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame
{	
	public float			timeToCalculateFPS;
	public int 				countFrames;
	public float 			averageFPS;
	
	public int 				dt = 0;
	public long 			timePreviousUpdate = -1;
	
	public boolean 			bPaused = false;
	
	public byte				TUT_STATE_CONTROL_1;	
	public byte				TUT_STATE_CONTROL_2;	
	public byte				TUT_STATE_CONTROL_MODES;	
	public byte				TUT_STATE_STARS;
	public byte				tutorialState;
	
	public float  			tutScaleMsg;
	
	public float			inGameShowCollectMsg;
	
	public float			scoresStartPosY;
	public int				scoresWindowPosY;
	public int				scoresWindowHeight;	
	int 					scoresLevelsCount;
	public float			scoresDragInertia;
	
	public byte 			currentLevel;
	public byte				highestLevel;
	
	public GBounceLevel		level;	
			
	GLAtlas					atlasExtra2;
	
	GBounceGUI				theGUI;
	
	int						levelCompletedIdx;
	
	long 					gameTimer;
	
	int						playerTime;
	
	boolean					bTouchPressed;
	
	int						cameraPosX;
	int						cameraPosY;
	
	boolean					bUpdateSelectedLevelName;
	int						mapSelectedLevel;
	int						mapSelectedLevelPx;
	int						mapSelectedLevelPy;
	
	int[] 					levelBestTimes;
	int[]					levelMapId;
	String[]				levelName;
	int[]					levelWorldIdx;
	
	byte[]					specialStarState;
	short[]					specialStarPosX;
	short[]					specialStarPosY;
	
	short[]					specialStarP1X;
	short[]					specialStarP1Y;
	
	short[]					specialStarTimer;
	
	public int				fadeTimer;
	public int				FADE_TIME;
	
	public float			currSceneScale;	
	public byte				sceneScaleState;
	public int				sceneScaleTimer;
	public int				SCENE_SCALE_TIME;
	
	public float			seaWaterScale;
	public float			seaWaterRotate;
	
	short[]					orbitPX;
	short[]					orbitPY;
	
	short					orbitCenterX;
	short					orbitCenterY;	
	short					orbitRadius;	
	short					orbitRefAngle;

	public byte				gameState;
	public byte				menuState;
	
	public byte				MENUSTATE_SCORES;
	
	public short 			ignoreTouchTimer;	
	public	short			delayLoadTimer;
	
	public short 			nClosePortalDelayTimer;
	public short			PORTAL_CLOSING_TIME;
	public short			nPortalClosingTimer;
	
	public GItemInst 		moonItem;
	
	public boolean			bMoonSaved;

	public boolean			bRescuingMoon;
	
	public int				msStartCamX;
	public int				msStartCamY;
	
	public int				msTranslateCameraTimer;
	
	public int				msSpawnNewStarTimer;
	
	public byte				msSpawnedStarsNo;
	
	public int				msStartMoonLiftX;
	public int				msStartMoonLiftY;
	public int				msLiftMoonTimer;
	public int				msLiftMoonTimerDelay;
	
	public int				msTranslateCameraBackTimer;
	
	public byte				RESCUE_MOON_LEVEL_ID;
	
	GBounceRenderer			render;
	
	GBounceBall				theBall;	
	
	/**
	 * Enables the first highestLevel map markers, taken in level order 1 to 35, and disables the
	 * rest. levelMapId must have at least 36 entries.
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
					// levelsOnMap counts matching markers, not levels, so a level with two markers
					// uses two slots.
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
	 * Selects the first enabled marker within 30 px on each axis of the touch, converted to world
	 * space with the camera offset. An enabled item with id 523 is tested on every pass and maps
	 * to level 37, so levelName needs at least 38 entries.
	 */
	public void PickLevelOnMap(int x, int y)
	{
		for (int i = 1 ; i < 36 ; i++)
		{
			for (int j = 0 ; j < level.gameItemsNo ; ++j)
			{
				GItemInst pInst = level.gameItems[j];
				
				if (pInst.bEnabled && pInst.id == 523)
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
	 * Advances the tutorial by play time. CONTROL_1 begins after 1 s, CONTROL_2 after 9 s,
	 * CONTROL_MODES after 17 s, STARS after 24 s, and the tutorial leaves STARS after 30 s. Each
	 * new message restarts its grow-in from scale 0.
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
	
		// Separate ifs let CONTROL_MODES and STARS advance in the same frame they are reached.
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
	
	public void ProcessGame(GL10 gl, GBounceLevel lvl, GBounceRenderer render)
	{
		if (ignoreTouchTimer > 0)
		{
			ignoreTouchTimer -= dt;
			if (ignoreTouchTimer <= 0)
			{
				ignoreTouchTimer = 0;
			}			
		}
		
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
		
		if (gameState == 5 && (currentLevel == 0))
		{
			UpdateTutorialStates();
		}
		
		if ((gameState == 5)
				&& (levelWorldIdx[currentLevel] == 5) && (bPaused == false))
		{			
			// Triangle wave over 3000 ms: scale goes from 1.0 down to 0.9 at 1500 ms and back.
			// Rotation below runs -5 to +5 and back over 4000 ms.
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
		
		// State 1 zooms up to 1.15 over SCENE_SCALE_TIME, then state 2 zooms back to 1.0 and
		// returns to 0. The zoom uses float math, so SCENE_SCALE_TIME must not be zero.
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
		
		// Grows the tutorial message to full size over 600 ms; a frame with dt of 500 or more adds
		// nothing.
		if (tutScaleMsg < 1.0f && dt < 500)
		{
			tutScaleMsg += dt / 600.0f;
			if (tutScaleMsg >= 1.0f)
			{
				tutScaleMsg = 1.0f;
			}
		}
		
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
		
		if (gameState == 1 &&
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
				
				// Clamps scrolling so the last of the 24 px rows stays within the window and the
				// first never moves below the window top.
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
		
		if (bPaused == true)
		{			
			theGUI.UpdateInGameGUI(render);
		}
		
		CheckStateChanges(gl, lvl, render);
		
		if (bTouchPressed == true)
		{
			theBall.PlayerGForce();
		}
		else
		{
			theBall.DefaultGForce();
		}
		
		// During the rescue, while paused, or while a load delay runs, the ball does not move, but
		// collectables and checkpoints below are still checked.
		if (!bRescuingMoon && (bPaused == false) && (delayLoadTimer <= 0))
		{
			theBall.Update(dt, lvl, this);
		}
		
		lvl.CheckCollectableItems(theBall, this);
		
		lvl.CheckCheckpoints(theBall, dt);
		
		UpdateSpecialStars();
		
		if (theBall.bHasReachedTarget == true)
		{
			UpdateOrbitPoints(lvl);			
			UpdateOrbitAndAbsorbe();
		}
		
		UpdateCamera(render);
		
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
				
				// Moves the star from its spawn point toward its orbit slot as specialStarTimer
				// counts 1000 down to 0; at 500 it sits halfway. The product is int math, so
				// coordinates stay in short range only while the distance times 1000 fits in an
				// int.
				specialStarPosX[i] = (short)(orbitPX[i] + (specialStarP1X[i] - orbitPX[i]) * specialStarTimer[i] / 1000);
				specialStarPosY[i] = (short)(orbitPY[i] + (specialStarP1Y[i] - orbitPY[i]) * specialStarTimer[i] / 1000);
			}
		}
		
		if (bRescuingMoon)
		{						
			if (msTranslateCameraTimer > 0)
			{
				msTranslateCameraTimer -= dt;
				
				if (msTranslateCameraTimer <= 0)
				{
					msTranslateCameraTimer = 0;
					
					msSpawnedStarsNo = 0;
					msSpawnNewStarTimer = 250;
				}
				
				// Camera pan over 2000 ms from msStartCam to centred on the moon; at a timer of
				// 1000 it is halfway. The pan back to the ball below uses the same formula.
				cameraPosX = moonItem.posX - render.screenWidth / 2 + 
						(msStartCamX - ( moonItem.posX - render.screenWidth / 2)) * msTranslateCameraTimer / 2000;
				cameraPosY = moonItem.posY - render.screenHeight / 2 +
						(msStartCamY - ( moonItem.posY - render.screenHeight / 2)) * msTranslateCameraTimer / 2000;
				
				theBall.eyesDisplX = 0;
				theBall.eyesDisplY = 0;
				
				// Keeps the ball still and its eyes centred while the camera pans to the moon.
				theBall.lastCollisionTimer = 1000;
				theBall.velocity2 = 0;
				theBall.blinkTimer = 0;
			}
			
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
						(msStartCamX - ((int)theBall.posX - render.screenWidth / 2)) * msTranslateCameraBackTimer / 2000;
				cameraPosY = (int)theBall.posY - render.screenHeight / 2 +
						(msStartCamY - ((int)theBall.posY - render.screenHeight / 2)) * msTranslateCameraBackTimer / 2000;
			}						
			
			if (msSpawnNewStarTimer > 0)
			{
				msSpawnNewStarTimer -= dt;
				
				if (msSpawnNewStarTimer <= 0)
				{
					msSpawnNewStarTimer = 0;
					
					// All five rescue stars spawn together at the ball and fly to orbit over 1000
					// ms. The moon then starts lifting 2000 ms later, taking 7000 ms to reach the
					// level target.
					for (int i = 0 ; i < 5 ; ++i)
					{
						specialStarState[i] = 4;
						specialStarP1X[i] = (short)theBall.posX;
						specialStarP1Y[i] = (short)theBall.posY;
						specialStarTimer[i] = 1000;
					}
					msSpawnedStarsNo = 5;
					
					msLiftMoonTimerDelay = 2000;
					msLiftMoonTimer = 7000;
					msStartMoonLiftX = moonItem.posX;
					msStartMoonLiftY = moonItem.posY;
				}
			}
			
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
						// When the lift ends, the moon is hidden and the pan back to the ball
						// starts from the current camera position; that pan's end clears
						// bRescuingMoon.
						moonItem.bEnabled = false;
						
						msTranslateCameraBackTimer = 2000;
						msStartCamX = cameraPosX;
						msStartCamY = cameraPosY;
					}
					else
					{
						moonItem.posX = (short) (render.theLevel.targetX + (msStartMoonLiftX - render.theLevel.targetX) * msLiftMoonTimer / 7000);
						moonItem.posY = (short) (render.theLevel.targetY + (msStartMoonLiftY - render.theLevel.targetY) * msLiftMoonTimer / 7000);
					}
					
					cameraPosX = moonItem.posX - render.screenWidth / 2;
					cameraPosY = moonItem.posY - render.screenHeight / 2;
				}
			}
		}
				
		if (bPaused == false && nClosePortalDelayTimer > 0)
		{
			nClosePortalDelayTimer -= dt;
			
			if (nClosePortalDelayTimer <= 0)
			{
				nClosePortalDelayTimer = 0;
				nPortalClosingTimer = PORTAL_CLOSING_TIME;				
			}
		}
		
		// playerTime counts only unpaused, loaded play before the ball reaches its target.
		if (delayLoadTimer <= 0)
		{			
			if ((bPaused == false) && (theBall.bHasReachedTarget == false))
			{
				playerTime += dt;
			}
		}
	}
	
	public void UpdateLevelFinishMessage()
	{
		// The font cell size is changed only to lay out this message, then restored at the end.
		int msgBoxWidth = (int)atlasExtra2.GetWidth(levelCompletedIdx);
		
		float fx = render.theFont.chdx;
		float fy = render.theFont.chdy;
		
		render.theFont.chdx = 26.0f;
		render.theFont.chdy = 28.0f;
		
		if (playerTime < levelBestTimes[currentLevel])
		{
			// Shows seconds with one truncated decimal: 12345 ms gives "12.3".
			render.levelEndMsg.UpdateWrapText(0.0f, 30.0f, "NEW BEST TIME! \n " + (int)(playerTime / 1000) + "." + (int)((playerTime % 1000) / 100) + " SEC", 24,
					msgBoxWidth, 24);			
		}
		else
		{
			render.levelEndMsg.UpdateWrapText(0.0f, 30.0f, "YOUR TIME IS \n " + (int)(playerTime / 1000) + "." + (int)((playerTime % 1000) / 100) + " SEC", 24,
					msgBoxWidth, 24);			
		}
		
		render.theFont.chdx = fx;
		render.theFont.chdy = fy;		
	}
	
	public void UpdateMoonRescueOrbitPoints()
	{
		if (theBall.bHasReachedTarget == false)
		{
			orbitCenterX = moonItem.posX;
			orbitCenterY = moonItem.posY;
			
			orbitRadius = (short)(level.targetRadius * 2);
			
			// orbitRefAngle is in tenths of a degree and gains 1 per ms, so one turn takes 3.6 s.
			// The five stars sit 72 degrees apart at twice the target radius.
			orbitRefAngle += dt;
			if (orbitRefAngle > 3600)
			{
				orbitRefAngle -= 3600;
			}
			
			for (int i = 0 ; i < 5 ; ++i)
			{
				if (specialStarState[i] == 4)
				{
					float angle = (float) ((orbitRefAngle / 10 + i * 72) * 3.141592653589793 / 180.0);
					orbitPX[i] = (short)(orbitCenterX + orbitRadius * Math.sin(angle));
					orbitPY[i] = (short)(orbitCenterY + orbitRadius * Math.cos(angle));
				}
			}
		}
	}


	public void UpdateTimer()
	{
		long timeNow = System.currentTimeMillis();
		if (timePreviousUpdate < 0)
		{
			timePreviousUpdate = timeNow;
		}		
		
		// Frame delta in ms; the first call seeds timePreviousUpdate with the current time, so it
		// yields dt = 0 instead of the whole epoch time.
		dt = (int)(timeNow - timePreviousUpdate);
		timePreviousUpdate = timeNow;
		
		gameTimer += dt;
				
		// Wraps gameTimer before its int cast in ProcessGame can overflow; the water cycles only
		// use gameTimer modulo 3000 and 4000, so a wrap shifts their phase once.
		if (gameTimer > 100000000)
		{
			gameTimer -= 100000000;
		}
		
		countFrames++;
		
		timeToCalculateFPS += dt;
				
		if (countFrames >= 10)
		{
			// FPS over the last 10 frames, cut to one decimal: 10 frames in 333 ms gives 30.03,
			// truncated to 30.0.
			averageFPS = (float)((int)(((float)countFrames * 1000.0f / timeToCalculateFPS)*10.0f)) / 10.0f;
			countFrames = 0;
			
			timeToCalculateFPS = 0;
		}
		
		// A frame longer than 500 ms is treated as 1 ms so timers and physics don't jump after a
		// stall. This clamp runs after gameTimer and the FPS counters have already taken the real
		// delta.
		if (dt > 500)
		{
			dt = 1;
		}
	}
}
