/*
 * Simulates and draws the player's ball, which is pushed by a gravity-like force, collides with
 * level line segments, animates its rolling, squashing and blinking, and plays an orbit-and-shrink
 * sequence once it reaches the level target. Each frame, Update runs fixed 20 ms physics steps.
 * Each step integrates velocity, then resolves every visible line through CheckLineCollision,
 * which feeds its inputs to ComputeClosestPoint and SegmentIntersection through shared underscore
 * fields and the c2x/c2y working position. Draw or BatchDraw then render from the state Update
 * left behind. Reset must run before the ball takes part in play, because it sets the radius, sets
 * bEnabled and clears the reached-target flag.
 */
package incremental.gbounce;

import javax.microedition.khronos.opengles.GL10;

/**
 * All state is held in public fields that the game and renderer read and write directly; most
 * methods take no arguments and communicate through these fields.
 */
class GBounceBall
{
	/**
	 * Starts disabled and marked as having reached the target, so Update takes the orbit branch
	 * and the draw methods draw nothing until Reset enables the ball.
	 */
	public GBounceBall(){
		bRestorePrevPos = false;
		
		absorbeScaleBallTimer = -1;
		orbitBallTimer = 0;
		orbitAngle = 0;
		orbitBallPX = 0;
		orbitBallPY = 0;
		ballOrbitRadius = 0;
		
		lastCollisionNormalX = 0;
		lastCollisionNormalY = 0;
		lastCollNormAngleWithSpd = 0;
		lastScaleTimer = 0;
		lastCollisionTimer = 0;
		ignoreLine = -1;
		bUseSensor = false;
		
		eyesDisplX = 0;
		eyesDisplY = 0;
		
		closestX = 0;
		closestY = 0;
		
		maxVel = 10;
		
		constUpdateTime = 20;
		updateTimer = 0;
		intersectX = 0;
		intersectY = 0;
		bIntersection = false;
		
		animTimer = 0;
		nCurrFrame = 0;
		nCurrRotPos = 0;
		
		bCollision = false;
		
		nextBlinkTimer = 1000;
		blinkTimer = 0;
		currentColAngle = 0;
		currentVelAngle = 0;
		vxn = 0;
		vyn = 0;
		
		velocity2 = 0;
		splashAngle = 0;
		nSplashFramesNo = 0;
		ballSplashVecX = null;
		ballSplashVecY = null;
		ballSplashAngles = null;
		ballSplashFrames = null;
		firstStepSplashVal = 5;
		secondStepSplashVal = 30;
		thirdStepSplashVal = 20;
		currRot = 0;
		
		bExplosion = false;
		nExplTimer = 0;
		nExplFrame = 0;
		nSleepTimer = 0;
		
		bEnabled = false;
		
		bHasReachedTarget = true;
		bLastLineCollided = false;
		
		nIntersectionCounter = 0;
		nBounceCounter = 0;
		LeftRightKeyTimer = 0;
		LeftKeyPressed = false;
		RightKeyPressed = false;
		
		posX = 33000;
		posY = 20000;
		velX = 0;
		velY = 0;
		gForceX = 0;
		gForceY = 5.0f;
		
		InitSplashBallVectors();
	}
		
	/**
	 * Position and velocity are in level units; velocity is added to position once per 20 ms
	 * physics step.
	 */
	public float posX; 
	public float posY;
	public float velX;
	public float velY;
	public float gForceX;
	public float gForceY;
	
	/**
	 * -1 means no shrink animation is running; the draw methods scale the ball only while this is
	 * zero or more.
	 */
	public short absorbeScaleBallTimer;
	public short orbitBallTimer;
	public int orbitAngle;
	public short orbitBallPX;
	public short orbitBallPY;
	public int ballOrbitRadius;
	
	public float orbitStartX;
	public float orbitStartY;
	
	public float radius; 
	/**
	 * Force pairs copied into gForceX/gForceY by PlayerGForce and DefaultGForce when the tilt
	 * sensor is not in use.
	 */
	public float playerGForceX;
	public float playerGForceY;
	public float defaultGForceX;
	public float defaultGForceY;
	
	/* State variables */
	public float lastX; 
	public float lastY;
	/**
	 * Working position during one physics step; each CheckLineCollision call may push it, and
	 * later lines see the pushed value.
	 */
	public float c2x; 
	public float c2y;
	/**
	 * Unit normal of the last resolved contact, pointing away from the line; the draw methods use
	 * it to pick the squash frame and eye offset.
	 */
	public float lastCollisionNormalX; 
	public float lastCollisionNormalY;
	public float lastCollNormAngleWithSpd;
	public int lastScaleTimer; 
	/**
	 * Milliseconds since the last bounce; the draw methods react only while it is under 250.
	 */
	public int lastCollisionTimer;
	public int ignoreLine;
	public boolean bUseSensor;
	
	/**
	 * Offset of the eyes from the ball centre, rebuilt by each draw call before it is used.
	 */
	float eyesDisplX; 
	float eyesDisplY;
	
	/* Closest point variables */
	public float closestX; 
	/**
	 * Output of ComputeClosestPoint.
	 */
	public float closestY;
	/**
	 * Segment endpoints read by ComputeClosestPoint; CheckLineCollision copies them from the
	 * _lineCol fields.
	 */
	public short _closePtP1x; 
	public short _closePtP1y; 
	public short _closePtP2x; 
	public short _closePtP2y; 
	
	/**
	 * The segment being tested by CheckLineCollision, set by Update before each call.
	 */
	public short _lineColP1x;
	public short _lineColP1y;
	public short _lineColP2x; 
	public short _lineColP2y;
	
	/**
	 * Per-axis speed limit applied in each physics step.
	 */
	public float maxVel; 
	/**
	 * Squared speed after the last Update, compared with the squared splash thresholds below.
	 */
	public float velocity2;
	/**
	 * Length in milliseconds of one physics step and of one roll-animation tick.
	 */
	public int constUpdateTime;
	public int updateTimer;

	/* Segment intersection data */
	public short _segIntP1x; 
	/**
	 * Inputs of SegmentIntersection: P1-P2 is the level line, P3-P4 is the ball's movement for
	 * this step.
	 */
	public short _segIntP1y;
	public short _segIntP2x;
	public short _segIntP2y;
	public float _segIntP3x;
	public float _segIntP3y;
	public float _segIntP4x;
	public float _segIntP4y;
	public int intersectX;
	public int intersectY;
	public boolean bIntersection;
	
