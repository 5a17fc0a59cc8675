package incremental.gbounce;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame
{
    public int dt = 0;

    int scoresLevelsCount;

    public float scoresStartPosY;
    public int scoresWindowPosX;
    public int scoresWindowPosY;
    public int scoresWindowHeight;

    int[] currentBKTex;
    GLAtlas atlasMenu,atlasIntro,atlasOutro;
    GBounceGUI theGUI;


    public float introColR;
    public float introColG;
    public float introColB;

	int menuInfoIcon;

	int menuBkIdx;
	int menuBubBigUpIdx;
	int menuInfoPanelIdx;

	int menuArrowUpIdx;
	int menuArrowDownIdx;

	int intro0Idx;
	int intro1Idx;
	int intro2Idx;
	int introContinueIdx;

    long gameTimer;

    public byte gameState;
    public byte menuState;
    public byte MENUSTATE_MAIN;
    public byte MENUSTATE_OPTIONS;
    public byte MENUSTATE_CREDITS;
    public byte MENUSTATE_SCORES;
    public byte MENUSTATE_NEW_GAME;

    public byte currControlMode;
    public glesFontText[] controlModeGLText;

    public byte currLayout;
    public glesFontText[] layoutNameGLText;

    public byte soundOn;
    public glesFontText[] soundOnOffGLText;

    GBounceRenderer render;

    public void DrawHappyEnd(GL10 gl)
    {
        // Each channel brightens by dt/1000 per frame and is clamped at 1, so a fade from 0 takes
        // 1000 units of dt in total (about 62 frames at dt = 16). The caller must lower
        // introColR/G/B beforehand, or the fade starts at full brightness.
        introColR += ((float)dt * 1.0f / 1000.0f);
        introColG += ((float)dt * 1.0f / 1000.0f);
        introColB += ((float)dt * 1.0f / 1000.0f);

        if(introColR >= 1.0f) introColR = 1.0f;
        if(introColG >= 1.0f) introColG = 1.0f;
        if(introColB >= 1.0f) introColB = 1.0f;

        gl.glColor4f(introColR,introColG,introColB,1.0f);
        // Centers the 512-wide background horizontally. With screenWidth 320, x = -(512 - 320)/2 =
        // -96, which uses integer division. The bottom edge sits at screenHeight - 512.
        render.DrawQuad(gl,currentBKTex[0],-(512 - render.screenWidth)/2,render.screenHeight-512,512,512);
        gl.glPushMatrix();
        gl.glTranslatef(render.screenWidth/2.0f,render.screenHeight/2.0f,0.0f);
        render.happyEndText.Draw(gl,render);
        gl.glPopMatrix();
        // Resets the color to white so later draws are not tinted by the fade.
        gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
    }

    public void DrawChaosIntro(GL10 gl)
    {
        introColR += ((float)dt * 1.0f / 1000.0f);
        introColG += ((float)dt * 1.0f / 1000.0f);
        introColB += ((float)dt * 1.0f / 1000.0f);

        if(introColR >= 1.0f) introColR = 1.0f;
        if(introColG >= 1.0f) introColG = 1.0f;
        if(introColB >= 1.0f) introColB = 1.0f;

        gl.glColor4f(introColR,introColG,introColB,1.0f);
        render.DrawQuad(gl,currentBKTex[0],-(512 - render.screenWidth)/2,render.screenHeight-512,512,512);
        gl.glPushMatrix();
        gl.glTranslatef(render.screenWidth/2.0f,render.screenHeight/2.0f,0.0f);

        // The "found" text is drawn only when exactly 7 keys are collected. Any other count shows
        // the "not found" text.
        if(GetCollectedKeys() == 7)
        {
            render.chaosKeysFoundText.Draw(gl,render);
        }
        else
        {
            render.chaosKeysNotFoundText.Draw(gl,render);
        }
        gl.glPopMatrix();
        gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
    }

    public void DrawOutro(GL10 gl)
    {
        introColR += ((float)dt * 1.0f / 1000.0f);
        introColG += ((float)dt * 1.0f / 1000.0f);
        introColB += ((float)dt * 1.0f / 1000.0f);

        if(introColR >= 1.0f) introColR = 1.0f;
        if(introColG >= 1.0f) introColG = 1.0f;
        if(introColB >= 1.0f) introColB = 1.0f;

        // The outro reuses intro0Idx and introContinueIdx as indices into atlasOutro, so both
        // atlases must place these images at the same indices.
        atlasOutro.BindTex(gl,render);

        gl.glColor4f(introColR,introColG,introColB,1.0f);

        gl.glPushMatrix();
        gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0);
        atlasOutro.DrawQuad(gl,intro0Idx,false,(byte)1,(byte)0,(byte)0,false);
        gl.glPopMatrix();

        gl.glPushMatrix();
        gl.glTranslatef(render.screenWidth/2,460,0);
        atlasOutro.DrawQuad(gl,introContinueIdx,false,(byte)1,(byte)0,(byte)0,false);
        gl.glPopMatrix();

        gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
    }

    public void DrawIntro(GL10 gl)
    {

        introColR += ((float)dt * 1.0f / 1000.0f);
        introColG += ((float)dt * 1.0f / 1000.0f);
        introColB += ((float)dt * 1.0f / 1000.0f);

        if(introColR >= 1.0f) introColR = 1.0f;
        if(introColG >= 1.0f) introColG = 1.0f;
        if(introColB >= 1.0f) introColB = 1.0f;

        // Only one of the states 2, 3 or 4 draws anything. In any other gameState, only the fade
        // values advance.
        if(gameState == 2)
        {
            atlasIntro.BindTex(gl,render);

	        gl.glColor4f(introColR,introColG,introColB,1.0f);

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0);
            atlasIntro.DrawQuad(gl,intro0Idx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,460,0);
            atlasIntro.DrawQuad(gl,introContinueIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();
        }
        if(gameState == 3)
        {
            atlasIntro.BindTex(gl,render);

	        gl.glColor4f(introColR,introColG,introColB,1.0f);

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0);
            atlasIntro.DrawQuad(gl,intro1Idx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,460,0);
            atlasIntro.DrawQuad(gl,introContinueIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();
        }
        if(gameState == 4)
        {
            atlasIntro.BindTex(gl,render);

	        gl.glColor4f(introColR,introColG,introColB,1.0f);

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0);
	        atlasIntro.DrawQuad(gl,intro2Idx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,460,0);
            atlasIntro.DrawQuad(gl,introContinueIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            if(render.introMissionText != null)
            {
                // Makes the mission text blink. It is visible only while gameTimer % 600 is above
                // 300, which is the second half of each 600-unit cycle.
                if((gameTimer%600) > 300)
                {
                    render.introMissionText.Draw(gl,render);
                }
            }
        }
        // Resets the color to white so later draws are not tinted by the fade.
        gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
    }

    public void DrawMenu(GL10 gl)
    {

        atlasMenu.BindTex(gl,render);

        gl.glPushMatrix();
        // The background is rotated 90 degrees, so its width runs vertically. Translating by
        // width/2 puts its top edge at y = 0.
        gl.glTranslatef(render.screenWidth/2,(float)atlasMenu.GetWidth(menuBkIdx)/2,0);
        gl.glRotatef(90.0f,0,0,1);

        atlasMenu.DrawQuad(gl,menuBkIdx,false,(byte)1,(byte)0,(byte)0,false);
        gl.glPopMatrix();

        if(menuState == MENUSTATE_MAIN)
        {
            gl.glPushMatrix();
            // On screens at least 480 high, the icon is placed relative to the background's
            // rotated extent (its width) instead of the screen height.
            if(render.screenHeight >= 480)
            {
                gl.glTranslatef(render.screenWidth * 19 / 20,atlasMenu.GetWidth(menuBkIdx) - render.screenHeight/20,0);
            }
            else
            {
                gl.glTranslatef(render.screenWidth * 19 / 20,render.screenHeight * 19 / 20, 0);
            }
            atlasMenu.DrawQuad(gl, menuInfoIcon, false, (byte) 1, (byte) 0, (byte) 0, false);
            gl.glPopMatrix();

	        DrawMenuBubble(gl,theGUI.ctrls[0],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[1],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[2],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[3],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[4],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[5],false,menuBubBigUpIdx,(byte)0,(byte)5);

            DrawMenuBubbleText(gl,theGUI.ctrls[0],false,menuBubBigUpIdx,0,0,0,0,false);
            DrawMenuBubbleText(gl,theGUI.ctrls[1],false,menuBubBigUpIdx,0,0,0,0,false);
            DrawMenuBubbleText(gl,theGUI.ctrls[2],false,menuBubBigUpIdx,0,-9,0,9,false);
            DrawMenuBubbleText(gl,theGUI.ctrls[3],false,menuBubBigUpIdx,0,0,0,0,false);
            DrawMenuBubbleText(gl,theGUI.ctrls[4],false,menuBubBigUpIdx,0,0,0,0,false);

            // Only the sixth main-menu button's text is tinted green. The color is reset right
            // after so the other draws stay white.
            gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
            DrawMenuBubbleText(gl,theGUI.ctrls[5],false,menuBubBigUpIdx,0,-11,0,7,false);
            gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
        }

        if(menuState == MENUSTATE_OPTIONS)
        {
            DrawMenuBubble(gl,theGUI.ctrls[10],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[11],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[12],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[13],false,menuBubBigUpIdx,(byte)0,(byte)5);

            // The current option labels are set on text2 before drawing. soundOn, currLayout and
            // currControlMode must be valid indices into their text arrays, or the lookup throws.
            theGUI.ctrls[10].text2 = soundOnOffGLText[soundOn];
            DrawMenuBubbleText(gl,theGUI.ctrls[10],false,menuBubBigUpIdx,0, -9, 0, 9,true);

            theGUI.ctrls[11].text2 = layoutNameGLText[currLayout];
            DrawMenuBubbleText(gl,theGUI.ctrls[11],false,menuBubBigUpIdx,0, -12, 0, 5,true);

            theGUI.ctrls[12].text2 = controlModeGLText[currControlMode];
            DrawMenuBubbleText(gl,theGUI.ctrls[12],false,menuBubBigUpIdx,0, -9, 0, 9,true);
            DrawMenuBubbleText(gl,theGUI.ctrls[13],false,menuBubBigUpIdx,0, 0, 0, 0,false);
        }

        if(menuState == MENUSTATE_CREDITS)
        {
            gl.glPushMatrix();
            gl.glTranslatef(18 + (float)atlasMenu.GetWidth(menuInfoPanelIdx)/2,80 + (float)atlasMenu.GetHeight(menuInfoPanelIdx)/2,0);
            atlasMenu.DrawQuad(gl,menuInfoPanelIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            // The font's glyph size is saved here and restored after the credits, because the font
            // object is shared with every other text draw.
            float tchdx = render.theFont.chdx;
            float tchdy = render.theFont.chdy;
            render.theFont.chdx = 26.0f;
            render.theFont.chdy = 26.0f;
            gl.glColor4f(0.3f,1.0f,0.3f,1.0f);
            render.theFont.Draw(gl,render,135 + 18,124 - 6,"ART AND DESIGN",24);
            render.theFont.Draw(gl,render,135 + 18,187 - 6,"PROGRAMMING",24);
            render.theFont.Draw(gl,render,135 + 18,272 - 6,"MUSIC",24);
            render.theFont.Draw(gl,render,135 + 18,331 - 6,"TESTING",24);
            gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
            render.theFont.Draw(gl,render,135 + 18,147 - 6,"MARA VOSS",24);
            render.theFont.Draw(gl,render,135 + 18,210 - 6,"TOMAS KREL",24);
            render.theFont.Draw(gl,render,135 + 18,232 - 6,"LUCA DORN",24);
            render.theFont.Draw(gl,render,135 + 18,295 - 6,"SOUNDWAVE STUDIO",24);
            render.theFont.Draw(gl,render,135 + 18,353 - 6,"IVO RENN",24);

            // Restores the glyph size saved before the credits.
            render.theFont.chdx = tchdx;
            render.theFont.chdy = tchdy;

            DrawMenuBubble(gl,theGUI.ctrls[24],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubbleText(gl,theGUI.ctrls[24],false,menuBubBigUpIdx,0,0,0,0,false);
        }

        if(menuState == MENUSTATE_NEW_GAME)
        {
            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2 + 4,render.screenHeight/4,0);
            gl.glScalef(1.0f,0.6f,1.0f);
            atlasMenu.DrawQuad(gl,menuInfoPanelIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            DrawMenuBubble(gl,theGUI.ctrls[6],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[7],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[8],false,menuBubBigUpIdx,(byte)0,(byte)5);

            DrawMenuBubbleText(gl,theGUI.ctrls[6],false,menuBubBigUpIdx,0,-9,0,9,true);
            DrawMenuBubbleText(gl,theGUI.ctrls[7],false,menuBubBigUpIdx,0,-9,0,9,true);
            DrawMenuBubbleText(gl,theGUI.ctrls[8],false,menuBubBigUpIdx,0,0,0,0,false);

            gl.glPushMatrix();
            gl.glTranslatef(render.screenWidth/2,render.screenHeight/4,0);
            render.msgNewGame.Draw(gl,render);
            gl.glPopMatrix();
        }

        if(menuState == MENUSTATE_SCORES)
        {
            gl.glPushMatrix();
            gl.glTranslatef(scoresWindowPosX + (float)atlasMenu.GetWidth(menuInfoPanelIdx)/2 - 8,scoresWindowPosY + (float)atlasMenu.GetHeight(menuInfoPanelIdx)/2 - 15,0);
            atlasMenu.DrawQuad(gl,menuInfoPanelIdx,false,(byte)1,(byte)0,(byte)0,false);
            gl.glPopMatrix();

            gl.glPushMatrix();
            // The up arrow shows once the list has scrolled, meaning its start is above the window
            // top.
            if(scoresStartPosY < scoresWindowPosY)
            {
                gl.glTranslatef(render.screenWidth/2,91,0);
                atlasMenu.DrawQuad(gl, menuArrowUpIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
            }
            // The down arrow shows while the list's bottom is still below the window bottom. The
            // list height is scoresLevelsCount * 24 pixels. Example: with 10 levels and a window
            // 200 high at y 100, the arrow shows while scoresStartPosY > 100 - 240 + 200 = 60.
            if(scoresStartPosY > scoresWindowPosY - (scoresLevelsCount * 24.0f) + scoresWindowHeight)
            {
                // Clears the up arrow's translation so the down arrow is placed from the identity
                // matrix. The surrounding push/pop restores the matrix afterwards.
                gl.glLoadIdentity();
                gl.glTranslatef(render.screenWidth/2,385,0);
                atlasMenu.DrawQuad(gl, menuArrowDownIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
            }
            gl.glPopMatrix();

            DrawMenuBubble(gl,theGUI.ctrls[28],false,menuBubBigUpIdx,(byte)0,(byte)5);
            DrawMenuBubble(gl,theGUI.ctrls[27],false,menuBubBigUpIdx,(byte)0,(byte)5);

            DrawMenuBubbleText(gl,theGUI.ctrls[28],false,menuBubBigUpIdx,0,0,0,0,false);
            DrawMenuBubbleText(gl,theGUI.ctrls[27],false,menuBubBigUpIdx,0,0,0,0,false);

            DrawScores(gl);
        }

        // On screens taller than 480, everything below y = 480 is filled black. The 512x64 title
        // is then centered in that band. Example: with screenHeight 800, y = 160 + 480 - 32 = 608,
        // which centers the title at 640, the middle of the 480–800 band.
        if(render.screenHeight > 480)
        {
            //draw black bar at high res
            gl.glPushMatrix();
            gl.glColor4f(0,0,0,1);
            render.DrawQuad(gl,render.quadTex,0,480,render.screenWidth,render.screenHeight-480);
            gl.glColor4f(1,1,1,1);
            render.DrawQuad(gl,render.titleTex,render.screenWidth/2 - (512/2),(render.screenHeight-480)/2 + 480 - 32,512,64);
            gl.glPopMatrix();
        }
    }

}
