/*
 * Keeps decoded bitmaps in a memory-bounded LRU cache shared through one lazily created instance,
 * and adds static helpers for selector drawables and JPEG export. getBitmap and putBitmap read and
 * fill the LRU cache. loadBitmap and getDrawable decode from the app's drawable resources on every
 * call and do not consult that cache. saveBitmap writes a bitmap to disk at full JPEG quality.
 */
package com.calmelin.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapCache {
	private static BitmapCache instance;
	
	/**
	 * Keys are strings chosen by the caller; capacity and entry sizes are both counted in
	 * kilobytes.
	 */
	LruCache<String, Bitmap> cache;
	
	public BitmapCache() {
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); 
        // One eighth of the heap limit: a 256 MB limit is 262,144 KB, which gives a 32,768 KB
        // cache.
        int cacheSize = maxMemory / 8;
        
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in kilobytes to match the budget; a 1000x1000 ARGB_8888 bitmap is
                // 4,000,000 bytes and counts as 3,906.
                return value.getByteCount() / 1024;
            }
        };
	}
	
	public static StateListDrawable createStateListDrawable(
			Context context,
			Drawable normalDrawable,
			Drawable pressedDrawable,
			Drawable focusedDrawable,
			Drawable windowFocusedDrawable) {
		// Entries are matched in the order they were added and the first match wins, so the
		// pressed entry outranks the rest and the empty set at the end is the fallback.
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[]{
				android.R.attr.state_pressed,//First: pressed
				android.R.attr.state_enabled//Second: enabled.
			},
			pressedDrawable);
		
		stateListDrawable.addState(new int[]{
				android.R.attr.state_enabled,//First: enabled.
				android.R.attr.state_focused//Second: focused.
			},
			focusedDrawable);
		
		stateListDrawable.addState(new int[]{
				android.R.attr.state_enabled//state normal.
			},
			normalDrawable);
		
		// Reached only when a view is focused but not enabled, because enabled views match the
		// entries above first.
		stateListDrawable.addState(new int[]{
				android.R.attr.state_focused//focused.
			},
			focusedDrawable);
		
		// Reached only by a disabled, unfocused view whose window has focus.
		stateListDrawable.addState(new int[]{
				android.R.attr.state_window_focused//window_focused.
			},
			windowFocusedDrawable);
		
		stateListDrawable.addState(new int[]{}, //default
			normalDrawable);
		
		return stateListDrawable;
	}
	
	public static BitmapCache getInstance() {
		// Created on the first call; every caller then shares this instance and its cache.
		if (instance == null) {
			instance = new BitmapCache();
		}
		
		return  instance;
	}
	
	public static boolean saveBitmap(Bitmap bmp, String filename, String directory) {
		if (bmp == null || filename == null || directory == null || bmp.isRecycled()) {
			return false;
		}
		
		File folder = new File(directory);
		if(!folder.exists()){
			folder.mkdirs();
		}
		
		// The check looks anywhere in the name, so "a.png" becomes "a.png.jpeg" while "a.jpeg.bak"
		// is kept as is.
		if (!filename.contains(".jpeg") && !filename.contains(".JPEG")) {
			filename += ".jpeg";
		}
		
		File myCaptureFile = new File(directory, filename);
		// An existing file with the same name is replaced.
		if (myCaptureFile.exists()) {
			myCaptureFile.delete();
		}
		
		try {
			FileOutputStream out = new FileOutputStream(myCaptureFile);			
			
			// Quality 100 is the highest JPEG setting; write errors below return false.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    out.flush();
		    out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public Bitmap loadBitmap(Context ctx, String imageFileName) {
		Bitmap img = null;
		
		// Only the text before the first dot is used, so "icon.big.png" looks up "icon".
		String[] imageFileNameArray = imageFileName.split("\\.");
		int resID = ctx.getResources().getIdentifier(imageFileNameArray[0], //the name of image, without tail.
				"drawable", //only look up images in the 'res/drawable' folder.
				ctx.getPackageName());
		
		// getIdentifier returns 0 for an unknown name, and openRawResource then throws; the catch
		// turns that into a null result. The stream is closed by try-with-resources.
		try (InputStream in = ctx.getResources().openRawResource(resID)) {
			img = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return img;
	}
	
	public Bitmap getBitmap(String key) {
		// LruCache rejects null keys, so a null key is answered here.
		if (key == null) {
			return null;
		}
		
		return cache.get(key);
	}
	
	public void putBitmap(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		
		// An existing entry is kept, so the first bitmap stored under a key stays until it is
		// evicted.
		if (cache.get(key) != null) {
			return;
		}
		
		cache.put(key, bitmap);
	}
	
	public Drawable getDrawable(Context ctx, String key) {
		// Decodes from resources each time; key names a drawable resource, not an LRU cache entry.
		Bitmap bmp = loadBitmap(ctx, key);
		
		if (bmp != null) {
			return new BitmapDrawable(bmp);
		}
		
		return null;
	}
}
