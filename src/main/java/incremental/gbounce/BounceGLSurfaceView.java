package incremental.gbounce;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Passes touch, key and sensor input to the renderer on the OpenGL thread and counts every message
 * in msgNo.
 */
class BounceGLSurfaceView extends GLSurfaceView
{        
	float dragBeginX = 0;
	float dragBeginY = 0;
	float dragEndX = 0;
	float dragEndY = 0;
    float lastX = 0;
    float lastY = 0;
    
    public GBounceRenderer mRenderer;
    public GLPoint point = new GLPoint();			//to keep touch point inside UI thread
    public GLPoint delta = new GLPoint();

    public BounceGLSurfaceView(Context context) {
		super(context);
        
//		get an instance of the renderer
        mRenderer = new GBounceRenderer(context);
        
//		set the renderer
        setRenderer(mRenderer);
    }
    
    public void UpdateSensor(float x, float y, float z)
    {
            queueEvent(new Runnable(){		//send message back to OpenGL thread
            	@Override
				public void run() {
	            	mRenderer.theGame.UpdateSensor(x, y, z);
            	}});
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {                
    	mRenderer.msgNo++;
    	
    	// Sleeps on the UI thread for every key except the centre key during active, non-sensor
    	// play.
    	if(keyCode != KeyEvent.KEYCODE_DPAD_CENTER || mRenderer.theGame.bPaused || mRenderer.theGame.theBall.bUseSensor)
    	{
	    	try
	    	{
				Thread.sleep(100);
	    	}catch(InterruptedException e)
	    	{	}
    	}
	       
        return true;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	mRenderer.msgNo++;
    	// Each event gets its own point, so a queued runnable keeps its event's coordinates.
    	final GLPoint point = new GLPoint();
    	
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
    	{
	    	point.x = event.getX();
	    	point.y = event.getY();
            queueEvent(new Runnable(){		//send message back to OpenGL thread
	            	@Override
					public void run() {
            		mRenderer.PointerPress(point);
            	}});
    	}
    	if(event.getAction() == MotionEvent.ACTION_MOVE)
    	{
	    	point.x = event.getX();
	    	point.y = event.getY();
            queueEvent(new Runnable(){		//send message back to OpenGL thread
	            	@Override
					public void run() {
            		mRenderer.PointerDrag(point);
            	}});
    	}
    	if(event.getAction() == MotionEvent.ACTION_UP)
    	{
	    	point.x = event.getX();
	    	point.y = event.getY();
            queueEvent(new Runnable(){		//send message back to OpenGL thread
	            	@Override
					public void run() {
	            		mRenderer.PointerRelease(point);
            	}});
    	}
    	
	    // Every touch event blocks the UI thread for 150 ms, which limits how often events are
	    // delivered.
	    try
	    {
			Thread.sleep(150);
	    }catch(InterruptedException e)
	    {	}
	    	
	    return true;
    }
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
    	mRenderer.msgNo++;
	    
	    return true;
    }
    // Forwards the back key to the renderer on the OpenGL thread
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {                
    	mRenderer.msgNo++;
    	
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            queueEvent(new Runnable(){		//send message back to OpenGL thread
            	@Override
				public void run() {
            	mRenderer.BackKeyPressed();
            }});
        }
        
	    {
	    	try
	    	{
				Thread.sleep(100);
	    	}catch(InterruptedException e)
	    	{	}
	        return true;
	    }
    }
}
