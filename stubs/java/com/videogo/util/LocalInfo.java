/* Stand-in for the camera cloud SDK's screen info (com.videogo): holds the sizes the app gives it. */
package com.videogo.util;

public class LocalInfo {
    private static final LocalInfo sInstance = new LocalInfo();
    private int mWidth, mHeight, mNavigationBarHeight;

    public static LocalInfo getInstance() {
        return sInstance;
    }

    public void setScreenWidthHeight(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setNavigationBarHeight(int height) {
        mNavigationBarHeight = height;
    }

    public int getScreenWidth() {
        return mWidth;
    }

    public int getScreenHeight() {
        return mHeight;
    }
}
