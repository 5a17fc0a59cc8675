package incremental.gbounce;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame 
{

	int levelBestTimes[];	//Best levels times (normal speed).
	int levelBestTimes_Quick[];	//Best levels times (high speed).
	glesFontText levelGLName[];
	String levelName[];
		
		
	byte overlayItemsNo;		//Number of current overlay items (for butterflies and fireflies).
	public int overlayItemsTimerFull[];
	public int overlayItemsTimer[];
	public int nOIPosX[];
	public int nOIPosY[];
	public int nOISpeedX[];
	public int nOISpeedY[];
	
	public boolean overlayItemsActive[];
	public int updateOIFrameTimer[];
	public int overlayItemCurrFrame[];
	
	int ovrOldx[];
	int ovrItemHeightP2;
	
	GLAtlas overlayCurrAtlas;
	int overlayAtlasIdx;
	int overlayItemsQuadIdx[];
	
	public boolean bPaused = false;
	
	int scoresLevelsCount;
	public float scoresStartPosY;
	public int scoresWindowPosX;
	public int scoresWindowPosY;
	public int scoresWindowWidth;
	public int scoresWindowHeight;
	
	public boolean bShowArcadeScores;
	public int spawnNewItemTimer;
	
	public byte gardenLeavesNumber;
	
	public byte gameState;
	
	public Random randomizer = new Random();
	
	GBounceRenderer render;
	
	public void DrawScores(GL10 gl)
	{
		
		float fx = render.theFont.chdx;
		float fy = render.theFont.chdy;
		
		render.theFont.chdx = 20.0f;
		render.theFont.chdy = 24.0f;
		
		// glScissor measures from the bottom-left corner while the window position is measured
		// from the top, so Y is flipped using the screen height.
		gl.glScissor(scoresWindowPosX, render.screenHeight - scoresWindowPosY - scoresWindowHeight, scoresWindowWidth, scoresWindowHeight);
		gl.glEnable(GL10.GL_SCISSOR_TEST);
				
		for (int i = 0; i < scoresLevelsCount; i++)
		{	
			float currY = scoresStartPosY + i * render.theFont.chdy;
			// Rows wholly outside the window are skipped. A row starting up to one line height
			// above the window is still drawn, so a partly visible top row gets clipped by the
			// scissor test.
			if (currY < scoresWindowPosY - render.theFont.chdy || currY >= scoresWindowPosY + scoresWindowHeight) continue;
			if (levelGLName[i] == null)
			{
				// Two extra characters of capacity are reserved beyond the name length.
				levelGLName[i] = render.theFont.CreateNewText(levelName[i].length() + 2);	//Create the level name text on first use.
				levelGLName[i].Update(0, 0, levelName[i], 0);
			}
			gl.glPushMatrix();
			gl.glTranslatef(scoresWindowPosX , currY, 0);		//Place each existing entry.
			levelGLName[i].Draw(gl, render);
			gl.glPopMatrix();

			// Times are in milliseconds and are shown as seconds with one truncated decimal, for
			// example 12345 becomes "12.3".
			if (bShowArcadeScores) 
				render.theFont.Draw(gl, render, scoresWindowPosX + scoresWindowWidth, currY, levelBestTimes_Quick[i] / 1000 + "." + (levelBestTimes_Quick[i] % 1000) / 100, 1);
			else
				render.theFont.Draw(gl, render, scoresWindowPosX + scoresWindowWidth, currY, levelBestTimes[i] / 1000 + "." + (levelBestTimes[i] % 1000) / 100, 1);
		}

		gl.glDisable(GL10.GL_SCISSOR_TEST);
		
		// Restores the caller's glyph size, which was temporarily forced to 20x24 for the score
		// list.
		render.theFont.chdx = fx;
		render.theFont.chdy = fy;
	}
	
	public void PauseGame()
	{
		// Pausing takes effect only in game state 5; in any other state the call is ignored.
		// Resuming always clears the flag.
		if (gameState == 5) bPaused = true;
	}
	
	public void ResumeGame()
	{
		bPaused = false;
	}
	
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
		// Requests a collection so the released overlay arrays can be reclaimed before the next
		// world allocates its own.
		System.gc();
	}
	
	private void AllocOverlayItems(int no)
	{
		// Stored as a byte, so this counts correctly only up to 127 items.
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
	
	public void InitOverlayObjects(byte world)
	{
		// Drops the previous world's arrays before new ones are allocated. Worlds 5 to 7 set
		// overlayItemsNo themselves and do not reallocate overlayItemsActive.
		ResetOverlayObjects();
		switch (world)
		{
		case 0:
		case 1:
			AllocOverlayItems(2);	//Only two butterflies.
			nOIPosX = new int[gardenLeavesNumber + 10];
			nOIPosY = new int[gardenLeavesNumber + 10];
			// This replaces the two-entry array that AllocOverlayItems just created.
			overlayItemCurrFrame = new int[2];
			for (int i = 0; i < 2; i++)
				overlayItemsActive[i] = false;	//Deactivate butterflies.
			updateOIFrameTimer[0] = 1;
			// The second butterfly's frame timer starts 20 ticks behind the first, so the two do
			// not flap in step.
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
				// Only quads 0 and 1 are looked up, so the remaining items alternate between them
				// by index parity.
				if (i > 1) overlayItemsQuadIdx[i] = overlayItemsQuadIdx[i % 2];
				// Positions are kept in hundredths of a pixel, so a random pixel is scaled by 100
				// and translations subtract dx * 100 per pixel of scroll.
				nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
				nOIPosY[i] = randomizer.nextInt(render.screenHeight) * 100;
				
				nOISpeedY[i] = randomizer.nextInt(5) + 4;	//4 - 8
				nOISpeedX[i] = 1 - randomizer.nextInt(3);
			}
			break;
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
				// Every spark reuses the single quad looked up for item 0.
				if (i > 0) overlayItemsQuadIdx[i] = overlayItemsQuadIdx[0];
				nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
				nOIPosY[i] = randomizer.nextInt(render.screenHeight) * 100;
				
				// Vertical speed is already in position units: -300 to -900, so sparks rise.
				// Bubble and snow speeds, 4 to 8, are not scaled.
				nOISpeedY[i] = (-3 - randomizer.nextInt(7)) * 100;
				nOISpeedX[i] = 4 - randomizer.nextInt(8);
			}
			break;
		default:
			break;
		}
	}

	public void TranslateOverlayItems(byte world, int dx, int dy)
	{
		switch (world)
		{
		case 0:
		case 1:
			for (int i = 0; i < 2; i++)		//Butterflies.
				if (overlayItemsActive != null && overlayItemsActive[i])
				{
				for (int j = 1; j < 4; j++)		//Offset for butterflies positions.
				{
					// Butterfly positions are stored in blocks of five per butterfly, and only
					// slots 1 to 3 of each block shift with the scroll. With two butterflies the
					// highest index touched is 8, within the gardenLeavesNumber + 10 array.
					nOIPosX[i * 5 + j] -= dx * 100;
					nOIPosY[i * 5 + j] -= dy * 100;
				}
				}
			break;
		case 3:
		case 4:
			for (int i = 0; i < overlayItemsNo; i++)		//Fireflies.
				if (overlayItemsActive != null && overlayItemsActive[i])
				{
				for (int j = 1; j < 3; j++)		//Offset for fireflies positions.
				{
					// Firefly and bee positions use blocks of four per item, shifting slots 1 and
					// 2. Three items reach index 10, inside the 12-entry arrays.
					nOIPosX[i * 4 + j] -= dx * 100;
					nOIPosY[i * 4 + j] -= dy * 100;
				}
				}
			break;
		case 5:			//Bubbles.
			
			// This needs the overlay set up for world 5 first; overlayCurrAtlas and
			// overlayItemsQuadIdx are read before the null check on nOIPosX.
			ovrItemHeightP2 = (int) overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0]) / 2;
			if (nOIPosX != null)
			for (int i = 0; i < overlayItemsNo; i++)
			{
				nOIPosX[i] -= dx * 100;
				nOIPosY[i] -= dy * 100;
				
				// A bubble that drifts fully off one horizontal edge re-enters at the other,
				// shifted by screen width plus half its height so it appears just outside the far
				// edge instead of popping in. Only X wraps here; bubbles leaving vertically are
				// not wrapped in this method.
				if (nOIPosX[i] + ovrItemHeightP2 * 100 < 0)	nOIPosX[i] += (render.screenWidth + ovrItemHeightP2) * 100;
				if (nOIPosX[i] - ovrItemHeightP2 * 100 >= render.screenWidth * 100) nOIPosX[i] -= (render.screenWidth + ovrItemHeightP2) * 100;
			}
			break;
		case 6:			//Snow.
			
			ovrItemHeightP2 = (int) overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0]) / 2;
			if (nOIPosX != null)
			for (int i = 0; i < overlayItemsNo; i++)
			{
				nOIPosX[i] -= dx * 150;
				nOIPosY[i] -= dy * 150;
				
				if (nOIPosX[i] + ovrItemHeightP2 * 100 < 0)	nOIPosX[i] += (render.screenWidth + ovrItemHeightP2) * 100;
				if (nOIPosX[i] - ovrItemHeightP2 * 100 >= render.screenWidth * 100) nOIPosX[i] -= (render.screenWidth + ovrItemHeightP2) * 100;
				
				if (nOIPosY[i] + ovrItemHeightP2 * 100 < 0)	nOIPosY[i] += (render.screenHeight + ovrItemHeightP2) * 100;
				if (nOIPosY[i] - ovrItemHeightP2 * 100 >= render.screenHeight * 100) nOIPosY[i] -= (render.screenHeight + ovrItemHeightP2) * 100;
			}
			break;
		case 7:			//Hell.
			
			if (nOIPosX != null)
			for (int i = 0; i < overlayItemsNo; i++)
			{
				// Sparks scroll at double speed horizontally (200 per pixel) and 1.5x vertically,
				// a parallax effect. Wrapping uses the plain screen size with no sprite margin.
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

}
