/*
 * Builds an item library from two raw resources: a text atlas list and a binary item list. Each
 * item is mapped to an atlas and a quad name taken from its file name. LoadAtlasList must run
 * before LoadItemsLib, because AssignItem looks up atlas prefixes in the loaded list. GetItem
 * loads atlases lazily and flags them employed, which ClearUnemployedAtlasses and
 * InitEmployedAtlasses then act on. UpdateAnimatedItems steps frames only for items that GetItem
 * has attached to an atlas.
 */
package incremental.gbounce;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class GBounceItemLib 
{
	public short				itemsLibNo = 0;
	public GItem				itemsLib[];
	int							atlasCount;
	GBounceAtlas				atlasses[];
	Context						mContext;
	GBounceRenderer				render;
	int 						atlasExtraIdx = 0,atlasExtra2Idx = 1;
	
	/**
	 * Expects a first line holding the atlas count, then two lines per atlas: its prefix and its
	 * texture filename. Any exception ends loading with whatever atlases were filled so far.
	 */
	public void LoadAtlasList(Context context, String levelName)
	{
		try
		{	
			Log.i("gbounce", "load atlas list");
			InputStream fin = context.getResources().openRawResource(context.getResources().getIdentifier(levelName,"raw", "incremental.gbounce"));
	        StringBuffer buffFileDescriptor = new StringBuffer();
	        
	        byte buf[] = new byte[1];
	        		
			//////////////////////////////////////////////////////////////////////////////////
			// read whole file into memory
	        
			while(fin.read(buf) != -1)
				buffFileDescriptor.append(new String(buf) );
			
			fin.close();
			
			String strFileDescriptor = buffFileDescriptor.toString();
			int start = 0,end = 0;
	        int oldStart = 0;
	        
	        oldStart = start;
	        end = strFileDescriptor.indexOf('\n',oldStart);
	        // end-1 drops the character before '\n', which expects CRLF line endings: "3\r\n"
	        // gives "3".
	        String szTemp = strFileDescriptor.substring(oldStart,end-1);
	        
	        start = end+1;
	        
	        // read number of atlases
	        atlasCount = Integer.parseInt(szTemp);
					
	        // don't waste any memory !
	        atlasses = null;
	        System.gc();
	        
	        atlasses = new GBounceAtlas[atlasCount];
	        
			// read every atlas from memory
	        
	        for (int atlasIdx = 0; atlasIdx < atlasCount; atlasIdx++)
	        {
	        	// load atlas
				atlasses[atlasIdx] = new GBounceAtlas(); 
			
				// read prefix
				oldStart = start;
		        end = strFileDescriptor.indexOf('\n',oldStart);
		        atlasses[atlasIdx].szPrefix = strFileDescriptor.substring(oldStart,end-1);
		        
		        start = end+1;
		        
		        // read texture filename
		        oldStart = start;
		        end = strFileDescriptor.indexOf('\n',oldStart);
		        atlasses[atlasIdx].szFilename = strFileDescriptor.substring(oldStart,end-1);
		        
		        start = end+1;
		        
		        Log.i("gbounce",atlasIdx+". "+
		        		atlasses[atlasIdx].szPrefix+","+
		        		atlasses[atlasIdx].szFilename);
		        
	        }
	        
	        fin.close();	        
		}
		catch(Exception e)
		{
		}
		
	}
			
	
	/**
	 * Reads a little-endian unsigned 16-bit value: bytes 52 and 18 give 52+18*256 = 4660. Values
	 * of 32768 and above turn negative in the cast, and bytes that fail to read count as 0.
	 */
	public short ReadCTypeShort(DataInputStream st)
	{
		
		int low = 0,high = 0;
		try
		{
			low = st.readUnsignedByte();
			high = st.readUnsignedByte();
		}		
		catch(Exception e)
		{
			
		}
		return (short)(low+high*256);
	}
	
	
	/**
	 * Binary layout: item count (short), then for each item an id (short), a zero-terminated name,
	 * a type byte and, for type 1, a frame count byte followed by one short per frame time.
	 */
	public void LoadItemsLib(Context context, String levelName)
	{
		InputStream fin = null;
		try
		{	
			Log.i("gbounce","loading items lib: "+levelName);
			
			// local storage
			fin = context.getResources().openRawResource(context.getResources().getIdentifier(levelName,"raw", "incremental.gbounce"));
	        DataInputStream st = new DataInputStream(fin);
			
	        itemsLib = null;
	        System.gc();
	        
			itemsLibNo = 0;
			int value;
			
			byte filename[] = new byte[128];
			
			itemsLibNo = ReadCTypeShort(st); /* number of items */
			
			itemsLib = new GItem[itemsLibNo];
			
			// read every item from memory
			
			for (int itemIdx = 0; itemIdx < itemsLibNo; itemIdx++)
			{
				itemsLib[itemIdx] = new GItem();
				itemsLib[itemIdx].id = ReadCTypeShort(st); /* id */
				
				// read itemName
				int idx = 0;
				// The name and its zero terminator must fit in the 128-byte buffer.
				do 
				{
					value = st.readUnsignedByte();
					filename[idx++] = (byte)value;
				}
				while (filename[idx-1] != 0);
				
				// Copies the name without its terminator.
				byte f[] = new byte[idx-1];
				for (int i = 0; i < idx-1; i++) f[i] = filename[i];
				
				itemsLib[itemIdx].szFilename = new String(f);
				
				AssignItem(itemIdx,itemsLib[itemIdx].szFilename);
								
				// read type(animated or not)
				
				value = st.readUnsignedByte();
				itemsLib[itemIdx].type = (byte)value;
				
				if (itemsLib[itemIdx].type == 1)
				{
					value = st.readUnsignedByte();
					itemsLib[itemIdx].animFrames = (byte)value; /* frames number */
					itemsLib[itemIdx].nCurrFrame = 0;
					
					itemsLib[itemIdx].animTimer = new int[itemsLib[itemIdx].animFrames];
					
					// read timers
					
					for (int i = 0; i < itemsLib[itemIdx].animFrames; i++ ) 
					{
						itemsLib[itemIdx].animTimer[i] = ReadCTypeShort(st); /* frame time */
					}
				}
			}
			
		}
		catch(Exception e)
		{
			Log.i("gbounce","ERROR: Item library loading error");
		}
		finally
		{
			try { if (fin != null) fin.close(); } catch (Exception e) { }
		}
		
	}
	
	/**
	 * A dt outside 0..500 counts as 0, so a long stall does not jump frames. At most one frame
	 * advances per call and leftover time carries over: with timers {100,100}, nCurrTimer 90 and
	 * dt 30, the timer reaches 120 ≥ 100, so it becomes 20 and the frame becomes 1.
	 */
	public void UpdateAnimatedItems(int dt,GBounceGame game)
	{
		// ignore out-of-range time steps
		
		if (dt > 500 || dt < 0) dt = 0;
					
		for (int i = 0; i < itemsLibNo; i++)
			if (itemsLib[i].id != game.STAR_ITEM_ID &&
				itemsLib[i].type == 1 && itemsLib[i].pAtlas != null)
			{
				itemsLib[i].nCurrTimer += dt;
				if (itemsLib[i].nCurrTimer >= 
						itemsLib[i].animTimer[itemsLib[i].nCurrFrame])
				{
					itemsLib[i].nCurrTimer -= 
						itemsLib[i].animTimer[itemsLib[i].nCurrFrame];
					itemsLib[i].nCurrFrame++;
					if (itemsLib[i].nCurrFrame >= itemsLib[i].animFrames)
						itemsLib[i].nCurrFrame = 0;
				}	
			}
	}
	
	/**
	 * Does a linear search by id and returns null if no item matches. Quads are resolved on first
	 * use (quadIdx -1). An item marked -2 skips the lookup in AssignQuad but still logs.
	 */
	public GItem GetItem(short cid, GL10 gl)
	{
		for (int i = 0; i < itemsLibNo; i++)
		{
			if (itemsLib[i].id != cid) continue; // not this one
			
			// load the atlas if it isn't loaded yet
			if (atlasses[itemsLib[i].atlasIdx].pAtlas == null)
				atlasses[itemsLib[i].atlasIdx].Load(mContext,gl,render);
				
			atlasses[itemsLib[i].atlasIdx].bEmployed = true;
			itemsLib[i].pAtlas = atlasses[itemsLib[i].atlasIdx].pAtlas;
			
			if (itemsLib[i].quadIdx < 0)
				AssignQuad(i);
				
			return itemsLib[i];
		}
		return null;
	}
	
	public void ClearUnemployedAtlasses(GL10 gl, GBounceGame game)
	{
		for (int i = 0; i < atlasCount; i++)
		if (!atlasses[i].bEmployed)
			{
				// clear ;)
				atlasses[i].Clear(gl);
			}
	}
	
	/**
	 * Sizes each employed, loaded atlas's arrays from both instance counts and appends the atlas
	 * to game.currentAtlases. The caller must reset currentAtlasesNo beforehand.
	 */
	public void InitEmployedAtlasses(GL10 gl, GBounceGame game)
	{
		for (int i = 0; i < atlasCount; i++)
		if (atlasses[i].bEmployed)
			{
				if (atlasses[i].pAtlas != null)
				{
					atlasses[i].pAtlas.InitGLESArrays(atlasses[i].pAtlas.itemInstCount1+
										atlasses[i].pAtlas.itemInstCount2);
					atlasses[i].pAtlas.InitVBO(gl,game.bUseVBO);
					
					game.currentAtlases[game.currentAtlasesNo++] = atlasses[i].pAtlas;
				}
			}
	}	
	 
	/**
	 * Detaching items makes UpdateAnimatedItems and ResetItemsAnimation skip them until GetItem
	 * attaches them again.
	 */
	public void ClearItemsFlags()
	{
		for (int i = 0; i < itemsLibNo; i++)
			itemsLib[i].pAtlas = null;
	}
	
	public void ClearEmployedFlags()
	{
		for (int i = 0; i < atlasCount; i++)
			atlasses[i].bEmployed = false;
	}
	
	public void ResetItemsAnimation(int timer)
	{
		for (int i = 0; i < itemsLibNo; i++)
			if (itemsLib[i].type == 1 && itemsLib[i].pAtlas != null)
			{
				itemsLib[i].nCurrFrame = 0;
				itemsLib[i].nCurrTimer = timer;
			}
	}
	
	/**
	 * The size is half of the larger of frame width and height. An animated quad holds its frames
	 * side by side: width 256 with 4 frames gives 64, height 70 wins, so the size is 35.
	 */
	public void AssignQuad(int itemIdx)
	{
		// find quad
		
		if (itemsLib[itemIdx].pAtlas != null)
		{
			int tmpi = -2;
			if (itemsLib[itemIdx].quadIdx > -2)
				tmpi = itemsLib[itemIdx].pAtlas.GetQuadIndex(itemsLib[itemIdx].itemName);
			
			if (tmpi >= 0)
			{		
				itemsLib[itemIdx].quadIdx = (short)tmpi;
				
				// assign size
				
				itemsLib[itemIdx].size = itemsLib[itemIdx].pAtlas.GetWidth(tmpi);
				if (itemsLib[itemIdx].type == 1)
					itemsLib[itemIdx].size /= itemsLib[itemIdx].animFrames;
				float tmpf = itemsLib[itemIdx].pAtlas.GetHeight(tmpi);
				
				if (tmpf > itemsLib[itemIdx].size) 
					itemsLib[itemIdx].size = tmpf;
				
				itemsLib[itemIdx].size *= 0.5f;
			}
			else
			{
				// mark quad as not found
				itemsLib[itemIdx].quadIdx = -2;
				
				Log.i("gbounce","itemLib could not find quad named "
						+itemsLib[itemIdx].itemName+" for item "+itemIdx);
			}
		}
		else Log.i("gbounce","ERROR: item "+
				itemsLib[itemIdx].itemName+" does not have an atlas assigned");
	}
			
	// assign item to atlas and quad name
	
	public void AssignItem(int itemIdx, String oldPngName)
	{
		AssignAtlas(itemIdx,"");
		
		// get prefix
		
		int underscoreIdx = oldPngName.indexOf('_');
		if (underscoreIdx > 0)
			AssignAtlas(itemIdx,oldPngName.substring(0, underscoreIdx));
		
		// get quad name: file name up to the first '.'
		
		int pcidx = oldPngName.indexOf('.');
		if (pcidx > 0)
		{			
			oldPngName = oldPngName.substring(0, pcidx);
			SetQuadName(itemIdx,oldPngName);
		}
	}
	
	/**
	 * Only the first name set on an item sticks.
	 */
	public void SetQuadName(int itemIdx, String quadName)
	{
		if (itemsLib[itemIdx].itemName.length() == 0)
			itemsLib[itemIdx].itemName = quadName;
	}
	
	/**
	 * Returns the first matching index, or -1.
	 */
	public int GetAtlasNamed(String atlasPrefix)
	{
		for (int i = 0; i < atlasCount; i++)
			if (atlasses[i].szPrefix.equals(atlasPrefix))
				return i;
		
		return -1;
	}
	
	/**
	 * Unknown names fall back to atlas 0.
	 */
	public void AssignAtlas(int itemIdx, String atlasName)
	{
		int tmpi = GetAtlasNamed(atlasName);
		if (tmpi >= 0)
			itemsLib[itemIdx].atlasIdx = (short)tmpi;
		else
		{
			itemsLib[itemIdx].atlasIdx = 0;
		}
	}
	
}
