/*
 * Owns one GLAtlas texture atlas. Load builds a new atlas from szFilename, loads its texture and
 * sets up its VBO, then marks it employed. Clear deletes the GL texture and the VBO and resets the
 * flag; both calls need the current GL10.
 */
package incremental.gbounce;

import android.content.Context;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

class GBounceAtlas {
    GLAtlas pAtlas = null;
    boolean bEmployed = false;
    
    String szFilename = new String();
    String szPrefix = new String();
    
	public GBounceAtlas() {
	}
	
    /** 
     * 加载纹理图集并初始化VBO
     */
	public void Load(Context context, GL10 gl, GBounceRenderer render)
	{
		if(pAtlas != null)
			pAtlas = null;
    	pAtlas = new GLAtlas();
    	pAtlas.SetFileName(szFilename);
    	pAtlas.Load(context, gl, render);										//Load atlas texture
    	// Whether real VBOs are used follows the game's bUseVBO setting.
    	pAtlas.InitVBO(gl, render.theGame.bUseVBO);
        Log.i("gbounce", "atlas employed");
        bEmployed = true;
	}
	
    /** 
     * 清除该对象的纹理和VBO
     */
    public void Clear(GL10 gl)
    {
		if(pAtlas != null)							//not cleared before
		{
			// Only a positive texture name was created, so zero is skipped.
			if(pAtlas.gltexture>0)
			{
		        int [] tempval = new int[]{pAtlas.gltexture};
				gl.glDeleteTextures(1, tempval, 0);
			}
	    	pAtlas.ClearVBO(gl);
			pAtlas = null;
			bEmployed = false;
		}
    }
};
