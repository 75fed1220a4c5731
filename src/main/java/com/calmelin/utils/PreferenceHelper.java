/*
 * Reads and writes typed values in SharedPreferences and picks a storage root directory.
 * putPreference and getPreference use a private file named by a string resource followed by
 * "Profile"; the ...In variants take the file name from the caller. Writers choose the editor
 * method from the value's runtime type and commit synchronously. Readers choose the getter from
 * destType and return the given default when the type is unhandled or a ClassCastException occurs.
 * getRootDir chooses external or internal storage from StorageConfig and creates the folder.
 */
package com.calmelin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class PreferenceHelper {

    /**
     * A value of a type other than the six handled, or null, skips every branch; commit then
     * writes nothing new and the value is still returned.
     */
    public static Object putPreference(Object objectValue, String key, Context context) {

        SharedPreferences pre = context.getSharedPreferences(context.getResources().getString(ResourceIds.StringIds.company_prefix) + "Profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        if (objectValue instanceof String) {
            editor.putString(key, (String) objectValue);
        } else if (objectValue instanceof Boolean) {
            editor.putBoolean(key, (Boolean) objectValue);
        } else if (objectValue instanceof Float) {
            editor.putFloat(key, (Float) objectValue);
        } else if (objectValue instanceof Integer) {
            editor.putInt(key, (Integer) objectValue);
        } else if (objectValue instanceof Long) {
            editor.putLong(key, (Long) objectValue);
        } else if (objectValue instanceof Short) {
            // Short has no editor method, so it is widened and stored as an int; getPreference
            // narrows it back.
            editor.putInt(key, (Short) objectValue);
        }

        // commit writes synchronously on the calling thread; its boolean result is discarded.
        editor.commit();

        return objectValue;
    }

    /**
     * returns an object of the data stored using a key
     *
     * @param objectDefaultValue default value
     * @param key        stored key
     * @param destType   the original data type you stored
     * @return an object containing the stored data using the key.
     */
    public static Object getPreference(Object objectDefaultValue, String key, Class<?> destType, Context context) {
        try {
            SharedPreferences pre = context.getSharedPreferences(context.getResources().getString(ResourceIds.StringIds.company_prefix) + "Profile", Context.MODE_PRIVATE);
            // Class names are compared, so destType must be the boxed class such as Integer.class;
            // int.class matches no branch and the default is returned.
            if (destType.getName().equals(String.class.getName())) {
                return pre.getString(key, (String) objectDefaultValue);
            } else if (destType.getName().equals(Boolean.class.getName())) {
                // For the boolean and number branches the default must be non-null and of
                // destType's class: a wrong class throws ClassCastException, caught below, while
                // null throws NullPointerException on unboxing, which is not caught.
                return pre.getBoolean(key, (Boolean) objectDefaultValue);
            } else if (destType.getName().equals(Float.class.getName())) {
                return pre.getFloat(key, (Float) objectDefaultValue);
            } else if (destType.getName().equals(Integer.class.getName())) {
                return pre.getInt(key, (Integer) objectDefaultValue);
            } else if (destType.getName().equals(Long.class.getName())) {
                return pre.getLong(key, (Long) objectDefaultValue);
            } else if (destType.getName().equals(Short.class.getName())) {
                int data = pre.getInt(key, (Short) objectDefaultValue);
                // Narrowing keeps the low 16 bits: an int of 40000 stored under the key reads back
                // as -25536.
                return (short) data;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();

        }

        return objectDefaultValue;

    }

    /**
     * Unlike putPreference there is no Short branch, so a Short value is not stored.
     */
    public static Object putPreferenceIn(Object objectValue,String prefer, String key, Context context) {

        SharedPreferences pre = context.getSharedPreferences(prefer, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        if (objectValue instanceof String) {
            editor.putString(key, (String) objectValue);
        } else if (objectValue instanceof Boolean) {
            editor.putBoolean(key, (Boolean) objectValue);
        } else if (objectValue instanceof Float) {
            editor.putFloat(key, (Float) objectValue);
        } else if (objectValue instanceof Integer) {
            editor.putInt(key, (Integer) objectValue);
        } else if (objectValue instanceof Long) {
            editor.putLong(key, (Long) objectValue);
        }

        editor.commit();

        return objectValue;
    }

    /**
     * There is no Short branch here either: destType Short.class returns the default.
     */
    public static Object getPreferenceIn(Object objectDefaultValue,String prefer, String key, Class<?> destType, Context context) {

        try {
            SharedPreferences pre = context.getSharedPreferences(prefer, Context.MODE_PRIVATE);
            if (destType.getName().equals(String.class.getName())) {
                return pre.getString(key, (String) objectDefaultValue);
            } else if (destType.getName().equals(Boolean.class.getName())) {
                return pre.getBoolean(key, (Boolean) objectDefaultValue);
            } else if (destType.getName().equals(Float.class.getName())) {
                return pre.getFloat(key, (Float) objectDefaultValue);
            } else if (destType.getName().equals(Integer.class.getName())) {
                return pre.getInt(key, (Integer) objectDefaultValue);
            } else if (destType.getName().equals(Long.class.getName())) {
                return pre.getLong(key, (Long) objectDefaultValue);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return objectDefaultValue;
    }

    public static String getRootDir(Context context) {

        // External storage is used only when storageMode is 0 and the medium is mounted, with
        // dirName appended straight onto the external root path; any other case uses the app's
        // internal files directory.
        String RootDir =  StorageConfig.storageMode == 0 && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                Environment.getExternalStorageDirectory().getPath()+ StorageConfig.dirName : context.getFilesDir().getPath();

        File dir = new File(RootDir);
        // A failed mkdirs is only logged; the path is returned either way, so callers may get a
        // folder that does not exist.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.d("GetRootDir","create folder failed");
        }
        return RootDir;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
