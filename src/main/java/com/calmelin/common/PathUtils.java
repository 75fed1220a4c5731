/*
 * Resolves a picked Uri to a file path: file Uris give their own path, and others are looked up in
 * the content resolver's DATA column.
 */
package com.calmelin.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Turns a picked content or file Uri into a file path. */
public class PathUtils {
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) return cursor.getString(0);
            } finally {
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        // Reached when the query gives no cursor or no rows, so the Uri's own path is the
        // fallback.
        return uri.getPath();
    }
}