	public final byte MAX_TRAIL_VALS = 4;
	/**
	 * Index 0 holds the newest trail position and index 3 the oldest; Update shifts them once per
	 * frame, not once per physics step.
	 */
	public float[] lastBallPosX = new float[ MAX_TRAIL_VALS ]; /* ball trail length */
	public float[] lastBallPosY = new float[ MAX_TRAIL_VALS ]; /* ball trail length */
	
	/**
	 * When set, the next Reset uses prevPosX/prevPosY instead of the level start position, and
	 * Reset clears the flag.
	 */
	public boolean bRestorePrevPos;
	
	public int prevPosX;
	public int prevPosY;
	
	public short animTimer;
	/**
	 * Nine roll frames (0 to 8) for each of four rotation positions, stepped by
	 * SetNextFrameAnimation.
	 */
	public byte nCurrFrame;
	public int nCurrRotPos;		
	
	public boolean bCollision;
	/**
	 * The eyes are hidden while blinkTimer is above zero; nextBlinkTimer counts down to the next
	 * blink.
	 */
	public short nextBlinkTimer;
	public short blinkTimer;
	
	/**
	 * Angles in radians, both built with atan2(x, -y) so that they can be subtracted to compare
	 * the velocity direction with the contact normal.
	 */
	public double currentColAngle; 
	public double currentVelAngle; 
	public double vxn; 
	public double vyn; 
	
	/* Ball splash data */
	public short splashAngle; 
	/**
	 * Eight splash directions and their frames, built by InitSplashBallVectors.
	 */
	public byte nSplashFramesNo;
	public float[] ballSplashVecX;
	public float[] ballSplashVecY;
	public double[] ballSplashAngles;
	public byte[] ballSplashFrames;
	
	/**
	 * Thresholds on squared speed: 5, 30 and 20 correspond to speeds of about 2.24, 5.48 and 4.47
	 * units per step.
	 */
	public short firstStepSplashVal;
	public short secondStepSplashVal;
	public short thirdStepSplashVal;
	
	public byte currRot;
	public boolean bExplosion;
	public short nExplTimer;
	public byte nExplFrame;
	public int nSleepTimer;
	
	public boolean bEnabled;
	public boolean bHasReachedTarget;
	public boolean bLastLineCollided;
	
	/**
	 * Counts crossing corrections made by CheckLineCollision.
	 */
	public int nIntersectionCounter;
	public int nBounceCounter;
	public int LeftRightKeyTimer;
	public boolean LeftKeyPressed;
	public boolean RightKeyPressed;
	
	/**
	 * Reads of nSleepTimer, LeftRightKeyTimer and the key flags elsewhere decide idle hints;
	 * nSleepTimer grows each frame and input methods reset it.
	 */
	public float targetOrbitDx;
	public float targetOrbitDy;
	
	/**
	 * With the sensor active the force is left to UpdateSensorGForce, so this only applies to key
	 * control.
	 */
	public void DefaultGForce() {
		if(bEnabled) {
			if(!bUseSensor) {
				gForceX = defaultGForceX; 
				gForceY = defaultGForceY;
			}
		}
	}
	/**
	 * nSleepTimer is cleared even in sensor mode, because any player action counts as activity for
	 * the idle arrow.
	 */
	public void PlayerGForce() {
		if(bEnabled) {
			if(!bUseSensor) {
				gForceX = playerGForceX; 
				gForceY = playerGForceY;
			}
			nSleepTimer = 0;
		}
	}
	
	/**
	 * Adds ix*power and iy*power directly to the velocity; for example ix=1, iy=0, power=3 adds 3
	 * to velX. The maxVel clamp only takes effect in the next physics step.
	 */
	public void ApplyImpulse(float ix, float iy, float power) {
		if(bEnabled) {
			velX += ix * power;
			velY += iy * power;
			nSleepTimer = 0;
		}
	}
	
	/**
	 * Builds eight directions 45 degrees apart. Integer division makes the start angle 22 + 90 =
	 * 112 degrees for i=0, then 67, 22, -23 and so on.
	 */
	public void InitSplashBallVectors()
	{
		nSplashFramesNo = 8;
		ballSplashVecX = new float[ nSplashFramesNo ];
		ballSplashVecY = new float[ nSplashFramesNo ];
		
		splashAngle = (short)(360/nSplashFramesNo);
		
		ballSplashAngles = new double[ nSplashFramesNo ];
		
		int i;
		for ( i = 0; i < nSplashFramesNo; i++ )
		{
			// The stored angle is atan2(x, y), which equals 90 degrees minus the build angle. This
			// gives, in degrees, -22, 23, 68, 113, 158 and then wrapped values -157, -112, -67, so
			// the list rises except at the jump between index 4 and index 5.
			ballSplashVecX[i] = (float)Math.cos( ( splashAngle/2 + 90 - splashAngle * i ) * Math.PI / 180.0 );
			ballSplashVecY[i] = (float)Math.sin( ( splashAngle/2 + 90 - splashAngle * i ) * Math.PI / 180.0 );
			
			ballSplashAngles[i] = Math.atan2( ballSplashVecX[i], ballSplashVecY[i] );
		}
		// Frame for each angular sector; the pattern 2,1,0,3 repeats, so opposite sectors share a
		// frame.
		ballSplashFrames = new byte[ nSplashFramesNo ];
		ballSplashFrames[0] = 2;
		ballSplashFrames[1] = 1;
		ballSplashFrames[2] = 0;
		ballSplashFrames[3] = 3;
		ballSplashFrames[4] = 2;
		ballSplashFrames[5] = 1;
		ballSplashFrames[6] = 0;
		ballSplashFrames[7] = 3;
	}
	
	/**
	 * The position comes either from the saved restart point or from the level start. lastX/lastY
	 * are set equal to it so that the first step's movement segment has zero length.
	 */
	public void Reset( GBounceGame game, GBounceLevel level )
	{
		if( bRestorePrevPos )
		{
			bRestorePrevPos = false;
			posX = prevPosX;
			posY = prevPosY;
		}
		else
		{
			posX = level.startPosX;
			posY = level.startPosY;
		}
		
		lastX = posX;
		lastY = posY;
		radius = 13;
		nextBlinkTimer = 1000;
		velX = 0;
		velY = 0;
		gForceX = 0;
		// Forces are zeroed before game.SetDefaultsGForces is called, and bEnabled is set first so
		// that any DefaultGForce or PlayerGForce call made from there is not ignored.
		gForceY = 0;
		
		// -1 stops the shrink scaling from the previous finish.
		absorbeScaleBallTimer = -1;
				
		bHasReachedTarget = false;		
		
		game.playerTime = 0;
		bEnabled = true;
		
		/* Set default player gforce */
		game.SetDefaultsGForces();
	}
	
