/*
 * Screen and window helpers. System bar heights are read from the platform's own dimension
 * resources, and the status bar methods change window flags or the decor view's system UI flags.
 */
package com.calmelin.display;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Screen sizes, unit conversion and status bar settings. Sizes and conversions shared with
 * DisplayUtils are handed on to it.
 */
public class ScreenUtils {
    public static int dpToPx(int dp, Resources res) {
        return DisplayUtils.dpToPx(dp, res);
    }

    /**
     * Size of the shorter screen side against the 640 px design width.
     */
    public static float getScale(Resources res) {
        // For example, a 1080 x 1920 display gives 1080 / 640 = 1.6875; float division keeps the
        // fraction.
        return Math.min(res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels) / 640f;
    }

    public static Size getScreenSize(Context ctx) {
        return DisplayUtils.getScreenSize(ctx);
    }

    public static Rect getScreenRect(Context ctx) {
        Size size = DisplayUtils.getScreenSize(ctx);
        // The Rect is anchored at the origin, so its right and bottom equal the width and height.
        return new Rect(0, 0, size.width, size.height);
    }

    public static Rect getViewRect(Context ctx, View view) {
        return DisplayUtils.getViewRect(ctx, view);
    }

    private static int getSystemDimen(Context ctx, String name) {
        // Looks the name up among the android package's dimens; getIdentifier gives 0 when none
        // exists, and this then returns 0 instead of throwing.
        int id = ctx.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context ctx) {
        return getSystemDimen(ctx, "status_bar_height");
    }

    /**
     * 0 when the device has no soft navigation bar.
     */
    public static int getNavigationBarHeight(Activity activity) {
        return DisplayUtils.hasSoftNavigationBar(activity) ? getSystemDimen(activity, "navigation_bar_height") : 0;
    }

    /**
     * The text's own size, measured without limits.
     */
    public static Size measureTextView(TextView textView) {
        // Uses the text and styling set at the time of the call, so call it again after changing
        // them.
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return new Size(textView.getMeasuredWidth(), textView.getMeasuredHeight());
    }

    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setStatusBarVisible(Activity activity, boolean visible) {
        // Showing the bar clears FLAG_FULLSCREEN, and hiding it sets the flag.
        setFullScreen(activity, !visible);
    }

    /**
     * Lets the content draw under the status bar.
     */
    public static void setStatusBarTransparent(Activity activity, boolean transparent) {
        View decor = activity.getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // Only the two layout bits are added or removed; other system UI flags already on the
        // decor view are kept.
        decor.setSystemUiVisibility(transparent ? decor.getSystemUiVisibility() | flags
                : decor.getSystemUiVisibility() & ~flags);
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // Translucent status is cleared and system bar backgrounds are drawn by the window, or the
        // colour set below would not show. colorRes is a resource id, resolved with getColor.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorRes));
    }
}
