/*
 * Lays out a transparent status bar of four text labels and a menu ImageButton, sizing itself from
 * the screen against a reference bar 640 (portrait) or 960 (landscape) units wide. onMeasure works
 * out every child's bounds and stores them on the child, and onLayout only re-applies them, so
 * each layout relies on a prior measure. The focus overrides steer focus to the menu button. While
 * the button holds focus, setFocusBorder inserts a dashed-frame ImageView as child 5 and removes
 * it when focus leaves. A key release on the focused button clicks it, onClick forwards to the
 * StatusBarDelegate, and the text setters post their updates to the Activity's UI thread.
 */
package com.calmelin.widget.statusbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmelin.display.BitmapCache;
import com.calmelin.display.DisplayUtils;
import com.calmelin.utils.ResourceIds;

public class StatusBarView extends ViewGroup implements View.OnClickListener {
    /**
     * Non-final flag that gates the verbose focus, key and measure logging throughout the class.
     */
    private static boolean DEBUG = true;
    private static String TAG = "StatusBar";

    private ImageButton mBtnMenu;
    private TextView mLblRoomName;
    private TextView mLblUserNum;
    private TextView mLblLoginType;
    private TextView mLblLightNum;
    /**
     * Receives onMenuClick from onClick; it may stay null, in which case clicks are ignored.
     */
    public StatusBarDelegate delegate;
    /**
     * Defaults to false, so setFocusBorder draws nothing until setDisplayFocusFrame(true) is
     * called.
     */
    public boolean isDisplayFocusFrame;

    private Context mContext;
    /**
     * Number of equal slices the bar width is cut into when onMeasure places the labels.
     */
    public static final int LBL_DIV = 7;