	/**
	 * Maps raw sensor readings to force, with x inverted. For example, sX=10 gives gForceX=-0.2;
	 * sY=10 gives 0.2, while sY=-10 gives -0.5, because negative readings are divided by 20
	 * instead of 50.
	 */
	public void UpdateSensorGForce(float sX, float sY) {
		if(bEnabled) {
			gForceX = -sX/50.f;
			if(sY >= 0.f)
				gForceY = sY/50.f;
			else
				gForceY = sY/20.f;
			nSleepTimer = 0;	
		}
	}
	
	/**
	 * Queues every ball quad with an explicit position and scale into the shared atlas batch, then
	 * renders the batch in one go. It picks frames with the same rules as Draw.
	 */
	public void BatchDraw( GL10 gl, GBounceGame game ) {
		eyesDisplX = 0.f;
		eyesDisplY = 0.f;
		GLAtlas atlasExtra = game.atlasExtra;
		if( bEnabled ) {
			atlasExtra.ResetBatchDraw();
			
			// While the finish shrink runs, the scale is timer / PORTAL_CLOSING_TIME. The timer
			// starts at 1.5 times that time, so the scale goes from 1.5 down to 0.
			float ballScale = 1.f;
			if(bHasReachedTarget && absorbeScaleBallTimer >= 0) {
				ballScale = (float) absorbeScaleBallTimer / game.PORTAL_CLOSING_TIME;
			}
			
			int i;
			/* ball trail */
			if( !bHasReachedTarget ) {
				// Draws from oldest to newest, so newer trail quads sit on top. An extra quad at
				// each midpoint (the last one between the newest trail point and the ball) makes
				// the trail continuous, and the two float arguments shrink as i grows.
				for(  i = 3; i >= 0; --i ) {					
					atlasExtra.AddNewBatchQuad( game.ballBackIdx, false, (byte)4, (byte)0, (byte)0, 0.8f - i*0.17f, 0.7f - i*0.15f, lastBallPosX[i], lastBallPosY[i] );
					if(i > 0)
						atlasExtra.AddNewBatchQuad( game.ballBackIdx, false, (byte)4, (byte)0, (byte)0, 0.8f - i*0.17f, 0.7f - i*0.15f - 0.05f, (lastBallPosX[i] + lastBallPosX[i - 1])/2, (lastBallPosY[i] + lastBallPosY[i - 1])/2 );
					else 
						atlasExtra.AddNewBatchQuad( game.ballBackIdx, false, (byte)4, (byte)0, (byte)0, 0.8f - i*0.17f, 0.7f - i*0.15f - 0.05f, (lastBallPosX[i] + posX)/2, (lastBallPosY[i] + posY)/2 );
				}
			}
			
			int currSplashFrame = 0;
			// Used only within 250 ms of a bounce and above squared speed 5; otherwise the plain
			// ball back is drawn.
			if(lastCollisionTimer < 250 && velocity2 > firstStepSplashVal) {
				/* Determine ball splash state */
				currentColAngle = Math.atan2( lastCollisionNormalX, -lastCollisionNormalY );
				// Finds the sector whose lower bound is at or below the normal angle. Index 4 is
				// skipped because its upper neighbour, index 5, wraps to a negative angle, so no
				// value could satisfy both bounds.
				for ( i = 0; i < nSplashFramesNo - 1; i++ )
				{
					if ( i != 4 && ( currentColAngle >= ballSplashAngles[i] ) && ( currentColAngle < ballSplashAngles[i+1] ) )
					{
						currSplashFrame = ballSplashFrames[i];
					}
				}
				
				// The sector that spans the ±pi wrap, from 158 degrees up to pi and from -pi up to
				// -157 degrees.
				if ( ( ( currentColAngle >= ballSplashAngles[4] ) && ( currentColAngle <= Math.PI ) ) || 
					 ( ( currentColAngle < ( ballSplashAngles[5] ) ) && ( currentColAngle >= ( -Math.PI ) ) ) )
				{
					currSplashFrame = ballSplashFrames[4];
				}
				
				// The last sector, from index 7 (-67 degrees) to index 0 (-22 degrees), lies
				// outside the loop, which only compares i with i+1 up to 6 and 7.
				if ( ( currentColAngle >= ballSplashAngles[nSplashFramesNo - 1] ) && ( currentColAngle < ballSplashAngles[0] ) )
				{
					currSplashFrame = ballSplashFrames[nSplashFramesNo - 1];
				}
				
				// A difference near pi (between 2.6 and 3.5 radians) means the velocity before the
				// bounce pointed against the contact normal, so the ball hit nearly head-on.
				float fAng = (float)Math.abs( currentColAngle - currentVelAngle );

				// The stronger squash frame is shown for the first 125 ms of a fast, head-on hit.
				if( lastCollisionTimer < 125 && velocity2 > secondStepSplashVal &&	fAng > 2.6f	&& fAng < 3.5f ) {						
					atlasExtra.AddNewBatchQuad( game.ballSquash2Idx, true, (byte)4, (byte)currSplashFrame, (byte)0, 1, 1, posX, posY );
				} else {
					atlasExtra.AddNewBatchQuad( game.ballSquash1Idx, true, (byte)4, (byte)currSplashFrame, (byte)0, 1, 1, posX, posY );
				}
				
				// Starts the scene scale effect only in the first 20 ms after a hit, only if more
				// than 1000 ms have passed since the last one, and only while the game is not
				// already scaling.
				if ((lastCollisionTimer < 20 ) && ( lastScaleTimer > 1000 ) &&
						( velocity2 > thirdStepSplashVal ) && (game.sceneScaleState == 0) &&
					 ( fAng > 2.6f ) && ( fAng < 3.5f ) )
				{
					lastScaleTimer = 0;
					/* Start the scale animation */
					game.sceneScaleState = 1;					
				}
				
				// The eyes move against the normal in a triangle over time. With radius 13 the
				// offset is 26 * t / 125, reaching 26 at t=125 ms, then falls back to 0 at 250 ms;
				// at t=62 it is about 12.9.
				float dispLength = 2 * radius;
			    if ( ( velocity2 > secondStepSplashVal ) && 
			             ( fAng > 2.6f ) &&
			             ( fAng < 3.5f ) )
				{
					if ( lastCollisionTimer < 125 )
					{
						eyesDisplX = -lastCollisionNormalX * (lastCollisionTimer*dispLength/125.0f);
						eyesDisplY = -lastCollisionNormalY * (lastCollisionTimer*dispLength/125.0f);
					}
					else
					{
						eyesDisplX = -lastCollisionNormalX * ((250-lastCollisionTimer)*dispLength/125.0f);
						eyesDisplY = -lastCollisionNormalY * ((250-lastCollisionTimer)*dispLength/125.0f);
					}
				} 	
			}
			else {
				atlasExtra.AddNewBatchQuad( game.ballBackIdx, false, (byte)4, (byte)0, (byte)0, ballScale, ballScale, posX, posY );
			}
			
			// Mouth and eyes use the 9-frame roll animation, with the rotation position as a
			// separate argument.
			atlasExtra.AddNewBatchQuad( game.ballMouthIdx, true, (byte)9, game.theBall.nCurrFrame, (byte)game.theBall.nCurrRotPos, ballScale, ballScale, posX, posY );
			// The eyes are skipped during a blink.
			if( game.theBall.blinkTimer <= 0 ) {
				atlasExtra.AddNewBatchQuad( game.ballEyes1Idx, true, (byte)9, game.theBall.nCurrFrame, (byte)game.theBall.nCurrRotPos, ballScale, ballScale, posX + eyesDisplX, posY + eyesDisplY );
			}
			
			gl.glEnable( GL10.GL_BLEND );
			
			atlasExtra.RenderBatchQuads( gl );
		}
	}
	
