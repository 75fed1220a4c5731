/*
 * Checks a web page for a newer build of the running app and reports the outcome to a single
 * listener. checkUpdate picks the beta or release page by the app's soft_flag string and starts
 * one background task. The task fetches the HTML, and parseVersionInfo pulls version attributes
 * from the first matching input element into latestVersion. On the UI thread, onVersionChecked
 * compares that against the installed version and calls onUpdateAvailable or onUpdateStatus with a
 * status byte and message. It then clears checkTask so another check can start.
 */
package com.calmelin.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.calmelin.net.udp.NetworkUtils;
import com.quanma.smarthome.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class SoftUpdater{
	private Context context;
	private VersionCheckTask checkTask;
	private VersionInfo latestVersion;
	private UpdateListener listener;
	
	public class VersionInfo{
		public int versionCode;
		public String versionName;
		public String softFlag;
		public String description;
		public String downloadUrl;
	}
	
	public interface UpdateListener{
		public void onUpdateAvailable(VersionInfo updateInfo);
		public void onUpdateStatus(byte status, String errorMsg);
	}
	
	public SoftUpdater(Context context){
		this.context = context;
	}

	/**
	 * Compares dot-separated numeric parts left to right and returns 1 when version1 is newer, -1
	 * when older, 0 otherwise. "1.2.10" vs "1.2.9" gives 1 because 10 > 9. A null version1 gives 0
	 * and a null version2 gives 1. A non-numeric part throws NumberFormatException.
	 */
	public static byte compareVersions(String version1, String version2) {
        if (version1 == null)
            return 0;
        if (version2 == null)
            return 1;

        // 注意此处为正则匹配，不能使用"."；
        String[] versionArr1 = version1.split("\\.");
        String[] versionArr2 = version2.split("\\.");
        // Only the parts both strings have are compared here.
        int len = versionArr1.length > versionArr2.length ? versionArr2.length : versionArr1.length;
        // 判断有相同位的情况下
        byte ret = 0;
        for (int i = 0; i < len; i++) {
            // 如果位数不一致，比较后返回
            int diff = Integer.valueOf(versionArr1[i]) > Integer.valueOf(versionArr2[i]) ? 1
                    : (Integer.valueOf(versionArr1[i]) < Integer.valueOf(versionArr2[i]) ? -1
                    : 0);
            if (diff == 0) {
                continue;
            } else {
            	ret = (byte) diff;
                break;
            }
        }
        // 如果有相同位，则比较位数
        if (ret == 0 && versionArr1.length > versionArr2.length) {
            ret = 1;
        }
        return ret;
    }
	
	public static String getVersionName(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
		
	}
	
	/**
	 * Returns 0 when the package info cannot be read.
	 */
	public static int getVersionCode(Context context){
		PackageManager manager = context.getPackageManager();

		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		int versionCode = 0;
		if(info != null){
			versionCode = info.versionCode;
		}
		
		return versionCode;
	}
	
	private class VersionCheckTask extends AsyncTask<String, Integer, Boolean>{
		boolean finished = false;
		
		protected Boolean fetchVersionFile(String... params){
			boolean success = false;
			HttpURLConnection conn = null;
			BufferedReader reader = null;
			StringBuffer html;
			try{
				URL url = new URL(params[0]);
	
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				conn.connect();
	
				int response = conn.getResponseCode();
				if(response == 200){
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					
					html = new StringBuffer();
					String line = reader.readLine();
					while(line != null){
						html.append(line);
						line = reader.readLine();
					}
					// latestVersion is written only on a 200 response and is null when no matching
					// element is found.
					latestVersion = parseVersionInfo(html.toString());
				}
				
				if(reader != null){
					reader.close();
				}
				if(conn != null){
					conn.disconnect();
				}
				// True for any 200 response, even when parsing found nothing; onVersionChecked
				// then reports status 3.
				success = (response == 200);
			}catch(Exception e){
				e.printStackTrace();
				try{
					if(reader != null){
						reader.close();
					}
				}catch(Exception e1){
					e1.printStackTrace();
				}
				
				if(conn != null){
					conn.disconnect();
				}
				
				success = false;
			}
			return success;
		}
		
		protected void onVersionChecked(Boolean success){
			if(success){
				try{
					String currentVersionName = getVersionName(context);
					String softFlag = context.getResources().getString(R.string.soft_flag);
					// The page's soft flag must contain the app's own soft_flag string, otherwise
					// status 3 with the unknown-version message.
					if(latestVersion != null && latestVersion.softFlag.contains(softFlag)){
						// Release builds compare only version names.
						if(softFlag.contains("release")){
							if(compareVersions(latestVersion.versionName, currentVersionName) == 1){
								if(listener != null){
									listener.onUpdateAvailable(latestVersion);
								}
							}else if(listener != null){
								listener.onUpdateStatus((byte) 1, 
										context.getResources().getString(R.string.software_is_latest));
							}
						}
						else{
							// Other builds update when either the page's versionCode is higher
							// than the installed one or its version name is newer.
							boolean needUpdate = false;
							if(getVersionCode(context) < latestVersion.versionCode){
								needUpdate = true;
							}
							if(compareVersions(latestVersion.versionName, currentVersionName) == 1){
								needUpdate = true;
							}
							if(needUpdate){
								if(listener != null){
									listener.onUpdateAvailable(latestVersion);
								}
							}else if(listener != null){
								listener.onUpdateStatus((byte) 1, 
										context.getResources().getString(R.string.software_is_latest));
							}
						}
					}else{
						if(listener != null){
							listener.onUpdateStatus((byte) 3, 
									context.getResources().getString(R.string.unknown_soft_version));
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					if(listener != null){
						listener.onUpdateStatus((byte) 3, 
								context.getResources().getString(R.string.unknown_soft_version));
					}
				}
			}else{
				if(listener != null){
					listener.onUpdateStatus((byte) 4, 
							context.getResources().getString(R.string.fetch_version_failed));
				}
			}
			// Clearing checkTask lets the next checkUpdate start a fresh task.
			checkTask.cancel(true);
			checkTask = null;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return fetchVersionFile(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			onVersionChecked(result);
		}
	
		public VersionCheckTask(){
			
		}
		
		/**
		 * Takes the first input of each btn_box element and stops at the first whose value equals
		 * the fixed label. A bad version_code makes the result null.
		 */
		public VersionInfo parseVersionInfo(String page){
			VersionInfo info = null;
			Element androidElement = null;
			//find the first appear android's btn_box element
			for(Element e : Jsoup.parse(page).getElementsByClass("btn_box")){
				// get(0) throws when the box has no input; fetchVersionFile's catch then turns the
				// whole check into status 4.
				androidElement = e.getElementsByTag("input").get(0);
				String os = androidElement.attr("value");
				if(os.equals("安卓")){
					try{
						info = new VersionInfo();
						info.versionName = androidElement.attr("version");
						info.versionCode = Integer.parseInt(androidElement.attr("version_code"));
						info.softFlag = androidElement.attr("soft_flag");
						info.description = androidElement.attr("description");
						String onclick = androidElement.attr("onclick");
						// The download URL is the text between the first pair of single quotes,
						// e.g. go('PATH') gives PATH; with no quote it stays null.
						String[] urls = onclick.split("'");
						if(urls.length >= 2){
							info.downloadUrl = urls[1];
						}
					}catch(Exception e1){
						e1.printStackTrace();
						info = null;
					}
					break;
				}
			}
			return info;
		}
		
	}
	
	public void checkUpdate(){
		if(NetworkUtils.getNetworkType(context) != 0){
			// While a check is still running, further calls do nothing and no callback is made for
			// them.
			if(checkTask == null){
				String url;
				// A soft_flag containing "beta" selects the beta page; every other flag uses the
				// release page.
				if(context.getResources().getString(R.string.soft_flag).contains("beta")){
					url = context.getResources().getString(R.string.softupdate_beta_url);
				}else{
					url = context.getResources().getString(R.string.softupdate_release_url);
				}
				checkTask = new VersionCheckTask();
				checkTask.execute(url);
			}
		}
		else{
			// With a network type of 0 no request is made and status 2 is reported at once.
			if(listener != null){
				listener.onUpdateStatus((byte) 2, 
						context.getResources().getString(R.string.network_unavailable));
			}
		}
		
	}
	
	public void setListener(UpdateListener listener){
		this.listener = listener;
	}
	
}