    public StatusBarView(Context context) {
        super(context);
        this.mContext = context;
        addSubView(context,null);
        // The alpha byte is zero, so the bar's own background is fully transparent.
        setBackgroundColor(0x00FF0000);
        // The group takes focus before its children; the focus overrides below then pass it on to
        // the menu button.
        this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.StatusBarView);
        addSubView(context,a);
        a.recycle();
        setBackgroundColor(0x00FF0000);
        this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    public StatusBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.StatusBarView,defStyleAttr,0);
        addSubView(context,a);
        a.recycle();
        setBackgroundColor(0x00FF0000);
        this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }


    /**
     * Child indices are fixed here (labels 0 to 3, button 4); onMeasure's switch and
     * setFocusBorder's use of index 5 rely on this order. The typed array is null only from the
     * one-argument constructor, which leaves the labels empty.
     */
    private void addSubView(Context context, TypedArray a){
        mLblRoomName = new TextView(context);
        mLblRoomName.setFocusable(false);
        addView(mLblRoomName,0);

        mLblUserNum = new TextView(context);
        mLblUserNum.setFocusable(false);
        addView(mLblUserNum,1);

        mLblLoginType = new TextView(context);
        mLblLoginType.setFocusable(false);
        addView(mLblLoginType,2);

        mLblLightNum = new TextView(context);
        mLblLightNum.setFocusable(false);
        addView(mLblLightNum,3);

        mBtnMenu = new ImageButton(context);
        // The menu button is the only focusable child, so all focus handling in this class
        // revolves around it.
        mBtnMenu.setFocusable(true);
        mBtnMenu.setOnClickListener(this);
        addView(mBtnMenu,4);

        if(a != null) {
            String roomName = a.getString(ResourceIds.Styleables.StatusBarView_roomName);
            mLblRoomName.setText(roomName);
            mLblRoomName.setGravity(Gravity.CENTER_VERTICAL);

            // Integer attributes default to 0 and are shown as their decimal text.
            String userNum = "" + a.getInt(ResourceIds.Styleables.StatusBarView_userNum, 0);
            mLblUserNum.setText(userNum);
            mLblUserNum.setGravity(Gravity.CENTER_VERTICAL);

            String loginType = a.getString(ResourceIds.Styleables.StatusBarView_loginType);
            mLblLoginType.setText(loginType);
            mLblLoginType.setGravity(Gravity.CENTER_VERTICAL);

            String lightNum = "" + a.getInt(ResourceIds.Styleables.StatusBarView_lightNum, 0);
            mLblLightNum.setText(lightNum);
            mLblLightNum.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    public static final float STATUSBAR_PORTRAIT_WID = 640;
    public static final float STATUSBAR_LANDSCAPE_WID = 960;
    public static final float STATUSBAR_PORTRAIT_HEI = 60;
    public static final float STATUSBAR_LANDSCAPE_HEI = 60;
    /**
     * Divides the relevant screen dimension by the reference width. In portrait the shorter side
     * is used against 640; in landscape the longer side is used against 960. On a 1080x1920
     * screen, portrait gives 1080/640 = 1.6875 and landscape gives 1920/960 = 2.0.
     */
    public static float getScale(Context context , boolean isLandscape){
        float rt = 1.0f;
        int width = DisplayUtils.getScreenSize(context).width;
        int height ;
        // With a soft navigation bar the usable screen size is taken, otherwise the real full
        // size.
        if(DisplayUtils.hasSoftNavigationBar((Activity) context))
        {
            height = DisplayUtils.getScreenSize(context).height;
        }
        else{
            height = DisplayUtils.getRealScreenSize(context).height;
        }
        float w;
        float stdWindth;

        if(!isLandscape){
            stdWindth = STATUSBAR_PORTRAIT_WID;
            w = width > height ? height : width;
        }
        else{
            stdWindth = STATUSBAR_LANDSCAPE_WID;
            w = width > height ? width : height;
        }
        rt = (float)(((w * 1.0)/stdWindth));
        return rt;
    }

    /**
     * Only schedules a redraw; the orientation argument is not read, and no new measure is
     * requested here.
     */
    public void UpdateRotateOrientation(int orientation){
        this.postInvalidate();
    }

    @Override
    public void clearFocus() {
        if(DEBUG) Log.d(TAG, "clearFocus:" + this.isFocused());

        // Removes the dashed frame before giving up focus, so no frame is left behind on an
        // unfocused bar.
        if(mBtnMenu != null && mBtnMenu.isFocused()) {
            setFocusBorder(false);
            mBtnMenu.clearFocus();
        }
        super.clearFocus();
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event){
        if(DEBUG) Log.d(TAG,"dispatchKeyEvent, action_2:"+event.getAction()+",KeyCode:"+event.getKeyCode());

        switch (event.getKeyCode()){
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Clicks only on key release, so a held key clicks once. A release that clicks is
                // consumed here; other events still go on to super.
                if(event.getAction() == KeyEvent.ACTION_UP){
                    Log.d(TAG,"Focused:" + mBtnMenu.isFocused());
                    if(mBtnMenu != null && mBtnMenu.isFocused()){
                        mBtnMenu.setPressed(false);
                        mBtnMenu.performClick();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public View findFocus() {
        if(DEBUG) Log.d(TAG, "findFocus,this:" + this.isFocused() + " Menu:" + mBtnMenu.isFocused());

        if(mBtnMenu != null && !mBtnMenu.isFocused()) {
            mBtnMenu.requestFocus();
            return mBtnMenu;
        }

        return super.findFocus();
    }

    @Override
    public void onClick(View v) {
        if(delegate != null){
            delegate.onMenuClick();
        }
    }

    /**
     * Keeps focus on the menu button until it has it. Once it is focused and a target exists
     * elsewhere, the frame is removed because focus is about to leave.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        View rt = super.focusSearch(focused,direction);

        if(DEBUG) Log.d(TAG, "focusSearch, dir:" + direction + ",Menu:" + mBtnMenu.isFocused());
        if(mBtnMenu != null && !mBtnMenu.isFocused()) {
            return mBtnMenu;
        }
        else{
            if(rt != null) {
                setFocusBorder(false);
            }
        }

        return rt;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(DEBUG) Log.d(TAG, "onKeyDown, KeyCode:" + keyCode);
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Places each child at the bounds onMeasure wrote with setLeft, setTop, setRight and
        // setBottom; the parent's layout arguments are not used.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.layout(child.getLeft(),child.getTop(),child.getRight(),child.getBottom());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Custom sizing applies only when the parent gives positive, bounded sizes; otherwise the
        // default ViewGroup measuring is used.
        if(widthSize > 0 &&
                heightSize > 0 &&
                widthMode != MeasureSpec.UNSPECIFIED &&
                heightMode != MeasureSpec.UNSPECIFIED){
            int orientation = mContext.getResources().getConfiguration().orientation;
            boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

            // The width scale uses the current orientation and the height scale the opposite one,
            // so the bar height follows the other screen side. On a 1080x1920 screen in portrait,
            // widScale is 1.6875 and heiScale is 2.0, so w = (int)(640*1.6875+0.5) = 1080 and h =
            // (int)(60*2.0+0.5) = 120.
            float widScale = getScale(mContext,isLandscape);
            float heiScale = getScale(mContext,!isLandscape);

            int w = 0;
            int h = 0;
            if(isLandscape){
                double valWid = STATUSBAR_LANDSCAPE_WID * widScale + 0.5;
                w = (int)valWid;
                double valHei = STATUSBAR_LANDSCAPE_HEI * heiScale + 0.5;
                h = (int)valHei;
            }
            else{
                double valWid = STATUSBAR_PORTRAIT_WID * widScale + 0.5;
                w = (int)valWid;
                double valHei = STATUSBAR_PORTRAIT_HEI * heiScale + 0.5;
                h = (int)valHei;
            }

            if(DEBUG) Log.d(TAG,"onMeasure width:" + w + ",height:" + h + ",Scalex:" + widScale + ",ScaleY:" + heiScale);

            int count = getChildCount();
            float valLeft = 0.0f;
            float valTop = 0.0f;
            int viewWidth = 0;
            int viewHeight = 0;
            // With w = 1080, the room name is 462 wide and starts after a 15dp (30dp in landscape)
            // inset. The user count sits at x 462 and is 154 wide, the login type at 617 and 308
            // wide, and the light count at 848 and 154 wide.
            for(int i=0;i<count;i++){
                View child = getChildAt(i);
                switch(i){
                    case 0:
                        viewWidth =(int) (w * 3.0 / LBL_DIV);
                        if(isLandscape)
                            valLeft = DisplayUtils.dpToPx(30,mContext.getResources());
                        else
                            valLeft = DisplayUtils.dpToPx(15,mContext.getResources());
                        valTop = DisplayUtils.dpToPx(0,mContext.getResources());
                        viewHeight = h;
                        break;
                    case 1:
                        viewWidth =(int) (1.0 * w / LBL_DIV);
                        valLeft = (int) (w * 3.0 / LBL_DIV);
                        valTop = DisplayUtils.dpToPx(0,mContext.getResources());
                        viewHeight = h;
                        break;
                    case 2:
                        viewWidth =(int) (2.0 * w / LBL_DIV);
                        valLeft = (int) (w * 4.0 / LBL_DIV);
                        valTop = DisplayUtils.dpToPx(0,mContext.getResources());
                        viewHeight = h;
                        break;
                    case 3:
                        viewWidth =(int) (1.0 * w / LBL_DIV);
                        valLeft = (int) (w * 5.5 / LBL_DIV);
                        valTop = DisplayUtils.dpToPx(0,mContext.getResources());
                        viewHeight = h;
                        break;
                    // The button is a square 10dp shorter than the bar, dropped 5dp from the top
                    // and inset 15dp (30dp landscape) from the right edge.
                    case 4:
                        /** set space between button border and control focus box **/
                        viewHeight = h - DisplayUtils.dpToPx(10,getResources());
                        viewWidth = viewHeight;
                        if(isLandscape)
                            valLeft = w - viewWidth-DisplayUtils.dpToPx(30,getResources());
                        else
                            valLeft = w - viewWidth-DisplayUtils.dpToPx(15,getResources());
                        valTop = DisplayUtils.dpToPx(5,mContext.getResources());
                        break;
                    // Index 5 exists only while setFocusBorder has added the frame; it is 1.2
                    // times the bar height wide, flush with the right edge and as tall as the bar.
                    case 5:
                        viewWidth = (int)(h * 1.2);
                        viewHeight = h;
                        valLeft = w - viewWidth;
                        valTop = DisplayUtils.dpToPx(0,mContext.getResources());
                        break;
                }
                // These stored bounds are what onLayout later reads back, since it does no
                // placement of its own.
                child.setLeft((int)(valLeft));
                child.setRight((int)(viewWidth + valLeft));
                child.setTop((int)(valTop));
                child.setBottom((int)(viewHeight + valTop));

                // Each child is measured at exactly its computed size.
                child.measure(MeasureSpec.makeMeasureSpec(viewWidth,MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(viewHeight,MeasureSpec.EXACTLY));
            }

            setMeasuredDimension(w,h);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if(DEBUG) Log.d(TAG, "onRequestFocusInDescendants:" + direction);

        boolean rt;
        // Routes any focus request on the group straight to the menu button and returns that
        // button's result.
        if(mBtnMenu != null){
            rt = mBtnMenu.requestFocus(direction,previouslyFocusedRect);
            return rt;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        if(DEBUG) Log.d(TAG, "requestChildFocus,Child:" + child + ",focused:" + focused);
        if(DEBUG) Log.d(TAG, "child:" + child.isFocused() + ",focused:" + focused.isFocused());

        // A child gaining focus can only be the menu button, so the frame is shown whenever a
        // child focus request passes through.
        if(child != null) {
            setFocusBorder(true);
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if(DEBUG) Log.d(TAG, "requestFocus");
        return super.requestFocus(direction,previouslyFocusedRect);
    }

    public void setDelegate(StatusBarDelegate delegate){
        this.delegate = delegate;
    }

    public void setDisplayFocusFrame(boolean display){
        isDisplayFocusFrame = display;
    }

    public void setFocusBorder(boolean isFocused){
        if(DEBUG) Log.d(TAG, "setFocusBorder:" + isFocused + ",wid:" + this.getWidth() + ",hei:" + this.getHeight());
        // Does nothing while the bar is INVISIBLE or frame display is off; GONE is not checked
        // here.
        if(getVisibility() == View.INVISIBLE || !isDisplayFocusFrame){
            return;
        }
        if(isFocused){
            // A frame already at index 5 is left as is, so repeated focus gains add only one
            // frame.
            View view = getChildAt(5);
            if(view == null){
                int hei = this.getHeight();
                // Matches the width onMeasure gives child 5, so the bitmap fills its slot. A bar
                // not yet laid out has zero height, and no frame is made.
                int wid = (int)(hei * 1.2);
                if(hei <= 0 || wid <= 0){
                    return;
                }
                // create background bitmap
                Bitmap bp = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bp);
                // draw the dashed focus frame
                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                // A 5dp stroke centred on the bitmap edges, drawn as 4-pixel dashes with 4-pixel
                // gaps.
                p.setStrokeWidth(DisplayUtils.dpToPx(5, getResources()));
                p.setColor(getResources().getColor(ResourceIds.Colors.focus_highlight));
                p.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));

                // Four lines trace the top, bottom, left and right edges of the bitmap; half of
                // each stroke falls outside the bitmap and is clipped.
                float startX, startY, stopX, stopY;
                startX = 0;
                startY = 0;
                stopX = wid;
                stopY = 0;
                cv.drawLine(startX, startY, stopX, stopY, p);
                startX = 0;
                startY = hei;
                stopX = wid;
                stopY = hei;
                cv.drawLine(startX, startY, wid, stopY, p);
                startX = 0;
                startY = 0;
                stopX = 0;
                stopY = hei;
                cv.drawLine(startX, startY, stopX, stopY, p);
                startX = wid;
                startY = 0;
                stopX = wid;
                stopY = hei;
                cv.drawLine(startX, startY, stopX, stopY, p);

                ImageView iv = new ImageView(getContext());
                Drawable dr = new BitmapDrawable(getResources(),bp);
                iv.setBackground(dr);
                // Added at index 5, after the button, so it takes the slot that onMeasure's case 5
                // sizes.
                addView(iv, 5);
            }
        }
        else{
            // The frame is removed by its index, which assumes no other child has been added after
            // the button.
            View view = getChildAt(5);
            if(view != null){
                removeViewAt(5);
            }
        }
    }

    /**
     * Besides styling the labels, this assigns the menu button its view id and its image from
     * BitmapCache, so the button has no image until this method is called.
     */
    public void setFontAndColor(float fontSize,int color,Typeface typeface){
        if(mLblRoomName != null){
            mLblRoomName.setTextColor(color);
            mLblRoomName.setTextSize(fontSize);
            mLblRoomName.setTypeface(typeface);
        }
        if(mLblUserNum != null){
            mLblUserNum.setTextColor(color);
            mLblUserNum.setTextSize(fontSize);
            mLblUserNum.setTypeface(typeface);
        }
        if(mLblLoginType != null){
            mLblLoginType.setTextColor(color);
            mLblLoginType.setTextSize(fontSize);
            mLblLoginType.setTypeface(typeface);
        }
        if(mLblLightNum != null){
            mLblLightNum.setTextColor(color);
            mLblLightNum.setTextSize(fontSize);
            mLblLightNum.setTypeface(typeface);
        }

        mBtnMenu.setId(ResourceIds.ViewIds.statusbar_menu);
        BitmapCache bc = BitmapCache.getInstance();
        mBtnMenu.setBackground(bc.getDrawable(mContext,"set_up.png"));
    }

    /**
     * Posting through the Activity lets this be called from any thread. It also requires the
     * view's context to be an Activity.
     */
    public void setLightNum(final int number){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mLblLightNum == null){
                    mLblLightNum = new TextView(mContext);
                }
                // The number is shown as plain decimal text.
                mLblLightNum.setText("" + number);
            }
        });
    }

    /**
     * The text is set on the UI thread; the same posting pattern is used for the room name and
     * user count.
     */
    public void setLoginType(final String type){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mLblLoginType == null){
                    mLblLoginType = new TextView(mContext);
                }
                mLblLoginType.setText(type);
            }
        });
    }

    /**
     * Replaces the room name label text on the UI thread.
     */
    public void setRoomName(final String name){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mLblRoomName == null){
                    mLblRoomName = new TextView(mContext);
                }
                mLblRoomName.setText(name);
            }
        });
    }

    /**
     * Shows the user count as decimal text, set on the UI thread.
     */
    public void setUserNum(final int number){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mLblUserNum == null){
                    mLblUserNum = new TextView(mContext);
                }

                mLblUserNum.setText("" + number);
            }
        });
    }
}