	/**
	 * Draws with GL matrix transforms relative to the current matrix. The trail offsets are
	 * lastBallPos minus pos, so the caller's matrix is expected to be at the ball's position
	 * already.
	 */
	public void Draw( GL10 gl, GBounceGame game ) {
		eyesDisplX = 0.f;
		eyesDisplY = 0.f;
		if( bEnabled ) {
			
			/* Draw the ball */
			if( bHasReachedTarget && (absorbeScaleBallTimer >= 0) ) {
				// Applies the same 1.5-to-0 shrink as BatchDraw, through the current matrix.
				gl.glScalef((float) absorbeScaleBallTimer / game.PORTAL_CLOSING_TIME, (float) absorbeScaleBallTimer / game.PORTAL_CLOSING_TIME, 1);
			}
			
			int i;
			if( !bHasReachedTarget ) {
				/* Draw ball trail */
				for(  i = 3; i >= 0; --i ) {
					// Each trail quad gets its own pushed matrix, so its offset, scale and alpha
					// do not carry over; the colour is reset to opaque white after the loop.
					gl.glPushMatrix();
					gl.glTranslatef(lastBallPosX[i] - posX, lastBallPosY[i] - posY, 0);
					gl.glScalef(0.8f - i*0.1f, 0.8f - i*0.1f, 1);
					gl.glColor4f(1, 1, 1, 0.7f - i*0.1f);
					game.atlasExtra.DrawQuad(gl, game.ballBackIdx, false, (byte)4, (byte)0, (byte)0, false);
					gl.glPopMatrix();
				}
				gl.glColor4f(1, 1, 1, 1);
			}
			 
			int currSplashFrame = 0;
			if(lastCollisionTimer < 250 && velocity2 > firstStepSplashVal) {
				/* Determine ball splash state */
				currentColAngle = Math.atan2( lastCollisionNormalX, -lastCollisionNormalY );
				// Frame selection is the same as in BatchDraw; see the sector notes there.
				for ( i = 0; i < nSplashFramesNo - 1; i++ )
				{
					if ( i != 4 && ( currentColAngle >= ballSplashAngles[i] ) && ( currentColAngle < ballSplashAngles[i+1] ) )
					{
						currSplashFrame = ballSplashFrames[i];
					}
				}
				
				if ( ( ( currentColAngle >= ballSplashAngles[4] ) && ( currentColAngle <= Math.PI ) ) || 
					 ( ( currentColAngle < ( ballSplashAngles[5] ) ) && ( currentColAngle >= ( -Math.PI ) ) ) )
				{
					currSplashFrame = ballSplashFrames[4];
				}
				
				if ( ( currentColAngle >= ballSplashAngles[nSplashFramesNo - 1] ) && ( currentColAngle < ballSplashAngles[0] ) )
				{
					currSplashFrame = ballSplashFrames[nSplashFramesNo - 1];
				}
				
				float fAng = (float)Math.abs( currentColAngle - currentVelAngle );

				if( lastCollisionTimer < 125 && velocity2 > secondStepSplashVal &&	fAng > 2.6f	&& fAng < 3.5f ) {						
					game.atlasExtra.DrawQuad( gl, game.ballSquash2Idx, true, (byte)4, (byte)currSplashFrame, (byte)0, false );
				} else {
					game.atlasExtra.DrawQuad( gl, game.ballSquash1Idx, true, (byte)4, (byte)currSplashFrame, (byte)0, false );
				}
				
				if ((lastCollisionTimer < 20 ) && ( lastScaleTimer > 1000 ) &&
						( velocity2 > thirdStepSplashVal ) && (game.sceneScaleState == 0) &&
					 ( fAng > 2.6f ) && ( fAng < 3.5f ) )
				{
					lastScaleTimer = 0;
					/* Start the scale animation */
					game.sceneScaleState = 1;					
				}
				
				float dispLength = 2 * radius;
			    if ( ( velocity2 > secondStepSplashVal ) && 
			             ( fAng > 2.6f ) &&
			             ( fAng < 3.5f ) )
				{
					if ( lastCollisionTimer < 125 )
					{
						eyesDisplX = -lastCollisionNormalX * (lastCollisionTimer*dispLength/125.0f);
						eyesDisplY = -lastCollisionNormalY * (lastCollisionTimer*dispLength/125.0f);
					}
					else
					{
						eyesDisplX = -lastCollisionNormalX * ((250-lastCollisionTimer)*dispLength/125.0f);
						eyesDisplY = -lastCollisionNormalY * ((250-lastCollisionTimer)*dispLength/125.0f);
					}
				} 	
			}
			else {
				game.atlasExtra.DrawQuad(gl, game.ballBackIdx, false, (byte)4, (byte)0, (byte)0, false);
			}
			
			game.atlasExtra.DrawQuad(gl, game.ballMouthIdx, true, (byte)9, game.theBall.nCurrFrame, (byte)game.theBall.nCurrRotPos, false);
			if( game.theBall.blinkTimer <= 0 ) {
				// Moves to the eye offset computed above before drawing the eyes.
				gl.glTranslatef(eyesDisplX, eyesDisplY, 0);
				game.atlasExtra.DrawQuad(gl, game.ballEyes1Idx, true, (byte)9, game.theBall.nCurrFrame, (byte)game.theBall.nCurrRotPos, false);
			}
		}
	}
	
