/*
 * Holds the game's menu and pause-screen controls in one flat array and groups them into screens
 * ("sets"). Each set is a contiguous run of that array, described by a start index and an item
 * count. InitGUI must run first: it creates and positions every control and fills in those ranges.
 * Afterwards Process, Press, Drag and Release loop only over the set chosen by currentSet. Press
 * and Release report a hit as the global array index, which matches the control id constants, so
 * callers can compare the result with new_game, options_back and the rest.
 */
package incremental.gbounce;

class GBounceGUI {
    //=============================================================================
    //                     CONTROLS
    //=============================================================================
    public final byte new_game = 0;
    /**
     * Each control id is also the control's slot in ctrls. The ids are grouped so that every set's
     * ids are consecutive. InitGUI fills only the slots it lists, so other slots such as 9 and 14
     * to 19 stay null.
     */
    public final byte continue_game = 1;
    public final byte joyland_map = 2;
    public final byte best_times = 3;
    public final byte options = 4;
    public final byte how_to_play = 5;

    public final byte newgame_play_arcade = 6;
    public final byte newgame_play_story = 7;
    public final byte newgame_back = 8;

    public final byte options_sound = 10;
    public final byte options_orientation = 11;
    public final byte options_control = 12;
    public final byte options_back = 13;

    public final byte ingame_resume_game = 20;
    public final byte ingame_restart_level = 21;
    public final byte ingame_sound = 22;
    public final byte ingame_main_menu = 23;

    public final byte menu_credits_back = 24;

    public final byte map_play_level_arcade = 25;
    public final byte map_play_level_story = 26;

    public final byte scores_gamemode = 27;
    public final byte scores_back = 28;

    //=============================================================================
    //                     CONTROL SETS
    //=============================================================================
    public final byte MAIN_MENU_SET = 0;
    /**
     * Set ids index setStartIdx and setItemsNo, so they must stay below SETS_NO.
     */
    public final byte OPTIONS_SET = 1;
    public final byte INGAME_PAUSE_SET = 2;
    public final byte MENU_CREDITS_SET = 3;
    public final byte MAP_SET = 4;
    public final byte SCORES_SET = 5;
    public final byte NEW_GAME_SET = 6;

    public final byte SETS_NO = 7;
    /**
     * Picks the screen whose controls receive updates and input. It must hold a valid set id from
     * 0 to SETS_NO - 1, or the array lookups throw.
     */
    public byte currentSet = 0;
    /**
     * A set's controls are ctrls[setStartIdx[s]] up to ctrls[setStartIdx[s] + setItemsNo[s] - 1].
     * Every slot in that range must be filled before the set is made current, or the loops
     * dereference null.
     */
    public byte[] setStartIdx = new byte[SETS_NO];
    public byte[] setItemsNo = new byte[SETS_NO];

    /**
     * Must be larger than the highest control id in use (28). Otherwise InitGUI writes past the
     * end of ctrls.
     */
    public final byte CONTROLS_NO = 30;
    public GBounceCtrl[] ctrls = new GBounceCtrl[CONTROLS_NO];

    //=============================================================================
    //                     GUI
    //=============================================================================
    float buttonsStartY = 145;
    /**
     * Vertical layout for column menus: the button in row n is centred at buttonsStartY +
     * buttonsStepY * n. Rows 0 to 5 give y = 145, 205, 265, 325, 385 and 445.
     */
    float buttonsStepY = 60;
    float buttonsWidth = 186;
    float buttonsHeight = 67;

    //=============================================================================
    //                     Functions
    //=============================================================================
    public void Process(double timer, int deltaTime) {
        // Caps the time step at 100, so a frame gap of 250 reaches the controls as 100 while timer
        // passes through unchanged.
        if (deltaTime > 100) deltaTime = 100;
        for (int i = 0; i < setItemsNo[currentSet]; i++)
            ctrls[setStartIdx[currentSet] + i].Process(timer, deltaTime);
    }

