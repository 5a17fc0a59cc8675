package incremental.gbounce;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

class glesFontText
{
	glesFont font;
	public int nTexture=0; //Font texture 
	public int textLength=0; //number of glyphs to draw 
	public short[] tempVB=null;
	public float[] tempTB=null;
	public FloatBuffer fTexCoordBuffer; //Texture coordinates buffer
	public ShortBuffer shVertexBuffer; //Vertex coordinates buffer (triangles)
	
	int     align;
	public String		szText;
	float       posX;
	float       posY;

	public glesFontText(glesFont mainfont)
	{
		font=mainfont;
		nTexture=font.fontTex;

	}


	public void InitFontText(int maxCharsNo)
	{
		//Init Vertex Buffer 
		shVertexBuffer=null;
		// Each glyph is 2 triangles of 3 vertices with 2 components: maxCharsNo*12 shorts, e.g. 10
		// chars give 120 shorts in 240 bytes.
		ByteBuffer pvb = ByteBuffer.allocateDirect(maxCharsNo*2*3*2 * 2); //has 2 bytes per short 
		// Direct buffers in native byte order are required for GL client arrays to read the data
		// correctly.
		pvb.order(ByteOrder.nativeOrder());
		shVertexBuffer = pvb.asShortBuffer();
		
		//Init Texture Buffer;
		fTexCoordBuffer=null;
		ByteBuffer ptb = ByteBuffer.allocateDirect(maxCharsNo*2*3*2 * 4); //has 4 bytes per float
		ptb.order(ByteOrder.nativeOrder());
		fTexCoordBuffer= ptb.asFloatBuffer();
		
		tempVB=null;
		tempVB=new short[maxCharsNo*2*3*2];
		
		tempTB=null;
		tempTB=new float[maxCharsNo*2*3*2];
	}

	float inv16=1.0f/16;
	float u0,u1,v0,v1;

	public void GetCharUV(int c)
	{
		// The font texture is a 16x16 grid of cells indexed by character code, e.g. code 65 gives
		// u=1, v=4, u0=0.0625, v0=0.25.
		int u=c%16,v=c/16;
		u0=u*inv16;u1=u0+inv16;v0=v*inv16;v1=v0+inv16;
		// Pulls the top edge in by one texel of a cell so the neighbouring cell's row does not
		// bleed into the glyph.
		v1-=inv16/font.chTexDim;
		
	}
	
	public void UpdateText(String szTextParam)
	{
		Update(posX,posY,szTextParam,align);
	}
	