	/**
	 * Solves the two segments in parametric form. ua is the fraction along P1-P2 and ub is the
	 * fraction along P3-P4. For example, P1=(0,0), P2=(10,0), P3=(5,-5), P4=(5,5) give den=100,
	 * ua=ub=0.5 and an intersection at (5,0).
	 */
	public final void SegmentIntersection( ) {
		double ua, ub;
		double den = ( _segIntP4y - _segIntP3y ) * ( _segIntP2x - _segIntP1x ) - 
									  ( _segIntP4x - _segIntP3x ) * ( _segIntP2y - _segIntP1y );
		
		// A zero denominator means the segments are parallel or one has zero length, which is
		// reported as no intersection.
		if( den != 0.0 ) {
			/* Valid intersection, find x point */
			ua = ( ( _segIntP4x - _segIntP3x ) * ( _segIntP1y - _segIntP3y ) ) / den -
				 ( ( _segIntP4y - _segIntP3y ) * ( _segIntP1x - _segIntP3x ) ) / den;
		
			ub = ( ( _segIntP2x - _segIntP1x ) * ( _segIntP1y - _segIntP3y ) ) / den -
				 ( ( _segIntP2y - _segIntP1y ) * ( _segIntP1x - _segIntP3x ) ) / den;

			// Strict bounds mean that touching exactly at an endpoint does not count; the point is
			// taken along P1-P2 and truncated to int.
			if( ( ua > 0 ) && ( ua < 1 ) && ( ub > 0 ) && ( ub < 1 ) ) {
				/* Valid intersection */
								
				intersectX = (int) ( _segIntP2x * ua + _segIntP1x * ( 1.0- ua ) );
				intersectY = (int) ( _segIntP2y * ua + _segIntP1y * ( 1.0- ua ) );
				
				bIntersection = true;	
			}
			else {
				bIntersection = false;
			}
		}
		else { /* Is invalid if div 0 */
			bIntersection = false;	
		}
	}
	
	/**
	 * Projects c2 onto the line through P1 and P2. For P1=(0,0), P2=(10,0) and c2=(4,3), t=0.4
	 * gives (4,0). With segClamp, c2=(-2,3) gives t=-0.2, which is clamped to P1.
	 */
	public final void ComputeClosestPoint( boolean segClamp ) {
		float		APx = ( c2x ) - (_closePtP1x);
		float		APy = ( c2y ) - (_closePtP1y);
		float		ABx = (_closePtP2x) - (_closePtP1x);
		float		ABy = (_closePtP2y) - (_closePtP1y);

		// Squared length of AB
		float ab2 = ABx*ABx + ABy*ABy;

		// Compute projection of AP onto AB
		float ap_ab = (APx*ABx + APy*ABy);
		float t = 0;
		
		// A zero-length segment leaves t at 0, so the result is P1.
		if( ab2 != 0 )
			t = ap_ab / ab2;
		
		// Clamp t from 0 to 1
		if ( segClamp ) {
    		if( t <= 0.0f )
    		{
    			closestX = (_closePtP1x);
    			closestY = (_closePtP1y);
    			return;
    		}
    		else if( t >= 1.0f )
    		{
    			closestX = (_closePtP2x);
    			closestY = (_closePtP2y);
    			return;
    		}
		}
		
		closestX = (_closePtP1x) + ABx * t;
		closestY = (_closePtP1y) + ABy * t;
	}
	
	/**
	 * Resolves the ball against one segment by adjusting c2x/c2y. A move that crossed the line is
	 * pushed back to the side it came from; a move that ends within the radius of the line is
	 * pushed out to exactly radius distance.
	 */
	public final void CheckLineCollision( ) {
		
		bLastLineCollided = false;
		
		_closePtP1x = _lineColP1x;
		_closePtP1y = _lineColP1y;
		_closePtP2x = _lineColP2x;
		_closePtP2y = _lineColP2y;

		// The clamped closest point is used so that segment ends act as rounded corners.
		ComputeClosestPoint( true );
		
		/* Update segment intersection data */
		_segIntP1x = _lineColP1x; 
		_segIntP1y = _lineColP1y;
		_segIntP2x = _lineColP2x;
		_segIntP2y = _lineColP2y;
		_segIntP3x = lastX;
		_segIntP3y = lastY;
		_segIntP4x = c2x;
		_segIntP4y = c2y;
		SegmentIntersection( );
		
		// Crossing case. For example, with the line on y=0, lastY=-5, c2=(4,6) and radius 13, the
		// closest point is (4,0), dist is 6 and the normal is (0,-1). Moving 19 along the normal
		// puts c2 at (4,-13), one radius back on the starting side.
		if( bIntersection ) {
			/* Intersection (crossing) situation */
			nIntersectionCounter++;
			
			/* Resolve by pushing it back */
			float a = closestX - c2x;
			float b = closestY - c2y;
			float dist = (float)Math.sqrt(a*a + b*b); 
			float normalX = a/dist; 
			float normalY = b/dist;
			
			c2x += (radius + dist) * normalX;
			c2y += (radius + dist) * normalY;
			
			lastCollisionNormalX = normalX;
			lastCollisionNormalY = normalY;
			
		}
		else {
			// Touching case. For example, closest=(4,0), c2=(4,10) and radius 13 give dist 10, so
			// c2 is pushed 3 along (0,1) to (4,13). Only this case sets bLastLineCollided.
			float a = c2x - (closestX); 
			float b = c2y - (closestY);
			
			float dist2 = a*a + b*b; 
			float dist = (float)Math.sqrt(dist2);
			
			if( dist2 <= radius*radius ) { // is colliding
				float normalX = a/dist; 
				float normalY = b/dist;
				
				c2x += (radius - dist) * normalX;
				c2y += (radius - dist) * normalY;
				
				lastCollisionNormalX = normalX;
				lastCollisionNormalY = normalY;
				
				bLastLineCollided = true;
			}
		}
	}
	