    public int Press(GLPoint pt, long timer, GBounceGame game) {
        // Only controls flagged as buttons or drag objects are tested. Lower indices are checked
        // first, so where touch areas overlap the lower-index control wins and the later ones are
        // never pressed.
        for (int i = 0; i < setItemsNo[currentSet]; i++)
            if (ctrls[setStartIdx[currentSet] + i].bButton || ctrls[setStartIdx[currentSet] + i].bDragObject)
                if (ctrls[setStartIdx[currentSet] + i].Press(pt, timer) > 0) {
                    // The tap sound plays only when sound is on and the media player exists, and
                    // only for a control that accepted the press.
                    if (game.soundOn > 0 && game.mediaMenuTapSound != null) game.mediaMenuTapSound.start();
                    // Returns the global index, such as 25 for PLAY ARCADE on the map screen,
                    // rather than the position inside the set.
                    return setStartIdx[currentSet] + i;
                }
        // No control in the current set accepted the touch point.
        return -1;
    }

    public int Drag(GLPoint pt) {
        // Multiplies together the Drag results of every pressed button in the current set. A
        // single 0 makes the result 0, and with no pressed buttons the result stays 1.
        int res = 1;
        for (int i = 0; i < setItemsNo[currentSet]; i++) {
            if (ctrls[setStartIdx[currentSet] + i].bButton && ctrls[setStartIdx[currentSet] + i].bPressed)
                res *= ctrls[setStartIdx[currentSet] + i].Drag(pt);
        }
        return res;
    }

    public int Release(GLPoint pt, long timer) {
        // Unlike Press, drag-only controls are skipped here. The first button whose Release
        // returns a positive value is reported, and the rest are not released.
        for (int i = 0; i < setItemsNo[currentSet]; i++) {
            if (ctrls[setStartIdx[currentSet] + i].bButton && ctrls[setStartIdx[currentSet] + i].Release(pt, timer) > 0)
                return setStartIdx[currentSet] + i;
        }
        return -1;
    }

    public void ResetButtons() {
        // Walks every slot, not just the current set, and clears dUser. The null check is needed
        // because some slots are never filled.
        for (int i = 0; i < CONTROLS_NO; i++)
            if (ctrls[i] != null) ctrls[i].dUser = 0;
    }

