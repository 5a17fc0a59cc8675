package incremental.gbounce;

/**
 * A 2D point or size in screen or world units.
 */
class GLPoint
{
	public float x = 0.0f;
	public float y = 0.0f;
	
	/**
	 * Starts at (0, 0). The fields are public and set directly.
	 */
	public GLPoint()
	{
	}
	
	public GLPoint(float _x, float _y)
	{
		x = _x;
		y = _y;
	}
};