	/**
	 * Shows a direction arrow toward the next goal whenever the sensor is in use, or after more
	 * than 10000 ms with no player input.
	 */
	public void DrawArrow( GL10 gl, GBounceRenderer render, GBounceLevel lvl ) {
		
		if( bUseSensor || nSleepTimer > 10000 ) {
			
			// The goal is the checkpoint after lastCheckpoint if there is one; the target if
			// lastCheckpoint is the last checkpoint (or if there are no checkpoints and
			// lastCheckpoint is -1); otherwise the first checkpoint.
			int cidx = lvl.lastCheckpoint;
			int tcx, tcy;
			
			if((cidx + 1) > 0 && (cidx + 1) < lvl.checkpointsNo) {
				tcx = lvl.checkpointX[ (cidx + 1) ]; 
				tcy = lvl.checkpointY[ (cidx + 1) ];
			}
			else if(cidx == (lvl.checkpointsNo-1)) {				
				tcx = lvl.targetX;
				tcy = lvl.targetY;
			}
			else if(lvl.checkpointsNo > 0) {
				tcx = lvl.checkpointX[ 0 ]; 
				tcy = lvl.checkpointY[ 0 ];
			}
			else {
				tcx = lvl.targetX;
				tcy = lvl.targetY;
			}
			
			int p1x = (int)posX;
			int p1y = (int)posY;
			int p2x = tcx;
			int p2y = tcy;
			
			int a = p2x-p1x;
			int b = p2y-p1y;
			// a*100/norm is the cosine of the direction as a percentage. It is at least 75 for
			// near-horizontal directions, at most 25 in magnitude for near-vertical ones, and
			// diagonal in between. For example, a=30, b=40 gives norm 50 and 60, so the arrow is
			// diagonal down-right.
			int norm = (int)Math.sqrt(a*a+b*b);
			if(norm == 0) norm = 1;
			int arrowFrame = 0;
			int arrowRot = 0;
			boolean bMirrored = false;
			// quadrant 1
			if( a >= 0 && b >= 0 ) {
				// The sign of b picks the quadrant. Each branch then chooses one of two arrow
				// frames, a quarter-turn rotation and mirroring to cover the eight directions.
				if(a*100/norm >= 75) { //right
					arrowFrame = 0;
					arrowRot = 0;
					bMirrored = false;
				}
				else if (a*100/norm <= 25) { //down
					arrowFrame = 0;
					arrowRot = 1;
					bMirrored = false;
				}
				else { //diag down-right
					arrowFrame = 1;
					arrowRot = 0;
					bMirrored = false;
				}
			}
			// quadrant 2
			else if( a < 0 && b >= 0 ) {
				if(a*100/norm <= -75) { //left
					arrowFrame = 0;
					arrowRot = 0;
					bMirrored = true;
				}
				else if (a*100/norm >= -25) { //down
					arrowFrame = 0;
					arrowRot = 1;
					bMirrored = false;
				}
				else { //diag down-left
					arrowFrame = 1;
					arrowRot = 0;
					bMirrored = true;
				}
			}
			// quadrant 3
			else if( a < 0 && b < 0 ) {
				if(a*100/norm <= -75) { //left
					arrowFrame = 0;
					arrowRot = 0;
					bMirrored = true;
				}
				else if (a*100/norm >= -25) { // up
					arrowFrame = 0;
					arrowRot = 3;
					bMirrored = false;
				}
				else { //diag up-left
					arrowFrame = 1;
					arrowRot = 1;
					bMirrored = true;
				}
			}
			// quadrant 4
			else if( a >= 0 && b < 0 ) {
				if(a*100/norm >= 75) { //right
					arrowFrame = 0;
					arrowRot = 0;
					bMirrored = false;
				}
				else if (a*100/norm <= 25) { // up
					arrowFrame = 0;
					arrowRot = 3;
					bMirrored = false;
				}
				else { //diag up-right
					arrowFrame = 1;
					arrowRot = 2;
					bMirrored = true;
				}
			}
			
			// The matrix is replaced with identity, so the arrow is placed in screen coordinates
			// rather than level coordinates.
			if( bUseSensor ) {
				int arrowW = (int)render.theGame.atlasExtra.GetHeight(render.theGame.arrowIdx);
				
				gl.glPushMatrix();
		        gl.glLoadIdentity(); 
		        gl.glTranslatef(arrowW/2, render.screenHeight - arrowW/2, 0);
		        render.theGame.atlasExtra.DrawQuad(gl, render.theGame.arrowIdx, true, (byte)2, (byte)arrowFrame, (byte)arrowRot, bMirrored);
		        gl.glPopMatrix();
			}
			else {
				// Pulses the idle arrow scale from 0.5 up to nearly 2.5 and back to 0.5 every 500
				// ms of idle time.
				float scl = (nSleepTimer%500) / 250.f;
				gl.glPushMatrix();
		        gl.glLoadIdentity(); 
		        gl.glTranslatef(render.screenWidth/2.0f, render.screenHeight/2.0f, 0);		        
		        gl.glScalef(0.50f + 1*scl, 0.50f + 1*scl, 1);
		        render.theGame.atlasExtra.DrawQuad(gl, render.theGame.arrowIdx, true, (byte)2, (byte)arrowFrame, (byte)arrowRot, bMirrored);
		        gl.glPopMatrix();
			}
		}
	}
	
	
	/**
	 * Moves one roll frame forward or back. Passing frame 8 or frame 0 also turns the rotation
	 * position by one of four steps, so a full cycle is 36 poses.
	 */
	public final void SetNextFrameAnimation( int dir )
	{
		/* Update sprite frame */
		{
			if ( dir > 0 )
				nCurrFrame++;
			else
				nCurrFrame--;
			
			// The rotation changes only on wrap, before the frame is brought back into 0 to 8.
			if ( ( nCurrFrame < 0 ) || ( nCurrFrame > 8 ) )
			{
				switch ( nCurrRotPos )
				{
					case 0:
						if ( dir > 0 )
							nCurrRotPos = 1;
						else
							nCurrRotPos = 3;
						break;
					case 1:
						if ( dir > 0 )
							nCurrRotPos = 2;
						else
							nCurrRotPos = 0;
						break;
					case 2:
						if ( dir > 0 )
							nCurrRotPos = 3;
						else
							nCurrRotPos = 1;
						break;
					case 3:
						if ( dir > 0 )
							nCurrRotPos = 0;
						else
							nCurrRotPos = 2;
						break;						
				}
			}
			if ( nCurrFrame < 0 )
				nCurrFrame = 8;
			if ( nCurrFrame > 8 )
				nCurrFrame = 0;
		}
	}
	
