package com.calmelin.utils;

import android.os.Environment;

/** Where the app keeps its files: storageMode 0 uses external storage under dirName, else the app's own files. */
public class StorageConfig {
    public static int storageMode = 0;
    public static final String dirName = "/SmartHome";
    public static final String appDir = dirName;
    public static final String storagePath = Environment.getExternalStorageDirectory().getPath() + dirName;
}
