package incremental.gbounce;

// Contains the underlying game engine

public class GBounceGame
{
    public gbounce parentActivity   = null;
    public boolean bPaused          = false;
    public boolean bQuickGame       = false;
    public int lastGameArcade       = 0;
    public float scoresDragInertia;
    public boolean bDragScores;
    public boolean bShowArcadeScores;
    
    public byte currentLevel;
    public byte highestLevel;
    public boolean bInGameTutorial;

    boolean bLoadChaosIntro;
    boolean bLoadIntro;

    boolean bSetMainMenu;
    boolean bLoadMap;
    boolean bLoadCurrentLevel;

    GLAtlas atlasMenu;
    GBounceGUI theGUI;

    public float introColR;
    public float introColG;
    public float introColB;
    int menuBkIdx;
    long gameTimer;

    int mapSelectedLevel;

    public byte gameState;
    public byte menuState;

    public byte MENUSTATE_MAIN;
    public byte MENUSTATE_OPTIONS;
    public byte MENUSTATE_CREDITS;
    public byte MENUSTATE_SCORES;
    public byte MENUSTATE_NEW_GAME;

    public short ignoreTouchTimer;

    public byte currControlMode;
    public byte currLayout;
    public byte soundOn;

    public boolean bMoonSaved;
    public byte RESCUE_MOON_LEVEL_ID;

    public boolean[] secretKeyWorldsState;

    GBounceRenderer render;
    GBounceBall theBall;