	/**
	 * Advances the ball by dt milliseconds. After reaching the target it only runs the orbit
	 * animation; otherwise it runs the timers, the fixed physics steps, the roll animation and the
	 * target test, in that order.
	 */
	public final void Update( int dt, GBounceLevel lvl, GBounceGame game ) {
		int count;
		
		if(bHasReachedTarget) {
			if(absorbeScaleBallTimer >= 0) {
				// The shrink timer stops at 0 rather than going back to -1, so the ball stays
				// drawn at scale 0.
				absorbeScaleBallTimer -= dt;
				if(absorbeScaleBallTimer <= 0) {
					absorbeScaleBallTimer = 0;
				}
			}
			
			// The orbit radius is stored at 50 times its size and drops by dt each frame. Divided
			// by 50, it shrinks from targetRadius to 0 over targetRadius*50 ms.
			if(ballOrbitRadius > 0) {
				ballOrbitRadius -= dt;
				if(ballOrbitRadius <= 0)
					ballOrbitRadius = 0;
			}
			
			orbitAngle += dt;
			// The orbit angle in degrees is orbitAngle/2 with integer division, so the ball turns
			// about half a degree per millisecond.
			orbitBallPX = (short) (lvl.targetX + ballOrbitRadius/50 * Math.sin((orbitAngle/2) * Math.PI / 180.0 ));
			orbitBallPY = (short) (lvl.targetY + ballOrbitRadius/50 * Math.cos((orbitAngle/2) * Math.PI / 180.0 ));
			
			if(orbitBallTimer > 0) {
				orbitBallTimer -= dt;
				if(orbitBallTimer <= 0)
					orbitBallTimer = 0;
			}
			
			// Blends from the entry point to the orbit point as orbitBallTimer runs from 1000 to
			// 0. At 500 it sits halfway.
			posX = orbitBallPX + (orbitStartX - orbitBallPX)*orbitBallTimer / 1000;
			posY = orbitBallPY + (orbitStartY - orbitBallPY)*orbitBallTimer / 1000;
			
			// Keeps the eyes open and puts the bounce far in the past, so no splash is drawn
			// during the orbit.
			blinkTimer = 0;
			lastCollisionTimer = 10000;
			
			/* Update balls roll animation */
			animTimer += dt * 3 / 7; 
			// The roll animation runs at 3/7 of dt and always backwards while orbiting.
			while ( animTimer > constUpdateTime )
			{
				animTimer -= constUpdateTime;
				SetNextFrameAnimation( -1 );
			}
			return;
		}
		
			LeftRightKeyTimer += dt;
			nSleepTimer += dt;
			lastCollisionTimer += dt;
			lastScaleTimer += dt;
			
			if( blinkTimer >= 0 )
			{
				blinkTimer -= dt;
			}
			
			// The eyes close for 40 ms every 4000 ms, after a first wait of 1000 ms set by Reset.
			if ( nextBlinkTimer >= 0 )	
			{
				nextBlinkTimer -= dt;
				if ( nextBlinkTimer < 0 )
				{
					nextBlinkTimer = 4000;
					blinkTimer = 40;
				}
			}				
			// Only whole 20 ms steps are run and the remainder is carried over. For example, dt=45
			// with an empty timer runs 2 steps and keeps 5 ms.
			updateTimer += dt;
			count = updateTimer/constUpdateTime;
			updateTimer -= constUpdateTime*count;
			
			/* Update ball */
			int i;
			bCollision = false;
			
			float tx, ty;
			// Integer division makes 500/20 = 25, so each step adds 20/25 = 0.8 times the force. A
			// gForceY of 5 adds 4 to velY per step.
			tx = gForceX * constUpdateTime / (500/constUpdateTime);
			ty = gForceY * constUpdateTime / (500/constUpdateTime);
	
			/* Move ball trails, near and far, and set current position */
			
			for( i = 3; i > 0; i-- ) {
				// Shifts the trail once per frame, so index 0 gets the position from before this
				// frame's steps.
				lastBallPosX[i] = lastBallPosX[i - 1];
				lastBallPosY[i] = lastBallPosY[i - 1];
			}
				
			lastBallPosX[0] = posX;
			lastBallPosY[0] = posY;
			
			for( int j = 0; j < count; j++ ) {
			
				/* Move ball as per gforce */
				velX += tx;
				velY += ty;
				
				// Each axis is clamped on its own, so a diagonal speed can exceed maxVel.
				if ( ( velX > 0.0f ) && ( velX > maxVel ) )
					velX = maxVel;
				if ( ( velX < 0.0f ) && ( velX < -maxVel ) )
					velX = -maxVel;
				if ( ( velY > 0.0f ) && ( velY > maxVel ) )
					velY = maxVel;
				if ( ( velY < 0.0f ) && ( velY < -maxVel ) )
					velY = -maxVel;
				
				// The start of this step's movement, which CheckLineCollision uses as the P3 end
				// of the crossing test.
				lastX = posX;
				lastY = posY;
				
				posX += velX;
				posY += velY;
				
				c2x = posX;
				c2y = posY;
				
				/* Check line collisions here */
				int idx;
				// Every visible line is tested against the current c2x/c2y, and corrections build
				// up from one line to the next.
				for( i = 0; i < lvl.visibleLinesNo; i++ ) {
					idx = lvl.visibleLines[i];
					int idx1 = lvl.allLineP1[idx];
					int idx2 = lvl.allLineP2[idx];
					
					_lineColP1x = lvl.pointX[idx1];
					_lineColP1y = lvl.pointY[idx1];
					_lineColP2x = lvl.pointX[idx2];
					_lineColP2y = lvl.pointY[idx2];
		
					CheckLineCollision();
				}
				
				// bIntersection holds the result of the most recent SegmentIntersection call. The
				// collision-only lines are skipped when that call found a crossing.
				if(!bIntersection) {
					for( i = 0; i < lvl.visibleCollLinesNo; i++ ) {
						idx = lvl.visibleCollLines[i];
						int idx1 = lvl.allCollLineP1[idx];
						int idx2 = lvl.allCollLineP2[idx];
						
						_lineColP1x = lvl.pointX[idx1];
						_lineColP1y = lvl.pointY[idx1];					
						_lineColP2x = lvl.pointX[idx2];
						_lineColP2y = lvl.pointY[idx2];
							
						CheckLineCollision();
					}
				}
	
				
				/* Calc new position */
				float diffx = c2x - posX;
				float diffy = c2y - posY;
				
				/* If the position was corrected, handle the bounce */
				if ( ( diffx * diffx + diffy * diffy ) > 0.001f )
				{
					/* Update velocity */
					double velN = Math.sqrt( velX * velX + velY * velY );
					// The velocity direction is recorded before reflection so that the draw
					// methods can tell whether the hit was head-on.
					vxn = velX / velN;
					vyn = velY / velN;
					currentVelAngle = Math.atan2( vxn, -vyn );
					
					/* Start the splash animation */
					lastCollisionTimer = 0;
					
					/* Do reflection */
					float Nx;
	                float Ny;
	                float Nnorm;
	                float vn;
	                Nx = diffx;
	                Ny = diffy;
	                Nnorm = (float)Math.sqrt( Nx * Nx + Ny * Ny );
	                Nx /= Nnorm;
	                Ny /= Nnorm;
	                vn = velX * Nx + velY * Ny;
	                
					// The normal part is reflected with a factor of 5/3 instead of 2, so the
					// rebound keeps 2/3 of the normal speed. For example, a normal speed of -6
					// becomes 4, while the tangential part is unchanged.
					velX -= 2.0f * vn * Nx * 5.0f / 6.0f;
					velY -= 2.0f * vn * Ny * 5.0f / 6.0f;
					
					bCollision = true;
				}
	
				/* Update ball position */
				{
					// The corrected position becomes the real one, so the next step starts outside
					// every line.
					posX = c2x;
					posY = c2y;
				}
			}
			velocity2 = velX * velX + velY * velY;
			/* Update balls roll animation */
			float absSpd = Math.abs(velX);
			// Faster rolling is slowed in the animation. For example, with dt=20, velX=2 adds 40
			// (two frames), while velX=6, which is above 10/3, adds 24 (one frame, 4 left over).
			if( absSpd > maxVel/3 )
				animTimer += dt*absSpd/5;
			else 
				animTimer += dt*absSpd;
			
			while ( animTimer > constUpdateTime ) {
				animTimer -= constUpdateTime;
				
				// When the force points up (gForceY negative), the roll direction is reversed.
				if( gForceY >= 0 ) {
					if ( velX >= 0 ) {
						SetNextFrameAnimation( 1 );
					}
					else {
						SetNextFrameAnimation( -1 );
					}
				}
				else {
					if( velX >= 0 )
						SetNextFrameAnimation( -1 );
					else
						SetNextFrameAnimation( 1 );
				}
			}
			
			/* Check balls intersection with the target */
			if( !bHasReachedTarget ) {
				// Tests against the target with the two radii added, and only while the ball is
				// still in play.
				int dx, dy, rad;
				dx = (int)(posX - lvl.targetX);
				dy = (int)(posY - lvl.targetY);
				rad = (int)(radius + lvl.targetRadius);
				
				// Box test against the target, not a circle; the ball is inside when it lies
				// less than rad from the centre on both axes, the centre itself included.
				if( ( ( dx >= 0 && dx < rad ) || ( (dx < 0) && ((dx*-1) < rad) ) )
						&& ( ( ( dy >= 0 && dy < rad ) || ( (dy < 0) && ((dy*-1) < rad) ) ) ))
				{
					// In non-quick levels with uncollected stars, reaching the target only shows
					// the collect message and play continues. The 3000 ms message is not restarted
					// while it is still showing.
					if( !game.bQuickGame && game.totalStarsNo > 0 &&		
							(game.collectedStarsNo < game.totalStarsNo) ) {
						
						/* Force the player to collect stars if it's the case of classical levels */
						if( game.inGameShowCollectMsg <= 0 ) {
							game.inGameShowCollectMsg = 3000;
							game.tutScaleMsg = 0;
						}
						
						return;
					}
					
					// Remembers where the ball entered, so the orbit blend starts from here and
					// the ball does not jump.
					orbitStartX = posX;
					orbitStartY = posY;
					
					orbitBallTimer = 1000;
					ballOrbitRadius = (short)(lvl.targetRadius *50);
					
					game.nPortalClosingTimer = 0;
	
					// On the special level with the moon saved, five stars are sent into orbit and
					// the ball shrink starts at once. Elsewhere, levels with stars start the
					// orbit-star timer, and levels without stars delay the portal closing by 2000
					// ms and start shrinking.
					if( game.currentLevel == game.RESCUE_MOON_LEVEL_ID && game.bMoonSaved ) {
						for( i = 0; i < 5; ++i ) {
							game.specialStarTimer[i] = 0;
							game.specialStarState[i] = game.SSTAR_ORBIT;
						}
						
						game.msSpawnedStarsNo = 0;
						game.orbitStarsNo = 5;
						game.absorbeStarTimer = 2000;
						
						absorbeScaleBallTimer = (short)(game.PORTAL_CLOSING_TIME*3/2);
					}
					else {				
						if( game.totalStarsNo > 0 ) {
							game.newOrbitStarTimer = 1;
						}
						else {
							game.nClosePortalDelayTimer = 2000;
							absorbeScaleBallTimer = (short)(game.PORTAL_CLOSING_TIME*3/2);
						}
					}
					
					// From the next Update on, only the orbit branch runs.
					bHasReachedTarget = true;
					game.UpdateLevelFinishMessage();
					
					// Keeps the lower time as the best, in separate tables for quick and normal
					// play.
					if(game.bQuickGame) {
						if( game.playerTime < game.levelBestTimes_Quick[ game.currentLevel ] ) {
							game.levelBestTimes_Quick[ game.currentLevel ] = game.playerTime;
						}
					}else {
						if( game.playerTime < game.levelBestTimes[ game.currentLevel ] ) {
							game.levelBestTimes[ game.currentLevel ] = game.playerTime;
						}	
					}				
				}
			}
	}
}
