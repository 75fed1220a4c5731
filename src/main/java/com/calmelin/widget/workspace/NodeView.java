/*
 * Draws a workspace node as a custom ViewGroup with four children: a flash image behind an icon
 * button, a state label laid over the icon, and a name label below it. The constructors read
 * optional XML attributes and build the children in a fixed order. onMeasure derives the node size
 * from the icon size and the label text, writes each child's bounds directly and then measures it;
 * onLayout reuses those bounds and records where the icon sits. mIconSize must be set, from the
 * XML drawable or a size setter, before a measure pass, otherwise the inherited measuring is used
 * and the children get no bounds. setClicked shows the flash, and a Handler hides it 300 ms later.
 */
package com.calmelin.widget.workspace;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmelin.display.ScreenUtils;
import com.calmelin.display.Size;
import com.calmelin.utils.ResourceIds;

public class NodeView extends ViewGroup implements GestureDetector.OnGestureListener {
    /**
     * Gates the verbose logging only; the unspecified-mode and null-icon messages in onMeasure are
     * logged regardless.
     */
    private boolean DEBUG = false;
	public String mId;
	private WorkspaceTag delegate; 
	public boolean isDisplayFocusFrame;
	private final String TAG = "NodeView";
	private ImageButton  mImgbtnIcon;
	private ImageView  mImgviewNodeFlash;
	private TextView  mLblState; 
	private TextView  mLblName;
	/**
	 * Icon size in pixels, used as-is by onMeasure; it stays null until an XML drawable or one of
	 * the size setters provides it.
	 */
	private Size mIconSize;
	/**
	 * Filled by onMeasure, so getNodeViewSize reports an empty Size before the first measure pass.
	 */
	private Size mNodeSize;
	private Point mIconPoint;
	/**
	 * Padding in dp around the icon, converted to pixels in onMeasure only while mClickMode is
	 * non-zero.
	 */
	private final int SPACE_DIS = 1;
	public byte mClickMode = 0;  //0:不显示闪烁效果，1：显示闪烁效果

    public NodeView(Context context) {
        this(context, null);
    }
    
    public NodeView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public NodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Drawable drawable = null;
        Drawable flashDrawable = null;
        boolean flashVisibility = true;
        String name = null;
        
