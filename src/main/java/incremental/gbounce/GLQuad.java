/*
 * Per-quad drawing data: eight-float vertex and texture-coordinate arrays, plus size, pivot,
 * scale, texture, angle and offset.
 */
package incremental.gbounce;

class GLQuad
{	
	float 	vertexArray[] = new float[8];
	float 	texCoordArray[] = new float[8];
	GLPoint	size = new GLPoint();
	GLPoint	pivot = new GLPoint();
	GLPoint	scale = new GLPoint();
	int		tex;
	float	angle;
	GLPoint	offset = new GLPoint();
};
