/*
 * Downloads an APK from the URL given to the constructor and then opens the system installer on
 * it. onPreExecute shows a horizontal progress dialog on the UI thread. doInBackground streams the
 * response into a fixed file under the app's root directory and advances the dialog by bytes
 * written. onPostExecute either installs that same file or shows a toast built from errorMessage,
 * which the background step fills in when it fails.
 */
package com.calmelin.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.calmelin.utils.PreferenceHelper;
import com.quanma.smarthome.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An AsyncTask that downloads an apk file from the specified url and installs it.
 * 
 * Example:
 * <dl>
 * 		ApkDownloadTask apkDownTask = new
 * 		ApkDownloadTask(Context context, String url);
 * 		apkDownTask.execute();
 * </dl>
 * 
 *
 */
public class ApkDownloadTask extends AsyncTask<String, Integer, Boolean> {
	private Context context;
	private ProgressDialog progressDialog;
	private String url;
	/**
	 * Fixed file name, so each download overwrites the previous file, and onDownloadFinished
	 * rebuilds the same path to find it.
	 */
	private String apkName="JPLRemoteControl.apk";
	/**
	 * Empty unless a failure path sets it; it is appended to the download-failed toast text.
	 */
	private String errorMessage = "";
	
	public ApkDownloadTask(Context context, String url){
		this.context = context;
		this.url = url;
	}
	
	private void installApk(File file){
	    Intent intent = new Intent();
	    //执行动作
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    Uri uri;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    	intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	    }else {
	    	uri = Uri.fromFile(file);
	    }
	    //执行的数据类型
	    intent.setDataAndType(uri, "application/vnd.android.package-archive");
	    context.startActivity(intent);
	}
	
	private void closeQuietly(Closeable c){
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The params are ignored and the url field is downloaded. Returns false without touching the
	 * network when external storage is not mounted.
	 */
	protected Boolean downloadFile(String... params){
		Boolean success = false;
		if (!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			errorMessage = context.getResources().getString(R.string.SD_unavailable);
			return success;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		try {
			URL url = new URL(this.url);

			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.connect();

			int response = conn.getResponseCode();
			// Only HTTP 200 writes the file; any other code returns false with errorMessage left
			// empty, so the toast shows only the download-failed text.
			if (response == 200) {
				int totalLength = conn.getContentLength();
				// The dialog maximum is the Content-Length, so setProgress below counts bytes,
				// e.g. 512000 of 1024000 shows half.
				progressDialog.setMax(totalLength);
				
				is = conn.getInputStream();
				
				String downloadUrl = PreferenceHelper.getRootDir(context) + "/download";
				File downloadDir = new File(downloadUrl);
				if(!downloadDir.exists()){
					downloadDir.mkdirs();
				}
				File file = new File(downloadUrl + "/" +apkName);  
				fos = new FileOutputStream(file);  
				bis = new BufferedInputStream(is);  
				byte[] buffer = new byte[1024];  
				int len;
				int total = 0;
				while ((len = bis.read(buffer)) != -1) {  
				    fos.write(buffer, 0, len);  
				    total += len;
				    progressDialog.setProgress(total);
				}  
				fos.close();  
				bis.close();
				is.close();
				
				success = true;
			}
		}catch (Exception e) {
			// Any exception, including a file that cannot be created, is reported with the network
			// error text.
			errorMessage = context.getResources().getString(R.string.network_error);
			e.printStackTrace();
		} finally {
			// Runs on every path, so a failure partway through the copy still releases the streams
			// and the connection.
			closeQuietly(bis);
			closeQuietly(fos);
			closeQuietly(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return success;
	}
	
	protected void onDownloadFinished(Boolean success){
		if(success){
			try{
				String downloadUrl = PreferenceHelper.getRootDir(context) + "/download";
				File file = new File(downloadUrl, apkName);
				installApk(file);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			Toast.makeText(context, context.getResources().getString(R.string.download_failed) + errorMessage, 
					Toast.LENGTH_SHORT).show();
		}
		// Dismissed after both outcomes, after the install intent has been started or the toast
		// shown.
		progressDialog.dismiss();
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);  
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
		progressDialog.setMessage(context.getResources().getString(R.string.downloading));
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
		
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// Runs on the worker thread; the result reaches onDownloadFinished on the UI thread
		// through onPostExecute.
		return downloadFile(params);
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		onDownloadFinished(result);
	}

}
