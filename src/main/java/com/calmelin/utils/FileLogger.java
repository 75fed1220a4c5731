/*
 * Static logger that echoes messages to Logcat and, when enabled and external storage is mounted,
 * appends them to a text file in a folder on external storage. init must run first: it sets the
 * two switches and opens a FileOutputStream wrapped by an OutputStreamWriter and a 1024-char
 * BufferedWriter, all held in static fields shared by every caller. log checks the switches and
 * hands file output to writeLog. writeLog only writes into the buffer, so flush is needed to push
 * buffered lines to the file.
 */
package com.calmelin.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class FileLogger {

	/**
	 * Master switch; it stays false until init runs, so log does nothing before init is called.
	 */
	private static boolean enabled;
	/**
	 * Cleared by init when storage is not mounted or the folder or file cannot be created, so log
	 * then falls back to Logcat only.
	 */
	private static boolean fileEnabled;

	private static BufferedWriter bufferedWriter;
	private static OutputStreamWriter streamWriter;
	private static FileOutputStream fileStream;
	private static String packageName;

	/**
	 * Flushes the outermost writer first so buffered characters pass through the encoder and reach
	 * the file stream; a null layer is skipped and an exception is printed, not thrown.
	 */
	public static void flush()
	{
		try {
			if(bufferedWriter!=null)
				bufferedWriter.flush();
			if(streamWriter!=null)
				streamWriter.flush();
			if(fileStream!=null)
				fileStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public static void init(Context context,boolean en,boolean fileEn,String path)
	{
		Log.d("LogUtils", "start init");

		enabled=en;
		if(!enabled) return;

		fileEnabled=fileEn;
		if(!fileEnabled) return;

		String state = Environment.getExternalStorageState();  
		if (!state.equals(Environment.MEDIA_MOUNTED)) 
		{
			fileEnabled=false;
			return;
		}

		// path is appended straight onto the storage root's path string, so it is expected to
		// begin with a separator.
		String sdDir = Environment.getExternalStorageDirectory() + path;
		File sd = new File(sdDir);
		boolean success = true;
		// An existing directory counts as success; mkdirs also creates any missing parent folders.
		if (!sd.exists())
			success = sd.mkdirs();

		if (!success) {
			fileEnabled=false;
			return;
		}

		try {
			File root = new File(sdDir + "/" + fileNameStamp() + ".txt");
			success = true;
			if (!root.exists()) {
				success = root.createNewFile();
			}
			if (!success) {
				fileEnabled=false;
				return;
			}
			
			// true opens in append mode, so reopening the same file name adds to it rather than
			// truncating it.
			fileStream = new FileOutputStream(root, true);
			streamWriter=new OutputStreamWriter(fileStream);
			bufferedWriter=new BufferedWriter(streamWriter,1024);
			packageName=context.getPackageName();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Log.d("LogUtils", "init success");
		}
	}

	public static void log(String tag, String msg) {
		if(!enabled) return;

		// File output comes before the Logcat call, and the Logcat line is written whether or not
		// the file is in use.
		if(fileEnabled)
			writeLog(tag, msg, "");
		Log.d(tag, msg);
	}

	/**
	 * Writes into the 1024-char buffer only; data reaches disk when the buffer fills or flush is
	 * called. Any exception, including one from a writer that init never opened, is printed and
	 * swallowed, so this method does not throw to its caller.
	 */
	public static void writeLog(String tag, String msg, String level) {
		try {
			bufferedWriter.write(String.format("",
					logTimestamp(),
					android.os.Process.myPid(),
					android.os.Process.myTid(),
					packageName,
					level,
					tag
			));
			bufferedWriter.write(msg);
			bufferedWriter.newLine();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String fileNameStamp()
	{
		Calendar cal = Calendar.getInstance();
		return String.format(""
			,cal.get(Calendar.YEAR)
			,cal.get(Calendar.MONTH)
			,cal.get(Calendar.DATE)
			,cal.get(Calendar.HOUR_OF_DAY)
			,cal.get(Calendar.MINUTE)
			,cal.get(Calendar.SECOND)
		);
	}
	
	private static String logTimestamp()
	{
		Calendar cal = Calendar.getInstance();
		return String.format(""
			,cal.get(Calendar.MONTH)
			,cal.get(Calendar.DATE)
			,cal.get(Calendar.HOUR_OF_DAY)
			,cal.get(Calendar.MINUTE)
			,cal.get(Calendar.SECOND)
			,cal.get(Calendar.MILLISECOND)
			);
	}
	
}