    public void PointerRelease(final GLPoint pt)
    {
        if (ignoreTouchTimer<=0)
        {
            int res;

            // level map
            if (gameState == 11)
            {
                res = theGUI.Release(pt,gameTimer);
                // Map buttons only load a level once one is selected on the map; 25 starts it as a
                // quick game and 26 as a story game.
                if (res==25 && mapSelectedLevel>=0)
                {
                    currentLevel    = (byte)mapSelectedLevel;
                    bQuickGame      = true;
                    bLoadCurrentLevel=true;   
                }
                if (res==26 && mapSelectedLevel>=0)
                {
                    currentLevel    = (byte)mapSelectedLevel;
                    bQuickGame      = false;
                    bLoadCurrentLevel=true;   
                }
            }
            // main menu
            if (gameState == 1)
            {
                res = theGUI.Release(pt,gameTimer);
                // The menu checks are separate ifs, not else-ifs; a state set by one block is
                // checked again by a later block in the same release, using the same result code.
                if (menuState == MENUSTATE_NEW_GAME)
                {
                    if (res==6)
                    {
                        bQuickGame  = true;
                        bLoadIntro  = true;
                        currentLevel= 1;
                        highestLevel= 1;
                        parentActivity.SaveGameSession();
                    }
                    if (res==7)
                    {
                        bQuickGame  = false;
                        bLoadIntro  = true;
                        currentLevel= 1;
                        highestLevel= 1;
                        // A story game clears all ten secret key worlds and the moon rescue flag
                        // before saving; a quick game keeps them.
                        for (int i=0;i<10;i++)
                            secretKeyWorldsState[i]   = false;
                        bMoonSaved  = false;
                        parentActivity.SaveGameSession();
                    }
                    if (res==8)
                    {
                        menuState   = MENUSTATE_MAIN;
                        // Every menu change sets the GUI button set for the new screen and resets
                        // the buttons, so no pressed state carries over.
                        theGUI.currentSet = 0;
                        theGUI.ResetButtons();
                    }
                }
                if (menuState == MENUSTATE_MAIN)
                {
                    if (res==0)
                    {
                        menuState   = MENUSTATE_NEW_GAME;
                        theGUI.currentSet = 6;
                        theGUI.ResetButtons();
                    }
                    if (res==1)
                    {
                        // Continue resumes at the highest level reached; if that is the moon
                        // rescue level and the moon is already saved, both values step back one
                        // level so the finished rescue is not replayed.
                        currentLevel = highestLevel;
                        if (currentLevel==RESCUE_MOON_LEVEL_ID && bMoonSaved==true)
                        {
                            highestLevel--;
                            currentLevel = highestLevel;
                        }
                        // A positive lastGameArcade means the last session was arcade, so
                        // continuing keeps quick game mode.
                        if (lastGameArcade>0)
                            bQuickGame  = true;
                        else
                            bQuickGame  = false;
                        bLoadCurrentLevel=true;
                    }
                    if (res==2)
                    {
                        bLoadMap    = true;
                        theGUI.currentSet = 4;
                        theGUI.ResetButtons();
                    }
                    if (res==3)
                    {
                        menuState   = MENUSTATE_SCORES;
                        theGUI.currentSet = 5;
                        theGUI.ResetButtons();
                    }
                    if (res==4)
                    {
                        menuState = MENUSTATE_OPTIONS;
                        theGUI.currentSet = 1;
                        theGUI.ResetButtons();
                    }
                    if (res==5)
                    {
                        // Unlike the tutorial prompt, the menu button loads level 0 with the
                        // in-game tutorial flag off.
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
                        theGUI.currentSet = 3;
                        theGUI.ResetButtons();
                    }
                }
                if (menuState == MENUSTATE_OPTIONS)
                {
                    if (res==13)
                    {
                        menuState = MENUSTATE_MAIN;
                        theGUI.currentSet = 0;
                        theGUI.ResetButtons();
                    }
                    if (res==11)
                    {
                        // Layout cycles 0, 1, 2, then back to 0.
                        currLayout ++;
                        if (currLayout == 3)
                            currLayout = 0;
                        // layout 2 is not used with the sensor
                        if (theBall.bUseSensor && currLayout == 2)
                            currLayout = 0;
                    }
                    if (res==12)
                    {
                        // Control mode toggles between 0 and 1; any non-zero mode turns the ball
                        // sensor on.
                        currControlMode++;
                        if (currControlMode==2)
                            currControlMode = 0;

                        if (currControlMode>0)
                            theBall.bUseSensor= true;
                        else
                            theBall.bUseSensor= false;

                        // layout 2 is not used with the sensor
                        if (theBall.bUseSensor && currLayout == 2)
                            currLayout = 0;
                    }
                    if (res==10)
                    {
                        // soundOn is kept at 0 or 1, so 1 minus it flips the value.
                        soundOn = (byte)(1 - soundOn);
                    }
                }

                if (menuState == MENUSTATE_CREDITS)
                {
                    if (res==24)
                    {
                        menuState = MENUSTATE_MAIN;
                        theGUI.currentSet = 0;
                        theGUI.ResetButtons();
                    }
                }
                if (menuState == MENUSTATE_SCORES)
                {
                    if (res==27)
                    {
                        bShowArcadeScores =! bShowArcadeScores;

                        // The font cell size is saved and forced to 24 only while the toggle
                        // button's caption is rebuilt, then restored so other text keeps its own
                        // size.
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

                    if (res==28)
                    {
                        menuState = MENUSTATE_MAIN;
                        theGUI.currentSet = 0;
                        theGUI.ResetButtons();
                        System.gc();
                    }
                }
                // Clearing the drag flag on release ends any score list drag, whichever button (if
                // any) was hit.
                if (bDragScores)
                    bDragScores = false;
            }
            // Runs after the menu handling on every release in the scores screen, including the
            // one that switched back to main, so inertia is set from the last drag: five times the
            // distance between the last pointer Y and the drag end Y.
            if (gameState == 1 && menuState == MENUSTATE_SCORES )
            {
                scoresDragInertia = 5*(render.lastY-render.dragEndY);
            }
            if (bPaused && gameState == 5) // paused
            {
                res = theGUI.Release(pt,gameTimer);
                if (res==20)
                {
                    ResumeGame();
                    theGUI.currentSet = 0;
                    theGUI.ResetButtons();
                }
                if (res==21)
                {
                    ResumeGame();
                    theGUI.currentSet = 0;
                    theGUI.ResetButtons();
                    bLoadCurrentLevel = true;
                }
                if (res==22)
                {
                    // In the pause menu the toggle also starts or stops the game sound at once.
                    soundOn = (byte)(1 - soundOn);
                    if (soundOn > 0)
                        PlayGameSound();
                    else
                        StopGameSound();
                }
                if (res==23)
                {
                    ResumeGame();
                    menuState = MENUSTATE_MAIN;
                    theGUI.currentSet = 0;
                    theGUI.ResetButtons();
                    // A 500 tick window where releases are ignored, so the touch that left the
                    // game cannot also hit a main menu button.
                    ignoreTouchTimer = 500;
                    bSetMainMenu = true;
                }
            }
            if (gameState == 4)
            {
                bInGameTutorial = true;
                currentLevel= 0;
                bLoadCurrentLevel=true;
                // Touching the tutorial prompt loads level 0 as the in-game tutorial and blocks
                // touches briefly so the same press is not reused.
                ignoreTouchTimer = 500;
            }
            if (gameState == 3)
            {
                // State 3 moves on to state 4, whose next release loads the tutorial level.
                introColR = 0;
                introColG = 0;
                introColB = 0;
                gameState = 4;
                ignoreTouchTimer = 500;
            }
            // clicked on intro
            if (gameState == 2)
            {
                introColR = 0;
                introColG = 0;
                introColB = 0;
                gameState = 3;
                ignoreTouchTimer = 500;
            }
            if (gameState == 7)
            {
                introColR = 0;
                introColG = 0;
                introColB = 0;
                bLoadChaosIntro = true;
                ignoreTouchTimer = 500;
            }
            if (gameState == 9)
            {
                introColR = 0;
                introColG = 0;
                introColB = 0;
                // With seven collected keys the hidden level 37 is loaded; otherwise the game goes
                // back to the main menu.
                if (GetCollectedKeys()==7)
                {
                    currentLevel = 37;
                    bLoadCurrentLevel = true;
                }
                else
                    bSetMainMenu = true;
            }
            if (gameState == 10)
            {
                introColR = 0;
                introColG = 0;
                introColB = 0;
                bSetMainMenu = true;
                theGUI.ResetButtons();
            }
        }
    } // EOF PointerRelease
}; // EOF GBounceGame
