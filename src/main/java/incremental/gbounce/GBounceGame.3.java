package incremental.gbounce;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame 
{	
	public gbounce parentActivity = null;
	public int dt = 0;
	public boolean bUseVBO = false;
	public boolean bPaused = false;
	public boolean bQuickGame = false;
	public int lastGameArcade = 0;
	public Context mContext;

	public short totalStarsNo, collectedStarsNo;
	public int targetIdx;

	String worldSoundFile[];

	MediaPlayer mediaGameSound;
	MediaPlayer mediaMenuTapSound;
	MediaPlayer mediaStarSound;

	public void PlayGameSound()
	{
		InitGameSound(worldSoundFile[levelWorldIdx[currentLevel]]);
		mediaGameSound.setLooping(true);
        mediaGameSound.start();
	}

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

	public void InitGeneralSounds()
	{
		try
		{
			mediaMenuTapSound = null;
			mediaMenuTapSound = MediaPlayer.create(mContext, mContext.getResources().getIdentifier( "menu_tap", "raw", "incremental.gbounce"));
			if(mediaMenuTapSound == null)
				Log.i("gbounce", "Sound error");
		}
		catch(Exception e)
		{
			Log.i("gbounce", "Sound error: " + e.toString());
		}
	}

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

	public void UpdateCollectedStarsNo()
	{
		render.starsCollectedText.Update(atlasExtra.GetWidth( extraStarCounter2Idx), 0, (int)collectedStarsNo + "/" + (int)totalStarsNo, 0 );
	}

	GLAtlas atlasExtra, atlasExtra2, atlasMap2, atlasMenu, atlasIntro, atlasOutro;
	GBounceGUI theGUI;

	public float introColR, introColG, introColB;

	int ballBackIdx, ballMouthIdx, ballEyes1Idx, ballSquash1Idx, ballSquash2Idx;
	int collectStarIdx, arrowIdx, levelCompletedIdx, msgBubbleIdx, msgBubbleBigIdx, extraPauseIdx, extraMidgetIdx, extraCloudIdx, extraStarCounter1Idx, extraStarCounter2Idx;
	int menuInfoIcon;
	int menuBkIdx, menuBubBigUpIdx, menuInfoPanelIdx, menuArrowUpIdx, menuArrowDownIdx;
	int intro0Idx, intro1Idx, intro2Idx, introContinueIdx;
	int mapLevelIconIdx, mapMenuButtonIdx;

	int levelsCount;
	int scoresLevelsCount;
	public byte currentLevel;

	String[] levelFile;
	int[] levelWorldIdx;

	public byte highestLevel;
	public boolean bInGameTutorial;
		
	boolean bLoadMap, bSetMainMenu, bLoadIntro, bLoadEnding, bLoadChaosIntro, bLoadHappyEnd, bLoadNextLevel, bLoadCurrentLevel;

	int cameraPosX, cameraPosY;
	public int fadeTimer;
	public int FADE_TIME;

	public short ignoreTouchTimer;
	public short delayLoadTimer;

	public byte currControlMode;
	public byte currLayout;
	public byte soundOn;

	public short nPortalClosingTimer;

	public boolean[] secretKeyWorldsState;
	public byte tutorialState;
	public float tutScaleMsg;
	int mapCurrCheckpoint;
	boolean bUpdateSelectedLevelName;
	int mapSelectedLevel;

	GBounceBall theBall;
	GBounceRenderer render;

    public byte gameState;
    boolean bSecretKeyFoundCurrLevel;
    boolean bSecretKeyInCurrlevel;
	public byte RESCUE_MOON_LEVEL_ID;
    public short nJumpToNextLevelTimer;
    public boolean bMoonSaved;

	public void CheckStateChanges(GL10 gl, GBounceLevel lvl, GBounceRenderer render)
	{
			// Timers such as this one count down by dt, the elapsed time in milliseconds. When the
			// timer reaches or passes zero, it is clamped to zero so that the jump fires only
			// once.
			if(nJumpToNextLevelTimer > 0)
	    	{
				nJumpToNextLevelTimer -= dt;
	    		if(nJumpToNextLevelTimer <= 0)
				{
					nJumpToNextLevelTimer = 0;
					// The key is recorded only when the level holds one and it was picked up.
					// Finishing the level without it leaves the world's flag unchanged.
					if(bSecretKeyInCurrlevel == true && bSecretKeyFoundCurrLevel == true)
					{
						secretKeyWorldsState[levelWorldIdx[currentLevel]] = true;

						// When the seventh key is collected and the moon is already saved, the
						// chaos intro is played instead of the next level. bLoadNextLevel is
						// cleared so that both loads are not pending together.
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
				
			// Each load branch below runs over two frames. On the first pass it only sets
			// bDrawLoading so that the loading screen can be drawn. On the next pass it does the
			// actual loading and clears the flag again.
			if(bLoadMap)
    		{
    			if(render.bDrawLoading)
    			{   	
    				bLoadMap = false;
               	 	ClearLevelStates();
               	 	lvl.LoadLevel(render.mContext, gl, "map_world", this, render.theItemLib);
               	 	LoadWorldTextures(gl, -1, render);
               	    		               	 	
               	 	// This centres the camera on the current map checkpoint. For example, with a
               	 	// checkpoint at x 800 and a screen 480 wide, cameraPosX becomes 560.
               	 	cameraPosX = (int)(lvl.checkpointX[mapCurrCheckpoint] - render.screenWidth/2);
               	 	cameraPosY = (int)(lvl.checkpointY[mapCurrCheckpoint] - render.screenHeight/2);
               	 
               	 	atlasExtra = render.theItemLib.atlasses[render.theItemLib.atlasExtraIdx].pAtlas;
			 	    // The map's quads are looked up by name. The map atlas must be present in the
			 	    // item library once map_world has been loaded.
			 	    atlasMap2 = render.theItemLib.atlasses[render.theItemLib.GetAtlasNamed("MAP2")].pAtlas;
			 	    mapLevelIconIdx = atlasMap2.GetQuadIndex("MAP2_level_button");
				    mapMenuButtonIdx = atlasMap2.GetQuadIndex("MAP2_menu");

					// This is a fallback for when the item library has no extra atlas. The ball
					// quad indices below need atlasExtra to be non-null.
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
               	 
               	 	theBall.Reset( this, lvl );
               	 	// On the map the ball starts out as already at its target, so it is not
               	 	// treated as an in-level ball that still has to reach the portal.
               	 	theBall.bHasReachedTarget = true;
               	 	render.bMustUpdateOcclusion = true;           	 
               	 	ResetSpecialStars();

               	 	UpdateLevelsOnMap();

            	 	// State 11 is the map screen. No level is selected yet, and the selected name
            	 	// must be refreshed on the next update.
            	 	gameState = 11;
	                mapSelectedLevel = -1;
	                bUpdateSelectedLevelName = true;
	                	                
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
	    		if( bLoadNextLevel || bLoadCurrentLevel )
	    		{
	    			if(render.bDrawLoading)
	    			{
	    				// The session is saved before any level state is cleared or the level
	    				// index is advanced.
	    				parentActivity.SaveGameSession();
	    				
	    		    	ClearLevelStates();
	    				StopGameSound();
	    				
						if(bLoadNextLevel)
						{
	    					bLoadNextLevel = false;

							// Finishing the rescue level with the moon saved goes to the ending.
							// highestLevel is stepped back by one there.
							if(currentLevel == RESCUE_MOON_LEVEL_ID && bMoonSaved)
							{
								highestLevel --;
								bLoadEnding = true;
								return;
							}

			    			currentLevel ++;
			    		
			    			// currentLevel has already been incremented at this point. A value of
			    			// 1 therefore means level 0, the tutorial, was just completed. If it
			    			// was started from the menu rather than in-game, control returns to
			    			// the main menu.
			    			if(!bInGameTutorial && currentLevel == 1)//tutorial started from the menu returns to the menu
			    			{
			    				bLoadNextLevel = false;
				    			bLoadCurrentLevel = false;
			    				bSetMainMenu = true;
					            theGUI.ResetButtons();

					            return;
			    			}
			    			
				    		bInGameTutorial = false;
				    		// Passing the last level keeps the index on the last valid level and
				    		// loads the happy end.
				    		if(currentLevel >= levelsCount)
				    		{
				    			currentLevel --;
	
				    			bLoadNextLevel = false;
				    			bLoadCurrentLevel = false;
				    			bLoadHappyEnd = true;
	
				    			return;  			
				    		}

							// A quick game stops at the rescue level and shows the happy end. In a
							// normal game with the moon saved, the chaos intro plays instead.
							if(currentLevel == RESCUE_MOON_LEVEL_ID && bQuickGame)
							{
								bLoadHappyEnd = true;
								return;
							}

							if(currentLevel == RESCUE_MOON_LEVEL_ID && bMoonSaved)
							{
								bLoadChaosIntro = true;
								return;
							}
			    		}

		    			// This clamps to 0..levelsCount-1 so that the levelFile and levelWorldIdx
		    			// lookups below stay in range. It matters on a current-level reload with
		    			// an out-of-range index.
		    			if(currentLevel < 0 )
		    				currentLevel = 0;
		    			if(currentLevel >= levelsCount )
		    				currentLevel = (byte)(levelsCount - 1);		    

		    			if(currentLevel > highestLevel)
		    				highestLevel = currentLevel;
		    					    					     		
		    			// Intro and outro textures are no longer needed once a level is being
		    			// loaded, so they are cleared before loading the level.
		    			if(atlasIntro != null)
			        		atlasIntro.Clear(gl);
			    		if(atlasOutro != null)
			        		atlasOutro.Clear(gl);

		    			scoresLevelsCount = highestLevel;
		    			
		    			bLoadNextLevel = false;
		    			bLoadCurrentLevel = false;
		    			
		    			System.gc();
	    				// The level must be loaded before LoadWorldTextures and theBall.Reset,
	    				// because the ball position and the camera are taken from the loaded
	    				// level.
	    				lvl.LoadLevel(render.mContext, gl, levelFile[currentLevel], this, render.theItemLib);	    				
	    				LoadWorldTextures(gl, levelWorldIdx[currentLevel], render);
	    				
	    				System.gc();
    					theBall.Reset( this, lvl );    				    				
	    				
	    				cameraPosX = (int)(theBall.posX - render.screenWidth/2);
	    				cameraPosY = (int)(theBall.posY - render.screenHeight/2);
		    	        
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

		                // Batch room for 4*6 = 24 entries is requested on the extra atlas.
		                atlasExtra.InitBatchQuads( 4*6 );			                
		                // The atlas at slot 7 gets two extra quads for snow flakes. They are added
		                // only when that atlas is loaded for this level.
		                GLAtlas snowAtlas = render.theItemLib.atlasses[7].pAtlas;		
		                if(snowAtlas != null)
		                {
		                	snowAtlas.AddNewExtraQuad("snow_flake", 0.9394531f, 0.41796875f, 0.021484375f, 0.021484375f, (short)11, (short)11);
		                	snowAtlas.AddNewExtraQuad("snow_flake2", 0.9707031f, 0.41796875f, 0.015625f, 0.015625f, (short)8, (short)8);
		                	snowAtlas.ReallocAndAddExtraQuads();
		                }
			    	        
			    	 	// but_pause is added as an extra quad. Its index is looked up by name
			    	 	// after ReallocAndAddExtraQuads, and the lookup must not happen earlier.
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
	
			            // The target radius is half the height of the portal quad. For example, a
			            // quad 64 high gives a radius of 32.
			            lvl.targetRadius = (short)((atlasExtra.GetHeight( targetIdx )) / 2.f);
			            
			            UpdateCollectedStarsNo();
			            
			            InitOverlayObjects( (byte)levelWorldIdx[currentLevel] );
			            
			    	 	ResetSpecialStars();	    			
		    			nPortalClosingTimer = 0;
	
		    			render.bMustUpdateOcclusion = true;
		    			
		    			// Any control mode above 0 uses the device sensor to steer the ball.
		    			if( currControlMode > 0)
		    				theBall.bUseSensor = true;
		    			else
		    				theBall.bUseSensor = false;
		    			
			            // State 5 is in-game play. The tutorial message scale and its state
			            // restart for every level.
			            gameState = 5;
			            bPaused = false;

			            tutScaleMsg = 0;
			            tutorialState = 0;

			            // Layout 0 is portrait, 1 is landscape and 2 is the user's orientation.
			            // Any other value leaves the orientation unchanged.
			            switch( currLayout )
		            	{
			            	case 0 :
			            		parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			            		break;
			            	case 1 :
			            		parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);;
			            		break;
			            	case 2 :
			            		parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);;
			            		break;			            	
		            	}
	
		    	        parentActivity.mGLSurfaceView.postInvalidate();        	                
		                if( soundOn > 0 )
		                	PlayGameSound();
		                
		                if(bQuickGame)
		                	lastGameArcade = 1;
		                else
		                	lastGameArcade = 0;
			            // Touches are ignored for 1.5 s after the load, and delayLoadTimer is set
			            // to 2 s.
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
	    			// Game sound is stopped on the first pass as well, before the loading screen
	    			// is shown.
	    			StopGameSound();
	    			if(render.bDrawLoading)
	    			{
	    				parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	            parentActivity.mGLSurfaceView.postInvalidate();     

		    			bSetMainMenu = false;
            
			            gl.glEnable (GL10.GL_TEXTURE_2D);
	    				          
	    				// The level data is cleared and the atlases not employed by any world are
	    				// released. This happens before the menu atlas is loaded.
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
		            	// Button sizes come from the big bubble quad, so all menu buttons share
		            	// its dimensions.
		            	theGUI.buttonsWidth = atlasMenu.GetWidth( menuBubBigUpIdx );                    	 	
						theGUI.buttonsHeight = atlasMenu.GetHeight( menuBubBigUpIdx );
	
					    menuArrowUpIdx = atlasMenu.GetQuadIndex("menu_arrow_up");
					    menuArrowDownIdx = atlasMenu.GetQuadIndex("menu_arrow_dn");
		            	
		            	theGUI.currentSet = theGUI.BOUNCE_MENU_BUTTONS; 
		            	gameState = 1;
			            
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
    				if(render.bDrawLoading)
	    			{
    					bLoadIntro = false;
					    
    					// A quick game skips the intro pictures and goes straight to level 1,
    					// using the current-level load on a following pass.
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
				    		
	    					// State 2 is the intro. Its colour starts at black.
	    					gameState = 2;
	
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
    				if(render.bDrawLoading)
	    			{
    					bLoadEnding = false;
					    
				    	if(atlasOutro == null)
							atlasOutro = new GLAtlas();
						
				    	atlasOutro.SetFileName("outro.gla");
				    	atlasOutro.Load( mContext, gl, render);	
			    		
						// The outro reuses intro0Idx and introContinueIdx. The drawing code for
						// state 7 therefore reads the outro quads through those same fields.
						intro0Idx = atlasOutro.GetQuadIndex("outro_0");
					
						introContinueIdx = atlasOutro.GetQuadIndex("outro_continue");
	
						introColR = 0.f;
						introColG = 0.f;
						introColB = 0.f;
			    		
						ignoreTouchTimer = 1000;
    					gameState = 7;
					            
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
    				// The chaos intro and the happy end skip the two-frame loading screen. They
    				// load their world textures at once: world 7 for the chaos intro and world 0
    				// for the happy end.
    				introColR = 0.f;
					introColG = 0.f;
					introColB = 0.f;

					bLoadChaosIntro = false;
					render.bDrawLoading = false;

					LoadWorldTextures(gl, 7, render);
					gameState = 9;
    			}
    			else
    			if( bLoadHappyEnd )
    			{
    				introColR = 0.f;
					introColG = 0.f;
					introColB = 0.f;

					bLoadHappyEnd = false;
					render.bDrawLoading = false;

					LoadWorldTextures(gl, 0, render);
					gameState = 10;
    			}	
	    	}
	
	    	
	}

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
				// When pressed, the scale eases towards 1.15 but is clamped at 1.1. Aiming past
				// the limit lets it actually reach 1.1 instead of only approaching it.
				if(pCtrl.dUser < 1.1f)
				{
					pCtrl.dUser += (1.15f - pCtrl.dUser) * r;
					if(pCtrl.dUser >= 1.1f)
						pCtrl.dUser = 1.1f;
				}
			}
			else
			{
				// When released, the scale moves towards 1 from either side, again aiming 0.05
				// past the target so that it reaches 1 exactly.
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

			gl.glScalef(pCtrl.dUser * pCtrl.scaleX, pCtrl.dUser * pCtrl.scaleY, 1.f);
			// The quad offset is applied after scaling, so qdeltax and qdeltay are in unscaled
			// quad units.
			gl.glTranslatef(qdeltax, qdeltay, 0.f);
			atlasMenu.DrawQuad(gl, qIdx, false, (byte)1, (byte)0, (byte)0, false);
			gl.glPopMatrix();
		}
	}

	public void DrawMenuBubbleText(GL10 gl, GBounceCtrl pCtrl, boolean bMirror, int qIdx, int ofsText1_x, int ofsText1_y, int ofsText2_x, int ofsText2_y, boolean bSecondCol)
	{
		gl.glPushMatrix();
		gl.glTranslatef(pCtrl.pos.x, pCtrl.pos.y, 0.f);
		// The text uses the same press scale, dUser, as the bubble, but without scaleX and scaleY.
		gl.glScalef(pCtrl.dUser, pCtrl.dUser, 1.f);

		if(pCtrl.text1 != null)
		{
			gl.glPushMatrix();
			gl.glTranslatef(ofsText1_x, ofsText1_y, 0.f);
			pCtrl.text1.Draw(gl, render);
			gl.glPopMatrix();
		}

		// The second text is tinted green. The colour is set back to white afterwards so that
		// later drawing is not tinted.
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
	
}
