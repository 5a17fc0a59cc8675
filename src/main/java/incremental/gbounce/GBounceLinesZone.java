package incremental.gbounce;

class GBounceLinesZone 
{
	// lines which border the zone
	
	public int 		linesNo = 0;
	/**
	 * Line indices are stored as shorts, so the values must fit in a short.
	 */
	public short 	lines[] = null;
	
	public int 		collLinesNo = 0;
	/**
	 * Subset of lines used for collisions; collLinesNo gives how many are valid.
	 */
	public short 	collLines[] = null;
}