    /**
     * Builds every control and sets up each set's start and count. A set's count must match the
     * number of consecutive slots created for it. For example, MAIN_MENU_SET starts at 0 with 6
     * items, so slots 0 to 5 must all exist.
     */
    public void InitGUI(GBounceRenderer render) {
        setStartIdx[MAIN_MENU_SET] = new_game;
        setItemsNo[MAIN_MENU_SET] = 6;
        // The font's character size is saved here, forced to 24 while labels are built, and
        // restored at the end. Other text keeps its own size that way.
        float fx = render.theFont.chdx;
        float fy = render.theFont.chdy;
        render.theFont.chdx = 24;
        render.theFont.chdy = 24;

        //new_game
        ctrls[0] = new GBounceCtrl();
        // Main menu buttons share x = 160 and use rows 0 to 5 of the column layout. Their ids
        // equal their row numbers.
        ctrls[0].Set(160, buttonsStartY, 1);
        ctrls[0].bButton = true;
        ctrls[0].touchSize = new GLPoint(200, 65);
        ctrls[0].text1 = render.theFont.CreateNewText(16);
        ctrls[0].text1.Update(0, 0, "NEW GAME", 24);

        //continue_game
        ctrls[1] = new GBounceCtrl();
        ctrls[1].Set(160, buttonsStartY + buttonsStepY, 1);
        ctrls[1].bButton = true;
        ctrls[1].touchSize = new GLPoint(200, 65);
        ctrls[1].text1 = render.theFont.CreateNewText(16);
        ctrls[1].text1.Update(0, 0, "CONTINUE", 24);

        //joyland_map
        ctrls[2] = new GBounceCtrl();
        ctrls[2].Set(160, buttonsStartY + buttonsStepY * 2, 1);
        ctrls[2].bButton = true;
        ctrls[2].touchSize = new GLPoint(200, 65);
        ctrls[2].text1 = render.theFont.CreateNewText(16);
        ctrls[2].text1.Update(0, 0, "JOYLAND", 24);
        // Two-line buttons put their second line in text2. Single-line buttons leave text2 unset.
        ctrls[2].text2 = render.theFont.CreateNewText(16);
        ctrls[2].text2.Update(0, 0, "MAP", 24);

        //best_times
        ctrls[3] = new GBounceCtrl();
        ctrls[3].Set(160, buttonsStartY + buttonsStepY * 3, 1);
        ctrls[3].bButton = true;
        ctrls[3].touchSize = new GLPoint(200, 65);
        ctrls[3].text1 = render.theFont.CreateNewText(16);
        ctrls[3].text1.Update(0, 0, "BEST TIMES", 24);

        //options
        ctrls[4] = new GBounceCtrl();
        ctrls[4].Set(160, buttonsStartY + buttonsStepY * 4, 1);
        ctrls[4].bButton = true;
        ctrls[4].touchSize = new GLPoint(200, 65);
        ctrls[4].text1 = render.theFont.CreateNewText(16);
        ctrls[4].text1.Update(0, 0, "OPTIONS", 24);

        //how_to_play
        ctrls[5] = new GBounceCtrl();
        ctrls[5].Set(160, buttonsStartY + buttonsStepY * 5, 1);
        ctrls[5].bButton = true;
        ctrls[5].touchSize = new GLPoint(200, 65);
        ctrls[5].text1 = render.theFont.CreateNewText(16);
        ctrls[5].text1.Update(0, 0, "HOW", 24);
        ctrls[5].text2 = render.theFont.CreateNewText(16);
        ctrls[5].text2.Update(0, 0, "TO PLAY", 24);

        //=============================================================================
        //                     OPTIONS
        //=============================================================================
        setStartIdx[OPTIONS_SET] = options_sound;
        // The options screen starts at row 1, so its four buttons sit at y = 205, 265, 325 and
        // 385.
        setItemsNo[OPTIONS_SET] = 4;

        //options_sound
        ctrls[10] = new GBounceCtrl();
        ctrls[10].Set(160, buttonsStartY + buttonsStepY * 1, 1);
        ctrls[10].bButton = true;
        ctrls[10].touchSize = new GLPoint(200, 65);
        ctrls[10].text1 = render.theFont.CreateNewText(16);
        ctrls[10].text1.Update(0, 0, "SOUND", 24);

        //options_orientation
        ctrls[11] = new GBounceCtrl();
        ctrls[11].Set(160, buttonsStartY + buttonsStepY * 2, 1);
        ctrls[11].bButton = true;
        ctrls[11].touchSize = new GLPoint(200, 65);
        ctrls[11].text1 = render.theFont.CreateNewText(16);
        ctrls[11].text1.Update(0, 0, "LAYOUT", 24);

        //options_control
        ctrls[12] = new GBounceCtrl();
        ctrls[12].Set(160, buttonsStartY + buttonsStepY * 3, 1);
        ctrls[12].bButton = true;
        ctrls[12].touchSize = new GLPoint(200, 65);
        ctrls[12].text1 = render.theFont.CreateNewText(16);
        ctrls[12].text1.Update(0, 0, "CONTROL", 24);


        //options_back
        ctrls[13] = new GBounceCtrl();
        ctrls[13].Set(160, buttonsStartY + buttonsStepY * 4, 1);
        ctrls[13].bButton = true;
        ctrls[13].touchSize = new GLPoint(200, 65);
        ctrls[13].text1 = render.theFont.CreateNewText(16);
        ctrls[13].text1.Update(0, 0, "BACK", 24);

        //=============================================================================
        //                     IN GAME PAUSE
        //=============================================================================
        setStartIdx[INGAME_PAUSE_SET] = ingame_resume_game;
        // These are the portrait positions of the pause buttons. UpdateInGameGUI moves them again
        // based on screen shape.
        setItemsNo[INGAME_PAUSE_SET] = 4;

        //resume_game
        ctrls[20] = new GBounceCtrl();
        ctrls[20].Set(160, buttonsStartY + buttonsStepY * 1, 1);
        ctrls[20].bButton = true;
        ctrls[20].touchSize = new GLPoint(200, 65);
        ctrls[20].text1 = render.theFont.CreateNewText(16);
        ctrls[20].text1.Update(0, 0, "RESUME", 24);

        //restart_level
        ctrls[21] = new GBounceCtrl();
        ctrls[21].Set(160, buttonsStartY + buttonsStepY * 2, 1);
        ctrls[21].bButton = true;
        ctrls[21].touchSize = new GLPoint(200, 65);
        ctrls[21].text1 = render.theFont.CreateNewText(16);
        ctrls[21].text1.Update(0, 0, "RESTART", 24);
        ctrls[21].text2 = render.theFont.CreateNewText(16);
        ctrls[21].text2.Update(0, 0, "LEVEL", 24);


        //ingame_sound
        ctrls[22] = new GBounceCtrl();
        ctrls[22].Set(160, buttonsStartY + buttonsStepY * 3, 1);
        ctrls[22].bButton = true;
        ctrls[22].touchSize = new GLPoint(200, 65);
        ctrls[22].text1 = render.theFont.CreateNewText(16);
        ctrls[22].text1.Update(0, 0, "SOUND", 24);


        //ingame_main_menu
        ctrls[23] = new GBounceCtrl();
        ctrls[23].Set(160, buttonsStartY + buttonsStepY * 4, 1);
        ctrls[23].bButton = true;
        ctrls[23].touchSize = new GLPoint(200, 65);
        ctrls[23].text1 = render.theFont.CreateNewText(16);
        ctrls[23].text1.Update(0, 0, "MAIN MENU", 24);

        //=============================================================================
        //                     MENU CREDITS
        //=============================================================================
        setStartIdx[MENU_CREDITS_SET] = menu_credits_back;
        // The credits screen has only a back button, placed at row 5 (y = 445).
        setItemsNo[MENU_CREDITS_SET] = 1;

        //menu_credits_back
        ctrls[24] = new GBounceCtrl();
        ctrls[24].Set(160, buttonsStartY + buttonsStepY * 5, 1);
        ctrls[24].bButton = true;
        ctrls[24].touchSize = new GLPoint(200, 65);
        ctrls[24].text1 = render.theFont.CreateNewText(16);
        ctrls[24].text1.Update(0, 0, "BACK", 24);

        //=============================================================================
        //                     MENU MAP
        //=============================================================================
        setStartIdx[MAP_SET] = map_play_level_arcade;
        setItemsNo[MAP_SET] = 2;

        //map_play_level_arcade
        ctrls[25] = new GBounceCtrl();
        // Map buttons use fixed heights near the top (24 and 72) instead of the column layout.
        // They are also stretched wider and flattened through scaleX and scaleY.
        ctrls[25].Set(160, 24, 1);
        ctrls[25].bButton = true;
        ctrls[25].touchSize = new GLPoint(200, 65);
        ctrls[25].scaleX = 1.3f;
        ctrls[25].scaleY = 0.9f;
        ctrls[25].text1 = render.theFont.CreateNewText(16);
        ctrls[25].text1.Update(0, 0, "PLAY ARCADE", 24);

        //map_play_level_story
        ctrls[26] = new GBounceCtrl();
        ctrls[26].Set(160, 72, 1);
        ctrls[26].bButton = true;
        ctrls[26].touchSize = new GLPoint(200, 65);
        ctrls[26].scaleX = 1.3f;
        ctrls[26].scaleY = 0.9f;
        ctrls[26].text1 = render.theFont.CreateNewText(16);
        ctrls[26].text1.Update(0, 0, "PLAY STORY", 24);

        //=============================================================================
        //                     MENU BEST TIMES
        //=============================================================================
        setStartIdx[SCORES_SET] = scores_gamemode;
        setItemsNo[SCORES_SET] = 2;

        //scores_gamemode
        ctrls[27] = new GBounceCtrl();
        // The best-times mode button sits at fixed height 40, with only its back button on row 5.
        ctrls[27].Set(160, 40, 1);
        ctrls[27].bButton = true;
        ctrls[27].touchSize = new GLPoint(200, 65);
        ctrls[27].text1 = render.theFont.CreateNewText(16);
        ctrls[27].text1.Update(0, 0, "ARCADE", 24);

        //scores_back
        ctrls[28] = new GBounceCtrl();
        ctrls[28].Set(160, buttonsStartY + buttonsStepY * 5, 1);
        ctrls[28].bButton = true;
        ctrls[28].touchSize = new GLPoint(200, 65);
        ctrls[28].text1 = render.theFont.CreateNewText(16);
        ctrls[28].text1.Update(0, 0, "BACK", 24);

        //=============================================================================
        //                     NEW GAME
        //=============================================================================
        setStartIdx[NEW_GAME_SET] = newgame_play_arcade;
        // New-game controls occupy slots 6 to 8 even though they are created last. Creation order
        // does not matter, only that all three slots are filled before this set is used.
        setItemsNo[NEW_GAME_SET] = 3;

        //newgame_play_arcade
        ctrls[6] = new GBounceCtrl();
        ctrls[6].Set(160, buttonsStartY + buttonsStepY * 2, 1);
        ctrls[6].bButton = true;
        // These two buttons get a larger touch area (250 by 70) than the standard 200 by 65, in
        // line with their larger scale.
        ctrls[6].touchSize = new GLPoint(250, 70);
        ctrls[6].scaleX = 1.3f;
        ctrls[6].scaleY = 1.1f;
        ctrls[6].text1 = render.theFont.CreateNewText(16);
        ctrls[6].text1.Update(0, 0, "PLAY ARCADE", 24);
        ctrls[6].text2 = render.theFont.CreateNewText(16);
        ctrls[6].text2.Update(0, 0, "EASY", 24);

        //newgame_play_story
        ctrls[7] = new GBounceCtrl();
        ctrls[7].Set(160, buttonsStartY + buttonsStepY * 3, 1);
        ctrls[7].bButton = true;
        ctrls[7].touchSize = new GLPoint(250, 70);
        ctrls[7].scaleX = 1.3f;
        ctrls[7].scaleY = 1.1f;
        ctrls[7].text1 = render.theFont.CreateNewText(16);
        ctrls[7].text1.Update(0, 0, "PLAY STORY", 24);
        ctrls[7].text2 = render.theFont.CreateNewText(16);
        ctrls[7].text2.Update(0, 0, "ADVANCED", 24);

        //back
        ctrls[8] = new GBounceCtrl();
        ctrls[8].Set(160, buttonsStartY + buttonsStepY * 5, 1);
        ctrls[8].bButton = true;
        ctrls[8].touchSize = new GLPoint(200, 65);
        ctrls[8].text1 = render.theFont.CreateNewText(16);
        ctrls[8].text1.Update(0, 0, "BACK", 24);


        // Restores the character size saved at the start, so later text creation elsewhere uses
        // the caller's size again.
        render.theFont.chdx = fx;
        render.theFont.chdy = fy;
    }