	public void UpdateWrapText(float x, float y, String szTextParam, int textAlign,int wrapWidth,int boxAlign)
	{
		posX=x;
		posY=y;
		align=textAlign;
		szText=szTextParam;
		int len=szText.length();

		if (len< 1) 
			return;
		
		float x0=x,y0=y,x1;
		int i=0,vidx=0,tidx=0;
		x1=x0;
		float y1;
		float extraspacing;
		//number of words found so far
		int wordsNo=0;
		float lastY=posY;
		
		for (i=0;i < len;i++)
		{
			y1=y0+font.chdy;			
			x0=x1;
			// minLeftSpc and minRightSpc are in texels of a cell, so scaling by chdx/chTexDim
			// converts them to screen units to tighten glyph spacing.
			extraspacing=font.chdx*font.minLeftSpc[szText.charAt(i)]/font.chTexDim;		    
			if (szText.charAt(i) != '\n')
			{
				x0 -= extraspacing; 
				x0+=font.chspacing;
				x1=x0+font.chdx;
			}
			// A word starts after a space or hyphen; the begin x adds back the left trim so
			// wrapping uses the visible edge.
			if (i > 0  && (szText.charAt(i-1)==' ' || szText.charAt(i-1)=='-') && szText.charAt(i) != '\n' &&  szText.charAt(i)!=' ') 
			{
				//start word
				font.wordsXBegin[wordsNo]=x0+extraspacing;
				font.wordsVidxBegin[wordsNo]=vidx;
				font.wordsCharBegin[wordsNo]=i;
			}
			if (i ==0)
			{
				//start word
				font.wordsXBegin[wordsNo]=x0+extraspacing;
				font.wordsVidxBegin[wordsNo]=vidx;
				font.wordsCharBegin[wordsNo]=i;
			}
			if (szText.charAt(i) != '\n' &&  szText.charAt(i)!=' ') 
			{				
				//x0,y0,x1,y1 are boundaries 
				GetCharUV(szText.charAt(i)); //u0-->u1 v0-> v1
				//Transform to two triangles							
				//first triangle: leftdown rightdown rightup
				tempTB[tidx++]=u0;tempTB[tidx++]=v0; //coords of left down vertex
				// Adding 0.5 before the short cast rounds non-negative coordinates to the nearest
				// pixel.
				tempVB[vidx++]=(short)((x0+0.5));tempVB[vidx++]=(short)((y0+0.5)); 
				

				tempTB[tidx++]=u1;tempTB[tidx++]=v0; //coords of right down vertex
				tempVB[vidx++]=(short)((x1+0.5));tempVB[vidx++]=(short)((y0+0.5)); 

				//rightup
				tempTB[tidx++]=u1;tempTB[tidx++]=v1; //coords of right up vertex
				tempVB[vidx++]=(short)((x1+0.5));tempVB[vidx++]=(short)((y1+0.5)); 

				//second triangle: leftdown rightup leftup
				tempTB[tidx++]=u0;tempTB[tidx++]=v0; //coords of left down vertex
				tempVB[vidx++]=(short)((x0+0.5));tempVB[vidx++]=(short)((y0+0.5)); 

				tempTB[tidx++]=u1;tempTB[tidx++]=v1; //coords of right up vertex
				tempVB[vidx++]=(short)((x1+0.5));tempVB[vidx++]=(short)((y1+0.5)); 

				//leftup
				tempTB[tidx++]=u0;tempTB[tidx++]=v1; //coords of left up vertex
				tempVB[vidx++]=(short)((x0+0.5));tempVB[vidx++]=(short)((y1+0.5)); 
			}

			if (szText.charAt(i) != '\n') //end word		
			{			
				extraspacing=font.chdx*font.minRightSpc[szText.charAt(i)]/font.chTexDim;
				x1-=extraspacing; 	
			}
			// A word ends before a space or with a hyphen, so a hyphen stays with the preceding
			// word when wrapping.
			if (i <len-1  && (szText.charAt(i+1)==' ' || szText.charAt(i)=='-') && szText.charAt(i) != '\n' &&  szText.charAt(i)!=' ') 
			{
			    //end word
				font.wordsXEnd[wordsNo]=x1;
				font.wordsVidxEnd[wordsNo]=vidx;
				font.wordsCharEnd[wordsNo]=i;
				wordsNo++;								
			}	
			if (i ==len-1)
			{
			    //end word
				font.wordsXEnd[wordsNo]=x1;
				font.wordsVidxEnd[wordsNo]=vidx;
				font.wordsCharEnd[wordsNo]=i;
				wordsNo++;		
			}
			// A newline is recorded as a zero-width word whose begin and end x are equal; the wrap
			// loop relies on that equality to force a line break.
			if (szText.charAt(i) == '\n') //end word
			{
			    //end word begin word
				font.wordsXBegin[wordsNo]=x0;
				font.wordsVidxBegin[wordsNo]=vidx;
				font.wordsCharBegin[wordsNo]=i;
				
				font.wordsXEnd[wordsNo]=x0;
				font.wordsVidxEnd[wordsNo]=vidx;
				font.wordsCharEnd[wordsNo]=i;
				wordsNo++;
			}
			//FORCED QUIT WITHOUT DRAW
			if (wordsNo >= font.maxWrapWordsNo)
				return ; // don't draw anything 				
		}
		//Show words and wrap them accordingly to boundaries	
		//0. Prepare values
		float lastX=posX,deltaX,deltaY;
		int currWord=0,j;
		int lastBeginWord=0;
		//1. Move words (horizontally) to lines
		int rows=0;
		while (currWord < wordsNo)
		{
			//0. take words up to width
			while (font.wordsXEnd[currWord]-lastX<=wrapWidth && currWord < wordsNo && font.wordsXBegin[currWord]!=font.wordsXEnd[currWord])  // check if its not only \n				
				++currWord;			
			// A word wider than wrapWidth would leave the row empty and loop forever, so it is
			// placed alone on its own row.
			if (currWord==lastBeginWord) //if word is bigger than window width, still set it
				currWord++;
				
			// Shifts later rows so their first word starts at posX, and down by one line height
			// plus lineSpacing per row.
			deltaX=posX-font.wordsXBegin[lastBeginWord];
			deltaY=rows*(font.chdy+font.lineSpacing);
			
			// 1. move the vertices in this row to correspond to new row pos
			if (rows > 0)
				for (i=lastBeginWord;i<currWord;i++)			
					for (j=font.wordsVidxBegin[i];j<font.wordsVidxEnd[i];j++)
						if (j%2==0)
							tempVB[j]+=deltaX;			
						else
							tempVB[j]+=deltaY;	
			
			//2. prepare for doing justify for this row
			lastY=posY+(rows+1)*font.chdy+rows*font.lineSpacing;
			deltaX=0;deltaY=0;
			// AL_CENTER_H centres each row within wrapWidth, AL_RIGHT right-aligns it; AL_CENTER_V
			// and AL_DOWN shift up by half or a full line height.
			if ((textAlign & glesFont.AL_CENTER_H)!=0)
				deltaX=(wrapWidth-(font.wordsXEnd[currWord-1]-font.wordsXBegin[lastBeginWord]))/2.0f;

			if ((textAlign & glesFont.AL_RIGHT)!=0)
				deltaX= wrapWidth-(font.wordsXEnd[currWord-1]-font.wordsXBegin[lastBeginWord]);

			if ((textAlign & glesFont.AL_CENTER_V)!=0)
				deltaY=-font.chdy/2.0f;

			if ((textAlign & glesFont.AL_DOWN)!=0)
				deltaY=-font.chdy;
			
			//move all vertices of this row accordingly
			for (i=lastBeginWord;i<currWord;i++)			
				for (j=font.wordsVidxBegin[i];j<font.wordsVidxEnd[i];j++)			
				{	
					if (j%2==0) 
						tempVB[j]+=deltaX;	
					else
						tempVB[j]+=deltaY;	
				}
			// Skips the newline marker word so the next row starts at the following real word.
			if (font.wordsXBegin[currWord]==font.wordsXEnd[currWord])
				currWord++;			
			lastX=font.wordsXBegin[currWord];
			lastBeginWord=currWord;
			rows++;
		}
		//Adjust text according to box indications (starting position)
		deltaX=0.0f;deltaY=0.0f;
		if ((boxAlign & glesFont.AL_CENTER_H)!=0)
			deltaX=-wrapWidth/2.0f;

		if ((boxAlign & glesFont.AL_RIGHT)!=0)
			deltaX=-wrapWidth;

		if ((boxAlign & glesFont.AL_CENTER_V)!=0)
			deltaY=-(lastY-posY)/2.0f;

		if ((boxAlign & glesFont.AL_DOWN)!=0)
			deltaY=-(lastY-posY);


		for (j=0;j<vidx;j++)			
		{	
			if (j%2==0) 
				tempVB[j]+=deltaX;	
			else
				tempVB[j]+=deltaY;	
		}
				
		// Each glyph uses 6 vertices of 2 shorts, so 12 shorts per glyph; spaces and newlines emit
		// none and are not counted.
		textLength=vidx/12;
		shVertexBuffer.position(0);	
		fTexCoordBuffer.position(0);

		shVertexBuffer.put(tempVB,0,vidx);            
		fTexCoordBuffer.put(tempTB,0,tidx);
		shVertexBuffer.position(0);	
		fTexCoordBuffer.position(0);
	}
	public void Update(float x,float y,String szTextParam,int alignParam) 
	{
		posX=x;
		posY=y;
		align=alignParam;
		szText=szTextParam;
		int len=szText.length();

		if (len< 1) 
			return;

		// Update emits a quad for every character, including spaces, so textLength equals the
		// string length.
		textLength=szText.length();

		float dx=len*font.chdx;
		int i=0;
		// The trimmed total width is only needed for centred or right alignment; left-aligned text
		// keeps the untrimmed estimate.
		if ((align & glesFont.AL_CENTER_H)!=0 || (align & glesFont.AL_RIGHT)!=0)
		{
			//determine adaptative spacing depending on left/right char pair
			for (i=0;i < len;i++)
			{
				if (i > 0)
				{
					dx-=font.chdx*font.minRightSpc[szText.charAt(i-1)]/font.chTexDim;
					dx-=font.chdx*font.minLeftSpc[szText.charAt(i)]/font.chTexDim;
				}
				dx+=font.chspacing;
			}
			dx-=font.chdx*font.minRightSpc[szText.charAt(len-1)]/font.chTexDim;
		}
		float dy=font.chdy;
		float x0,y0,x1,y1;

		if ((align & glesFont.AL_CENTER_H)!=0)
			x0=x-dx/2.0f;
		else
			if ((align & glesFont.AL_RIGHT)!=0)
				x0=x-dx;
			else
				x0=x;

		if ((align & glesFont.AL_CENTER_V)!=0)
			y0=y-dy/2.0f;
		else
			if ((align & glesFont.AL_DOWN)!=0)
				y0=y-dy;
			else
				y0=y;

		//ok here we have x0,y0 position (bottom left corner)

		float yi=y0;		
		float cdx=font.chdx;
		x1=x0;
		y1=yi+dy;
		int vidx=0,tidx=0;
		for (i=0;i < len;i++)
		{
			x0=x1;
			if (i > 0)
			{
				x0-=(font.minLeftSpc[szText.charAt(i)]+font.minRightSpc[szText.charAt(i-1)])*cdx/font.chTexDim;
			}

			// x1 is truncated to a whole unit here, unlike x0, so glyph widths stay exactly chdx
			// when chdx is integral.
			x1=(short)(x0+cdx);

			//x0,y0,x1,y1 are boundaries 
			GetCharUV(szText.charAt(i)); //u0-->u1 v0-> v1
			//Transform to two triangles							
			//first triangle: leftdown rightdown rightup
			tempTB[tidx++]=u0;tempTB[tidx++]=v0; //coords of left down vertex
			tempVB[vidx++]=(short)(x0);tempVB[vidx++]=(short)(yi); 

			tempTB[tidx++]=u1;tempTB[tidx++]=v0; //coords of right down vertex
			tempVB[vidx++]=(short)((x1));tempVB[vidx++]=(short)(yi); 

			//rightup
			tempTB[tidx++]=u1;tempTB[tidx++]=v1; //coords of right up vertex
			tempVB[vidx++]=(short)((x1));tempVB[vidx++]=(short)((y1)); 

			//second triangle: leftdown rightup leftup
			tempTB[tidx++]=u0;tempTB[tidx++]=v0; //coords of left down vertex
			tempVB[vidx++]=(short)(x0);tempVB[vidx++]=(short)(yi); 

			tempTB[tidx++]=u1;tempTB[tidx++]=v1; //coords of right up vertex
			tempVB[vidx++]=(short)((x1));tempVB[vidx++]=(short)((y1)); 

			//leftup
			tempTB[tidx++]=u0;tempTB[tidx++]=v1; //coords of left up vertex
			tempVB[vidx++]=(short)((x0));tempVB[vidx++]=(short)((y1)); 

			x1+=font.chspacing;
		}
		shVertexBuffer.position(0);	
		fTexCoordBuffer.position(0);

		shVertexBuffer.put(tempVB,0,vidx);            
		fTexCoordBuffer.put(tempTB,0,tidx);
		shVertexBuffer.position(0);	
		fTexCoordBuffer.position(0);
	}
	public void Draw(GL10 gl,GBounceRenderer render)
	{	
		gl.glEnable(GL10.GL_TEXTURE_2D);
		render.BindTex(gl,nTexture);	       

		gl.glEnable (GL10.GL_BLEND);
		gl.glBlendFunc (GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);	

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glFrontFace(GL10.GL_CCW);

	    // The stride is 0 because vertices and texture coordinates each sit in their own tightly
	    // packed buffer.
	    gl.glVertexPointer(2, GL10.GL_SHORT, 0,shVertexBuffer); 
	    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fTexCoordBuffer);

	    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 2*3*textLength);// two triangles per char

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);	   			  		   
	}
}
