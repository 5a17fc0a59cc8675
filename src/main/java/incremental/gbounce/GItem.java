package incremental.gbounce;

/**
 * Library entry shared by all instances of one item type.
 */
class GItem
{
	public short		id = 0;
	public GLAtlas		pAtlas = null;
	public short		atlasIdx = 0;
	/**
	 * -1 means not looked up yet, -2 means the quad was not found.
	 */
	public short		quadIdx = -1;
	public String		itemName = "";
	public String		szFilename = ""; // in fact the png file with name
	public float		size;
	/**
	 * 1 marks an animated item.
	 */
	public byte			type = 0; // animated, not animated etc
	
	public byte			animFrames = 0;
	public int 			animTimer[];
		
	public byte			nCurrFrame = 0;
	public int			nCurrTimer = 0;
}
