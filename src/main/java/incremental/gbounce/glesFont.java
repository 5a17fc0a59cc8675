/*
 * Draws text from a bitmap font laid out as a 16x16 grid of glyph cells, one cell per character
 * code 0..255. GetWidthInfo scans the source bitmap's alpha to find each glyph's blank left and
 * right margins. Drawing goes through one shared work text object, which takes the texture from
 * SetTexture and gets a new position, string and alignment on every Draw call. Scratch arrays for
 * word wrapping are allocated in advance, sized by AllocTempWrapWords.
 */
package incremental.gbounce;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class glesFont {
	/**
	 * chdx/chdy is the drawn size of each character, chspacing the gap between characters, and
	 * chTexDim the cell width in bitmap pixels, taken from GetWidthInfo.
	 */
	float chdx,chdy, chspacing, chTexDim, lineSpacing;
	int fontTex;
	glesFontText workText;
	float u0,v0, u1,v1;
	/**
	 * One cell's size in texture coordinates, since there are 16 cells per row and per column.
	 */
	float inv16;
	/**
	 * Indexed by character code, row by row through the grid: code = row*16 + column.
	 */
	int[] minLeftSpc = new int[256];
	int[] minRightSpc = new int[256];
	
	//Alignment Modes
	public static final byte AL_LEFT = 0<<0;
	/**
	 * Alignment flags are bits that can be ORed together. AL_LEFT and AL_UP are zero, so they
	 * apply when no other bit is set; AL_RIGHT|AL_DOWN is 5.
	 */
	public static final byte AL_RIGHT = 1<<0;
	public static final byte AL_UP = 0<<2;
	public static final byte AL_DOWN = 1<<2;
	public static final byte AL_CENTER_H = 1<<3;
	public static final byte AL_CENTER_V = 1<<4;
	
	//Spacing constants
	public static final float SP_CONDENSED = 2.0f;
	public static final float SP_NORMAL = 5.0f;
	public static final float SP_EXPANDED = 16.0f;

	/**
	 * Capacity of the per-word wrap arrays, in words.
	 */
	int maxWrapWordsNo;
	int[] wordsVidxBegin = null, wordsVidxEnd = null;
	int[] wordsCharBegin = null, wordsCharEnd = null;
	float[] wordsXBegin = null, wordsXEnd = null;

	/**
	 * Replaces all six arrays with new zero-filled arrays of length no, so any earlier contents
	 * are lost.
	 */
	public void AllocTempWrapWords(int no)
	{
		wordsVidxBegin = null;
		wordsVidxEnd = null;
		wordsCharBegin = null;
		wordsCharEnd = null;
		wordsXBegin = null;
		wordsXEnd = null;
		
		wordsVidxBegin = new int[no]; 
		wordsVidxEnd = new int[no]; 
		wordsCharBegin = new int[no];
		wordsCharEnd = new int[no]; 
		wordsXBegin = new float[no];
		wordsXEnd = new float[no];
		
		maxWrapWordsNo = no;
	}
	
	public glesFont()
	{
		inv16 = 1.0f/16.0f;
		// The shared work text holds up to 128 characters.
		workText = CreateNewText(128);
		AllocTempWrapWords(100);
	}
	
	public glesFontText CreateNewText(int maxChars)
	{
		glesFontText newText = new glesFontText(this);
		newText.InitFontText(maxChars);
		return newText;
	}
	
	/**
	 * Also resets the character size to 32x32, spacing to 2 and line spacing to 0, so SetCharSize
	 * and SetCharacterSpacing must come after this call.
	 */
	public void SetTexture(int tex)
	{
		workText.nTexture = tex;
		fontTex = tex;
		
		chdx = 32;
		chdy = 32;
		lineSpacing = 0;
		chspacing = 2;
	}
	
	public void SetCharSize(float chx, float chy)
	{
		chdx = chx;
		chdy = chy;
	}
	public void SetCharacterSpacing(float spacing)
	{
		chspacing = spacing;
	}
	
	/**
	 * Loads the named drawable from the package's resources and reads its pixels. Cell size is the
	 * bitmap size divided by 16 with the remainder dropped; a 512x512 bitmap gives 32-pixel cells.
	 */
	public void GetWidthInfo(Context context, String szTexName)
	{
    	Resources r = context.getResources();
    	InputStream is = r.openRawResource(r.getIdentifier(szTexName, "drawable", "incremental.gbounce"));
    	Bitmap bitmap;
		try {
		    bitmap = BitmapFactory.decodeStream(is);
		} finally {
		    try {
		        is.close();
		    } catch(IOException e) {
		        // Ignore.
		    }
		}
		
		int tmpWidth = bitmap.getWidth();
		int tmpHeight = bitmap.getHeight();

		int pixels[] = new int[tmpWidth * tmpHeight];
		bitmap.getPixels(pixels, 0, tmpWidth, 0, 0, tmpWidth, tmpHeight);
		bitmap = null;
		
		int chWidth = tmpWidth/16;
		int chHeight= tmpHeight/16;
		chTexDim = chWidth;
		
		// Every entry starts at the full cell width, and the scan below lowers it.
		for (int i=0; i<256; i++)
			minLeftSpc[i] = minRightSpc[i] = chWidth;
		
		// Find the leftmost and rightmost visible column of every glyph in the 16x16 grid
		for (int yy=0; yy<16; yy++)
			for (int xx=0; xx<16; xx++)
			{
				int startX = xx*chWidth;
				int startY = yy*chHeight;
				
				// For each pixel row of the cell, the first pixel from the left with alpha above
				// 52 can lower the left margin. Rows with no such pixel change nothing, so an
				// empty glyph keeps the full cell width.
				for (int y=0; y<chHeight; y++)
				{
					int sY = startY+y;
	
					for (int x=0; x<chWidth; x++)
					{
						int sX = startX+x;
						int pix = pixels[sY*tmpWidth+sX];
						
						if (Color.alpha(pix) <= 52)
							continue;
						if (x < minLeftSpc[yy*16+xx])
							minLeftSpc[yy*16+xx] = x;
						break;
					}
					
					for (int x=chWidth-1; x>=0; x--)
					{
						int sX = startX+x;
						int pix = pixels[sY*tmpWidth+sX];
						
						if (Color.alpha(pix) <= 52)
							continue;
						// The right margin counts chWidth - x, so a visible pixel in the last
						// column gives 1; with chWidth 32 and the last visible pixel at x = 29,
						// the margin is 3.
						if (chWidth-x < minRightSpc[yy*16+xx])
							minRightSpc[yy*16+xx] = chWidth-x;
						break;
					}
				}
			}
		
		// The space character (code 32) takes the period's margins, with the left margin 2
		// smaller.
		minRightSpc[32] = minRightSpc['.'];
		minLeftSpc[32] = minLeftSpc['.'] - 2;
		
		pixels = null;
	}
	
	public void Draw(GL10 gl, GBounceRenderer render, float x, float y, String szText, int align)
	{
		// Each call overwrites the shared workText, so no text state carries over between calls.
		workText.Update(x,y,szText,align);
		workText.Draw(gl, render);
	}
}
