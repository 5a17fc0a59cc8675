/*
 * Pairs a triangle count with a short array listing the zone's triangles.
 */
package incremental.gbounce;

class GBounceTriangleZone 
{
	public int 		trianglesNo = 0;
	public short 	triangles[] = null;
};