    /**
     * Repositions the four pause buttons for the current screen shape. Call it after InitGUI has
     * created slots 20 to 23. A square screen counts as landscape, because only width < height
     * selects portrait.
     */
    public void UpdateInGameGUI(GBounceRenderer render) {

        if (render.screenWidth < render.screenHeight) {
            //Portrait
            ctrls[20].Set(160, buttonsStartY + buttonsStepY * 1, 1);
            ctrls[21].Set(160, buttonsStartY + buttonsStepY * 2, 1);
            ctrls[22].Set(160, buttonsStartY + buttonsStepY * 3, 1);
            ctrls[23].Set(160, buttonsStartY + buttonsStepY * 4, 1);

        } else {
            //Landscape
            ctrls[20].Set((render.screenWidth - buttonsWidth * 2) / 3 + buttonsWidth / 2, 140, 1);

            // The right column mirrors the left one: x = W - gap - half a button, which gives 480
            // - 36 - 93 = 351 for W = 480.
            ctrls[21].Set(render.screenWidth - (render.screenWidth - buttonsWidth * 2) / 3 - buttonsWidth / 2, 140, 1);

            // The second row repeats the same two x positions at y = 250, with resume and sound on
            // the left and restart and main menu on the right.
            ctrls[22].Set((render.screenWidth - buttonsWidth * 2) / 3 + buttonsWidth / 2, 250, 1);

            ctrls[23].Set(render.screenWidth - (render.screenWidth - buttonsWidth * 2) / 3 - buttonsWidth / 2, 250, 1);
        }
    }
}
