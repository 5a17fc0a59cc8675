/*
 * Loads a level from an Android raw resource into parallel point, line, triangle, item and
 * checkpoint arrays, then each frame culls that geometry against a view rectangle and draws the
 * surviving background triangles. LoadLevel must run first: it clears the previous level, fills
 * the point arrays and GL buffers, and fills the zone arrays with a count pass followed by a fill
 * pass. It also allocates the triangle index storage that ComputeOcclusion later writes into.
 * ComputeOcclusion rebuilds visibleLines, visibleCollLines and the triangle index buffer, then
 * calls UpdateVisibleItems. CheckCollectableItems walks the resulting visibleItems list, and
 * DrawBKTriangles draws visibleTrianglesNo triangles from that index buffer. CheckCheckpoints and
 * StarsLeftBehind share lastCheckpoint and checkpointItems.
 */
package incremental.gbounce;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GBounceLevel
{
	/**
	 * World coordinates of every level point, indexed by the point indices stored in the line and
	 * triangle arrays.
	 */
	public short[] 			pointX;
	public short[] 			pointY;
	/**
	 * Line i runs from point allLineP1[i] to point allLineP2[i]; both arrays hold allLinesNo
	 * entries.
	 */
	public short[] 			allLineP1;
	public short[] 			allLineP2;
	/**
	 * Triangle i uses points allTriangleP1[i], allTriangleP2[i] and allTriangleP3[i]; the three
	 * arrays hold allTrianglesNo entries.
	 */
	public short[] 			allTriangleP1;
	public short[] 			allTriangleP2;
	public short[] 			allTriangleP3;
	/**
	 * Line indices that passed the last ComputeOcclusion; only the first visibleLinesNo entries
	 * are meaningful.
	 */
	public short[] 			visibleLines;
	public short[] 			visibleTriangles; 
	/**
	 * Lines whose two endpoints fall in different zones; they belong to no zone and are tested on
	 * every cull.
	 */
	public short[] 			intersectLines; 
	/**
	 * A second line set that goes through the same zone bucketing and culling as the first set,
	 * using collLines and collLinesNo in each zone.
	 */
	public short[] 			allCollLineP1;
	public short[] 			allCollLineP2;
	public short[] 			visibleCollLines;
	public short[] 			intersCollLines; 
	
	/**
	 * The view rectangle passed to the most recent ComputeOcclusion call.
	 */
	public int				occStartX = 0;
	public int				occStartY = 0;
	public int				occWidth = 0;
	public int				occHeight = 0;
	
	/**
	 * With these values, zonesXno is 5000/500+1 = 11, giving a grid of 121 square zones; a
	 * coordinate divided by zoneSize picks its zone column or row.
	 */
	public int 				worldSize = 5000;
	public int				zoneSize = 500;
	public short			visibleZonesNo = 0;
	
	GL11				glExt = null;
	
	/**
	 * These are one-element arrays because glGenBuffers writes each buffer name into an int array;
	 * a value of 0 means no buffer exists.
	 */
	public int[]			vboPointsVertex = new int[1];
	public int[]			vboPointsTexCoord = new int[1];
	
	/**
	 * Direct, native-order buffer of x,y pairs stored as shorts, taking 4 bytes per point.
	 */
	public ShortBuffer 		nPointsVertexBuffer;		
	/**
	 * Texture coordinates as float pairs, taking 8 bytes per point: each point's coordinates
	 * divided by 512.
	 */
	public FloatBuffer 		fPointsTexCoordBuffer;	
	/**
	 * Endpoint index pairs for all lines, built at the end of LoadLevel.
	 */
	public ShortBuffer 		shLinesIndexBuffer;	
	
	
	/**
	 * Holds three point indices per visible triangle, copied in by ComputeOcclusion;
	 * DrawBKTriangles reads visibleTrianglesNo*3 of them.
	 */
	public ShortBuffer		shTrianglesIndexBuffer;
	public int				pointsNo = 0;
	public int				intersectLinesNo = 0;
	public int				allLinesNo = 0;
	
	public int				visibleLinesNo = 0;
	public int				intersCollLinesNo = 0;
	public int				allCollLinesNo = 0;
	public int				visibleCollLinesNo = 0;
	
	/**
	 * Java-side scratch array that ComputeOcclusion fills up to currTriArrIdx before copying it
	 * into shTrianglesIndexBuffer in a single put.
	 */
	public short[] 			shTriangleIndexBufferArr = null;
	public int 				currTriArrIdx = 0;
	
	public int				allTrianglesNo = 0;
	public int				intersTriNo = 0;
	/**
	 * Triangles whose vertices fall in more than one x strip; they are tested on every cull.
	 */
	public short[]  		intersTri = null;
	
	/**
	 * Triangles are bucketed by x only, into 5000/400+1 = 13 vertical strips.
	 */
	public int				triZoneWidth = 400;
	public short			visibleTriZonesNo = 0;
	public int				visibleTrianglesNo = 0;
	
	
	
	public int				startPosX = 0;
	public int				startPosY = 0;
	
	public int				targetX = 0;
	public int				targetY = 0;
	
	public int				originX = 0;
	public int				originY = 0;
	public short			targetRadius = 0;
	
	public  byte			ID = 0;
	public byte				worldId = 0;
	public byte				levelId = 0;
	
	/**
	 * Items read from the level file; visibleItems holds indices into gameItems for the items that
	 * passed the last cull.
	 */
	GItemInst[]				gameItems;	
	short[]					visibleItems;
	int						visibleItemsNo = 0;
	short					gameItemsNo = 0;
	
	/**
	 * Checkpoint positions. checkpointItems[i] counts the items that the level file assigns to
	 * checkpoint i.
	 */
	public short[]			checkpointX; 
	public short[]			checkpointY;
	public short[]			checkpointItems;
	short					checkpointsNo = 0;
	/**
	 * -1 means no checkpoint has been reached yet; StarsLeftBehind scans checkpoints 0 up to this
	 * value.
	 */
	public short           	lastCheckpoint = -1;
	/**
	 * Set to 2000 when a checkpoint with items is reached, then counted down by deltaTime in
	 * CheckCheckpoints.
	 */
	public short			nStarsLeftBehindTimer = 0;
	
	
	/**
	 * Read by UpdateVisibleItems and CheckCheckpoints; nothing in this class assigns it, so it
	 * must be set before those methods run.
	 */
	public GBounceGame 		game = null;
	
	/**
	 * Field initializers run in declaration order, so worldSize and zoneSize already hold 5000 and
	 * 500 here and this evaluates to 11.
	 */
	public int 				zonesXno = worldSize / zoneSize + 1;
	
	/**
	 * Row-major grid: the zone for column zx and row zy sits at index zonesXno*zy+zx.
	 */
	public GBounceLinesZone[]		zones = null;
	public GBounceTriangleZone[] 	triZones;

	/**
	 * Allocates the zone grid and the triangle strips once; LoadLevel reuses these objects and
	 * only replaces their index arrays and counts.
	 */
	public GBounceLevel()
	{
		zones = new GBounceLinesZone[zonesXno * zonesXno]; 
		for (int i=0; i < zones.length; i++)
			zones[i] = new GBounceLinesZone();
		
		int triZonesNo = worldSize / triZoneWidth + 1;
		
		triZones = null;
		triZones = new GBounceTriangleZone[triZonesNo]; 
		for (int i=0; i < triZones.length; i++)
			triZones[i] = new GBounceTriangleZone();
		
		vboPointsVertex[0] = 0;
		vboPointsTexCoord[0] = 0;
	}
	
	/**
	 * Drops every per-level array and zeroes every count so the next level starts empty. The zone
	 * and strip objects are kept, but their arrays are released.
	 */
	public void Clear()
	{
		pointX = null;
		pointY = null;
		allLineP1 = null;
		allLineP2 = null;
		allTriangleP1 = null;
		allTriangleP2 = null;
		allTriangleP3 = null;
		
		visibleLines = null;
		visibleTriangles = null; 
		intersectLines = null; 
		
		allCollLineP1 = null;
		allCollLineP2 = null;
		visibleCollLines = null;
		intersCollLines = null;
		
		intersectLines = null;
		intersectLines = null;
		intersTri = null;
		
		// The loop bound is gameItemsNo, which is 0 whenever gameItems was never allocated, so a
		// null array is never indexed.
		for (int i =0 ; i < gameItemsNo; i++)
			gameItems[i] = null;
		gameItems = null;
		visibleItems = null;
		
		pointsNo = 0;
		intersectLinesNo = 0;
		allLinesNo = 0;
		visibleLinesNo = 0;
		intersCollLinesNo = 0;
		allCollLinesNo = 0;
		visibleCollLinesNo = 0;
		
		allTrianglesNo = 0;
		intersTriNo = 0;
		
		visibleTrianglesNo = 0;
		
		checkpointX = null;
		checkpointY = null;
		checkpointsNo = 0;
		
		gameItemsNo = 0;
		visibleItemsNo = 0;
		
		for (int i=0; i < triZones.length; i++)
		{
			triZones[i].trianglesNo = 0;
			triZones[i].triangles = null;
		}
		
		for (int i =0; i < zones.length; i++)
		{
			zones[i].linesNo = 0;
			zones[i].lines = null; 
			
			zones[i].collLinesNo = 0; 
			zones[i].collLines = null; 
		}
		
		nPointsVertexBuffer = null;		
		fPointsTexCoordBuffer = null;	
		shTrianglesIndexBuffer = null;
		shTriangleIndexBufferArr = null;
		
		// Asks the VM to collect the dropped arrays before the next level allocates new ones.
		System.gc();
	}
	
	/**
	 * Reads a two-byte little-endian value, low byte first: bytes 0x34 then 0x12 give
	 * 256*0x12+0x34 = 4660. The result ranges from 0 to 65535, and callers that cast it to short
	 * turn values above 32767 into negatives. A read exception is swallowed, so any byte that
	 * could not be read counts as 0.
	 */
	public int ReadCTypeShort(DataInputStream st)
	{
		int r = 0;
		int r2 = 0;
		try { 
			r = st.readUnsignedByte();
			r2 = st.readUnsignedByte();
		} 
		catch (Exception e) { }

		return 256*r2+r;
	}
	
	/**
	 * Deletes whichever point buffers exist and resets both names to 0, so a second call does
	 * nothing. The GL10 passed in must also implement GL11.
	 */
	public void FreeVBOBuffers(GL10 gl)
	{
		glExt = (GL11)gl;		
		
		if (vboPointsVertex[0] > 0)
			glExt.glDeleteBuffers(1, vboPointsVertex, 0);
		if (vboPointsTexCoord[0] > 0)
			glExt.glDeleteBuffers(1, vboPointsTexCoord, 0);
		
		vboPointsVertex[0] = 0;
		vboPointsTexCoord[0] = 0;
	}

	
	/**
	 * Reads the level in this fixed order: an optional marker, start X and Y, target X and Y, the
	 * points, the lines, the triangles, the items, the checkpoint positions, the second line set,
	 * and finally the item lists for each checkpoint. Any exception is logged and stops the load,
	 * leaving whatever was already filled in place.
	 */
	public void LoadLevel(Context context, GL10 gl, String szLevelName, GBounceGame pGame, GBounceItemLib itemLib)
	{
		 InputStream is = null;
		 try 
		 { 
		        // open the input file 
		    	is = context.getResources().openRawResource(context.getResources().getIdentifier(
				                szLevelName,
				                "raw", "incremental.gbounce")); 
		    	DataInputStream st = new DataInputStream(is); 
		    	
		        this.Clear();
		        pGame.currentAtlasesNo = 0;
		        
		        int startarx = 0;
		        int startary = 0;
		        
		        // The first short is either the marker value 1, in which case start X follows and
		        // each item record carries an extra instance-id short, or the start X itself.
		        startarx = (short) ReadCTypeShort(st);
		        int marker = startarx;
		        
		        if (marker == 1)
		        {
		        	Log.i("gbounce", "iPhone level detected");
		        	startarx = ReadCTypeShort(st);
		        }
		        else
		        {
		        	Log.i("gbounce", "Java Mobile level detected");
		        }
		        	        
		        startary = ReadCTypeShort(st);
		        
		        startPosX = startarx;
		        startPosY = startary;
		        
		        targetX = ReadCTypeShort(st);
		        targetY = ReadCTypeShort(st);
		              
		        levelId = pGame.currentLevel;
		        
		        pointsNo = ReadCTypeShort(st);
		        
		        pointX = new short[pointsNo];
		        pointY = new short[pointsNo];  
		        
		        // Sized at 2 shorts (4 bytes) per point; for example, 100 points need 400 bytes
		        // here and 800 bytes for the float texture coordinates.
		        ByteBuffer pvb = ByteBuffer.allocateDirect(pointsNo*2*2);
				pvb.order(ByteOrder.nativeOrder());
				nPointsVertexBuffer = pvb.asShortBuffer();
				
				ByteBuffer ptb = ByteBuffer.allocateDirect(pointsNo*2*4);
				ptb.order(ByteOrder.nativeOrder());
				fPointsTexCoordBuffer = ptb.asFloatBuffer();
		
				((Buffer) nPointsVertexBuffer).position(0);
				((Buffer) fPointsTexCoordBuffer).position(0);
		
				
				Log.i("gbounce", "points no: " + pointsNo);
				
				float tileSize = 512.0f;
				
				// Frees any buffers left from the previous level before generating two new names,
				// so reloading does not leave the old buffers allocated.
				if (pGame.bUseVBO)
				{
					glExt = (GL11)gl;
					
					FreeVBOBuffers(gl);
					
					glExt.glGenBuffers(1, vboPointsVertex, 0);
					glExt.glGenBuffers(1, vboPointsTexCoord, 0);
				}
				
				for (int i=0; i<pointsNo; i++)
		        {
		        	pointX[i] = (short) ReadCTypeShort(st);
		        	pointY[i] = (short) ReadCTypeShort(st);
		        	
		        	nPointsVertexBuffer.put(pointX[i]);        	
		        	nPointsVertexBuffer.put(pointY[i]);
		        	
		        	//texture coordinates
		        	fPointsTexCoordBuffer.put(pointX[i]/tileSize);
		        	// With 512 world units per texture unit, a point at x=768 gets the texture
		        	// coordinate 1.5.
		        	fPointsTexCoordBuffer.put(pointY[i]/tileSize);
		        }
				
				((Buffer) nPointsVertexBuffer).position(0);
				((Buffer) fPointsTexCoordBuffer).position(0);
				
				// Uploads both client arrays into the buffer objects and then unbinds.
				// Buffer.clear only resets the position and limit, so the arrays still hold the
				// data that DrawBKTriangles uses when VBOs are off.
				if (pGame.bUseVBO)
				{
					int vertexSize = pointsNo*2*2;
					glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboPointsVertex[0]);
					glExt.glBufferData(GL11.GL_ARRAY_BUFFER, vertexSize, nPointsVertexBuffer, GL11.GL_STATIC_DRAW);
					
					vertexSize = pointsNo*2*4;
					glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboPointsTexCoord[0]);
					glExt.glBufferData(GL11.GL_ARRAY_BUFFER, vertexSize, fPointsTexCoordBuffer, GL11.GL_STATIC_DRAW);
					
					glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
					
					((Buffer) nPointsVertexBuffer).clear();
					((Buffer) fPointsTexCoordBuffer).clear();
				}
				
				
				// First of two passes: this loop only counts, per zone, the lines whose endpoints
				// share a zone. The zone arrays are allocated later, once the second line set has
				// been counted as well.
				allLinesNo = 0;
				allLinesNo = ReadCTypeShort(st);        
		        visibleLines = new short[allLinesNo];
		        intersectLinesNo = 0;
		        // Capacity of the spanning-line list: half the line count, or the full count below
		        // 10 lines. For example, 40 lines give 20 slots.
		        int tempinterslinesno = allLinesNo / 2;
		        if (allLinesNo < 10)
		        	tempinterslinesno = allLinesNo;
		        intersectLines = new short[tempinterslinesno];
		        allLineP1 = new short[allLinesNo];
		        allLineP2 = new short[allLinesNo];
		        short lp1 = 0, lp2 = 0;
		        
		        Log.i("gbounce", "lines no: " + allLinesNo);
		        short p1x = 0, p1y = 0, p2x = 0, p2y = 0;
		        int z1x = 0,z1y = 0,z2x = 0,z2y = 0;
		        
		        for (int i=0; i<allLinesNo; i++)
		        {
		        	lp1 = (short) ReadCTypeShort(st);
		        	lp2 = (short) ReadCTypeShort(st);
		        	
		        	p1x = pointX[lp1];
		        	p1y = pointY[lp1];
		        	
		        	p2x = pointX[lp2];
		        	p2y = pointY[lp2];
		            
		            // Integer division picks the zone: the point (1234, 480) falls in column 2 and
		            // row 0, which is zone index 11*0+2 = 2.
		            z1x = p1x / zoneSize;
		            z1y = p1y / zoneSize;
		            
		            z2x = p2x / zoneSize;
		            z2y = p2y / zoneSize;
		            
		            if (z1x == z2x && z1y == z2y)
		            {
		            	zones[zonesXno * z1y + z1x].linesNo++;
		            }
		            
		            allLineP1[i] = lp1;
		            allLineP2[i] = lp2;
		        }
		        
		        
		        allTrianglesNo = ReadCTypeShort(st); 
		        visibleTriangles = new short[allTrianglesNo];
		        intersTriNo = 0;
		        int tempalltrino = allTrianglesNo / 2;
		        // Like the lines' list: half the triangle count, or the full count for fewer
		        // than 10 triangles.
		        if (allTrianglesNo < 10)
		        	tempalltrino = allTrianglesNo;
		        intersTri = new short[tempalltrino];

		        
		        allTriangleP1 = new short[allTrianglesNo];
		        allTriangleP2 = new short[allTrianglesNo];
		        allTriangleP3 = new short[allTrianglesNo];
		        short p3x = 0;
		        int z3x = 0;
		        
		        Log.i("gbounce", "triangles no: " + allTrianglesNo);
		        
		        // Triangles are bucketed by x strip only. Vertex x values of 100, 350 and 390 all
		        // land in strip 0, while 390 and 410 fall in strips 0 and 1, which sends the
		        // triangle to intersTri.
		        for (int i=0; i<allTrianglesNo; i++)
		        {
		        	allTriangleP1[i] = (short) ReadCTypeShort(st);
		        	allTriangleP2[i] = (short) ReadCTypeShort(st);
		        	allTriangleP3[i] = (short) ReadCTypeShort(st);
		        	
		        	p1x = pointX[allTriangleP1[i]];
		            p2x = pointX[allTriangleP2[i]];
		            p3x = pointX[allTriangleP3[i]];
		            
		            z1x = p1x / triZoneWidth;
		            z2x = p2x / triZoneWidth;
		            z3x = p3x / triZoneWidth;
		            
		            if (z1x == z2x && z2x == z3x)
		            {
		            	triZones[z1x].trianglesNo++;
		            }
		        }
		        
		        // Allocates each strip to its counted size, then resets the count so the next loop
		        // can use it as the fill cursor.
		        for (int i=0; i<triZones.length; i++)
		        {
		        	triZones[i].triangles = new short[triZones[i].trianglesNo];
		        	triZones[i].trianglesNo = 0;
		        }
		        
		        // Second pass, applying the same strip test as the counting pass so each strip's
		        // cursor ends exactly at the size allocated for it.
		        for (int i = 0; i < allTrianglesNo; i++)
		        {
		            short tp1 = allTriangleP1[i];
		            short tp2 = allTriangleP2[i];
		            short tp3 = allTriangleP3[i];
		            
		            p1x = pointX[tp1];
		            p2x = pointX[tp2];
		            p3x = pointX[tp3];
		            
		            z1x = p1x / triZoneWidth;
		            z2x = p2x / triZoneWidth;
		            z3x = p3x / triZoneWidth;
		            
		            if (z1x == z2x && z2x == z3x)
		            {
		            	triZones[z1x].triangles[triZones[z1x].trianglesNo++] = (short) i;
		            }
		            else
		            {
		            	intersTri[intersTriNo++] = (short)i;
		            }
		        }
		        
		        // Both flag resets happen before any GetItem call below, and the atlas calls come
		        // after every item has been read, so every lookup for this level falls between
		        // them.
		        itemLib.ClearEmployedFlags();
		        itemLib.ClearItemsFlags();
		        // Arrays are allocated only for a positive count; with zero items, gameItems stays
		        // null from Clear and the loop body never runs.
		        gameItemsNo = (short) ReadCTypeShort(st);
		        if (gameItemsNo > 0)
		        {
		        	gameItems = new GItemInst[gameItemsNo];
		        	visibleItems = new short[gameItemsNo];
		        }
		        
		        Log.i("gbounce", "items no: " + gameItemsNo);
		       
		        
		        for (int i = 0; i < gameItemsNo; i++)
		        {
		        	gameItems[i] = new GItemInst();
		        	// Item record layout: id, instId only when the marker is 1, posX, posY, a
		        	// rotation byte, deadly, collectable, a collect-id short only when
		        	// collectable, then collidable, over-the-ball and mirrored bytes.
		        	gameItems[i].id = (short) ReadCTypeShort(st);
		        	
		        	// moon item
		        	if (gameItems[i].id == pGame.MOON_ITEM_ID)
		        	{
		        		pGame.moonItem = gameItems[i];
		        	}
		        	
		        	if (!pGame.bQuickGame)
		        	{
			        	// star item
			        	if (gameItems[i].id == pGame.STAR_ITEM_ID)
			        	{
			        		// The star total is incremented for each star item and is not reset
			        		// anywhere in this method.
			        		pGame.totalStarsNo++;
			        	}
		        	}
		        	
		        	if (marker == 1)
		        	{
		        		gameItems[i].instId = (short) ReadCTypeShort(st);
		        	}
		        	gameItems[i].posX = (short) ReadCTypeShort(st);
		        	gameItems[i].posY = (short) ReadCTypeShort(st);
		        	gameItems[i].nRotation = (byte) st.readUnsignedByte();
		        	
		        	int bdeadly = st.readUnsignedByte(); if (bdeadly > 0) gameItems[i].bDeadly = true; else gameItems[i].bDeadly = false;
		        	int bcollect = st.readUnsignedByte(); if (bcollect > 0) gameItems[i].bCollectable = true; else gameItems[i].bCollectable = false;
		        	if (gameItems[i].bCollectable) gameItems[i].nCollectId = (short) ReadCTypeShort(st);
		        	int bcollidable = st.readUnsignedByte(); if (bcollidable > 0) gameItems[i].bCollidable = true; else gameItems[i].bCollidable = false;
		        	int bovertheball = st.readUnsignedByte(); if (bovertheball > 0) gameItems[i].bOverTheBall = true; else gameItems[i].bOverTheBall = false;
		        	int bmirror = st.readUnsignedByte(); if (bmirror > 0) gameItems[i].bMirrored = true; else gameItems[i].bMirrored = false;
		        	
		        	gameItems[i].pItem = itemLib.GetItem(gameItems[i].id, gl);
		        	
		        	// The quad is set up only for items that have an atlas and a quad index. Its
		        	// size comes from the atlas, its pivot sits at the center, and a mirrored item
		        	// gets a negative x scale. The rotation byte counts quarter turns, so 3 gives
		        	// 270 degrees.
		        	if (gameItems[i].pItem != null && gameItems[i].pItem.pAtlas != null && gameItems[i].pItem.quadIdx >= 0)
		        	{
		        		gameItems[i].pItem.pAtlas.itemInstCount1++;
		        		
		        		gameItems[i].quad.size.x = gameItems[i].pItem.pAtlas.GetWidth(gameItems[i].pItem.quadIdx);
		        		gameItems[i].quad.size.y = gameItems[i].pItem.pAtlas.GetHeight(gameItems[i].pItem.quadIdx);
		        		
		        		gameItems[i].quad.pivot.x = gameItems[i].quad.size.x / 2;
		        		gameItems[i].quad.pivot.y = gameItems[i].quad.size.y / 2;
		        		
		        		if (gameItems[i].bMirrored)
		        		{
		        			gameItems[i].quad.scale.x = -1.0f;
		        		}
		        		
		        		gameItems[i].quad.angle = gameItems[i].nRotation * 90;
		        	}
		        	
		        	// secret key item
		        	if (gameItems[i].id == pGame.SECRETKEY_ITEM_ID)
		        	{
		        		// A secret key is disabled when secretKeyWorldsState is already true for
		        		// this level's world; otherwise the game is told that a key is present in
		        		// this level.
		        		if (pGame.secretKeyWorldsState[pGame.levelWorldIdx[pGame.currentLevel]] == true)
		        		{
		        			gameItems[i].bEnabled = false;
		        		}
		        		else
		        		{
		        			pGame.bSecretKeyInCurrlevel = true; 
		        		}
		        	}
		        	
		        	if (gameItems[i].id == pGame.STAR_ITEM_ID || gameItems[i].id == pGame.SECRETKEY_ITEM_ID)
		        	{
		        		// In a quick game, both stars and secret keys are disabled.
		        		if (pGame.bQuickGame)
		        			gameItems[i].bEnabled = false;
		        	}
		        	
		        	// item shown only once all keys are collected
		        	if (gameItems[i].id == pGame.MAP_CHAOS_LEVEL_ITEM_ID)
		        	{
		        		if (pGame.GetCollectedKeys() == 7)
		        		{
		        			gameItems[i].bEnabled = true;
		        			gameItems[i].bOverTheBall = true;
		        		}
		        		else
		        		{
		        			gameItems[i].bEnabled = false;
		        		}
		        	}
		        }
		        Log.i("gbounce", "items loaded - ok");
		        
		        itemLib.ClearUnemployedAtlasses(gl, pGame);
		        itemLib.InitEmployedAtlasses(gl, pGame);
		        itemLib.ResetItemsAnimation(0);
		        
		        Log.i("gbounce", "unused atlases unemployed - ok");
		        
		        // Checkpoint arrays are allocated only for a positive count, and lastCheckpoint is
		        // reset further below so the new level starts with no checkpoint reached.
		        checkpointsNo = (short) ReadCTypeShort(st);
		        if (checkpointsNo > 0)
		        {
		        	checkpointX = new short[checkpointsNo];
		        	checkpointY = new short[checkpointsNo];
		        	checkpointItems = new short[checkpointsNo];
		        }
		        	
		        
		        for (int i=0; i< checkpointsNo; i++)
		        {
		        	checkpointX[i] = (short) ReadCTypeShort(st);
		        	checkpointY[i] = (short) ReadCTypeShort(st);
		        }
		        lastCheckpoint = -1;
		        
		        allCollLinesNo = (short) ReadCTypeShort(st);
		        
		        // With no lines in the second set, its arrays stay null from Clear; every culling
		        // loop over them is then bounded by a zero count.
		        if (allCollLinesNo > 0)
		        {
			        visibleCollLines = new short[allCollLinesNo];
			        intersCollLinesNo = 0;
			        // Like the lines' list: half the count, or the full count for fewer than 10.
			        int tempinterscolllinesno = allCollLinesNo / 2;
			        if (allCollLinesNo < 10)
			        	tempinterscolllinesno = allCollLinesNo;
			        intersCollLines = new short[tempinterscolllinesno];
			        allCollLineP1 = new short[allCollLinesNo];
			        allCollLineP2 = new short[allCollLinesNo];
			        
			        for (int i=0; i<allCollLinesNo; i++)
			        {
			        	lp1 = (short) ReadCTypeShort(st);
			        	lp2 = (short) ReadCTypeShort(st);
			        	
			        	p1x = pointX[lp1];
			        	p1y = pointY[lp1];
			            
			        	p2x = pointX[lp2];
			        	p2y = pointY[lp2];
			            
			            z1x = p1x / zoneSize;
			            z1y = p1y / zoneSize;
			            
			            z2x = p2x / zoneSize;
			            z2y = p2y / zoneSize;
			            
			            if (z1x == z2x && z1y == z2y)
			            {
			            	zones[zonesXno * z1y + z1x].collLinesNo++;
			            }
			            
			            allCollLineP1[i] = lp1;
			            allCollLineP2[i] = lp2;
			        }
		        }
		                
		        //init zones arrays
		        for (int i=0; i<zones.length; i++)
		        {
		        	// Zones that received no lines keep null arrays. Each count is reset to 0 to
		        	// act as the fill cursor, and the fill loops below must repeat the counting
		        	// test exactly so every cursor stops at its array's length.
		        	if ( zones[i].linesNo > 0 )
		        		zones[i].lines = new short[ zones[i].linesNo ];
		        	zones[i].linesNo = 0;
		        	
		        	if ( zones[i].collLinesNo > 0 )
		        		zones[i].collLines = new short[ zones[i].collLinesNo ];
		        	zones[i].collLinesNo = 0;
		        }
		        
		        if (allLinesNo > 0)
		        {
			        for (int i=0; i<allLinesNo; i++)
			        {
			        	lp1 = allLineP1[i];
			        	lp2 = allLineP2[i];
			        	
			            p1x = pointX[lp1];
			            p1y = pointY[lp1];
			            
			            p2x = pointX[lp2];
			            p2y = pointY[lp2];
			            
			            z1x = p1x / zoneSize;
			            z1y = p1y / zoneSize;
			            
			            z2x = p2x / zoneSize;
			            z2y = p2y / zoneSize;
			            
			            // lines spanning more than one zone go to the intersecting list
			            if (z1x == z2x && z1y == z2y)
			            {
			            	zones[zonesXno * z1y + z1x].lines[zones[zonesXno * z1y + z1x].linesNo++] = (short) i;
			            }
			            else
			            {
			            	intersectLines[intersectLinesNo++] = (short) i;
			            }
			        }
		        }
		        
		        // Fills the zones and the spanning list for the second line set, using the same
		        // test as its counting pass.
		        if (allCollLinesNo > 0)
		        {
			        for (int i=0; i<allCollLinesNo; i++)
			        {
			        	lp1 = allCollLineP1[i];
			        	lp2 = allCollLineP2[i];
			        	
			            p1x = pointX[lp1];
			            p1y = pointY[lp1];
			            
			            p2x = pointX[lp2];
			            p2y = pointY[lp2];
			            
			            z1x = p1x / zoneSize;
			            z1y = p1y / zoneSize;
			            
			            z2x = p2x / zoneSize;
			            z2y = p2y / zoneSize;
			            
			            if (z1x == z2x && z1y == z2y)
			            {
			            	zones[zonesXno * z1y + z1x].collLines[zones[zonesXno * z1y + z1x].collLinesNo++] = (short) i;
			            }
			            else
			            {
			            	intersCollLines[intersCollLinesNo++] = (short)i;
			            }
			        }
		        }
		        
		        Log.i("gbounce","intersecting lines = " + intersectLinesNo);
		        Log.i("gbounce","intersecting invisible lines = " + intersCollLinesNo);
		        
		        
		        //
		        //ok - now read all the checkpoints items ids
		        //
		        
		        for (int i=0; i<checkpointsNo; i++)
		        {
		        	// Each checkpoint's list is a count followed by that many indices into
		        	// gameItems. Every listed item is tagged with the checkpoint number; for
		        	// example, a list of 3 for checkpoint 2 leaves checkpointItems[2] at 3.
		        	short itemCount = (short) ReadCTypeShort(st);
		        	checkpointItems[i] = 0;
		        	
		        	if (itemCount > 0)
		        	{
		        		for (int j=0; j<itemCount; j++)
		        		{
		        			short itemIdx = (short) ReadCTypeShort(st);
		        			gameItems[itemIdx].checkpointID = (byte) i;
		        			checkpointItems[i] ++;
		        		}
		        	}
		        }
		        
		        // Two shorts per line, holding its endpoint indices; position is rewound to 0 so
		        // readers start at the first pair.
		        ByteBuffer lib = ByteBuffer.allocateDirect(allLinesNo*2*2);
				lib.order(ByteOrder.nativeOrder());
				shLinesIndexBuffer = lib.asShortBuffer();
				for (int i = 0; i < allLinesNo; i++)
				{
					shLinesIndexBuffer.put(allLineP1[i]);
					shLinesIndexBuffer.put(allLineP2[i]);
				}
				((Buffer) shLinesIndexBuffer).position(0);
				
				
				// Capacity of three indices per triangle, the most any single cull can produce; it
				// stays empty until ComputeOcclusion fills it.
				ByteBuffer tib = ByteBuffer.allocateDirect(allTrianglesNo*3*2);
				tib.order(ByteOrder.nativeOrder());
				shTrianglesIndexBuffer = tib.asShortBuffer();
				((Buffer) shTrianglesIndexBuffer).position(0);
				
				shTriangleIndexBufferArr = null;
				// The scratch array has twice the needed capacity, since ComputeOcclusion writes
				// at most three entries per triangle.
				shTriangleIndexBufferArr = new short[allTrianglesNo*3*2];	 
				 		        
		 }
		 catch (Exception ex) { Log.i("gbounce", "ERROR loading level: " + ex.toString()); }
		 finally { try { if (is != null) is.close(); } catch (Exception ex) { } }
	} 
	
	/**
	 * Stores the rectangle, then builds the visible lists: zones and strips are tested first as
	 * whole blocks, then each primitive inside is tested individually. Spanning lines and
	 * triangles are tested directly. A primitive is rejected only when all of its points lie
	 * beyond the same edge, so some primitives that cut a corner outside the view are kept.
	 */
	public void ComputeOcclusion(GL10 gl, int xStart, int yStart, int width, int height, GBounceGame pGame)
	{
		int currIdx = 0;
		int p1x = 0, p1y = 0,p2x=0,p2y=0,p3x=0,p3y=0;
		
		occStartX = xStart;
		occStartY = yStart;
		occWidth = width;
		occHeight = height;
		
		// Clears the request flag that other code, such as CheckCollectableItems, sets to ask for
		// a fresh cull.
		pGame.render.bMustUpdateOcclusion = false;
		
		visibleLinesNo = 0;
		visibleCollLinesNo = 0;
		
		visibleZonesNo = 0;
		
		for (int j=0;j<zonesXno;j++)
			for (int i=0;i<zonesXno; i++)
			{				
				// Zones with no lines are skipped. For the rest, the overlap test uses inclusive
				// edges: with xStart 900 and width 480, only the columns with i*500 <= 1380 and
				// (i+1)*500 >= 900 pass, which are columns 1 and 2.
				if (zones[zonesXno * j + i].linesNo != 0 || zones[zonesXno * j + i].collLinesNo != 0)
				{
					if (i*zoneSize <= xStart+width)
					if ( (i + 1)*zoneSize >= xStart)
					if (j*zoneSize <= yStart + height)
					if ( (j + 1)*zoneSize >= yStart)
					{
						visibleZonesNo++;
						GBounceLinesZone currZone = zones[zonesXno * j + i];
						
						for (int k=0; k<currZone.linesNo; k++)
						{
							currIdx = currZone.lines[k];
							
							currIdx = allLineP1[currIdx];
						    p1x = pointX[currIdx] - xStart;
						    p1y = pointY[currIdx] - yStart;
						    
						    currIdx = allLineP2[currZone.lines[k]];
						    p2x = pointX[currIdx] - xStart;
						    p2y = pointY[currIdx] - yStart;
						    
						    // A line survives unless both endpoints sit beyond the same edge; for
						    // example, p1x = -10 and p2x = 20 keeps the line.
						    boolean iSin = true;
						    
						    if (p1x < 0 && p2x < 0)
						    {
						    		iSin = false;
						    }
						    
						    if (p1x > width && p2x > width)
						    {
						    		iSin = false;
						    }
						    
						    if (p1y < 0 && p2y < 0)
						    {
						    		iSin = false;
						    }
						    
						    if (p1y > height && p2y > height)
						    {
						    		iSin = false;
						    }
						    
						    if (iSin)
						    visibleLines[visibleLinesNo++] = currZone.lines[k];
						}
						
						for (int k=0; k<currZone.collLinesNo; k++)
						{
							currIdx = currZone.collLines[k];
							
							currIdx = allCollLineP1[currIdx];
						    p1x = pointX[currIdx] - xStart;
						    p1y = pointY[currIdx] - yStart;
						    
						    currIdx = allCollLineP2[currZone.collLines[k]];
						    p2x = pointX[currIdx] - xStart;
						    p2y = pointY[currIdx] - yStart;
						    
						    boolean iSin = true;
						    
						    if (p1x < 0 && p2x < 0)
						    {
						    		iSin = false;
						    }
						    
						    if (p1x > width && p2x > width)
						    {
						    		iSin = false;
						    }
						    
						    if (p1y < 0 && p2y < 0)
						    {
						    		iSin = false;
						    }
						    
						    if (p1y > height && p2y > height)
						    {
						    		iSin = false;
						    }
						    
						    if (iSin)
						    visibleCollLines[visibleCollLinesNo++] = currZone.collLines[k];
						}
					}
				}
			}
		
		
		
		
		{			
			// Spanning lines are in no zone, so each one is tested directly with the same endpoint
			// rule.
			for (int i=0; i<intersectLinesNo; i++)
			{
				currIdx = intersectLines[i];
				
				currIdx = allLineP1[currIdx];
			    p1x = pointX[currIdx] - xStart;
			    p1y = pointY[currIdx] - yStart;
			    
			    currIdx = allLineP2[intersectLines[i]];
			    p2x = pointX[currIdx] - xStart;
			    p2y = pointY[currIdx] - yStart;
			    
			    boolean iSin = true;
			    
			    if (p1x < 0 && p2x < 0)
			    {
			    		iSin = false;
			    }
			    
			    if (p1x > width && p2x > width)
			    {
			    		iSin = false;
			    }
			    
			    if (p1y < 0 && p2y < 0)
			    {
			    		iSin = false;
			    }
			    
			    if (p1y > height && p2y > height)
			    {
			    		iSin = false;
			    }
			    
			    if (iSin)
			    visibleLines[visibleLinesNo++] = intersectLines[i];
			}
			
			for (int i=0; i< intersCollLinesNo; i++)
			{
				currIdx = intersCollLines[i];
				
				currIdx = allCollLineP1[currIdx];
			    p1x = pointX[currIdx] - xStart;
			    p1y = pointY[currIdx] - yStart;
			    
			    currIdx = allCollLineP2[intersCollLines[i]];
			    p2x = pointX[currIdx] - xStart;
			    p2y = pointY[currIdx] - yStart;
			    
			    boolean iSin = true;
			    
			    if (p1x < 0 && p2x < 0)
			    {
			    		iSin = false;
			    }
			    
			    if (p1x > width && p2x > width)
			    {
			    		iSin = false;
			    }
			    
			    if (p1y < 0 && p2y < 0)
			    {
			    		iSin = false;
			    }
			    
			    if (p1y > height && p2y > height)
			    {
			    		iSin = false;
			    }
			    
			    if (iSin)
			    visibleCollLines[visibleCollLinesNo++] = intersCollLines[i];
			}
		}
		
		
		
		//TRIANGLES
		
		visibleTrianglesNo = 0;
		
		((Buffer) shTrianglesIndexBuffer).position(0);
		
		
		visibleTriZonesNo = 0;
		currTriArrIdx = 0;
		
		// Strips are tested on x only. Each triangle inside is then tested on both axes and
		// rejected only if all three vertices lie beyond one edge.
		for (int i =0; i<triZones.length;i++)
		{
			if (triZones[i].trianglesNo != 0)
			if (triZoneWidth*i <= xStart + width)
			if ( (i+1)*triZoneWidth >= xStart)
			{
				visibleTriZonesNo++;
				
				GBounceTriangleZone currTriZone = triZones[i];
				
				
				
				for (int j=0; j<currTriZone.trianglesNo; j++)
				{					
					currIdx = currTriZone.triangles[j];
					
					currIdx = allTriangleP1[currIdx];
					p1x = pointX[currIdx] - xStart;
					p1y = pointY[currIdx] - yStart;	
					
					currIdx = allTriangleP2[currTriZone.triangles[j] ];
					p2x = pointX[currIdx] - xStart;
					p2y = pointY[currIdx] - yStart;
					
					currIdx = allTriangleP3[currTriZone.triangles[j] ];
					p3x = pointX[currIdx] - xStart;
					p3y = pointY[currIdx] - yStart;
					

					boolean iSin = true;
					
					if (p1x < 0 && p2x < 0 && p3x < 0)
					{
							iSin = false;
					}
					
					if (p1x > width && p2x > width && p3x > width)
					{
							iSin = false;
					}
					
					if (p1y < 0 && p2y < 0 && p3y < 0)
					{
							iSin = false;
					}
					
					if (p1y > height && p2y > height && p3y > height)
					{
							iSin = false;
					}
					
					if (iSin == true)
					{
						// Each visible triangle appends its three point indices, so currTriArrIdx
						// always equals visibleTrianglesNo*3.
						shTriangleIndexBufferArr[currTriArrIdx++] = allTriangleP1[triZones[i].triangles[j] ];
						shTriangleIndexBufferArr[currTriArrIdx++] =  allTriangleP2[triZones[i].triangles[j] ];
						shTriangleIndexBufferArr[currTriArrIdx++] = allTriangleP3[triZones[i].triangles[j] ];						
						
						visibleTrianglesNo++;
					}
				}
			}
		}
		
			for (int k=0; k<intersTriNo; k++)
			{				
				currIdx = intersTri[k];
				
				currIdx = allTriangleP1[currIdx];
				p1x = pointX[currIdx] - xStart;
				p1y = pointY[currIdx] - yStart;
				
				currIdx = allTriangleP2[intersTri[k] ];
				p2x = pointX[currIdx] - xStart;
				p2y = pointY[currIdx] - yStart;
				
				currIdx = allTriangleP3[intersTri[k] ];
				p3x = pointX[currIdx] - xStart;
				p3y = pointY[currIdx] - yStart;
								
				boolean iSin = true;
				
				if (p1x < 0 && p2x < 0 && p3x < 0)
				{
						iSin = false;
				}
				
				if (p1x > width && p2x > width && p3x > width)
				{
						iSin = false;
				}
				
				if (p1y < 0 && p2y < 0 && p3y < 0)
				{
						iSin = false;
				}
				
				if (p1y > height && p2y > height && p3y > height)
				{
						iSin = false;
				}
				
				if (iSin == true)
				{
					shTriangleIndexBufferArr[currTriArrIdx++] = allTriangleP1[intersTri[k] ];
					shTriangleIndexBufferArr[currTriArrIdx++] = allTriangleP2[intersTri[k] ];
					shTriangleIndexBufferArr[currTriArrIdx++] = allTriangleP3[intersTri[k] ];
					
					visibleTrianglesNo++;
				}
			}
			
		
		((Buffer) shTrianglesIndexBuffer).position(0);
		// Copies only the entries written during this cull, then rewinds the buffer so
		// glDrawElements reads from index 0.
		shTrianglesIndexBuffer.put(shTriangleIndexBufferArr, 0, currTriArrIdx);
		((Buffer) shTrianglesIndexBuffer).position(0);
		
		// Items are culled against the same rectangle.
		UpdateVisibleItems(xStart, yStart, width, height);
	}
	
	/**
	 * Resets the instance arrays of every current atlas, then registers each enabled item whose
	 * box, half its quad size on each side of its position, overlaps the rectangle. For example,
	 * an item at x=1000 with width 64 and xStart=1040 gives p1x=-40, and -40+32 < 0, so the item
	 * is skipped.
	 */
	public void UpdateVisibleItems(int xStart, int yStart, int width, int height)
	{
		for (int i = 0; i < game.currentAtlasesNo; i++)
		{
			game.currentAtlases[i].ResetItemInstArrays();
		}
		
		int p1x = 0, p1y = 0;
		visibleItemsNo = 0;
		boolean overtheballTemp = false;
		boolean worldOverTheBall = game.worldItemsOverTheBall[game.levelWorldIdx[game.currentLevel]];
		
		for (int i = 0; i < gameItemsNo; i++)
		{			
			if (gameItems[i].bEnabled == false)
				continue;
			
			p1x = gameItems[i].posX - xStart;
		    p1y = gameItems[i].posY - yStart;
			
			float itemXsize = gameItems[i].quad.size.x / 2;
			float itemYsize = gameItems[i].quad.size.y / 2;
			
			if (p1x + itemXsize < 0)
				continue;
			if (p1x - itemXsize > width)
				continue;
			
			if (p1y + itemYsize < 0)
				continue;
			if (p1y - itemYsize > height)
				continue;
			
			// In STATE_GAME, the item's bOverTheBall is replaced by the world's setting only for
			// the AddNewItemInstance call and then restored, so the item's own flag is left
			// unchanged.
			if (gameItems[i].pItem.pAtlas != null)
			{
				// in game state 5 the world's over-the-ball setting is used temporarily
				if (game.gameState == game.STATE_GAME)
				{
					overtheballTemp = gameItems[i].bOverTheBall;
					gameItems[i].bOverTheBall = worldOverTheBall;
				}
				
				gameItems[i].pItem.pAtlas.AddNewItemInstance(game, gameItems[i], gameItems[i].posX, gameItems[i].posY);
				
				if (game.gameState == game.STATE_GAME)
				{
					gameItems[i].bOverTheBall = overtheballTemp;
				}
			}

			visibleItems[visibleItemsNo] = (short) i;
			visibleItemsNo++;
		}
		
		// The atlas buffers are swapped only in STATE_GAME, and are passed the world's
		// over-the-ball setting.
		if (game.gameState == game.STATE_GAME)
		{
			for (int i = 0; i < game.currentAtlasesNo; i++)
			{
				game.currentAtlases[i].SwapItemBuffers(worldOverTheBall);
			}
		}
	}
	
	/**
	 * Checks only the items that passed the last cull, so its result depends on ComputeOcclusion
	 * having run for the current view. Each axis is compared against rad = (item height + ball
	 * radius)/2; for example, a height of 40 and a radius of 20 give rad 30, and the ball hits
	 * when both |dx| and |dy| are below 30.
	 */
	public void CheckCollectableItems(GBounceBall ball, GBounceGame pGame)
	{
			int idx = 0;
			
			for (int i=0; i<visibleItemsNo; i++)
			{
				idx = visibleItems[i];
				
				if (gameItems[idx].bCollectable == false)
					continue;
				
				if (gameItems[idx].bEnabled == false)
					continue;
				
				float rad = (gameItems[idx].quad.size.y + ball.radius) / 2;
				
				if ( (Math.abs(gameItems[idx].posX - ball.posX) < rad)  )
					if ( (Math.abs(gameItems[idx].posY - ball.posY) < rad) )
					{
						// The item is disabled first so it cannot be collected again on a later
						// frame.
						gameItems[idx].bEnabled = false;
						// star item
						if (gameItems[idx].pItem.id == pGame.STAR_ITEM_ID)
						{
							// The star's position is passed relative to the camera.
							pGame.CollectNewStar(gameItems[idx].posX - pGame.cameraPosX, gameItems[idx].posY - pGame.cameraPosY, gameItems[idx], this);
						}
						// secret key item
						else if (gameItems[idx].pItem.id == pGame.SECRETKEY_ITEM_ID)
						{
							// Collecting a key changes what should be visible, so a new cull is
							// requested.
							pGame.render.bMustUpdateOcclusion = true;
							pGame.bSecretKeyFoundCurrLevel = true;
						}
						
						// An item linked as a collect target is disabled together with the
						// collected item.
						if (gameItems[idx].collectTarget != null)
						{
							gameItems[idx].collectTarget.bEnabled = false;
						}
					}
			}
	}
	
	/**
	 * First counts the timer down by deltaTime, clamping it at 0. Then the first checkpoint within
	 * 50 units becomes lastCheckpoint. The squared distance is computed in long arithmetic and
	 * compared with 2500; for example, a checkpoint at (100,100) and a ball at (130,140) give
	 * 900+1600 = 2500, which counts as a hit.
	 */
	public void CheckCheckpoints(GBounceBall ball, int deltaTime)
	{
		int checkpointRadius = 50;
		
		int ballx = (int) ball.posX;
		int bally = (int) ball.posY;
		
		long dist2 = 0;
		
		if (nStarsLeftBehindTimer > 0)
		{
			nStarsLeftBehindTimer -= deltaTime;
			if (nStarsLeftBehindTimer <= 0)
				nStarsLeftBehindTimer = 0;
		}
		
		for (int i=0; i< checkpointsNo; i++)
		{
			dist2 = ( (long)checkpointX[i] - ballx)*( (long)checkpointX[i] - ballx) + 
					( (long)checkpointY[i] - bally)*((long)checkpointY[i] - bally);
			
			if (dist2 <= checkpointRadius * checkpointRadius)
			{
				lastCheckpoint = (short) i;
				
				// The timer starts only outside quick games, and only for checkpoints that have
				// items assigned.
				if (game.bQuickGame == false)
				if (checkpointItems[i] > 0)
				{
					nStarsLeftBehindTimer = 2000;
				}
				
				// Reaching checkpoint 0 on the rescue-moon level starts the rescue, unless the
				// moon is already saved or a rescue is already under way. Starting it sets the
				// camera move timer, records the start camera position and zeroes the spawned-star
				// count.
				if (lastCheckpoint == 0 && game.currentLevel == game.RESCUE_MOON_LEVEL_ID)
				{
					if (game.bMoonSaved == false)
					if (game.bRescuingMoon == false)
					{
						game.bRescuingMoon = true;
						game.msTranslateCameraTimer = game.MS_TRANSLATE_CAM_TIME;
						game.msStartCamX = game.cameraPosX;
						game.msStartCamY = game.cameraPosY;
						game.msSpawnedStarsNo = 0;
					}
				}
				
				// Stops at the first checkpoint in range, so when ranges overlap, the lower index
				// wins.
				break;
			}
		}
	}
	
	/**
	 * Returns true if any checkpoint from 0 through lastCheckpoint has a nonzero item count. With
	 * lastCheckpoint at -1 the loop never runs and the result is false.
	 */
	public boolean StarsLeftBehind()
	{
		for (int i=0; i<=lastCheckpoint; i++)
		{
			if (checkpointItems[i] > 0)
				return true;
		}
		
		return false;
	}
	
	
	/**
	 * Draws the visible triangles with a texture matrix that scrolls and scales the 512-unit
	 * background tile with the camera. Both the texture and modelview matrices are pushed and
	 * later popped, and the method ends in MODELVIEW mode. It does nothing until LoadLevel has
	 * created the vertex buffer.
	 */
	public void DrawBKTriangles(GL10 gl, GBounceGame pGame, GBounceRenderer render)
	{		
		if (nPointsVertexBuffer != null)
		{
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glPushMatrix();		
			gl.glLoadIdentity();
			
			float quadSize = 512.0f;
			// Offsets the tile so it lines up with the screen center; a screen width of 800 gives
			// xdel = -((512-800)/2) = 144.
			float xdel = -((quadSize - render.screenWidth) / 2);
			float ydel = -((quadSize - render.screenHeight) / 2);
			
			{
				// The scale, and the rotation for world index 5, are applied about the texture
				// center (0.5, 0.5) by translating there and back.
				gl.glTranslatef(0.5f, 0.5f, 0.0f);
				
				if (pGame.levelWorldIdx[pGame.currentLevel] == 5)
				{
					gl.glRotatef(pGame.seaWaterRotate, 0.0f, 0.0f, 1.0f);
					gl.glScalef(pGame.seaWaterScale, pGame.seaWaterScale, 1.0f);
				}
				else
				{
					gl.glScalef(pGame.currSceneScale - 1.0f + 1.0f, pGame.currSceneScale - 1.0f + 1.0f, 1.0f);
				}
				
				gl.glTranslatef(-0.5f, -0.5f, 0.0f);
				
				// Converts the camera position plus the centering offset from world units into
				// texture units, dividing by 512.
				gl.glTranslatef(-(pGame.cameraPosX + xdel) / quadSize, -(pGame.cameraPosY + ydel) / quadSize, 0);
			}
			
			
			
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
			
			// The modelview matrix scales the scene about the screen center, then shifts the world
			// by the camera position.
			gl.glTranslatef(render.screenWidth/2, render.screenHeight/2, 0.0f); 
			gl.glScalef(pGame.currSceneScale, pGame.currSceneScale, 1.0f); 
			gl.glTranslatef(-render.screenWidth/2, -render.screenHeight/2, 0.0f);
			gl.glTranslatef(-pGame.cameraPosX, -pGame.cameraPosY, 0.0f);
			
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);	
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			render.BindTex(gl, pGame.currentBKTex[0]);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			
			// With VBOs, the pointers are buffer offsets of 0. The element array binding is
			// cleared so glDrawElements reads its indices from the client-side
			// shTrianglesIndexBuffer.
			if (pGame.bUseVBO && vboPointsVertex[0] > 0)
			{
				glExt = (GL11)gl;
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboPointsVertex[0]);
				glExt.glVertexPointer(2, GL10.GL_SHORT, 0, 0);
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboPointsTexCoord[0]);
				glExt.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
				glExt.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			}
			else
			{
				gl.glVertexPointer(2, GL10.GL_SHORT, 0, nPointsVertexBuffer);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fPointsTexCoordBuffer);
			}
			
			// Draws only the triangles collected by the last ComputeOcclusion, three indices each.
			gl.glDrawElements(GL10.GL_TRIANGLES, visibleTrianglesNo*3, GL10.GL_UNSIGNED_SHORT, shTrianglesIndexBuffer);
	
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);	
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			if (pGame.bUseVBO && vboPointsVertex[0] > 0)
			{
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			}
			
			gl.glPopMatrix();
			
			
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}
	
}
