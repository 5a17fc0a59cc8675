/*
 * One placed level item: a GItem reference, position, rotation, mirroring, gameplay flags, an
 * optional collect target, and its own quad for drawing.
 */
package incremental.gbounce;

// level item instance

class GItemInst
{
	public GItem	pItem;
	
	public short 	id = 0;
	public short	instId = 0;
	public byte		nRotation = 0;
	public boolean	bMirrored = false;
	public boolean	bDeadly = false;
	public boolean 	bCollectable = false;
	public short	nCollectId = 0;
	public boolean	bCollidable = false;
	public boolean	bEnabled = true;
	
	public boolean bOverTheBall = false;
	
	public short	posX = 0;
	public short 	posY = 0;
	
	public byte checkpointID = -1; // checkpoint ID related to the item
	public GLQuad quad = new GLQuad();
	
	public GItemInst	collectTarget;
};
