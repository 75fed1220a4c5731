/* Stand-in for the camera cloud SDK's storage check (com.videogo): external storage state and free space. */
package com.videogo.util;

import android.os.Environment;

public class SDCardUtil {
    public static boolean isSDCardUseable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getSDCardRemainSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
