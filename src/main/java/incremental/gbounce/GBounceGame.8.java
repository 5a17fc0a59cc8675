package incremental.gbounce;
import android.media.MediaPlayer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame
{
// background quad buffers used in DrawTiledGeometry
	public FloatBuffer	mBKQuadVB;
	public FloatBuffer	mBKQuadTB;
	
	public float 		currSceneScale;
	
	int[]				currentTileTex;
	
	public int			dt = 0;
	public boolean		bPaused = false;

	int					scoresLevelsCount;
	public float		scoresStartPosY;
	public int			scoresWindowPosX;
	public int			scoresWindowPosY;
	public int			scoresWindowWidth;
	public int			scoresWindowHeight;

	public byte			currentLevel;
	
	public GBounceLevel	level;
	
	GLAtlas atlasExtra;
	GLAtlas atlasMap2;
	
	int collectStarIdx;
	int msgBubbleBigIdx;
	int extraPauseIdx;
	int mapMenuButtonIdx;
	
	long gameTimer;
	int cameraPosX;
	int cameraPosY;
	
	short[] specialStarPosX;
	short[] specialStarPosY;
	short[] specialStarP1X;
	short[] specialStarP1Y;
	short[] specialStarP2X;
	short[] specialStarP2Y;
	short[] specialStarTimer;
	byte[] specialStarState;
	short[] orbitPX;
	short[] orbitPY;
	
	GItemInst[] specialStars;
	
	public short collectedStarsNo;
	public short orbitStarsNo;
	public short absorbedStarsNo;

	public byte 	MENUSTATE_MAIN;
	public byte 	MENUSTATE_SCORES;

	MediaPlayer mediaStarSound;
	
	public boolean bDragScores;
	
	public short PORTAL_CLOSING_TIME;
	public short nPortalClosingTimer;
	
	public short absorbeStarTimer;
	public short newOrbitStarTimer;
	public short SPAWN_ORBIT_STAR_TIMER;

	public byte RESCUE_MOON_LEVEL_ID;
		
	public void InitBackgroundQuadData(GBounceRenderer render)
	{
		mBKQuadVB = null;
		// 4 vertices x 2 floats x 4 bytes = 32 bytes. Native byte order is needed for GL to read
		// the direct buffer.
		ByteBuffer vbb = ByteBuffer.allocateDirect(32); //to contain 4 vertices (each vertice contain 2 float's => 4 bytes each)
		vbb.order(ByteOrder.nativeOrder());
		mBKQuadVB = vbb.asFloatBuffer();
		
		mBKQuadTB = null;
		vbb = ByteBuffer.allocateDirect(32); //to contain 4 texture coords (each coord contain 2 float's => 4 bytes each)
		vbb.order(ByteOrder.nativeOrder());
		mBKQuadTB = vbb.asFloatBuffer();

		float quadSize = 128.f;
		
		// Texture coordinates larger than 1 repeat the tile; a 1280-pixel-wide screen gives 10
		// repeats of the 128-pixel tile.
		float xTilesNo = (float)render.screenWidth/quadSize;
		float yTilesNo = (float)render.screenHeight/quadSize;
		
		// Vertex order (0,0), (0,h), (w,0), (w,h) forms a quad when drawn as a GL_TRIANGLE_STRIP.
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
		
		// Rewinding is required because the puts advanced the buffer position, and GL reads from
		// the current position.
		mBKQuadVB.position(0);
		mBKQuadTB.position(0);		
	}
	
	public void DrawTiledGeometry(GL10 gl, GBounceRenderer render)
	{	
		if(mBKQuadVB != null)
		{
			float quadSize = 128.f;
	
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// Scrolling is done by shifting the texture matrix by camera pixels divided by the
			// tile size, so the quad itself never moves.
			gl.glTranslatef((float)cameraPosX/quadSize, (float)cameraPosY/quadSize, 0.f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			
			gl.glPushMatrix();
			// The scale is applied around the screen centre by translating to the centre, scaling,
			// then translating back.
			gl.glTranslatef(render.screenWidth/2, render.screenHeight/2, 0);
			gl.glScalef(currSceneScale, currSceneScale, 1.f);
			gl.glTranslatef(-render.screenWidth/2, -render.screenHeight/2, 0);
	
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			render.BindTex(gl, currentTileTex[0]);
			gl.glEnable(GL10.GL_TEXTURE_2D);	
			
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mBKQuadTB);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mBKQuadVB);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			// Pops must mirror the pushes on each matrix stack, and the mode is left as MODELVIEW
			// for the callers.
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_TEXTURE );
			gl.glPopMatrix(); 	
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}	
	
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
			specialStarState[i] = 0;
		}
	}
	
	public void ResetSpecialStars()
	{
		orbitStarsNo = 0;
		absorbedStarsNo = 0;
		
		for(int i = 0; i < 5; i++)
			specialStarState[i] = 0;
	}
	
	public void DrawSpecialStars(GL10 gl)
	{
		gl.glPushMatrix();
		
		for(int i = 0; i < 5; i++)
		{
			if(specialStarState[i] != 0)
			{
				// Stars in state 4 keep the caller's matrix; all other active states are drawn in
				// screen space from an identity matrix.
				if(specialStarState[i] != 4)
					gl.glLoadIdentity();
				
				gl.glPushMatrix();
				gl.glTranslatef(specialStarPosX[i], specialStarPosY[i], 0);
				
				if(specialStarState[i] == 3)
				{
					// While absorbing, the star shrinks with its timer down to a third of
					// STAR_COLLECT_TIME and then stays at 0.3 scale.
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
	
	short STAR_COLLECT_TIME;
	byte nBurstStarCollectNo;
	int nBurstStarCollectTimer;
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
			case 1:
				specialStarTimer[i] -= dt;
				if(specialStarTimer[i] < 0)
				{
					specialStarState[i] = 0;
					specialStarTimer[i] = 0;	
				}
				else
				{
					// State 1 moves the star linearly from P1 (where it was collected) toward P2
					// as the timer counts down; with P2 at 0,0 it ends at the screen origin.
					// Example: P1X=400, timer at half of STAR_COLLECT_TIME gives PosX=200.
					specialStarPosX[i] = (short) (specialStarP2X[i] + ((specialStarP1X[i] - specialStarP2X[i])*specialStarTimer[i])/STAR_COLLECT_TIME);
					specialStarPosY[i] = (short) (specialStarP2Y[i] + ((specialStarP1Y[i] - specialStarP2Y[i])*specialStarTimer[i])/STAR_COLLECT_TIME); 
				}
			break;
			case 2: /* orbiting */
				for(int j = 0; j < 5; j++)
				{
					// Every frame all five P2 targets are refreshed from the rotating orbit
					// points, so an orbiting star tracks its moving orbit position rather than a
					// fixed point.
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

				// Orbit positions are in world space; subtracting the camera converts them to
				// screen space, which DrawSpecialStars relies on after glLoadIdentity.
				specialStarPosX[i] -= cameraPosX;
				specialStarPosY[i] -= cameraPosY;
			break;
			case 3: /* absorbed */
				for(int j = 0; j < 5; j++)
				{
					specialStarP2X[j] = orbitPX[j];
					specialStarP2Y[j] = orbitPY[j];
				}
				specialStarTimer[i] -= dt;
				if(specialStarTimer[i] < 0)
				{
					// Only when the last absorbed star finishes does the portal closing countdown
					// start, so absorbedStarsNo must match the number of slots in state 3.
					absorbedStarsNo--;
					specialStarState[i] = 0;
					specialStarTimer[i] = 0;	
					
					if(absorbedStarsNo == 0)
						nPortalClosingTimer = PORTAL_CLOSING_TIME;
				}
				else
				{
					// State 3 interpolates from the star's orbit point toward the absorb target
					// (absx, absy) as the timer falls to zero.
					specialStarPosX[i] = (short) (absorbX + ((specialStarP2X[i] - absorbX)*specialStarTimer[i])/STAR_COLLECT_TIME);
					specialStarPosY[i] = (short) (absorbY + ((specialStarP2Y[i] - absorbY)*specialStarTimer[i])/STAR_COLLECT_TIME); 

					specialStarPosX[i] -= cameraPosX;
					specialStarPosY[i] -= cameraPosY;
				}
			break;
			}
		}		
	}

	short orbitCenterX;
	short orbitCenterY;
	short orbitRadius;
	short orbitRefAngle;
	
	public void _CollectNewStar(int index, int px, int py, GItemInst colItem, GBounceLevel lvl) 
	{
		collectedStarsNo++;
		
		collectStarTimer = 200;
		specialStarState[index] = 1;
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
				if(mediaStarSound.isPlaying())
				{
					// A playing MediaPlayer must be stopped and prepared again before start can
					// replay it from the beginning.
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
	
	public void CollectNewStar(int px, int py, GItemInst colItem, GBounceLevel lvl)
	{
		int slOldest = 0;
		
		for(int i = 0; i < 5; i++)
		{
			// The oldest slot is the one with the smallest remaining timer, so when all five slots
			// are busy the star closest to finishing its animation is reused.
			if(specialStarTimer[i] < specialStarTimer[slOldest])
				slOldest = i;
			
			// A free slot found before the scan ends is taken at once; slOldest only matters when
			// none of the five slots is free.
			if(specialStarState[i] == 0)
			{
				_CollectNewStar(i, px, py, colItem, lvl);
				return;
			}
		}
		_CollectNewStar(slOldest, px, py, colItem, lvl);
	}
	
	short absorbX;
	short absorbY;
	
	public void UpdateOrbitAndAbsorbe()
	{
		/* spawn new orbit stars with a delay between each */
		if(newOrbitStarTimer > 0)
		{
			newOrbitStarTimer -= dt;
			if(newOrbitStarTimer <= 0)
			{
				NewOrbitStar();
				
				// After the fifth orbit star spawns, spawning stops and absorption begins 1500 ms
				// later.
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
				// Setting -1 keeps the closing block from running again on later frames.
				nPortalClosingTimer = -1;
				nJumpToNextLevelTimer = 3100;
				
				StopGameSound();
				
				render.gameMsgText.UpdateWrapText(render.screenWidth/2.f, render.screenHeight/2.f, 
						szInGameMsg, 8, (int)atlasExtra.GetWidth(msgBubbleBigIdx), 24);
				showInGameMsgTimer = 3000;
			}
		}
	}
	
	public void UpdateOrbitPoints(GBounceLevel lvl)
	{
		orbitCenterX = (short)lvl.targetX;
		orbitCenterY = (short)lvl.targetY;	
		// The orbit radius is twice the target radius.
		orbitRadius = (short)(lvl.targetRadius*2);
				
		orbitRefAngle += dt;
		if(orbitRefAngle > 2880)
			orbitRefAngle -= 2880;
		
		for(int i = 0; i < 5; i++)
		{
			// orbitRefAngle wraps at 2880 and is divided by 8, giving 0..360 degrees; the five
			// stars are spaced 72 degrees apart. Example: orbitRefAngle=720 puts star 0 at 90
			// degrees and star 1 at 162 degrees.
			float rad = (float)((orbitRefAngle/8 + i*72)*Math.PI/180.0);
			
			orbitPX[i] = (short)(orbitCenterX + orbitRadius * Math.sin(rad));
			orbitPY[i] = (short)(orbitCenterY + orbitRadius * Math.cos(rad));
		}
	}
	
	public void NewOrbitStar()
	{
		// Slots are scanned from the last one down, and only the first slot not already orbiting
		// is converted per call.
		for(int i = 5-1; i >= 0; i--)
		{
			if(specialStarState[i] != 2)
			{
				orbitStarsNo++;
				specialStarState[i] = 2;
				
				// Outside gameState 6 the star starts its flight from the camera position; in
				// state 6 it keeps its existing P1.
				if(gameState != 6)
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

	public void NewAbsorbedStar(int absx, int absy)
	{
		for(int i = 5-1; i >= 0; i--)
		{
			if(specialStarState[i] == 2)
			{
				orbitStarsNo--;
				absorbedStarsNo++;
				specialStarState[i] = 3;
				absorbX = (short)absx;
				absorbY = (short)absy;	
				specialStarTimer[i] = STAR_COLLECT_TIME;
				break;
			}
		}
	}
	
	public short ignoreTouchTimer;
	
	GBounceGUI theGUI;
	
	public void PointerPress(GLPoint pt) 
	{
		// Touches are ignored while the timer is positive, for example for 500 ms after returning
		// to the main menu.
		if(ignoreTouchTimer > 0) return;

		// 1: menu, 11: map view
		if(gameState == 1 || 
				gameState == 11)
		{
			theGUI.Press(pt, gameTimer, this);
		}
		
		if(gameState == 1)
		if(menuState == MENUSTATE_SCORES)
			if(scoresLevelsCount > 12)
				if(pt.x >= scoresWindowPosX && pt.x <= scoresWindowPosX + scoresWindowWidth)
				if(pt.y >= scoresWindowPosY && pt.y <= scoresWindowPosY + scoresWindowHeight)
					bDragScores = true;
		
		// 5: playing
		if(gameState == 5) 
		{
			if(bPaused)
				theGUI.Press(pt, gameTimer, this);
			
			if(!bPaused)
				if(!theBall.bHasReachedTarget)
				if(pt.x >= render.screenWidth - atlasExtra.GetWidth(extraPauseIdx) && pt.x <= render.screenWidth)
				if(pt.y <= atlasExtra.GetHeight(extraPauseIdx))
				{
					PauseGame();
					theGUI.currentSet = 2; // pause button set
					theGUI.ResetButtons();
					theGUI.UpdateInGameGUI(render);
				}
		}
		
		if(gameState == 11)
		{
			if(!bPaused)
				if(pt.x >= render.screenWidth - atlasMap2.GetWidth(mapMenuButtonIdx)/2.f
					&& pt.x <= render.screenWidth)
				if(pt.y <= atlasMap2.GetHeight(mapMenuButtonIdx))
				{
					menuState = MENUSTATE_MAIN;
					theGUI.currentSet = 0; // main menu button set
					theGUI.ResetButtons();
					ignoreTouchTimer = 500;
					bSetMainMenu = true;
				}
		}
	}

	
	public void PointerDrag(GLPoint pt, GLPoint delta)
	{
		if(ignoreTouchTimer > 0) return;

		if(gameState == 1 || gameState == 11)
		{
			theGUI.Drag(pt);
		}
	
		if(bDragScores && gameState == 1 && menuState == MENUSTATE_SCORES)
		{
			scoresStartPosY -= delta.y;
			if(scoresStartPosY > scoresWindowPosY)
				scoresStartPosY = scoresWindowPosY;
			
			// Each score row is 24 pixels; the list is clamped so that its top never goes below
			// the window top and its bottom never rises above the window bottom.
			if(scoresStartPosY < scoresWindowPosY - scoresLevelsCount*24.f + scoresWindowHeight)
				scoresStartPosY = scoresWindowPosY - scoresLevelsCount*24.f + scoresWindowHeight;
		}
		
		if(!bPaused)
			if(gameState == 5)
				if(!theBall.bUseSensor)
					if(!theBall.bHasReachedTarget)
					{
						int xmod = (int)Math.abs(delta.x);
						int ymod = (int)Math.abs(delta.y);
						
						// A drag must exceed a twentieth of the screen on either axis before it
						// pushes the ball.
						if(xmod > render.screenWidth/20 || ymod > render.screenHeight/20)
						{				
							float abs = (float) Math.sqrt(xmod*xmod + ymod*ymod);
							
							// The drag direction is normalised by its length, and the force is
							// capped at 1.7.
							float force = abs > 1.7f ? 1.7f : abs;
							theBall.ApplyImpulse(-delta.x/abs, -delta.y/abs, force);						
						}						
					}
		
		if(bPaused)
			if(gameState == 5)
			{	
				theGUI.Drag(pt);
			}		
	}
	
	public byte		gameState;				
	public byte		menuState;
	GBounceBall     theBall;
	
	int collectStarTimer;
	
	public byte	soundOn;
	
	GBounceRenderer	render;
	
	boolean			bSetMainMenu;
	
	int		showInGameMsgTimer;
	String	szInGameMsg;
	public short 	nJumpToNextLevelTimer;

}