        if(attrs != null)
        {
        	// The TypedArray is recycled as soon as the four attributes are read.
        	TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.NodeView);
        	drawable = a.getDrawable(ResourceIds.Styleables.NodeView_image_src);
        	// The click effect defaults to on. When it is off, the flash view is still added but
        	// gets no background.
        	flashVisibility = a.getBoolean(ResourceIds.Styleables.NodeView_enable_click_effect, true);
        	name = a.getString(ResourceIds.Styleables.NodeView_node_name);
        	flashDrawable = a.getDrawable(ResourceIds.Styleables.NodeView_click_effect);
        	a.recycle();
        }
        // Without attrs, all values keep their defaults, so the node gets the default flash
        // drawable and no icon size.
        initViewGroup(name, drawable, flashVisibility, flashDrawable);
    }
    
    private void initViewGroup(String name, Drawable iconDrawable, boolean flashVisibility, Drawable flashDrawable)
    {
    	Context context = getContext();
    	
        // Added first so it is drawn beneath the icon, which is added after it.
        mImgviewNodeFlash = new ImageView(context);
        mImgviewNodeFlash.setVisibility(View.INVISIBLE);
        mImgviewNodeFlash.setId(ResourceIds.ViewIds.nodeview_flash);
        if(flashVisibility)
        {
        	if(flashDrawable != null)
        	{
        		mImgviewNodeFlash.setBackground(flashDrawable);
        	}else
        	{
                // A missing default drawable only prints a stack trace and leaves the flash view
                // without a background.
                try {
    				Drawable drawable = context.getResources().getDrawable(ResourceIds.DrawableIds.node_flash);
    				mImgviewNodeFlash.setBackground(drawable);
    			} catch (Resources.NotFoundException e) {
    				e.printStackTrace();
    			}
        	}
        }
        this.addView(mImgviewNodeFlash);
        
    	mImgbtnIcon = new ImageButton(context);
        mImgbtnIcon.setId(ResourceIds.ViewIds.nodeview_icon);
    	if(iconDrawable != null)
    	{
    		mImgbtnIcon.setBackground(iconDrawable);
    		// The icon size is the intrinsic size times the scale coefficient; with a coefficient
    		// of 2.0, a 48x48 drawable gives 96x96.
    		float coeff = ScreenUtils.getScale(getContext().getResources());
    		mIconSize = new Size((int)(iconDrawable.getIntrinsicWidth()*coeff), (int)(iconDrawable.getIntrinsicHeight()*coeff));
        }
        this.addView(mImgbtnIcon);
    
    	mLblState = new TextView(context);
    	mLblState.setId(ResourceIds.ViewIds.nodeview_state);
    	this.addView(mLblState);
 
    	mLblName = new TextView(context);
    	mLblName.setId(ResourceIds.ViewIds.nodeview_name);
    	if(name != null)
    	{
    		mLblName.setText(name);
    	}
    	this.addView(mLblName);
    	// Set after every construction, so each node starts with the flash enabled, even when
    	// enable_click_effect is false.
    	mClickMode = 1;
    }
    
    public String GetNodeTag()
    {
        return mId;
    }
    
    /**
     * The size goes to TextView.setTextSize, which treats it as scaled pixels.
     */
    public void SetFontAndColor(Typeface tf, int color, int size)
    {
    	if(mLblState != null)
    	{
    		mLblState.setTypeface(tf);
    		mLblState.setTextSize(size);
    		mLblState.setTextColor(color);
    	}
    	
    	if(mLblName != null)
    	{
    		mLblName.setTypeface(tf);
    		mLblName.setTextSize(size);
    		mLblName.setTextColor(color);
    	}
    }

    /**
     * Only swaps the background. mIconSize is untouched, so the new drawable is shown at the old
     * icon size.
     */
    public void SetNodeIcon(Drawable drawable)
    {
    	if(drawable == null)
    	{
    		return;
    	}
    	
    	if(mImgbtnIcon != null)
    	{
        	mImgbtnIcon.setBackground(drawable);
    	}
    }
    
    /**
     * Sets both the drawable and the pixel size that onMeasure uses for the icon and the flash
     * frame.
     */
    public void SetNodeIcon(Drawable drawable, int icoWidth, int icoHeight)
    {
    	if(drawable == null)
    	{
    		return;
    	}
    	
    	if(mImgbtnIcon != null)
    	{
        	mImgbtnIcon.setBackground(drawable);
        	if(mIconSize == null)
        	{
        		mIconSize = new Size();
        	}
        	
    		mIconSize.width = icoWidth;
    		mIconSize.height = icoHeight;
        	if(DEBUG) Log.d(TAG, "SetNodeIcon:"+mIconSize.width+","+mIconSize.height);
    	}
    	
    }
    
    /**
     * Fills the icon with a solid colour instead of a drawable, and sets its size the same way
     * SetNodeIcon does.
     */
    public void SetNodeIconColor(int color, int icoWidth, int icoHeight)
    {
    	if(mImgbtnIcon != null)
    	{
    		mImgbtnIcon.setBackgroundColor(color);
    		if(mIconSize == null)
        	{
        		mIconSize = new Size();
        	}
        	
    		mIconSize.width = icoWidth;
    		mIconSize.height = icoHeight;
        	if(DEBUG)  Log.d(TAG, "SetNodeIcon:"+mIconSize.width+","+mIconSize.height);
    	}
    }
    
    /**
     * A null name becomes an empty string, which onMeasure treats as having zero size.
     */
    public void SetNodeName(String name)
    {
    	if(name == null)
    	{
    		name = "";
    	}
    	
        if(mLblName != null)
        {
        	mLblName.setText(name);
        	mLblName.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Writes the icon size, not mNodeSize; the node size is derived from it in the next onMeasure.
     */
    public void SetNodeSize(int wid, int hei)
    {
    	if(mIconSize == null)
    	{
    		mIconSize = new Size();
    	}
    	
    	mIconSize.width = wid;
    	mIconSize.height = hei;
    	if(DEBUG)  Log.d(TAG, "SetNodeSize:"+mIconSize.width+","+mIconSize.height);
    }
    
    
    /**
     * A null state becomes an empty string, so onMeasure skips measuring the state label.
     */
    public void SetNodeState(String state)
    {
    	if(state == null)
    	{
    		state = "";
    	}
    	
        if(mLblState != null)
        {
        	mLblState.setText(state);
        	mLblState.setGravity(Gravity.CENTER);
        }
    }
    
    public void SetNodeTag(String mTag)
    {
    	mId = mTag;
    }

	public void SetTextColor(int color)
	{
        if(mLblState != null)
        {
            mLblState.setTextColor(color);
        }
        
        if(mLblName != null)
        {
            mLblName.setTextColor(color);
        }
	}
	
	public void SetTextSize(int size)
	{
		if(mLblState != null)
		{
			mLblState.setTextSize(size);
		}
			
		if(mLblName != null)
		{
			mLblName.setTextSize(size);
		}
	}
	
	/**
	 * Returns an empty Size rather than null before an icon size is set; otherwise it returns the
	 * live field itself.
	 */
	public Size getIconSize()
	{
		if(mIconSize == null)
		{
			return new Size();
		}
		
		return mIconSize;
	}
	
	public Size getNodeViewSize()
	{
		if(mNodeSize == null)
		{
			return new Size();
		}
		
		return mNodeSize;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	   if(DEBUG)  Log.d(TAG, "onLayout left:"+left+",right:"+right+",top:"+top+",bottom:"+bottom);
		
	   // Child bounds were already written in onMeasure, so each child is laid out again at its
	   // current bounds.
	   final int count = getChildCount();
	   for(int i = 0; i < count; i++)
	   {
		   View child = getChildAt(i);
		   child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
		   if(DEBUG)  Log.d(TAG, "Layout child left:"+child.getLeft()+",right:"+child.getRight()+",Top:"+child.getTop()+",bottom:"+child.getBottom()+",width:"+child.getMeasuredWidth()
				   +",height:"+child.getMeasuredHeight());
		   if(child.getId() == ResourceIds.ViewIds.nodeview_icon)
		   {
			   if(mIconPoint == null)
			   {
				   mIconPoint = new Point();
			   }
			   // Adding this view's own left and top gives the icon's top-left corner in the
			   // parent's coordinates.
			   mIconPoint.set(child.getLeft()+left, child.getTop()+top);
		   }
	   }
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int wid = MeasureSpec.getSize(widthMeasureSpec);
		int hei = MeasureSpec.getSize(heightMeasureSpec);
		int widMode = MeasureSpec.getMode(widthMeasureSpec);
		int heiMode = MeasureSpec.getMode(heightMeasureSpec);	
		float left = 0;
		float top = 0;
        int childWidth = 0;
        int childHeight = 0;
		if(DEBUG) Log.d(TAG, "onMeasure widMode:"+widMode+",heightMode:"+heiMode+",wid:"+wid+",hei:"+hei);
		
		// UNSPECIFIED is replaced by AT_MOST for both axes, so the child specs built below pass
		// the computed sizes as upper bounds.
		if(widMode == MeasureSpec.UNSPECIFIED || heiMode == MeasureSpec.UNSPECIFIED)
		{
            Log.d(TAG, "widMode or heiMode unspecified");
            widMode = MeasureSpec.AT_MOST;
            heiMode = MeasureSpec.AT_MOST;
		}
		
        // Without an icon size, the inherited measuring applies and no child is measured or
        // positioned.
        if(mIconSize == null)
        {
            Log.d(TAG, "mIconSize is null");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
  
        if(mNodeSize == null)
        {
        	mNodeSize = new Size();
        }
        
        Size statestatueSize, nameSize;
        // Empty text gets a zero size without calling measureTextView.
        if(mLblState.getText().toString().equals(""))
        {
        	statestatueSize = new Size(0, 0);
        }else
        {
        	statestatueSize = ScreenUtils.measureTextView(mLblState);
         	if(DEBUG) Log.d(TAG, "State:"+mLblState.getText().toString()+", stateSize:" + statestatueSize.width + ","+statestatueSize.height);
        }
        
        if(mLblName.getText().toString().equals(""))
        {
        	nameSize = new Size(0, 0);
        }else
        {
        	nameSize = ScreenUtils.measureTextView(mLblName);
        	if(DEBUG) Log.d(TAG, "Name:"+mLblName.getText().toString()+", namesize:"+nameSize.width+","+nameSize.height);
        }
        
        // Room for the flash frame: a SPACE_DIS dp border on each side of the icon, or none when
        // mClickMode is 0.
        int flashPadding = 0;
        if(mClickMode > 0)
        {
        	flashPadding = ScreenUtils.dpToPx(SPACE_DIS, getResources());
        }
        
        int iconWid = mIconSize.width;
        int iconHei = mIconSize.height;
        // Width is the widest of the state, the name and the padded icon. For example, state 40,
        // name 70, icon 64 and padding 2 give max(40, 70, 68) = 70. Height adds only the name,
        // because the state overlaps the icon: 20 + 64 + 4 = 88.
        mNodeSize.width = Math.max(statestatueSize.width, nameSize.width);
        mNodeSize.width = Math.max(mNodeSize.width, iconWid+flashPadding*2);
        
        mNodeSize.height = nameSize.height + iconHei+flashPadding*2;
        
        
        if(DEBUG)  Log.d(TAG, "onMeasure width:"+iconWid+",height:"+iconHei);
    
 	   final int count = getChildCount();
	   for(int i = 0; i < count; i++)
	   {
		   View child = getChildAt(i);
		   
		   if(child.getId() == ResourceIds.ViewIds.nodeview_flash)
           {
        	   // The flash frame is the icon plus padding on each side, centred horizontally; with
        	   // the numbers above, left = (70-64-4)/2 = 1 and the size is 68x68.
        	   left = (int)(0.5*(mNodeSize.width - mIconSize.width - 2*flashPadding));
        	   top = 0;
        	   childWidth = mIconSize.width + 2*flashPadding;
        	   childHeight = mIconSize.height + 2*flashPadding;
           }else if(child.getId() == ResourceIds.ViewIds.nodeview_icon)
           {
        	   childWidth = mIconSize.width;
        	   childHeight = mIconSize.height;
        	   // Centred horizontally and pushed down by the padding, so it sits inside the flash
        	   // frame: left = (70-64)/2 = 3, top = 2.
        	   left = (int)(0.5*(mNodeSize.width - mIconSize.width ));
        	   top = flashPadding;
           }else if(child.getId() == ResourceIds.ViewIds.nodeview_state)
		   {
        	    if(statestatueSize.width == 0 || statestatueSize.height == 0)
        	    {
        	    	;
        	    }else
        	    {
	        	   childWidth = statestatueSize.width + flashPadding;
	        	   childHeight = statestatueSize.height + flashPadding;
	        	   // Centred on the icon's height measured from the node's top. A 40x16 state with
	        	   // padding 2 becomes 42x18, with left 14 and top (64-18)/2 = 23.
	        	   left = 0.5f*(mNodeSize.width - childWidth);
	        	   top = 0.5f*(iconHei - childHeight);
        	    }
           }else if(child.getId() == ResourceIds.ViewIds.nodeview_name)
		   {
        	   if(nameSize.width == 0 || nameSize.height == 0)
       	       {
       	       	;
       	       }else
           	   {
	        	   childWidth = nameSize.width + flashPadding;
	        	   childHeight = nameSize.height + flashPadding;
	        	   left = 0.5f*(mNodeSize.width - childWidth);
	        	   // Placed just under the padded icon: top = 64+2 = 66 and height 20+2 = 22, so
	        	   // the bottom meets the node height of 88.
	        	   top = iconHei + flashPadding;
       	       }
           }
		   // Bounds are set during measure so that onLayout can reuse them unchanged.
		   child.setLeft((int)left);
		   child.setRight((int)(childWidth + left));
		   child.setTop((int)(top));
		   child.setBottom((int)(childHeight + top));
		   
		   if(DEBUG) Log.d(TAG, "onMeasure child index"+i+" info x:"+left+",y:"+top+",width:"+childWidth+",height:"+childHeight);

		   // Each child is measured with its computed size, using the parent's mode on each axis
		   // (or AT_MOST where the parent's mode was unspecified).
		   child.measure(MeasureSpec.makeMeasureSpec(childWidth, widMode), MeasureSpec.makeMeasureSpec(childHeight, heiMode));
	   }
          
       if(DEBUG) Log.d(TAG, "onMeasure MaxWidth:"+mNodeSize.width+",MaxHeight:"+mNodeSize.height);
       // The computed node size is reported regardless of the size in the parent's spec.
       this.setMeasuredDimension(mNodeSize.width, mNodeSize.height); 
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}


	@Override
	public void onShowPress(MotionEvent e) {
	}


	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	   @Override
	   public boolean onTouchEvent(MotionEvent event) {  
		   boolean ret = super.onTouchEvent(event);
		   if(DEBUG) Log.d(TAG, "onTouchEvent:"+ret+",Action:"+event.getAction()+",X:"+event.getX()+",Y:"+event.getY());
	        return ret;
	    }
	   
    /**
     * The Handler is created on the thread that constructs the view, so the hide runnable runs
     * there.
     */
    Handler handler = new Handler();  
    // Hides the click flash again once the delay has passed
    Runnable runnable = new Runnable() {  
        @Override  
        public void run() {  
        	mImgviewNodeFlash.setVisibility(View.INVISIBLE);
        	// This removes any further pending posts of this runnable.
        	handler.removeCallbacks(runnable);
        }  
    };  

	/**
	 * Shows the flash, cancels any pending hide and reposts it, so repeated clicks keep the flash
	 * visible until 300 ms after the last one.
	 */
	public void setClicked() {
		if(mClickMode !=0 )
		{
			mImgviewNodeFlash.setVisibility(View.VISIBLE);
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 300);
		}
	}

	/**
	 * Attached to the icon button rather than the NodeView, so touches on the labels or the
	 * padding do not reach this listener.
	 */
	public void setTouchListener(View.OnTouchListener touchListener) {
		if(mImgbtnIcon != null)

		{
 
			mImgbtnIcon.setOnTouchListener(touchListener);
		}
	}
}
