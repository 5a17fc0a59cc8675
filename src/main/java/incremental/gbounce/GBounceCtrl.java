/*
 * A UI control, button or image, whose position and alpha ease toward animation targets each frame
 * and which hit-tests touches against a rectangle centred on pos. Set places it, Animate sets new
 * targets and speed, Process advances by dt milliseconds, and Press, Drag and Release track one
 * press. touchSize must be set before Press or Drag, and tgtPos before Process.
 */
package incremental.gbounce;

//UI控件
class GBounceCtrl{
    public boolean bButton = false; 	//是按钮, 还是图片
    public boolean bDragObject = false;	//可否拖动,如果支持拖动,则鼠标按下,图片跟随鼠标移动,否则只作动画改变坐标	
    public GLPoint pos = new GLPoint();
    public float alpha = 1.0f;	
    public float scaleX = 1.0f, scaleY = 1.0f;
    public boolean bPressed = false;
    public long timePress, timeRelease;
    public GLPoint touchSize;
    
    public glesFontText text1 = null;
    public glesFontText text2 = null;
    
    public float dUser = 0.0f;	//用户自定义数据,动画效果可以用到
    
    //动画目标位置,透明度. 动画过程中,状态变量插值作为绘制参数.由Animate函数配置
    public GLPoint tgtPos;		
    public float tgtAlpha;		
    public double animSpd;
    
    //构造函数
    public GBounceCtrl()
    {
		bButton = false;
		bDragObject = false;
		bPressed = false;
		alpha = 1.0f;
		dUser = 0.0f;
    }
    public void Set(float px, float py, float _alpha)
    {
    	pos.x = px; pos.y = py;
    	alpha = _alpha;
    	
    	animSpd = 0.0f;
    	// tgtPos becomes the same object as pos, so the control holds still until Animate supplies
    	// another target.
    	Animate(pos, _alpha, 10.0f, true);
    }
    public void Animate(GLPoint _pos, float _alpha, double spd, boolean bAnimPos)		//作动画效果
    {
    	if(bAnimPos)
    		tgtPos = _pos;
    	if(_alpha >= 0.f)
    		tgtAlpha = _alpha;
    	animSpd = spd;
    }

    //逻辑处理
    public void Process(double timer, final int dt)		
    {
    	// A draggable control that is held skips easing.
    	if(!bPressed || !bDragObject)
    	{
	    	// Each frame closes the fraction animSpd*dt/1000 of the remaining gap; at speed 10 and
	    	// dt 16 that is 0.16, so a gap of 100 shrinks by 16.
	    	pos.x += (tgtPos.x - pos.x) * (animSpd * dt / 1000.0);
	    	pos.y += (tgtPos.y - pos.y) * (animSpd * dt / 1000.0);
    	}
    	// Alpha moves the same fraction of its remaining gap as the position.
    	alpha += (tgtAlpha - alpha) * (animSpd * dt / 1000.0);  
    }
    
    //触碰到控件，并按下
    public int Press(GLPoint pt, long timer)		
    {
    	// Controls faded to alpha 0.5 or below ignore presses.
    	if(alpha <= 0.5)
    		return 0;
    	
    	if(pt.x < pos.x - touchSize.x/2.0f) return 0;
    	if(pt.y < pos.y - touchSize.y/2.0f) return 0;
    	if(pt.x > pos.x + touchSize.x/2.0f) return 0;
    	if(pt.y > pos.y + touchSize.y/2.0f) return 0;
    	
    	bPressed = true;
    	timePress = timer;
    	return 1;
    }
    
    //释放按键
    public int Release(GLPoint pt, long timer)
    {
    	if(bPressed)
    	{
    		bPressed = false;
    		timeRelease = timer;
    		return 1;
    	}
    	return 0;
    }
    //拖动的时候
    public int Drag(GLPoint pt)
    {
    	boolean res = true;
    	if(pt.x < pos.x - touchSize.x/2.0f) res = false;
    	if(pt.y < pos.y - touchSize.y/2.0f) res = false;
    	if(pt.x > pos.x + touchSize.x/2.0f) res = false;
    	if(pt.y > pos.y + touchSize.y/2.0f) res = false;
    	
    	// Leaving the bounds cancels the press of a non-draggable control, while a draggable one
    	// stays pressed.
    	if(!res && bPressed)	//out of bound, not for drag object
    		if(!bDragObject)
    			bPressed = false;
    	
    	return res? 1: 0;
    }
};
