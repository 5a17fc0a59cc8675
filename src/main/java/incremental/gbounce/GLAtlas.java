/*
 * Loads a texture atlas description from a raw resource and turns its quads into GL ES 1.x
 * geometry. Load reads the quad count, the texture name, each quad's texture rectangle and pixel
 * size, and the quad names, then asks the renderer for the texture; AddNewExtraQuad and
 * ReallocAndAddExtraQuads can append more quads afterwards. Item instances go into one of two
 * lists chosen by bOverTheBall, each kept as a plain array and as a direct buffer that BindArrays,
 * DrawArrays and UnbindArrays draw, optionally through VBOs filled by UpdateVBOArrays. A separate
 * batch path (InitBatchQuads, AddNewBatchQuad, RenderBatchQuads) adds per-vertex alpha, and
 * DrawQuad draws one quad by stretching a shared unit quad with the texture and modelview
 * matrices.
 */
package incremental.gbounce;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLAtlas {

	
	/**
	 * GL texture name returned by the renderer; Clear treats 0 as no texture.
	 */
	int gltexture;															
	int quadCount;
	/**
	 * Two shorts per quad, the full pixel width then height; GetWidth and GetHeight read them back
	 * and the draw paths halve them.
	 */
	short[] vertexArray;
	/**
	 * Eight floats per quad holding the corners (u0,v0), (u1,v0), (u0,v1), (u1,v1) in that order,
	 * so slots 1 and 3 share one v value and slots 5 and 7 the other.
	 */
	float[] texCoordArray;
	String textureFile;
	/**
	 * Direct copies of the batch arrays that RenderBatchQuads hands to GL.
	 */
	public FloatBuffer fCbatch;
	public FloatBuffer fTCbatch;
	public ShortBuffer shVBbatch;

	
	/**
	 * Scratch corners of the unrotated quad, recomputed on every AddNewItemInstance and
	 * AddNewBatchQuad call: p1 (-dx,-dy), p2 (-dx,+dy), p3 (+dx,-dy), p4 (+dx,+dy) around the
	 * centre.
	 */
	short p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y;
	/**
	 * Same corners with dx and dy swapped, used by rotations 1 and 3 so width and height trade
	 * places.
	 */
	short pr1x, pr1y, pr2x, pr2y, pr3x, pr3y, pr4x, pr4y;
	
	public final int MAX_EXTRA_QUADS_NO = 4;
	
	/**
	 * Number of extra quads queued so far; it is never reset, so ReallocAndAddExtraQuads appends
	 * the whole queue each time it runs.
	 */
	int extraQuadCountNo;
	/**
	 * Eight floats per extra quad in the same corner layout as texCoordArray.
	 */
	public float[] extraTexCoords;
	public short[] extraVertex;
	public String[] extraNames;
	
	String ownFile;
	String[] arrQuadNames;

	/**
	 * Unit quad shared by every DrawQuad call, as four short vertices and matching texture
	 * coordinates.
	 */
	public ShortBuffer shQuadVB;
	public FloatBuffer fQuadTB;

	/**
	 * Plain batch arrays: 12 shorts, 12 floats and 24 colour floats per quad.
	 */
	public short[] shVertexBufferBatch;
	public float[] fTexCoordBufferBatch;
	public float[] fColorBufferBatch;
	/**
	 * Quads added since the last ResetBatchDraw; it also gives the write offset for the next quad.
	 */
	public int batchQuadsNo;

	/**
	 * Item instances in list 1 (not over the ball); each adds 6 vertices, i.e. 12 values to both
	 * the vertex and the texture arrays.
	 */
	public int itemInstCount1;
	public short[] shVertexBuffer1arr;
	public float[] fTexCoordBuffer1arr;
	/**
	 * currVB and currTB point at the direct buffers of the list chosen for the instance being
	 * added.
	 */
	public ShortBuffer shVertexBuffer1, currVB;
	public FloatBuffer fTexCoordBuffer1, currTB;
	/**
	 * Instance slot being written, used as the offset into the plain arrays.
	 */
	public int currInstCount;
	public short[] currVBarr;
	public float[] currTBarr, currCBarr;

	/**
	 * Item instances in list 2 (drawn over the ball).
	 */
	public int itemInstCount2;
	public short[] shVertexBuffer2arr;
	public float[] fTexCoordBuffer2arr;
	public ShortBuffer shVertexBuffer2;
	public FloatBuffer fTexCoordBuffer2;

	public boolean bUseOESDrawTextureExt;
	public int[] mCropWorkspace;
	GL11 glExt;
	/**
	 * bVBOArraysUpdated is true once both lists have been uploaded to VBOs, and stays true until
	 * ResetItemInstArrays clears it.
	 */
	public boolean bVBOEnabled, bVBOArraysUpdated;
	/**
	 * One-element arrays so glGenBuffers and glDeleteBuffers can write buffer names into them; 0
	 * means no buffer.
	 */
	public int[] vboVertex1, vboTexCoord1, vboVertex2, vboTexCoord2, vboQuadVertex1, vboQuadTexCoord1;

	
	/**
	 * Sets up the unit quad and room for the extra-quad queue; no GL call is made until InitVBO or
	 * a draw.
	 */
	public GLAtlas() {
		ownFile = "";
		bUseOESDrawTextureExt = false; 
		mCropWorkspace = new int[4]; 
		vboVertex1 = new int[1];
		vboTexCoord1 = new int[1];
		vboVertex2 = new int[1];
		vboTexCoord2 = new int[1];
		vboQuadVertex1 = new int[1];
		vboQuadTexCoord1 = new int[1];
		InitDrawQuad();
		extraQuadCountNo = 0;
		// Capacity is fixed at MAX_EXTRA_QUADS_NO quads: 8 texture floats, 2 size shorts and one
		// name each.
		extraTexCoords = new float[8 * MAX_EXTRA_QUADS_NO];
		extraVertex = new short[2 * MAX_EXTRA_QUADS_NO];
		extraNames = new String[MAX_EXTRA_QUADS_NO];
	}

	
	/**
	 * Queues a quad given by a texture rectangle and a pixel size; it becomes reachable by name
	 * only after ReallocAndAddExtraQuads.
	 */
	public void AddNewExtraQuad(String sName, float fSrcX, float fSrcY, float fSrcWidth, float fSrcHeight, short nWidth, short nHeight) {
		// Quads beyond the fourth are dropped without notice.
		if (extraQuadCountNo >= MAX_EXTRA_QUADS_NO) return;
		int qidx = extraQuadCountNo * 8;
		// Writes the four corners: u0 = fSrcX into slots 0 and 4, u1 = fSrcX + fSrcWidth into 2
		// and 6, v0 into 1 and 3, v1 into 5 and 7.
		extraTexCoords[qidx + 0] = fSrcX;
		extraTexCoords[qidx + 4] = fSrcX;
		extraTexCoords[qidx + 2] = fSrcX + fSrcWidth;
		extraTexCoords[qidx + 6] = fSrcX + fSrcWidth;
		extraTexCoords[qidx + 1] = fSrcY;
		extraTexCoords[qidx + 3] = fSrcY;
		extraTexCoords[qidx + 5] = fSrcY + fSrcHeight;
		extraTexCoords[qidx + 7] = fSrcY + fSrcHeight;
		extraVertex[extraQuadCountNo * 2 + 0] = nWidth;
		extraVertex[extraQuadCountNo * 2 + 1] = nHeight;
		extraNames[extraQuadCountNo] = new String(sName);
		extraQuadCountNo++;
	}

	
	/**
	 * Builds the unit quad as a triangle strip from (-1,-1) to (1,1) with texture coordinates from
	 * (0,0) to (1,1).
	 */
	public void InitDrawQuad() {
		shQuadVB = null;
		// Direct buffers in native byte order are what GL reads client arrays from: 8 shorts make
		// 16 bytes and 8 floats make 32 bytes.
		ByteBuffer pqvb=ByteBuffer.allocateDirect(8*2);
		pqvb.order(ByteOrder.nativeOrder());
		shQuadVB = pqvb.asShortBuffer();
		fQuadTB = null;
		ByteBuffer pqtb=ByteBuffer.allocateDirect(8*4);
		pqtb.order(ByteOrder.nativeOrder());
		fQuadTB = pqtb.asFloatBuffer();
		shQuadVB.position(0);
		// Strip order (-1,-1), (-1,1), (1,-1), (1,1) gives two triangles that cover the square.
		shQuadVB.put((short)(-1));
		shQuadVB.put((short)(-1));
		shQuadVB.put((short)(-1));
		shQuadVB.put((short)(1));
		shQuadVB.put((short)(1));
		shQuadVB.put((short)(-1));
		shQuadVB.put((short)(1));
		shQuadVB.put((short)(1));
		shQuadVB.position(0);
		fQuadTB.position(0);
		fQuadTB.put(0);
		fQuadTB.put(0);
		fQuadTB.put(0);
		fQuadTB.put(1);
		fQuadTB.put(1);
		fQuadTB.put(0);
		fQuadTB.put(1);
		fQuadTB.put(1);
		// Positions are rewound because GL reads from the current position and the puts left them
		// at the end.
		fQuadTB.position(0);
	}

	
	/**
	 * Uploads the unit quad into its two VBOs and leaves no array buffer bound, so later
	 * client-array pointers are not taken as offsets.
	 */
	public void UpdateDrawQuadVBO(GL10 gl) {
		if (bVBOEnabled) {
			glExt = (GL11)gl;
			int size = 8*2;
			glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboQuadVertex1[0]);
			glExt.glBufferData(GL11.GL_ARRAY_BUFFER, size, shQuadVB, GL11.GL_STATIC_DRAW);
			size = 8*4;
			glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboQuadTexCoord1[0]);
			glExt.glBufferData(GL11.GL_ARRAY_BUFFER, size, fQuadTB, GL11.GL_STATIC_DRAW);
			glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}
	
	
	/**
	 * Deletes only names above 0 and then zeroes them, so a second call deletes nothing.
	 */
	public void ClearVBO(GL10 gl) {
		if (bVBOEnabled) {
			glExt = (GL11)gl;
			if (vboVertex1[0] > 0) glExt.glDeleteBuffers(1, vboVertex1, 0);
			if (vboTexCoord1[0] > 0) glExt.glDeleteBuffers(1, vboTexCoord1, 0);
			if (vboVertex2[0] > 0) glExt.glDeleteBuffers(1, vboVertex2, 0);
			if (vboTexCoord2[0] > 0) glExt.glDeleteBuffers(1, vboTexCoord2, 0);
			vboVertex1[0] = 0;
			vboTexCoord1[0] = 0;
			vboVertex2[0] = 0;
			vboTexCoord2[0] = 0;
			if (vboQuadVertex1[0] > 0) glExt.glDeleteBuffers(1, vboQuadVertex1, 0);
			if (vboQuadTexCoord1[0] > 0) glExt.glDeleteBuffers(1, vboQuadTexCoord1, 0);
			vboQuadVertex1[0] = 0;
			vboQuadTexCoord1[0] = 0;
		}
	}
	
	
	/**
	 * Generates names for all six VBOs; ClearVBO should run first, or the previous names are
	 * overwritten without being deleted.
	 */
	public void GenVBOBuffers(GL10 gl) {
		if (bVBOEnabled) {
			glExt = (GL11)gl;
			glExt.glGenBuffers(1, vboVertex1, 0);
			glExt.glGenBuffers(1, vboTexCoord1, 0);
			glExt.glGenBuffers(1, vboVertex2, 0);
			glExt.glGenBuffers(1, vboTexCoord2, 0);
			glExt.glGenBuffers(1, vboQuadVertex1, 0);
	        glExt.glGenBuffers(1, vboQuadTexCoord1, 0);
		}
	}
	

	/**
	 * Records whether VBOs are used and, if so, rebuilds all buffer names and uploads the unit
	 * quad; it needs a current GL11 context.
	 */
	public void InitVBO(GL10 gl, boolean bEnabled) {
		bVBOEnabled = bEnabled;
		if (bVBOEnabled) {
			glExt = (GL11)gl;
			ClearVBO(gl);
			GenVBOBuffers(gl);
			UpdateDrawQuadVBO(gl);
		}
	}

	
	/**
	 * Uploads both item lists to VBOs once per fill; the early return keeps repeated calls cheap
	 * until ResetItemInstArrays clears the flag.
	 */
	public void UpdateVBOArrays(GL10 gl) {
		if ((bVBOEnabled) && (bVBOArraysUpdated)) return;
		glExt = (GL11)gl;
		if (bVBOEnabled) {
			// All names are recreated on every upload, so the unit quad has to be uploaded again
			// as well.
			ClearVBO(gl);
			GenVBOBuffers(gl);
			UpdateDrawQuadVBO(gl);
			int size;
			if ((vboVertex1[0] > 0) && (itemInstCount1 > 0)) {
				// 24 bytes per instance: 6 vertices of 2 shorts; for example 10 instances give 240
				// bytes, and their texture coordinates 480 bytes.
				size = itemInstCount1 * 2 * 3 * 2 * 2;
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboVertex1[0]);
				// glBufferData reads from the current position, which direct puts leave at the
				// end, so the buffers are rewound first.
				shVertexBuffer1.position(0);
				fTexCoordBuffer1.position(0);
				glExt.glBufferData(GL11.GL_ARRAY_BUFFER, size, shVertexBuffer1, GL11.GL_STATIC_DRAW);
				size = itemInstCount1 * 2 * 3 * 2 * 4;
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboTexCoord1[0]);
				glExt.glBufferData(GL11.GL_ARRAY_BUFFER, size, fTexCoordBuffer1, GL11.GL_STATIC_DRAW);
			}
			if ((vboVertex2[0] > 0) && (itemInstCount2 > 0)) {
				size = itemInstCount2 * 2 * 3 * 2 * 2;
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboVertex2[0]);
				shVertexBuffer2.position(0);
				fTexCoordBuffer2.position(0);
				glExt.glBufferData(GL11.GL_ARRAY_BUFFER, size, shVertexBuffer2, GL11.GL_STATIC_DRAW);
				size = itemInstCount2 * 2 * 3 * 2 * 4;
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboTexCoord2[0]);
				glExt.glBufferData(GL11.GL_ARRAY_BUFFER, size, fTexCoordBuffer2, GL11.GL_STATIC_DRAW);
			}
			glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			bVBOArraysUpdated = true;
		}
	}

	
	/**
	 * Allocates room for qNo batch quads and empties the batch; AddNewBatchQuad throws
	 * ArrayIndexOutOfBoundsException once more than qNo quads are added.
	 */
	public void InitBatchQuads(int qNo) {
		shVertexBufferBatch = null;
		shVertexBufferBatch = new short[qNo * 2 * 3 * 2];
		shVBbatch = null;
		ByteBuffer pvb = ByteBuffer.allocateDirect(qNo * 2 * 3 * 2 * 2);
		pvb.order(ByteOrder.nativeOrder());
		shVBbatch = pvb.asShortBuffer();
		fTexCoordBufferBatch = null;
		fTexCoordBufferBatch = new float[qNo * 2 * 3 * 2];
		fTCbatch = null;
		ByteBuffer ptb = ByteBuffer.allocateDirect(qNo * 2 * 3 * 2 * 4);
		ptb.order(ByteOrder.nativeOrder());
		fTCbatch = ptb.asFloatBuffer();
		fColorBufferBatch = null;
		fColorBufferBatch = new float[qNo * 2 * 3 * 4];
		fCbatch = null;
		ByteBuffer pcb = ByteBuffer.allocateDirect(qNo * 2 * 3 * 4 * 4);
		pcb.order(ByteOrder.nativeOrder());
		fCbatch = pcb.asFloatBuffer();
		batchQuadsNo = 0;
	}
	

	/**
	 * Allocates both item lists with room for qNo instances each; with qNo of 0 or less the
	 * previous arrays stay as they are.
	 */
	public void InitGLESArrays(int qNo) {
		if (qNo > 0) {
			shVertexBuffer1arr = null;
			shVertexBuffer1arr = new short[qNo * 2 * 3 * 2];
			shVertexBuffer1 = null;
			ByteBuffer pvb = ByteBuffer.allocateDirect(qNo * 2 * 3 * 2 * 2);
			pvb.order(ByteOrder.nativeOrder());
			shVertexBuffer1 = pvb.asShortBuffer();
			fTexCoordBuffer1arr = null;
			fTexCoordBuffer1arr = new float[qNo * 2 * 3 * 2];
			fTexCoordBuffer1 = null;
			ByteBuffer ptb = ByteBuffer.allocateDirect(qNo * 2 * 3 * 2 * 4);
			ptb.order(ByteOrder.nativeOrder());
			fTexCoordBuffer1 = ptb.asFloatBuffer();
			shVertexBuffer2arr = null;
			shVertexBuffer2arr = new short[qNo * 2 * 3 * 2];
			shVertexBuffer2 = null;
			ByteBuffer pvb2 = ByteBuffer.allocateDirect(qNo * 2 * 3 * 2 * 2);
			pvb2.order(ByteOrder.nativeOrder());
			shVertexBuffer2 = pvb2.asShortBuffer();
			fTexCoordBuffer2arr = null;
			fTexCoordBuffer2arr = new float[qNo * 2 * 3 * 2];
			fTexCoordBuffer2 = null;
			ByteBuffer ptb2 = ByteBuffer.allocateDirect(qNo * 2 * 3 * 2 * 4);
			ptb2.order(ByteOrder.nativeOrder());
			fTexCoordBuffer2 = ptb2.asFloatBuffer();
		}
	}

	
	/**
	 * Only stores the name; Load reads it later and always gets true back.
	 */
	public boolean SetFileName(String sFile) {
		ownFile = sFile;
		return true;
	}
	
	
	/**
	 * Reads two bytes as little-endian, so bytes 0x34, 0x12 give 0x1234; a failed read is ignored
	 * and leaves its byte as 0.
	 */
	public int ReadCTypeShort(DataInputStream st) {
		int a = 0, b = 0;
		try {
			a = st.readUnsignedByte();
			b = st.readUnsignedByte();
		} catch (Exception e) { }
		return (a + b * 256);
	}
	
	
	/**
	 * Reads four bytes as little-endian; when the top byte is 128 or more, int overflow wraps the
	 * sum to the same negative value as a signed 32-bit read.
	 */
	public int ReadCTypeInt(DataInputStream st) {
		int a = 0, b = 0, c = 0, d = 0;
		try {
			a = st.readUnsignedByte();
			b = st.readUnsignedByte();
			c = st.readUnsignedByte();
			d = st.readUnsignedByte();
		} catch (Exception e) { }
		return (a + b * 256 + c * 256 * 256 + d * 256 * 256 * 256);
	}

	
	/**
	 * Assembles four little-endian bytes into IEEE float bits, so 00 00 80 3F gives 1.0f; missing
	 * bytes count as 0.
	 */
	public float ReadCTypeFloat(DataInputStream st) {
		int[] v = new int[4];
		try {
			v[0] = st.readUnsignedByte();
			v[1] = st.readUnsignedByte();
			v[2] = st.readUnsignedByte();
			v[3] = st.readUnsignedByte();
		} catch (Exception e) { }
		int i = (v[0]) | (v[1] << 8) | (v[2] << 16) | (v[3] << 24);
		v = null;
		return Float.intBitsToFloat(i);
	}
	
	
	/**
	 * Empties both item lists and rewinds their buffers; this must run before each refill because
	 * direct-buffer mode writes with relative puts.
	 */
	public void ResetItemInstArrays() {
		itemInstCount1 = 0;
		if (shVertexBuffer1 != null) shVertexBuffer1.position(0);
		if (fTexCoordBuffer1 != null) fTexCoordBuffer1.position(0);
		itemInstCount2 = 0;
		if (shVertexBuffer2 != null) shVertexBuffer2.position(0);
		if (fTexCoordBuffer2 != null) fTexCoordBuffer2.position(0);
		if (bVBOEnabled) bVBOArraysUpdated = false;
	}
	
	
	/**
	 * Appends one item instance as two triangles to list 1 or list 2, taking the atlas quad from
	 * its item and centring it on (nPX, nPY).
	 */
	public void AddNewItemInstance(GBounceGame game, GItemInst itemInst, short nPX, short nPY) {
		int qidx = itemInst.pItem.quadIdx;
		// Items without a resolved atlas quad (index -1) are skipped and no list count changes.
		if (qidx < 0) return;
		currVB = null;
		currTB = null;
		// The chosen list's count is advanced here, before any data is written.
		if (!itemInst.bOverTheBall) {
			currVBarr = shVertexBuffer1arr;
			currTBarr = fTexCoordBuffer1arr;
			currInstCount = itemInstCount1;
			currVB = shVertexBuffer1;
			currTB = fTexCoordBuffer1;
			itemInstCount1++;
		} else {
			currVBarr = shVertexBuffer2arr;
			currTBarr = fTexCoordBuffer2arr;
			currInstCount = itemInstCount2;
			currVB = shVertexBuffer2;
			currTB = fTexCoordBuffer2;
			itemInstCount2++;
		}
		// Half sizes: a 64x32 quad gives dx 32 and dy 16; with 4 animation frames dx becomes 8, so
		// the quad spans 16 pixels across.
		float dx = vertexArray[qidx*2+0] / 2.0f, dy = vertexArray[qidx*2+1] / 2.0f;
		if (itemInst.pItem.type == 1)
			dx = dx / itemInst.pItem.animFrames;
		p1x = (short)(nPX - dx);
		p1y = (short)(nPY - dy);
		p2x = (short)(nPX - dx);
		p2y = (short)(nPY + dy);
		p3x = (short)(nPX + dx);
		p3y = (short)(nPY - dy);
		p4x = (short)(nPX + dx);
		p4y = (short)(nPY + dy);
		pr1x = (short)(nPX - dy);
		pr1y = (short)(nPY - dx);
		pr2x = (short)(nPX - dy);
		pr2y = (short)(nPY + dx);
		pr3x = (short)(nPX + dy);
		pr3y = (short)(nPY - dx);
		pr4x = (short)(nPX + dy);
		pr4y = (short)(nPY + dx);
		// Each instance takes 12 values. The vertex order is fixed to match the texture order
		// below: slot 0 gets (u0,v0), 1 (u0,v1), 2 (u1,v0), 3 (u1,v0), 4 (u0,v1), 5 (u1,v1). Each
		// rotation step moves the corners a quarter turn, and only rotations 0 to 3 write
		// vertices.
		int idx = currInstCount * 12;
		// in game state 5 the plain arrays are filled instead of the buffers
		if (itemInst.nRotation == 0) {
			if (game.gameState != game.STATE_GAME) {
				// Relative puts continue from the buffer's position, so this path relies on the
				// instances arriving in the order that ResetItemInstArrays started.
				currVB.put(p1x);
				currVB.put(p1y);
				currVB.put(p2x);
				currVB.put(p2y);
				currVB.put(p3x);
				currVB.put(p3y);
				currVB.put(p3x);
				currVB.put(p3y);
				currVB.put(p2x);
				currVB.put(p2y);
				currVB.put(p4x);
				currVB.put(p4y);
			} else {
				currVBarr[idx++] = p1x;
				currVBarr[idx++] = p1y;
				currVBarr[idx++] = p2x;
				currVBarr[idx++] = p2y;
				currVBarr[idx++] = p3x;
				currVBarr[idx++] = p3y;
				currVBarr[idx++] = p3x;
				currVBarr[idx++] = p3y;
				currVBarr[idx++] = p2x;
				currVBarr[idx++] = p2y;
				currVBarr[idx++] = p4x;
				currVBarr[idx++] = p4y;
			}
		} else
		if (itemInst.nRotation == 1) {
			if (game.gameState != game.STATE_GAME) {
				// Rotation 1 uses the swapped corners, so the texture's u axis runs along y and
				// the on-screen extent becomes 2dy by 2dx.
				currVB.put(pr3x);
				currVB.put(pr3y);
				currVB.put(pr1x);
				currVB.put(pr1y);
				currVB.put(pr4x);
				currVB.put(pr4y);
				currVB.put(pr4x);
				currVB.put(pr4y);
				currVB.put(pr1x);
				currVB.put(pr1y);
				currVB.put(pr2x);
				currVB.put(pr2y);
			} else {
				currVBarr[idx++] = pr3x;
				currVBarr[idx++] = pr3y;
				currVBarr[idx++] = pr1x;
				currVBarr[idx++] = pr1y;
				currVBarr[idx++] = pr4x;
				currVBarr[idx++] = pr4y;
				currVBarr[idx++] = pr4x;
				currVBarr[idx++] = pr4y;
				currVBarr[idx++] = pr1x;
				currVBarr[idx++] = pr1y;
				currVBarr[idx++] = pr2x;
				currVBarr[idx++] = pr2y;
			}
		} else
		if (itemInst.nRotation == 2) {
			if (game.gameState != game.STATE_GAME) {
				// Rotation 2 reverses both axes using the unswapped corners.
				currVB.put(p4x);
				currVB.put(p4y);
				currVB.put(p3x);
				currVB.put(p3y);
				currVB.put(p2x);
				currVB.put(p2y);
				currVB.put(p2x);
				currVB.put(p2y);
				currVB.put(p3x);
				currVB.put(p3y);
				currVB.put(p1x);
				currVB.put(p1y);
			} else {
				currVBarr[idx++] = p4x;
				currVBarr[idx++] = p4y;
				currVBarr[idx++] = p3x;
				currVBarr[idx++] = p3y;
				currVBarr[idx++] = p2x;
				currVBarr[idx++] = p2y;
				currVBarr[idx++] = p2x;
				currVBarr[idx++] = p2y;
				currVBarr[idx++] = p3x;
				currVBarr[idx++] = p3y;
				currVBarr[idx++] = p1x;
				currVBarr[idx++] = p1y;
			}
		} else
		if (itemInst.nRotation == 3) {
			if (game.gameState != game.STATE_GAME) {
				// Rotation 3 is the quarter turn opposite to rotation 1.
				currVB.put(pr2x);
				currVB.put(pr2y);
				currVB.put(pr4x);
				currVB.put(pr4y);
				currVB.put(pr1x);
				currVB.put(pr1y);
				currVB.put(pr1x);
				currVB.put(pr1y);
				currVB.put(pr4x);
				currVB.put(pr4y);
				currVB.put(pr3x);
				currVB.put(pr3y);
			} else {
				currVBarr[idx++] = pr2x;
				currVBarr[idx++] = pr2y;
				currVBarr[idx++] = pr4x;
				currVBarr[idx++] = pr4y;
				currVBarr[idx++] = pr1x;
				currVBarr[idx++] = pr1y;
				currVBarr[idx++] = pr1x;
				currVBarr[idx++] = pr1y;
				currVBarr[idx++] = pr4x;
				currVBarr[idx++] = pr4y;
				currVBarr[idx++] = pr3x;
				currVBarr[idx++] = pr3y;
			}
		}
		qidx = qidx * 8;
		// The texture rectangle is read from the quad's corner slots: u0 from slot 0, u1 from slot
		// 2, and the two v values from slots 3 and 5.
		float texX = texCoordArray[qidx+0], texWidth = texCoordArray[qidx+2] - texX;
		float texY = texCoordArray[qidx+3], texY2 = texCoordArray[qidx+5];
		// Animated items take one column of the strip: a region from 0.0 to 0.8 with 4 frames at
		// frame 2 gives width 0.2 starting at 0.4.
		if (itemInst.pItem.type == 1) {
			texWidth = (texCoordArray[qidx+2] - texX) / itemInst.pItem.animFrames;
			texX += ((float)itemInst.pItem.nCurrFrame * texWidth);
		}
		// Mirroring starts at the right edge and uses a negative width, so u runs backwards; for
		// example 0.25 with width 0.5 becomes 0.75 with width -0.5.
		if (itemInst.bMirrored) {
			texX += texWidth;
			texWidth = -texWidth;
		}
		if (game.gameState != game.STATE_GAME) {
			currTB.put(texX);
			currTB.put(texCoordArray[qidx+1]);
			currTB.put(texX);
			currTB.put(texY2);
			currTB.put(texX + texWidth);
			currTB.put(texY);
			currTB.put(texX + texWidth);
			currTB.put(texY);
			currTB.put(texX);
			currTB.put(texY2);
			currTB.put(texX + texWidth);
			currTB.put(texCoordArray[qidx+7]);
		} else {
			idx = currInstCount * 12;
			currTBarr[idx++] = texX;
			currTBarr[idx++] = texCoordArray[qidx+1];
			currTBarr[idx++] = texX;
			currTBarr[idx++] = texY2;
			currTBarr[idx++] = texX + texWidth;
			currTBarr[idx++] = texY;
			currTBarr[idx++] = texX + texWidth;
			currTBarr[idx++] = texY;
			currTBarr[idx++] = texX;
			currTBarr[idx++] = texY2;
			currTBarr[idx++] = texX + texWidth;
			currTBarr[idx++] = texCoordArray[qidx+7];
		}
	}
	

	/**
	 * Copies the filled part of one list's plain arrays into its direct buffers and rewinds them;
	 * when bOverTheBall is true but list 2 is empty, list 1 is copied instead.
	 */
	public void SwapItemBuffers(boolean bOverTheBall) {
		if ((bOverTheBall) && (itemInstCount2 > 0)) {
			shVertexBuffer2.position(0);
			shVertexBuffer2.put(shVertexBuffer2arr, 0, itemInstCount2 * 12);
			shVertexBuffer2.position(0);
			fTexCoordBuffer2.position(0);
			fTexCoordBuffer2.put(fTexCoordBuffer2arr, 0, itemInstCount2 * 12);
			fTexCoordBuffer2.position(0);
		} else
		if (itemInstCount1 > 0) {
			// 12 shorts and 12 floats per instance are copied, matching what AddNewItemInstance
			// wrote.
			shVertexBuffer1.position(0);
			shVertexBuffer1.put(shVertexBuffer1arr, 0, itemInstCount1 * 12);
			shVertexBuffer1.position(0);
			fTexCoordBuffer1.position(0);
			fTexCoordBuffer1.put(fTexCoordBuffer1arr, 0, itemInstCount1 * 12);
			fTexCoordBuffer1.position(0);
		}
	}
	

	/**
	 * Reads the binary atlas named by SetFileName; any exception is only logged, leaving whatever
	 * fields were filled so far.
	 */
	public void Load(Context context, GL10 gl, GBounceRenderer renderer) {
		try {
			// The resource name is the file name up to its first dot; a name without a dot makes
			// substring throw, and the load ends in the catch.
			String sFile = ownFile.substring(0, ownFile.indexOf('.'));
			Log.i("gbounce", "loading atlas: " + ownFile + " (" + sFile + ")");
			InputStream is;
			is = context.getResources().openRawResource(context.getResources().getIdentifier(sFile, "raw", "incremental.gbounce"));
			DataInputStream st = new DataInputStream(is);
			// File layout: quad count, name length, texture name bytes, then 24 bytes per quad (4
			// floats and 2 ints), then a length-prefixed name for each quad.
			quadCount = ReadCTypeInt(st);
			Log.i("gbounce", "quad count: " + quadCount);
			byte[] arrByte;
			int nNameLen = ReadCTypeInt(st);
			arrByte = new byte[nNameLen];
			for (int i = 0; i < nNameLen; i++) {
				arrByte[i] = (byte)st.readUnsignedByte();
			}
			// The bytes are decoded with the platform default charset.
			textureFile = new String(arrByte);
			arrByte = null;
			vertexArray = new short[quadCount*2];
			texCoordArray = new float[quadCount*8];
			float nVal;
			// Each quad's floats come as u0, u1, v0, v1 and are spread into the corner slots of
			// texCoordArray.
			for (int i = 0; i < quadCount; i++) {
				int idx = i * 8;
				nVal = ReadCTypeFloat(st);
				texCoordArray[idx+0] = nVal;
				texCoordArray[idx+4] = nVal;
				nVal = ReadCTypeFloat(st);
				texCoordArray[idx+2] = nVal;
				texCoordArray[idx+6] = nVal;
				nVal = ReadCTypeFloat(st);
				texCoordArray[idx+3] = nVal;
				texCoordArray[idx+1] = nVal;
				nVal = ReadCTypeFloat(st);
				texCoordArray[idx+5] = nVal;
				texCoordArray[idx+7] = nVal;
				// The pixel sizes are stored as 32-bit ints and narrowed to short.
				vertexArray[i*2+0] = (short)ReadCTypeInt(st);
				vertexArray[i*2+1] = (short)ReadCTypeInt(st);
				Log.i("gbounce", "quad size [" + i + "]: " + vertexArray[i*2+0] + "," + vertexArray[i*2+1]);

			}
			// Names are kept in file order, so a quad's index in arrQuadNames matches its index in
			// vertexArray and texCoordArray.
			arrQuadNames = new String[quadCount];
			int nameLen = 0;
			for (int i = 0; i < quadCount; i++) {
				nameLen = ReadCTypeInt(st);
				arrByte = new byte[nameLen];
				for (int j = 0; j < nameLen; j++) {
					arrByte[j] = (byte)st.readUnsignedByte();
				}
				arrQuadNames[i] = new String(arrByte);
				Log.i("gbounce", "quad name [" + i + "]: " + arrQuadNames[i]);
			}
			arrByte = null;
			st.close();
			// The texture is requested only after the whole file has parsed.
			gltexture = renderer.loadTexture(gl, textureFile);
		} catch (Exception e) {
			// Errors are logged but not rethrown, so callers cannot tell a failed load from a good
			// one.
			Log.i("gbounce", "ERROR load atlas: " + e.toString());
		}
	}

	
	/**
	 * Grows the quad tables to hold the queued extra quads after the loaded ones, so their indices
	 * start at the old quadCount.
	 */
	public void ReallocAndAddExtraQuads() {
		short[] vertexArrayTemp = vertexArray;
		float[] texCoordArrayTemp = texCoordArray;
		String[] arrQuadNamesTemp = arrQuadNames;
		vertexArray = null;
		texCoordArray = null;
		arrQuadNames = null;
		System.gc();
		// For example 10 loaded quads plus 2 extras give tables for 12, and the extras take
		// indices 10 and 11.
		vertexArray = new short[(quadCount + extraQuadCountNo) * 2];
		texCoordArray = new float[(quadCount + extraQuadCountNo) * 8];
		arrQuadNames = new String[quadCount + extraQuadCountNo];
		for (int i = 0; i < quadCount; i++) {
			vertexArray[i*2+0] = vertexArrayTemp[i*2+0];
			vertexArray[i*2+1] = vertexArrayTemp[i*2+1];
			for (int j = 0; j < 8; j++)
				texCoordArray[i*8+j] = texCoordArrayTemp[i*8+j];
			arrQuadNames[i] = new String(arrQuadNamesTemp[i]);
		}
		for (int i = 0; i < extraQuadCountNo; i++) {
			int idx = (quadCount + i) * 8;
			// Only slots 0, 1, 2 and 5 of each queued quad are read; the others are derived from
			// them, which gives the same corner layout.
			texCoordArray[idx+0] = texCoordArray[idx+4] = extraTexCoords[i*8+0];
			texCoordArray[idx+2] = texCoordArray[idx+6] = extraTexCoords[i*8+2];
			texCoordArray[idx+1] = texCoordArray[idx+3] = extraTexCoords[i*8+1];
			texCoordArray[idx+5] = texCoordArray[idx+7] = extraTexCoords[i*8+5];
			vertexArray[(quadCount+i)*2+0] = extraVertex[i*2+0];
			vertexArray[(quadCount+i)*2+1] = extraVertex[i*2+1];
			arrQuadNames[quadCount+i] = new String(extraNames[i]);
		}
		// quadCount is raised only after both copy loops, because they use the old value as the
		// append offset.
		quadCount += extraQuadCountNo;
		System.gc();
		Log.i("gbounce", "Realloc atlas: " + ownFile);
		for (int i = 0; i < quadCount; i++) {
			Log.i("gbounce", "quad name [" + i + "]: " + arrQuadNames[i]);
		}
	}

	
	/**
	 * Linear search returning the first quad with the given name, so with duplicate names the
	 * earliest wins; -1 is logged and returned when none matches.
	 */
	public int GetQuadIndex(String sName) {
		for (int i = 0; i < quadCount; i++)
			if (arrQuadNames[i].equals(sName))
				return i;
		Log.i("gbounce", "quadname " + sName + " not found in atlas " + ownFile);
		return -1;
	}
	

	/**
	 * Full pixel width of the quad, not the half size used for drawing.
	 */
	public float GetWidth(int nQuad) {
		return vertexArray[nQuad*2];
	}
	

	public float GetHeight(int nQuad) {
		return vertexArray[nQuad*2+1];
	}
	

	/**
	 * Deletes the GL texture and drops the name table; the size and texture-coordinate tables are
	 * kept.
	 */
	public void Clear(GL10 gl) {
		int[] tex = new int[1];
		if (gltexture > 0) {
			tex[0] = gltexture;
			gl.glDeleteTextures(1, tex, 0);
		}
		gltexture = 0;
		arrQuadNames = null;
	}

	
	public void CreateVBOBuffers(GL10 gl) {
	}
	
	
	/**
	 * Ends a draw started by BindArrays; the array buffer is unbound only on the VBO path, where
	 * BindArrays bound one.
	 */
	public void UnbindArrays(GL10 gl) {
		if ((bVBOEnabled) && (bVBOArraysUpdated))
			glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	
	/**
	 * Draws 6 vertices per instance of the chosen list, so the list must be bound by BindArrays
	 * first.
	 */
	public void DrawArrays(GL10 gl, boolean bOverTheBall) {
		if (bOverTheBall) 
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, itemInstCount2*2*3);
		else
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, itemInstCount1*2*3);
	}
	
	
	/**
	 * Points GL at the chosen list: the VBOs when they hold the current data, otherwise the direct
	 * buffers; it always returns true.
	 */
	public boolean BindArrays(GL10 gl, boolean bOverTheBall) {
		if (bOverTheBall) {
			// Rewound because the client-array path makes GL read from the buffer's current
			// position.
			shVertexBuffer2.position(0);
			fTexCoordBuffer2.position(0);
		} else {
			shVertexBuffer1.position(0);
			fTexCoordBuffer1.position(0);
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		if ((bVBOEnabled) && (bVBOArraysUpdated)) {
			glExt = (GL11)gl;
			if (bOverTheBall) {
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboVertex2[0]);
				glExt.glVertexPointer(2, GL10.GL_SHORT, 0, 0);
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboTexCoord2[0]);
				glExt.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
			} else {
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboVertex1[0]);
				glExt.glVertexPointer(2, GL10.GL_SHORT, 0, 0);
				glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboTexCoord1[0]);
				glExt.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
			}
		} else {
			if (bOverTheBall) {
				gl.glVertexPointer(2, GL10.GL_SHORT, 0, shVertexBuffer2);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fTexCoordBuffer2);
			} else {
				gl.glVertexPointer(2, GL10.GL_SHORT, 0, shVertexBuffer1);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fTexCoordBuffer1);
			}
		}
		return true;
	}

	
	/**
	 * Binds this atlas's texture through the renderer.
	 */
	public void BindTex(GL10 gl, GBounceRenderer renderer) {
		renderer.BindTex(gl, gltexture);
	}
	
	
	/**
	 * Binds the texture, then the arrays of the chosen list, ready for DrawArrays.
	 */
	public boolean BindGLObjects(GL10 gl, boolean bOverTheBall, GBounceRenderer renderer) {		
		BindTex(gl, renderer);
		return BindArrays(gl, bOverTheBall);
	}
	

	/**
	 * Only the count is reset; the old quads are overwritten by the next adds.
	 */
	public void ResetBatchDraw() {
		batchQuadsNo = 0;
	}
	

	/**
	 * Appends a quad to the batch with uniform scale and alpha; unlike item instances it has no
	 * mirroring, and a vertex rotation outside 0 to 3 is left unwritten.
	 */
	public void AddNewBatchQuad(int qidx, boolean bAnimFrame, byte nAnimFrames, byte nCurrentFrame, byte nRotation, float fScale, float fAlpha, float nPX, float nPY) {
		if (qidx < 0) return;
		// Scale applies to the half sizes: a 64-pixel-wide quad at fScale 0.5 gives dx 16 and
		// spans 32 pixels.
		float dx = (vertexArray[qidx*2+0] / 2.0f) * fScale, dy = (vertexArray[qidx*2+1] / 2.0f) * fScale;
		if (bAnimFrame)
			dx = dx / nAnimFrames;
		p1x = (short)(nPX - dx);
		p1y = (short)(nPY - dy);
		p2x = (short)(nPX - dx);
		p2y = (short)(nPY + dy);
		p3x = (short)(nPX + dx);
		p3y = (short)(nPY - dy);
		p4x = (short)(nPX + dx);
		p4y = (short)(nPY + dy);
		pr1x = (short)(nPX - dy);
		pr1y = (short)(nPY - dx);
		pr2x = (short)(nPX - dy);
		pr2y = (short)(nPY + dx);
		pr3x = (short)(nPX + dy);
		pr3y = (short)(nPY - dx);
		pr4x = (short)(nPX + dy);
		pr4y = (short)(nPY + dx);
		// Uses the same corner order per rotation as AddNewItemInstance, so both paths map the
		// texture identically.
		int idx = batchQuadsNo * 12;
		if (nRotation == 0) {
			shVertexBufferBatch[idx++] = p1x;
			shVertexBufferBatch[idx++] = p1y;
			shVertexBufferBatch[idx++] = p2x;
			shVertexBufferBatch[idx++] = p2y;
			shVertexBufferBatch[idx++] = p3x;
			shVertexBufferBatch[idx++] = p3y;
			shVertexBufferBatch[idx++] = p3x;
			shVertexBufferBatch[idx++] = p3y;
			shVertexBufferBatch[idx++] = p2x;
			shVertexBufferBatch[idx++] = p2y;
			shVertexBufferBatch[idx++] = p4x;
			shVertexBufferBatch[idx++] = p4y;
		} else
		if (nRotation == 1) {
			shVertexBufferBatch[idx++] = pr3x;
			shVertexBufferBatch[idx++] = pr3y;
			shVertexBufferBatch[idx++] = pr1x;
			shVertexBufferBatch[idx++] = pr1y;
			shVertexBufferBatch[idx++] = pr4x;
			shVertexBufferBatch[idx++] = pr4y;
			shVertexBufferBatch[idx++] = pr4x;
			shVertexBufferBatch[idx++] = pr4y;
			shVertexBufferBatch[idx++] = pr1x;
			shVertexBufferBatch[idx++] = pr1y;
			shVertexBufferBatch[idx++] = pr2x;
			shVertexBufferBatch[idx++] = pr2y;
		} else
		if (nRotation == 2) {
			shVertexBufferBatch[idx++] = p4x;
			shVertexBufferBatch[idx++] = p4y;
			shVertexBufferBatch[idx++] = p3x;
			shVertexBufferBatch[idx++] = p3y;
			shVertexBufferBatch[idx++] = p2x;
			shVertexBufferBatch[idx++] = p2y;
			shVertexBufferBatch[idx++] = p2x;
			shVertexBufferBatch[idx++] = p2y;
			shVertexBufferBatch[idx++] = p3x;
			shVertexBufferBatch[idx++] = p3y;
			shVertexBufferBatch[idx++] = p1x;
			shVertexBufferBatch[idx++] = p1y;
		} else
		if (nRotation == 3) {
			shVertexBufferBatch[idx++] = pr2x;
			shVertexBufferBatch[idx++] = pr2y;
			shVertexBufferBatch[idx++] = pr4x;
			shVertexBufferBatch[idx++] = pr4y;
			shVertexBufferBatch[idx++] = pr1x;
			shVertexBufferBatch[idx++] = pr1y;
			shVertexBufferBatch[idx++] = pr1x;
			shVertexBufferBatch[idx++] = pr1y;
			shVertexBufferBatch[idx++] = pr4x;
			shVertexBufferBatch[idx++] = pr4y;
			shVertexBufferBatch[idx++] = pr3x;
			shVertexBufferBatch[idx++] = pr3y;
		}
		qidx = qidx * 8;
		float texX = texCoordArray[qidx+0], texWidth = texCoordArray[qidx+2] - texX;
		float texY = texCoordArray[qidx+3], texY2 = texCoordArray[qidx+5];
		if (bAnimFrame) {
			texWidth = (texCoordArray[qidx+2] - texX) / nAnimFrames;
			texX += ((float)nCurrentFrame * texWidth);
		}
		idx = batchQuadsNo * 12;
		fTexCoordBufferBatch[idx++] = texX;
		fTexCoordBufferBatch[idx++] = texCoordArray[qidx+1];
		fTexCoordBufferBatch[idx++] = texX;
		fTexCoordBufferBatch[idx++] = texY2;
		fTexCoordBufferBatch[idx++] = texX + texWidth;
		fTexCoordBufferBatch[idx++] = texY;
		fTexCoordBufferBatch[idx++] = texX + texWidth;
		fTexCoordBufferBatch[idx++] = texY;
		fTexCoordBufferBatch[idx++] = texX;
		fTexCoordBufferBatch[idx++] = texY2;
		fTexCoordBufferBatch[idx++] = texX + texWidth;
		fTexCoordBufferBatch[idx++] = texCoordArray[qidx+7];
		// 24 colour floats per quad: white RGB with the given alpha on each of the 6 vertices.
		idx = batchQuadsNo * 4 * 6;
		for (int i = 0; i < 6; i++) {
			fColorBufferBatch[idx++] = 1.0f;
			fColorBufferBatch[idx++] = 1.0f;
			fColorBufferBatch[idx++] = 1.0f;
			fColorBufferBatch[idx++] = fAlpha;
		}
		batchQuadsNo++;
	}
	

	/**
	 * Copies the filled part of the batch into the direct buffers and draws it in one call; the
	 * caller binds the texture, and the batch stays until ResetBatchDraw.
	 */
	public void RenderBatchQuads(GL10 gl) {
		shVBbatch.position(0);
		shVBbatch.put(shVertexBufferBatch, 0, batchQuadsNo * 12);
		shVBbatch.position(0);
		fTCbatch.position(0);
		fTCbatch.put(fTexCoordBufferBatch, 0, batchQuadsNo * 12);
		fTCbatch.position(0);
		fCbatch.position(0);
		fCbatch.put(fColorBufferBatch, 0, batchQuadsNo * 4 * 6);
		fCbatch.position(0);
		// The colour array is enabled only for this draw and disabled again afterwards.
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, fCbatch);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fTCbatch);
		gl.glVertexPointer(2, GL10.GL_SHORT, 0, shVBbatch);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, batchQuadsNo * 6);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	
	/**
	 * Draws one atlas quad at the current modelview origin by scaling the unit quad to its half
	 * size; the modelview matrix is pushed and popped, and the texture matrix is reset at the end.
	 */
	public void DrawQuad(GL10 gl, int qidx, boolean bAnimFrame, byte nAnimFrames, byte nCurrentFrame, byte nRotation, boolean bMirrored) {
		if (qidx < 0) return;
		// Half sizes because the unit quad spans -1 to 1; for example 64 pixels wide gives a scale
		// of 32.
		short nWidth = (short)(vertexArray[qidx*2+0] / 2.0f);
		short nHeight = (short)(vertexArray[qidx*2+1] / 2.0f);
		if (bAnimFrame)
			nWidth = (short)((float)nWidth / nAnimFrames);
		qidx = qidx * 8;
		float texX = texCoordArray[qidx+0], texWidth = texCoordArray[qidx+2] - texX;
		float texY = texCoordArray[qidx+3], texY2 = texCoordArray[qidx+5];
		if (bAnimFrame) {
			texWidth = (texCoordArray[qidx+2] - texX) / nAnimFrames;
			texX += ((float)nCurrentFrame * texWidth);
		}
		// Mirroring is done with a negative texture-matrix width, exactly as in
		// AddNewItemInstance.
		if (bMirrored) {
			texX += texWidth;
			texWidth = -texWidth;
		}
		// the unit quad is mapped onto the atlas region through the texture matrix
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glTranslatef(texX, texCoordArray[qidx+1], 0.0f);
		gl.glScalef(texWidth, texY2 - texY, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		// Scaling is applied before rotation, so the rotation acts on the unit quad first; a
		// quarter turn therefore swaps the quad's on-screen width and height.
		gl.glScalef(nWidth, nHeight, 1.0f);
		if (nRotation == 1)
			gl.glRotatef(90, 0, 0, 1);
		else
		if (nRotation == 2)
			gl.glRotatef(180, 0, 0, 1);
		else
		if (nRotation == 3)
			gl.glRotatef(270, 0, 0, 1);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        if (bVBOEnabled) {
        	glExt = (GL11)gl;
        	glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboQuadTexCoord1[0]);
        	glExt.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
        	glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboQuadVertex1[0]);
        	glExt.glVertexPointer(2, GL10.GL_SHORT, 0, 0);
        } else {
        	gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fQuadTB);
        	gl.glVertexPointer(2, GL10.GL_SHORT, 0, shQuadVB);
        }
        // Four strip vertices cover the quad.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        if (bVBOEnabled)
        	glExt.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// The texture matrix goes back to identity so that later draws with ready-made texture
		// coordinates are not transformed.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}
	
}
