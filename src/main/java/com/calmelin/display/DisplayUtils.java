/*
 * Static helpers for unit conversion, screen and view geometry, and detecting an on-screen
 * navigation bar. Sizes come back as Size objects in pixels. getRealScreenSize includes the system
 * bars and may return null, while getScreenSize reports the default display's metrics.
 * getStatusBarHeight and getViewRect need an Activity context because they read its window.
 */
package com.calmelin.display;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DisplayUtils {
	public static int dpToPx(int dp, Resources res) {
		final float scale = res.getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, which is 5
		// px.
		return (int) (dp * scale + 0.5f);
	}
	
	public static int getStatusBarHeight(Context ctx) { 
	    int statusBarHeight = 0; 
	    Rect frame = new Rect(); 
	    ((Activity)ctx).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
	    // The visible frame's top edge is the space the status bar takes; ctx must be an Activity
	    // or the cast throws.
	    statusBarHeight = frame.top; 
	    
	    return statusBarHeight; 
	} 
	
	public static Rect getViewRect(Context ctx, View view) {
		Rect r = new Rect();
		int viewLocArray[] = new int[2];
		// Screen coordinates of the view's top-left corner; right and bottom add the width and
		// height.
		view.getLocationOnScreen(viewLocArray);
		r.left = viewLocArray[0];
		r.top = viewLocArray[1] - getStatusBarHeight(ctx);
		r.right = viewLocArray[0] + view.getWidth();
		r.bottom = viewLocArray[1] + view.getHeight();
		
		return r;
	}
	
	public static boolean hasSoftNavigationBar(Activity activity) {  
	    boolean hasSoftwareKeys = false;  
	    // API 17 added getRealSize, which includes system decorations, while getSize excludes
	    // them.
	    if (Build.VERSION.SDK_INT >= 17) {  
	        Display d= activity.getWindowManager().getDefaultDisplay();
	          
	        Point displaySize = new Point();
	        Point realSize = new Point();
	        d.getSize(displaySize);
	        d.getRealSize(realSize);
	        int realHeight = realSize.y;  
	        int displayHeight = displaySize.y;  
	          
	        // A height gap is taken as a navigation bar: a real height of 1920 against 1794 usable
	        // gives true.
	        hasSoftwareKeys = (realHeight != displayHeight);
	    } else {  
	        // On older devices, on-screen keys are assumed when there is neither a permanent menu
	        // key nor a back key.
	        boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();  
	        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);  
	        hasSoftwareKeys =  !hasMenuKey && !hasBackKey;  
	    }  
	      
	    return hasSoftwareKeys;  
	}

	public static Size getRealScreenSize(Context ctx) {
		Size size = null;
		
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		//Retrieve the size directly. This value add the height of status and navigation bar.
		DisplayMetrics metrics = new DisplayMetrics();
		try {
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.view.Display");
			
			// Looked up by reflection so the call fails softly where getRealMetrics is
			// unavailable; any failure leaves size null.
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, metrics);
			
			size = new Size(metrics.widthPixels, metrics.heightPixels);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return size;
	}

	public static Size getScreenSize(Context ctx) {
		//Extracting screen size.
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();

		// getMetrics reports the size available to the app, which can exclude system decorations
		// such as the navigation bar.
		wm.getDefaultDisplay().getMetrics(metrics);
		
		return new Size(metrics.widthPixels, metrics.heightPixels);
	}
	
}
