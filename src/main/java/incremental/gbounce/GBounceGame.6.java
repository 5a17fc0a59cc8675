package incremental.gbounce;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame {

	public int[] nOIPosX, nOIPosY;
	public int[] nOISpeedX, nOISpeedY;

	public int ovrCx;
	public int ovrCy;
	public int ovrIx;
	public int ovrMod;

	public Random randomizer = new Random();

	public int dt = 0;

	public int spawnNewItemTimer;

	public int[] overlayItemsTimerFull;
	public int[] overlayItemsTimer;
	public boolean[] overlayItemsActive;
	public int[] updateOIFrameTimer;
	public int[] overlayButterflyAnimSeq;
	public int[] overlayBugAnimSeq;
	public int[] overlayItemCurrFrame;

	int[] ovrOldx;

	int ovrItemWidthP2;
	int ovrItemHeightP2;

	GLAtlas overlayCurrAtlas;
	int[] overlayItemsQuadIdx;

	byte overlayItemsNo;

	GBounceRenderer render;

	/**
	 * Draws the ambient overlay for the given world and, when bUpdate is true, also advances
	 * timers and positions by dt. With bUpdate false it redraws the current state, but expired or
	 * offscreen items can still be deactivated. Worlds 0 and 1 draw at most two garden items, 3
	 * and 4 draw bugs, 5 to 7 draw particle fields, and any other world draws nothing.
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

						// Adds whole frame durations until the timer is positive again, so a large
						// dt skips the overrun but advances only one frame. A frame value other
						// than 0, 1 or 2 would make this loop forever, and frames wrap only at
						// overlayButterflyAnimSeq.length.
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

					// Each garden item follows a 5-point polyline, so item i owns nOIPosX[i*5 ..
					// i*5+4]. ovrIx is 0 to 3 here, because a timer of 4*segmentTime or more was
					// already rejected, so index ovrIx+1 never leaves the item's block. Positions
					// are stored at 100 times pixel scale: with points 0 and 50000 and ovrMod
					// 1250, the result is 25000, which is pixel 250.
					ovrCx = nOIPosX[i * 5 + ovrIx] + ((nOIPosX[i * 5 + ovrIx + 1] - nOIPosX[i * 5 + ovrIx]) * ovrMod) / segmentTime;
					ovrCy = nOIPosY[i * 5 + ovrIx] + ((nOIPosY[i * 5 + ovrIx + 1] - nOIPosY[i * 5 + ovrIx]) * ovrMod) / segmentTime;

					ovrCx /= 100;
					ovrCy /= 100;

					
					
					// The first segment is skipped because items spawn offscreen, and checking
					// there would remove them before they enter the screen.
					if (ovrIx > 0 && (ovrCx + ovrItemWidthP2 < 0 || ovrCx - ovrItemWidthP2 > render.screenWidth || ovrCy + ovrItemHeightP2 < 0 || ovrCy - ovrItemHeightP2 > render.screenHeight)) {
						overlayItemsActive[i] = false;
						continue;
					}




					// The sprite faces the direction of horizontal travel on the current segment.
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

			if (bUpdate)
				spawnNewItemTimer += dt;
			// Spawning is tried every 2 seconds, and it may add nothing if the random rolls fail.
			if (spawnNewItemTimer > 2000) {
				spawnNewItemTimer = 0;
				GenerateNewGardenOverlayObj();
			}

			break;

		case 3:

		case 4:

			// When updateOIFrameTimer is null, the bug arrays are taken as not yet allocated for
			// this world.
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

					// De Casteljau evaluation with t = iV/osT in integer math. Each lerp divides
					// by osT, so some precision is lost. With coordinates at x100 scale up to
					// about 10^5 and osT under 5000, the products stay within int range.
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

					ovrCx = px123 / 100;
					ovrCy = py123 / 100;

					// remove item if it's offscreen
					if (iV > 500 && (ovrCx + ovrItemWidthP2 < 0 || ovrCx - ovrItemWidthP2 > render.screenWidth || ovrCy + ovrItemHeightP2 < 0 || ovrCy - ovrItemHeightP2 > render.screenHeight)) {
						overlayItemsActive[i] = false;
						continue;
					}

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

					// Facing comes from movement since the previous drawn frame, kept in ovrOldx.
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

			// The wobble amplitude is a 50th of the screen width, in the same x100 units as the
			// positions. A width of 800 gives 1600.
			int wobbleDist = render.screenWidth / 50 * 100;

			overlayCurrAtlas.BindTex(gl, render);

			for (i = 0; i < overlayItemsNo; i++) {

				if (bUpdate) {
					nOIPosX[i] -= dt * nOISpeedX[i];
					nOIPosY[i] -= dt * nOISpeedY[i];
				}

				// Recycles an item that has left the top of the screen to the bottom edge at a
				// random x. The y speed is 4 to 8 and the x speed is -1 to 1.
				if (nOIPosY[i] < 0) {
					nOIPosY[i] = render.screenHeight * 100;
					nOIPosX[i] = (randomizer.nextInt(render.screenWidth)) * 100;
					nOISpeedY[i] = randomizer.nextInt(5) + 4;
					nOISpeedX[i] = 1 - randomizer.nextInt(3);
				}

				// A triangle wave from nOIPosY. The offset rises over the first wobbleDist of mod
				// and falls over the second, so the item sways from side to side as it moves.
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

				if (nOIPosY[i] > render.screenHeight * 100)
				{
					// Restarts just above the top edge. Here y grows downward, opposite to world
					// 5.
					nOIPosY[i] = -500;
					nOIPosX[i] = (randomizer.nextInt(render.screenWidth)) * 100;
					nOISpeedY[i] = randomizer.nextInt(5) + 2;
					nOISpeedX[i] = 2 - randomizer.nextInt(4);
				}

				gl.glPushMatrix();
				gl.glTranslatef(nOIPosX[i] / 100, nOIPosY[i] / 100, 0f);

				// The first half of the items use quad 0 and the rest use quad 1.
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
					// The y speed is stored already multiplied by 100, so dividing here keeps the
					// y step at the same scale as the x step.
					nOIPosY[i] += dt * nOISpeedY[i] / 100;
					nOIPosX[i] += dt * nOISpeedX[i];
				}

				// X wraps around horizontally, so items leaving one side come back on the other.
				if (nOIPosX[i] < 0)
					nOIPosX[i] += render.screenWidth * 100;
				if (nOIPosX[i] >= render.screenWidth * 100)
					nOIPosX[i] -= render.screenWidth * 100;

				if (nOIPosY[i] <= 0)
				{
					nOIPosY[i] = render.screenHeight * 100;
					nOIPosX[i] = (randomizer.nextInt(render.screenWidth)) * 100;
					// A negative speed of -300 to -900 moves y toward 0, where the item respawns
					// at the bottom.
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
	 * Each inactive bug slot is activated with a 50% chance. Bug i uses 4 control points at
	 * nOIPosX[i*4 .. i*4+3]. Points 0 and 3 are placed offscreen by a sixth to half a screen, and
	 * points 1 and 2 are placed on screen.
	 */
	public void GenerateNewOverlayBug(byte world) {

		int i, m, rnd;

		for (i = 0; i < overlayItemsNo; i++)
			if (!overlayItemsActive[i] && randomizer.nextInt(100) < 50) {
				overlayItemsActive[i] = true;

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

				// In world 3 bugs enter and leave only through the left or right side.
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

				for (m = 1; m < 3; m++) {
					nOIPosX[i * 4 + m] = randomizer.nextInt(render.screenWidth);
					nOIPosY[i * 4 + m] = randomizer.nextInt(render.screenHeight);
				}

				// Scales everything to x100 fixed point only after all four points are set in
				// pixel units.
				for (m = 0; m < 4; m++) {
					nOIPosX[i * 4 + m] *= 100;
					nOIPosY[i * 4 + m] *= 100;
				}

				overlayItemsTimer[i] = 0;
				// The flight lasts 2 to 5 seconds.
				overlayItemsTimerFull[i] = randomizer.nextInt(3000) + 2000;

			}

	}

	/**
	 * A slot is filled with a 75% chance when both garden slots are empty, and with 30% when the
	 * other slot is already active. Endpoints 0 and 4 are placed offscreen and points 1 to 3 on
	 * screen. The frame timers are not reset here.
	 */
	public void GenerateNewGardenOverlayObj() {

		int m, i;

		for (i = 0; i < 2; i++)
			if ((!overlayItemsActive[i] && overlayItemsActive[1 - i] && randomizer.nextInt(100) < 30) || (!overlayItemsActive[i] && !overlayItemsActive[1 - i] && randomizer.nextInt(100) < 75)) {
				overlayItemsActive[i] = true;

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

}
